/*
 * Edits three lifestyle answers: smoking, drinking and how often the user exercises. Each is a
 * single-choice row whose check image is switched by a click. Each choice helper both stores the
 * answer and shows only its own check image, so the stored flags and the visible marks stay in
 * step. init seeds the choices from the intent extras "smoke", "drink", "sport" and "userFlag". On
 * save, with userFlag "1" the choices are sent through UserService.updateLife and returned only on
 * success; otherwise they are returned at once as the extras smoke, drink, sport and sport_key
 * with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

public class UserLifeStyleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * sportKey is the fixed key sent to the server, and sportValue is the localized label passed
     * back to the caller; sport1, sport2 and sport3 always set both together.
     */
    private String sportKey;
    private String sportValue;
    public static final String TAG = "UserLifeStyleActivity";

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private FrameLayout smokeTrueLayout;
    private FrameLayout smokeFalseLayout;
    private FrameLayout drinkTrueLayout;

    private FrameLayout drinkFalseLayout;
    private FrameLayout sport1Layout;

    private FrameLayout sport2Layout;
    private FrameLayout sport3Layout;

    private ImageView smokeTrueImg;
    private ImageView smokeFalseImg;
    private ImageView drinkTrueImg;
    private ImageView drinkFalseImg;

    private ImageView sport1Img;
    private ImageView sport2Img;
    private ImageView sport3Img;

    /**
     * Both start false and are then set by init through the helpers, so they match the visible
     * marks.
     */
    private boolean smokeFlag;
    private boolean drinkFlag;

    /**
     * "1" means the answers are uploaded before returning; any other value returns them directly.
     */
    String userFlag;
    /**
     * Calls the helpers, which change image visibility, so it must run after every image view is
     * bound; onCreate calls it last for that reason.
     */
    private void init() {
        //首先拿到上个界面传过来的值
        Intent intent = getIntent();
        boolean smoke = intent.getBooleanExtra("smoke", false);
        boolean drink = intent.getBooleanExtra("drink", false);
        String sport = intent.getStringExtra("sport");
        userFlag = intent.getStringExtra("userFlag");
        if (smoke) {
            smokeTrue();
        } else {
            smokeFalse();
        }

        if (drink) {
            drinkTrue();
        } else {
            drinkFalse();
        }

        // A missing or empty sport label falls back to sport3. A non-empty label that matches none
        // of the three runs no sport helper, so sportKey and sportValue stay null and the sport
        // images keep their layout visibility.
        if (!TextUtils.isEmpty(sport)) {
            // Labels are compared with the localized strings, so a caller passing back the "sport"
            // extra it received earlier selects the same row. For example, living_habit_sport_one
            // leads to sport2 with the key "sports-occasionally".
            if (getString(R.string.living_habit_sport_twice).equals(sport)) {
                sport1();
            } else if (getString(R.string.living_habit_sport_one).equals(sport)) {
                sport2();
            } else if (getString(R.string.living_habit_sport_none).equals(sport)) {
                sport3();
            }
        } else {
            sport3();
        }
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);

        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.modify_living_habit);

        iv_left.setOnClickListener(this);

        // 不显示右按钮
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    /**
     * Each yes/no pair is exclusive: showing one check image hides its partner.
     */
    private void smokeTrue() {
        smokeFlag = true;
        smokeTrueImg.setVisibility(View.VISIBLE);
        smokeFalseImg.setVisibility(View.GONE);
    }

    private void smokeFalse() {
        smokeFlag = false;
        smokeFalseImg.setVisibility(View.VISIBLE);
        smokeTrueImg.setVisibility(View.GONE);
    }

    private void drinkTrue() {
        drinkFlag = true;
        drinkTrueImg.setVisibility(View.VISIBLE);
        drinkFalseImg.setVisibility(View.GONE);
    }

    private void drinkFalse() {
        drinkFlag = false;
        drinkFalseImg.setVisibility(View.VISIBLE);
        drinkTrueImg.setVisibility(View.GONE);
    }

    /**
     * Each sport helper shows its own image and hides the other two, so exactly one sport row
     * appears checked after any of them runs.
     */
    private void sport1() {
        sportKey = "sports-regularl";
        sportValue = getString(R.string.living_habit_sport_twice);
        sport1Img.setVisibility(View.VISIBLE);
        sport2Img.setVisibility(View.GONE);
        sport3Img.setVisibility(View.GONE);
    }

    private void sport2() {
        sportKey = "sports-occasionally";
        sportValue = getString(R.string.living_habit_sport_one);
        sport2Img.setVisibility(View.VISIBLE);
        sport1Img.setVisibility(View.GONE);
        sport3Img.setVisibility(View.GONE);
    }

    private void sport3() {
        sportKey = "sports-never";
        sportValue = getString(R.string.living_habit_sport_none);
        sport3Img.setVisibility(View.VISIBLE);
        sport2Img.setVisibility(View.GONE);
        sport1Img.setVisibility(View.GONE);
    }

    /**
     * 上传生活习惯
     */
    private void updateAccount() {
        UserService userService = new UserService(this);
        // Sends the current flags and key; nothing is saved locally before the server answers.
        userService.updateLife(smokeFlag,drinkFlag,sportKey, new ResultCallback<AsynClient.HttpResponse>() {
            // On failure the screen stays open with the current choices, so the user can save
            // again.
            @Override public void onFailure(String info, Throwable error) {
                LogUtil.logEvent(UserLifeStyleActivity.class, null, "updateLife",
                        "fail because of:" + info);
                Log.d(TAG, "更新生活习惯失败");
                ToastUtils.showToast(UserLifeStyleActivity.this, info + ",修改失败");
            }

            @Override public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新生活习惯成功");
                Toast.makeText(UserLifeStyleActivity.this, R.string.user_living_habit_update_success, Toast.LENGTH_SHORT).show();
                // Puts the same four extras as the non-upload branch in onClick, so the caller
                // handles both results alike.
                Intent intent = new Intent();

                intent.putExtra("smoke", smokeFlag);
                intent.putExtra("drink", drinkFlag);
                intent.putExtra("sport",sportValue);
                intent.putExtra("sport_key",sportKey);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Binds the title bar first, then every row layout and image view, and registers the row
     * clicks before init seeds the state.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_life_style_layout);

        initTitleBar();
        smokeTrueLayout = (FrameLayout) findViewById(R.id.smoke_true_layout);
        smokeFalseLayout = (FrameLayout) findViewById(R.id.smoke_false_layout);
        drinkTrueLayout = (FrameLayout) findViewById(R.id.drink_true_layout);
        drinkFalseLayout = (FrameLayout) findViewById(R.id.drink_false_layout);
        sport1Layout = (FrameLayout) findViewById(R.id.sport1_layout);
        sport2Layout = (FrameLayout) findViewById(R.id.sport2_layout);
        sport3Layout = (FrameLayout) findViewById(R.id.sport3_layout);
        smokeTrueImg = (ImageView) findViewById(R.id.smoke_true_img);
        smokeFalseImg = (ImageView) findViewById(R.id.smoke_false_img);
        drinkTrueImg = (ImageView) findViewById(R.id.drink_true_img);
        drinkFalseImg = (ImageView) findViewById(R.id.drink_false_img);
        sport1Img = (ImageView) findViewById(R.id.sport1_img);
        sport2Img = (ImageView) findViewById(R.id.sport2_img);
        sport3Img = (ImageView) findViewById(R.id.sport3_img);
        smokeTrueLayout.setOnClickListener(this);
        smokeFalseLayout.setOnClickListener(this);
        drinkTrueLayout.setOnClickListener(this);
        drinkFalseLayout.setOnClickListener(this);
        sport1Layout.setOnClickListener(this);
        sport2Layout.setOnClickListener(this);
        sport3Layout.setOnClickListener(this);
        init();
    }


    /**
     * Row clicks only change local state; nothing is sent or returned until the save text,
     * tv_right, is tapped.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.smoke_true_layout:
                smokeTrue();
                break;
            case R.id.smoke_false_layout:
                smokeFalse();
                break;
            case R.id.drink_true_layout:
                drinkTrue();
                break;
            case R.id.drink_false_layout:
                drinkFalse();
                break;
            case R.id.sport1_layout:
                sport1();
                break;
            case R.id.sport2_layout:
                sport2();
                break;
            case R.id.sport3_layout:
                sport3();
                break;
            case R.id.tv_right:
                //更新保存信息
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("smoke", smokeFlag);
                    intent.putExtra("drink", drinkFlag);
                    intent.putExtra("sport",sportValue);
                    intent.putExtra("sport_key",sportKey);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                break;
        }
    }
}
