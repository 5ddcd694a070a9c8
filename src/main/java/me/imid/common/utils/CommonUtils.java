/*
 * Small static helpers for pixel sizes, network state and URL checks. All of them depend on
 * AppData having been initialised.
 */
package me.imid.common.utils;

import android.webkit.URLUtil;

import me.imid.common.data.AppData;

public class CommonUtils {

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int convertDimenToPix(float dp) {
        float density = AppData.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result. Example: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int) (dp * density + 0.5f);
    }

    public static boolean hasNetwork() {
        return NetworkUtils.isOnline();
    }

    /**
     * True for an http or https URL.
     */
    public static boolean isUrlValid(String url) {
        // A null URL or any other scheme, such as file or ftp, yields false.
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }
}
