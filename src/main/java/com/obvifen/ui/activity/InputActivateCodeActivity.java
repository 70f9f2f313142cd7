/*
 * Sends a service activation code typed by the user and, if the server accepts it, stores the
 * returned token, refreshes the user record and opens the result screen with the expiry time.
 * sendNumber posts the code and parses the JSON reply. On success it calls loadUser, whose
 * callback saves the user model, sets the VIP flag by comparing the expiry with the current time,
 * and stores the user limit. A rejected code shows the server's message. A request failure closes
 * the screen.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入序列号界面
 */
public class InputActivateCodeActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = InputActivateCodeActivity.class.getSimpleName();

    private EditText et_code;
    private Button bt_ok;
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_activate_code);
        initTitleBar();
        et_code = (EditText) findViewById(R.id.et_code);
        bt_ok = (Button) findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(this);
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.activate_service);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }


    private void sendNumber() {
        final String code;
        code = et_code.getText().toString();
         // An empty code is rejected locally with a toast and no request is sent.
         if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.activate_service_input_empty_toast, Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG,"输入的序列号长度为：" + code.length());
            UserService userService=new UserService(this);
            userService.postActiviteInfo(code, new ResultCallback<AsynClient.HttpResponse>() {
                @Override
                public void onSuccess(AsynClient.HttpResponse data) {
                    // The response body is parsed as a JSON object with "success" and, depending
                    // on it, "expirationTime" and "token" or "message".
                    String token=data.body.toString();
                    try {
                        JSONObject jsonObject=new JSONObject(token);
                        boolean success = jsonObject.getBoolean("success");
                        // The token is saved before loadUser is called, and the expiry string from
                        // this reply is passed to ActivateResultActivity.
                        if (success){
                            String expirationTime = jsonObject.getString("expirationTime");
                            Log.d(TAG,"激活码有效期--" + expirationTime);
                            String tokenValue  = jsonObject.getString("token");
                            DeviceUtils.setToken(InputActivateCodeActivity.this, tokenValue);
                            loadUser();
                            Intent intent = new Intent(InputActivateCodeActivity.this, ActivateResultActivity.class);
                            intent.putExtra("expirationTime",expirationTime);
                            startActivity(intent);
                            finish();
                        }else if (!success){
                            String message = jsonObject.getString("message");
                            ToastUtils.show(InputActivateCodeActivity.this,message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String msg, Throwable e) {
                    // A failed request closes the screen without any message to the user.
                    finish();
                }
            });
        }
    }

    /**
     * Fetches the current user and stores it in BaseApplication. It then updates the VIP flag and
     * the user limit in DeviceUtils. Failures are ignored.
     */
    private void loadUser() {
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.getUserByAccountId(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(final AsynClient.HttpResponse data) {
                UserModel userModel = (UserModel) data.toObject(UserModel.class);
                BaseApplication.getInstance().setUserModel(userModel);
                // With no expiry time the VIP flag is left as it was, but limitUserNum is still
                // stored below.
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        // The expiry must match this pattern and is read in the device's default
                        // time zone; any other format raises ParseException.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        long endTimeByUnix = formatter.parse(userModel.expirationTime).getTime();
                        long startTimeByUnix = curDate.getTime();
                        // The comparison is strict, so an expiry equal to the current millisecond
                        // counts as not active.
                        if (endTimeByUnix > startTimeByUnix) {//查看服务是否到期，现在的日期早于到期日为激活，否则未激活
                            DeviceUtils.setVip(InputActivateCodeActivity.this, true);
                            Log.d(ActivateResultActivity.class.getSimpleName(),"激活成功，到期日为" + userModel.expirationTime);
                        } else {
                            DeviceUtils.setVip(InputActivateCodeActivity.this, false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whatever happened with the expiry check, so the limit is refreshed even
                // when the VIP state is not.
                DeviceUtils.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);
            }

            @Override
            public void onFailure(String msg, Throwable e) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Back opens StepStoneActivity explicitly instead of only closing this screen.
                Intent intent = new Intent(this, StepStoneActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.bt_ok:
                sendNumber();
                break;
        }
    }


}
