/*
 * Base activity for the app's screens that reports each resume and pause to MobclickAgent, so
 * analytics can track sessions.
 */
package com.zenrivex.jobhub.ui.base;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens: an ActionBarSherlock activity that reports its sessions to analytics.
 */
public class BaseActivity extends SherlockFragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Called after super.onResume and matched by the onPause call below. Subclasses that
        // override either method must call through to keep the pair intact.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
