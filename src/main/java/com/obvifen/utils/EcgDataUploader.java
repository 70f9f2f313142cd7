/*
 * Appends one chunk of ECG bytes through OssStorage to a remote object named after the upload id,
 * then reports the result to an UploadListener as success, failure or timeout. Each upload call
 * starts its own Timer, whose task checks the elapsed time about once a second. The storage
 * callback reports only while under TIMEOUT_MS, and the timer task reports only at or past it, so
 * a late reply is dropped after a timeout. Callers either store the id, bytes and offset with
 * setData and then call upload(listener), or pass them straight to the three-argument upload.
 */
package com.obvifen.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.obvifen.oss2.OssStorage;

import java.util.Timer;
import java.util.TimerTask;

public class EcgDataUploader {
    private UploadListener listener;
    private Context context;

    /**
     * Limit in milliseconds shared by the storage callback, which reports only below it, and
     * UploadTimeoutTask, which reports only at or above it.
     */
    public static final int TIMEOUT_MS = 5000;

    public EcgDataUploader(Context context) {
        this.context = context;
    }

    public EcgDataUploader setListener(UploadListener uploadListener) {
        this.listener = uploadListener;
        return this;
    }

    private long uploadId;
    private byte[] data;
    private long startOffset;

    /**
     * Keeps what upload(listener) sends: the bytes for record uploadId, starting at startOffset.
     */
    public EcgDataUploader setData(long uploadId, byte[] data, long startOffset) {
        this.uploadId = uploadId;
        this.data = data;
        this.startOffset = startOffset;
        return this;
    }

    public EcgDataUploader upload(UploadListener uploadListener) {
        // Sends whatever setData last stored; if setData was never called, data is null and
        // reading its length in the log line throws NullPointerException.
        return setListener(uploadListener).upload(uploadId, data, startOffset);
    }

    public EcgDataUploader upload(final long uploadTime, byte[] data, final long startOffset) {
        final long startTime = System.currentTimeMillis();
        Timer timer = new Timer(); // 定时器
        // First check after 100 ms, then every 1000 ms: with no reply, checks run at about 100,
        // 1100, 2100, 3100, 4100 and 5100 ms, so onTimeOut fires near 5.1 s rather than at exactly
        // 5 s.
        timer.schedule(new UploadTimeoutTask(uploadTime, startOffset), 100, 1000);
        Log.e("PushDataTask", uploadTime + " upload data. length=" + data.length + "--position==" +startOffset);
        OssStorage storage = new OssStorage(context);
        // The object name is the upload id written in decimal, and startOffset is the append
        // position inside that object.
        storage.appendData(String.valueOf(uploadTime), data, startOffset, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            @Override
            public void onFailure(AppendObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                long duration = System.currentTimeMillis() - startTime;
                Log.d("PushDataTask", uploadTime + "onFailure duration=" + duration);
                LogUtil.logEvent(EcgDataUploader.class, String.valueOf(uploadTime), "ECG Record End", "Upload data  fail,startOffset=" + startOffset +",duration="+duration);
                // Example: a failure reply at 800 ms cancels the timer and reports onFail; one at
                // 6200 ms is only logged, because the timer already reported a timeout at about
                // 5100 ms.
                if (duration < TIMEOUT_MS && listener != null) {// 仅在超时前回调
                    if(timer != null){
                        timer.cancel();
                    }
                    listener.onFail(startOffset);
                }
            }

            @Override
            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                // The position right after the appended bytes, handed to the listener so the
                // caller can use it as the startOffset of the following chunk.
                long nextOffset = result.getNextPosition();
                long duration = System.currentTimeMillis() - startTime;
                Log.d("PushDataTask", uploadTime + "Upload data success ,startOffset=" + startOffset+",duration="+duration);
                LogUtil.logEvent(EcgDataUploader.class, String.valueOf(uploadTime), "ECG Record End", "Upload data success ,startOffset=" + startOffset+",duration="+duration);
                if (duration < TIMEOUT_MS && listener != null) {// 仅在超时前回调
                    if(timer != null){
                        timer.cancel();
                    }
                    listener.onSuccess(nextOffset);
                }

            }
        });

        return this;
    }

    /**
     * onSuccess carries the next append position, while onFail and onTimeOut carry the offset that
     * was attempted, so the caller can retry the same chunk from there.
     */
    public interface UploadListener {
        void onSuccess(long nextOffset);
        void onFail(long startOffset);
        void onTimeOut(long startOffset);
    }

    /**
     * Inner class so that run() reads the outer listener on every tick; it takes its own start
     * time just after upload records startTime, so its elapsed time is never longer than the
     * callback's.
     */
    class UploadTimeoutTask extends TimerTask {
        private long uploadId;
        private long startTime;
        private long startOffset;

        public UploadTimeoutTask(long uploadId, long startOffset) {
            this.uploadId = uploadId;
            this.startOffset = startOffset;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            long duration = System.currentTimeMillis() - startTime;
            Log.d("PushDataTask", uploadId + "timeout duration=" + duration);
            if (duration >= TIMEOUT_MS && listener != null) {
                Log.d("PushDataTask", uploadId + "onTimeOut");
                LogUtil.logEvent(EcgDataUploader.class, String.valueOf(uploadId), "ECG Record End", "Upload data  timeout,startOffset="+startOffset);
                listener.onTimeOut(startOffset);
                // Cancels only this task once it has reported, so later ticks of the timer no
                // longer call onTimeOut.
                this.cancel();
            }
        }
    }


}
