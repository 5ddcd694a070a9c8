/*
 * Shows one news article. startView passes the article id, setupViews fetches the article's HTML
 * with JobhubApi, and the WebView renders the returned string. The spinner shown in onCreate is
 * hidden when the fetch succeeds and again when the WebView reports the page finished. A failed
 * fetch shows a toast.
 */
package com.zenrivex.jobhub.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.ui.base.BaseActivity;

import java.io.IOException;

import me.imid.common.data.AppData;

public class JobNewsDetailActivity extends BaseActivity {

    private static final String EXTRA_ID = "extra_id";

    private ActionBar mActionBar;
    private WebView mWebViewJobDetail;

    /**
     * Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required, as in
     * JobDetailActivity.
     */
    public final static void startView(String id) {
        Intent intent = new Intent(AppData.getContext(), JobNewsDetailActivity.class);
        intent.putExtra(EXTRA_ID, id);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppData.getContext().startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_job_detail);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setSupportProgressBarIndeterminateVisibility(true);

        setupViews();
    }

    private void setupViews() {
        String id = getIntent().getStringExtra(EXTRA_ID);
        // With no id there is nothing to fetch, so the activity closes.
        if (id == null) {
            finish();
        } else {
            mWebViewJobDetail = (WebView) findViewById(R.id.job_detail_webview);

            setSupportProgressBarIndeterminateVisibility(true);
            mWebViewJobDetail.setWebViewClient(new WebViewClient() {

                public void onPageFinished(WebView view, String url) {
                    setSupportProgressBarIndeterminateVisibility(false);
                }
            });
            mWebViewJobDetail.getSettings().setBuiltInZoomControls(true);

            try {
                // parseData returns the response body unchanged, so onPostExecute receives the raw
                // HTML string.
                JobhubApi.getJobNewsContent(id, new JobhubApi.JobhubAsyncHandler<String>() {

                    @Override
                    public void onPostExecute(String result) throws Exception {
                        JobNewsDetailActivity.this.setSupportProgressBarIndeterminateVisibility(false);
                        // The HTML is given as a string rather than a URL, with its MIME type and
                        // UTF-8 charset stated. onPageFinished then fires for it.
                        mWebViewJobDetail.loadDataWithBaseURL("fake://not/needed", result, "text/html", "utf-8", "");
                    }

                    @Override
                    public String parseData(String data) throws Exception {
                        return data;
                    }

                    @Override
                    protected void onUnCaughtThrowable(Throwable t) {
                        super.onUnCaughtThrowable(t);
                        // load_news_fail covers errors after the request was sent; network_error
                        // below covers an IOException thrown while sending it.
                        Toast.makeText(JobNewsDetailActivity.this.getApplicationContext(), R.string.load_news_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
