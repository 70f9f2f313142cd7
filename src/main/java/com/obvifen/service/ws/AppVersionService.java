/*
 * Fetches the latest app version and firmware version descriptions with HTTP GETs, handing each
 * response to the caller's callback unchanged.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;

public class AppVersionService extends BasicService {

    public AppVersionService(Context context) {
        mContext = context;
    }

    Context mContext;

    //--app & firmware version
    public void getAppVersion(ResultCallback<AsynClient.HttpResponse> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_APP_VERSION,callback);
    }

    /**
     * 获取Firmware版本信息
     * @param isMrt 是否是多导设备
     */
    public void getFirmwareVersion(boolean isMrt, ResultCallback<AsynClient.HttpResponse> callback) {
        // Multi-lead devices read the endpoint ending in /6, single-lead devices the one ending in
        // /1; the rest of the path is the same.
        if(isMrt){
            //多导
            AsynHttpClient.defaultInstance(mContext).Get(URL_FIRMWARE_VERSION_NEW, callback);
        }else{
            //单导
            AsynHttpClient.defaultInstance(mContext).Get(URL_FIRMWARE_VERSION, callback);
        }

    }

}
