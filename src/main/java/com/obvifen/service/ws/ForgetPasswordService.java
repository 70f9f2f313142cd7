/*
 * Password reset in two calls: one posts a phone number to request an SMS code, the other posts
 * the phone, the code and the new password. Both post small JSON maps through the shared client.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordService extends BasicService {
    Context mContext;

    public ForgetPasswordService(Context context) {
        this.mContext = context;
    }


    public void changePassword(String phone, String verificationCode, String newPassword, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/account/changePassword";
        Map<String,Object> map = new HashMap<>();
        map.put("phone",phone);
        // Keys are all lower case, unlike the "verifyCode" key used by login and register.
        map.put("verificationcode",verificationCode);
        map.put("newpassword",newPassword);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }



    public void getForgetPasswordVerifyCode(String registerPhoneNumber, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/account/changePassword/sendSmsCode";
        Map<String,Object> map = new HashMap<>();
        map.put("phone",registerPhoneNumber);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }
}
