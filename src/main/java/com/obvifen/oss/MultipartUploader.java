package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;

/**
 * Uploads a local file to one bucket in parts of partSize bytes, blocking until it completes.
 */
public class MultipartUploader {
    private OSS ossClient;
    private String bucketName;
    private int partSize;

    public MultipartUploader(OSS o, String b, int partSize) {
        ossClient = o;
        bucketName = b;
        this.partSize = partSize;
    }

    /**
     * Null when the upload fails; the error is logged.
     */
    public MultipartUploadResultCopy upload(String objectKey, String fileName) {
        MultipartUploadRequest request = new MultipartUploadRequest(bucketName, objectKey, fileName);
        request.setPartSize(partSize);
        try {
            CompleteMultipartUploadResult result = ossClient.multipartUpload(request);
            return new MultipartUploadResultCopy(result);
        } catch (Exception e) {
            Log.e("MultiPartUpload", "upload fail " + e.getMessage());
            return null;
        }
    }
}
