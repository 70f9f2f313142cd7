/*
 * Lets the user send written feedback with a contact field, which is pre-filled with the account's
 * phone number when the launching intent carries a UserModel. Tapping submit checks the content,
 * builds a JSON body with the device's account id, content and contact, and posts it
 * asynchronously. A loading dialog covers the request. Success closes the screen; failure leaves
 * it open with the text intact so the user can try again.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈：填写内容和联系方式（默认为账号手机号）后提交到服务器
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used as the tag of the success log in submit.
     */
    public static final String TAG = "FeedBackActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name;
    private EditText et_content, et_contact;
    private Button bt_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitleBar();
        et_content = (EditText) findViewById(R.id.et_content);
        et_contact = (EditText) findViewById(R.id.et_contact);
        bt_submit = (Button) findViewById(R.id.bt_submit);
        bt_submit.setOnClickListener(this);

        // The "UserModel" extra is optional; when it is missing or has an empty phone, the contact
        // field keeps its layout default and stays editable either way.
        UserModel userModel = (UserModel) getIntent().getSerializableExtra("UserModel");
        if (userModel != null && !TextUtils.isEmpty(userModel.phone)) {
            et_contact.setText(userModel.phone);
        }
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        tv_title_name.setText(R.string.feedback_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow and the submit button register this listener; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_submit:
                submit();
                break;
        }
    }

    /**
     * Content is trimmed first, so whitespace-only input counts as empty and shows the toast
     * without any request. Contact is trimmed too but may be empty, in which case an empty string
     * is sent.
     */
    private void submit() {
        String content = et_content.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast(this, getString(R.string.feedback_empty_toast));
            return;
        }
        String json;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("accountId", DeviceUtils.getAccountId(this));
            jsonObject.put("content", content);
            jsonObject.put("contact", et_contact.getText().toString().trim());
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Both callback branches below hide this dialog, so every finished request, successful or
        // not, dismisses it.
        LoadingDialog.createLoadingDialog(this, "");
        AsynHttpClient.defaultInstance(this).PostJson(BasicService.URL + "/api/feedback/saveJson", json,
                new ResultCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        LoadingDialog.hideLoadingDialog();
                        Log.d(TAG, "提交反馈成功");
                        ToastUtils.showToast(FeedBackActivity.this, getString(R.string.feedback_success_toast));
                        // Finishing on success returns to the previous screen, so the same
                        // feedback cannot be sent twice from here.
                        finish();
                    }

                    @Override
                    public void onFailure(String message, Throwable throwable) {
                        LoadingDialog.hideLoadingDialog();
                        // On failure the server message is logged as an event; the screen stays
                        // open and the typed text is kept.
                        LogUtil.logEvent(FeedBackActivity.class, null, "submitFeedBack", "fail because of:" + message);
                        ToastUtils.showToast(FeedBackActivity.this, getString(R.string.feedback_fail_toast));
                    }
                });
    }
}
