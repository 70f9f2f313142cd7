/*
 * Account registration calls. The verification request posts the phone together with a captcha.
 * Both register overloads post to the same URL: one builds a four-key map from separate arguments,
 * the other serialises a whole RegisterModel and logs that JSON at debug level. Results come back
 * only through the callback.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;

import java.util.HashMap;
import java.util.Map;

public class RegisterService extends BasicService {
    Context mContext;

    public RegisterService(Context context) {
        this.mContext = context;
    }

    //获取注册验证码
    public void getRegisterVerifyCode(String registerPhoneNumber, String captcha, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/account/register/verification";
        Map<String,Object> map = new HashMap<>();
        map.put("phone",registerPhoneNumber);
        map.put("captcha",captcha);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    //注册
    public void register(String phone, String verificationCodes, String userName, String password, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/register";
        Map<String,Object> map = new HashMap<>();
        map.put("phone",phone);
        // The key is "verifyCode" here and in login2, but "verificationcode" in password reset.
        map.put("verifyCode",verificationCodes);
        map.put("name",userName);
        map.put("password",password);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);

    }

    //注册
    public void register(RegisterModel model, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/register";

        // Unlike the map overload, every field of the model is sent, and the body is logged at
        // debug level first.
        String json = Json.toJson(model).toString();
        Log.d("注册----",json);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);

    }

}
