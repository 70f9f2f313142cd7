/*
 * Shows a shop web page inside a WebView, with a back control that steps back through the page
 * history before closing the screen. onCreate asks UserService for app info and then configures
 * the WebView settings. The page is loaded only inside the success callback, and only when the
 * returned storeUrl is non-empty. The same callback installs a WebViewClient that keeps followed
 * links inside this WebView. onDestroy releases the WebView and nulls the field, which the
 * callback checks before loading.
 */
package com.obvifen.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.obvifen.R;
import com.obvifen.model.AppInfoModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;

public class ShopActivity extends BaseActivity{

    public static final String TAG = "ShopActivity";

    /**
     * Replaced by the server's storeUrl on success; this default value is never passed to loadUrl
     * in this class.
     */
    private String shopURL = "https://h5.youzan.com/v2/showcase/homepage?alias=exampleShop";
    private WebView wv;
    private ImageView back;

    private void getShopURL() {
        UserService service = new UserService(this);
        service.getAPPInfo(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String s, Throwable e) {
                LogUtil.logEvent(ShopActivity.class, null, "getShopURL", "fail because of:"+s);
                Log.e(TAG, "获取商店地址失败 " + s);
                e.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                // The response is mapped to AppInfoModel. With an empty or missing storeUrl, the
                // WebView is left without any page.
                AppInfoModel appInfoModel = (AppInfoModel) httpResponse.toObject(AppInfoModel.class);
                String storeUrl = appInfoModel.storeUrl;
                if(TextUtils.isEmpty(storeUrl)) {
                    Log.e(TAG, "!!!storeUrl is empty");
                } else {
                    shopURL = storeUrl;
                    Log.i(TAG, "商店地址：" + shopURL);
                    // wv is null after onDestroy, so a response that arrives once the screen is
                    // gone skips loading.
                    if(wv != null) {
                        if(!TextUtils.isEmpty(shopURL)) {
                            wv.loadUrl(shopURL);
                            wv.setWebViewClient(new WebViewClient(){
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ //api 21(included)
                                        wv.loadUrl(request.getUrl().toString());
                                    }else{
                                        wv.loadUrl(request.toString());
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void initWebView() {
        // Configures the same WebView the fetch callback later loads into. The cache mode is
        // chosen from the Wi-Fi state at setup time: LOAD_DEFAULT on Wi-Fi, otherwise cached
        // copies are used first even when expired.
        WebSettings webSettings = wv.getSettings();
        // JavaScript is enabled together with the DOM storage and database settings below, for the
        // shop page's scripts.
        webSettings.setJavaScriptEnabled(true);
        // 响应手机缩放
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 启用缩放
        webSettings.setSupportZoom(true);
        // 显示缩放按钮
        webSettings.setBuiltInZoomControls(true);
        // 隐藏缩放按钮
        webSettings.setDisplayZoomControls(false);

        // 启用或禁止WebView访问文件数据
        webSettings.setAllowFileAccess(true);
        // 支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 加载图片
        webSettings.setLoadsImagesAutomatically(true);

        // 设置默认的文本编码名称，以便在解码html页面时使用
        webSettings.setDefaultTextEncodingName("utf-8");
        // 网络设置
        if (NetworkUtils.isWifiConnected()) {
            // 默认缓存模式，由cache-control决定是否从网络加载
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // 缓存模式，如果有缓存（不看是否过期），则直接使用，否则从网络加载
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // 启用或禁止WebView中的 DOM 存储API
        webSettings.setDomStorageEnabled(true);
        // 数据库启用（html5）
        webSettings.setDatabaseEnabled(true);

        webSettings.setAppCacheEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        wv = findViewById(R.id.wv);
        back = findViewById(R.id.back);

        getShopURL();
        initWebView();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back control first walks the WebView history and closes the activity only
                // when there is no earlier page.
                if(wv.canGoBack()) {
                    wv.goBack();
                } else {
                    ShopActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy releases the WebView's resources. Nulling the field lets the pending fetch
        // callback see that the screen is gone.
        wv.destroy();
        wv = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rule; with no history left, super handles the key
        // as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
