/*
 * Reads and saves the ECG alarm settings of the current account over HTTP, building per-account
 * URLs from BasicService and handing responses straight to the caller's callback.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.Json;

public class AlarmSettingService extends BasicService {

    public AlarmSettingService(Context context) {
        mContext = context;
    }

    Context mContext;

    // ---心电数据异动预警设置

    /** 获取 */
    public void getAlarmSetting(ResultCallback<AsynClient.HttpResponse> callback) {
        // The account id from DeviceUtils selects whose settings are fetched.
        String url = getEcgAlarmSettingUrl(DeviceUtils.getAccountId(mContext));

        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /** 修改 */
    public void updateAlarmSetting(AlarmSettingModel settingModel, ResultCallback<AsynClient.HttpResponse> callback){
        // The model is sent as a JSON body to the saveJson URL; the same JSON string is logged
        // first.
        String data = Json.toJson(settingModel).toString();

        Log.d("AlarmSettingService","设置预警--"+ data);

        String url = setEcgAlarmSettingUrl(DeviceUtils.getAccountId(mContext));

        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);

	}
}
