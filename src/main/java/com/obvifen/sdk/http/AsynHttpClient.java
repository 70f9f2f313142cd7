/*
 * Sends HTTP requests through one OkHttp client and delivers each result on the Android main
 * thread through ResultCallback. Each request method builds a Request, adding the stored device
 * token as an Authorization header when one is present and, in some methods, a fixed "code"
 * header, then enqueues it with a StringCallback or BinaryCallback. Those callbacks read the body
 * on OkHttp's worker thread and post the outcome to a main-looper Handler, where a 401 opens
 * LoginActivity and a 404 or 500 shows a toast. Several methods check connectivity first and, when
 * offline, show a toast and return without ever calling the callback.
 */
package com.obvifen.sdk.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.Json;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each instance, whether it is the shared one from defaultInstance or built directly, owns its own
 * OkHttpClient and Handler; only the static constants are shared.
 */
public class AsynHttpClient implements AsynClient {

    /**
     * Content types for the request bodies: JSON for PostJson, plain text for PostString, and
     * binary for PostBinary and PutBinary.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    public static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
    public static final MediaType MEDIA_TYPE_BINARY = MediaType.parse("application/binary");

    /**
     * Milliseconds, applied separately to the connect, write and read timeouts; no overall call
     * limit is set, so a whole request can take longer than 3000 ms.
     */
    public static final int CONNECTION_TIMEOUT = 3000;
    private OkHttpClient client;
    private Context mContext;

    /**
     * Public and not final, so assigning it changes the token header name for every instance at
     * once.
     */
    public static String HTTP_HEAD_AUTHORIZATION = "Authorization";


