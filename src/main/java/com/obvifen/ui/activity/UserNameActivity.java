/*
 * Lets the user edit a display name in a text field and hands it back to the calling screen.
 * onCreate fills the field from the "name" extra, caps input at six characters and drops single
 * punctuation keystrokes. The title-bar save button reads the field. When the "userFlag" extra is
 * "1", it first sends the name to the server through UserService and returns it only after
 * success; otherwise it returns it at once. The result carries the name under "user_name" with
 * RESULT_OK, while the back icon finishes without setting one.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

public class UserNameActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "UserNameActivity";
    private EditText name;
    private ImageView deleteNameBtn;
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    /**
     * Filled from the "userFlag" extra; only the exact value "1" makes saving go through the
     * server request in updateAccount.
     */
    String userFlag;
    /**
     * Captured from the field when save is pressed; the success callback reads this field rather
     * than the view.
     */
    private String userName;
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.name);
        iv_left.setOnClickListener(this);
        // The right icon is hidden so the text button showing the save label takes its place and
        // reaches onClick as R.id.tv_right.
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);

    }

    //更新用户显示名字
    private void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateUserName(userName, new ResultCallback<HttpResponse>() {
            @Override
            public void onSuccess(HttpResponse httpResponse) {
                Log.d(TAG, "更新用户名成功");
                Toast.makeText(UserNameActivity.this, R.string.user_name_update_success, Toast.LENGTH_SHORT).show();
                // Updates the user model held by the application so it matches the name the server
                // accepted.
                BaseApplication.getInstance().mUserModel.fullName = userName;
                Intent intent = new Intent();
                intent.putExtra("user_name", userName);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String errorMsg, Throwable throwable) {
                LogUtil.logEvent(UserNameActivity.class, null, "updateUserName", "fail because of:" + errorMsg);
                Log.d(TAG, "更新用户名失败");
                // The activity stays open on failure, so the user can edit the name and press save
                // again.
                com.obvifen.utils.ToastUtils.showToast(UserNameActivity.this, errorMsg + ",修改姓名失败");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

            case R.id.delete_name_btn:
                name.setText("");
                break;
            case R.id.tv_right:
                userName = name.getText().toString();
                // An empty field never leaves the screen; it falls through to the toast asking for
                // a name.
                if (!TextUtils.isEmpty(userName)) {
                    //如果请求地址是修改account，最后一步操作放在这里的保存按钮中，普通保存则忽略此次判断
                    if ("1".equals(userFlag)) {
                        updateAccount();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("user_name", userName);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    com.obvifen.utils.ToastUtils.showToast(this, getString(R.string.user_name_toast));
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);
        initTitleBar();
        deleteNameBtn = (ImageView) findViewById(R.id.delete_name_btn);
        name = (EditText) findViewById(R.id.name);
        deleteNameBtn.setOnClickListener(this);
        Intent intent = getIntent();
        String user_name = intent.getStringExtra("name");
        userFlag = intent.getStringExtra("userFlag");
        name.setText(user_name);
        // Places the cursor after the prefilled name so typing continues at its end.
        name.setSelection(user_name.length());

        // Filters run in array order, so the six-character cap is applied before the punctuation
        // check.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(6);
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String str = source.toString().trim();
                String specialStr = "[`~!@#_$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）— +|{}【】‘；：”“’。，、？]";
                // matches tests the whole trimmed insertion against one character of the class, so
                // a single typed "!" or "，" is dropped with a toast.
                if (str.matches(specialStr)) {
                    Toast.makeText(UserNameActivity.this, R.string.input_invalid, Toast.LENGTH_SHORT).show();
                    // An empty string discards the insertion, while the null returned below keeps
                    // it as typed.
                    return "";
                }
                return null;
            }
        };
        name.setFilters(new InputFilter[]{lengthFilter, inputFilter});

    }
}
