/*
 * A horizontal slide-out menu container: the menu child stays pinned at the left edge while the
 * content child is dragged or animated sideways between 0 and a maximum offset, with a shadow
 * drawn along its left edge. Touches on the content start tracking in onInterceptTouchEvent and
 * prepareTracking, moveContent follows the finger, and on release performFling hands an
 * AnimationRunnable to FrameAnimationController. That runnable steps the content each frame until
 * it passes either bound, then snaps it with open() or close(). mExpanded, mAnimating and
 * mTracking are shared by all of these paths, and the optional listener hears about open, close
 * and the start of tracking.
 */
package me.imid.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.RelativeLayout;

import me.imid.common.R;
import me.imid.common.utils.CommonUtils;
import me.imid.common.utils.FrameAnimationController;

public class SideBar extends RelativeLayout {
    private static final int MSG_ANIMATE = 1000;
    /**
     * These two sentinels are negative so they cannot collide with a real position, and
     * moveContent checks them before clamping.
     */
    private static final int EXPANDED_FULL_OPEN = -10001;
    private static final int COLLAPSED_FULL_CLOSED = -10002;

    private static final float MAXIMUM_VELOCITY = 700.0f;
    private static final float MINIMUM_VELOCITY = 400.0f;
    private static final int VELOCITY_UNITS = 1000;

    private int mMaximumVelocity;
    private int mMinimumVelocity;
    private int mVelocityUnits;
    /**
     * Rightward drag distance from the down point, in pixels, needed before a drag on a collapsed
     * bar is intercepted.
     */
    private int mAnimatingOffset;

    private float mDownX;
    private float mAnimatedVelocity;
    /**
     * Kept as a float so that per-frame steps smaller than a pixel accumulate instead of being
     * lost to integer truncation.
     */
    private float mAnimationPosition;
    private int mMaxOffset;
    private int mMenuId;
    private int mContentId;

    /**
     * Distance from the content's left edge to the finger at the start of tracking, subtracted on
     * each move so the content does not jump under the finger.
     */
    private int mTouchDelta;
    private int mTouchAreaWidth;
    private boolean mExpanded;
    private boolean mAnimating;
    private boolean mTracking;
    private VelocityTracker mVelocityTracker;
    private Drawable mShadow;

    private View mContent;
    private View mMenu;

    private final Rect mFrame = new Rect();

    private SideBarStateListener mSideBarStateListener;

    public SideBar(final Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SideBar);

