/*
 * Drives the news tab, the news detail screen and the job detail screen under Robolectric,
 * starting from whatever TestSupport.setUp prepares. Screens are reached the way the app reaches
 * them. The news tab is opened by building MainActivity and moving its pager to page 2. Detail
 * screens are opened by calling their static startView and then building the activity from the
 * intent the application recorded. Loading is asynchronous, so each test polls a condition through
 * TestSupport.await and asserts only once the loads have settled.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.http.JobhubApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.imid.common.views.PullToRefreshListView;

/** The news tab, the news detail and the job detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Runs before each test; every test here assumes the state TestSupport.setUp leaves.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Builds the activity the app just started from its own context. */
    static Intent next(Class<?> type) {
        // getNextStartedActivity removes the intent from the application's queue, so two calls
        // return different intents. It returns null when nothing was started, and the next line
        // then fails with a NullPointerException rather than an assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the next started intent is checked, so the call fails if some other activity was
        // started before the expected one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T launched(Class<T> type) {
        // Consumes the recorded intent through next and builds the activity with it, so extras set
        // by startView reach onCreate; setup takes the activity through to resumed and visible.
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    private static PullToRefreshListView newsTab() {
        // As after the tap that opened the app: no selection drags the list to its footer.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Each call builds a fresh MainActivity, so the second call in the first test gets a new
        // fragment and a new list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The tag matches the "android:switcher:<pager id>:<position>" names FragmentPagerAdapter
        // gives its fragments; if page 2 was never instantiated, findFragmentByTag returns null
        // and getView throws.
        return (PullToRefreshListView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView()
                .findViewById(R.id.listview);
    }

    private static String refreshing() {
        // The header text shown while a refresh runs; comparing the header's major text with it
        // tells whether opening the tab started a refresh.
        return RuntimeEnvironment.getApplication().getString(R.string.pulldown_refreshing);
    }

    @Test
    public void newsTabListsCoversLoadsMoreOnceAndOpensItem() throws Exception {
        final PullToRefreshListView list = newsTab();
        // Checked at once, before any waiting: opening the tab must already have put the list into
        // the refreshing state.
        assertEquals(refreshing(), list.getMajorTextView().getText().toString());
        // Waits until the first row's cover holds a BitmapDrawable, meaning the first page is
        // bound and its image decoded; any other drawable, or none, keeps the wait going.
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                View row = list.getChildAt(0);
                ImageView cover = row == null ? null : (ImageView) row.findViewById(R.id.image);
                return cover != null && cover.getDrawable() instanceof BitmapDrawable;
            }
        });
        View row = list.getChildAt(0);
        assertEquals("简历怎么写才能通过初筛", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The first page has ten rows, and the list counts one more row besides them.
        assertEquals(10 + 1, list.getCount());
        // news06 is from 13:35, on the 24-hour clock
        View afternoon = list.getAdapter().getView(5, null, list);
        // Only the ending is compared, so the date part is left to the formatter; a 12-hour clock
        // would render 1:35 and fail.
        assertTrue(((TextView) afternoon.findViewById(R.id.time)).getText().toString().endsWith(" 13:35"));
        // Tapping the first row must start the news detail with that item's id in extra_id.
        row.performClick();
        assertEquals("news01", next(JobNewsDetailActivity.class).getStringExtra("extra_id"));

        // Selecting row 9, the last of the first page, brings the end of the list into view, which
        // must load the next page.
        list.setSelection(9);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Fifteen rows after the second page: it adds five, and the one extra row stays.
                return list.getCount() == 15 + 1;
            }
        });
        // The next page is empty: paging ends and the footer says so.
        TestSupport.idle(3000);
        // Position 15 is the extra row after the fifteen items; scrolling there asks for the next
        // page again.
        list.setSelection(15);
        // The footer's end text; LoadingFooter keeps it gone while loading and shows it at the
        // end, so its becoming visible means paging stopped.
        final View end = list.findViewById(R.id.text_loading);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Idling inside the condition advances the looper three seconds per poll, so
                // delayed footer state changes get to run.
                TestSupport.idle(3000);
                return end.getVisibility() == View.VISIBLE;
            }
        });

        // A second news view shows the stored rows and does not refresh again.
        final PullToRefreshListView again = newsTab();
        // The second opening must not start in the refreshing state.
        assertNotEquals(refreshing(), again.getMajorTextView().getText().toString());
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // The same sixteen as before: both pages appear without a new request.
                return again.getCount() == 15 + 1;
            }
        });
    }

    @Test
    public void newsDetailShowsTheItemsHtml() throws Exception {
        // startView takes no context; launched then picks the resulting intent from the
        // application's started activities.
        JobNewsDetailActivity.startView("news03");
        final WebView web = (WebView) launched(JobNewsDetailActivity.class).findViewById(R.id.job_detail_webview);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Stops on either outcome, loaded HTML or a toast, so a failure shows up in the
                // assertions below rather than as a timeout.
                return shadowOf(web).getLastLoadDataWithBaseURL() != null || ShadowToast.getLatestToast() != null;
            }
        });
        // getTextOfLatestToast is null only when no toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The detail must load the item's HTML as data with a base URL, not by URL; the check
        // looks for the heading of news03.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>笔试准备：行测与专业题</h1>"));
    }

    @Test
    public void jobDetailShowsTheJobsPage() {
        String url = JobhubApi.JOBHUB_DOMAIN + "/jobhub/job001/detail";
        JobDetailActivity.startView(url);
        Activity detail = launched(JobDetailActivity.class);
        // getLastLoadedUrl records loadUrl calls, so the page must be loaded with exactly the URL
        // passed in.
        assertEquals(url, shadowOf((WebView) detail.findViewById(R.id.job_detail_webview)).getLastLoadedUrl());
        // With a URL the activity stays open, unlike the no-URL case in detailErrorPaths.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void detailErrorPaths() throws Exception {
        // Unknown news item: the failure toast, nothing loaded.
        JobNewsDetailActivity.startView("no-such-news");
        final WebView web = (WebView) launched(JobNewsDetailActivity.class).findViewById(R.id.job_detail_webview);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Only a toast ends this wait; an unknown id must always produce one.
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_news_fail),
                ShadowToast.getTextOfLatestToast());
        // Nothing was loaded into the web view after the failure.
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // Job detail without a URL closes at once.
        assertTrue(Robolectric.buildActivity(JobDetailActivity.class).setup().get().isFinishing());
    }
}
