/*
 * Shows a web page in a WebView under a title bar, using the title and address passed as the
 * "name" and "URL" intent extras. onCreate reads both extras and finds the WebView before calling
 * initTitleBar and then initWebView, so the title and the load use those values. The title bar's
 * left button and the hardware back key both step back through the WebView's history first, and
 * they leave the screen only when there is none. onDestroy detaches the WebView and tears it down.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.NetworkUtils;

/**
 * 异常报主页面
 */
public class AbnormalActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Found in onCreate and set back to null at the end of onDestroy.
     */
    private WebView wv;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private String url;
    private String title;

    //初始化头视图
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        // title is read from the "name" extra in onCreate, which runs before this method.
        tv_title_name.setText(title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    //初始化WebView
    private void initWebView() {
        WebSettings webSettings = wv.getSettings();
        //如果访问的页面中要与Javascript交互，则webView必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        //将图片调整到适合webview的大小
        webSettings.setUseWideViewPort(true);
        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);

        //缩放操作
        webSettings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件

        webSettings.setAllowFileAccess(true); //允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式

        // The cache mode is chosen once, from the network state at setup time. With a connection,
        // cache-control headers decide. Without one, cached copies are used even when stale.
        if (NetworkUtils.isNetworkAvailable()) {
            //根据cache-control决定是否从网络上取数据。
            webSettings.setCacheMode(webSettings.LOAD_DEFAULT);
        } else {
            //没网，则优先使用本地缓存
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        //开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);//启用数据库
        webSettings.setAppCacheEnabled(true);//启用缓存

        wv.loadUrl(url);

         //如果不设置WebViewClient，请求会跳转系统浏览器
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                // Each link is loaded into this same WebView, and returning true marks it as
                // handled. History therefore grows, and both back handlers can walk through it.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Goes back one page while the WebView has history. Only on the first page does it
            // close the activity.
            case R.id.iv_left:
                if (wv.canGoBack()) {//返回上一页面
                    wv.goBack();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abnormal);
        wv = (WebView) findViewById(R.id.wv);
        title = getIntent().getStringExtra("name");
        url = getIntent().getStringExtra("URL");

        initTitleBar();
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is taken out of its parent before destroy(). The calls after that stop
        // loading, turn off JavaScript and clear history and content, and then the field drops the
        // reference.
        if (wv != null) {
            ViewParent wp = wv.getParent();
            if (wp != null) {
                ((ViewGroup) wp).removeView(wv);
            }

            wv.stopLoading();
            wv.getSettings().setJavaScriptEnabled(false);
            wv.clearHistory();
            wv.clearView();
            wv.removeAllViews();
            wv.destroy();
            wv = null;
        }
    }


    //点击返回上一页面而不是退出浏览器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while there is history. Any other key, or back on the first page,
        // falls through to the default handling, which closes the activity on back.
        if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
