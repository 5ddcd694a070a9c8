/*
 * Runs the Sina Weibo login inside a WebView and, when a page under the callback URL finishes
 * loading, copies the site's cookie into preferences so other screens treat the user as logged in.
 * The WebView first loads a blank page and then the login URL, with no cache and no saved form
 * data or passwords. On the callback page, a cookie sets RESULT_OK, posts a share request if the
 * action-bar checkbox is ticked, and closes the screen. Without a cookie it shows an error and
 * closes with the default result. Callers start it for a result and check for RESULT_OK.
 */
package com.zenrivex.jobhub.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;
import com.umeng.analytics.MobclickAgent;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.http.JobhubHttpClient;
import com.zenrivex.jobhub.ui.base.BaseActivity;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.io.IOException;

import me.imid.common.utils.PreferenceUtils;

/**
 * 新浪微博登录用Activity，用WebView实现
 * 
 */

public class OauthActivity extends BaseActivity {

    private WebView mWebView;

    /**
     * Checkbox in the action bar's custom view; if it is ticked when login succeeds, a share
     * request is posted.
     */
    private CheckBox mShareCheckBox;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	View shareLayout = LayoutInflater.from(this).inflate(R.layout.layout_share_to_weibo, null);
	mShareCheckBox = (CheckBox) shareLayout.findViewById(R.id.checkbox_share);
	// The checkbox lives in the action bar, not in the content view, so it is found on the
	// inflated share layout before that layout is attached.
	getSupportActionBar().setCustomView(shareLayout);
	getSupportActionBar().setDisplayShowCustomEnabled(true);
	setContentView(R.layout.activity_oauth);
	findViews();
	// Logs a login-start analytics event; the success event is logged in the WebView client.
	MobclickAgent.onEvent(this, "EVENT_LOGIN");
	// The client must be set before refresh loads the first URL, so every page goes through its
	// callbacks.
	mWebView.setWebViewClient(new WeiboWebViewClient());
	WebSettings settings = mWebView.getSettings();
	settings.setJavaScriptEnabled(true);
	settings.setSaveFormData(false);
	settings.setSavePassword(false);
	settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	refresh();
    }

    /**
     * 初期化View
     */
    private void findViews() {
	mWebView = (WebView) findViewById(R.id.webview);
    }

    /**
     * 刷新
     */
    public void refresh() {
	mWebView.clearView();
	// The blank page clears whatever was shown before; onPageFinished skips it, so it does not end
	// the refresh.
	mWebView.loadUrl("about:blank");
	mWebView.loadUrl(JobhubApi.URL_LOGIN);
    }

    /**
     * 判断是否需要缓存
     * 
     * @param cookie
     */
    private void storeCookiesIfHave(String cookie) {
	// A null cookie leaves any stored cookie in place.
	if (cookie != null) {
	    PreferenceUtils.setPrefString(JobhubConstants.PREF_KEY_COOKIE, cookie);
	}
    }

    private class WeiboWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning false lets the WebView follow every redirect itself, so the callback URL loads
	    // and reaches onPageFinished.
	    return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    // Pages outside the callback prefix are login steps; only a callback page ends the flow.
	    if (url.startsWith(JobhubApi.URL_CALLBACK)) {
		String c = CookieManager.getInstance().getCookie(JobhubApi.JOBHUB_DOMAIN);
		if (c != null) {
		    storeCookiesIfHave(c);
		    // Flushes the WebView cookie store through CookieSyncManager.
		    CookieSyncManager.getInstance().sync();
		    MobclickAgent.onEvent(OauthActivity.this, "EVENT_LOGIN_SUCCESS");
		    // Set before finish so the caller's onActivityResult sees success.
		    setResult(Activity.RESULT_OK);
		    if (mShareCheckBox.isChecked()) {
			try {
			    // The share request is sent with a handler that ignores the response, so its
			    // outcome never changes the login result.
			    JobhubHttpClient.executeRequest(new RequestBuilder().setMethod(JobhubHttpClient.METHOD_POST).setUrl(
				    JobhubApi.URL_API_SINA_SHARE),
				    new JobhubApi.JobhubAsyncHandler<String>() {

					@Override
					public String doInBackground(Response response) throws Exception {
					    return null;
					}

					@Override
					public void onPostExecute(String result) throws Exception {
					    return;
					}

					@Override
					public String parseData(String data) throws Exception {
					    return null;
					}
				    });
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		    // Closes the screen without waiting for the share request.
		    finish();
		} else {
		    Toast.makeText(OauthActivity.this, R.string.error_loading_login,
			    Toast.LENGTH_SHORT).show();
		    completeRefresh();
		    finish();
		}
	    } else if (!url.equals("about:blank")) {
		completeRefresh();
	    }
	}
    }

    private void completeRefresh() {

    }

    @Override
    public void finish() {
	super.finish();
	// Plays the reverse of the transition that callers use when they open this screen.
	overridePendingTransition(R.anim.activity_fadein, R.anim.activity_scroll_to_bottom);
    }
}
