/*
 * Lets the user pick male or female by tapping one of two rows, each showing a check mark when
 * chosen, and returns the choice to the caller. The choice lives in sexFlag: 0 until something is
 * picked, 1 for male, 2 for female. onCreate preselects a row when the "user_sex" extra equals the
 * localized male or female string. Saving with no choice shows a toast. With a choice, saving
 * either returns the flag directly or, when "userFlag" is "1", sends it through UserService first
 * and returns it only after the server reports success.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

public class UserSexActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "UserSexActivity";
    private ImageView boyCheckedImg, girlCheckedImg;
    private FrameLayout boyLayout, girlLayout;
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    /**
     * 0 means nothing chosen yet, and the save branch refuses to continue while it stays 0.
     */
    private int sexFlag;
    /**
     * Only the exact value "1" routes saving through the server request in updateAccount.
     */
    String userFlag;
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.modify_gender);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    /**
     * 更新账户信息
     */
    private void updateAccount() {
        UserService userService = new UserService(this);
        // The same code, 1 or 2, that is sent to the server is returned to the caller as an int
        // under "sex" on success.
        userService.updateGender(sexFlag, new ResultCallback<HttpResponse>() {
            @Override
            public void onSuccess(HttpResponse httpResponse) {
                Log.d(TAG, "更新性别成功");
                Toast.makeText(UserSexActivity.this, R.string.update_gender_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("sex", sexFlag);
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onFailure(String errorMsg, Throwable throwable) {
                LogUtil.logEvent(UserSexActivity.class, null, "updateGender", "fail because of:" + errorMsg);
                Log.d(TAG, "更新性别失败");
                // On failure the screen stays open with the selection intact, so save can be
                // pressed again.
                ToastUtils.showToast(UserSexActivity.this, errorMsg + ",修改性别失败");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.boy_layout:
                sexFlag = 1;
                // Showing one check and hiding the other keeps the marks in step with sexFlag, so
                // only the chosen row is marked.
                boyCheckedImg.setVisibility(View.VISIBLE);
                girlCheckedImg.setVisibility(View.GONE);
                break;

            case R.id.girl_layout:
                sexFlag = 2;
                girlCheckedImg.setVisibility(View.VISIBLE);
                boyCheckedImg.setVisibility(View.GONE);
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                // Guards against saving before any row was tapped or preselected from the extra.
                if (sexFlag != 0) {
                    //如果请求地址是修改account，最后一步操作放在这里的保存按钮中，普通保存则忽略此次判断
                    if ("1".equals(userFlag)) {
                        updateAccount();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("sex", sexFlag);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    ToastUtils.showToast(this, getString(R.string.select_gender_toast));
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_sex_layout);
        initTitleBar();
        boyCheckedImg = (ImageView) findViewById(R.id.boy_checked_img);
        girlCheckedImg = (ImageView) findViewById(R.id.girl_checked_img);
        boyLayout = (FrameLayout) findViewById(R.id.boy_layout);
        girlLayout = (FrameLayout) findViewById(R.id.girl_layout);
        boyLayout.setOnClickListener(this);
        girlLayout.setOnClickListener(this);
        Intent intent = getIntent();
        String userSex = intent.getStringExtra("user_sex");
        userFlag = intent.getStringExtra("userFlag");
        // Compared with the localized resource text, so the caller must pass that same text. Any
        // other value, including a missing extra, leaves sexFlag at 0, and save then asks for a
        // choice.
        if (getString(R.string.male).equals(userSex)) {
            sexFlag = 1;
            boyCheckedImg.setVisibility(View.VISIBLE);
            girlCheckedImg.setVisibility(View.GONE);
        } else if (getString(R.string.female).equals(userSex)) {
            sexFlag = 2;
            girlCheckedImg.setVisibility(View.VISIBLE);
            boyCheckedImg.setVisibility(View.GONE);
        }
    }
}
