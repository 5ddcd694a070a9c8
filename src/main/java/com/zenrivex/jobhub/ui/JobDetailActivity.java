/*
 * Shows a job's detail page in a WebView. startView starts the activity from the application
 * context, which is why FLAG_ACTIVITY_NEW_TASK is needed, and passes the URL as an extra. An
 * indeterminate spinner shown in onCreate is hidden by the WebViewClient once the page finishes
 * loading.
 */
package com.zenrivex.jobhub.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.ui.base.BaseActivity;

import me.imid.common.data.AppData;

public class JobDetailActivity extends BaseActivity {

    private static final String EXTRA_URL = "extra_url";

    private ActionBar mActionBar;
    private WebView mWebViewJobDetail;

    public final static void startView(String url) {
        Intent intent = new Intent(AppData.getContext(), JobDetailActivity.class);
        intent.putExtra(EXTRA_URL, url);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppData.getContext().startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_job_detail);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setSupportProgressBarIndeterminateVisibility(true);

        setupViews();
    }

    private void setupViews() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to show, so the activity closes at once.
        if (url == null) {
            finish();
        } else {
            mWebViewJobDetail = (WebView) findViewById(R.id.job_detail_webview);
            // Setting any WebViewClient also makes links open inside this WebView rather than in a
            // browser.
            mWebViewJobDetail.setWebViewClient(new WebViewClient() {

                public void onPageFinished(WebView view, String url) {
                    setSupportProgressBarIndeterminateVisibility(false);
                }
            });
            mWebViewJobDetail.getSettings().setBuiltInZoomControls(true);
            mWebViewJobDetail.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // The home item finishes first; every item, handled or not, is then passed to super.
        return super.onOptionsItemSelected(item);
    }
}
