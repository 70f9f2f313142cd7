/*
 * Login and account removal calls. login hands a LoginModel to the client's authenticate, while
 * login2 posts phone and code as plain JSON. getLoginURL only builds a URL and sends nothing.
 * logOff sends the account id as a query parameter of a GET.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.net.Uri;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class LoginService extends BasicService {
    Context mContext;

    public LoginService(Context context) {
        this.mContext = context;
    }

    public String getLoginURL(String name, String password) {
        // Uri.encode percent-encodes both values, so characters such as & or = in a password
        // cannot break the query.
        return "https://api.service.example/login?nameOrEmailOrPhone="+Uri.encode(name)+"&password="+Uri.encode(password);
    }

    public void logOff(String accountId,ResultCallback<AsynClient.HttpResponse> callback){
        String url = "https://api.service.example/api/account/remove?id="+accountId;
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void login(String nameOrEmailOrPhone,String password,ResultCallback<AsynClient.HttpResponse> callback){
        AsynClient.LoginModel loginModel = new AsynClient.LoginModel();
        loginModel.nameOrEmailOrPhone = nameOrEmailOrPhone;
        loginModel.password = password;
        String url = "https://api.service.example/login";
        // Goes through authenticate instead of PostJson, so the client handles this response in
        // its own way.
        AsynHttpClient.defaultInstance(mContext).authenticate(url, loginModel, callback);
    }
    public void login2(String phone, String verificationCode, ResultCallback<AsynClient.HttpResponse> callback){
        String url = "https://api.service.example/login2";
        Map<String,Object> map = new HashMap<>();
        map.put("phone",phone);
        map.put("verifyCode",verificationCode);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }


}
