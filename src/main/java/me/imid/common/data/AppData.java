/*
 * Static holder for the application context. Every static helper in this code that needs a context
 * or resources reads it from here.
 */
package me.imid.common.data;

import android.content.Context;
import android.content.res.Resources;

/**
 * Holds the application context for code that has no context of its own.
 */
public class AppData {

    /**
     * Null until init is called. Every getter below fails with a NullPointerException before then.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Each call reads the resources of the stored context, so results follow configuration changes
     * without caching.
     */
    public static Resources getResources() {
        return sContext.getResources();
    }

    public static int getColor(int resId) {
        return sContext.getResources().getColor(resId);
    }
}
