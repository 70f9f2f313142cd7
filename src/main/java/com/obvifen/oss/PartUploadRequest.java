/*
 * Mutable request object describing one part of an OSS multipart upload: the upload id, bucket,
 * object key and part number, plus an optional progress callback, each set through the constructor
 * or setters with no checks.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;

public class PartUploadRequest extends OSSRequest {
    /**
     * Part number as given by the caller; no range or uniqueness check is done here.
     */
    private int partNumber;

    // 上传id
    private String uploadId;

    // bucket name
    private String bucketName;

    // object key
    private String objectKey;

    // progress callback
    private OSSProgressCallback<PartUploadRequest> progressCallback;

    public PartUploadRequest(String uid, String bucket, String key, int num) {
        uploadId = uid;
        bucketName = bucket;
        objectKey = key;
        partNumber = num;
    }

    public String getUploadId() {
        return uploadId;
    }
    public String getObjectKey() {
        return objectKey;
    }
    public String getBucketName() {
        return bucketName;
    }
    public int getPartNumber() {
        return partNumber;
    }

    public void setUploadId(String uid) {
        uploadId = uid;
    }
    public void setObjectKey(String key) {
        objectKey = key;
    }
    public void setBucketName(String bucket) {
        bucketName = bucket;
    }

    public OSSProgressCallback<PartUploadRequest> getProgressCallback() {
        return progressCallback;
    }
    public void setPartNumber(int num) {
        partNumber = num;
    }
    /**
     * Stays null unless set, so code reading getProgressCallback must handle null.
     */
    public void setProgressCallback(OSSProgressCallback<PartUploadRequest> progressCallback) {
        this.progressCallback = progressCallback;
    }
}
