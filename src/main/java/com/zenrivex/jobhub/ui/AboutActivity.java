/*
 * Text screen that fills the shared text-page layout with the app name, a version line and an
 * about text. The action bar's home button closes it.
 */
package com.zenrivex.jobhub.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.ui.base.BaseActivity;

/**
 * Shows the app's name, its version name and a short description.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.pref_title_about);

        // The text is three parts: the name, then the version line filled with getVersionName's
        // result, then a blank line and the body text.
        String text = getString(R.string.app_name) + "\n"
                + getString(R.string.about_version, getVersionName()) + "\n\n"
                + getString(R.string.about_content);
        ((TextView) findViewById(R.id.page_text)).setText(text);
    }

    /**
     * Returns an empty string if the package manager cannot find this app's own package, so the
     * version line still formats.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is shown as up, but it only finishes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
