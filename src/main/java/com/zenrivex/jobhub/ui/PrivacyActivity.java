/*
 * Text screen that shows the privacy statement in the shared text-page layout. The action bar's
 * home button finishes it.
 */
package com.zenrivex.jobhub.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.ui.base.BaseActivity;

/**
 * Shows the privacy statement.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.pref_title_privacy);

        ((TextView) findViewById(R.id.page_text)).setText(R.string.privacy_content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is shown as up but only finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
