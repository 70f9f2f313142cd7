/*
 * Provides event-type name constants and static helpers that send one log model, or an array of
 * them, through LogService, logging only the outcome. logEvent has an empty body. An instance owns
 * a Timer that runs UploadFilesTask on the timer's thread, once immediately and then hourly.
 * startUploadTask fills the shared uploadTimer and uploadTask fields, and stopUploadTask cancels
 * and clears them.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.model.LogModels;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.LogService;

import java.util.Timer;
import java.util.TimerTask;

public class LogUtil {

    public static final String TAG = "LogUtil";

    /**
     * These are compile-time String constants, so they can be read as LogUtil.SystemEvents.x
     * without any LogUtil or SystemEvents instance.
     */
    public class SystemEvents{
        public static final String pressKeyHome = "PressKeyHome";
        public static final String pressKeyBack = "PressKeyBack";
        public static final String screenLock = "ScreenLock";
        public static final String shutDown = "ShutDown";
        public static final String bleError = "BleError";
        public static final String bleLost = "BleLost";
        public static final String bleDisabled = "BleDisabled";
        public static final String apiError = "APIError";
        public static final String lowMemory = "LowMemory";
        public static final String ecgRecordBegin = "ECG Record Begin";
        public static final String ecgRecordEnd = "ECG Record End";
    }

    /**
     * Null before startUploadTask and again after stopUploadTask.
     */
    Timer uploadTimer;
    TimerTask uploadTask;

    public static void logEvent(Class clz, String eventType, String methodName, String description){
        // Event logging is disabled; this method does nothing.
    }



    public static void uploadLog(LogModels.LogModel logModel) {
        // The result is only logged; a failed upload is not retried or queued.
        new LogService().uploadSingleLog(logModel, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable cause) {
                Log.i(TAG, "Upload fail:" + msg);
                cause.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse msg) {
                // On success, the response body is written to the info log.
                Log.i(TAG, "Upload success;" + msg.body);

            }
        });

    }

    public static void uploadLogBatch(LogModels.LogModel[] logModels){
        // The whole array goes out in one call, and the outcome is logged the same way as for a
        // single model.
        new LogService().uploadBatchLog(logModels, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable cause) {
                Log.i(TAG, "Upload log batch fail:" + msg);
                cause.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse msg) {
                Log.i(TAG, "Upload log batch success:" + msg.body);

            }
        });
    }


    /**
     * Uploads the files of Cunw/log at once and then every hour, until stopUploadTask.
     */
    public void startUploadTask(){
        uploadTimer = new Timer();
        uploadTask = new UploadFilesTask(this);
        // A delay of 0 runs the first upload at once, and the period of 60 * 60 * 1000 = 3,600,000
        // ms repeats it every hour.
        uploadTimer.schedule(uploadTask, 0, 60 * 60 * 1000);
        Log.i(TAG, "Start upload task");
    }

    public void stopUploadTask(){
        // The null checks let this run before startUploadTask, or twice in a row, without
        // throwing.
        if (uploadTask!=null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        if (uploadTimer!=null){
            // Cancelling the Timer ends its thread, so the hourly runs stop.
            uploadTimer.cancel();
            uploadTimer = null;
        }
        Log.i(TAG, "Stop upload task");
    }


    public void logUploadUnavailable(){
        // Only writes a debug log line and does nothing else.
        Log.d(TAG, "Unable upload log");
    }
}
