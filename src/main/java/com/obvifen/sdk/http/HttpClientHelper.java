package com.obvifen.sdk.http;

import com.obvifen.ui.component.BaseApplication;

/**
 * Posts through the app's AsynHttpClient, so requests carry the same headers and a 401 opens
 * the login screen.
 */
public class HttpClientHelper {

    public interface ResponseCallback extends ResultCallback<AsynClient.HttpResponse> {
    }

    private static HttpClientHelper instance;

    public static synchronized HttpClientHelper getInstance() {
        if (instance == null) {
            instance = new HttpClientHelper();
        }
        return instance;
    }

    public void post(String url, String json, ResponseCallback callback) {
        AsynHttpClient.defaultInstance(BaseApplication.getInstance()).PostJson(url, json, callback);
    }
}
