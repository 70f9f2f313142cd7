/*
 * Uploads app logs without a stored Context, using the application instance to reach the shared
 * client. A single entry or an array of entries is serialised to JSON, logged and posted. A log
 * file is sent as a raw binary POST.
 */
package com.obvifen.service.ws;

import android.util.Log;

import com.obvifen.model.LogModels;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.Json;

public class LogService extends BasicService {
    public static final String TAG = "LogService";
    public void uploadSingleLog(LogModels.LogModel logItem, ResultCallback<AsynClient.HttpResponse> callback) {
        String json = Json.toJson(logItem).toString();
        Log.i(TAG, "upload json:"+ json);
        String strUrl = getUploadSingleLogURL();
        AsynHttpClient.defaultInstance(BaseApplication.getInstance()).PostJson(strUrl, json, callback);
    }
    public void uploadBatchLog(LogModels.LogModel[] arrLogItem, ResultCallback<AsynClient.HttpResponse> callback) {
        // An array serialises to a JSON array, so the whole batch goes in one request.
        String json = Json.toJson(arrLogItem).toString();
        Log.i(TAG, "upload json:"+ json);
        String strUrl = getUploadBatchLogURL();
        AsynHttpClient.defaultInstance(BaseApplication.getInstance()).PostJson(strUrl, json, callback);
    }
    public void uploadLogFile(byte[] data, ResultCallback<AsynClient.HttpResponse> callback) {
        String strUrl = getUploadLogFileURL();
        AsynHttpClient.defaultInstance(BaseApplication.getInstance()).PostBinary(strUrl, data, callback);
    }
}
