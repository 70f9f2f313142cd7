/*
 * Gates the offline-data upload flow. The button goes on to WifiSetting1Activity only when
 * DeviceStateHelper reports both Wi-Fi and GPS as on. Otherwise it shows a Wi-Fi tip dialog or
 * runs the GPS check. The text link skips straight to WifiSettingSuccessActivity. Every click,
 * including the title-bar back icon, goes through one onClick switch on the view id.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceStateHelper;

/**
 * 上传离线数据页面
 */
public class UploadOfflineDataActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private Button bt_set;
    private TextView tv_set;

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.upload_data);
        iv_left.setOnClickListener(this);
        // 不显示右按钮
        iv_right.setVisibility(View.GONE);
    }

    /**
     * Only the three ids registered here and in initTitleBar reach this switch; any other id falls
     * through and does nothing.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_set:
                // The Wi-Fi check gets this activity as its context, while the GPS check gets the
                // application instance.
                if (DeviceStateHelper.isWifiEnabled(this) &&
                        DeviceStateHelper.isGpsEnabled(BaseApplication.getInstance())) {
                    Intent intent = new Intent(this, WifiSetting1Activity.class);
                    startActivity(intent);
                } else {
                    // Wi-Fi is tested first, so with both off only the Wi-Fi tip appears; the GPS
                    // check runs only once Wi-Fi is on.
                    if (!DeviceStateHelper.isWifiEnabled(this)) {
                        showTipsDialog();
                    } else {
                        //检查GPS
                        checkGPSState();
                    }
                }
                break;
            case R.id.tv_set:
                Intent intent1 = new Intent(this, WifiSettingSuccessActivity.class);
                startActivity(intent1);
                break;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_offline_data);

        initTitleBar();

        bt_set = (Button) findViewById(R.id.bt_set);
        tv_set = (TextView) findViewById(R.id.tv_set);

        // The back icon is registered in initTitleBar; these two complete the set handled by
        // onClick.
        bt_set.setOnClickListener(this);
        tv_set.setOnClickListener(this);
    }
}
