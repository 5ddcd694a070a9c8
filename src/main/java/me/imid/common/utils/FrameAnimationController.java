/*
 * Posts animation steps to a main-thread handler one frame later, so the steps always run on the
 * UI thread. A step can optionally carry an integer key, so pending steps can be cancelled by that
 * key.
 */
package me.imid.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs animation steps on the main thread, one frame (about 16 ms) after they are requested.
 */
public class FrameAnimationController {

    /**
     * Integer division makes this 16 ms, which is slightly shorter than a true 60 fps frame.
     */
    private static final int ANIMATION_FRAME_DURATION = 1000 / 60;

    /**
     * Bound to the main looper, so steps requested from any thread still run on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void requestAnimationFrame(Runnable runnable) {
        // Carries no key, so removeMessages cannot cancel a step posted here.
        sHandler.postDelayed(runnable, ANIMATION_FRAME_DURATION);
    }

    /**
     * Queues the step under the key what, so removeMessages(what) can drop it.
     */
    public static void requestAnimationFrame(int what, Runnable runnable) {
        // The message runs the step as its callback; the what value serves only to find the
        // message again.
        Message message = Message.obtain(sHandler, runnable);
        message.what = what;
        sHandler.sendMessageDelayed(message, ANIMATION_FRAME_DURATION);
    }

    public static void removeMessages(int what) {
        sHandler.removeMessages(what);
    }
}
