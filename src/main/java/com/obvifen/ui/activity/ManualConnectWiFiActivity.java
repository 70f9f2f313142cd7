/*
 * Screen that sends the user to the system WiFi settings to join the stand's network and lets them
 * continue only while connected to the network named "FitPatch-H1". The connection is checked
 * again each time the settings screen returns, on back and on next step.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.WifiHelper;

/**
 * 描述:手动连接底座WiFi
 */

public class ManualConnectWiFiActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ManualConnect";
    public static final int CONNECT_WIFI_REQUEST_CODE = 100;
    private Button bt_connect;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    /**
     * Holds the result of the latest check; only the next-step button acts on it.
     */
    boolean connected = false;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_connect_wi_fi);
        initTitleBar();

        bt_connect = findViewById(R.id.bt_connect);
        bt_connect.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The WiFi settings screen sets no result, so only the request code is used, to log the
        // current connection.
        if (requestCode == CONNECT_WIFI_REQUEST_CODE) {
            connected = WifiHelper.getInstance(this).isConnectedTo("FitPatch-H1");
            Log.d(TAG, "是否已经连接底座WiFi " + connected);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect:
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, CONNECT_WIFI_REQUEST_CODE);
                break;
            case R.id.iv_left:
                // Back only logs the connection state and closes the screen, whatever that state
                // is.
                connected = WifiHelper.getInstance(this).isConnectedTo("FitPatch-H1");
                Log.d(TAG, "是否已经连接底座WiFi " + connected);
                finish();
                break;
            case R.id.tv_right:
                //判断当前是否已经连接底座wifi
                connected = WifiHelper.getInstance(this).isConnectedTo("FitPatch-H1");
                Log.d(TAG, "是否已经连接底座WiFi " + connected);
                // The screen closes only when the current network is "FitPatch-H1"; otherwise a
                // toast names the network to join and the screen stays open.
                if (connected) {
                    finish();
                } else {
                    ToastUtils.showToast(ManualConnectWiFiActivity.this, "请设置WiFi为“FitPatch-H1”");
                }
                break;
        }
    }
}
