/*
 * Drives the first step of charging-stand Wi-Fi setup: it fetches the stand version from a web
 * service, then sends the user either to the old setup screen or through a Bluetooth LE connect
 * and handshake that opens WifiSetting3Activity. The version reply decides which controls
 * updateView shows, and a Next press made before that reply arrives is stored and completed when
 * it lands. Bluetooth callbacks do no UI work themselves but post codes to mHandler, which runs
 * the timeouts, retries and screen changes on the main thread. Handshake progress lives in shared
 * boolean fields, and scan results arrive through static flags in BleConstants that onDestroy
 * resets.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.ble.BleConstants;
import com.obvifen.data.Count;
import com.obvifen.scan.GetWifiListInfoThread;
import com.obvifen.scan.ScanDestinationBleThread;
import com.obvifen.frame.BleCallback;
import com.obvifen.frame.BleCommand;
import com.obvifen.ble2.BleManager;
import com.obvifen.frame.BleResult;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.GetRechargeStandVersionService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the click listener itself, so every clickable view wired in initTitleBar is handled
 * by the single switch in onClick.
 */
public class WifiSetting1Activity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right, tv_step1, tv_step2;
    private Button newWifiSet, oldWifiSet;
    public RelativeLayout rl_tutorials;
    public ImageView iv_tutorials;
    public ImageView iv_tutorials_delete;
    private boolean isConnect;  //蓝牙连接状态
    private Context mContext;
    GetWifiListInfoThread getWIFIListInfoThread;
    ScanDestinationBleThread scanDestinationBleThread;

    /**
     * Message codes for mHandler; they must stay distinct because handleMessage and onDestroy both
     * match on their values.
     */
    public final int CONNECT_SUCCESS = 1;
    public final int CONNECT_FAIL = 2;

    public final int INIT_SUCCESS = 3;
    public final int INIT_FAIL = 4;
    public final int GET_WIFI_LIST_SUCCESS = 5;
    public final int GET_WIFI_LIST_FAIL = 6;

    public final int GET_BLE_INFO = 7;
    public final int GET_WIFI_INFO = 8;
    public final int GET_WIFI_BLE_INFO = 9;

    boolean isReturn;
    ArrayList<String> nameList = new ArrayList<>();
    int packNum = 0;
    boolean flag = true;

    /**
     * Created during field initialization, so it binds to the looper of the thread that constructs
     * the activity, the main thread, which lets callbacks from other threads hand UI work to it.
     */
    private Handler mHandler = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_SUCCESS:
                    // This local Handler shadows the field, which is why the delayed INIT_FAIL
                    // below names the outer handler explicitly; the handshake starts 1000 ms after
                    // the connect callback.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            init();
                            mIsJustWrite = true;
                            // Handshake timeout: ten seconds after init starts, INIT_FAIL
                            // disconnects unless a completed handshake has cleared mIsJustWrite by
                            // then.
                            WifiSetting1Activity.this.mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                        }
                    }, 1000);
                    break;
                case CONNECT_FAIL:
                    endLoad();
                    // The scan callback packs its code under the key error; 1 gets the
                    // no-device-found message, and any other value is reported as a failed
                    // connection.
                    int error = msg.getData().getInt("error");
                    if(error == 1){
                        Toast.makeText(WifiSetting1Activity.this,"未扫描到设备，请检查设备是否开启",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(WifiSetting1Activity.this,"设备连接失败", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case INIT_SUCCESS:
                    endLoad();
                    Intent intentSuccess = new Intent(WifiSetting1Activity.this, WifiSetting3Activity.class);
                    intentSuccess.putExtra("new_wifi_set",1);
                    startActivity(intentSuccess);
                    break;
                case INIT_FAIL:
                    // One handshake can queue several INIT_FAIL messages; mIsJustWrite turns the
                    // late ones into no-ops once INIT_SUCCESS has fired or the activity has
                    // stopped.
                    if(mIsJustWrite) {
                        endLoad();
                        BleManager.getInstance().disconnect();
                        Toast.makeText(WifiSetting1Activity.this, "握手失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GET_WIFI_LIST_SUCCESS:
                    endLoad();
                    Toast.makeText(WifiSetting1Activity.this, "获取wifi列表成功", Toast.LENGTH_SHORT).show();
                    Intent intenwifi = new Intent(WifiSetting1Activity.this, WifiSetting3Activity.class);
                    intenwifi.putExtra("new_wifi_set",1);
                    intenwifi.putStringArrayListExtra("nameList",nameList);
                    startActivity(intenwifi);
                    break;
                case GET_WIFI_LIST_FAIL:
                    endLoad();
                    Toast.makeText(WifiSetting1Activity.this, "获取wifi列表失败", Toast.LENGTH_SHORT).show();
                    break;
                case GET_BLE_INFO:
                    // A new Thread wraps the same Runnable each time. The poll in
                    // GET_WIFI_BLE_INFO calls stopScan() on it.
                    new Thread(scanDestinationBleThread).start();
                    break;
                case GET_WIFI_INFO:
                    new Thread(getWIFIListInfoThread).start();
                    break;
                case GET_WIFI_BLE_INFO:
                    // Polls once per second for the flags set by the scan threads. Trace: mNum
                    // starts at 1 and each miss below 10 reschedules and increments, so checks run
                    // with mNum 1 through 10, and the tenth miss, about nine seconds after the
                    // first, gives up. Both exits reset mNum to 1 and stop both scanners, so the
                    // next Next press gets the full ten checks.
                    if(BleConstants.isStandWifiFound || BleConstants.isStandBleFound){
                        mNum = 1;
                        startConfigWIFI();
                        scanDestinationBleThread.stopScan();
                        getWIFIListInfoThread.stop();
                    }else{
                        if (mNum < mMaxNum) {
                            WifiSetting1Activity.this.mHandler.sendEmptyMessageDelayed(GET_WIFI_BLE_INFO, 1000);
                            mNum++;
                        } else {
                            mNum = 1;
                            endLoad();
                            ToastUtils.show(mContext, "未扫描到设备，请检查设备是否开启");
                            scanDestinationBleThread.stopScan();
                            getWIFIListInfoThread.stop();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Request code passed with the system enable-Bluetooth prompt.
     */
    private final int REQUEST_ENBLE_BT = 1;
    private int mNum = 1;
    private final int mMaxNum = 10;
    /**
     * Set when Next is pressed before the version request has answered; the HTTP callback reads
     * and clears it to finish that press.
     */
    private boolean mIsClickNext = false;
    /**
     * Chosen flow: 1 for the old Wi-Fi setup screen, 2 for the Bluetooth handshake; the disconnect
     * event resets the loader and connection state only in flow 2.
     */
    private int mNewType = 0;

    /**
     * True while a handshake is pending, so a queued INIT_FAIL may still act; cleared on handshake
     * success and in onStop.
     */
    private boolean mIsJustWrite = true;
    /**
     * The handshake succeeds only when both the write callback (mJustWrite) and the reply callback
     * (mJustSend) have reported success; whichever comes second sends INIT_SUCCESS and clears
     * both.
     */
    private boolean mJustSend = false;
    private boolean mJustWrite = false;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initTitleBar must follow setContentView, since findViewById only finds views of the
        // inflated layout, and must precede initDevice, whose HTTP callbacks write to those views.
        setContentView(R.layout.wifi_setting1_layout);
        initTitleBar();
        // mContext must be set before initDevice, which passes it to the version service and to
        // the Wi-Fi scan thread.
        mContext = this;
        initDevice();
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        // The right icon is swapped for a Next text button; updateView later shows or hides it by
        // stand version.
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);
        tv_step1 = (TextView) findViewById(R.id.tv_step1);
        tv_step2 = (TextView) findViewById(R.id.tv_step2);
        newWifiSet = (Button) findViewById(R.id.new_wifi_set);
        oldWifiSet = (Button) findViewById(R.id.old_wifi_set);
        newWifiSet.setOnClickListener(this);
        oldWifiSet.setOnClickListener(this);
        rl_tutorials = (RelativeLayout) findViewById(R.id.rl_tutorials);
        iv_tutorials = (ImageView) findViewById(R.id.iv_tutorials);
        iv_tutorials_delete = (ImageView) findViewById(R.id.iv_tutorials_delete);
        iv_tutorials.setOnClickListener(this);
        iv_tutorials_delete.setOnClickListener(this);
    }

    /**
     * 初始化充电架
     */
    private void initDevice() {
        // Starts the version request at once; a Next press made before its answer is completed
        // through mIsClickNext. The scan thread objects are only constructed here and are run
        // later through handler messages.
        getRechargeStandVersion();
        checkBleIsOpen();
        registerPermission();
        getWIFIListInfoThread = new GetWifiListInfoThread(mContext);
        scanDestinationBleThread = new ScanDestinationBleThread();
    }

    private void checkBleIsOpen() {
        // Prompts only when Bluetooth is off, starting the system dialog with REQUEST_ENBLE_BT as
        // its request code.
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENBLE_BT);
        }
    }

    private void registerPermission() {
        // Runtime permissions exist from Android 6.0 on, where Bluetooth LE scans need location
        // access; older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanAndConnect() {
        Log.e(TAG,"scanAndConnect  ");
        // Both callbacks only post to mHandler, so connection results are handled on the main
        // thread in message order.
        BleManager.getInstance().scanAndConnect(new BleManager.BleScanCallback() {
            @Override
            public void success() {
                Log.e(TAG,"scanAndConnect  success");
                isConnect = true;
                mHandler.sendEmptyMessage(CONNECT_SUCCESS);
            }

            @Override
            public void fail(int error) {
                Log.e(TAG,"scanAndConnect  fail");
                // The error code travels in the message Bundle under the key error, which
                // CONNECT_FAIL reads back.
                Message msg = new Message();
                msg.what = CONNECT_FAIL;
                Bundle bundle = new Bundle();
                bundle.putInt("error",error);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        });
    }

    private void getWifiList() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isReturn) {
                    Log.e("wifi  ", "获取WiFi列表 超时------");
                    mHandler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                }
            }
        }, 5000);
        BleCommand wifiCmd = new BleCommand();
        wifiCmd.setPending();

        BleManager.getInstance().write(wifiCmd, null, new BleCallback() {
            @Override
            public void success(BleResult result) {
                isReturn = true;
                byte[] data = result.getPayload();
                bos.write(data, 0, data.length);
                byte[] allBytes = bos.toByteArray();
                packNum++;
                Log.e("wifi wifiCmd--", "packNum==" + packNum + "---receiveData.getDatapackLen()==" + result
                        .getAddress
                        ());

                if (packNum >= result.getAddress()) {
                    packNum = 0;
                    flag = false;

                    // 以0分隔的WiFi名称
                    List<byte[]> nameBytesList = new ArrayList<>();
                    int index = 0;
                    for (int i = 0; i < allBytes.length; i++) {
                        if (allBytes[i] == 0) {
                            int len = i - index;
                            byte[] wifiName = new byte[len];
                            System.arraycopy(allBytes, index, wifiName, 0, len);
                            nameBytesList.add(wifiName);
                            index = i + 1;

                            EventTypeUtils.printBytes(wifiName);
                        }
                    }

                    nameList.clear();
                    for (byte[] b :
                            nameBytesList) {
                        BleManager.getInstance().addWifiName(b);

                        String name = new String(b);
                        boolean isRepeat = false;
                        for (String s :
                                nameList) {
                            if (s.equals(name)) {
                                if (" ".equals(name)) {
                                    isRepeat = true;
                                }
                            }
                        }
                        if (!isRepeat) {
                            nameList.add(name);
                        }
                    }
                    bos.reset();
                    Log.e("wifi wifiCmd--", "success--" + Arrays.toString(nameList.toArray()));
                    mHandler.sendEmptyMessage(GET_WIFI_LIST_SUCCESS);
                }
            }

            @Override
            public void fail(BleResult result) {
                mHandler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                Log.e("wifi wifiCmd--", "fail");
            }
        });
    }

    /**
     * push数据
     */
    private void init() {
        // Resetting mIsJustWrite re-arms INIT_FAIL for this attempt before the idle command is
        // written.
        mIsJustWrite = true;
        Log.e(TAG,"init   ");
        BleCommand handCmd = new BleCommand();
        handCmd.setIdle();
        // write takes two callbacks: the first gets no result and sets mJustWrite, the second gets
        // a BleResult and sets mJustSend, and each side can fail the handshake on its own.
        BleManager.getInstance().write(handCmd, new BleManager.BleWriteCallback() {
            @Override
            public void success() {
                Log.e(TAG,"write data success");
                mJustWrite = true;
                // If the reply side has already succeeded this completes the pair; otherwise a
                // ten-second INIT_FAIL waits for the other half.
                if(mJustWrite && mJustSend){
                    mIsJustWrite = false;
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                    mJustSend = false;
                    mJustWrite = false;
                }else{
                    mIsJustWrite = true;
                    mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                }
            }

            @Override
            public void fail() {
                // A failed write fails the handshake at once rather than waiting for the timeout.
                Log.e(TAG,"write data fail");
                mIsJustWrite = true;
                mHandler.sendEmptyMessage(INIT_FAIL);
            }
        }, new BleCallback() {
            @Override
            public void success(BleResult result) {
                Log.e(TAG,"init   success");
                mJustSend = true;
                // Mirror of the write-side check, so the order in which the two callbacks arrive
                // does not change the outcome.
                if(mJustWrite && mJustSend){
                    mIsJustWrite = false;
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                    mJustSend = false;
                    mJustWrite = false;
                }else{
                    mIsJustWrite = true;
                    mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                }
                Log.e("wifi init--", "success");

            }

            @Override
            public void fail(BleResult result) {
                Log.e(TAG,"init   fail");
                mIsJustWrite = true;
                mHandler.sendEmptyMessage(INIT_FAIL);
                Log.e("wifi init--", "fail");
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any INIT_FAIL still queued when the user leaves, for example after INIT_SUCCESS opens
        // WifiSetting3Activity, then neither disconnects nor shows a toast.
        mIsJustWrite = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_left:
                // The back arrow leaves the screen and drops any Bluetooth connection, as the back
                // key does in onKeyDown.
                finish();
                if(BleManager.getInstance() != null){
                    BleManager.getInstance().disconnect();
                }
                break;
            case R.id.iv_tutorials:
                intent = new Intent(this, TutorialsImagesActivity.class);
                // Tutorial type 1 is shown while the stand version is unknown (0), type 2 for any
                // other value.
                intent.putExtra("type", mRechargeStandVersionStatus == 0 ? 1 : 2);
                startActivity(intent);
                break;
            case R.id.iv_tutorials_delete:
                DeviceUtils.setShowTutorials(BaseApplication.getInstance(), false);
                rl_tutorials.setVisibility(View.GONE);
                break;
            case R.id.new_wifi_set:
                // The manual buttons, visible only while the version is unknown, let the user pick
                // the flow directly.
                mNewType = 2;
                startLoading();
                goNewVersion();
                break;
            case R.id.old_wifi_set:
                mNewType = 1;
                goOldVersion();
                break;
            case R.id.tv_right:
                startLoading();
                //获取充电架信息
                if (mRequestRechargeStandVersionStatus) {
                    toNextPage();
                } else {
                    mIsClickNext = true;
                    getRechargeStandVersion();
                }
                break;
        }
    }

    private void startLoading() {
        // Progress dialog that endLoad dismisses from the handler's result and timeout cases and
        // from the old-screen path.
        com.fingerth.supdialogutils.SYSDiaLogUtils.showProgressDialog(this,
                com.fingerth.supdialogutils.SYSDiaLogUtils.SYSDiaLogType.IosType,
                "加载中...",
                false,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(WifiSetting1Activity.this, "点击消失", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void endLoad() {
        com.fingerth.supdialogutils.SYSDiaLogUtils.dismissProgress();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startConfigWIFI() {
        // Acts only when exactly one flag is set: Wi-Fi found alone leads to the old screen,
        // Bluetooth found alone to the handshake.
        if (!BleConstants.isStandBleFound || !BleConstants.isStandWifiFound) {
            if (BleConstants.isStandWifiFound) {
                goOldVersion();
            } else if (BleConstants.isStandBleFound) {
                goNewVersion();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void goNewVersion() {
        // An existing connection goes straight to the handshake; otherwise scan-and-connect runs
        // first and CONNECT_SUCCESS starts the handshake one second later.
        if (BleManager.getInstance().isConnected) {
            init();
        } else if (BleManager.getInstance().isBluetoothEnabled()) {
            scanAndConnect();
        } else {
            endLoad();
            Toast.makeText(this, "请打开手机蓝牙", Toast.LENGTH_SHORT).show();
        }
    }

    private void goOldVersion() {
        endLoad();
        // The old flow needs no Bluetooth, so the loader closes before its screen opens.
        startActivity(new Intent(WifiSetting1Activity.this, WifiSettingActivity.class));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void toNextPage() {
        // Status 1 opens the old screen; status 2 starts the Bluetooth scan thread and queues the
        // first poll right behind it. Any other value starts nothing.
        if (mRechargeStandVersionStatus == 1) {
            mNewType = 1;
            goOldVersion();
        } else if (mRechargeStandVersionStatus == 2) {
            mNewType = 2;
            mHandler.sendEmptyMessage(GET_BLE_INFO);
            mHandler.sendEmptyMessage(GET_WIFI_BLE_INFO);
        }
    }

    /**
     * Stand version from the server: 0 when unknown, empty or failed; 1 and 2 pick the old and new
     * flow in toNextPage.
     */
    private int mRechargeStandVersionStatus = 0; //充电架版本状态
    /**
     * Set once either HTTP callback has run, whether the request succeeded or not.
     */
    private boolean mRequestRechargeStandVersionStatus = false;       //充电架请求状态
    private final String TAG = WifiSetting1Activity.class.getSimpleName();

    /**
     * 获取充电架信息
     */
    private void getRechargeStandVersion() {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.show(mContext, getString(R.string.neterror_check_appversion_fail));
            finish();
        }
        // Both callbacks set the same fields and call updateView; with mIsClickNext set, a numeric
        // answer completes the pending Next press, while a failure or empty body only closes its
        // loader.
        new GetRechargeStandVersionService(mContext).getRechargeStandVersion(DeviceUtils.getAccountId(mContext), new ResultCallback<AsynClient.HttpResponse>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onFailure(String value, Throwable e) {
                mRequestRechargeStandVersionStatus = true;
                mRechargeStandVersionStatus = 0;
                if (mIsClickNext) {
                    mIsClickNext = false;
                    endLoad();
                }
                Log.e(TAG, "get recharge stand version failure value : " + value + "\n e : " + e.getMessage());
                updateView(mRechargeStandVersionStatus);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                mRequestRechargeStandVersionStatus = true;
                Log.e(TAG, "get recharge stand version success data : " + data.body.toString());
                if (TextUtils.isEmpty(data.body.toString())) {
                    mRechargeStandVersionStatus = 0;
                    if (mIsClickNext) {
                        mIsClickNext = false;
                        endLoad();
                    }
                } else {
                    // The body must be plain integer text for parseInt, which otherwise throws
                    // NumberFormatException. Status 2 hides the first step and swaps the second
                    // step's text.
                    mRechargeStandVersionStatus = Integer.parseInt(data.body.toString());
                    if (mRechargeStandVersionStatus == 2) {  //都是新版本不显示升级提示
                        tv_step1.setVisibility(View.GONE);
                        tv_step2.setText(R.string.wifi_setting2_1);
                    } else {
                        tv_step1.setVisibility(View.VISIBLE);
                        tv_step2.setText(R.string.wifi_setting2);
                    }
                    Log.e(TAG, "get recharge stand version success data : " + mRechargeStandVersionStatus);
                    if (mIsClickNext) {
                        toNextPage();
                        mIsClickNext = false;
                    }
                }
                updateView(mRechargeStandVersionStatus);
            }
        });
    }


    /**
     * A status above 0 shows only Next, while 0 shows the two manual buttons instead. The tutorial
     * banner is hidden only for status 1, so both 0 and 2 keep it.
     */
    private void updateView(int status) {
        if (status > 0) {
            tv_right.setVisibility(View.VISIBLE);
            newWifiSet.setVisibility(View.INVISIBLE);
            oldWifiSet.setVisibility(View.INVISIBLE);
        } else {
            tv_right.setVisibility(View.INVISIBLE);
            newWifiSet.setVisibility(View.VISIBLE);
            oldWifiSet.setVisibility(View.VISIBLE);
        }

        if (status == 1) {
            rl_tutorials.setVisibility(View.GONE);
        } else {
            rl_tutorials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * EventBus delivers this on the main thread; a count of 1 is handled as a Bluetooth
     * disconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Count count) {
        if (count.count == 1) {
            if (mNewType == 2) {
                endLoad();
                // Clearing isConnected makes the next goNewVersion scan again instead of writing
                // over a dropped link.
                BleManager.getInstance().isConnected = false;
            }
            ToastUtils.show(this, "蓝牙已断开");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // BleConstants holds static scan results shared with the scan threads; resetting them
        // keeps a later visit from seeing this visit's found flags.
        BleConstants.isStandWifiFound = BleConstants.isStandBleFound = false;
        BleConstants.scanResults = new ArrayList<>();
        // Removes every queued code, including pending polls and handshake timeouts.
        mHandler.removeMessages(CONNECT_SUCCESS);
        mHandler.removeMessages(CONNECT_FAIL);
        mHandler.removeMessages(INIT_SUCCESS);
        mHandler.removeMessages(INIT_FAIL);
        mHandler.removeMessages(GET_WIFI_LIST_SUCCESS);
        mHandler.removeMessages(GET_WIFI_LIST_FAIL);
        mHandler.removeMessages(GET_BLE_INFO);
        mHandler.removeMessages(GET_WIFI_INFO);
        mHandler.removeMessages(GET_WIFI_BLE_INFO);
        // Stops both scanners that the poll may have left running.
        scanDestinationBleThread.stopScan();
        getWIFIListInfoThread.stop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Records the back press through LogUtil, then leaves and disconnects just as the back
            // arrow does.
            LogUtil.logEvent(getClass(), null, "PressKeyBack", "click");
            finish();
            if(BleManager.getInstance() != null){
                BleManager.getInstance().disconnect();
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
