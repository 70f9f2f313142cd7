/*
 * Login screen that takes an account and password, signs in through LoginService, stores the
 * returned token, deadline, account id and limits through DeviceUtils, then loads the user profile
 * and opens either UserMessageActivity or MainActivity. Two text watchers cap field lengths, strip
 * spaces from the password and update the shared empty flags that decide whether the login button
 * is clickable. A separate storage-permission flow uses the same REQUEST_CODE for the runtime
 * request and the settings screen, and both paths end in writeFile. A global layout listener
 * scrolls the root layout while the soft keyboard covers the password field.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EditTextHighlighter;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private final String TAG = "LoginActivity";
    private EditText et_login_user;
    private EditText et_login_pwd;
    private Button bt_login;
    private TextView forget_password_txt;//忘记密码
    private TextView register_account_txt;//注册账户
    /**
     * Set to 14 in onCreate; the login success callback declares its own local code, so that
     * callback never writes this field.
     */
    int code;
    private UserModel userModel;
    private ImageView iv_pwd_show_hide;//密码显隐
    private ImageView iv_del;//删除用户框内容
    ArrayList<UserModel> userList = new ArrayList<>();
    // 密码显隐
    private boolean isPWDShow = false;
    private LinearLayout ll_root;
    private ImageView iv_logo;
    private ScrollView sv;
    /**
     * Both empty flags start true, so the login button is only enabled after both watchers have
     * reported text.
     */
    private boolean isUserNameEmpty = true;//用户名输入框是否为空
    private boolean isPWDEmpty = true;//密码输入框是否为空

    /**
     * Account and password lengths are measured after trimming; the watchers cut longer input back
     * to these lengths.
     */
    private int NUMBER_MAX_LEN = 11;
    private int PWD_MAX_LEN = 12;
    /**
     * Shared by requestPermissions and the all-files settings intent, so
     * onRequestPermissionsResult and onActivityResult both match on this value.
     */
    private static final int REQUEST_CODE = 1024;

    //创建弹窗
    private void createDialog() {
        // Asks the user before any storage permission is requested; refusing only dismisses the
        // dialog.
        final CommonDialog confirmDialog = new CommonDialog(this, "提示", "为了使用应用的升级功能我们将申请开启存储权限", "同意", "拒绝");
        confirmDialog.show();
        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            //弹窗取消点击事件
            @Override
            public void doCancel() {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
            }

            //弹窗确认点击事件
            @Override
            @RequiresApi(api = Build.VERSION_CODES.R)
            public void doConfirm() {
                // API 30 and above needs the all-files access screen, API 23 to 29 needs runtime
                // read and write grants, and older versions go straight to writeFile.
                int version = Build.VERSION.SDK_INT;
                if (version >= 30) {
                    if (Environment.isExternalStorageManager()) {
                        writeFile();
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        // The result comes back in onActivityResult, which checks the grant again
                        // before writing.
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                } else if (version >= 23) {
                    if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        writeFile();
                    } else {
                        ActivityCompat.requestPermissions(LoginActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                    }
                } else {
                    writeFile();
                }
                // The dialog is dismissed on every branch, after the permission request or
                // settings screen has been started.
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void loadUser() {
        UserService userService = new UserService(LoginActivity.this);
        userService.getUserByAccountId(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                // The parsed profile is also stored in BaseApplication, so later screens read the
                // same instance.
                userModel = (UserModel) response.toObject(UserModel.class);
                BaseApplication.getInstance().setUserModel(userModel);

                boolean isVip = false;
                //判断用户是否为Vip
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(System.currentTimeMillis());    //获取当前时间
                        long 当前时间戳 = date.getTime();
                        // The pattern must match the server text exactly; any other layout throws
                        // ParseException, which is only printed.
                        Date parse = simpleDateFormat.parse(userModel.expirationTime);
                        long 到期时间戳 = parse.getTime();

                        if (到期时间戳 > 当前时间戳) {
                            isVip = true;
                            Log.d(TAG, "该用户为VIP，到期日为" + userModel.expirationTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                DeviceUtils.setVip(BaseApplication.getInstance(), isVip);
                DeviceUtils.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);

                Intent intent;
                // A profile with no full name is sent to UserMessageActivity with flag "2";
                // otherwise it goes to MainActivity. Both branches finish this screen so Back does
                // not return to login.
                if (TextUtils.isEmpty(userModel.fullName)) {//更新用户信息
                    intent = new Intent(LoginActivity.this, UserMessageActivity.class);
                    intent.putExtra("userModel", userModel);
                    intent.putExtra("userFlag", "2");
                    startActivity(intent);
                    finish();
                } else {//主页
                    intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(String errorEvent, Throwable t) {
                LogUtil.logEvent(LoginActivity.class, null, "getUser", "fail because of:" + errorEvent);
                Log.d(TAG, "getuser失败");
                // Undoes the logged-in flag set by the login callback just before loadUser, so a
                // failed profile load does not count as a login.
                DeviceUtils.setHasLogin(false, LoginActivity.this);
                ToastUtils.showToast(LoginActivity.this, errorEvent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        code = 14;
        // 软键盘监听
        final int minDistance = 100;// 最小距离
        Math.round(QMUIDisplayHelper.dp2px(this, minDistance));
        rootView = this.getWindow().getDecorView();// 获得根视图
        // Registered before init; the first layout pass runs after onCreate returns, when ll_root
        // and et_login_pwd are already assigned.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        init();
        // Baidu map SDK initialisation is done here with the application context, after the views
        // are set up.
        com.baidu.mapapi.SDKInitializer.initialize(getApplicationContext());

    }



    private void init() {
        ll_root = findViewById(R.id.ll_root);
        sv = findViewById(R.id.sv);

        et_login_user = findViewById(R.id.et_login_user);
        et_login_pwd = findViewById(R.id.et_login_pwd);
        bt_login = findViewById(R.id.bt_login);
        forget_password_txt = findViewById(R.id.forget_password_txt);
        register_account_txt = findViewById(R.id.register_account_txt);
        iv_pwd_show_hide = findViewById(R.id.iv_pwd_show_hide);
        iv_del = findViewById(R.id.iv_del);

        // 光标颜色
        et_login_user.setHighlightColor(getResources().getColor(R.color.gray_6));
        et_login_pwd.setHighlightColor(getResources().getColor(R.color.gray_6));

        // Both highlighters use the same gray as the cursor highlight above; 16 is passed through
        // to EditTextHighlighter unchanged.
        EditTextHighlighter phoneHighlighter = new EditTextHighlighter(et_login_user, getResources().getColor(R.color.gray_6), 16);
        EditTextHighlighter pwdHighlighter = new EditTextHighlighter(et_login_pwd, getResources().getColor(R.color.gray_6), 16);
        phoneHighlighter.apply();
        pwdHighlighter.apply();

        bt_login.setOnClickListener(this);
        forget_password_txt.setOnClickListener(this);
        register_account_txt.setOnClickListener(this);
        iv_pwd_show_hide.setOnClickListener(this);
        iv_del.setOnClickListener(this);

        // Auto login is switched off whenever this screen is created.
        DeviceUtils.setAutoLogin(this, false);//关闭自动登录

        // 获取帐号文本框和密码文本框内容变化
        et_login_user.addTextChangedListener(new PhoneEditChangedListener());
        et_login_pwd.addTextChangedListener(new PWDEditChangedListener());

        // The watchers are attached before this setText, so a restored account fires
        // PhoneEditChangedListener, which shows the clear icon and marks the account as non-empty.
        String accountName = DeviceUtils.getSavedAccount();
        if (!TextUtils.isEmpty(accountName)) {
            et_login_user.setText(accountName);
            // Puts the cursor after the restored account.
            et_login_user.setSelection(accountName.length());
        }
        InputFilter blankfilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // An empty source, as produced by a deletion, is answered with an empty string;
                // any other input is accepted as typed by returning null.
                if (TextUtils.isEmpty(source.toString())) {
                    return "";
                } else {
                    return null;
                }
            }
        };
        // setFilters replaces every filter already on the field, so only this filter applies to
        // the password.
        et_login_pwd.setFilters(new InputFilter[]{blankfilter});
    }

    String user;
    private void login() {
        user = et_login_user.getText().toString();
        String password = et_login_pwd.getText().toString();
        Log.d("loginservice====", user);

        // The button is usually unclickable in this state, but the check is repeated here because
        // login reads the fields directly.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            Log.e(TAG, "Account or password is empty");
            return;
        }

        // The account is saved before the network check, so it is restored on the next visit even
        // when the login never reaches the server.
        DeviceUtils.saveAccount(user);

        // 网络错误
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.createLoadingDialog(LoginActivity.this, getString(R.string.logining));
        LoginService loginService = new LoginService(LoginActivity.this);
        loginService.login(user, password, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "登录成功");
                LoginResultModel model = (LoginResultModel) response.toObject(LoginResultModel.class);
                long expired = model.expired;
                // The server gives a lifetime in seconds; it becomes an absolute deadline in
                // milliseconds, e.g. 7200 gives now plus 7,200,000 ms.
                expired = (new Date()).getTime() + expired * 1000;
                long accountIdL = model.accountId;
                String token = model.token;
                int limitUserNum = model.limitUserNum;
                // 把失效时间保存
                DeviceUtils.setTokenDeadline(LoginActivity.this, expired);
                DeviceUtils.setToken(LoginActivity.this, token);
                String accountId = String.valueOf(accountIdL);
                DeviceUtils.setAccountId(LoginActivity.this, accountId);
                // Local variable that hides the activity field of the same name.
                int code = model.code;

                DeviceUtils.setCode(LoginActivity.this, String.valueOf(code));
                DeviceUtils.setLimitUserNum(LoginActivity.this, limitUserNum);
                LoadingDialog.hideLoadingDialog();
                // Marked as logged in before the profile is fetched; loadUser clears this flag
                // again if that fetch fails.
                DeviceUtils.setHasLogin(true, LoginActivity.this);
                loadUser();
                Log.i(TAG, limitUserNum+",limitUserNum="+DeviceUtils.getLimitUserNum(LoginActivity.this));
            }
            //返回错误信息 显示
            @Override
            public void onFailure(String errorEvent, Throwable t) {
                LogUtil.logEvent(LoginActivity.class, null, "login", "fail because of:" + errorEvent);
                t.printStackTrace();
                ToastUtils.showToast(LoginActivity.this, errorEvent);
                // The loading dialog is closed on failure as well as on success, so the screen
                // stays usable for a retry.
                LoadingDialog.hideLoadingDialog();
            }

        });
    }

    /**
     * 检查存储权限，没有则弹窗申请
     */
    private void showPerMissionDialog() {
        // isHasSdCardPermission comes from the base class; with permission already granted the
        // dialog is skipped and writeFile runs at once.
        if (!isHasSdCardPermission()) { //判断读写权限
            createDialog();
        } else {//有存储权限/打开了存储权限
            writeFile();//文件写入开启
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                this.login();
                break;
            case R.id.forget_password_txt://忘记密码
                startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
                break;
            case R.id.register_account_txt://跳转注册
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(i);
                // Registration replaces this screen, while forgot password keeps it on the back
                // stack.
                finish();
                break;
            case R.id.iv_pwd_show_hide:// 密码显隐
                if (isPWDShow) {
                    // 文本隐藏
                    et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
                    isPWDShow = false;
                } else {
                    // 文本可见
                    et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
                    isPWDShow = true;
                }
                // Moves the cursor to the end of the password after switching between masked and
                // plain text.
                et_login_pwd.setSelection(et_login_pwd.getText().length());
                break;
            case R.id.iv_del:
                et_login_user.setText("");
                break;
        }
    }

    /**
     * 监听手机号文本框内容变化
     */
    class PhoneEditChangedListener implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit; if the trimmed text is longer than 11 it is cut to 11, e.g. a
            // 13-digit paste keeps its first 11 digits.
            String editable = et_login_user.getText().toString().trim();
            if (editable.length() > NUMBER_MAX_LEN) {
                ToastUtils.showLongToast(LoginActivity.this, getString(R.string.input_too_much));
                editable = editable.substring(0, NUMBER_MAX_LEN);
                // setText re-enters this watcher, but the new text is within the limit, so the
                // second pass changes nothing.
                et_login_user.setText(editable);
                et_login_user.setSelection(editable.length());
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            // Keeps isUserNameEmpty and the clear icon in step with the field, then recomputes the
            // button state.
            if (!TextUtils.isEmpty(et_login_user.getText().toString())) {
                isUserNameEmpty = false;
                iv_del.setVisibility(View.VISIBLE);
            } else {
                isUserNameEmpty = true;
                iv_del.setVisibility(View.GONE);
            }
            updateLoginButtonBg();
        }
    }

    /**
     * 监听密码文本框内容变化
     */
    class PWDEditChangedListener implements TextWatcher {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same truncation as the account field, at 12 characters.
            String editable = et_login_pwd.getText().toString().trim();
            if (editable.length() > PWD_MAX_LEN) {
                ToastUtils.showLongToast(LoginActivity.this, getString(R.string.input_too_much));
                editable = editable.substring(0, PWD_MAX_LEN);
                et_login_pwd.setText(editable);
                et_login_pwd.setSelection(editable.length());
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // 去掉密码中的空格
            if (s.toString().contains(" ")) {
                String[] str = s.toString().split(" ");
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < str.length; i++) {
                    sb.append(str[i]);
                }
                et_login_pwd.setText(sb.toString());
                et_login_pwd.setSelection(sb.toString().length());
            }
            // Read from the field rather than s, because the space removal above may have replaced
            // the text.
            if (TextUtils.isEmpty(et_login_pwd.getText().toString())) {
                isPWDEmpty = true;
            } else {
                isPWDEmpty = false;
            }
            updateLoginButtonBg();
        }
    }

    /**
     * 动态更新登录按钮背景
     */
    private void updateLoginButtonBg() {
        // The button is enabled only when both flags are false; the background switches between
        // the plain and selector drawables to match.
        if (isUserNameEmpty || isPWDEmpty) {
            bt_login.setClickable(false);
            bt_login.setBackgroundResource(R.drawable.bt_normal);
        } else {
            bt_login.setClickable(true);
            bt_login.setBackgroundResource(R.drawable.bt_login_selector);
        }
    }

    /**
     * 写入文件SD卡
     */
    private void writeFile() {
        // Directory creation comes before the update check; both methods come from the base class.
        createDir();//生成目录
        checkAppForUpdate();//检查版本并更新
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param str
     * @return
     */
    byte[] change(String str) {
        // Reads two hex digits per byte, e.g. "0aff" gives {10, -1}; an odd trailing digit is
        // ignored and a non-hex pair throws NumberFormatException.
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            int data = Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16) & 0xff;
            buffer[i] = (byte) data;
        }
        return buffer;
    }

    /**
     * 请求手机权限
     * 当应用程序从系统接收到权限请求回复时，将会调用此方法
     *
     * @param requestCode  我们提供的请求码
     * @param permissions  请求的权限
     * @param grantResults PERMISSION_GRANTED 或 PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE:
                // 权限已被授予
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    writeFile();
                } else {
                    ToastUtils.showToast(this, "存储权限获取失败");
                }
                break;
        }
    }


    //Android 11 所有文件访问权限设置返回--写文件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            // Only the API 30 path starts the settings screen with this code, so lower versions do
            // nothing here.
            if (Build.VERSION.SDK_INT >= 30) {
                if (Environment.isExternalStorageManager()) {
                    //已开启存储权限，手动写文件
                    writeFile();
                } else {//没有打开存储权限
                    ToastUtils.showToast(this, "存储权限获取失败");
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a loading dialog that may still be showing if the screen is destroyed while a
        // request is running.
        LoadingDialog.hideLoadingDialog();
    }

     /* 键盘监听 */

    /**
     * 根视图；在activity中指 decorView
     */
    private View rootView;

    @Override
    public void onGlobalLayout() {
        // 获取当前根视图在屏幕上显示的大小
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        // The full root height minus the visible frame height is the part covered by the keyboard
        // or system bars.
        int heightDiff = rootView.getRootView().getHeight() - r.height();
        final int minDistance = 100;
        // A gap larger than 100 dp counts as an open keyboard; smaller gaps such as the system
        // bars do not.
        boolean isShow = heightDiff > Math.round(QMUIDisplayHelper.dp2px(this, minDistance)); // 说明键盘已经弹出

        if (isShow) {//说明键盘弹出
            int[] loc = new int[2];
            et_login_pwd.getLocationOnScreen(loc);
            // Distance by which the bottom of the password field sits below the visible area, e.g.
            // field top 1500, height 120, visible bottom 1400 gives 220, so ll_root scrolls up by
            // 220.
            int y = loc[1] - r.bottom + et_login_pwd.getHeight();
            if (y > 0) {
                ll_root.scrollTo(0, y);
            }

        } else {
            // Called on every layout pass, so closing the keyboard puts the layout back to its
            // original position.
            ll_root.scrollTo(0, 0);
        }
    }
}
