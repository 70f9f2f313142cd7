/*
 * Runs a one-off upload of a fixed test file: it builds an OSS client with a URL-based credential
 * provider and set timeouts, then hands it with a bucket to OssUploader for an asynchronous put.
 */
package com.obvifen.oss;

import android.content.Context;
import android.os.Environment;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;

import java.io.File;

public class OssTestUploader {
    private String tokenUrl = "https://203.0.113.10/api/app/token";
    private String bucketName = "lifeonpub";
    private static final String OSS_ENDPOINT =
            "http://oss-cn-hangzhou.aliyuncs.com";
    private String objectKey = "file/test.txt";
    private OssUploader uploader;

    private Context context;

    public OssTestUploader(Context c) {
        context = c;
    }

    public void uploadTestFile() {
        // The source file sits in a fixed folder under external storage; if it is absent,
        // OssUploader only logs a warning and uploads nothing.
        String file = Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" +
                File.separator + "test.txt";

        TokenUrlCredentialProvider credentialProvider = new TokenUrlCredentialProvider(tokenUrl);

        //该配置类如果不设置，会有默认配置，具体可看该类
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        OSSClient ossClient = new OSSClient(context, OSS_ENDPOINT, credentialProvider, conf);

        // Each call builds a new client and uploader, replacing the previous uploader field.
        uploader = new OssUploader(ossClient, bucketName);
        uploader.putObjectAsync(objectKey, file);
    }
}
