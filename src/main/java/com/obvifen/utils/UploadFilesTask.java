/*
 * Runs as a TimerTask that uploads every file in the Cunw/log directory of external storage. Each
 * run reads every file fully into memory and sends its bytes through LogService.uploadLogFile.
 * After a successful upload, a file is deleted only if the number formed from its name's digits is
 * below the current time value. Files that fail to upload, or whose number is not below that
 * value, stay in place for the next run.
 */
package com.obvifen.utils;

import static com.obvifen.utils.LogUtil.TAG;

import android.os.Environment;
import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimerTask;
import java.util.regex.Pattern;

class UploadFilesTask extends TimerTask {

    final LogUtil logUtil;

    UploadFilesTask(LogUtil logUtil){
        super();
        this.logUtil = logUtil;
    }

    @Override
    public void run() {
        String path = Environment.getExternalStorageDirectory() + File.separator + "Cunw"+ File.separator +"log";
        // listFiles returns null when the directory is missing or is not a directory, and both
        // null and an empty array end this run.
        File[] files = new File(path).listFiles();
        if (files == null || files.length == 0) {
            Log.i(TAG, "Log files is empty");
            return;
        }

        LogService logService= new LogService();


        // Long.valueOf throws NumberFormatException unless formatTimeMillis returns only digits.
        long now = Long.valueOf(DateUtils.formatTimeMillis(System.currentTimeMillis()));
        //list获取路径下所有文件的名字
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Keeps only the digits of the name, so "app-123.log" gives "123". A name with no
            // digits yields an empty string, on which Long.valueOf throws.
            String timeStr = Pattern.compile("[^0-9]").matcher(file.getName()).replaceAll("");
            Log.i(TAG, "saveTimeStr="+timeStr);
            long saveTime =Long.valueOf(timeStr);
            Log.i(TAG,"Save time ="+saveTime);
            Log.i(TAG, "Upload file:" + files[i].getName()+".size="+ file.length());
            // The whole file is held in one array sized by the length cast to int.
            int size = (int) file.length();
            byte[] bfile = new byte[size];

            try{
                FileInputStream fis = new FileInputStream(file);
                //将文件中的数据读到字节数组中，读取的字节长度应该等于文件中数据的
                fis.read(bfile);
                Log.i(TAG, "File size=" + size);
                fis.close();
            } catch(FileNotFoundException e1) {
                e1.printStackTrace();
            } catch(IOException e2) {
                e2.printStackTrace();
            }

               logService.uploadLogFile(bfile, new ResultCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onFailure(String msg, Throwable cause) {
                        Log.e(TAG, "Upload log file " + file.getName() +" fail:" + msg );
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse msg) {
                        Log.i(TAG, "Upload success file:" + file.getName());
                            // A failed upload never deletes, so the file is sent again on the next
                            // hourly run.
                            if (saveTime < now) {
                               file.delete();
                                Log.i(TAG, "Upload success and Delete file:" + file.getName());
                            }
                    }
                });

        }
    }
}
