/*
 * Exercises the shared view and utility library inside a bare Activity, and checks that the
 * library's R fields equal the app's generated ones. Views get their attributes from Robolectric
 * attribute sets, are attached with show so they are measured and laid out, and are then driven by
 * calls, synthetic touches and looper idling. Listener callbacks each append one letter to the ev
 * buffer. Each test compares that buffer with the exact sequence of events it expects.
 */
package me.imid.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivex.jobhub.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import me.imid.common.utils.KeyBoardUtils;
import me.imid.common.utils.MyLog;
import me.imid.common.utils.TimeUtils;
import me.imid.common.utils.VersionUtils;
import me.imid.common.views.LoadingFooter;
import me.imid.common.views.ProgressCircle;
import me.imid.common.views.PullToRefreshListView;
import me.imid.common.views.SideBar;
import me.imid.common.views.SmartDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CommonLibraryTest {
    /**
     * Host activity, rebuilt before each test.
     */
    private Activity a;
    /**
     * Event log of one letter per callback; JUnit makes a new instance per test method, so it
     * starts empty each time.
     */
    private final StringBuilder ev = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View v) {
        a.setContentView(v);
        // The 100 ms idle lets layout and posted work run, so sizes and positions are set before
        // assertions.
        TestSupport.idle(100);
    }

    /** The angle the view draws at. */
    private static float angle(View v) {
        // A one-element array so the anonymous Canvas can add to it.
        final float[] deg = {0};
        // Draws onto a throwaway 8x8 bitmap and sums the degrees of every rotate(float) the view
        // issues; two calls of 15 give 30.
        v.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float d) {
                deg[0] += d;
            }
        });
        return deg[0];
    }

    private void touch(PullToRefreshListView lv, int action, float y) {
        // Fixed x of 50 and zero times; only the action and y vary.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 50, y, 0);
        lv.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void libraryRMatchesGeneratedR() throws Exception {
        // For each nested resource class of the library's R, finds the same-named class of the
        // app's R and compares every field; int arrays are compared element by element, and a
        // mismatch is reported as "Class.field".
        for (Class<?> lib : R.class.getDeclaredClasses()) {
            // A nested class missing from the app's R throws ClassNotFoundException, and a missing
            // field throws NoSuchFieldException, so either ends the test.
            Class<?> app = Class.forName("com.zenrivex.jobhub.R$" + lib.getSimpleName());
            for (Field f : lib.getDeclaredFields()) {
                Object want = app.getField(f.getName()).get(null);
                Object got = f.get(null);
                assertTrue(lib.getSimpleName() + "." + f.getName(), want instanceof int[]
                        ? Arrays.equals((int[]) want, (int[]) got) : want.equals(got));
            }
        }
    }

    @Test
    public void sideBarAnimatesOpenAndClosesTellingItsListener() {
        // menu and content name their children by id, here the reused ids img_bkg and pull_header;
        // maxoffset caps the open offset, checked below as content.getLeft() being 100.
        SideBar bar = new SideBar(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.menu, "@id/img_bkg")
                .addAttribute(R.attr.content, "@id/pull_header")
                .addAttribute(R.attr.maxoffset, "100px").build());
        View menu = new View(a);
        View content = new View(a);
        menu.setId(R.id.img_bkg);
        content.setId(R.id.pull_header);
        bar.addView(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bar.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // onFinishInflate is protected and normally runs after XML inflation; it is called by
        // reflection here because the children were added in code, so the bar can find them by id.
        ReflectionHelpers.callInstanceMethod(bar, "onFinishInflate");
        bar.setSideBarStateListener(new SideBar.SideBarStateListener() {
            @Override
            public void onOpen() {
                ev.append('O');
            }

            @Override
            public void onClose() {
                ev.append('C');
            }

            @Override
            public void onAnimating() {
                ev.append('A');
            }
        });
        show(bar);
        bar.animateOpen();
        TestSupport.idle(2000);
        assertTrue(bar.isExpanded());
        assertEquals(100, content.getLeft());
        bar.close();
        assertFalse(bar.isExpanded());
        assertEquals(0, content.getLeft());
        // "AOC": the animated open reports onAnimating once and then onOpen, and the immediate
        // close reports only onClose.
        assertEquals("AOC", ev.toString());
    }

    @Test
    public void progressCircleTurnsUntilStopped() {
        try {
            // Without progress_img the constructor must throw IllegalArgumentException; fail
            // catches the case where it does not.
            new ProgressCircle(a, Robolectric.buildAttributeSet().build());
            fail("no progress_img");
        } catch (IllegalArgumentException expected) {
        }
        ProgressCircle p = new ProgressCircle(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress_img, "@drawable/pullheader_indicator").build());
        float before = angle(p);
        p.startAnimation();
        TestSupport.idle(300);
        // 300 ms of animation must turn the image by more than 20 degrees.
        assertTrue(angle(p) > before + 20);
        p.stopAnimation();
        // The 50 ms idle lets a frame already under way finish; after that the angle must not move
        // for another 300 ms.
        TestSupport.idle(50);
        float stopped = angle(p);
        TestSupport.idle(300);
        assertEquals(stopped, angle(p), 0);
        // rotate_speed is the step each frame; the first frame turns at once
        ProgressCircle fast = new ProgressCircle(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress_img, "@drawable/pullheader_indicator")
                .addAttribute(R.attr.rotate_speed, "10").build());
        float start = angle(fast);
        fast.startAnimation();
        fast.stopAnimation();
        // Zero tolerance: exactly one step of 10, so stopping right after starting cancels every
        // later frame.
        assertEquals(start + 10, angle(fast), 0);
    }

    @Test
    public void pullToRefreshRefreshesPastTheTriggerAndBouncesBack() {
        final PullToRefreshListView lv = new PullToRefreshListView(a);
        lv.addHeaderView(new TextView(a));
        lv.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c")));
        lv.setPullDownStateListener(new PullToRefreshListView.PullDownStateListener() {
            @Override
            public void onRefresh(PullToRefreshListView l) {
                ev.append('R');
                // Calling setRefreshing(true) here holds the header in the refreshing state until
                // the test clears it.
                l.setRefreshing(true);
            }

            @Override
            public void onPullDownStarted(PullToRefreshListView l) {
                ev.append('S');
            }

            @Override
            public void onBouncingEnd(PullToRefreshListView l) {
                ev.append('B');
            }
        });
        show(lv);
        // Only the header added above is counted, so the list's own pull header is not among its
        // header views.
        assertEquals(1, lv.getHeaderViewsCount());
        // The first move uses up the touch slop, with 5 px to spare, so the next move counts as a
        // pull.
        int slop = ViewConfiguration.get(a).getScaledTouchSlop() + 5;
        int trigger = a.getResources().getDimensionPixelSize(R.dimen.pulldown_trigger_refresh_height);
        // The refresh threshold lies between the two pulls: 2 * trigger + 4 must refresh, while 2
        // * trigger - 4 must only bounce back.
        for (int pull : new int[] {2 * trigger + 4, 2 * trigger - 4}) {
            touch(lv, MotionEvent.ACTION_DOWN, 10);
            touch(lv, MotionEvent.ACTION_MOVE, 10 + slop);
            touch(lv, MotionEvent.ACTION_MOVE, 10 + slop + pull);
            touch(lv, MotionEvent.ACTION_UP, 10 + slop + pull);
            TestSupport.idle(2000);
            // The log is exactly "SR" only after the first pull; the header must then read
            // refreshing, and clearing it lets the header bounce back, which appends B.
            if (ev.toString().equals("SR")) {
                assertEquals(a.getString(R.string.pulldown_refreshing), lv.getMajorTextView().getText().toString());
                lv.setRefreshing(false);
                TestSupport.idle(2000);
            }
        }
        // Start, refresh and bounce for the first pull; start and bounce with no refresh for the
        // second.
        assertEquals("SRBSB", ev.toString());
    }

    @Test
    public void loadingFooterShowsEachStateAndDelayedOnes() {
        LoadingFooter f = new LoadingFooter(a);
        // Sets the text and color the footer shows in the TheEnd state.
        f.init("the end", Color.RED);
        View p = f.getView().findViewById(R.id.progress_loading);
        TextView t = (TextView) f.getView().findViewById(R.id.text_loading);
        f.setState(LoadingFooter.State.Loading);
        assertEquals(View.VISIBLE, p.getVisibility());
        assertEquals(View.GONE, t.getVisibility());
        f.setState(LoadingFooter.State.TheEnd);
        assertEquals(View.GONE, p.getVisibility());
        assertEquals(View.VISIBLE, t.getVisibility());
        assertEquals("the end", t.getText().toString());
        assertEquals(Color.RED, t.getCurrentTextColor());
        f.setState(LoadingFooter.State.Idle);
        // After 400 ms of the 500 ms delay the state is still Idle; by 600 ms Loading has applied
        // and the progress view is visible.
        f.setState(LoadingFooter.State.Loading, 500);
        TestSupport.idle(400);
        assertEquals(LoadingFooter.State.Idle, f.getState());
        TestSupport.idle(200);
        assertEquals(View.VISIBLE, p.getVisibility());
        // A direct setState cancels a pending delayed one: the TheEnd queued for 500 ms never
        // applies.
        f.setState(LoadingFooter.State.TheEnd, 500);
        f.setState(LoadingFooter.State.Idle);
        TestSupport.idle(1000);
        assertEquals(LoadingFooter.State.Idle, f.getState());
    }

    @Test
    public void smartDrawerAnimatesOpenAndClosesAtOnce() {
        SmartDrawer d = new SmartDrawer(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.init_height, "50px").build());
        d.addView(new View(a), ViewGroup.LayoutParams.MATCH_PARENT, 200);
        d.setOnStateChangeListener(new SmartDrawer.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean opened) {
                ev.append(opened ? 'O' : 'C');
            }
        });
        show(d);
        assertEquals(50, d.getHeight());
        d.animateToggle();
        TestSupport.idle(1000);
        assertEquals(200, d.getHeight());
        // close applies at once; 20 ms of idling is only for layout.
        d.close();
        TestSupport.idle(20);
        assertEquals(50, d.getHeight());
        // One O and one C: the listener fires once per finished change, not per animation frame.
        assertEquals("OC", ev.toString());
    }

    @Test
    public void keyboardShowsAndHides() {
        EditText e = new EditText(a);
        show(e);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
        KeyBoardUtils.showKeyBoard(e);
        // Lets any posted keyboard request run before the check.
        TestSupport.idle(100);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        KeyBoardUtils.hideSoftInput(e);
        // Hiding takes effect without idling.
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void timeVersionAndLogRules() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        // 23:59 today is not tomorrow, while 00:01 on the next day is.
        assertFalse(TimeUtils.isCalendarTimeTomorrow(c));
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        assertTrue(TimeUtils.isCalendarTimeTomorrow(c));
        // The first manufacturer string is accepted and the second rejected.
        ShadowBuild.setManufacturer("Meizu Technology");
        assertTrue(VersionUtils.isMeizuPhone());
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(VersionUtils.isMeizuPhone());
        // MyLog logs under the class's full name, which the tag lookup below relies on.
        MyLog log = new MyLog(CommonLibraryTest.class);
        log.d("hi");
        log.w("");
        log.e("bad: ", new RuntimeException("io"));
        String tag = CommonLibraryTest.class.getName();
        // Three calls make only two entries: the debug line and the error line. The empty warning
        // is not logged, and the error text ends with the exception's message.
        assertEquals(2, ShadowLog.getLogsForTag(tag).size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag(tag).get(0).type);
        assertEquals("bad: io", ShadowLog.getLogsForTag(tag).get(1).msg);
    }
}
