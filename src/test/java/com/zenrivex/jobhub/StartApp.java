/*
 * Launches the app the way Android would and follows the screens it opens. After SiteServer.start,
 * it resolves the package's launch intent and builds each activity through setup(). It then idles
 * the main looper and takes the next started intent, first from the activity's shadow and then
 * from the application's, until none is left. The last activity built is the top screen. Its decor
 * view is measured and laid out at a fixed 480 by 800, drawn into a bitmap that is written as a
 * PNG, and then walked by printTexts.
 */
package com.zenrivex.jobhub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import me.imid.common.data.AppData;
import standin.site.SiteServer;

/**
 * The start command (see README): the host's part only. It starts the stand-in site, launches the
 * manifest's launcher activity as Android would, follows the screens that activity starts by
 * itself, then saves the top screen as target/start-screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer.start();
        Intent intent = AppData.getContext().getPackageManager()
                .getLaunchIntentForPackage(AppData.getContext().getPackageName());
        // Holds the activity built most recently; each round replaces it, so after the loop it is
        // the screen from which nothing else was started.
        Activity top = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, intent).setup().get();
            // Idling first lets work that the activity posted during setup, such as a delayed
            // start of another screen, run before its shadow is asked for a started intent.
            ShadowLooper.idleMainLooper();
            intent = Shadows.shadowOf(top).getNextStartedActivity();
            if (intent == null) {
                // An activity started through the application context is recorded on the
                // application's shadow rather than the activity's, so both queues are checked
                // before the chain is taken to have ended.
                intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        View root = top.getWindow().getDecorView();
        // Nothing here attaches the decor view to a sized window, so measure and layout are forced
        // with EXACTLY specs that match the 480 by 800 bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // The quality argument of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + top.getClass().getSimpleName() + " -> " + png.getPath());
        printTexts(root);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with its whole subtree, so
     * text under a GONE or INVISIBLE parent is never printed, and TextViews with empty text print
     * nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
