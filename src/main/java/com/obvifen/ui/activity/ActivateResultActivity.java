/*
 * Shows the screen reached after a successful activation. It displays the date part of the
 * "expirationTime" intent extra and a button that goes on to MainActivity. The title bar's left
 * button just closes the screen.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 激活成功页面
 */
public class ActivateResultActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_validity_period;
    private String validity_period;
    private Button bt_to_measure;

    //初始化头视图
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        tv_title_name.setText(R.string.activate_server_success);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_result);
        // The extra must be present, because split is called on it directly below.
        validity_period = getIntent().getStringExtra("expirationTime");
        tv_validity_period = (TextView) findViewById(R.id.tv_validity_period);

        initTitleBar();

        // 取validity_period中第一个空格之前的日期部分
        String[] split = validity_period.split(" ");
        // split[0] is the text before the first space, so "A B" gives "A". A value with no space
        // is shown whole.
        tv_validity_period.setText(getString(R.string.validity_period) + split[0]);

        //去测量
        bt_to_measure = (Button) findViewById(R.id.bt_to_measure);
        bt_to_measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivateResultActivity.this, MainActivity.class);
                // The activity finishes right after starting MainActivity, so back from there does
                // not return here.
                startActivity(intent);
                finish();
            }
        });
    }
}