    /**
     * Keeps the application context rather than the caller's, so a long-lived client does not hold
     * an Activity; that context is later used for toasts, string resources, token lookup and
     * launching LoginActivity.
     */
    public AsynHttpClient(Context context) {
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * Volatile so that a thread reading the instance after another has set it sees a fully built
     * object.
     */
    private static volatile AsynHttpClient mInstance;

    /**
     * Creation happens inside a lock on the class, so concurrent first calls still build only one
     * client; on later calls the context argument is ignored.
     */
    public static AsynHttpClient defaultInstance(Context context) {
        synchronized (AsynHttpClient.class) {
            if (mInstance == null) {
                mInstance = new AsynHttpClient(context);
            }
        }
        return mInstance;
    }

    /**
     * OkHttp runs enqueue callbacks on its own threads, so every toast and every ResultCallback
     * call is posted through this main-looper Handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void init() {

        client = new OkHttpClient.Builder().connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

    }

    private String urlHandler(String url, Map<String, String> param) {
        StringBuilder builder = new StringBuilder(url);

        if (url.indexOf("?") < 1) {
            builder.append("?");
        }

        // No separator is needed before the first pair when this method just added the "?" or when
        // the URL already ends with one; otherwise the URL already has a query, so the first pair
        // needs "&".
        boolean first = url.indexOf("?") < 1 || url.endsWith("?");
        for (Map.Entry<String, String> entry : param.entrySet()) {
            // separate consecutive query parameters
            if (!first) {
                builder.append("&");
            }
            first = false;
            builder.append(entry.getKey()).append("=");
            // Only the value is URL-encoded; the key is appended exactly as given.
            builder.append(URLEncoder.encode(entry.getValue()));
        }

        return builder.toString();
    }

    /**
     * Uses the BaseApplication instance as the context, so that instance must exist before this
     * constructor runs.
     */
    public AsynHttpClient(String hostUrl) {
        this(BaseApplication.getInstance());
        this.hostUrl = hostUrl;
    }

    protected String hostUrl;


    /**
     * Tests the token with TextUtils.isEmpty, so a null or empty token sends no Authorization
     * header; both branches add the fixed "code" header.
     */
    @Override
    public void Get(String uri, ResultCallback<HttpResponse> callback) {
        Request request;
        // Offline, the request is dropped: a toast is posted to the main thread and the callback
        // is never called, so callers must not wait on it.
        if (!NetworkUtils.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (TextUtils.isEmpty(DeviceUtils.getToken(mContext))) {
            request = new Request.Builder()
                    .url(uri)
                    .addHeader("code", "200018")
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .addHeader("code", "200018")
                    .addHeader(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .build();
        }

        // Enqueue returns at once; StringCallback later delivers an HttpResponse wrapping the body
        // text, or a failure, on the main thread.
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Same offline handling as Get, but the request carries no token and no extra headers.
     */
    public void GetWithoutAuthority(String url, ResultCallback<HttpResponse> callback) {
        if (!NetworkUtils.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Unlike the single-argument Get, this one skips the connectivity check and the "code" header,
     * and adds Authorization whenever the token is non-null.
     */
    @Override
    public void Get(String uri, Map<String, String> params, ResultCallback<HttpResponse> callback) {
        Request request = null;
        uri = urlHandler(uri, params);

        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .build();
        }

        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Sends a DELETE with params encoded into the query string; there is no connectivity check
     * here, so offline failures arrive through StringCallback.onFailure.
     */
    @Override
    public void Delete(String uri, Map<String, String> param, ResultCallback<HttpResponse> callback) {
        Request request = null;

        uri = urlHandler(uri, param);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .delete()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .delete()
                    .build();
        }

        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Like the other Delete, but it checks connectivity first and, when offline, only shows a
     * toast without calling the callback.
     */
    @Override
    public void Delete(String uri, ResultCallback<HttpResponse> callback) {
        Request request = null;

        if (!NetworkUtils.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .delete()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .delete()
                    .build();
        }

        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * POSTs textBody as text/plain to the URL with requestParam added as a query string; no
     * connectivity check or "code" header.
     */
    @Override
    public void PostString(String uri, Map<String, String> requestParam, String textBody, ResultCallback<HttpResponse> callback) {
        Request request = null;
        uri = urlHandler(uri, requestParam);
        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, textBody);

        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .post(body)
                    .build();
        }

        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Same as the other PostString without query parameters; the URL is used as given.
     */
    @Override
    public void PostString(String uri, String textBody, ResultCallback<HttpResponse> callback) {
        Request request = null;

        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, textBody);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .post(body)
                    .build();
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Checks connectivity, then POSTs the JSON string with the fixed "code" header, plus
     * Authorization when the token is non-null; authenticate also sends its login body through
     * here.
     */
    @Override
    public void PostJson(String uri, String jsonBody, ResultCallback<HttpResponse> callback) {
        if (!NetworkUtils.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        Request request = null;
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonBody);

        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .addHeader("code", "200018")
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .addHeader("code", "200018")
                    .addHeader(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .post(body)
                    .build();
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Serializes the map to JSON with Gson, then picks the "code" header value by matching the URL
     * exactly against two endpoints; any other URL gets the same value as the string overload.
     */
    @Override
    public void PostJson(String url, Map<String, Object> param, ResultCallback<HttpResponse> callback) {
        if (!NetworkUtils.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // A fresh Gson per call; the map's values are serialized by their runtime types.
        String jsonBody = new Gson().toJson(param);

        Request request = null;
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonBody);

        // SMS code and registration verification requests carry a different "code" header
        if (url.equals("https://service.example/api/account/changePassword/sendSmsCode") || url.equals("https://service.example/api/account/register/verification")){
            if (DeviceUtils.getToken(mContext) == null) {
                request = new Request.Builder()
                        .url(url)
                        .addHeader("code", "tiao")
                        .post(body)
                        .build();
            } else {
                request = new Request.Builder()
                        .url(url)
                        .addHeader("code", "tiao")
                        .addHeader(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                        .post(body)
                        .build();
            }
        }else {
            if (DeviceUtils.getToken(mContext) == null) {
                request = new Request.Builder()
                        .url(url)
                        .addHeader("code", "200018")
                        .post(body)
                        .build();
            } else {
                request = new Request.Builder()
                        .url(url)
                        .addHeader("code", "200018")
                        .addHeader(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                        .post(body)
                        .build();
            }
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }


    /**
     * Adds requestParam to the query string and POSTs the JSON body with the fixed "code" header;
     * unlike the other overloads, it does no connectivity check.
     */
    @Override
    public void PostJson(String uri, Map<String, String> requestParam, String jsonBody, ResultCallback<HttpResponse> callback) {
        Request request = null;
        uri = urlHandler(uri, requestParam);

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonBody);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .addHeader("code", "200018")
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .addHeader("code", "200018")
                    .addHeader(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .post(body)
                    .build();
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * POSTs raw bytes as application/binary; the reply is still read as text and delivered as an
     * HttpResponse.
     */
    @Override
    public void PostBinary(String uri, byte[] data, ResultCallback<HttpResponse> callback) {
        Request request = null;
        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, data);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .post(body)
                    .build();
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Same as the other PostBinary, with requestParam first added to the URL as a query string.
     */
    @Override
    public void PostBinary(String uri, Map<String, String> requestParam, byte[] data, ResultCallback<HttpResponse> callback) {
        uri = urlHandler(uri, requestParam);
        Request request = null;
        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, data);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .post(body)
                    .build();
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Sends the bytes with PUT instead of POST; the reply is handled as text through
     * StringCallback.
     */
    @Override
    public void PutBinary(String url, byte[] data, ResultCallback<HttpResponse> callback) {
        Request request = null;
        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, data);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .put(body)
                    .build();
        }
        client.newCall(request).enqueue(new StringCallback(callback));
    }

    /**
     * Uses BinaryCallback, so on success the callback receives the raw body bytes instead of an
     * HttpResponse.
     */
    @Override
    public void GetBinary(String uri, ResultCallback<byte[]> callback) {
        if (!NetworkUtils.isNetworkConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        Request request = null;
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .build();
        }

        client.newCall(request).enqueue(new BinaryCallback(callback));
    }

    /**
     * Same as the other GetBinary, with param added to the query string, but with no connectivity
     * check.
     */
    @Override
    public void GetBinary(String uri, Map<String, String> param, ResultCallback<byte[]> callback) {
        Request request = null;
        uri = urlHandler(uri, param);
        if (DeviceUtils.getToken(mContext) == null) {
            request = new Request.Builder()
                    .url(uri)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri)
                    .header(HTTP_HEAD_AUTHORIZATION, DeviceUtils.getToken(mContext))
                    .build();
        }

        client.newCall(request).enqueue(new BinaryCallback(callback));
    }

    /**
     * Serializes loginModel with Json and sends it through PostJson(String, String, ...), so the
     * connectivity check, "code" header and any stored token all apply.
     */
    @Override
    public void authenticate(String url, LoginModel loginModel, ResultCallback<HttpResponse> callback) {

        String jsonBody = Json.toJson(loginModel).toString();
        PostJson(url, jsonBody, callback);

    }

    /**
     * Turns an OkHttp result for a text reply into a ResultCallback call on the main thread.
     */
    class StringCallback implements okhttp3.Callback {
        ResultCallback<HttpResponse> callback;

        public StringCallback(ResultCallback<HttpResponse> _callback) {
            this.callback = _callback;
        }

        /**
         * Runs for transport failures such as timeouts or refused connections; the caller gets the
         * localized request error text along with the original IOException.
         */
        @Override
        public void onFailure(Call call, IOException exception) {
            Log.d(AsynHttpClient.class.getSimpleName(), call.request().url() + " ResultCallback onFailure " + exception.getMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("faild========", "onFailure");
                    // A Throwable thrown by the caller's onFailure is caught and printed so it
                    // cannot crash the main thread.
                    try {
                        if (callback != null) {
                            Log.e(AsynHttpClient.class.getSimpleName(), "ResultCallback onFailure " + exception.getMessage());
                            callback.onFailure(mContext.getString(R.string.request_error_msg), exception);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            // The body is read here on the worker thread, because string() does blocking I/O and
            // the body can be read only once; the posted Runnable then uses this copy.
            final String body = response.body().string();
            // Success means a status from 200 to 299; other statuses reach the branches below with
            // the body already read.
            if (response.isSuccessful()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(AsynHttpClient.class.getSimpleName(), "Response success");

                        if (callback != null) {
                            callback.onSuccess(new HttpResponse(body));
                        }
                    }
                });
            } else {
                // Copied into a final local so the posted Runnable can use it after this method
                // returns.
                final int code = response.code();
                Log.d(AsynHttpClient.class.getSimpleName(), response.request().url() + " onResponse error code=" + code);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("faild========", "!isSuccessful");
                            Log.d("faild result========", body);
                            LogUtil.logEvent(AsynHttpClient.class, null, "Server response error " + code, "");
                            // Because of this branch, a 401 on any request opens LoginActivity;
                            // the callback then gets the status code as its message, e.g. "401".
                            if (code == 401) {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                                if (callback != null)
                                    callback.onFailure("" + code,new Throwable());
                            } else if (code == 500 || code == 404) {
                                // 404 and 500 show the generic error toast, and the callback's
                                // message names the code, e.g. "Server Exception error code 500".
                                Toast.makeText(mContext, R.string.request_error_msg, Toast.LENGTH_SHORT).show();
                                if (callback != null)
                                    callback.onFailure("Server Exception error code " + code, new Throwable());
                            }else {
                                // Any other non-2xx status, such as 400 or 403, passes the raw
                                // server body to the callback as the message, with no toast.
                                if (callback != null)
                                    callback.onFailure(body, new Throwable());
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                });
            }


        }
    }

    /**
     * Same flow as StringCallback, but the body is read as bytes, which are delivered unchanged on
     * success.
     */
    class BinaryCallback implements okhttp3.Callback {
        ResultCallback<byte[]> callback;

        public BinaryCallback(ResultCallback<byte[]> _callback) {
            this.callback = _callback;
        }

        @Override
        public void onFailure(Call call, IOException exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callback != null) {
                            Log.e(AsynHttpClient.class.getSimpleName(), "BinaryCallback onFailure " + exception.getMessage());
                            callback.onFailure(mContext.getString(R.string.request_error_msg), exception);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            // Reads the whole body into memory on the worker thread before posting, so large
            // downloads are held in full.
            final byte[] body = response.body().bytes();
            if (response.isSuccessful()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(AsynHttpClient.class.getSimpleName(), "Response success");

                        if (callback != null) {
                            callback.onSuccess(body);
                        }
                    }
                });
            } else {
                final int code = response.code();
                Log.d(AsynHttpClient.class.getSimpleName(), response.request().url() + " onResponse error code=" + code);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same status rules as StringCallback; for a 401 the message is the
                            // code followed by a fixed suffix.
                            if (code == 401) {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                // mContext is the application context, so a new task is required
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                                if (callback != null)
                                    callback.onFailure(code + "错误", new Throwable());
                            } else if (code == 500 || code == 404) {
                                Toast.makeText(mContext, R.string.request_error_msg, Toast.LENGTH_SHORT).show();
                                if (callback != null)
                                    callback.onFailure("Server Exception error code " + code, new Throwable());
                            } else {
                                // The error body bytes are turned into text with the platform
                                // default charset before being passed as the message.
                                if (callback != null)
                                    callback.onFailure(new String(body), new Throwable());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                });
            }


        }
    }


}
