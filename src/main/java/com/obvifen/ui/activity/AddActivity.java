/*
 * Shows a person passed in as the "UserModel" extra, with avatar, name and phone, and sends a
 * request to add them as family with a verification message of at most 32 characters. onCreate
 * finds the views, then init fills them from userModel, and initTitleBar turns the right-hand
 * title text into a send button. Tapping send runs requestAdd, which copies the person's id, phone
 * and name plus the typed message into an AddUserModel and posts it through UserService. On
 * success the screen closes, and on failure a toast appears.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 添加家人页面
 */
public class AddActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_head;
    private TextView tv_name;
    private TextView tv_number;
    /**
     * Required: init reads its fields right after it is taken from the intent.
     */
    private UserModel userModel;
    private AddUserModel addUserModel;
    private EditText et_verification;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private void init() {
        // imagepath is a relative path appended to the fixed server host. A null or empty path
        // shows the default head image instead.
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            // The default head image is shown while loading, for an empty URI and on failure. The
            // bitmap is cached in memory and on disk and drawn with a corner radius of 120.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String imageUrl = userModel.imagepath;
            Log.e("imageUrl====", imageUrl);
            ImageLoader.getInstance().displayImage("https://ecg.service.example" + imageUrl, iv_head, options);
        } else {
            iv_head.setImageResource(R.mipmap.default_head_img);
        }
        tv_name.setText(userModel.fullName);
        tv_number.setText(userModel.phone);
    }

    //初始化头视图
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.add_verification);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.send);
        tv_right.setOnClickListener(this);
    }

    /**
     * 请求添加家人
     */
    private void requestAdd() {
        addUserModel = new AddUserModel();
        // The numeric id is sent as a string.
        addUserModel.targetAccountId = String.valueOf(userModel.id);
        addUserModel.phone = userModel.phone;
        addUserModel.fullName = userModel.fullName;
        // The message is sent as typed, and an empty string is included as-is.
        addUserModel.verificationInfo = et_verification.getText().toString();

        UserService service = new UserService(this);
        service.addFamilly(addUserModel, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // On success the activity finishes, returning to the previous screen.
                Toast.makeText(AddActivity.this, R.string.add_family_success, Toast.LENGTH_SHORT).show();
                AddActivity.this.finish();
            }

            @Override
            public void onFailure(String msg, Throwable e) {
                LogUtil.logEvent(AddActivity.class, null, "addFamilly", "fail because of:" + msg);
                // The failure message from the callback is shown together with a fixed suffix.
                Toast.makeText(AddActivity.this, msg + ",添加家人失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                requestAdd();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        userModel = (UserModel) getIntent().getSerializableExtra("UserModel");
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_number = (TextView) findViewById(R.id.tv_number);
        et_verification = (EditText) findViewById(R.id.et_verification);

        // init must run after the view lookups above, because it writes into iv_head, tv_name and
        // tv_number.
        init();
        initTitleBar();
        et_verification.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = et_verification.getText();
                int len = editable.length();
                // Caps the text at 32 characters. Pasting 40 characters keeps the first 32.
                // setText fires this callback again, but at length 32 the branch is skipped, so it
                // does not loop.
                if (len > 32) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0, 32);
                    et_verification.setText(newStr);
                    editable = et_verification.getText();
                    //新字符串的长度

                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                    Toast.makeText(AddActivity.this, R.string.input_max_char, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
