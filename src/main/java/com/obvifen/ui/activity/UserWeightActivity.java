/*
 * Lets the user enter a body weight as a whole number up to 200 and returns it to the calling
 * screen as a string. It reuses the name screen's layout, switching the field to numeric input and
 * relabelling the hint and unit text. Its input filter keeps only single-digit insertions and
 * refuses any edit that would push the value past 200. On save, empty input shows a toast. When
 * "userFlag" is "1", the parsed number goes through UserService and is returned only on success;
 * any other value returns "user_weight" straight away.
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
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

public class UserWeightActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "UserWeightActivity";
    /**
     * Named after the shared layout's field; here it holds the weight digits.
     */
    private EditText name;
    private TextView hintText;
    private ImageView deleteNameBtn;
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    /**
     * Kept as text: it is returned as a String extra and parsed to an int only for the server
     * request.
     */
    private String userWeight;
    String userFlag;

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.user_weight_tip);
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
        // Parsed only for the request, so "75" is sent as the number 75 while the result below
        // still carries the string "75".
        userService.updateWeight(Integer.valueOf(userWeight), new ResultCallback<HttpResponse>() {
            @Override
            public void onSuccess(HttpResponse httpResponse) {
                Log.d(TAG, "更新体重成功");
                Toast.makeText(UserWeightActivity.this, R.string.user_weight_update_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("user_weight", userWeight);
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onFailure(String errorMsg, Throwable throwable) {
                LogUtil.logEvent(UserWeightActivity.class, null, "updateHeight", "fail because of:" + errorMsg);
                Log.d(TAG, "更新体重失败");
                // The screen stays open on failure, so the value can be corrected or saved again.
                ToastUtils.showToast(UserWeightActivity.this, errorMsg + ",修改失败");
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
                userWeight = name.getText().toString();
                // Only emptiness is checked here; the digit and range rules are applied while
                // typing by the filter set in onCreate.
                if (!TextUtils.isEmpty(userWeight)) {
                    //如果请求地址是修改account，最后一步操作放在这里的保存按钮中，普通保存则忽略此次判断
                    if ("1".equals(userFlag)) {
                        updateAccount();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("user_weight", userWeight);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    ToastUtils.showToast(this, getString(R.string.user_weight_enter_toast));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name layout is reused, and the lines below adapt its field, hint and unit text for a
        // number.
        setContentView(R.layout.user_name_layout);
        initTitleBar();
        deleteNameBtn = (ImageView) findViewById(R.id.delete_name_btn);
        name = (EditText) findViewById(R.id.name);
        hintText = (TextView) findViewById(R.id.hint_text);
        deleteNameBtn.setOnClickListener(this);
        hintText.setText(R.string.user_weight_unit);
        Intent intent = getIntent();
        String weight = intent.getStringExtra("weight");
        userFlag = intent.getStringExtra("userFlag");
        // The numeric input type limits the keyboard, and the filter below still checks every
        // insertion.
        name.setInputType(InputType.TYPE_CLASS_NUMBER);
        name.setHint(R.string.user_weight_hint);
        name.setText(weight);
        // Places the cursor after the prefilled weight so typing continues at its end.
        name.setSelection(weight.length());

        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String str = source.toString().trim();
                // Deletions arrive with an empty source and skip the digit check, so removing text
                // is only checked against the limit.
                if (!TextUtils.isEmpty(str)) {
                    String specialStr = "[0-9]";
                    // The class matches exactly one character, so an insertion is kept only when
                    // it is a single digit such as "7".
                    if (!str.matches(specialStr)) {
                        Toast.makeText(UserWeightActivity.this, R.string.user_height_input_type_toast, Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                // The check is on the text as it would read after the change. For example, "20"
                // plus "5" gives 205, which is above 200 and refused, while "20" plus "0" gives
                // 200 and is kept.
                String totalStr = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length())).trim();
                // An empty total, as after clearing the field, is accepted because there is
                // nothing to parse.
                if (!TextUtils.isEmpty(totalStr)) {
                    if (Integer.valueOf(totalStr) > 200) {
                        Toast.makeText(UserWeightActivity.this, R.string.user_weight_max_toast, Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                // null keeps the edit as made, while the empty strings returned above cancel it.
                return null;
            }
        };
        // setFilters replaces the field's filter array, so this digit and limit check is the only
        // filter on the weight field.
        name.setFilters(new InputFilter[]{inputFilter});
    }
}
