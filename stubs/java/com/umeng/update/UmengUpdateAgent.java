// Stand-in for the update service's UmengUpdateAgent. There is no update service here: a check
// answers "no update" (status 1) later on the main looper, to the listener set at that time.
// Tests may pick another answer with setStandInStatus; no app code calls it.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static boolean sAutoPopup = true;
    private static UmengUpdateListener sUpdateListener;
    private static UmengDownloadListener sDownloadListener;
    private static int sStandInStatus = 1;

    /** Stand-in only: the status later checks answer with (0 also carries an UpdateResponse). */
    public static void setStandInStatus(int status) {
        sStandInStatus = status;
    }

    public static void update(final Context context) {
        final int status = sStandInStatus;
        final UpdateResponse response = status == 0 ? new UpdateResponse() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = sUpdateListener;
                if (listener != null) {
                    listener.onUpdateReturned(status, response);
                } else if (sAutoPopup && status == 0) {
                    showUpdateDialog(context, response);
                }
            }
        });
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void setOnDownloadListener(UmengDownloadListener listener) {
        sDownloadListener = listener;
    }

    /** Offers the update; accepting it fails at once (result 0) as there is nothing to download. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context).setTitle("Update available")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UmengDownloadListener listener = sDownloadListener;
                        if (listener != null) {
                            listener.OnDownloadEnd(0);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