        // A missing max offset defaults to 0, which leaves no room to slide.
        final int content = a.getResourceId(R.styleable.SideBar_content, 0);
        // A 0 resource id means the attribute was absent, so construction fails at once rather
        // than in onFinishInflate.
        if (content == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer "
                    + "to a valid child.");
        }

        final int menuId = a.getResourceId(R.styleable.SideBar_menu, 0);
        if (menuId == 0) {
            throw new IllegalArgumentException("The menuId attribute is required and must refer "
                    + "to a valid child.");
        }

        final float maxOffset = a.getDimension(R.styleable.SideBar_maxoffset, 0.0f);
        a.recycle();

        mContentId = content;
        mMenuId = menuId;
        mMaxOffset = (int) maxOffset;

        mShadow = getResources().getDrawable(R.drawable.sidebar_shadow);

        mMaximumVelocity = CommonUtils.convertDimenToPix(MAXIMUM_VELOCITY);
        mMinimumVelocity = CommonUtils.convertDimenToPix(MINIMUM_VELOCITY);
        mVelocityUnits = VELOCITY_UNITS;
        // The 10 here is the drag threshold stored in mAnimatingOffset.
        mAnimatingOffset = CommonUtils.convertDimenToPix(10.0f);
    }

    /**
     * Set the width of the area on the content view where a drag must begin.
     *
     * @param touchAreaWidth The width in pixels, or 0 for the whole content view.
     */
    public void setTouchAreaWidth(final int touchAreaWidth) {
        mTouchAreaWidth = touchAreaWidth;
    }

    @Override
    protected void onFinishInflate() {
        // The ids from the attributes are resolved here because children exist only once inflation
        // is done; either missing child throws.
        final View menu = findViewById(mMenuId);
        if (menu == null) {
            throw new IllegalArgumentException("The menu attribute is must refer to an existing "
                    + "child.");
        }
        mMenu = menu;

        final View content = findViewById(mContentId);
        if (content == null) {
            throw new IllegalArgumentException("The content attribute is must refer to an existing "
                    + "child.");
        }
        mContent = content;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The content is drawn a second time after all children, so it always covers the menu
        // whatever the child order is.
        super.dispatchDraw(canvas);

        final View content = mContent;
        final long drawingTime = getDrawingTime();
        drawChild(canvas, content, drawingTime);

        final Drawable shadow = mShadow;
        // The shadow sits just left of the content, as wide as the drawable's intrinsic width, so
        // it slides along with the content.
        shadow.setBounds(content.getLeft() - shadow.getIntrinsicWidth(), 0, content.getLeft(),
                content.getBottom());
        shadow.draw(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View content = mContent;
        final View menu = mMenu;

        // Reusing the current left edge keeps any slide offset across layout passes; only the menu
        // is reset to the origin.
        final int contentLeft = content.getLeft();
        final int contentRight = contentLeft + content.getMeasuredWidth();
        
        content.layout(contentLeft, 0, contentRight, content.getMeasuredHeight());
        menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final boolean isAnimating = mAnimating;
        if (isAnimating) {
            // Swallow touches while the content is animating
            return true;
        }

        boolean intercept = false;
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        final Rect frame = mFrame;
        final View content = mContent;

        content.getHitRect(frame);

        // A nonzero width narrows the hit area to a strip starting at the content's left edge; 0
        // keeps the whole content.
        if (mTouchAreaWidth != 0) {
            frame.right = frame.left + mTouchAreaWidth;
        }

        if (!frame.contains(x, y)) {
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // When expanded, any down on the content starts tracking at once, so a tap or drag can
            // close the bar.
            if (mExpanded) {
                intercept = true;
                mTracking = true;
                final int left = content.getLeft();
                mTouchDelta = x - left;
                prepareTracking(left);
                mVelocityTracker.addMovement(ev);
                return intercept;
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // When collapsed, only a rightward move beyond mAnimatingOffset from the down point is
            // taken; smaller or leftward moves reach the children.
            if ((ev.getX() - mDownX) > mAnimatingOffset) {
                intercept = true;
                mTracking = true;
                final int left = content.getLeft();
                mTouchDelta = x - left;
                prepareTracking(left);
                mVelocityTracker.addMovement(ev);
            }
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (mTracking) {
            mVelocityTracker.addMovement(event);
            final int x = (int) event.getX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveContent(x - mTouchDelta);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(mVelocityUnits);

                    float xVelocity = velocityTracker.getXVelocity();

                    // Speeds are forced into the range from min to max in the direction of travel.
                    // A zero velocity falls into the else branch and becomes -mMinimumVelocity, so
                    // releasing without motion closes. For example, 1000 becomes mMaximumVelocity
                    // and -50 becomes -mMinimumVelocity.
                    if (xVelocity > 0.0f) {
                        if (xVelocity > mMaximumVelocity) {
                            xVelocity = mMaximumVelocity;
                        }
                        if (xVelocity < mMinimumVelocity) {
                            xVelocity = mMinimumVelocity;
                        }
                    } else {
                        if (xVelocity < -mMaximumVelocity) {
                            xVelocity = -mMaximumVelocity;
                        }
                        if (xVelocity > -mMinimumVelocity) {
                            xVelocity = -mMinimumVelocity;
                        }
                    }

                    final int left = mContent.getLeft();
                    performFling(left, xVelocity);
                }
            }
        }

        // True while tracking or animating, so the gesture is consumed here.
        return mTracking || mAnimating || super.onTouchEvent(event);
    }

    private void moveContent(final int position) {
        final View content = mContent;
        final int left = content.getLeft();
        if (position == EXPANDED_FULL_OPEN) {
            content.offsetLeftAndRight(mMaxOffset - left);
            invalidate();
        } else if (position == COLLAPSED_FULL_CLOSED) {
            content.offsetLeftAndRight(-left);
            invalidate();
        } else {
            // Position is clamped to the range 0 to mMaxOffset. With left 50 and mMaxOffset 200,
            // position 120 gives delta 70, position -30 gives delta -50 (to 0), and position 260
            // gives delta 150 (to 200).
            int delta = position - left;
            if (position <= 0) {
                delta = -left;
            } else if (position >= mMaxOffset) {
                delta = -left + mMaxOffset;
            }
            content.offsetLeftAndRight(delta);
            invalidate();
        }
    }

    private void prepareTracking(final int position) {
        if (mSideBarStateListener != null) {
            mSideBarStateListener.onAnimating();
        }

        // A new VelocityTracker is obtained for each tracking session and released in
        // stopTracking.
        mTracking = true;
        mVelocityTracker = VelocityTracker.obtain();
        final boolean opening = !mExpanded;
        // When opening, the content is first set back to 0 and mAnimating is set, which makes
        // onInterceptTouchEvent return true until the animation ends; any pending frame message is
        // dropped.
        if (opening) {
            mAnimatedVelocity = mMaximumVelocity;
            mAnimationPosition = 0;
            moveContent((int) mAnimationPosition);
            mAnimating = true;
            FrameAnimationController.removeMessages(MSG_ANIMATE);
        } else {
            if (mAnimating) {
                mAnimating = false;
                FrameAnimationController.removeMessages(MSG_ANIMATE);
            }
            moveContent(position);
        }
    }

    private void stopTracking() {
        mTracking = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void performFling(final int position, final float velocity) {
        // The fling starts from the content's current left edge; stopTracking runs last, after the
        // frame is queued.
        mAnimationPosition = position;
        mAnimatedVelocity = velocity;
        mAnimating = true;

        FrameAnimationController.removeMessages(MSG_ANIMATE);
        FrameAnimationController.requestAnimationFrame(MSG_ANIMATE, new AnimationRunnable());
        stopTracking();
    }

    public void animateOpen() {
        if (!mExpanded) {
            // Reuses the touch path: it prepares tracking at the closed position, then flings
            // right at full speed.
            prepareTracking(0);
            performFling(0, mMaximumVelocity);
        }
    }

    public void animateClose() {
        if (mExpanded) {
            prepareTracking(mMaxOffset);
            performFling(mMaxOffset, -mMaximumVelocity);
        }
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void close() {
        // The content is snapped first, and the listener and flags change only if the bar was
        // actually expanded, so repeated calls notify once.
        moveContent(COLLAPSED_FULL_CLOSED);
        requestLayout();
        final boolean expanded = mExpanded;
        if (expanded) {
            if (mSideBarStateListener != null) {
                mSideBarStateListener.onClose();
            }
            mAnimating = false;
            mExpanded = false;
        }
    }

    public void open() {
        // Same as close() in the other direction: it always snaps to mMaxOffset, but onOpen fires
        // only on a real state change.
        moveContent(EXPANDED_FULL_OPEN);
        requestLayout();
        final boolean expanded = mExpanded;
        if (!expanded) {
            if (mSideBarStateListener != null) {
                mSideBarStateListener.onOpen();
            }
            mAnimating = false;
            mExpanded = true;
        }
    }

    private final class AnimationRunnable implements Runnable {
        @Override
        public void run() {
            if (!mAnimating) {
                return;
            }

            // Passing either bound ends the animation through open() or close(), which clears
            // mAnimating. The frame requested below then returns at the first check.
            if (mAnimationPosition > mMaxOffset) {
                mAnimating = false;
                open();
            } else if (mAnimationPosition < 0) {
                mAnimating = false;
                close();
            } else {
                // Each step covers 16 ms at the current speed. At 700 pixels per second the
                // content moves 11.2 pixels per frame.
                mAnimationPosition += (mAnimatedVelocity * 16.0f) / 1000.0f;
                moveContent((int) mAnimationPosition);
            }

            FrameAnimationController.requestAnimationFrame(this);
        }
    }

    /**
     * onAnimating is called from prepareTracking, at the start of both drags and programmatic
     * animations.
     */
    public interface SideBarStateListener {
        public void onOpen();

        public void onClose();

        public void onAnimating();
    }

    public void setSideBarStateListener(SideBarStateListener lsn) {
        mSideBarStateListener = lsn;
    }
    
}
