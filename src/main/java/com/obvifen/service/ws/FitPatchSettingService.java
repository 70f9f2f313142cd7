/*
 * Reads and saves patch settings for the signed-in account. The read is a GET keyed by a code
 * string. The save fills in the account id, sets the power-frequency filter to 50 when it is
 * unset, and posts the model as JSON.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.Json;

public class FitPatchSettingService  extends BasicService {
    Context mContext;

    public FitPatchSettingService(Context context) {
        this.mContext = context;
    }

    //分贴设置信息获取
    public void getFitpatchSetting(String code, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getFitpatchSetting(code);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void setFitpatchInfo(FitpatchModel fitpatchModel, ResultCallback<AsynClient.HttpResponse> callback){
        // Long.valueOf throws NumberFormatException if the stored account id is not numeric.
        long id = Long.valueOf(DeviceUtils.getAccountId(mContext));
        fitpatchModel.accountId = id;
        if(fitpatchModel.powerFrequencyFilter == null)
            fitpatchModel.powerFrequencyFilter = (byte)50;
        String json = Json.toJson(fitpatchModel).toString();
        String strUrl = getSetFitpatchUrl();
        AsynHttpClient.defaultInstance(mContext).PostJson(strUrl, json, callback);
    }

}
