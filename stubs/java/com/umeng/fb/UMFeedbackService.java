// Stand-in for the feedback service's UMFeedbackService. There is no feedback service here: the
// feedback screen is a plain dialog whose text goes to the log, and no replies ever arrive.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class UMFeedbackService {
    private static final String TAG = "UMFeedbackService";

    public static void enableNewReplyNotification(Context context, NotificationType type) {
        Log.i(TAG, "reply notification by " + type);
    }

    /** context must be an Activity, as a dialog is shown on it. */
    public static void openUmengFeedbackSDK(Context context) {
        final EditText text = new EditText(context);
        new AlertDialog.Builder(context).setTitle("Feedback").setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "feedback: " + text.getText());
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
