/*
 * Fetches charger data by GET, with the code put unencoded into the URL path.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;

public class GetRechargeStandVersionService extends BasicService {
    Context mContext;

    public GetRechargeStandVersionService(Context context) {
        this.mContext = context;
    }

    public void getRechargeStandVersion(String code, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/account/"+code+"/charger";
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }
}
