/*
 * Tests the receivers behind favorite alarms, using MoreInfoTest's helpers to load the site's jobs
 * and look them up. favorite stores a job as a Favorite row, with an alarm unless the trigger is
 * 0. The first test calls JobNotificationBroadcastReceiver.onReceive directly and reads what was
 * posted through the NotificationManager shadow. The second sends ACTION_BOOT_COMPLETED, inspects
 * the alarms scheduled through the AlarmManager shadow, and fires one of them after the stored
 * jobs have been rewritten.
 */
package com.zenrivex.jobhub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenrivex.jobhub.ui.MoreInfoTest.assertKeyedBy;
import static com.zenrivex.jobhub.ui.MoreInfoTest.job;
import static com.zenrivex.jobhub.ui.MoreInfoTest.loadJobs;
import static com.zenrivex.jobhub.ui.MoreInfoTest.saved;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.dao.JobDataHelper;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiversTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        loadJobs();
    }

    @Test
    public void alarmNotifiesWithTheCompanyVibratesAndClearsTheAlarm() {
        Job job = favorite("job003", 1L);
        JobNotificationBroadcastReceiver receiver = new JobNotificationBroadcastReceiver();
        // With no job_id extra at all, the receiver must post nothing, as in the unliked case
        // after it.
        receiver.onReceive(ctx, new Intent(ctx, JobNotificationBroadcastReceiver.class));
        // an unliked job's alarm finds no favorite
        receiver.onReceive(ctx, new Intent(ctx, JobNotificationBroadcastReceiver.class)
                .putExtra("job_id", "job001"));
        assertTrue(notifications().isEmpty());

        receiver.onReceive(ctx, new Intent(ctx, JobNotificationBroadcastReceiver.class)
                .putExtra("job_id", job.getMongoId()));
        assertEquals(1, notifications().size());
        assertEquals(job.getCompany().getName(), title());
        // A recorded vibration pattern shows that the receiver vibrated.
        assertNotNull(shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // Delivering the alarm clears both the alarm stored on the favorite and the job's
        // isSetAlarm flag, so a later boot would not schedule it again.
        assertNull(saved("job003").getAlarm());
        assertFalse(job("job003").isSetAlarm());
    }

    @Test
    public void bootReArmsEveryStoredAlarm() throws Exception {
        Job a = favorite("job001", 4000000000000L);
        Job b = favorite("job002", 4100000000000L);
        // Trigger 0 stores this favorite without an alarm, so only two alarms are expected after
        // boot.
        favorite("job003", 0L);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling with zero delay runs the broadcast delivery queued on the main looper.
        TestSupport.idle(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(2, all.size());
        // peekNextScheduledAlarm gives the alarm with the earliest trigger, job001's. The other
        // alarm is whichever list entry is not that one, so the test does not depend on list
        // order.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(4000000000000L, first.getTriggerAtMs());
        assertKeyedBy(a, first.operation);
        assertKeyedBy(b, all.get(all.get(0) == first ? 1 : 0).operation);

        // the talks are stored again (new row ids) before the alarm fires
        new JobDataHelper().deleteAll();
        loadJobs();
        // After the delete and reload, firing the pending intent must still resolve the job and
        // post its company's name.
        alarms.fireAlarm(first);
        TestSupport.idle(0);
        assertEquals(a.getCompany().getName(), title());
    }

    /** Stores the job as a favorite, with an alarm unless the trigger time is 0. */
    private Job favorite(String mongoId, long trigger) {
        Favorite favorite = new Favorite(job(mongoId));
        // An alarm with only a trigger time; its other two arguments stay null.
        favorite.setAlarm(trigger == 0 ? null : new Favorite.Alarm(trigger, null, null));
        new FavoriteDataHelper().insert(favorite);
        return job(mongoId);
    }

    private String title() {
        // Reads only the first notification's title extra.
        return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }
}
