/*
 * Implements AsynClient with methods that do nothing: no request is sent and no callback is ever
 * called, so code waiting for a result gets none. The constructor only stores the token.
 */
package com.obvifen.sdk.http;

import com.loopj.android.http.AsyncHttpClient;

import java.util.Map;

public class EmptyAsynClient implements AsynClient {

    /**
     * Created once when the class is first initialized and shared by every instance.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Stores authToken only; nothing is validated or sent.
     */
    public EmptyAsynClient(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Not assigned by any code in this class, so it stays null unless a subclass sets it.
     */
    protected String baseUrl;
    protected String authToken;

    /**
     * Like every override below, this returns at once and never calls the callback.
     */
    @Override
    public void PostString(String uri, String textBody, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void Delete(String uri, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void Get(String uri, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void PostJson(String uri, String json, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void Get(String uri, Map<String, String> param, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void PostJson(String uri, Map<String, Object> requestParam,  ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void PostJson(String uri, Map<String, String> requestParam, String json, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void PostBinary(String uri, Map<String, String> requestParam, byte[] data, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void Delete(String uri, Map<String, String> requestParam, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void PostBinary(String uri, byte[] data, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void PostString(String uri, Map<String, String> requestParam, String textBody, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void GetBinary(String uri, ResultCallback<byte[]> callback) {
    }

    @Override
    public void PutBinary(String uri, byte[] data, ResultCallback<HttpResponse> callback) {
    }

    @Override
    public void GetBinary(String uri, Map<String, String> param, ResultCallback<byte[]> callback) {
    }

    @Override
    public void authenticate(String url, LoginModel loginModel, ResultCallback<HttpResponse> callback) {
    }



}
