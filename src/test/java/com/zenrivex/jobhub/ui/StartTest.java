/*
 * Checks the launcher path. The package's launch intent opens LoginActivity. On the first run
 * only, it starts the introduction. With a stored cookie it skips its buttons and asks for a city;
 * without one it offers login and a skip button. Results from the city and login screens are fed
 * back with receiveResult. Each outcome is read from the next started activity, the latest toast
 * and isFinishing. A separate test walks the four introduction pages and their enter button.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    private static LoginActivity launch() {
        // Resolves the launch intent the way a launcher would, so the test fails if the package's
        // launcher activity is not LoginActivity.
        Intent intent = AppData.getContext().getPackageManager()
                .getLaunchIntentForPackage(AppData.getContext().getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static String next(Activity a) {
        // Removes and returns the next started activity's class name; null means nothing was
        // started since the last call, which tests use to assert that no screen opened.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static void assertToast(int res) {
        // Compares with the string resource; when no toast was shown the latest text is null and
        // the check fails.
        assertEquals(AppData.getContext().getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunShowsIntroductionOnceOverLoginScreen() {
        LoginActivity first = launch();
        // The first launch starts the introduction while LoginActivity stays up with its login
        // button.
        assertEquals(IntroductionActivity.class.getName(), next(first));
        assertNotNull(first.findViewById(R.id.btn_login));
        assertFalse(first.isFinishing());
        // A second launch in the same test starts nothing, so the first one must have recorded
        // that the introduction was shown.
        assertNull(next(launch()));
    }

    @Test
    public void storedCookieSkipsLoginThenCityThenMain() {
        PreferenceUtils.setPrefString("pref_key_cookie", "jobhub_sid=x");
        LoginActivity a = launch();
        // With a cookie stored, the login button is never inflated.
        assertNull(a.findViewById(R.id.btn_login));
        // The for-result queue is read to keep the request intent that receiveResult needs to
        // match the request code; next then reads the same start from the plain started-activity
        // queue.
        Intent city = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SetCityActivity.class.getName(), next(a));
        shadowOf(a).receiveResult(city, Activity.RESULT_CANCELED, null);
        // Cancelling the city choice shows set_city_failed and starts nothing further.
        assertToast(R.string.set_city_failed);
        assertNull(next(a));
        PreferenceUtils.setPrefString("pref_key_city", "武汉");
        // With a city now stored, RESULT_OK leads to MainActivity and LoginActivity finishes.
        shadowOf(a).receiveResult(city, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginScreenButtons() {
        PreferenceUtils.setPrefString("pref_key_city", "武汉");
        LoginActivity a = launch();
        // Drains the introduction started on this first run, so the later next calls see only what
        // the buttons start.
        next(a);
        a.findViewById(R.id.btn_login).performClick();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        // Login opens OauthActivity for a result; a cancelled result shows login_failed and keeps
        // the login screen open.
        assertEquals(OauthActivity.class.getName(), next(a));
        shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertToast(R.string.login_failed);
        assertFalse(a.isFinishing());
        // btn_hangout goes to MainActivity without logging in and finishes LoginActivity.
        a.findViewById(R.id.btn_hangout).performClick();
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void introductionHasFourPagesAndEnterOnLast() throws Exception {
        IntroductionActivity a =
                Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // Switching without smooth scroll sets the page at once; idle(0) then runs pending
            // main-thread work so the fragment is attached before the lookup.
            pager.setCurrentItem(i, false);
            TestSupport.idle(0);
            View f = a.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
            final ImageView image = (ImageView) f.findViewById(R.id.image);
            // Each page's image arrives asynchronously, so each page waits for a drawable before
            // its button is checked.
            TestSupport.await(new TestSupport.Condition() {
                @Override
                public boolean holds() {
                    return image.getDrawable() != null;
                }
            });
            View enter = f.findViewById(R.id.btn_enter);
            // The enter button is visible on the fourth page only, and clicking it there must
            // finish the activity.
            assertEquals(i == 3, enter.getVisibility() == View.VISIBLE);
            if (i == 3) {
                enter.performClick();
            }
        }
        assertTrue(a.isFinishing());
    }
}
