/*
 * Collects a Wi-Fi name and password and sends them to a stand device over a TCP socket. A
 * broadcast receiver gathers nearby SSIDs, schedules another scan 3 seconds after each result, and
 * fills a dropdown popup. Saving first checks Wi-Fi, GPS and permissions. If the phone is already
 * on the stand's network, the credentials go out at once; otherwise one background thread polls
 * scan results for the stand's SSID, a second joins that network, and setWiFiInfo then sends.
 * Worker threads never touch views; they send `what` codes to a main-looper handler, which creates
 * and dismisses every progress and tip dialog.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.WifiHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "WifiSettingActivity";
    private WifiManager wifiManager;
    /**
     * The receiver replaces this list with each new scan result, and the polling thread in
     * scanWiFi reads whichever list is current at each poll.
     */
    List<ScanResult> scanResultList = new ArrayList<>();
    /**
     * Acts as a dedup guard so that each SSID enters wifiNameList once, in first-seen order; names
     * are never removed during the activity's life.
     */
    private HashSet<String> wifiNameSet = new HashSet<>();
    private WiFiStateReceiver wiFiStateReceiver;
    private WifiHelper wiFiHelper;
    private TextView tv_old_model;
    private TextView tv_setting;
    private ImageView iv_arrow;
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title_name;
    private EditText wifiName;
    private EditText wifiPassword;
    /**
     * Captured on the main thread in doSave and read later on the socket thread when the request
     * string is built.
     */
    String wifiNameMsg;
    String wifiPasswordMsg;

    private ListPopupWindow listPopupWindow;
    private ArrayAdapter wifiAdapter;
    /**
     * The same list instance is handed to the ArrayAdapter, so adding to it and calling
     * notifyDataSetChanged updates the popup without rebuilding the adapter.
     */
    private List<String> wifiNameList = new ArrayList<>();

    /**
     * Each field holds at most one dialog; the dismiss cases null it, so the next show case builds
     * a fresh dialog.
     */
    private QMUITipDialog scanningDialog;
    private QMUITipDialog settingDialog;
    private QMUITipDialog tipDialog;

    /**
     * Message `what` codes for the handler; openDialog, hideDialog and openTipDialog each just
     * send one of these.
     */
    public static final int DISMISS_DIALOG = 0;
    public static final int SHOW_SCANNING_DIALOG = 1;
    public static final int SHOW_SCANNING_FAIL_DIALOG = 2;
    public static final int SHOW_SETTING_DIALOG = 3;
    public static final int SHOW_SETTING_SUCCESS_DIALOG = 4;
    public static final int SHOW_SETTING_FAIL_DIALOG = 5;
    public static final int DISMISS_SCANNING_DIALOG = 6;
    public static final int DISMISS_SETTING_DIALOG = 7;


    /**
     * Bound to the main looper so the scan, join and socket threads can drive dialogs safely from
     * off the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only tipDialog is closed here; openTipDialog schedules this message 3000 ms
                // after showing a tip.
                case DISMISS_DIALOG:
                    Log.i(TAG, "DISMISS_DIALOG");
                    if (tipDialog != null && tipDialog.isShowing()) {
                        tipDialog.dismiss();
                        tipDialog = null;
                        Log.i(TAG, "DISMISS tipDialog");
                    }
                    break;
                case SHOW_SCANNING_DIALOG:
                    Log.i(TAG, "SHOW_SCANNING_DIALOG");
                    // Any earlier scanningDialog reference is overwritten without being dismissed
                    // first.
                    scanningDialog = new QMUITipDialog.Builder(WifiSettingActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord(getString(R.string.wifi_connecting_msg))
                            .create();
                    scanningDialog.show();
                    break;
                case SHOW_SCANNING_FAIL_DIALOG:
                    Log.i(TAG, "SHOW_SCANNING_FAIL_DIALOG");
                    // Offers the manual-connection screen as a fallback when the stand's network
                    // was not found or could not be joined.
                    BottomDialog.Builder builder = new BottomDialog.Builder(WifiSettingActivity.this);
                    builder.setTipMessage(R.string.dialog_manual_connect_wifi);
                    builder.setConfirmClickListener(R.string.dialog_manual_connect_bt_confirm, new BottomDialog.OnConfirmClickListener() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            Intent intent = new Intent(WifiSettingActivity.this, ManualConnectWiFiActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelClickListener(R.string.cancel, new BottomDialog.OnCancelClickListener() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;
                case SHOW_SETTING_DIALOG:
                    Log.i(TAG, "SHOW_SETTING_DIALOG");
                    settingDialog = new QMUITipDialog.Builder(WifiSettingActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord("正在保存WiFi信息")
                            .create();
                    settingDialog.show();
                    break;

                case SHOW_SETTING_SUCCESS_DIALOG:
                    Log.i(TAG, "SHOW_SETTING_SUCCESS_DIALOG");
                    // This tip closes itself through the delayed DISMISS_DIALOG that openTipDialog
                    // queues alongside it.
                    tipDialog = new QMUITipDialog.Builder(WifiSettingActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                            .setTipWord("配置成功")
                            .create();
                    tipDialog.show();
                    break;
                case SHOW_SETTING_FAIL_DIALOG:
                    Log.i(TAG, "SHOW_SETTING_FAIL_DIALOG");
                    tipDialog = new QMUITipDialog.Builder(WifiSettingActivity.this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                            .setTipWord("保存失败，请重试")
                            .create();
                    tipDialog.show();
                    break;
                case DISMISS_SCANNING_DIALOG:
                    Log.i(TAG, "DISMISS_SCANNING_DIALOG");
                    if (scanningDialog != null && scanningDialog.isShowing()) {
                        scanningDialog.dismiss();
                        scanningDialog = null;
                        Log.i(TAG, "DISMISS 2");
                    }
                    break;
                case DISMISS_SETTING_DIALOG:
                    Log.i(TAG, "DISMISS_SETTING_DIALOG");
                    if (settingDialog != null && settingDialog.isShowing()) {
                        settingDialog.dismiss();
                        settingDialog = null;
                        Log.i(TAG, "DISMISS 4");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting_layout);

        // Views and the popup adapter are set up before the receiver is registered, because the
        // receiver writes into wifiAdapter.
        initTitleBar();
        wifiName = findViewById(R.id.wifi_name);
        wifiPassword = findViewById(R.id.wifi_password);

        tv_old_model = findViewById(R.id.tv_old_model);
        tv_setting = findViewById(R.id.tv_setting);
        iv_arrow = findViewById(R.id.iv_arrow);
        wifiName.setOnClickListener(this);
        tv_old_model.setOnClickListener(this);
        tv_setting.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);

        initListPopup();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An initial scan lets the dropdown start filling before the user opens it.
        wifiManager.startScan();

        // The helper must exist before checkNetWorkPermission runs, since every branch there calls
        // it; the check's return value is ignored here.
        wiFiHelper = WifiHelper.getInstance(this);
        checkNetWorkPermission();
        wiFiStateReceiver = new WiFiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver's switch handles only scan results, so network-state broadcasts fall
        // through to its default case.
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wiFiStateReceiver, intentFilter);
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        // The right title text becomes the Save action, routed through onClick to doSave.
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    private void initListPopup() {
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.wifi_drop_dow_list_bg));
        wifiAdapter = new ArrayAdapter(this, R.layout.item_wifi_list, wifiNameList);
        listPopupWindow.setAdapter(wifiAdapter);
        listPopupWindow.setHeight((int) getResources().getDimension(R.dimen.wifi_pop_height));
        // The popup opens under the name field and matches its position.
        listPopupWindow.setAnchorView(wifiName);// 相对于哪个 View 显示
        listPopupWindow.setModal(true);
        int margin = (int) getResources().getDimension(R.dimen.wifi_popup_list_margin_top);
        // 设置偏移量
        listPopupWindow.setVerticalOffset(-margin);

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes wifiNameList directly, which is valid because the adapter
                // displays that exact list.
                wifiName.setText(wifiNameList.get(position));
                listPopupWindow.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_arrow:
                // When every check passes, this also starts a fresh scan, so the list can grow
                // while the popup is open.
                checkNetWorkPermission();
                hideSoftKeyboard(wifiName);
                // Opening the popup does nothing while no SSID has been collected yet.
                showListPopup();
                break;
            case R.id.tv_right:
                doSave();
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_old_model:
                startActivity(new Intent(WifiSettingActivity.this, WifiSetting2Activity.class));
                break;
            case R.id.tv_setting:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            default:
                break;
        }

    }

    private void showListPopup() {
        if (wifiNameList != null && wifiNameList.size() > 0) {
            listPopupWindow.show();
        }
    }

    private void doSave() {
        // Input is read only after Wi-Fi, GPS and permissions all pass; otherwise the check starts
        // one remedy, and the user has to tap Save again.
        if (checkNetWorkPermission()) {
            wifiNameMsg = wifiName.getText().toString();
            wifiPasswordMsg = wifiPassword.getText().toString();
            if (TextUtils.isEmpty(wifiNameMsg)) {
                ToastUtils.show(this, "请填写WiFi名称");
            } else if (TextUtils.isEmpty(wifiPasswordMsg)) {
                ToastUtils.show(this, "请填写WiFi密码");
            } else {
                // Already on the stand's network, so scanning is skipped and the credentials are
                // sent directly.
                if (wiFiHelper.isNetworkConnected() && wiFiHelper.isConnectedTo("FitPatch-H1")) {
                    Log.i(TAG, "已连接底座");
                    openDialog(SHOW_SETTING_DIALOG);
                    setWiFiInfo();
                } else {
                    Log.i(TAG, "扫描底座WiFi ");
                    // Otherwise the stand's network must first be found and joined before
                    // setWiFiInfo can reach it.
                    scanWiFi();
                }
            }
        }
    }

    private void openDialog(int what) {
        // The isFinishing guard stops dialogs from being queued for an activity that is closing.
        if (!isFinishing()) {
            handler.sendEmptyMessage(what);
        }
    }

    private void hideDialog(int what) {
        if (!isFinishing()) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * For example, SHOW_SETTING_SUCCESS_DIALOG shows the tip now and DISMISS_DIALOG closes it 3000
     * ms later, with no user action needed.
     */
    private void openTipDialog(int what) {
        if (!isFinishing()) {
            handler.sendEmptyMessage(what);
            Message message = new Message();
            message.what = DISMISS_DIALOG;
            handler.sendMessageDelayed(message, 3000L);
        }
    }


    /**
     * Returns true only when Wi-Fi is on, GPS is enabled, and all five permissions are granted or
     * the SDK is below 23; only in that case does it start a scan. Each false branch starts
     * exactly one remedy: enabling Wi-Fi, checkGPSState, or a permission request.
     * permissionSuccess and onActivityResult re-run this method after the last two.
     */
    private boolean checkNetWorkPermission() {
        if (wiFiHelper.isWifiEnabled()) {
            if (isGPSEnable()) {
                //6.0权限处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//如果是6.0以上
                    //定义需要手动检查的权限
                    String[] permissions = {
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION};

                    //手动检查权限
                    if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(permissions[2]) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(permissions[3]) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(permissions[4]) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 2 is the value permissionSuccess matches to re-run this
                        // check after a grant.
                        requestPermissions(permissions, 2);
                        return false;
                    } else {
                        wifiManager.startScan();
                        return true;
                    }
                } else {
                    wifiManager.startScan();
                    return true;
                }
            } else {
                checkGPSState();
                return false;
            }

        } else {
            // Turning Wi-Fi on does not make it usable immediately, so this still reports false
            // and no scan starts.
            wiFiHelper.setWifiEnabled(true);
            return false;
        }
    }


    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        // Re-checking after a grant starts the scan now that the permissions are held.
        if (requestCode == 2) {
            Log.i(TAG, " request permission permissionSuccess ");
            checkNetWorkPermission();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 re-runs the full check, for example after the user returns from a
        // settings screen.
        if (requestCode == 4)
            checkNetWorkPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending dialog messages, the rescan chain and the setWiFiInfo retry runnables, so
        // none of them runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (wiFiStateReceiver != null)
            unregisterReceiver(wiFiStateReceiver);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it runs on the main thread and feeds
     * both the dropdown and the scanWiFi poller.
     */
    private class WiFiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    scanResultList = wifiManager.getScanResults();
                    for (ScanResult scanResult : scanResultList) {
                        // Quotes are stripped and empty SSIDs such as hidden networks are skipped;
                        // the same stripping is repeated in scanWiFi so both compare equal names.
                        String ssid = scanResult.SSID.replace("\"", "");
                        Log.v(TAG, "WiFiStateReceiver  ssid = " + ssid);
                        if (!TextUtils.isEmpty(ssid)) {
                            if (wifiNameSet.add(ssid)) {
                                wifiNameList.add(ssid);
                            }
                        }
                    }
                    wifiAdapter.notifyDataSetChanged();
                    // Each result schedules the next scan 3000 ms later, so scanning keeps
                    // chaining for as long as results arrive, until onDestroy clears the handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiManager.startScan();
                        }
                    }, 3000);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Runs on its own thread after scanWiFi finds the stand's scan result, then joins that network
     * and starts the send.
     */
    private class SetWiFiRunnable implements Runnable {
        ScanResult scanResult;

        public SetWiFiRunnable(ScanResult scanResult) {
            this.scanResult = scanResult;
        }

        @Override
        public void run() {
            Log.i(TAG, "连接底座WiFi");
            boolean connected = false;
            //尝试10次，每次间隔2秒，消耗大概20秒
            for (int i = 0; i < 10; i++) {
                // Joins using a fixed key string defined here, not the password the user typed.
                connected = wiFiHelper.connectToScanResult(scanResult, "012345678");
                if (connected)
                    break;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "隐藏搜索底座WiFi对话框");
            // scanWiFi has usually dismissed this dialog already; the dismiss case checks for
            // null, so a second dismiss does nothing.
            hideDialog(DISMISS_SCANNING_DIALOG);
            if (connected) {
                Log.i(TAG, "显示正在配置i对话框");
                openDialog(SHOW_SETTING_DIALOG);
                try {
                    // Gives the new connection 10 s to settle; setWiFiInfo then keeps polling
                    // until isWifiConnected reports true.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setWiFiInfo();
            } else {
                Log.i(TAG, "连接底座WiFi失败");
                openDialog(SHOW_SCANNING_FAIL_DIALOG);
            }

        }
    }

    /**
     * Shows the scanning dialog, then polls on a worker thread; either the join thread or the
     * failure sheet follows.
     */
    private void scanWiFi() {
        openDialog(SHOW_SCANNING_DIALOG);
        new Thread() {
            @Override
            public void run() {
                super.run();
                ScanResult scanResult = null;
                //最多轮询50次，每次间隔3秒
                int count = 50;
                for (int i = 0; i < count; i++) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "扫描 " + i);
                    // Reads the list that the receiver keeps replacing, so each poll sees the most
                    // recent scan results.
                    for (ScanResult result : scanResultList) {
                        String ssid = result.SSID.replace("\"", "");
                        if (!TextUtils.isEmpty(ssid) && ssid.equals("FitPatch-H1")) {
                            Log.e(TAG, "找到了底座WiFi " + ssid);
                            scanResult = result;
                            // Setting i to count ends the outer loop once the inner break leaves
                            // the scan-result loop.
                            i = count;
                            break;
                        }
                    }

                }
                Log.i(TAG, "隐藏扫描对话框");
                hideDialog(DISMISS_SCANNING_DIALOG);
                if (scanResult != null) {
                    // Joining runs on yet another thread so that the 20 s retry loop is
                    // independent of this poller.
                    new Thread(new SetWiFiRunnable(scanResult)).start();
                } else {
                    openDialog(SHOW_SCANNING_FAIL_DIALOG);
                }
            }
        }.start();

    }


    /**
     * 关闭软键盘
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it open.
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the activity, which also happens when Wi-Fi settings, the
        // older-model screen or the success screen is opened; onDestroy then cancels pending
        // handler work.
        finish();
    }


    /**
     * Waits until Wi-Fi reports connected, re-checking every 2000 ms through the main handler. It
     * then sends the saved name and password to the stand on a new thread and reports the outcome
     * with dialogs.
     */
    public void setWiFiInfo() {
        Log.i(TAG, "WiFi连接了？ " + wiFiHelper.isWifiConnected());
        // The first call can come from the join thread; the retries run on the main thread because
        // they are posted through the handler.
        if (!wiFiHelper.isWifiConnected()) {
            if (!isFinishing()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setWiFiInfo();
                    }
                }, 2000);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                //结果字符串长度为12
                byte[] buffer = new byte[12];
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    InetSocketAddress socketAddress = new InetSocketAddress(BasicService.STAND_IP, BasicService.STAND_PORT);
                    Log.i(TAG, "开始连接 socket");
                    // Connecting may take up to 15 s; after that, any read that blocks for longer
                    // than 30 s throws and takes the failure path.
                    socket.connect(socketAddress, 15000);
                    socket.setSoTimeout(30000);
                    Log.i(TAG, "连接成功");
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    //发送
                    PrintWriter printWriter = new PrintWriter(outputStream, true);
                    Object[] args = new Object[]{
                            wifiNameMsg,
                            wifiPasswordMsg,
                            BasicService.WIFI_CNF_IP,
                            BasicService.PORT};
                    // For example, a name Home and password abc produce
                    // SSID:Home,KEY:abc,IP:<WIFI_CNF_IP>,PORT:<PORT>; with the two service
                    // constants filled in.
                    String request = String.format("SSID:%s,KEY:%s,IP:%s,PORT:%s;", args);
                    printWriter.write(request);
                    printWriter.flush();
                    // The log line rebuilds the request with the password masked.
                    Log.i(TAG, "发送底座 " + String.format("SSID:%s,KEY:***,IP:%s,PORT:%s;", args[0], args[2], args[3]));
                    //结果获取
                    String result = "";
                    while (true) {
                        int len = inputStream.read(buffer);
                        Log.i(TAG, "read " + len);
                        // 底座已关闭连接
                        if (len < 0) {
                            throw new IOException("connection closed");
                        }
                        result = result + new String(buffer, 0, len);
                        Log.i(TAG, "底座返回 " + result);
                        // The check runs on the accumulated string, so an OK split across two
                        // reads still matches.
                        if (result.contains("OK")) {
                            Log.i(TAG, "底座配置成功 ");
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            break;
                        }

                    }
                    // The setting dialog closes, the success tip auto-closes at 3 s, and the
                    // success screen opens at 4 s, after the tip is already gone.
                    hideDialog(DISMISS_SETTING_DIALOG);
                    openTipDialog(SHOW_SETTING_SUCCESS_DIALOG);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "跳到配置成功界面");
                            Intent intent = new Intent(WifiSettingActivity.this, WifiSettingSuccessActivity.class);
                            startActivity(intent);
                        }
                    }, 4000);
                    Log.i(TAG, "读取循环结束");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    // Any failure, whether connect timeout, read timeout, early close or
                    // formatting, ends the same way: the setting dialog closes and a failure tip
                    // appears for 3 s.
                    hideDialog(DISMISS_SETTING_DIALOG);
                    openTipDialog(SHOW_SETTING_FAIL_DIALOG);
                    Log.i(TAG, "配置失败 ");
                } finally {
                    // The socket is created before the try block, so it is always closed, along
                    // with whichever streams were opened, whatever the outcome.
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                            Log.i(TAG, "释放输出流");
                        }
                        if (inputStream != null) {
                            inputStream.close();
                            Log.i(TAG, "释放输入流");
                        }
                        socket.close();
                        Log.i(TAG, "关闭socket");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


    }

}
