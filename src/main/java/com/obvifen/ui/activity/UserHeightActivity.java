/*
 * Edits the user's height in one numeric text field and returns it to the caller. An input filter
 * accepts only single-digit insertions and rejects any edit that would make the whole value exceed
 * 250. Saving with an empty field shows a toast. When the string extra "userFlag" is "1", the
 * value is first sent through UserService.updateHeight, and the screen closes only on success.
 * Otherwise the text is returned at once as the "user_height" extra with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

public class UserHeightActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "UserHeightActivity";
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private ImageView deleteNameBtn; //删除文字的控件
    private EditText name; //身高输入框
    private TextView hintText;
    /**
     * Filled from the field on save and read by updateAccount and its success callback; it holds
     * the raw text, not a number.
     */
    private String userHeight;
    /**
     * "1" means the height is uploaded before returning; any other value, including null, returns
     * it directly.
     */
    String userFlag;
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);

        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.user_height_tip);

        iv_left.setOnClickListener(this);

        // 不显示右按钮
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);

    }



    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);

        initTitleBar();

        deleteNameBtn = (ImageView) findViewById(R.id.delete_name_btn);
        name = (EditText) findViewById(R.id.name);
        hintText = (TextView) findViewById(R.id.hint_text);
        deleteNameBtn.setOnClickListener(this);
        hintText.setText(R.string.user_height_unit);
        //首先拿到传递过来的数据
        Intent intent = getIntent();
        // The caller must pass a "height" string extra, since height.length() is called on it
        // below without a null check.
        String height = intent.getStringExtra("height");
        userFlag = intent.getStringExtra("userFlag");
        name.setInputType(InputType.TYPE_CLASS_NUMBER);
        name.setHint(R.string.user_height_hint);
        // setText runs before setFilters, so the passed-in value is not checked against the limit
        // below.
        name.setText(height);
        name.setSelection(height.length());

        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String inputText = source.toString().trim();
                // source is the text being inserted, so pasting "12" in one step is refused
                // because the pattern matches one character. A deletion has an empty source and
                // passes on to the range check.
                if (!TextUtils.isEmpty(inputText) && !inputText.matches("[0-9]")) {
                    Toast.makeText(UserHeightActivity.this, R.string.user_height_input_type_toast, Toast.LENGTH_SHORT).show();
                    return "";
                }
                // The new value is the old text with the digit put in at the cursor. For
                // example "25" plus "1" gives 251, which is over 250 and rejected, while "25" plus
                // "0" gives 250 and is kept.
                String text = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length())).trim();
                // Only digits can reach here, so Integer.valueOf parses the would-be value; after
                // a deletion that value is the remaining text.
                if (!TextUtils.isEmpty(text) && Integer.valueOf(text) > 250) {
                    Toast.makeText(UserHeightActivity.this,R.string.user_height_max_toast,Toast.LENGTH_SHORT).show();
                    return "";
                }
                return null;
            }
        };
        name.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * 更新账户信息
     */
    private void updateAccount() {
        // Requires userHeight to be a non-empty string of digits, because Integer.valueOf throws
        // NumberFormatException on anything else; onClick checks for empty before calling.
        LogUtil.logEvent(UserHeightActivity.class, null, "updateHeight", "begin");
        UserService userService = new UserService(this);
        userService.updateHeight(Integer.valueOf(userHeight), new ResultCallback<AsynClient.HttpResponse>() {
            // On failure the screen stays open with the entered text, so the user can save again.
            @Override public void onFailure(String info, Throwable error) {
                LogUtil.logEvent(UserHeightActivity.class, null, "updateHeight",
                        "fail because of:" + info);
                Log.d(TAG, "更新身高失败");
                ToastUtils.showToast(UserHeightActivity.this, info + ",修改失败");
            }

            @Override public void onSuccess(AsynClient.HttpResponse response) {
                LogUtil.logEvent(UserHeightActivity.class, null, "updateHeight",
                        "success");
                Log.d(TAG, "更新身高成功");
                Toast.makeText(UserHeightActivity.this, R.string.user_height_update_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // Sends back the same string form as the non-upload branch in onClick, so the
                // caller reads the result the same way either way.
                intent.putExtra("user_height", userHeight);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.delete_name_btn:
                // Clearing passes through the filter as a deletion with an empty result, so it is
                // always accepted.
                name.setText("");
                break;
            case R.id.tv_right:
                //修改数据
                userHeight = name.getText().toString();
                // Only emptiness is checked here; a value such as "0" is accepted.
                if (TextUtils.isEmpty(userHeight)) {
                    ToastUtils.showToast(this,getString(R.string.user_height_enter_toast));
                    return;
                }
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("user_height", userHeight);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}
