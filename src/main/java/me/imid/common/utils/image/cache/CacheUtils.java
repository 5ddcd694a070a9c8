/*
 * Two static helpers for image caching: one reads the device's per-app memory limit from
 * ActivityManager, the other turns off HTTP keep-alive for the whole process on old systems.
 */
package me.imid.common.utils.image.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class CacheUtils {

    /**
     * The per-application memory limit in megabytes.
     */
    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass();
    }

    /**
     * HTTP connection reuse was buggy before Froyo, so it is turned off there. Newer systems are
     * left alone.
     */
    public static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Set as a system property, this affects every HTTP connection in the process.
            System.setProperty("http.keepAlive", "false");
        }
    }
}
