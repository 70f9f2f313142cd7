/*
 * Downloads a URL with OkHttp into a folder under external storage and reports the outcome through
 * a DownloadListener. download only enqueues the request, so it returns at once and every listener
 * callback runs on OkHttp's background thread, not on the caller's. The one shared instance is
 * created lazily by getInstance and reuses one OkHttpClient for all downloads.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    private final OkHttpClient httpClient = new OkHttpClient();
    private static FileDownloader instance;


    public static FileDownloader getInstance(){
        if (instance == null){
            instance = new FileDownloader();
        }
        return instance;
    }

    private FileDownloader() {
    }

    @NonNull
    private String getFileName(String url) {
        final int slashIndex = url.lastIndexOf("/");
       return url.substring(slashIndex + 1);
    }

    private String createDownloadDirectory(String relativePath) throws IOException {
        File directory = new File(Environment.getExternalStorageDirectory() , relativePath);
        // mkdirs returns false when the folder already exists, and the absolute path is returned
        // in both cases.
        boolean mkdirs = directory.mkdirs();
        if (!mkdirs) {
            directory.createNewFile();
        }
        return directory.getAbsolutePath();
    }

    public  void download(String url, String dir, final DownloadListener listener ) {
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("onFailure====","下载失败");
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // A non-2xx status closes the response and reports failure without creating a
                // file.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onFailure();
                    return;
                }
                try {
                    is = response.body().byteStream();
                    // 储存下载文件的目录
                    String savePath =  createDownloadDirectory(dir);
                    long total = response.body().contentLength();
                    File file = new File(savePath, getFileName(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Progress is a whole percentage: 512 of 2048 bytes gives 25. When the
                        // length is unknown, contentLength is -1 and no progress is reported.
                        int progress = (int) (sum * 1.0f / total * 100);
                        Log.d("onResponse====","下载中");
                        if (total > 0) listener.onProgress(progress);
                    }
                    fos.flush();
                    Log.d("onResponse====","下载完成");
                    listener.onSuccess();
                } catch (Exception e) {
                    listener.onFailure();
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }



    public interface DownloadListener {

        void onFailure();

        void onSuccess();

        void onProgress(int currentLength);

    }

}
