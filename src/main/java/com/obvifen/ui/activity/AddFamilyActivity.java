/*
 * Looks up a user by the phone number typed in, and on a non-empty reply opens AddActivity with
 * the parsed UserModel, closing this screen. A tap on the request button runs requestUser, which
 * checks the input, calls UserService.getUserByPhone and handles the reply in a callback. That
 * callback sends what-codes to the handler field, which shows or hides the empty-state text and
 * raises toasts. The back arrow in the title bar just finishes.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;

public class AddFamilyActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "AddFamilyActivity";
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private EditText et_phone;
    private Button bt_add_request;
    private TextView tv_empty;
    /**
     * Message codes read by handler below: the success path sends MSG_HIDE_EMPTY, an empty body
     * sends MSG_SHOW_EMPTY, and a failed request sends MSG_REQUEST_FAILDE.
     */
    public static final int MSG_SHOW_EMPTY = 1;
    public static final int MSG_HIDE_EMPTY = 2;
    public static final int MSG_REQUEST_FAILDE = 3;
    public static final int MSG_REQUEST_FORBIDE = 4;
    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * the main thread. The request callbacks post codes here so that visibility and toast changes
     * run on that thread. Unknown codes fall to default and are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Empty lookup reply: the empty-state text is revealed and the same notice is also
                // toasted.
                case MSG_SHOW_EMPTY: {
                    tv_empty.setVisibility(View.VISIBLE);
                    Toast.makeText(AddFamilyActivity.this, R.string.add_family_empty, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_HIDE_EMPTY: {
                    tv_empty.setVisibility(View.GONE);
                    break;
                }
                case MSG_REQUEST_FAILDE: {
                    Toast.makeText(AddFamilyActivity.this, R.string.get_family_fail, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_REQUEST_FORBIDE: {
                    Toast.makeText(AddFamilyActivity.this, R.string.add_family_server_forbid, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, or its findViewById calls would find nothing.
        setContentView(R.layout.activity_add_familly);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Binds the phone field, the request button and the empty-state text, and makes this activity
     * the click listener; onClick tells the sources apart by view id.
     */
    private void initView() {
        et_phone = (EditText) findViewById(R.id.et_phone);
        bt_add_request = (Button) findViewById(R.id.bt_add_request);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        bt_add_request.setOnClickListener(this);

        initTitleBar();
    }

    /**
     * Only the left arrow is wired, to finish through onClick; the right icon is hidden and
     * tv_right is left as the layout sets it.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.add_family);

        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    private void requestUser() {
        // The input is sent as typed with no trimming, so " 123 " reaches the service with its
        // spaces; only a fully empty string is stopped below.
        String phone = et_phone.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getApplicationContext(), R.string.number_empty_tip, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // A new service object is built on every tap; nothing from earlier requests is kept here.
        UserService mUserService = new UserService(getApplicationContext());

        mUserService.getUserByPhone(phone, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse t) {
                // Emptiness is judged on the body's string form, so any non-empty text takes the
                // success branch, even one with no user in it.
                if (!TextUtils.isEmpty(t.body.toString())) {
                    Log.d(TAG, "成功获取家人信息");
                    String result = t.body.toString();
                    JsonParser parser = new JsonParser();
                    // The result is discarded, but Gson's parser throws when the text is not valid
                    // JSON or not a JSON object, so such replies stop here before fromJson runs.
                    parser.parse(result).getAsJsonObject();
                    Gson gson = new Gson();
                    UserModel data = gson.fromJson(result, UserModel.class);
                    handler.sendEmptyMessage(MSG_HIDE_EMPTY);
                    Intent intent = new Intent(AddFamilyActivity.this, AddActivity.class);
                    // The key "UserModel" is what the receiving screen must use to read the user
                    // back.
                    intent.putExtra("UserModel", data);
                    startActivity(intent);
                    // Finishing removes the lookup form, so backing out of AddActivity does not
                    // return to it.
                    finish();
                } else {
                    Log.e(TAG, "获取家人信息为空");
                    handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                }
            }

            @Override
            public void onFailure(String errorMsg, Throwable t) {
                LogUtil.logEvent(AddFamilyActivity.class, null, "getUserByPhone",
                        "fail because of:" + errorMsg);
                Log.e(TAG, "获取家人信息失败");
                handler.sendEmptyMessage(MSG_REQUEST_FAILDE);
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left: {
                finish();
                break;
            }
            case R.id.bt_add_request: {
                requestUser();
                break;
            }
            default:
                break;
        }
    }

}
