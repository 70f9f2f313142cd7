/*
 * Shows agreement text, with optional agree and disagree buttons, both driven by the int extra
 * "flag". Flag 12 shows the policy title and text, and any other value shows the agreement with
 * tappable links. Flags 12 and 13 hide the buttons. Otherwise the caller gets RESULT_OK on agree
 * or RESULT_CANCELED on disagree, and the screen closes.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 用户服务协议
 */
public class UserAgreemetActivity extends BaseActivity {

    private Button bt_disagree;
    private Button bt_agree;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private LinearLayout ll_bottom;
    private TextView tv_content;

    /**
     * Stays 0 until onCreate reads the extra, and it must be set before initTitleBar, which
     * chooses the text from it.
     */
    int flag = 0;

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);

        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_content = findViewById(R.id.tv_content);

        // Only 12 selects the policy; 13 gets the agreement text but, as onCreate decides, no
        // buttons.
        if (flag == 12) {
            tv_title_name.setText(R.string.zhengce);
            tv_content.setText(R.string.user_xxxx);
        } else {
            tv_title_name.setText(R.string.agreement);
            tv_content.setText(R.string.agreement_content);
            // LinkMovementMethod makes links inside the agreement string respond to taps; the
            // policy branch does not set it.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Leaving through the back icon sets no result, which the caller receives as
        // RESULT_CANCELED, the same as disagree.
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        // 不显示右按钮
        iv_right.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // Read before initTitleBar, because the title and content depend on it.
        flag = getIntent().getIntExtra("flag", 0);

        initTitleBar();

        bt_disagree = (Button) findViewById(R.id.bt_disagree);
        bt_agree = (Button) findViewById(R.id.bt_agree);

        ll_bottom = findViewById(R.id.ll_bottom);

        // For example, flag 13 shows the agreement without buttons, while flag 0 shows it with
        // agree and disagree.
        if (flag == 12 || flag == 13) {
            ll_bottom.setVisibility(View.GONE);
        } else {
            ll_bottom.setVisibility(View.VISIBLE);
        }

        bt_disagree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The caller can tell a refusal from RESULT_OK.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
