/*
 * Launch screen that decides which screen the app opens. On first launch it shows a privacy
 * dialog, and accepting it opens WelcomeActivity. On any other launch, after 2000 ms it requests
 * the ECG signature and routes to MainActivity or LoginActivity, reloading the user first when the
 * token is valid and a network is available. A message due after 10000 ms opens LoginActivity if
 * this screen is still in front. onStop removes that message and finishes the activity, and the
 * screen also checks the display resolution and logs any URI sent by another app.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppStartActivity extends BaseActivity {
    private UserModel userModel;
    /**
     * Created only on non-first launches; it carries both the 10000 ms fallback and the 2000 ms
     * routing runnable, which is why cleanup checks it for null.
     */
    private MyHandler mHandler;

    //界面不可见时不跳转到登录页面
    private boolean isShow = true;
    private final String TAG = "AppStartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this activity is not the root of its task, it closes at once, except on first launch,
        // when it continues on to the privacy dialog.
        if (!isTaskRoot()) {
            if (DeviceUtils.isFirstLaunch(BaseApplication.getInstance())) {

            } else {
                Log.i(TAG, "TO isTaskRoot");
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_appstart);
        Log.i(TAG, "CREATE");

        getResulotion();
        DeviceUtils.setAppStarted(BaseApplication.getInstance(), true);
        getAppInfo();

        if (DeviceUtils.isFirstLaunch(BaseApplication.getInstance())) {
            showDialog();
        } else {
            createDir();
            mHandler = new MyHandler(this);
            // Message 1 is the fallback handled in handleMessage; onStop removes it as soon as
            // routing has opened another screen.
            mHandler.sendEmptyMessageDelayed(1, 10000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getEcgSign();
                    if (DeviceUtils.isFirstLaunch(BaseApplication.getInstance())) {
                        DeviceUtils.setFirstLaunch(BaseApplication.getInstance(), false);
                        Intent intent = new Intent(AppStartActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                        Log.i(TAG, "TO WelCome Handler");
                    } else {
                        long deadlineTime = DeviceUtils.getTokenDeadline(BaseApplication.getInstance());
                        long currentTime = new Date().getTime();
                        Log.d(TAG, "deadlineTime======" + deadlineTime + "currentTime=====" + currentTime);
                        Log.d(TAG, "HasLogin=" + DeviceUtils.isLoggedIn(BaseApplication.getInstance()));
                        // Routes to MainActivity only when logged in and the stored deadline lies
                        // strictly ahead of now; a deadline equal to the current time sends the
                        // user to login.
                        if (DeviceUtils.isLoggedIn(BaseApplication.getInstance()) && currentTime < deadlineTime) {//已登录且未到截止时间
                            // Offline, the stored login state is trusted and MainActivity opens
                            // without refreshing the user; online, loadUser decides between main
                            // and login.
                            if (NetworkUtils.isNetworkAvailable()) {
                                loadUser();
                            } else {
                                Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
                                startActivity(intent);
                                Log.i(TAG, "TO Main Handler");
                            }
                        } else {
                            Log.i(TAG, "TO Login");
                            Intent intent = new Intent(AppStartActivity.this, LoginActivity.class);
                            startActivity(intent);
                            Log.i(TAG, "TO Login Handler");
                        }
                    }
                }
            }, 2000);
        }

        // 取出来自第三方程序的请求参数
        Uri uri = getIntent().getData();
        if (uri != null) {
            String schme = uri.getScheme();
            String host = uri.getHost();
            String src = uri.getQueryParameter("src");

            String interactUri = schme + "://" + host + "/src=" + src;
            LogUtil.logEvent(getClass(), null, "ThirdPartyAppCall", "para=" + src);
            Log.w(TAG, "ThirdPartyAppCall:" + interactUri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the routing and the fallback from opening a screen after the activity is destroyed.
        if (null != mHandler)
            mHandler.removeCallbacksAndMessages(null);
    }

    //分辨率过低时提示并退出
    private void getResulotion() {
        // getRealMetrics includes the system bars, so the full panel size is checked: 540x960
        // passes, while 539x960 or 540x959 triggers the dialog.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (width < 540 || height < 960) {
            OneButtonDialog dialog = new OneButtonDialog(this, getString(R.string.remind),
                    getString(R.string.low_resolution), getString(R.string.I_know));
            dialog.show();
            // doConfirm ends the whole process with System.exit(1) rather than just finishing this
            // activity.
            dialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    System.exit(1);
                }
            });
        }
    }

    //第一次启动的提示框
    private void showDialog() {
        // The dialog ignores back presses and outside touches, forcing a choice. Cancel finishes
        // without clearing the first-launch flag, so the dialog returns on the next start; agree
        // clears it and opens WelcomeActivity.
        final Dialog mDialog = new Dialog(this, R.style.Teldialog);
        mDialog.setContentView(R.layout.first_dialog);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        TextView tv_content = (TextView) mDialog.findViewById(R.id.tv_content);

        SpannableStringBuilder style = new SpannableStringBuilder();
        String s = "请您务必审慎阅读、充分理解“用户隐私协议”各条款，包括但不限于：为了向您提供交易相关基本功能，我们会收集、使用必要的信息。你可阅读《用户隐私协议》了解详细信息。如您同意，请点击“同意”接受我们的服务。";
        style.append(s);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AppStartActivity.this, UserAgreemetActivity.class);
                intent.putExtra("flag", 13);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.register_bottom_text_color));
                ds.setUnderlineText(false);
            }
        }, 65, 73, 0);
        // LinkMovementMethod lets the ClickableSpan, which opens the agreement screen with flag
        // 13, receive taps; the transparent highlight hides the pressed background.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(style, TextView.BufferType.SPANNABLE);
        tv_content.setHighlightColor(ContextCompat.getColor(this, R.color.trans));
        mDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });

        mDialog.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                DeviceUtils.setFirstLaunch(BaseApplication.getInstance(), false);
                Intent intent = new Intent(AppStartActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity alive; a
     * message arriving after it has been collected is dropped.
     */
    private class MyHandler extends Handler {
        private WeakReference<AppStartActivity> ref;

        public MyHandler(Activity act) {
            ref = new WeakReference<AppStartActivity>((AppStartActivity) act);
        }

        @Override
        public void handleMessage(Message msg) {
            final AppStartActivity activity = ref.get();
            super.handleMessage(msg);
            if (activity != null)
                activity.handleMessage(msg);
        }
    }

    private void handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                // isShow is false after onPause, so the fallback does nothing while another screen
                // covers this one.
                if (isShow) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
        }

    }

    //获取ecg签名
    private void getEcgSign() {
        EcgDataService ecgDataService = new EcgDataService(this);
        ecgDataService.getEcgSign(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                String sign = response.body.toString();
                DeviceUtils.setEcgSign(BaseApplication.getInstance(), sign);
                Log.e("getEcgSign  onSuccess", sign);
            }

            @Override
            public void onFailure(String error, Throwable e) {
                LogUtil.logEvent(getClass(), null, "getEcgSign", "fail because of:" + error);
            }
        });
    }

    //是否为vip会员，会员到期时间，子账号最大数
    private void loadUser() {
        UserService userService = new UserService(this);
        userService.getUserByAccountId(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                userModel = response.toObject(UserModel.class);
                BaseApplication.getInstance().setUserModel(userModel);
                boolean isVIP = false;
                // Counts as VIP only when expirationTime parses as "yyyy-MM-dd HH:mm:ss" and lies
                // after now; an empty, past or unparseable value leaves isVIP false, and the
                // stored flag is rewritten either way.
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                        Date curDate = new Date(System.currentTimeMillis());
                        Date date = df.parse(userModel.expirationTime);
                        if (date.getTime() > curDate.getTime()) {
                            isVIP = true;
                            Log.d(TAG, "该用户为VIP，到期日为" + userModel.expirationTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                DeviceUtils.setVip(BaseApplication.getInstance(), isVIP);
                DeviceUtils.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);
                Log.i(TAG, "Sport isEmpty=" + TextUtils.isEmpty(userModel.sport) + " " + userModel.limitUserNum);
                Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
                startActivity(intent);
                Log.i(TAG, "TO Main getUser");
            }

            @Override
            public void onFailure(String error, Throwable e) {
                LogUtil.logEvent(getClass(), null, "getUser", "fail because of:" + error);
                Log.d(TAG, "getuser失败");
                // Any failure to load the user sends them to login, even though the stored token
                // was still valid.
                Intent intent = new Intent(AppStartActivity.this, LoginActivity.class);
                startActivity(intent);
                Log.i(TAG, "TO Login getUser Fail");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        //首次启动时不结束界面
        if (DeviceUtils.isFirstLaunch(BaseApplication.getInstance()))
            return;
        // Once another screen is showing, the fallback is dropped and the launch screen closes, so
        // going back does not return here.
        if (null != mHandler)
            mHandler.removeMessages(1);
        finish();
    }
}
