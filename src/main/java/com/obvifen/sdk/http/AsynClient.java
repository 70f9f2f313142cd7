/*
 * Callback-based HTTP client contract: every method returns void and reports the outcome through a
 * ResultCallback. Text-oriented calls deliver an HttpResponse whose raw body can be mapped to a
 * typed object, while the GetBinary variants deliver raw bytes. Many overloads differ only by an
 * extra headers map, but PostJson with a Map of objects takes the body as a map instead of a JSON
 * string.
 */
package com.obvifen.sdk.http;

import com.obvifen.utils.Json;

import java.util.Map;

public interface AsynClient {
    void Get(String url, ResultCallback<HttpResponse> callback);

    void Get(String url, Map<String, String> headers, ResultCallback<HttpResponse> callback);

    void Delete(String url, ResultCallback<HttpResponse> callback);

    void Delete(String url, Map<String, String> headers, ResultCallback<HttpResponse> callback);

    void PostJson(String url, String json, ResultCallback<HttpResponse> callback);

    void PostString(String url,  String content, ResultCallback<HttpResponse> callback);

    void PostString(String url, Map<String, String>headers, String content, ResultCallback<HttpResponse> callback);

    void PostJson(String url, Map<String,Object>map, ResultCallback<HttpResponse> callback);

    void PostJson(String url, Map<String, String> headers, String json, ResultCallback<HttpResponse> callback);

    void PostBinary(String url, Map<String, String> headers, byte[] binary, ResultCallback<HttpResponse> callback);

    void PostBinary(String url, byte[] binary, ResultCallback<HttpResponse> callback);

    void PutBinary(String url, byte[] binary, ResultCallback<HttpResponse> callback);

    void authenticate(String url, LoginModel loginModel, ResultCallback<HttpResponse> callback);

    void GetBinary(String url, Map<String, String> headers, ResultCallback<byte[]> callback);

    void GetBinary(String url, ResultCallback<byte[]> callback);

    /**
     * Plain credentials holder passed to authenticate; all fields are public and unset ones stay
     * null.
     */
    class LoginModel {
        public String nameOrEmailOrPhone;
        public String password;
        public String verification;
    }

    class HttpResponse {

        public HttpResponse(Object body) {
            this.body = body;
        }

        /**
         * Held as Object, so toObject depends on its toString producing JSON text.
         */
        public Object body;

        public <A> A toObject(Class<A> classOfT) {
            // Converts the body to a string, parses it with Json.parse and maps the result onto
            // classOfT; a null body throws NullPointerException at toString.
            return Json.fromJson(Json.parse(body.toString()), classOfT);
        }




    }

}
