/*
 * Clips a vertical LinearLayout to a height chosen in onMeasure: the full content height when
 * open, init_height when closed, or mHeight while an animation runs. animateTo's runnable steps
 * mHeight on each run and asks for a new layout. The step that reaches the target clears
 * mAnimation and calls setOpened, which tells the listener only on a real change. close() skips
 * the animation.
 */
package me.imid.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import me.imid.common.R;
import me.imid.common.utils.FrameAnimationController;

/**
 * A vertical LinearLayout that shows only the top init_height pixels of its content while closed
 * and all of it while open. The hidden part is cut off at the bottom.
 */
public class SmartDrawer extends LinearLayout {

    /**
     * An animation takes about this many frames.
     */
    private static final int ANIMATION_FRAMES = 12;

    private final int mInitHeight;
    private boolean mOpened;
    /**
     * Full height of the content, refreshed on every measure; also the open target the animation
     * reads on each run.
     */
    private int mContentHeight;
    /**
     * The shown height while an animation runs.
     */
    private int mHeight;
    /**
     * Direction of the running animation, so animateToggle can reverse it midway.
     */
    private boolean mAnimatingOpen;
    private Runnable mAnimation;
    private OnStateChangeListener mOnStateChangeListener;

    public SmartDrawer(Context context) {
        this(context, null);
    }

    public SmartDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartDrawer);
        mOpened = a.getBoolean(R.styleable.SmartDrawer_init_open, false);
        mInitHeight = a.getDimensionPixelSize(R.styleable.SmartDrawer_init_height, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured at its full height, then only part of it is shown.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mContentHeight = getMeasuredHeight();
        int height = mAnimation != null ? mHeight : (mOpened ? mContentHeight : mInitHeight);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    /**
     * Closes at once, stopping any animation. The listener hears of it only if the drawer was
     * open.
     */
    public void close() {
        // Nulling mAnimation makes any running animation stop at its next run and lets onMeasure
        // use the closed height.
        mAnimation = null;
        requestLayout();
        setOpened(false);
    }

    public void animateToggle() {
        // Reverses a running animation instead of going by mOpened, which does not change until an
        // animation ends.
        animateTo(mAnimation != null ? !mAnimatingOpen : !mOpened);
    }

    public void animateClose() {
        // Nothing to do when already closed and not animating.
        if (mOpened || mAnimation != null) {
            animateTo(false);
        }
    }

    private void animateTo(final boolean open) {
        if (mAnimation == null) {
            // Starting fresh takes the current height; a reversed animation goes on from its own
            // mHeight without a jump.
            mHeight = getHeight();
        }
        mAnimatingOpen = open;
        mAnimation = new Runnable() {
            @Override
            public void run() {
                if (mAnimation != this) {
                    return;
                }
                int target = open ? mContentHeight : mInitHeight;
                // The step is a twelfth of the travel, at least 1 pixel: from 120 to 600 pixels it
                // is 40, so about 12 frames; the last step is cut to the target.
                int step = Math.max(1, Math.abs(mContentHeight - mInitHeight) / ANIMATION_FRAMES);
                mHeight = open ? Math.min(target, mHeight + step) : Math.max(target, mHeight - step);
                // Each step needs a new measure, since onMeasure is where mHeight becomes the
                // shown height.
                requestLayout();
                if (mHeight == target) {
                    mAnimation = null;
                    setOpened(open);
                } else {
                    FrameAnimationController.requestAnimationFrame(this);
                }
            }
        };
        FrameAnimationController.requestAnimationFrame(mAnimation);
    }

    private void setOpened(boolean opened) {
        boolean changed = mOpened != opened;
        mOpened = opened;
        if (changed && mOnStateChangeListener != null) {
            mOnStateChangeListener.onStateChange(opened);
        }
    }

    public interface OnStateChangeListener {
        /**
         * Called when the drawer has finished opening or closing.
         */
        public void onStateChange(boolean opened);
    }
}
