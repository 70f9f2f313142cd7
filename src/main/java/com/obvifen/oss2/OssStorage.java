/*
 * Maps device ids, or a name the caller gives, to object keys under data/ and passes each upload,
 * append or download to one bucket wrapper built in the constructor. The suffix on each key sets
 * its role: .dat for raw data, _event_in.dat for event input, and _event_out, _hrv_out and
 * _osa_out .txt for results. Methods return nothing, so results come back only through the
 * callbacks passed in.
 */
package com.obvifen.oss2;

import android.content.Context;
import android.os.Environment;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import com.obvifen.callback.ProgressListener;

import java.io.File;

public class OssStorage {

    private Context context;
    private OssBucket storage;

    public OssStorage(Context context) {
        this.context = context;
        // The provider fetches temporary credentials from the token endpoint whenever the client
        // needs them.
        OSSAuthCredentialsProvider authCredentialProvider
                = new OSSAuthCredentialsProvider("https://ecg.vendor.example/api/app/token");
        ClientConfiguration config = new ClientConfiguration();
        // Timeouts are in milliseconds, so 15 * 1000 gives 15 seconds for both connecting and
        // socket reads.
        config.setConnectionTimeout(15 * 1000); // 连接超时
        config.setSocketTimeout(15 * 1000); // socket超时
        config.setMaxConcurrentRequest(5); // 最大并发请求数
        config.setMaxErrorRetry(2); // 失败后最大重试次数
        OSSClient oss = new OSSClient(context, "https://oss-cn-hangzhou.aliyuncs.com",
                authCredentialProvider, config);
        storage = new OssBucket(oss, "medical-xd");
    }

    /**
     * Unlike the other methods, this builds its key from a name rather than a device id, so name
     * abc gives data/abc.dat. The offset must equal the object's current length, or the append
     * does not line up.
     */
    public void appendData(String name, byte[] data, long offset,
            OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> callback) {
        String key = "data/" + name + ".dat";
        storage.appendObject(key, data, offset, callback);
    }

    public void getEventOut(long deviceId,
            OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        String key = "data/" + deviceId + "_event_out.txt";
        storage.getObject(key, callback);
    }

    /**
     * Reads the key that putData and uploadLocal write, so device 42 gives data/42.dat.
     */
    public void getData(long deviceId,
            OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        String key = "data/" + deviceId + ".dat";
        storage.getObject(key, callback);
    }

    public void getHrvOut(long deviceId,
            OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        String key = "data/" + deviceId + "_hrv_out.txt";
        storage.getObject(key, callback);
    }

    public void getOsaOut(long deviceId,
            OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        String key = "data/" + deviceId + "_osa_out.txt";
        storage.getObject(key, callback);
    }

    public void putEventInput(long deviceId, byte[] data,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        String key = "data/" + deviceId + "_event_in.dat";
        storage.putBytes(data, key, callback);
    }

    public void uploadLocal(long deviceId,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        String key = "data/" + deviceId + ".dat";
        // The source file sits in a fixed folder under external storage and is named ecgData_ plus
        // the device id, with no extension.
        String localPath = Environment.getExternalStorageDirectory().getPath()
                            + File.separator + "Cunw"
                            + File.separator + "test"
                            + File.separator + "holter"
                            + File.separator + "ecgData_"
                            + deviceId;
        storage.putFile(localPath, key, callback);
    }

    /**
     * Uses the same paths as uploadLocal, and also passes the listener on so the caller can follow
     * upload progress.
     */
    public void uploadLocalWithProgress(long deviceId,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback,
            ProgressListener progressListener) {
        String key = "data/" + deviceId + ".dat";
        String localPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator + "Cunw"
                + File.separator + "test"
                + File.separator + "holter"
                + File.separator + "ecgData_"
                + deviceId;
        storage.putFileWithProgress(localPath, key, callback, progressListener);
    }

    /**
     * Writes in-memory bytes to the same key that uploadLocal fills from disk, so whichever call
     * runs last replaces the object.
     */
    public void putData(long deviceId, byte[] data,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        String key = "data/" + deviceId + ".dat";
        storage.putBytes(data, key, callback);
    }


}
