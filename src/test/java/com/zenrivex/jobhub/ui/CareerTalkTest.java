/*
 * Exercises the career-talk tab of MainActivity with the city set to 北京. setUp builds the activity
 * and finds the pull-to-refresh list on ViewPager page 0. It unwraps the CursorAdapter from its
 * header wrapper and waits for the site's first ten rows. Tests change data through JobDataHelper
 * and FavoriteDataHelper and reload asynchronously, so they wait for a new cursor or row count
 * before checking views. Rows are read as Job objects from the adapter's cursor, while views come
 * from the wrapping list adapter, whose positions are one higher because of the header.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.dao.JobDataHelper;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.ui.adapter.CareerTalkAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.imid.common.utils.PreferenceUtils;
import me.imid.common.views.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class CareerTalkTest {

    private MainActivity mMain;
    private PullToRefreshListView mList;
    private CareerTalkAdapter mAdapter;
    /**
     * These helpers write the rows that the adapters' cursors read, so each insert or delete
     * reaches the lists after a reload.
     */
    private final JobDataHelper mJobs = new JobDataHelper();
    private final FavoriteDataHelper mFavorites = new FavoriteDataHelper();

    /** 北京's main screen with the site's first page of talks. */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        PreferenceUtils.setPrefString("pref_key_city", "北京");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mList = (PullToRefreshListView) page(0).findViewById(R.id.listview);
        // The list wraps the CursorAdapter in a HeaderViewListAdapter for its header, so the
        // wrapped adapter's count excludes the header row.
        mAdapter = (CareerTalkAdapter) ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
        awaitCount(mAdapter, 10);
    }

    private View page(int position) {
        // The tag is the form FragmentPagerAdapter gives each page: the pager's id and the page
        // position.
        return mMain.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
                .getView();
    }

    private static void awaitCount(final Adapter adapter, final int count) throws Exception {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return adapter.getCount() == count;
            }
        });
    }

    /** Rows bound from the old cursor would cache old flags. */
    private void awaitReload(Cursor old) throws Exception {
        awaitReload(mAdapter, old);
    }

    private static void awaitReload(final CursorAdapter adapter, final Cursor old) throws Exception {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Compares by identity, so any cursor swap ends the wait, even one to a cursor
                // with the same rows.
                return adapter.getCursor() != old;
            }
        });
    }

    private static Job job(String json) {
        return new Gson().fromJson(json, Job.class);
    }

    private static Job job(String id, long startSeconds) {
        // Builds unquoted JSON, which Gson's fromJson(String) reads leniently; starttime is in
        // seconds and the company name is C followed by the id.
        return job("{id:" + id + ",starttime:" + startSeconds + ",company:{name:C" + id + "}}");
    }

    private Job jobAt(int row) {
        // Moves the adapter's shared cursor, so callers must not rely on its position afterwards.
        mAdapter.getCursor().moveToPosition(row);
        return Job.fromCursor(mAdapter.getCursor());
    }

    /** List positions count the "nothing today" header. */
    private View item(int position) {
        // convertView is null, so every call inflates and binds a fresh row instead of reusing a
        // cached one.
        return mList.getAdapter().getView(position, null, mList);
    }

    private int visibility(int position, int id) {
        return item(position).findViewById(id).getVisibility();
    }

    /** Career talks: the city's talks, a date header on each day's first row only, pull to refresh. */
    @Test
    public void careerTalks() throws Exception {
        // Starts empty so that the first row always shows its date header.
        String lastDay = "";
        for (int i = 0; i < 10; i++) {
            Job job = jobAt(i);
            assertTrue(job.getUniversity().matches("清华大学|北京大学"));
            // Cursor row i is list position i + 1 because of the header.
            assertEquals(job.getCompany().getName(), ((TextView) item(i + 1).findViewById(R.id.title)).getText());
            String day = DateFormat.format("yyyyMMdd", job.getStartTimeInMillis()).toString();
            assertEquals(day.equals(lastDay) ? View.GONE : View.VISIBLE, visibility(i + 1, R.id.layout_header_date));
            lastDay = day;
        }

        // The extra talk is not in the site's page, so the count falling from 11 back to 10 after
        // the pull shows that the refresh replaced the stored rows.
        mJobs.insertJobs(Arrays.asList(job("stale", 1)));
        awaitCount(mAdapter, 11);
        // Pull down and let go.
        int[] ys = { 10, 300, 600, 600 };
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            mList.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, ys[i], 0));
        }
        awaitCount(mAdapter, 10);
    }

    /** Load more from the last row until a page is empty; the footer then shows the end. */
    @Test
    public void pagingUntilEmptyPageAndTodayNotice() throws Exception {
        // Only one old talk is stored, so loading more from the end keeps fetching pages until one
        // comes back empty.
        mJobs.deleteAll();
        mJobs.insertJobs(Arrays.asList(job("old", 1)));
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return mAdapter.getCount() > 0 && jobAt(0).getMongoId().equals("old");
            }
        });
        final TextView end = (TextView) item(mList.getCount() - 1).findViewById(R.id.text_loading);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Each poll scrolls to the last position and idles 3000 ms, so that delayed footer
                // updates and load-more requests get to run.
                mList.setSelection(mList.getCount() - 1);
                TestSupport.idle(3000);
                return end.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(mMain.getString(R.string.no_more_data), end.getText());
        // 12 rows: the one old talk plus the 11 rows from the pages loaded before the empty one.
        assertEquals(12, mAdapter.getCount());
        // First row not today: the "nothing today" notice shows.
        assertEquals(View.VISIBLE, visibility(0, R.id.container));
    }

    private static String weekday(long seconds) {
        // The pattern E with Locale.CHINA gives the short Chinese weekday name that the date
        // header shows.
        return new SimpleDateFormat("E", Locale.CHINA).format(seconds * 1000);
    }

    /**
     * Draws the list; returns the height at which it draws the day's date over its rows as the
     * pinned header (drawn last, with the weekday), or null when it draws none.
     */
    private Float pinned(long seconds) {
        // Lets pending scrolls and layout settle before drawing.
        TestSupport.idle(50);
        final List<String> texts = new ArrayList<String>();
        final List<Float> heights = new ArrayList<Float>();
        // This Canvas subclass records every drawText call with its y in list coordinates: the
        // matrix's y translation plus the given y, so text drawn inside translated child rows can
        // be compared.
        mList.draw(new Canvas(Bitmap.createBitmap(mList.getWidth(), mList.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                float[] matrix = new float[9];
                getMatrix().getValues(matrix);
                texts.add(text.subSequence(start, end).toString());
                heights.add(matrix[Matrix.MTRANS_Y] + y);
            }
        });
        String date = DateFormat.format(mMain.getString(R.string.header_date_formatter), seconds * 1000).toString();
        int last = texts.size() - 1;
        // The pinned header is drawn after the rows, so its date and weekday are the last two
        // texts drawn. The result is the date's height, or null when those two texts are anything
        // else.
        return texts.subList(last - 1, last + 1).equals(Arrays.asList(date, weekday(seconds)))
                ? heights.get(last - 1) : null;
    }

    /** Pinned header: gone at the top, shown within a day, pushed up at a day's last row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pinnedHeaderAndTodayRow() throws Exception {
        // now and later are two days apart, so the six rows form two date groups: a and b on
        // today's date, and c to f two days later.
        long now = System.currentTimeMillis() / 1000;
        long later = now + 2 * 24 * 3600;
        mJobs.deleteAll();
        mJobs.insertJobs(Arrays.asList(job("a", now), job("b", now), job("c", later), job("d", later),
                job("e", later), job("f", later)));
        awaitCount(mAdapter, 6);
        // First row today: the "nothing today" notice collapses. No coordinates: no map.
        assertEquals(View.GONE, visibility(0, R.id.container));
        assertEquals(View.GONE, visibility(1, R.id.btn_location));

        assertEquals(weekday(now), ((TextView) item(0).findViewById(R.id.header_day_of_week)).getText());

        // Scrolled one row in and still within today's group, the header is pinned at its resting
        // height, which is kept as top.
        mList.setSelection(1);
        float top = pinned(now);
        mList.setSelection(0);
        // At the very top the first row's own header is visible, so nothing pinned is drawn.
        assertNull(pinned(now));
        mList.setSelection(2);
        TestSupport.idle(50);
        // Scrolls row b, today's last row, to 5 px from leaving the top, so the next day's header
        // pushes the pinned one upward.
        mList.scrollListBy(mList.getChildAt(0).getHeight() - 5);
        assertTrue(pinned(now) < top);
        mList.setSelection(3);
        // Row 3 is in the later group, so the pinned header shows that day at the same resting
        // height.
        assertEquals(top, pinned(later), 0);
        // New rows at the same position: the pinned header takes their day.
        long next = later + 24 * 3600;
        // Taken before the writes, so the wait is for a cursor swap and not just for a count of
        // six, which the old data already had.
        Cursor old = mAdapter.getCursor();
        mJobs.deleteAll();
        mJobs.insertJobs(Arrays.asList(job("g", next), job("h", next), job("i", next), job("j", next),
                job("k", next), job("l", next)));
        awaitReload(old);
        awaitCount(mAdapter, 6);
        mList.setSelection(3);
        // At the same selection with new rows, the pinned header must show the new day rather than
        // one kept from before.
        assertEquals(top, pinned(next), 0);
    }

    /**
     * A null type means a chooser: the started intent carries an ACTION_SEND text intent in
     * EXTRA_INTENT, and the extra is read from that inner intent.
     */
    private String start(View row, int id, Class<?> type, String extra) {
        row.findViewById(id).performClick();
        // Takes the next recorded start, so each call must follow exactly one click that starts an
        // activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (type != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
            return intent.getStringExtra(extra);
        }
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(extra);
    }

    /** Row actions: like and unlike a talk, map, share, more info, full info. */
    @Test
    public void rowActions() throws Exception {
        Job job = jobAt(0);
        String id = job.getMongoId();
        Cursor old = mAdapter.getCursor();
        // The favorite is written as soon as the button is clicked, while the row's liked flag
        // shows only after the cursor reload.
        item(1).findViewById(R.id.btn_like).performClick();
        assertNotNull(mFavorites.query(id));
        awaitReload(old);
        assertEquals(View.VISIBLE, visibility(1, R.id.flag_liked));
        // Level 1 on the like image's drawable marks the liked state.
        assertEquals(1, ((ImageView) item(1).findViewById(R.id.image_like)).getDrawable().getLevel());
        old = mAdapter.getCursor();
        item(1).findViewById(R.id.btn_like).performClick();
        assertNull(mFavorites.query(id));
        awaitReload(old);
        assertEquals(View.GONE, visibility(1, R.id.flag_liked));

        // One inflated row serves all four clicks that follow.
        View row = item(1);
        assertEquals(id, job(start(row, R.id.btn_location, ViewLocationActivity.class, "job_json")).getMongoId());
        assertTrue(start(row, R.id.btn_share, null, Intent.EXTRA_TEXT).contains(job.getCompany().getName()));
        assertEquals(id, job(start(row, R.id.btn_more, MoreInfoActivity.class, "job_json")).getMongoId());
        assertTrue(start(row, R.id.btn_view_full_info, JobDetailActivity.class, "extra_url").endsWith(
                "/jobhub/" + id + "/detail"));
    }

    /** A talk made a favorite on its more-info screen shows liked on return. */
    @Test
    public void likedFlagAfterReturn() throws Exception {
        Cursor old = mAdapter.getCursor();
        // Choosing state 1 on the talk's more-info screen is what makes it a favorite in this
        // test.
        MoreInfoTest.pickState(MoreInfoTest.open(jobAt(0)).get(), 1);
        // the list draws its old cursor before the new one arrives
        item(1);
        awaitReload(old);
        assertEquals(View.VISIBLE, visibility(1, R.id.flag_liked));
    }

    /** The favorites tab and the job rows' join flags (favorite, alarm), which an unlike clears. */
    @Test
    public void favoritesTabAndJoinFlags() throws Exception {
        Cursor old = mAdapter.getCursor();
        // Talks at seconds 1 and 2 end up at list positions 11 and 12, after the ten site rows.
        mJobs.insertJobs(Arrays.asList(job("f1", 1), job("f2", 2)));
        Favorite written = new Favorite(job("f1", 1));
        written.setStatus("笔试");
        // An alarm with trigger 1000 is enough to set the row's alarm flag; f2's favorite has
        // none.
        written.setAlarm(new Favorite.Alarm(1000, null, null));
        mFavorites.insert(written);
        mFavorites.insert(new Favorite(job("f2", 2)));
        awaitReload(old);
        assertEquals(View.VISIBLE, visibility(11, R.id.flag_alarm));
        assertEquals(View.VISIBLE, visibility(12, R.id.flag_liked));
        assertEquals(View.GONE, visibility(12, R.id.flag_alarm));

        ListView list = (ListView) page(1).findViewById(R.id.listview);
        // Page 1 is the favorites tab; it lists both favorites, with f1 first.
        awaitCount(list.getAdapter(), 2);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // A favorite with no status shows the more_info_state_career_talk text instead.
        assertEquals("笔试", ((TextView) first.findViewById(R.id.main_career_talk_status)).getText());
        assertEquals(mMain.getString(R.string.more_info_state_career_talk),
                ((TextView) second.findViewById(R.id.main_career_talk_status)).getText());
        assertEquals(View.VISIBLE, first.findViewById(R.id.flag_alarm).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.flag_alarm).getVisibility());
        // a cancel on the more-info screen clears the row's flag
        CursorAdapter favorites = (CursorAdapter) list.getAdapter();
        old = favorites.getCursor();
        // Opens f1's more-info screen with a Job built from the same JSON and cancels its reminder
        // there.
        MoreInfoTest.open(job("f1", 1)).get().findViewById(R.id.more_info_set_reminder_cancel).performClick();
        awaitReload(favorites, old);
        first = favorites.getView(0, null, list);
        assertEquals(View.GONE, first.findViewById(R.id.flag_alarm).getVisibility());

        old = mAdapter.getCursor();
        // Unliking from the favorites tab removes the row there and clears both flags on the
        // talk's row in the first tab.
        first.findViewById(R.id.btn_like).performClick();
        awaitCount(list.getAdapter(), 1);
        assertNull(mFavorites.query("f1"));
        awaitReload(old);
        assertEquals(View.GONE, visibility(11, R.id.flag_liked));
        assertEquals(View.GONE, visibility(11, R.id.flag_alarm));
    }
}
