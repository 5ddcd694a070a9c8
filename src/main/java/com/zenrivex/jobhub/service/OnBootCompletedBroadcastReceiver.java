/*
 * After boot, schedules again the alarm of each saved favorite that has one. Each alarm is a
 * one-shot wake-up broadcast to the job notification receiver, carrying the job's mongo id.
 */
package com.zenrivex.jobhub.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.types.Favorite;

/**
 * 开机启动广播Receiver
 * 
 */
public class OnBootCompletedBroadcastReceiver extends BroadcastReceiver {
    private FavoriteDataHelper mFavoriteDataHelper = new FavoriteDataHelper();
    private AlarmManager mAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 添加定时器
        for (Favorite fav : mFavoriteDataHelper.queryAll()) {
            Favorite.Alarm alarm = fav.getAlarm();
            if (alarm != null) {
                // The extra is the key the notification receiver uses to find the favorite.
                Intent alarmIntent = new Intent(context, JobNotificationBroadcastReceiver.class);
                alarmIntent.putExtra("job_id", fav.getJob().getMongoId());
                // The hash of the job's mongo id is the request code. Each job gets its own
                // PendingIntent, and registering the same job again replaces it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, fav.getJob().getMongoId().hashCode(),
                        alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                // RTC_WAKEUP reads the trigger time as wall-clock milliseconds since the epoch and
                // wakes the device; a time already past fires at once.
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getTriggerTime(), pendingIntent);
            }
        }
    }
}
