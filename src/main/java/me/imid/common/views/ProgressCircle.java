/*
 * Draws an optional background bitmap and, over it, a required progress bitmap rotated about its
 * own centre. The view is sized to the progress bitmap. startAnimation and stopAnimation only set
 * a flag. A self-queuing RotateAnimation reads that flag on each frame and advances mDegrees,
 * which onDraw uses as the angle.
 */
package me.imid.common.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.imid.common.R;
import me.imid.common.utils.FrameAnimationController;

public class ProgressCircle extends View {

    private final Paint mPaint;
    /**
     * The pivot is half the progress bitmap's size, using integer division, so a 49 by 49 image
     * turns about (24, 24).
     */
    private final int mCenterX;
    private final int mCenterY;
    private Bitmap mTopImage;
    private boolean mAniamting;
    /** A rotation step is queued for the next frame. */
    private boolean mFrameQueued;
    private Bitmap mBackground = null;

    private final int DEFAULT_ROTATE_SPEED = 2;

    /**
     * This is the current angle in degrees. It starts at the default speed and grows by
     * mRotateSpeed each frame, so with speed 2, three frames take it from 2 to 8.
     */
    private int mDegrees = DEFAULT_ROTATE_SPEED;

    private final int mRotateSpeed;

    public ProgressCircle(Context context) {
        this(context, null);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ProgressCircle, defStyle, 0);

        int backgroundResource = a.getResourceId(R.styleable.ProgressCircle_bottom_img,
                0);
        if (backgroundResource != 0) {
            mBackground = BitmapFactory.decodeResource(resources, backgroundResource);
        }

        int imageResource = a.getResourceId(R.styleable.ProgressCircle_progress_img, 0);
        // The progress image is required. The TypedArray is recycled before throwing, so it is
        // released on this path as well.
        if (imageResource == 0) {
            a.recycle();
            throw new IllegalArgumentException("The menuId attribute is required "
                    + "and must refer to a valid child.");
        }

        mRotateSpeed = a.getInt(R.styleable.ProgressCircle_rotate_speed, DEFAULT_ROTATE_SPEED);
        a.recycle();

        mTopImage = BitmapFactory.decodeResource(resources, imageResource);
        mCenterX = mTopImage.getWidth() / 2;
        mCenterY = mTopImage.getHeight() / 2;

        mPaint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, so the view is exactly the progress bitmap's size. The
        // unscaled background, drawn at the origin, is cut to that area.
        setMeasuredDimension(mTopImage.getWidth(), mTopImage.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackground != null) {
            canvas.drawBitmap(mBackground, 0, 0, mPaint);
        }
        // Saving and restoring limits the rotation to the progress bitmap, so the background drawn
        // before it stays still.
        canvas.save();
        canvas.rotate(mDegrees, mCenterX, mCenterY);
        canvas.drawBitmap(mTopImage, 0, 0, mPaint);
        canvas.restore();
    }

    public void startAnimation() {
        mAniamting = true;
        // The first step runs at once on the calling thread. Later steps are queued through
        // FrameAnimationController. A step still queued carries on instead, so one chain turns.
        if (!mFrameQueued) {
            new RotateAnimation().run();
        }
    }

    public void stopAnimation() {
        // A step already queued still runs once, sees the cleared flag, resets mFrameQueued and
        // ends the chain, so a later start begins a new chain.
        mAniamting = false;
    }

    private final class RotateAnimation implements Runnable {
        @Override
        public void run() {
            mFrameQueued = mAniamting;
            if (mAniamting) {
                // Each frame adds the rotate speed in degrees, redraws, and queues itself again.
                mDegrees += mRotateSpeed;
                invalidate();
                FrameAnimationController.requestAnimationFrame(this);
            }
        }

    }
}
