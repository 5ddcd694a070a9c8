package me.imid.common.utils;

import android.os.Build;

/**
 * Tests whether the device manufacturer name, lowercased, contains a fixed substring.
 */
public class VersionUtils {
    /**
     * 判断是否为魅族手机
     */
    public static boolean isMeizuPhone() {
        return Build.MANUFACTURER.toLowerCase().contains("meizu");
    }

}
