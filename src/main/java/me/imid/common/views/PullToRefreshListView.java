/*
 * Extends ListView with a pull-down refresh header and a pinned section header, both drawn by hand
 * in dispatchDraw instead of as children. dispatchTouchEvent turns a downward drag at the top into
 * mPullOffset. On release the list either asks the listener to refresh or bounces back, and
 * animateOffsetTo moves the offset frame by frame through setPullOffset, which also updates the
 * prompt. The list's own scroll listener places the pinned header before passing each call on to
 * the caller's listener.
 */
package me.imid.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.imid.common.R;
import me.imid.common.utils.FrameAnimationController;

/**
 * A ListView that can be pulled down at its top to refresh, and that can show a pinned header
 * for a {@link PinnedHeaderAdapter}.
 * <p>
 * The pull header is no list item: the list measures and draws it above its content, which is
 * drawn moved down by the pulled distance. Touches are moved back by the same distance.
 */
public class PullToRefreshListView extends ListView {

    private final View mPullHeader;
    private final View mIndicator;
    private final ProgressCircle mProgress;
    private final TextView mMajorText;
    /**
     * Offset kept while refreshing, and the least height the pull header is drawn at.
     */
    private final int mHeaderHeight;
    /**
     * Offset at or past which a release asks for a refresh and the prompt says release.
     */
    private final int mTriggerHeight;
    private final int mTouchSlop;

    /**
     * How far the content is moved down.
     */
    private int mPullOffset = 0;
    private boolean mRefreshing = false;
    /**
     * True while this view owns the current gesture; the rows get no moves until it ends.
     */
    private boolean mPulling = false;
    private float mDownY;
    /**
     * Finger y and offset when the pull began; later moves are measured from these, not from
     * mDownY, so the slop distance is not added to the pull.
     */
    private float mPullStartY;
    private int mPullStartOffset;
    /**
     * The running offset animation; replacing it or setting it to null makes the old runnable stop
     * at its next run.
     */
    private Runnable mAnimation;
    private PullDownStateListener mPullDownStateListener;

