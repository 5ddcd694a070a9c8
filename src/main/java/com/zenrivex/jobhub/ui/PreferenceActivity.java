/*
 * Shows the settings screen from an XML preference resource and routes clicks on its entries by
 * key: choosing a city, feedback, update checking, the privacy and about pages, and login. The
 * keys come from string resources and are compared in onPreferenceClick, so they must match the
 * keys in the XML. Login state means a cookie is stored in preferences. With no cookie the login
 * entry gets a click listener; otherwise it shows an already-logged-in summary. This check and the
 * city summary run at creation and again on every resume, so returning from the login or city
 * screen updates both entries.
 */
package com.zenrivex.jobhub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.http.JobhubHttpClient;
import com.zenrivex.jobhub.utils.JobhubConstants;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

public class PreferenceActivity extends SherlockPreferenceActivity implements
	Preference.OnPreferenceClickListener {

    private ActionBar mActionBar;

    /**
     * Request code for the OauthActivity launch, checked in onActivityResult.
     */
    private final int REQUEST_CODE_LOGIN = 0;

    private String mKeySetCity;
    private String mKeyFeedback;
    private String mKeyCheckUpdate;
    private String mKeyPrivacy;
    private String mKeyAbout;
    private String mKeyLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Preferences must be added before findPreferences looks them up by key, because
	// findPreference returns null for a key that is not loaded.
	addPreferencesFromResource(R.xml.preference_config);
	findPreferences();
	mActionBar = getSupportActionBar();
	mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void findPreferences() {
	mKeySetCity = getString(R.string.pref_key_set_city);
	mKeyFeedback = getString(R.string.pref_key_feedback);
	mKeyCheckUpdate = getString(R.string.pref_key_check_update);
	mKeyPrivacy = getString(R.string.pref_key_privacy);
	mKeyAbout = getString(R.string.pref_key_about);
	mKeyLogin = getString(R.string.pref_key_login);
	// Every entry except login gets the listener unconditionally.
	findPreference(mKeySetCity).setOnPreferenceClickListener(this);
	findPreference(mKeyFeedback).setOnPreferenceClickListener(this);
	findPreference(mKeyCheckUpdate).setOnPreferenceClickListener(this);
	findPreference(mKeyPrivacy).setOnPreferenceClickListener(this);
	findPreference(mKeyAbout).setOnPreferenceClickListener(this);
	// 判断Cookie是否缓存看没有的话显示“登录”，有的话显示“已经登录”
	if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_COOKIE, null) == null) {
	    findPreference(mKeyLogin).setOnPreferenceClickListener(this);
	} else {
	    findPreference(mKeyLogin).setSummary(
		    AppData.getContext().getString(R.string.preference_already_login));
	}
	// Shows the saved city as the summary; with no saved city, the summary from the XML stays.
	if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY, null) != null) {
	    String city = PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY, null);
	    findPreference(mKeySetCity).setSummary(city);
	}
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
	String key = preference.getKey();
	// Keys are compared with equals. A key that matches no field does nothing but still counts as
	// handled.
	if (key.equals(mKeySetCity)) {
	    startActivity(new Intent(this, SetCityActivity.class));
	} else if (key.equals(mKeyFeedback)) {
	    // 友盟的意见反馈
	    UMFeedbackService.openUmengFeedbackSDK(this);
	} else if (key.equals(mKeyCheckUpdate)) {
	    // 友盟检查更新
	    updateApplication();
	} else if (key.equals(mKeyPrivacy)) {
	    Intent intent = new Intent(this, PrivacyActivity.class);
	    startActivity(intent);
	} else if (key.equals(mKeyAbout)) {
	    Intent intent = new Intent(this, AboutActivity.class);
	    startActivity(intent);
	} else if (key.equals(mKeyLogin)) {
	    // Here login is checked through the HTTP client's cookie; when one exists, only a toast
	    // shows.
	    if (JobhubHttpClient.getCookie() != null) {
		Toast.makeText(getApplicationContext(), R.string.toast_already_logined,
			Toast.LENGTH_SHORT).show();
	    } else {
		Intent intent = new Intent(AppData.getContext(), OauthActivity.class);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
		overridePendingTransition(R.anim.activity_scroll_to_top, R.anim.activity_fadeout);
	    }
	}
	return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == REQUEST_CODE_LOGIN) {
	    if (resultCode != Activity.RESULT_OK) {
		Toast.makeText(AppData.getContext(), R.string.login_failed, Toast.LENGTH_SHORT)
			.show();
	    } else {
		// After a successful login the entry can no longer be selected; its summary updates in
		// onResume, which runs after this result arrives.
		findPreference(mKeyLogin).setSelectable(false);
	    }
	}
    }

    private void updateApplication() {
	UmengUpdateAgent.update(this);
	// With the automatic popup off, the listener below decides what to show for each status.
	UmengUpdateAgent.setUpdateAutoPopup(false);
	UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

	    @Override
	    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		String infoMsgStr = null;
		// Status 0 opens the update dialog with the returned info; statuses 1, 2 and 3 show the
		// no-update, no-wifi and time-out toasts; any other status shows nothing.
		switch (updateStatus) {
		case 0:
		    UmengUpdateAgent.showUpdateDialog(PreferenceActivity.this, updateInfo);
		    break;
		case 1:
		    infoMsgStr = AppData.getContext().getResources()
			    .getString(R.string.download_update_has_no_update);
		    Toast.makeText(PreferenceActivity.this, infoMsgStr, Toast.LENGTH_SHORT).show();
		    break;
		case 2:
		    infoMsgStr = AppData.getContext().getResources()
			    .getString(R.string.download_udpate_no_wifi);
		    Toast.makeText(PreferenceActivity.this, infoMsgStr, Toast.LENGTH_SHORT).show();
		    break;
		case 3:
		    infoMsgStr = AppData.getContext().getResources()
			    .getString(R.string.download_update_connection_time_out);
		    Toast.makeText(PreferenceActivity.this, infoMsgStr, Toast.LENGTH_SHORT).show();
		    break;
		default:
		    break;
		}
	    }
	});
	UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

	    @Override
	    public void OnDownloadEnd(int resultCode) {
		String downloadResultInfo = null;
		// Result 0 picks the download-failed text and result 1 the download-success text.
		if (resultCode == 0) {
		    downloadResultInfo = AppData.getContext().getResources()
			    .getString(R.string.download_update_apk_failed);
		} else if (resultCode == 1) {
		    downloadResultInfo = AppData.getContext().getResources()
			    .getString(R.string.download_update_apk_success);
		}
		Toast.makeText(AppData.getContext(), downloadResultInfo, Toast.LENGTH_SHORT).show();
	    }
	});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	// The action bar's up button closes this screen.
	case android.R.id.home:
	    finish();
	    break;
	default:
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
	super.onResume();
	// The analytics session resumes here and pauses in onPause, so the two calls must stay paired.
	MobclickAgent.onResume(this);
	// 判断Cookie是否缓存
	if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_COOKIE, null) == null) {
	    findPreference(mKeyLogin).setOnPreferenceClickListener(this);
	} else {
	    findPreference(mKeyLogin).setSummary(
		    AppData.getContext().getString(R.string.preference_already_login));
	}
	if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY, null) != null) {
	    String city = PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY, null);
	    findPreference(mKeySetCity).setSummary(city);
	}
    }
}
