/*
 * Binds an OSS client to one bucket name and turns each call into an asynchronous append, get or
 * put request for a key in that bucket. Each method returns before the work finishes, and results
 * or errors arrive only through the given OSSCompletedCallback. The progress variant also turns
 * byte counts into a whole percentage for a ProgressListener.
 */
package com.obvifen.oss2;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import com.obvifen.callback.ProgressListener;

/**
 * One bucket of an OSS client. Every call is asynchronous; results come through the callback.
 */
public class OssBucket {

    private OSS oss;
    private String bucketName;

    public OssBucket(OSS oss, String bucketName) {
        this.oss = oss;
        this.bucketName = bucketName;
    }

    /**
     * The position argument is the byte offset at which data is appended. OSS expects it to equal
     * the object's current length, so callers carry it forward from the previous append's result.
     */
    public void appendObject(String key, byte[] data, long position,
            OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> callback) {
        AppendObjectRequest append = new AppendObjectRequest(bucketName, key, data);
        append.setPosition(position);
        oss.asyncAppendObject(append, callback);
    }

    public void getObject(String key, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        oss.asyncGetObject(new GetObjectRequest(bucketName, key), callback);
    }

    /**
     * Sends the bytes already in memory. putFile below does the same from a local path, with the
     * same bucket and callback handling.
     */
    public void putBytes(byte[] data, String key,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        oss.asyncPutObject(new PutObjectRequest(bucketName, key, data), callback);
    }

    public void putFile(String localPath, String key,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        oss.asyncPutObject(new PutObjectRequest(bucketName, key, localPath), callback);
    }

    /**
     * The listener gets the percentage sent, 0 to 100.
     */
    public void putFileWithProgress(String localPath, String key,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback,
            final ProgressListener progressListener) {
        // Built by hand rather than through putFile so the progress callback can be attached
        // before the request is sent.
        PutObjectRequest put = new PutObjectRequest(bucketName, key, localPath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // The product is computed in long before dividing, so large files neither overflow
                // an int nor lose precision. For example, 512 bytes sent of 2048 gives
                // 512*100/2048 = 25.
                progressListener.progress((int) (currentSize * 100 / totalSize));
            }
        });
        oss.asyncPutObject(put, callback);
    }
}
