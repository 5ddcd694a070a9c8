/*
 * Drives the login WebView screen and the settings screen under Robolectric, and checks what each
 * does when a page finishes loading or a preference is clicked. open builds the login activity,
 * and page fires a finished page load through the WebView's client, so a test can steer the
 * activity to the callback URL with or without a stored cookie. The callback tests check the
 * result code, the cookie preference and, when sharing, the site's share count. The settings tests
 * click preferences through click, then read the next started activity or the latest toast.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenrivex.jobhub.ui.StartTest.assertToast;
import static com.zenrivex.jobhub.ui.StartTest.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.ning.http.client.RequestBuilder;
import com.umeng.update.UmengUpdateAgent;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.http.JobhubApiTest;
import com.zenrivex.jobhub.http.JobhubHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.imid.common.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    private static OauthActivity open() {
        // setup() runs create, start and resume. Checking that the login URL was the last one
        // loaded shows the activity starts on the login page and has not finished.
        OauthActivity a = Robolectric.buildActivity(OauthActivity.class).setup().get();
        assertEquals(JobhubApi.URL_LOGIN, page(a, JobhubApi.URL_LOGIN));
        assertFalse(a.isFinishing());
        return a;
    }

    private static String page(OauthActivity a, String url) {
        WebView web = (WebView) a.findViewById(R.id.webview);
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand
        // with the URL; that callback is where the activity reacts to the callback URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Returns the last URL given to loadUrl, which lets open see that the login page was
        // requested.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void callbackWithCookieStoresItSharesAndReturnsOk() throws Exception {
        String cookie = JobhubApiTest.siteCookie();
        // The cookie is set for the callback URL before the activity opens, so it is present when
        // the callback page finishes.
        CookieManager.getInstance().setCookie(JobhubApi.URL_CALLBACK, cookie);
        OauthActivity a = open();
        // On a device the WebView makes this available; the host needs it made.
        CookieSyncManager.createInstance(a);
        ((CheckBox) a.getSupportActionBar().getCustomView().findViewById(R.id.checkbox_share))
                .setChecked(true);
        page(a, JobhubApi.URL_CALLBACK);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The stored preference must hold the exact cookie string that was set.
        assertEquals(cookie, PreferenceUtils.getPrefString("pref_key_cookie", null));
        // The site counts shares per session: ours at n, n+1 means the app's share came.
        final int[] mine = {0};
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() throws Exception {
                JobhubApiTest.Probe p = new JobhubApiTest.Probe();
                JobhubHttpClient.executeRequest(
                        new RequestBuilder("POST").setUrl(JobhubApi.URL_API_SINA_SHARE), p);
                return p.await().equals("{\"shares\":" + (++mine[0] + 1) + "}");
            }
        });
    }

    @Test
    public void callbackWithoutCookieToastsAndCancels() {
        OauthActivity a = open();
        // A callback URL with a query string still ends the login; with no cookie it cancels.
        page(a, JobhubApi.URL_CALLBACK + "?x=1");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertToast(R.string.error_loading_login);
        assertNull(PreferenceUtils.getPrefString("pref_key_cookie", null));
    }

    /**
     * Finds the preference by its key string, calls its click listener directly, then idles the
     * looper so started activities and toasts are recorded before the caller checks them.
     */
    private static Preference click(PreferenceActivity a, int key) {
        Preference p = a.findPreference(a.getString(key));
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        TestSupport.idle(0);
        return p;
    }

    @Test
    public void settingsWhenLoggedIn() {
        // Any stored cookie counts as logged in, which the login preference's summary shows.
        PreferenceUtils.setPrefString("pref_key_cookie", "jobhub_sid=x");
        PreferenceUtils.setPrefString("pref_key_city", "武汉");
        PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // The set-city preference's summary shows the stored city.
        assertEquals("武汉", click(a, R.string.pref_key_set_city).getSummary());
        assertEquals(SetCityActivity.class.getName(), next(a));
        click(a, R.string.pref_key_privacy);
        assertEquals(PrivacyActivity.class.getName(), next(a));
        click(a, R.string.pref_key_about);
        assertEquals(AboutActivity.class.getName(), next(a));
        assertEquals(a.getString(R.string.preference_already_login),
                a.findPreference(a.getString(R.string.pref_key_login)).getSummary());
    }

    @Test
    public void settingsLoginAndUpdateStatuses() {
        PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Indexed by status minus one: status 1 expects the no-update text, 2 the no-wifi text, 3
        // the timeout text.
        int[] strings = {R.string.download_update_has_no_update, R.string.download_udpate_no_wifi,
                R.string.download_update_connection_time_out};
        for (int status = 1; status <= 3; status++) {
            UmengUpdateAgent.setStandInStatus(status);
            click(a, R.string.pref_key_check_update);
            assertToast(strings[status - 1]);
        }
        click(a, R.string.pref_key_login);
        // The login intent is kept so that a result can be delivered back for it.
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OauthActivity.class.getName(), next(a));
        // A cancelled result from the login screen makes settings show the login-failed toast.
        shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertToast(R.string.login_failed);
    }
}
