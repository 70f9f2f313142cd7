/*
 * Shows a pending family-add request passed in as an AddUserModel and lets the user accept it.
 * onCreate first asks the server to mark the message read by its id, then fills name, phone,
 * verification text and avatar from the model. Accepting sends the model's accountId to
 * UserService.agreeAddRequest; success toasts and closes the screen, failure toasts the server's
 * error and keeps it open.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class AgreeActivity extends BaseActivity implements View.OnClickListener{

    private ImageView iv_head;
    private TextView tv_name;
    private TextView tv_number;
    private TextView tv_verification;
    private Button bt_agree;

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    /**
     * Set once in onCreate from the launching intent's "AddUserModel" extra and read by every
     * later step.
     */
    private AddUserModel addUserModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);

        addUserModel = (AddUserModel) getIntent().getSerializableExtra("AddUserModel");
        // Runs before any view is bound, so the read flag is sent as soon as the screen opens,
        // whether or not the user accepts.
        updateReadFlag(addUserModel.id);

        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        bt_agree = (Button) findViewById(R.id.bt_agree);

        tv_name.setText(addUserModel.fullName);
        tv_number.setText(addUserModel.phone);
        tv_verification.setText(addUserModel.verificationInfo);

        //显示头像
        if(!TextUtils.isEmpty(addUserModel.imagepath)){
            // The default head image covers loading, an empty URI and failure; memory and disk
            // caching let a reopened request reuse the bitmap.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)				// 载入时显示的图片
                    .showImageForEmptyUri(R.mipmap.default_head_img)			// Uri为空时显示
                    .showImageOnFail(R.mipmap.default_head_img)					// 加载失败时显示
                    .cacheInMemory(true)										// 内存强缓存
                    .cacheOnDisk(true)											// 磁盘缓存
                    .displayer(new RoundedBitmapDisplayer(120))			// 圆图--图片圆角弧度为120的圆角矩形
                    .build();

            String imageUrl = addUserModel.imagepath;
            Log.e("imageUrl====",imageUrl);

            // imagepath is treated as a path appended to a fixed host prefix, so a value like
            // "/a/b.png" is loaded from the host followed by "/a/b.png".
            ImageLoader.getInstance().displayImage("https://images.example" + imageUrl, iv_head, options);

        }else{
            // No stored path means nothing is fetched; the default head image is set directly.
            iv_head.setImageResource(R.mipmap.default_head_img);
        }

        initTitleBar();
        bt_agree.setOnClickListener(this);
    }

    /**
     * Same title bar wiring as the other screens: the back arrow finishes through onClick and the
     * right icon is hidden.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.new_familly);

        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    /**
     * Uses accountId, not the message id used for the read flag; each tap sends a new request, and
     * the button stays enabled while one is pending.
     */
    private void agreeRequest() {

        UserService mUserService = new UserService(this);

        mUserService.agreeAddRequest(addUserModel.accountId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse t) {
                Toast.makeText(AgreeActivity.this,R.string.agree_add_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(String errorMsg, Throwable t) {
                LogUtil.logEvent(AgreeActivity.class, null, "agreeAddRequest", "fail because of:"
                        + errorMsg);
                // errorMsg from the service is shown as it is, and the screen stays open so the
                // user can tap again.
                Toast.makeText(AgreeActivity.this,errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //将这条消息置为已读
    private void updateReadFlag(String id){
        UserService mUserService = new UserService(this);
        // Both callbacks are empty, so the outcome is ignored and a failed update is neither
        // retried nor shown.
        mUserService.updateReadFlag(id, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse t) {

            }

            @Override
            public void onFailure(String errorMsg, Throwable t) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id: the back arrow closes the screen without accepting, the agree
        // button sends the request.
        switch (v.getId()){
            case R.id.iv_left:
                finish();
                break;

            case R.id.bt_agree:
                agreeRequest();
                break;

            default:
                break;
        }
    }

}
