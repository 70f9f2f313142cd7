/*
 * Runs as a foreground service that keeps one ongoing, non-clearable notification under id 123
 * while periodic background work runs. onCreate must run first: it creates the notification
 * manager, the builder (with a channel on Android O and later) and the initial notification that
 * onStartCommand passes to startForeground. Each start request also restarts a Timer that calls
 * MemoryUtil.skipMemorySave once a minute, and it starts an MqService upload timer.
 * updateNotification rebuilds the notification with a mode-specific ticker and reposts it under
 * the same id. Bound clients reach the instance through LocalBinder to call it, and onDestroy and
 * onTaskRemoved cancel the Timer.
 */
package com.obvifen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.obvifen.R;
import com.obvifen.ble2.BleManager;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.MemoryUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FitPatchService extends Service {

    private static final String TAG = FitPatchService.class.getSimpleName();

    /**
     * Static, so every instance and updateNotification share the manager assigned in onCreate; it
     * is null until onCreate has run.
     */
    private static NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private Notification notification;

    /**
     * Modes accepted by updateNotification; MODE_AUTO is resolved to MODE_BLE_CONNECTED or
     * MODE_IDLE from the BLE connection state.
     */
    public static final int MODE_AUTO = -1;
    public static final int MODE_IDLE = 0;
    public static final int MODE_BLE_CONNECTED = 1;
    public static final int MODE_REAL_TIME = 2;
    public static final int MODE_FAST = 3;
    public static final int MODE_OFFLINE = 4;

    /**
     * Owned by startTimer and stopTimer; both are null whenever no periodic memory task is
     * scheduled.
     */
    Timer timer;
    TimerTask timerTask;


    /**
     * Requires onCreate to have set notificationBuilder and notificationManager. MODE_IDLE and any
     * unlisted value leave the notification as last built and just repost it.
     */
    public void updateNotification(int newMode)
    {



        switch(newMode)
        {
            case MODE_IDLE:break;
            case MODE_BLE_CONNECTED:
                notificationBuilder.
                        setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.ble_connected))
                        .setWhen(System.currentTimeMillis());
                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                // FLAG_NO_CLEAR is set on the built object, after build(), so clear-all in the
                // notification shade does not remove it; setOngoing above keeps it from being
                // swiped away.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;
            case MODE_REAL_TIME:
                notificationBuilder.
                        setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.measuring_real_time))
                        .setWhen(System.currentTimeMillis());
                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;
            case MODE_FAST:
                notificationBuilder.
                        setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.measuring_fast))
                        .setWhen(System.currentTimeMillis());
                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;
            case MODE_OFFLINE:
                notificationBuilder.
                        setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.measuring_offline))
                        .setWhen(System.currentTimeMillis());
                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;
            case MODE_AUTO:
                // Recurses with a concrete mode; the inner call already posts, so the notify after
                // the switch posts the same notification a second time.
                if(BleManager.getInstance().isConnected())this.updateNotification(MODE_BLE_CONNECTED);
                else this.updateNotification(MODE_IDLE);
                break;
        }
        // Same id 123 as startForeground, so this replaces the foreground notification instead of
        // adding another one.
        notificationManager.notify(123, notification);
    }

    private void startTimer(){
        // Cancelling first means a repeated start leaves exactly one Timer thread running the
        // task.
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                MemoryUtil.skipMemorySave();
            }
        };

        if(timer != null && timerTask != null ){
            // First run after 1000 ms, then every 60000 ms, i.e. once per minute, on the Timer's
            // own background thread.
            timer.schedule(timerTask, 1000, 60000);
        }

    }

    private void stopTimer(){
        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Gives in-process clients a direct reference to the running service so they can call
     * updateNotification.
     */
    public class LocalBinder extends Binder {
        public FitPatchService getService()
        {
            return FitPatchService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "---onBind---");
        // A fresh binder per onBind call; every one returns the same service instance.
        return new LocalBinder();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate() {
        notificationManager=(NotificationManager)
                getBaseContext() .getSystemService(getBaseContext().NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            // Android O and later require a channel, and the builder below must use this same
            // channel id for its notifications to be posted.
            NotificationChannel mChannel = new NotificationChannel("com.cunw.ecg", "life_Channel", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder= new Notification.Builder(getApplicationContext(),"com.cunw.ecg");

        } else
        {
            notificationBuilder= new Notification.Builder(getApplicationContext());
        }

        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_setting_heart);
        Intent notificationIntent = new Intent(this, AppStartActivity.class);
        // SINGLE_TOP reuses AppStartActivity when it is already on top of its task instead of
        // stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationBuilder.
                setContentIntent(contentIntent).
                setContentTitle(getString(R.string.click_into))
                .setWhen(System.currentTimeMillis());
        notificationBuilder.setOngoing(true);
        notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification along with leaving the foreground state.
        this.stopForeground(true);

        stopTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"onStartCommand()---------");
        // Runs on every start request; a repeated start replaces the Timer and the MqService upload
        // timer.
        startForeground(123, notification);
        startTimer();
            //开启定时上传数据
        new MqService(BaseApplication.getInstance()).startUploadTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        LogUtil.logEvent(FitPatchService.class,null, "Service TaskRemoved", null);
        //滑动清理应用时，注销定时器
        stopTimer();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "---onUnbind---");
        return super.onUnbind(intent);
    }
}
