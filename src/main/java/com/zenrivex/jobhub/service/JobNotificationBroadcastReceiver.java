/*
 * Handles an alarm broadcast for a saved job. It looks up the favorite by the job_id extra, posts
 * a notification titled with the company name, plays a vibration pattern, and clears the
 * favorite's alarm in the database.
 */
package com.zenrivex.jobhub.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.types.Favorite;

/*
 * SetAlarm收藏任务广播Receiver。
 *
 */
public class JobNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * One helper per receiver instance, used for both the lookup and the update.
     */
    private FavoriteDataHelper mFavoriteDataHelper = new FavoriteDataHelper();
    private NotificationManager mNotificationMananger;
    private Vibrator mVibrator;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // 获取Notification Manager
        mNotificationMananger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 从数据库获取收藏对象
        Favorite favorite = getFavoriteFromDb(intent);
        // Nothing is shown, vibrated or cleared when the extra is absent or no favorite matches.
        if (favorite != null) {
            // 构建Notification
            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
            // The title is the company name and there is no body text; the fixed id 0 passed to
            // notify makes each alarm replace the notification left by the previous one.
            Notification noti = notiBuilder.setContentTitle(favorite.getJob().getCompany().name)
                                           .setSmallIcon(R.drawable.ic_launcher)
                                           .build();
            // 发送Notification
            mNotificationMananger.notify(0, noti);
            // 震动
            vibrate();
            // 关闭闹钟
            setAlarmOff(favorite);
        }
    }

    private Favorite getFavoriteFromDb(Intent intent) {
        // The job_id extra holds the job's mongo id, the key of the favorite that holds the alarm.
        String job_id = intent.getStringExtra("job_id");
        if (job_id == null) {
            return null;
        }
        return mFavoriteDataHelper.query(job_id);
    }

    private void setAlarmOff(Favorite favorite) {
        // Clearing and saving the alarm keeps the boot receiver from scheduling this favorite
        // again.
        favorite.setAlarm(null);
        mFavoriteDataHelper.update(favorite);
    }

    // 震动模式
    private void vibrate() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Durations in milliseconds.
        int dot = 200;
        int short_gap = 200;
        int medium_gap = 500;
        // Entries alternate wait and vibrate, starting with a wait: 0 wait, then 200 on, 200 off,
        // 200 on, 200 off, 200 on, a 500 pause, and the same three pulses again, 2500 ms in all.
        long[] pattern = { 0, // Start immediately
                dot, short_gap, dot, short_gap, dot, // s
                medium_gap, dot, short_gap, dot, short_gap, dot, // s
        };
        // A repeat index of -1 plays the pattern once.
        mVibrator.vibrate(pattern, -1);
    }
}
