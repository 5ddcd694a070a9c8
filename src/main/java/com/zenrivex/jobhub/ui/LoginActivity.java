/*
 * Entry screen that decides where the user goes. With a stored cookie it moves on at once;
 * otherwise it shows login and "hang out" buttons, opening the introduction first on the very
 * first launch. Both buttons and both successful results end in startMainActivity, which first
 * asks for a city if none is stored. Only when a city exists does it open MainActivity and finish.
 * The two request codes tell onActivityResult whether a result came from the OAuth screen or the
 * city picker.
 */
package com.zenrivex.jobhub.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.ui.base.BaseActivity;
import com.zenrivex.jobhub.utils.JobhubConstants;

import me.imid.common.utils.PreferenceUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private final int REQUEST_CODE_LOGIN = 0;
    private final int REQUEST_CODE_SET_CITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on notification-bar alerts for feedback replies on every launch, before any
        // routing.
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);

        // A stored cookie counts as logged in; on this path no layout is ever set.
        if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_COOKIE, null) != null) {
            startMainActivity();
        } else {
            // The flag defaults to true and is set to false right after the introduction starts,
            // so the introduction appears once as long as the preference is kept.
            if (PreferenceUtils.getPrefBoolean(JobhubConstants.PREF_KEY_FIRST_LOGIN, true)) {
                // Started on top of this screen, so finishing the introduction returns here.
                startActivity(new Intent(this, IntroductionActivity.class));
                PreferenceUtils.setPrefBoolean(JobhubConstants.PREF_KEY_FIRST_LOGIN, false);
            }

            MobclickAgent.onEvent(this, "EVENT_WELCOME");
            getSupportActionBar().hide();
            setContentView(R.layout.activity_login);
            findViews();
        }
    }

    private void findViews() {
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_hangout).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOGIN) {
            // On failure the toast leaves the user on the login screen to try again.
            if (resultCode != RESULT_OK) {
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
            } else {
                startMainActivity();
            }
        } else if (requestCode == REQUEST_CODE_SET_CITY) {
            // If no city was set, the user stays here and can pick again through either button.
            if (resultCode != RESULT_OK) {
                Toast.makeText(getApplicationContext(), R.string.set_city_failed, Toast.LENGTH_SHORT).show();
            } else {
                startMainActivity();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login: {
                Intent intent = new Intent(getApplicationContext(), OauthActivity.class);

                startActivityForResult(intent, REQUEST_CODE_LOGIN);
                // Must follow startActivityForResult directly to replace the default transition
                // animation.
                overridePendingTransition(R.anim.activity_scroll_to_top, R.anim.activity_fadeout);
                break;
            }
            case R.id.btn_hangout: {
                startMainActivity();
                break;
            }
            default:
                break;
        }

    }

    private void startMainActivity() {
        // When SetCityActivity returns RESULT_OK, onActivityResult calls this method again, which
        // checks the preference once more.
        if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY, null) == null) {
            startActivityForResult(new Intent(this, SetCityActivity.class), REQUEST_CODE_SET_CITY);
        } else {
            // start MainActivity after setting the city.
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so pressing back in MainActivity
            // does not return to login.
            finish();
        }
    }
}
