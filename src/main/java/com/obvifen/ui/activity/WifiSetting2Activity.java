/*
 * Sends home WiFi credentials to a charging stand over TCP. The user types the network name and
 * password, joins the stand's hotspot through the system WiFi settings, then taps save. save
 * checks the inputs and the hotspot connection, and a background thread sends the config to
 * BasicService.STAND_IP and STAND_PORT. Both callbacks hop back to the UI thread; a reply
 * containing "OK" opens the success screen and closes this one.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.WifiHelper;
import com.obvifen.wifisetup.WifiConfigSender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 老款底座WiFi配置：手机连接底座热点“FitPatch-H1”后，通过TCP把WiFi信息发给底座
 */
public class WifiSetting2Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "WifiSetting2Activity";

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title_name;
    private TextView tv_setting;
    private EditText wifiName;
    private EditText wifiPassword;
    /**
     * Snapshot of the two fields taken in save. The worker thread reads these strings rather than
     * the EditTexts, because views are touched only on the main thread.
     */
    String wifiNameMsg, wifiPasswordMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting2);

        initTitleBar();
        wifiName = findViewById(R.id.wifi_name);
        wifiPassword = findViewById(R.id.wifi_password);
        tv_setting = findViewById(R.id.tv_setting);
        tv_setting.setOnClickListener(this);
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        // The right-hand text, labelled save, replaces the hidden right icon as the trigger for
        // save.
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                save();
                break;
            case R.id.tv_setting:
                // Opens the system WiFi list so the user can join the stand's hotspot. The
                // connection is only checked when save runs, after the user comes back.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    /**
     * Checks run in order: name, password, then the hotspot connection. The first one that fails
     * shows its toast and nothing is sent. Values are not trimmed, so a name of only spaces passes
     * the empty check.
     */
    private void save() {
        wifiNameMsg = wifiName.getText().toString();
        wifiPasswordMsg = wifiPassword.getText().toString();
        if (TextUtils.isEmpty(wifiNameMsg)) {
            ToastUtils.show(this, "请填写WiFi名称");
        } else if (TextUtils.isEmpty(wifiPasswordMsg)) {
            ToastUtils.show(this, "请填写WiFi密码");
        } else if (!WifiHelper.getInstance(this).isConnectedTo("FitPatch-H1")) {
            ToastUtils.show(this, "请设置WiFi为“FitPatch-H1”");
        } else {
            LoadingDialog.createLoadingDialog(this, "正在保存WiFi信息");
            // 连接底座会阻塞，放到子线程，回调回到主线程
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Arguments: the stand's fixed address and port, then the captured name and
                    // password. Results arrive through the callback rather than a return value.
                    new WifiConfigSender().sendConfig(BasicService.STAND_IP, BasicService.STAND_PORT, wifiNameMsg, wifiPasswordMsg,
                            new WifiConfigSender.ConfigCallback() {
                                @Override
                                public void onSuccess(final String response) {
                                    // The dialog and toasts touch views, so each callback body is
                                    // posted to the UI thread before it runs.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.hideLoadingDialog();
                                            Log.i(TAG, "底座返回 " + response);
                                            // Only a reply containing "OK" counts as success. Any
                                            // other reply shows the error toast and keeps the
                                            // screen, so the user can correct the values and save
                                            // again.
                                            if (response.contains("OK")) {
                                                ToastUtils.show(WifiSetting2Activity.this, getString(R.string.wifi_set_ok));
                                                // The success screen replaces this one, so pressing
                                                // back from it does not return to the form.
                                                startActivity(new Intent(WifiSetting2Activity.this, WifiSettingSuccessActivity.class));
                                                finish();
                                            } else {
                                                ToastUtils.show(WifiSetting2Activity.this, getString(R.string.wifi_set_error));
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialog.hideLoadingDialog();
                                            ToastUtils.show(WifiSetting2Activity.this, getString(R.string.wifi_set_error));
                                        }
                                    });
                                }
                            });
                }
            });
            // shutdown lets the task already queued run to the end and then lets the thread exit;
            // it does not interrupt the send.
            executor.shutdown();
        }
    }
}
