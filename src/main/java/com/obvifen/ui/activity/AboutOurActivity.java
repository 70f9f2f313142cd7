/*
 * Shows the app and firmware version status, a row that opens patch settings, a call-support
 * dialog, a policy link, and a hidden server-info toast. Firmware status takes two steps. A posted
 * Flag event runs getFirmwareNumber, which asks the connected patch for its version over BLE and
 * stores it locally. onResume runs getFirmwareVersionInfo, which reads the stored version for the
 * saved device address and asks FirmwareUpdateUtil whether a newer one exists. App version status
 * compares DeviceUtils.getVersion against the field code, both in init and when the check-version
 * row is tapped.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.ble.BleConstants;
import com.obvifen.data.Flag;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.FirmwareVersionListener;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import utils.BytesReader;

/**
 * 关于我们界面
 */
public class AboutOurActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "AboutOurActivity";
    private static final int DOWN_ERROR = 1;
    private RelativeLayout companyIntroLayout, customerPhoneLayout, checkVersionLayout;
    private TextView versionName;
    private ImageView iv_icon;
    private TextView tv_zhengce;
    private ImageView iv_right;
    private ImageView iv_left;
    private TextView tv_title_name;
    /**
     * Replaced from R.string.company_number in doConfirm before any use.
     * onRequestPermissionsResult later dials whatever value this holds.
     */
    private String phone = "4000000000";// 固定拨打电话
    private AlertDialog callDialog;
    private TextView firmwareVersionMsg;
    private TextView checkNew;
    PaceMakerDialog laststVersionDialog;
    /**
     * Matched in onActivityResult, where any result other than RESULT_OK for it shows a
     * cancel-install toast.
     */
    private static final int REQUEST_CODE = 2;
    StringBuilder stringBuilder;
    boolean isLatestVersion = true;

    FirmwareVersion firmwareVersion;
    DBFitPatch dbFitPatch;
    /**
     * The version number the app version from DeviceUtils must exceed for "NEW" to show. It is set
     * to 14 in init and set again in onCreate.
     */
    int code;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.cancle_install));
                }
                break;
            default:
                break;
        }
    }

    private void getFirmwareNumber() {
        Log.i(TAG, "+++getFirmwareNumber+++");
        if (BleManager.getInstance().isConnected()) {
            // Sends a LogPackets.EmptyType3 request to the connected device. The reply arrives in
            // one of the callbacks below.
            BleManager.getInstance().bleDevice.sendRequest(new LogPackets.EmptyType3(), new ResultCallback<BleResponse>() {
                @Override
                public void onSuccess(BleResponse response) {
                    BytesReader mReader = new BytesReader(response.getPayload());
                    byte[] msg = mReader.readBytes(0, mReader.getBytesLenght());
                    // Each reply rebuilds this shared builder. Zero bytes are dropped and every
                    // other byte becomes one character through %c, so the bytes 0x41, 0x00, 0x42
                    // give "AB".
                    stringBuilder = new StringBuilder();
                    for (byte b : msg) {
                        if (b != 0x00) {
                            stringBuilder.append(String.format("%c", b));
                        }
                    }
                    Log.i(TAG, "GetFirewareNumber   onSuccess V=" + stringBuilder.toString());
                    // This local record shadows the field and carries only the firmware version.
                    // It is inserted through an async greenDAO session inside a transaction, so
                    // the write is queued rather than done here.
                    DBFitPatch dbFitPatch = new DBFitPatch();
                    dbFitPatch.setFirmwareVersion(stringBuilder.toString());
                    DbManager.getDaoSession()
                            .startAsyncSession()
                            .runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    FitpatchDaoOpe.insertData(AboutOurActivity.this, dbFitPatch);

                                }
                            });
                    Log.e(TAG, "GetFirmwareNumber   onSuccess    " + stringBuilder.toString());
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A failure is only logged. The stored version and the screen stay as they
                    // were.
                    String errMsg = throwable.getMessage();
                    LogUtil.logEvent(AboutOurActivity.class, null, "getFirmwareNumber", "fail because of:" + errMsg);
                    String errCode = throwable.toString();
                    Log.e(TAG, "GetFirmwareNumber   onFailure");
                }
            });
        } else {
            // Without a connection, no request is sent.
            Log.e(TAG,"fitPatchService is not connect");
        }
    }

    String firmwareVersionNum;

    // 获取固件信息
    private void getFirmwareVersionInfo() {
        // The lookup is keyed by the saved BLE address. With no record, the method returns and the
        // firmware label is left unchanged.
        dbFitPatch = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
        if (dbFitPatch == null) {
            return;
        }
        // This local shadows the field of the same name, and the callbacks below capture it.
        String firmwareVersionNum = dbFitPatch.getFirmwareVersion();
        //未连接到蓝牙贴，当前固件号为空
        if (TextUtils.isEmpty(firmwareVersionNum)) {
            // With no stored version, the update flag is cleared and the label is not touched.
            BaseApplication.getInstance().setNeedUpdateFirmWave(false);
        } else { //请求服务器，进行固件更新判断
            // Both outcomes set BaseApplication's update flag. "Latest" shows the stored version
            // in the value color, and "needs update" shows "NEW" in the version color.
            FirmwareUpdateUtil.getInstance().checkForUpdateWithCallback(new FirmwareVersionListener() {
                @Override
                public void alreadyLatestVersion() {
                    //已经是最新
                    BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                    firmwareVersionMsg.setText(firmwareVersionNum);
                    firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));
                    Log.i(TAG, "固件没有更新");

                }

                @Override
                public void needUpdateVersion() {
                    BaseApplication.getInstance().setNeedUpdateFirmWave(true);
                    firmwareVersionMsg.setText("NEW");
                    firmwareVersionMsg.setTextColor(getResources().getColor(R.color.version_color));
                    Log.i(TAG, "固件有更新");
                }
            });
        }
    }

    private void init() {
        // 初始化头视图
        initTitleBar();

        companyIntroLayout = (RelativeLayout) findViewById(R.id.company_intro_layout);
        customerPhoneLayout = (RelativeLayout) findViewById(R.id.customer_phone_layout);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.check_version_layout);
        checkNew = (TextView) findViewById(R.id.check_new);
        versionName = (TextView) findViewById(R.id.lifeon_app_version);
        firmwareVersionMsg = (TextView) findViewById(R.id.firmware_version_msg);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_zhengce = (TextView) findViewById(R.id.tv_zhengce);

        iv_icon.setOnClickListener(this);
        companyIntroLayout.setOnClickListener(this);
        customerPhoneLayout.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        tv_zhengce.setOnClickListener(this);

        // Worked case: if versionCode is "15", it is greater than 14, so "NEW" appears. If it is
        // "14" or empty, the fixed V2.9.4 label appears instead.
        code = 14;
        String versionCode = DeviceUtils.getVersion(this);
        DeviceUtils.initVersionCode(this);


        if (!TextUtils.isEmpty(versionCode)) {
            // Integer.valueOf parses the stored version string before the comparison.
            if (Integer.valueOf(versionCode) > code) {
                checkNew.setText("NEW");
                checkNew.setTextColor(getResources().getColor(R.color.version_color));
            } else {
                checkNew.setText("V" + "2.9.4");
            }
        } else {
            checkNew.setText("V" + "2.9.4");
        }

        // The label is the app name with a fixed version suffix.
        versionName.setText(getString(R.string.app_name) + "V2.9.4");
    }

    private void initShare() {
    }

    //初始化头视图
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        tv_title_name.setText(R.string.about_app);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    /**
     * 已是最新版本dialog
     */
    private void laststVersionDialog() {
        View laststVersionView = LayoutInflater.from(this).inflate(R.layout.latest_version_layout, null);
        TextView bt_okButton = (TextView) laststVersionView.findViewById(R.id.dialog_ok_btn);
        // Each call builds a new dialog from the inflated layout. The field is kept so the OK
        // listener can dismiss the same instance.
        laststVersionDialog = new PaceMakerDialog(this, laststVersionView);
        bt_okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laststVersionDialog.dismiss();
            }
        });
        laststVersionDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.company_intro_layout:
                // While BleConstants.holterTotalDots is nonzero, the click is ignored and no
                // message is shown.
                if (BleConstants.holterTotalDots != 0) {
                    return;
                }
                // Patch settings open only while BLE is connected. Otherwise a toast asks the user
                // to connect.
                if (BleManager.getInstance().isConnected()) {
                    Intent FitpatchSetting = new Intent(this, FitpatchSettingActivity.class);
                    startActivity(FitpatchSetting);
                } else {
                    Toast.makeText(this, R.string.please_connect_ble, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.customer_phone_layout:
                createDialog();
                break;
            case R.id.check_version_layout:
                // The version is read fresh on each tap. If it is greater than code,
                // checkAppForUpdate runs. Otherwise the version is saved back through setVersion
                // and the latest-version dialog shows. An empty value does nothing.
                String versionCode = DeviceUtils.getVersion(this);
                if (!TextUtils.isEmpty(versionCode)) {
                    if (Integer.valueOf(versionCode) > code) {
                        checkAppForUpdate();
                    } else {
                        DeviceUtils.setVersion(this,DeviceUtils.getVersion(this));
                        laststVersionDialog();
                    }
                }
                break;
            case R.id.iv_right:
                break;
            case R.id.tv_zhengce:
                Intent intent1 = new Intent(this, UserAgreemetActivity.class);
                intent1.putExtra("flag", 13);
                startActivity(intent1);
                break;
            case R.id.iv_icon:
                // count lives on the activity instance. Taps one to four do nothing, tap five
                // shows the toast and resets, and tap ten shows it again.
                count++;
                if (count >= 5) {
                    showServerInfo();
                    count = 0;
                }
                break;

        }
    }

    private int count = 0;

    private void showServerInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("Server address:https://ecg.service.example");
        builder.append("\n");
        builder.append("Package:com.example.ecg");
        builder.append("\n");
        builder.append("Version:2.9.4");
        builder.append("\n");
        builder.append("VersionCode:14");
        // All four lines are fixed literals, shown in a long toast.
        Toast.makeText(AboutOurActivity.this, builder.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * 生成 Dialog
     */
    public void createDialog() {
        final CommonDialog dialog = new CommonDialog(AboutOurActivity.this, getString(R.string.remind), getString(R.string.remind_content), getString(R.string.confirm), getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                // phone is refreshed from the string resource on every confirm.
                phone = getString(R.string.company_number);
                Log.i(TAG, "拨打电话：" + phone);
                // From API 23, CALL_PHONE is a runtime permission. If it is missing, a request
                // with code 1 is made and dialing continues in onRequestPermissionsResult. Below
                // 23, the number is dialed directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    int checkPermission = ContextCompat.checkSelfPermission(AboutOurActivity.this,
                            Manifest.permission.CALL_PHONE);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AboutOurActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        if (!TextUtils.isEmpty(phone)) {
                            Intent intent = new Intent();
                            // ACTION_DIAL opens the dialer with the number filled in, and the user
                            // still has to press call.
                            intent.setAction(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phone));
                            startActivity(intent);
                        } else {
                            ToastUtils.showToast(AboutOurActivity.this, "电话号码丢失……");
                        }
                        if (callDialog != null) {
                            callDialog.dismiss();
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(phone)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);

                    } else {
                        ToastUtils.showToast(AboutOurActivity.this, "电话号码丢失……");
                    }
                    if (callDialog != null) {
                        callDialog.dismiss();
                    }
                }
            }

            @Override
            public void doCancel() {
                // Cancel only closes the dialog, and phone keeps its previous value.
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_me);
        getAppInfo();
        init();

        code = 14;
        initShare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen refreshes the firmware status, but only
        // when a device object exists and is connected.
        if (BleManager.getInstance().bleDevice != null) {
            if (BleManager.getInstance().isConnected()) {
                getFirmwareVersionInfo();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Code 1 matches the request made in doConfirm. An empty grantResults array, as on
                // a cancelled request, or a denial means nothing is dialed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                    if (callDialog != null) {
                        callDialog.dismiss();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * EventBus delivers each Flag event on the main thread. Every event starts a fresh BLE version
     * request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Flag event) {
        Log.i(TAG,"蓝牙可通信，获取固件版本信息");
        getFirmwareNumber();
    }

}
