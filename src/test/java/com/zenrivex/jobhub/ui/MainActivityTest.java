/*
 * Exercises the main screen's tabs, its university navigation list and the job rows it loads into
 * the content provider, including recreation and city changes. Tests pick a university with
 * onNavigationItemSelected, then wait with awaitNavItems and awaitJobs, which keep checking the
 * action bar and the job table through TestSupport.await. mBar holds the current activity's action
 * bar and must be set again after recreate so that awaitNavItems reads the new one. City and
 * university live in shared preferences and are read back through pref; setUp puts every test in
 * 北京.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.umeng.update.UmengUpdateAgent;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.dao.DataProvider;
import com.zenrivex.jobhub.types.Job;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test must set this before awaitNavItems; a bar from an activity destroyed by recreate
     * would keep its old count.
     */
    private ActionBar mBar;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        PreferenceUtils.setPrefString("pref_key_city", "北京");
    }

    /**
     * A missing key reads as null.
     */
    private static String pref(String key) {
        return PreferenceUtils.getPrefString(key, null);
    }

    /** Waits for at least count job rows, all of universities matching the pattern. */
    private static void awaitJobs(final int count, final String universities) throws Exception {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // No selection or order: every row of the job table.
                Cursor c = AppData.getContext().getContentResolver().query(DataProvider.JOB_URI, null, null, null,
                        null);
                // Too few rows fails at once. Otherwise every row's university must match the
                // regex as a whole string, so with "北京大学" one row of 清华大学 fails the check.
                // awaitJobs(5, "北京大学") holds only when at least five rows exist and all of them
                // are 北京大学.
                boolean ok = c.getCount() >= count;
                while (ok && c.moveToNext()) {
                    ok = Job.fromCursor(c).getUniversity().matches(universities);
                }
                // Every check opens a new cursor, so it is closed before returning on both
                // outcomes.
                c.close();
                return ok;
            }
        });
    }

    private void awaitNavItems(final int count) throws Exception {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return mBar.getNavigationItemCount() == count;
            }
        });
    }

    /** Main screen: tabs, the city's universities, choosing one, settings, update check. */
    @Test
    public void mainScreen() throws Exception {
        // Set before the activity is built so that its start-up update check sees this status; the
        // dialog from that check is used at the end of the test.
        UmengUpdateAgent.setStandInStatus(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mBar = main.getSupportActionBar();
        // The indicator's first child holds one view per tab; the third is the job information
        // tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals(main.getString(R.string.tab_job_infomation), ((TextView) tabs.getChildAt(2)).getText());

        awaitNavItems(3);
        // The stored list names the city first, then 清华大学 before 北京大学; navigation index 1 is 清华大学
        // and index 2 is 北京大学.
        assertTrue(pref("pref_key_city_universities").matches(".*北京.*清华大学.*北京大学.*"));
        awaitJobs(10, ".*");
        // Choosing index 2 saves 北京大学 and reloads the rows for it only.
        main.onNavigationItemSelected(2, 2);
        assertEquals("北京大学", pref("pref_key_university"));
        awaitJobs(5, "北京大学");

        shadowOf(main).clickMenuItem(R.string.menu_setting);
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The start-up check offers an update (status 0); its failed download toasts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so that the failed download's toast is posted.
        TestSupport.idle(0);
        assertEquals(main.getString(R.string.download_update_apk_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Recreated (as on a turn), the screen still refreshes the talks it shows when a university is chosen. */
    @Test
    public void universityChoiceAfterRecreateRefreshesTheTalks() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitJobs(10, ".*");
        // recreate destroys the activity and builds a new one; the new one must still reload rows
        // when a university is chosen.
        controller.recreate();
        // The old bar belongs to the destroyed activity, so it is read again from the new one.
        mBar = controller.get().getSupportActionBar();
        awaitNavItems(3);
        controller.get().onNavigationItemSelected(2, 2);
        awaitJobs(5, "北京大学");
    }

    /** The saved university stays while the city does; a new city resets it to "all". */
    @Test
    public void newCityResetsUniversity() throws Exception {
        // A university is saved before the activity is opened, to check what opening does with it.
        PreferenceUtils.setPrefString("pref_key_university", "清华大学");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mBar = controller.get().getSupportActionBar();
        String all = AppData.getContext().getString(R.string.university_all);
        // Right after opening, the saved 清华大学 reads as the all-universities value.
        assertEquals(all, pref("pref_key_university"));
        awaitNavItems(3);
        // Index 1 stores 清华大学, which a pause and resume with the same city keeps.
        controller.get().onNavigationItemSelected(1, 1);

        controller.pause().resume();
        assertEquals("清华大学", pref("pref_key_university"));

        // The city is changed while the screen is up; the resume that follows sees the difference
        // and resets the university.
        PreferenceUtils.setPrefString("pref_key_city", "上海");
        controller.pause().resume();
        assertEquals(all, pref("pref_key_university"));
        // 复旦大学 appearing in the stored list shows that 上海's universities arrived.
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return pref("pref_key_city_universities").contains("复旦大学");
            }
        });
        // The bar again has three items, now built for 上海.
        assertEquals(3, mBar.getNavigationItemCount());
        assertTrue(pref("pref_key_city_universities").contains("上海"));
    }

    /** A city chosen in settings opened from another tab is applied when the first tab shows. */
    @Test
    public void newCityFromAnotherTabAppliesOnTheFirstTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mBar = controller.get().getSupportActionBar();
        awaitNavItems(3);
        controller.get().onNavigationItemSelected(1, 1);
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // Moves to the second tab so that the resume happens while the first tab is not showing.
        pager.setCurrentItem(1);
        PreferenceUtils.setPrefString("pref_key_city", "上海");
        controller.pause().resume();
        // Showing the first tab again applies the new city: the university resets and rows for
        // 上海's universities load.
        pager.setCurrentItem(0);
        assertEquals(AppData.getContext().getString(R.string.university_all), pref("pref_key_university"));
        // Alternation regex matched against the whole string: every row must be 复旦大学 or 上海交通大学.
        awaitJobs(1, "复旦大学|上海交通大学");
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return pref("pref_key_city_universities").contains("复旦大学");
            }
        });
    }
}
