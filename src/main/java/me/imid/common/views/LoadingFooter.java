/*
 * Wraps an inflated footer view and switches it between three states by showing or hiding its
 * progress circle and text. setState applies a state at once. The delayed form posts that same
 * call to a main-looper handler owned by this footer, and every immediate call clears that
 * handler.
 */
package me.imid.common.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.imid.common.R;

/**
 * A list footer showing nothing (Idle), a turning progress circle (Loading) or an end-of-list text
 * (TheEnd).
 */
public class LoadingFooter {

    public static enum State {
        Idle, Loading, TheEnd
    }

    private final View mLoadingFooter;
    private final ProgressCircle mProgress;
    private final TextView mLoadingText;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as Idle, matching the constructor hiding both views.
     */
    private State mState = State.Idle;

    public LoadingFooter(Context context) {
        mLoadingFooter = LayoutInflater.from(context).inflate(R.layout.listfooter_loading, null);
        mProgress = (ProgressCircle) mLoadingFooter.findViewById(R.id.progress_loading);
        mLoadingText = (TextView) mLoadingFooter.findViewById(R.id.text_loading);
        mProgress.setVisibility(View.GONE);
        mLoadingText.setVisibility(View.GONE);
    }

    /**
     * Sets the text and its colour shown in the TheEnd state.
     */
    public void init(String endText, int endColor) {
        mLoadingText.setText(endText);
        mLoadingText.setTextColor(endColor);
    }

    public View getView() {
        return mLoadingFooter;
    }

    public State getState() {
        return mState;
    }

    /**
     * Applies the state at once, dropping any state still waiting from setState(State, long).
     */
    public void setState(State state) {
        // Runs even when the state is unchanged, so any call cancels pending delayed states. A
        // delayed state that fires also goes through here, so with setState(TheEnd, 500) then
        // setState(Idle, 1000) only TheEnd is applied.
        mHandler.removeCallbacksAndMessages(null);
        if (mState == state) {
            return;
        }
        mState = state;
        if (state == State.Loading) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.startAnimation();
        } else {
            mProgress.stopAnimation();
            mProgress.setVisibility(View.GONE);
        }
        mLoadingText.setVisibility(state == State.TheEnd ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the state on the main thread after delay milliseconds.
     */
    public void setState(final State state, long delay) {
        // Earlier delayed states are not cancelled here; whichever fires first clears the others.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        }, delay);
    }
}
