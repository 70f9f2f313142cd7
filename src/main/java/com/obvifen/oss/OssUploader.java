/*
 * Uploads local files to one OSS bucket, either as a single asynchronous put or through a
 * MultipartUploader built with 256 KiB chunks. Both paths first reject an empty object key and a
 * missing local file by logging a warning and going no further. The async put attaches a server
 * callback only when a callback URL has been set, and reports its outcome only to the log.
 */
package com.obvifen.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.util.HashMap;

public class OssUploader {
    private OSS ossClient;
    private String bucketName;
    private MultipartUploader multipartUploader;
    /**
     * 256 * 1024 = 262144 bytes per part, passed to the multipart uploader once, at construction.
     */
    private static final int CHUNK_SIZE = 256 * 1024;

    public OssUploader(OSS o, String b) {
        ossClient = o;
        bucketName = b;
        multipartUploader = new MultipartUploader(o, b, CHUNK_SIZE);
    }

    /**
     * Only putObjectAsync reads this field; the multipart uploader keeps the client given to the
     * constructor.
     */
    public void setOssClient(OSS o) {
        ossClient = o;
    }

    /**
     * Affects only later putObjectAsync calls, for the same reason as setOssClient.
     */
    public void setBucketName(String b) {
        bucketName = b;
    }

    /**
     * 分片上传文件
     */
    public MultipartUploadResultCopy multipartUpload(String ObjectKey, String FileName) {
        // An empty key or a missing file gives null rather than an exception, so callers must
        // check for null.
        if (ObjectKey.equals("")) {
            Log.w("AsyncMultiPartUpload", "ObjectNull");
            return null;
        }

        File uploadFile = new File(FileName);
        if (!uploadFile.exists()) {
            Log.w("AsyncMultiPartUpload", "FileNotExist");
            Log.w("LocalFile", FileName);
            return null;
        }

        Log.d("MultiPartUpload", FileName);
        return multipartUploader.upload(ObjectKey, FileName);
    }

    /**
     * 异步上传文件
     */
    public void putObjectAsync(String ObjectKey, String FileName) {
        // Returns at once; success or failure is only logged from the SDK callbacks, so callers
        // get no signal of the result.
        if (ObjectKey.equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
            return;
        }

        File uploadFile = new File(FileName);
        if (!uploadFile.exists()) {
            Log.w("AsyncPutImage", "FileNotExist");
            Log.w("LocalFile", FileName);
            return;
        }

        PutObjectRequest put = new PutObjectRequest(bucketName, ObjectKey, FileName);

        // callbackUrl is read at call time, so setCallbackUrl must run before this method for the
        // callback to be attached.
        if (callbackUrl != null) {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackUrl);
                    // callbackBody可以自定义传入的信息
                    put("callbackBody", "filename=${object}");
                }
            });
        }

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                long proc = currentSize * 100 / totalSize;
            }
        });

        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
            }

            // Either exception may be null; a client exception means a local failure such as
            // networking, while a service exception carries the server's error code and request
            // and host ids.
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                  ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    String str = clientExcepion.toString();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    String str = serviceException.toString();
                }
            }
        });
    }

    // 回调地址
    private String callbackUrl;
    /**
     * Null leaves puts without a server callback.
     */
    public void setCallbackUrl(String url) {
        callbackUrl = url;
    }
}
