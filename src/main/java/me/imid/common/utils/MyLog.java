package me.imid.common.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logs under a tag set to the given class's canonical name. Each method writes only when the
 * static debug flag is true, which it always is here, and the message is non-empty.
 */
public class MyLog {

    private static boolean debug = true;

    private String mTag;

    public <T> MyLog(Class<T> clazz) {
        mTag = clazz.getCanonicalName();
    }

    public void w(String msg) {
        if (debug && !TextUtils.isEmpty(msg)) {
            Log.w(mTag, msg);
        }
    }

    public void i(String msg) {
        if (debug && !TextUtils.isEmpty(msg)) {
            Log.i(mTag, msg);
        }
    }

    public void d(String msg) {
        if (debug && !TextUtils.isEmpty(msg)) {
            Log.d(mTag, msg);
        }
    }

    public void e(String msg) {
        if (debug && !TextUtils.isEmpty(msg)) {
            Log.e(mTag, msg);
        }
    }

    public void e(String msg, Throwable t) {
        if (debug && !TextUtils.isEmpty(msg)) {
            // The throwable's message is appended with no separator, e.g. "fail" and "timeout"
            // give "failtimeout"; no stack trace is logged.
            Log.e(mTag, msg + t.getMessage());
        }
    }
}
