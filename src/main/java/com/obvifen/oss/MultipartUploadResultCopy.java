/*
 * Builds a new OSS multipart-completion result by copying bucket, key, ETag, location, request id,
 * response headers and status code from an existing one.
 */
package com.obvifen.oss;

public class MultipartUploadResultCopy extends com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult {
    public MultipartUploadResultCopy(com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult r) {
        setBucketName(r.getBucketName());
        setObjectKey(r.getObjectKey());
        setETag(r.getETag());
        setLocation(r.getLocation());
        setRequestId(r.getRequestId());
        setResponseHeader(r.getResponseHeader());
        setStatusCode(r.getStatusCode());
    }
}
