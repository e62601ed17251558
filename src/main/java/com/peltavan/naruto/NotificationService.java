/*
 * Posts one local notification at a stored weekday, hour and minute.
 * GameMainActivity.localNotification fills the static schedule and text fields and starts this
 * service; onStartCommand then prepares a builder (with a channel named by identifier on Android O
 * and later) and launches a MessageThread. The thread polls continuously, compares the current
 * calendar time with the schedule and posts once, guarded by the static isNoticed flag. Every new
 * start stops the previous thread through its volatile isRunning flag and clears isNoticed, so the
 * new schedule can fire.
 */
package com.peltavan.naruto;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

@SuppressLint("InlinedApi")
public class NotificationService extends Service {
    /**
     * Foreground ID used with an empty Notification by both this service and GrayInnerService.
     */
    private static final int GRAY_SERVICE_ID = 1001;
    // 计划任务线程类
    private MessageThread messageThread = null;
    // 通知栏缓存通知Intent
    private Intent messageIntent = null;
    // 通知栏缓存通知PendingIntent
    private PendingIntent messagePendingIntent = null;
    /**
     * A fixed ID, so each post replaces the previous notification from this service.
     */
    private int messageNotificationID = 1000;
    // 通知
    private Notification messageNotification = null;
    /**
     * Static, so it holds across service instances; it is set after a post and cleared on every
     * start.
     */
    private static boolean isNoticed = false;

    // 通知栏管理类
    private NotificationManager messageNotificationManager = null;

    /**
     * Written by GameMainActivity.localNotification before the service starts; on Android O and
     * later identifier is also the channel ID.
     */
    public static String identifier;
    public static String title;
    public static String contentText;
    /**
     * day uses Calendar.DAY_OF_WEEK numbering (1 Sunday to 7 Saturday), hour runs 0 to 23 and
     * minute 0 to 59, matching the fields the run loop compares.
     */
    public static int day;
    public static int hour;
    public static int minute;

    private NotificationCompat.Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 再次启动时先停止上一个计划任务线程
        if (messageThread != null) {
            // The earlier thread exits after its current pass, so only the new thread posts with
            // the new schedule.
            messageThread.isRunning = false;
        }
        isNoticed = false;
        builder = new NotificationCompat.Builder(this);
        messageNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = identifier;
            Log.d("notice", "===================id:" + id);
            Log.d("notice", "===================title:" + title);
            Log.d("notice", "===================contentText:" + contentText);
            // A channel must exist before posting on Android O and later; its name and description
            // come from title and contentText.
            int importance = NotificationManager.IMPORTANCE_LOW;
            CharSequence name = title;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.setDescription(contentText);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            messageNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(id);
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            // Below JELLY_BEAN_MR2 the service enters the foreground with an empty Notification
            // and stays there.
            startForeground(GRAY_SERVICE_ID, new Notification());
        }else {
            // From JELLY_BEAN_MR2 up to before O, the service enters the foreground and then
            // leaves it with stopForeground(true), which removes that notification.
            startForeground(GRAY_SERVICE_ID, new Notification());
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
        }
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        // Sound, vibration and lights use system defaults; auto-cancel dismisses the notification
        // on tap, and private visibility hides its content on a secure lock screen.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);

        // 使用线程定义计划任务
        messageThread = new MessageThread();
        messageThread.isRunning = true;
        messageThread.start();

        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }// onStartCommand-end

    /**
     * 计划任务-开始
     */
    class MessageThread extends Thread {
        public volatile boolean isRunning = true;

        @Override
        public void run() {
            // There is no sleep between passes; since getServerMessage always returns a non-empty
            // string, the time check runs on every pass.
            while (isRunning) {
                String serverMessage = getServerMessage();
                // 如果服务器端有新消息则发送通知
                if (serverMessage != null && !"".equals(serverMessage)) {
                    //判断是否到指定时间，并且只发一次
                    Calendar cal = Calendar.getInstance();
                    int calDay, calHour, calMinute;
                    calDay = cal.get(Calendar.DAY_OF_WEEK);
                    calHour = cal.get(Calendar.HOUR_OF_DAY);
                    calMinute = cal.get(Calendar.MINUTE);

                    // E.g. day 2, hour 20, minute 30 matches on Monday at 20:30; once posted,
                    // isNoticed blocks further posts until the next start.
                    if (calDay == day && calHour == hour && calMinute == minute && isNoticed == false) {

                        Log.w("notice", day + ": -->" + hour + ": -->" + minute);
                        builder.setContentText(contentText);

                        // 定义通知栏展现的内容信息
                        messagePendingIntent = PendingIntent.getActivities(getBaseContext(), 0, makeIntentStack(getBaseContext(), GameMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                        // Tapping opens the two-intent stack from makeIntentStack;
                        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request
                        // code 0 instead of making a new one.
                        builder.setContentIntent(messagePendingIntent);
                        messageNotification = builder.build();

                        messageNotificationManager.notify(messageNotificationID, messageNotification);
                        isNoticed = true;
                    }
                }
            }
        }// run-end

    }

    /**
     * The first intent clears the task and roots it at GameMainActivity, and the second opens the
     * given activity on top; the only caller passes GameMainActivity, so both target the same
     * class.
     */
    Intent[] makeIntentStack(Context context, Class activity) {
        Intent backIntent = Intent.makeRestartActivityTask(new ComponentName(context, GameMainActivity.class));
        Intent[] intents = new Intent[]{backIntent, new Intent(context, activity)};
        return intents;
    }
    /**
     * 模拟服务器端数据获取-开始
     */
    public String getServerMessage() {
        // Always returns the same non-empty string, so the non-empty check in the run loop always
        // passes.
        String message = "NEWS!";

        return message;
    }// getServerMessage-end

    @Override
    public void onDestroy() {

        // 取消计划任务
        messageThread.isRunning = false;

        super.onDestroy();
    }// onDestroy-end

    /**
     * Enters the foreground with an empty Notification under the shared ID, then leaves it with
     * the notification removed and stops itself, all in one start call.
     */
    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