    private View mPinnedHeader;
    private PinnedHeaderAdapter mPinnedHeaderAdapter;
    private boolean mPinnedHeaderVisible;
    /**
     * 0 or negative: how far the pinned header is pushed above the top.
     */
    private int mPinnedHeaderY;
    private OnScrollListener mOnScrollListener;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPullHeader = LayoutInflater.from(context).inflate(R.layout.pulldown_header, null);
        mIndicator = mPullHeader.findViewById(R.id.pullheader_indicator);
        mProgress = (ProgressCircle) mPullHeader.findViewById(R.id.pull_header_prog);
        mMajorText = (TextView) mPullHeader.findViewById(R.id.pull_header_major_text);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.pulldown_header_height);
        mTriggerHeight = getResources().getDimensionPixelSize(
                R.dimen.pulldown_trigger_refresh_height);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Placing the pinned header on every scroll needs this listener to stay installed, so the
        // public setter is overridden to store the caller's instead.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                configurePinnedHeader();
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }
        });
    }

    public void setPullDownStateListener(PullDownStateListener listener) {
        mPullDownStateListener = listener;
    }

    public TextView getMajorTextView() {
        return mMajorText;
    }

    /**
     * true shows the header at its full height with a turning progress circle; false moves it
     * back out of sight and then calls onBouncingEnd.
     */
    public void setRefreshing(boolean refreshing) {
        // Only a change to refreshing swaps the arrow for the circle; calling true again just
        // animates back to mHeaderHeight.
        if (refreshing && !mRefreshing) {
            mIndicator.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.startAnimation();
            mMajorText.setText(R.string.pulldown_refreshing);
        } else if (!refreshing) {
            mProgress.stopAnimation();
            mProgress.setVisibility(View.GONE);
            mIndicator.setVisibility(View.VISIBLE);
        }
        mRefreshing = refreshing;
        // Turning refreshing off while the offset is already 0 still finishes on the animation's
        // first run and calls onBouncingEnd.
        animateOffsetTo(refreshing ? mHeaderHeight : 0);
    }

    /**
     * Keeps the caller's listener; the list's own listener calls it after placing the pinned
     * header.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears the field, which keeps the pinned header hidden.
        mPinnedHeaderAdapter = adapter instanceof PinnedHeaderAdapter
                ? (PinnedHeaderAdapter) adapter : null;
    }

    /**
     * The view drawn at the top of the list for the first visible row, configured by the adapter
     * when it is a PinnedHeaderAdapter.
     */
    public void setPinnedHeaderView(View header) {
        mPinnedHeader = header;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mPinnedHeader != null) {
            mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPinnedHeader != null) {
            mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(),
                    mPinnedHeader.getMeasuredHeight());
            configurePinnedHeader();
        }
    }

    private void configurePinnedHeader() {
        // Any state other than the two handled below leaves the header hidden.
        mPinnedHeaderVisible = false;
        if (mPinnedHeader == null || mPinnedHeaderAdapter == null) {
            return;
        }
        int position = getFirstVisiblePosition();
        int state = mPinnedHeaderAdapter.getPinnedHeaderState(position);
        if (state == PinnedHeaderAdapter.PINNED_HEADER_VISIBLE) {
            mPinnedHeaderAdapter.configurePinnedHeader(mPinnedHeader, position, 255);
            mPinnedHeaderY = 0;
            mPinnedHeaderVisible = true;
        } else if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP) {
            // The first row's bottom pushes the header up; it fades as it goes.
            View firstChild = getChildAt(0);
            int height = mPinnedHeader.getHeight();
            int y = firstChild == null ? 0 : Math.min(0, firstChild.getBottom() - height);
            // Example: a 40-pixel header over a first row whose bottom is at 30 gives y -10 and
            // alpha 255*30/40 = 191; once the bottom is at 40 or more, y is 0 and alpha 255.
            int alpha = height == 0 ? 255 : 255 * (height + y) / height;
            mPinnedHeaderAdapter.configurePinnedHeader(mPinnedHeader, position, alpha);
            mPinnedHeaderY = y;
            mPinnedHeaderVisible = true;
        }
        // New text in the header asks for a layout that the list drops while it lays out its
        // rows (when it calls onScroll), so the header is measured and laid out again here.
        if (mPinnedHeader.isLayoutRequested()) {
            mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(), mPinnedHeader.getMeasuredHeight());
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Rows and the pinned header are drawn moved down by the pull; the save and restore keep
        // the pull header's drawing apart.
        canvas.translate(0, mPullOffset);
        super.dispatchDraw(canvas);
        if (mPinnedHeaderVisible) {
            canvas.translate(0, mPinnedHeaderY);
            mPinnedHeader.draw(canvas);
        }
        canvas.restore();

        if (mPullOffset > 0) {
            // The header fills the pulled space, at least its own height, ending at the content.
            int height = Math.max(mPullOffset, mHeaderHeight);
            // The header is no child, so it is measured and laid out on every draw at the current
            // height.
            mPullHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            mPullHeader.layout(0, 0, getWidth(), height);
            canvas.save();
            // Bottom aligned with the content: with a 60-pixel header and an offset of 20 it is
            // drawn from -40, so only its lowest 20 pixels show; past 60 it stretches and starts
            // at the top.
            canvas.translate(0, mPullOffset - height);
            mPullHeader.draw(canvas);
            canvas.restore();
            if (mRefreshing) {
                // The header is no child, so its turning circle is redrawn from here.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Kept for every gesture so a later move can be tested against the touch slop.
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only on a downward move beyond the slop while the list is scrolled
                // to its top.
                if (!mPulling && y - mDownY > mTouchSlop && isAtTop()) {
                    startPull(ev);
                }
                // Example: from offset 0, a finger 90 pixels below mPullStartY gives 45; the cast
                // comes before the halving, so the result is whole pixels.
                if (mPulling) {
                    // Half the finger's way, so the pull feels heavy.
                    setPullOffset(Math.max(0, mPullStartOffset + (int) (y - mPullStartY) / 2));
                    // Consumed even when the offset has gone back to 0, so the rows see no moves
                    // until the finger lifts.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    release();
                    return true;
                }
                break;
        }
        // Rows are drawn moved down by mPullOffset, so touches move up by the same amount to hit
        // the row drawn under the finger, and are moved back for the caller afterwards.
        ev.offsetLocation(0, -mPullOffset);
        boolean handled = super.dispatchTouchEvent(ev);
        ev.offsetLocation(0, mPullOffset);
        return handled;
    }

    private boolean isAtTop() {
        // True for an empty list too; the padding check allows for a list with top padding.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void startPull(MotionEvent ev) {
        mPulling = true;
        mPullStartY = ev.getY();
        mPullStartOffset = mPullOffset;
        // Stops any bounce or refresh animation so the finger takes over from the current offset.
        mAnimation = null;
        // The rows stop following this gesture.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (mPullDownStateListener != null) {
            mPullDownStateListener.onPullDownStarted(this);
        }
    }

    /**
     * Past the trigger height a release asks the listener to refresh; otherwise, or when the
     * listener does not start refreshing, the header bounces back.
     */
    private void release() {
        // If onRefresh calls setRefreshing(true) right away, the next line aims at mHeaderHeight
        // too; otherwise the header bounces back to 0.
        if (!mRefreshing && mPullOffset >= mTriggerHeight && mPullDownStateListener != null) {
            mPullDownStateListener.onRefresh(this);
        }
        animateOffsetTo(mRefreshing ? mHeaderHeight : 0);
    }

    private void setPullOffset(int offset) {
        mPullOffset = offset;
        if (!mRefreshing) {
            // The prompt and a 180-degree turn of the arrow show whether letting go now would
            // refresh.
            boolean release = offset >= mTriggerHeight;
            mMajorText.setText(release ? R.string.pulldown_release : R.string.pulldown_pull);
            mIndicator.setRotation(release ? 180 : 0);
        }
        invalidate();
    }

    /**
     * Moves the content a third of the way to target each frame. Reaching 0 calls onBouncingEnd.
     */
    private void animateOffsetTo(final int target) {
        mAnimation = new Runnable() {
            @Override
            public void run() {
                // A newer animation or startPull has replaced this one.
                if (mAnimation != this) {
                    return;
                }
                // At least 2 pixels, so the animation always ends; from 90 to 0 the offsets run
                // 60, 40, 27, 18, 12, 8, 6, 4, 2, 0, and the min and max keep the last step from
                // passing the target.
                int step = Math.max(2, Math.abs(target - mPullOffset) / 3);
                setPullOffset(mPullOffset < target ? Math.min(target, mPullOffset + step)
                        : Math.max(target, mPullOffset - step));
                if (mPullOffset != target) {
                    FrameAnimationController.requestAnimationFrame(this);
                } else {
                    mAnimation = null;
                    // Only reaching 0 reports the end of a bounce; settling at mHeaderHeight does
                    // not.
                    if (target == 0 && mPullDownStateListener != null) {
                        mPullDownStateListener.onBouncingEnd(PullToRefreshListView.this);
                    }
                }
            }
        };
        FrameAnimationController.requestAnimationFrame(mAnimation);
    }

    /**
     * Callbacks: onPullDownStarted when a pull begins, onRefresh on a release past the trigger
     * height while not refreshing, onBouncingEnd when the offset animation reaches 0.
     */
    public interface PullDownStateListener {
        public void onRefresh(PullToRefreshListView listView);

        public void onPullDownStarted(PullToRefreshListView listView);

        public void onBouncingEnd(PullToRefreshListView listView);
    }
}
