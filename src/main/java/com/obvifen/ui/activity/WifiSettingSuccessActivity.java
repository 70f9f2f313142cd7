/*
 * Shows a confirmation screen titled with the upload_data string and returns the user to
 * MainActivity through any of three exits: the title bar's left icon, the back key and the report
 * button. Each exit starts MainActivity, posts a Timestamp on the default EventBus and finishes
 * this activity. The report button posts a Timestamp built with 1 and the other two exits post one
 * built with 3, so subscribers can tell them apart.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.data.Timestamp;

import org.greenrobot.eventbus.EventBus;

public class WifiSettingSuccessActivity extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private Button bt_view_report;

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.upload_data);

        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tomain = new Intent(WifiSettingSuccessActivity.this,MainActivity.class);
                startActivity(tomain);
                EventBus.getDefault().post(new Timestamp(3));
                finish();
            }
        });
        // The right-hand icon is hidden. tv_right is looked up but left as the layout defines it.
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the same steps as the left icon after the superclass handling, so leaving by the
        // back key also posts a Timestamp built with 3.
        Intent tomain = new Intent(WifiSettingSuccessActivity.this,MainActivity.class);
        startActivity(tomain);
        EventBus.getDefault().post(new Timestamp(3));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting_success);
        // Must run after setContentView, because findViewById searches the layout that has just
        // been set.
        initTitleBar();
        bt_view_report = (Button) findViewById(R.id.bt_view_report);
        bt_view_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tomain = new Intent(WifiSettingSuccessActivity.this,MainActivity.class);
                startActivity(tomain);
                EventBus.getDefault().post(new Timestamp(1));
                finish();
            }
        });
    }
}
