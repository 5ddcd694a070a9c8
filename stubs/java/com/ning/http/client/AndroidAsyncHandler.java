// Stand-in for AndroidAsyncHandler, an Android add-on to async-http-client that is not part of
// the released library: it parses a completed response on the client's thread and hands the
// result (or any failure) to the main looper.
package com.ning.http.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AndroidAsyncHandler<T> extends AsyncCompletionHandler<T> {
    private static final String TAG = "AndroidAsyncHandler";
    /** Each request reports exactly once: either a result or a throwable. */
    private final AtomicBoolean mDelivered = new AtomicBoolean(false);

    /** Runs on the calling thread before the request is sent. */
    public void onPreExecute() {
    }

    /** Runs on the client's I/O thread once the whole response has arrived. */
    public abstract T doInBackground(Response response) throws Exception;

    /** Runs on the main looper with the value doInBackground returned. */
    public abstract void onPostExecute(T result) throws Exception;

    /** Runs on the main looper for any failure of the request, of doInBackground or of onPostExecute. */
    protected void onUnCaughtThrowable(Throwable t) {
        Log.e(TAG, "request failed", t);
    }

    @Override
    public T onCompleted(Response response) throws Exception {
        final T result;
        try {
            result = doInBackground(response);
        } catch (Throwable t) {
            deliverThrowable(t);
            return null;
        }
        if (mDelivered.compareAndSet(false, true)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onPostExecute(result);
                    } catch (Throwable t) {
                        onUnCaughtThrowable(t);
                    }
                }
            });
        }
        return result;
    }

    @Override
    public void onThrowable(Throwable t) {
        deliverThrowable(t);
    }

    private void deliverThrowable(final Throwable t) {
        if (mDelivered.compareAndSet(false, true)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onUnCaughtThrowable(t);
                }
            });
        }
    }
}
