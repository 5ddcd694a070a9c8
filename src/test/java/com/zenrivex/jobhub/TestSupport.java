/*
 * Shared test fixture. setUp starts SiteServer and writes known values back into the app's
 * statics: the refresh flag, the Job and Favorite caches and UmengUpdateAgent's settings. await
 * polls a Condition while pumping the main looper, so that results the HTTP client posts from its
 * own threads get delivered. Tests call setUp from their @Before, before building any activity.
 */
package com.zenrivex.jobhub;

import com.umeng.update.UmengUpdateAgent;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.ui.JobNewsFragment;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.site.SiteServer;

/**
 * What the tests share: the stand-in site, the app's static state reset between tests (the
 * sandbox keeps class statics from one test to the next), and waiting for the HTTP client.
 */
public final class TestSupport {

    /**
     * Checked on the test thread after each idle of the main looper; an exception it throws ends
     * the wait and reaches the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private TestSupport() {
    }

    /** Starts the site and clears what a previous test left in the app's statics. */
    public static void setUp() throws Exception {
        SiteServer.start();
        // Set through reflection, and TRUE is written again before every test, so each test starts
        // with a refresh pending.
        setStatic(JobNewsFragment.class, "sDoRefresh", Boolean.TRUE);
        Job.clearCache();
        Favorite.clearCache();
        UmengUpdateAgent.setStandInStatus(1);
        UmengUpdateAgent.setUpdateListener(null);
        UmengUpdateAgent.setUpdateAutoPopup(true);
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    public static void await(Condition condition) throws Exception {
        // Thirty-second deadline. The condition is checked before the deadline, so a condition
        // that holds on the last idle still passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The short sleep gives the client's threads time to post their results before the
            // next idle.
            Thread.sleep(20);
        }
    }

    /** Lets delayed main-looper work (footer states, animations) run. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
