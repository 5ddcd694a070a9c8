/*
 * Tests the job detail screen: its header text, status picker, reminder alarms, memo, and the
 * paged posts tab with its error views. setUp fetches the site's jobs and stores them through
 * JobDataHelper. job then reads one row back by mongo id, and open starts the screen from that
 * job's JSON the way the app does. saved clears the Favorite cache and reads from the database, so
 * checks see what was written rather than what is in memory. pick and answer drive the date and
 * time picker fragments by tag and idle the looper, so dialogs and their callbacks run before the
 * assertions.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ning.http.client.FluentStringsMap;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.dao.DataProvider;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.dao.JobDataHelper;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.http.JobhubApiTest;
import com.zenrivex.jobhub.service.JobNotificationBroadcastReceiver;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.types.SinaWeibo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import me.imid.common.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreInfoTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Every test needs the job table filled, since job() asserts that the row exists.
        loadJobs();
    }

    @Test
    public void moreInfoShowsTheJobAndSavesItsState() throws Exception {
        Job job = job("job001");
        MoreInfoActivity a = open(job).get();
        assertEquals(job.getCompany().getName(), text(a, R.id.more_info_career_talk_title_text));
        assertTrue(text(a, R.id.more_info_career_talk_location_text).endsWith(job.getAddress().getDetail()));
        // The date text ends with the start's month-day and 24-hour time; for example, a start at
        // 18:05 on 9 June shows 06-09 18:05.
        assertTrue(text(a, R.id.more_info_career_talk_date_text).endsWith(
                new SimpleDateFormat("MM-dd HH:mm").format(new Date(job.getStartTimeInMillis()))));
        // Item 1 of the state list is the submit-resume status, and picking it saves the status to
        // the favorite at once.
        pickState(a, 1);
        assertEquals(a.getString(R.string.more_info_state_submit_resume), saved("job001").getStatus());
        // Opening a new screen from a fresh read shows that a change made on a later visit is also
        // saved.
        a = open(job("job001")).get();
        pickState(a, 5);
        assertEquals(a.getString(R.string.more_info_state_final_interview), saved("job001").getStatus());

        click(a, R.id.more_info_view_location_btn);
        assertEquals(ViewLocationActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.string.more_info_view_full_info_action_menu);
        // The detail screen is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(job.getUrl(), detail.getStringExtra("extra_url"));
        // the site has this job at 0,0
        assertEquals(View.GONE, open(job("job004")).get().findViewById(R.id.more_info_view_location_btn)
                .getVisibility());
    }

    /**
     * Also the rule that each alarm is keyed by its job's mongo id, so a cancel from a later visit,
     * after the talks were stored again, removes only its own.
     */
    @Test
    public void reminderSetsAndCancelsTheJobsAlarm() throws Exception {
        Job job = job("job002");
        MoreInfoActivity a = open(job).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // Confirming with neither date nor time shows a toast and sets no alarm.
        click(a, R.id.more_info_set_reminder_btn);
        TestSupport.idle(1000);
        click(a, R.id.more_info_set_reminder_confirm);
        // A date alone is still not enough: there are two toasts, one per confirm, and still no
        // alarm.
        pick(a, R.id.more_info_set_reminder_date, "Set Date", 2031, Calendar.JUNE, 9);
        click(a, R.id.more_info_set_reminder_confirm);
        assertEquals(a.getString(R.string.more_info_reminder_confirm_message), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // For a time, 18 is the hour and 5 the minute; the last argument is not used.
        pick(a, R.id.more_info_set_reminder_time, "Set Time", 18, 5, 0);
        click(a, R.id.more_info_set_reminder_confirm);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Both sides are divided down to whole minutes, so seconds and milliseconds in the trigger
        // don't affect the result; the target is 18:05 on 9 June 2031 in the default time zone.
        assertEquals(new GregorianCalendar(2031, Calendar.JUNE, 9, 18, 5).getTimeInMillis() / DateUtils.MINUTE_IN_MILLIS,
                alarm.getTriggerAtMs() / DateUtils.MINUTE_IN_MILLIS);
        // The stored alarm keeps the exact trigger time that was scheduled.
        assertEquals(alarm.getTriggerAtMs(), saved("job002").getAlarm().getTriggerTime());
        assertKeyedBy(job, alarm.operation);
        assertEquals(View.VISIBLE, a.findViewById(R.id.more_info_set_reminder_cancel).getVisibility());

        Job other = job("job003");
        MoreInfoActivity b = open(other).get();
        pick(b, R.id.more_info_set_reminder_date, "Set Date", 2030, Calendar.JANUARY, 1);
        pick(b, R.id.more_info_set_reminder_time, "Set Time", 8, 0, 0);
        click(b, R.id.more_info_set_reminder_confirm);
        // Android replaces an alarm set with an equal PendingIntent. The two jobs' request codes
        // differ, so both alarms stay.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Deleting and reloading gives the rows new database ids while their mongo ids stay the
        // same; this is the later visit named above.
        new JobDataHelper().deleteAll();
        loadJobs();
        // A later visit shows the stored reminder's date and time.
        a = open(job("job002")).get();
        long at = alarm.getTriggerAtMs();
        assertEquals(DateFormat.format(a.getString(R.string.more_info_reminder_date_formatter), at).toString(),
                text(a, R.id.more_info_reminder_date));
        assertEquals(DateFormat.format(a.getString(R.string.more_info_reminder_time_formatter), at).toString(),
                text(a, R.id.more_info_reminder_time));
        // Cancelling removes only job002's alarm and its stored alarm; job003's alarm and favorite
        // stay.
        click(a, R.id.more_info_set_reminder_cancel);
        assertNull(saved("job002").getAlarm());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertKeyedBy(other, alarms.peekNextScheduledAlarm().operation);
        assertNotNull(saved("job003").getAlarm());
    }

    @Test
    public void stateReminderAndMemoInOneVisitAllStay() throws Exception {
        ActivityController<MoreInfoActivity> c = open(job("job005"));
        // Item 2 of the state list is the examination status.
        pickState(c.get(), 2);
        // A picker open while the activity is recreated comes back and sets the new activity's date.
        click(c.get(), R.id.more_info_set_reminder_date);
        // Idles so that the date picker fragment is showing when recreation happens.
        TestSupport.idle(0);
        c.recreate();
        // answer finds the restored fragment by its tag in the new activity.
        answer(c.get(), "Set Date", 2031, Calendar.JANUARY, 1);
        assertEquals(DateFormat.format(c.get().getString(R.string.more_info_reminder_date_formatter),
                new GregorianCalendar(2031, Calendar.JANUARY, 1)).toString(), text(c.get(), R.id.more_info_reminder_date));
        pick(c.get(), R.id.more_info_set_reminder_time, "Set Time", 9, 0, 0);
        click(c.get(), R.id.more_info_set_reminder_confirm);
        typeMemo(c.get(), "ask about the test");
        // Pausing saves the memo; the status and alarm were saved earlier, and all three end up in
        // one favorite.
        c.pause();
        Favorite favorite = saved("job005");
        assertEquals(c.get().getString(R.string.more_info_state_examination), favorite.getStatus());
        assertNotNull(favorite.getAlarm());
        assertEquals("ask about the test", favorite.getRemark());
    }

    @Test
    public void memoBecomesTheFavoritesRemarkOnPause() throws Exception {
        ActivityController<MoreInfoActivity> c = open(job("job002"));
        typeMemo(c.get(), "bring a CV");
        // Tapping the memo text shows the edit layout.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.more_info_memo_edit_layout).getVisibility());
        c.pause();
        assertEquals("bring a CV", saved("job002").getRemark());

        c = open(job("job002"));
        assertEquals("bring a CV", text(c.get(), R.id.more_info_memo_text));
        // An empty memo overwrites the stored remark with "" instead of keeping the old one.
        typeMemo(c.get(), "");
        c.pause();
        assertEquals("", saved("job002").getRemark());
        // untouched or empty memos on other jobs create no favorite
        open(job("job003")).pause();
        c = open(job("job005"));
        typeMemo(c.get(), "");
        c.pause();
        // Only job002 has a favorite: job003 was left untouched and job005 got an empty memo.
        assertEquals(1, new FavoriteDataHelper().queryAll().size());
    }

    @Test
    public void weiboTabListsTheCompanysPostsFromPageOne() throws Exception {
        // A site cookie that the site accepts lets the posts load.
        PreferenceUtils.setPrefString("pref_key_cookie", JobhubApiTest.siteCookie());
        MoreInfoActivity a = openWeibo("job001");
        final ListView list = (ListView) a.findViewById(R.id.more_info_weibo_list);
        awaitRows(list, 20);
        assertEquals(3500000000000001L, ((SinaWeibo) list.getAdapter().getItem(0)).id);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Asking for the view at position 20, one past the loaded rows, loads the next page; five
        // more posts make 25.
        list.getAdapter().getView(20, null, list);
        awaitRows(list, 25);
        assertEquals(3500000000000026L, ((SinaWeibo) list.getAdapter().getItem(20)).id);
        // the empty page after the last post ends the list and keeps it shown
        list.getAdapter().getView(25, null, list);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 25;
            }
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        // a load left waiting would spin on the shared clock in later tests
        TestSupport.idle(100);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !Arrays.deepToString(Thread.getAllStackTraces().values().toArray())
                        .contains("cacheInBackground");
            }
        });
    }

    @Test
    public void weiboTabShowsEachErrorView() throws Exception {
        // With no cookie stored, the tab shows the login view.
        MoreInfoActivity a = openWeibo("job001");
        assertTrue(a.findViewById(R.id.more_info_empty_login).isShown());
        click(a, R.id.more_info_empty_login);
        assertEquals(OauthActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // ret 40000: the token-expired view; then no official account; then ret 50302
        PreferenceUtils.setPrefString("pref_key_cookie", "other=1");
        awaitShown("job001", R.id.more_info_weibo_no_item_msg_text);
        assertFalse(awaitShown("job005", R.id.more_info_weibo_no_item_msg_text)
                .findViewById(R.id.more_info_empty_login).isShown());
        // Runs the common setup again before the expired-session case.
        TestSupport.setUp();
        PreferenceUtils.setPrefString("pref_key_cookie", "jobhub_sid=unknown");
        awaitShown("job001", R.id.more_info_empty_login);
        PreferenceUtils.setPrefString("pref_key_cookie", "jobhub_sid=x");
        // With no active network the tab shows its message view, not the login view, and toasts
        // the no-internet text.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(awaitShown("job001", R.id.more_info_weibo_no_item_msg_text)
                .findViewById(R.id.more_info_empty_login).isShown());
        assertEquals(a.getString(R.string.no_access_to_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboTabAfterExpiryAndANewLoginStartsAtPageOne() throws Exception {
        // The site does not accept this session, so the tab shows the login view.
        PreferenceUtils.setPrefString("pref_key_cookie", "jobhub_sid=unknown");
        MoreInfoActivity a = awaitShown("job001", R.id.more_info_empty_login);
        click(a, R.id.more_info_empty_login);
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        PreferenceUtils.setPrefString("pref_key_cookie", JobhubApiTest.siteCookie());
        // An OK login result, with a new cookie stored, makes the tab load posts again.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        ListView list = (ListView) a.findViewById(R.id.more_info_weibo_list);
        // Asking for position 0 loads from page one, so the first id is that page's first post.
        list.getAdapter().getView(0, null, list);
        awaitRows(list, 20);
        assertEquals(3500000000000001L, ((SinaWeibo) list.getAdapter().getItem(0)).id);
    }

    /**
     * Opens the job's posts tab and waits until the given view shows while the list is hidden,
     * then returns the activity.
     */
    private static MoreInfoActivity awaitShown(String job, final int id) throws Exception {
        final MoreInfoActivity a = openWeibo(job);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return a.findViewById(id).isShown() && !a.findViewById(R.id.more_info_weibo_list).isShown();
            }
        });
        return a;
    }

    private static void awaitRows(final ListView list, final int rows) throws Exception {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Holds once the item at index rows minus one exists; for example, rows 20 waits
                // for index 19.
                return list.getAdapter().getItem(rows - 1) != null;
            }
        });
    }

    private static MoreInfoActivity openWeibo(String id) throws Exception {
        MoreInfoActivity a = open(job(id)).get();
        click(a, R.id.more_info_tab_weibo_text);
        // Gives the tab switch and its first load time to start.
        TestSupport.idle(100);
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void typeMemo(Activity a, String memo) {
        click(a, R.id.more_info_memo_text);
        ((EditText) a.findViewById(R.id.more_info_memo_edit)).setText(memo);
    }

    /**
     * Opens the state dialog and clicks the list item at that index.
     */
    static void pickState(MoreInfoActivity a, int item) {
        click(a, R.id.more_info_career_talk_state_text);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * One helper for both pickers: for a time, yearOrHour is the hour and monthOrMinute the
     * minute, and dayOfMonth is ignored.
     */
    private static void pick(MoreInfoActivity a, int button, String tag, int yearOrHour, int monthOrMinute,
            int dayOfMonth) {
        click(a, button);
        // Idles so that the dialog fragment is added and can be found by its tag.
        TestSupport.idle(0);
        answer(a, tag, yearOrHour, monthOrMinute, dayOfMonth);
    }

    private static void answer(MoreInfoActivity a, String tag, int yearOrHour, int monthOrMinute, int dayOfMonth) {
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        if (d instanceof DatePickerDialog) {
            ((DatePickerDialog) d).updateDate(yearOrHour, monthOrMinute, dayOfMonth);
        } else {
            ((TimePickerDialog) d).updateTime(yearOrHour, monthOrMinute);
        }
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the picker's result is applied to the screen before the caller checks it.
        TestSupport.idle(0);
    }

    public static void assertKeyedBy(Job job, PendingIntent operation) {
        // The request code is the hash of the mongo id, which keeps different jobs' alarms apart
        // and lets a cancel after a reload match the same alarm.
        assertEquals(job.getMongoId().hashCode(), shadowOf(operation).getRequestCode());
        Intent intent = shadowOf(operation).getSavedIntent();
        assertEquals(JobNotificationBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(job.getMongoId(), intent.getStringExtra("job_id"));
    }

    /** The favorite as stored, not as the app's cache holds it. */
    public static Favorite saved(String mongoId) {
        // Clearing the cache makes the query read the database.
        Favorite.clearCache();
        return new FavoriteDataHelper().query(mongoId);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ActivityController<MoreInfoActivity> open(Job job) {
        // startView starts the screen from the application. The test takes that intent and builds
        // the activity with it, so its extras are the ones the app sends.
        MoreInfoActivity.startView(job.getJson());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MoreInfoActivity.class, intent).setup();
    }

    /** The site's jobs into the job table, as the career talks list stores them. */
    public static void loadJobs() throws Exception {
        // Collects the handler's result; the wait below ends once the first batch has arrived.
        final List<ArrayList<Job>> got = new ArrayList<ArrayList<Job>>();
        FluentStringsMap params = new FluentStringsMap();
        params.add("time", "0");
        JobhubApi.getJobs(params, new JobhubApi.GetJobsHandler() {
            @Override
            public void onPostExecute(ArrayList<Job> jobs) {
                got.add(jobs);
            }
        });
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !got.isEmpty();
            }
        });
        // Stores the first batch the same way the career talks list does.
        new JobDataHelper().insertJobs(got.get(0));
    }

    /** A stored job read back with the joined cursor, so it has its db id and flags. */
    public static Job job(String mongoId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.JOB_URI, null,
                "job.mongo_id = ?", new String[] { mongoId }, null);
        try {
            // Fails the test when no row has this mongo id.
            assertTrue(c.moveToFirst());
            return Job.fromCursor(c);
        } finally {
            // Closed in finally so the cursor is released even when the assertion fails.
            c.close();
        }
    }
}
