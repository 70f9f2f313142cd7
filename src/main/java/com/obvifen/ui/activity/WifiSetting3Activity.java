/*
 * Sends Wi-Fi credentials to a device over one of two paths, chosen by the "new_wifi_set" intent
 * extra stored in isNew. When isNew is 0, the phone must already be joined to one fixed access
 * point. The name dropdown is then filled from the phone's own scan results, and save() hands the
 * name and password to WifiConfigSender on a background thread. Otherwise the activity talks to
 * the device through the BleManager singleton: it asks the device for its scan list in chunks,
 * writes an SSID/KEY/DOMAIN/PORT string in 15-byte packets, and on a positive reply sends a
 * standby command. Every BLE callback reports back through the main-thread handler as one of the
 * message codes below, and that handler also owns the progress dialog and the toasts.
 */
package com.obvifen.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fingerth.supdialogutils.SYSDiaLogUtils;
import com.obvifen.R;
import com.obvifen.frame.BleCallback;
import com.obvifen.frame.BleCommand;
import com.obvifen.ble2.BleManager;
import com.obvifen.frame.BleResult;
import com.obvifen.data.Count;
import com.obvifen.wifisetup.WifiConfigSender;
import com.obvifen.service.ws.BasicService;
import com.obvifen.utils.ByteUtils;
import com.obvifen.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiSetting3Activity extends BaseActivity implements View.OnClickListener {
    private ImageView cancelbtn;
    private NetworkInfo wifiNetworkInfo;
    private WifiManager wifiManager;

    /**
     * Collects the payloads of the Wi-Fi list reply across several callbacks; it is reset only
     * after a complete list has been parsed.
     */
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ValueAnimator valueAnimator;
    boolean flag = true;
    private String[] scoreText = new String[]{".  ", ".. ", "..."};
    /**
     * Counts confirmed packet writes in the multi-packet path of setPara(); it is reset at the
     * start of every attempt.
     */
    int setParaFlag;

    private EditText wifiName, wifiPassword;
    private ImageView iv_arrow;
    private Button saveBtn;
    private ListPopupWindow listPopupWindow;
    /**
     * Backing list of wifiAdapter, so changing it and calling notifyDataSetChanged() changes what
     * the popup shows.
     */
    private ArrayList<String> wifiNameList = new ArrayList<>();
    private ArrayAdapter wifiAdapter;
    /**
     * SET_PARA, CONN_TEST and GET_WIFI_LIST codes carry the device's reply to a command, while the
     * WRITE_ codes only report whether the BLE write itself went out.
     */
    private final int SET_PARA_SUCCESS = 1, SET_PARA_FAIL = 2, CONN_TEST_SUCCESS = 3, CONN_TEST_FAIL = 4,
            GET_WIFI_LIST_SUCCESS = 5, GET_WIFI_LIST_FAIL = 6, WRITE_GET_WIFI_LIST_SUCCESS = 7,
            WRITE_GET_WIFI_LIST_FAIL = 8, WRITE_SET_PARA_SUCCESS = 9, WRITE_SET_PARA_FAIL = 10,
            WRITE_CONN_TEST_SUCCESS = 11, WRITE_CONN_TEST_FAIL = 12;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it binds to the main looper; BLE callbacks post here to touch views safely.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onDestroy() nulls the popup, so any message that arrives after the screen is gone is
            // dropped here instead of touching dead views.
            if (listPopupWindow == null) {
                return;
            }
            switch (msg.what) {
                case SET_PARA_SUCCESS:
                    // A positive reply to the parameter packets starts the second phase, the
                    // standby command.
                    sendConn();
                    break;
                case SET_PARA_FAIL: {
                    endLoad();
                    Bundle bundle = msg.getData();
                    // The bundle is absent when the 60-second guard or the single-packet failure
                    // path sends an empty message, so a null array is shown as a timeout.
                    byte[] data = bundle.getByteArray("data");
                    if (data == null) {
                        Toast.makeText(WifiSetting3Activity.this, "设置超时", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first payload byte selects the toast; codes 1 and 4, and any other
                    // value, show nothing beyond the dismissed dialog.
                    if (data[0] == 1) {
                    } else if (data[0] == 2) {//原始密码输入错误
                        Toast.makeText(WifiSetting3Activity.this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
                    } else if (data[0] == 3) {//SSID搜索无此WiFi
                        Toast.makeText(WifiSetting3Activity.this, "搜索不到目标WiFi", Toast.LENGTH_SHORT).show();
                    } else if (data[0] == 4) {
                    } else if (data[0] == 5) {//连接服务器失败
                        Toast.makeText(WifiSetting3Activity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    } else if (data[0] == 6) {//连接后台失败
                        Toast.makeText(WifiSetting3Activity.this, "连接后台失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case CONN_TEST_SUCCESS: {
                    endLoad();
                    // Cleared on the shared BleManager before this screen finishes and the success
                    // screen opens.
                    BleManager.getInstance().needReconnect = false;
                    Toast.makeText(WifiSetting3Activity.this, "充电座WiFi设置成功", Toast.LENGTH_SHORT).show();
                    finish();
                    Intent intent = new Intent(WifiSetting3Activity.this, WifiSettingSuccessActivity.class);
                    startActivity(intent);
                    break;
                }
                case CONN_TEST_FAIL: {
                    endLoad();
                    Bundle bundle = msg.getData();
                    // sendConn()'s failure callback always stores the payload under this key.
                    byte[] data = bundle.getByteArray("connResult");
                    if (data[0] == 1) {
                    } else if (data[0] == 2) {//原始密码输入错误
                        Toast.makeText(WifiSetting3Activity.this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
                    } else if (data[0] == 3) {//SSID搜索无此WiFi
                        Toast.makeText(WifiSetting3Activity.this, "搜索不到目标WiFi", Toast.LENGTH_SHORT).show();
                    } else if (data[0] == 4) {
                    } else if (data[0] == 5) {//连接服务器失败
                        Toast.makeText(WifiSetting3Activity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    } else if (data[0] == 6) {//连接后台失败
                        Toast.makeText(WifiSetting3Activity.this, "连接后台失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case GET_WIFI_LIST_SUCCESS: {
                    endLoad();
                    Bundle data = msg.getData();
                    // The list's contents are replaced by the names carried in the message. The adapter is
                    // notified after showListPopup() so the popup picks up the new names.
                    wifiNameList.clear();
                    wifiNameList.addAll(data.getStringArrayList("nameList"));
                    showListPopup();
                    wifiAdapter.notifyDataSetChanged();

                    Toast.makeText(WifiSetting3Activity.this, "WiFi列表刷新成功", Toast.LENGTH_SHORT).show();
                    break;
                }
                case GET_WIFI_LIST_FAIL:
                    endLoad();
                    Toast.makeText(WifiSetting3Activity.this, "WiFi列表刷新失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                // Only confirms that the request was written; the dialog stays until the list
                // arrives or the 5-second timer in getWifiList() fires.
                case WRITE_GET_WIFI_LIST_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "扫描WiFi列表成功", Toast.LENGTH_SHORT).show();
                    break;
                // The remaining write results are ignored here; a lost write shows up only through
                // the reply timers.
                case WRITE_GET_WIFI_LIST_FAIL:
                    break;
                case WRITE_SET_PARA_SUCCESS:
                    break;
                case WRITE_SET_PARA_FAIL:
                    break;
                case WRITE_CONN_TEST_SUCCESS:
                    break;
                case WRITE_CONN_TEST_FAIL:
                    break;
            }
        }
    };
    private TextView wifiSave;
    /**
     * Set by any reply to setPara(), success or failure, so the 60-second guard stays silent once
     * the device has answered.
     */
    private boolean isSuccess;
    /**
     * Incremented on each setPara() call, so a guard timer left from an earlier attempt sees a
     * newer number and does nothing.
     */
    private int setParaAttempt;
    private TextView tv_step4;
    /**
     * 0 selects the access-point path; any other value selects the BLE path.
     */
    private int isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting3_layout);
        cancelbtn = (ImageView) findViewById(R.id.wifi3_cancel_btn);
        wifiSave = (TextView) findViewById(R.id.wifi_save);
        wifiName = (EditText) findViewById(R.id.wifi_name);
        wifiPassword = (EditText) findViewById(R.id.wifi_password);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        tv_step4 = (TextView) findViewById(R.id.tv_step4);
        saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);
        cancelbtn.setOnClickListener(this);
        wifiSave.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);

        wifiSave.setVisibility(View.GONE);
        // Missing extra defaults to 0; the same value chooses which step text is shown.
        isNew = getIntent().getIntExtra("new_wifi_set", 0);
        tv_step4.setText(isNew == 0 ? R.string.wifi_setting4 : R.string.wifi_setting4_1);

        // Built here because both the arrow click and GET_WIFI_LIST_SUCCESS assume the popup and
        // adapter exist.
        initListPopup();
        // When isGPSEnable() reports false the screen shows a toast and closes; Android withholds
        // Wi-Fi scan results from apps while location services are off.
        boolean gpsEnable = isGPSEnable();
        if(!gpsEnable){
            ToastUtils.show(WifiSetting3Activity.this, "打开GPS之后，可正常使用此功能");
            finish();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeMessages(what) clears only messages with these codes; runnables posted with
        // postDelayed stay queued, and any messages they send later are dropped by the null check
        // in handleMessage.
        handler.removeMessages(SET_PARA_SUCCESS);
        handler.removeMessages(SET_PARA_FAIL);
        handler.removeMessages(CONN_TEST_SUCCESS);
        handler.removeMessages(CONN_TEST_FAIL);
        handler.removeMessages(GET_WIFI_LIST_SUCCESS);
        handler.removeMessages(GET_WIFI_LIST_FAIL);
        handler.removeMessages(WRITE_GET_WIFI_LIST_SUCCESS);
        handler.removeMessages(WRITE_GET_WIFI_LIST_FAIL);
        handler.removeMessages(WRITE_SET_PARA_SUCCESS);
        handler.removeMessages(WRITE_SET_PARA_FAIL);
        handler.removeMessages(WRITE_CONN_TEST_SUCCESS);
        handler.removeMessages(WRITE_CONN_TEST_FAIL);
        listPopupWindow = null;
        // Drops the BLE link whenever this screen goes away, whichever path was used.
        BleManager.getInstance().disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on each resume, so it is set before any click; the application context
        // is used because a WifiManager taken from an activity context can leak that activity on
        // older Android versions.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only KEYCODE_UNKNOWN closes the screen here; every key, including back, still goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化下拉列表
     */
    private void initListPopup() {
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.wifi_drop_dow_list_bg));
        wifiAdapter = new ArrayAdapter<>(this, R.layout.item_wifi_list, wifiNameList);
        listPopupWindow.setAdapter(wifiAdapter);
        listPopupWindow.setHeight((int) getResources().getDimension(R.dimen.wifi_pop_height));
        // Anchored under the name field and pulled up by the margin dimension through the negative
        // vertical offset.
        listPopupWindow.setAnchorView(wifiName);
        listPopupWindow.setModal(true);
        listPopupWindow.setVerticalOffset(-(int) getResources().getDimension(R.dimen.wifi_popup_list_margin_top));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing an entry fills only the name field; the password field is left as it
                // was.
                wifiName.setText(wifiNameList.get(position));
                listPopupWindow.dismiss();
            }
        });
    }

    /**
     * 显示下拉列表
     */
    private void showListPopup() {
        // An empty list shows nothing, so a tap that produces no names opens no popup.
        if (listPopupWindow != null && wifiNameList != null && wifiNameList.size() > 0) {
            listPopupWindow.show();
        }
    }


    public void hideSoftKeyboard(View v) {
        InputMethodManager inputMenager = (InputMethodManager) WifiSetting3Activity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMenager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Byte runs split from the zero-separated list reply.
     */
    List<byte[]> result ;
    /**
     * Number of list chunks received so far in the current reply; reset to 0 once the expected
     * count is reached.
     */
    int packNum = 0;
    byte[] wifiList;
    /**
     * Set by the first chunk of a list reply and checked by the 5-second timer in getWifiList().
     */
    boolean isReturnWifiList;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // The access-point path validates inside save(); the BLE path validates here and
                // also requires at least 8 password characters, which save() does not check.
                if (isNew == 0) {
                    save();
                } else {
                    wifiNameMsg = wifiName.getText().toString();
                    wifiPasswordMsg = wifiPassword.getText().toString();
                    if (TextUtils.isEmpty(wifiNameMsg)) {
                        ToastUtils.show(this, "请填写WiFi名称");
                    } else if (TextUtils.isEmpty(wifiPasswordMsg)) {
                        ToastUtils.show(this, "请填写WiFi密码");
                    } else if (wifiPasswordMsg.length() < 8) {
                        ToastUtils.show(this, "密码不能少于8位");
                    } else {
                        startLoading("正在配置");
                        // The progress dialog is shown first, and the packets start one second
                        // later on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            setPara();
                            }
                        }, 1000);
                    }
                }
                break;
            case R.id.wifi3_cancel_btn:
                finish();
                break;
            //点击下拉框显示wifi列表
            case R.id.iv_arrow:
                if (isNew == 0) {
                    // Scan SSIDs are merged into the existing list without clearing it, so names
                    // from earlier taps stay. Quotes are stripped, empty names are skipped and
                    // duplicates are added once.
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    Log.i("","getScanResults().size()======="+scanResults.size());
                    String ssid = null;
                    for (ScanResult scanResult : scanResults) {
                        ssid = scanResult.SSID.replace("\"", "");
                        if (!TextUtils.isEmpty(ssid)) {
                            if (!wifiNameList.contains(ssid)) {
                                wifiNameList.add(ssid);
                            }
                        }
                    }
                    for (String s:wifiNameList){
                        Log.e("wifiNameList", "name---"+s);
                    }
                    // The access point that save() requires the phone to join is kept out of the
                    // choices; since duplicates are never added, a single remove() takes it out.
                    if (wifiNameList.contains("FitPatch-H1")) {
                        wifiNameList.remove("FitPatch-H1");
                    }
                    wifiAdapter.notifyDataSetChanged();
                } else {
                    // The BLE path empties the list and asks the device after 100 ms, so the
                    // showListPopup() call below finds nothing to show; the popup opens later from
                    // GET_WIFI_LIST_SUCCESS.
                    wifiNameList.clear();
                    startLoading("正在获取WiFi列表");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getWifiList();
                        }
                    },100);
                }
                hideSoftKeyboard(wifiName);
                showListPopup();
                break;
        }
    }

    /**
     * Builds one byte string from the entered name and password plus the fixed domain and port,
     * splits it into 15-byte packets and writes them; device replies arrive as SET_PARA_SUCCESS or
     * SET_PARA_FAIL.
     */
    private void setPara() {
        setParaFlag = 0;
        isSuccess = false;
        // Captured for the guard below, which compares it with the field when it fires.
        final int attempt = ++setParaAttempt;
        // This is a 60-second guard. It fires SET_PARA_FAIL with no data, which the handler shows
        // as a timeout, unless a reply has set isSuccess first or a later attempt has started.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isSuccess && attempt == setParaAttempt) {
                    endLoad();
                    Log.e("wifi  ", "参数设置 超时------");
                    handler.sendEmptyMessage(SET_PARA_FAIL);
                }
            }
        }, 60000);

        List<byte[]> infoList = new ArrayList<>();
        int packNum = 1;
        String ssid = wifiNameMsg;
        String key = wifiPasswordMsg;
        String domain = BasicService.BLE_CNF_NAME;
        String port = BasicService.PORT;
        // Layout is SSID:<name>,KEY:<password>,DOMAIN:<domain>,PORT:<port>; getBytes() uses the
        // default charset, UTF-8 on Android, so a non-ASCII name takes more than one byte per
        // character.
        String info = ",KEY:" + key + ",DOMAIN:" + domain + ",PORT:" + port;
        // The three loops below copy the prefix, the name and the rest in that order, so index
        // ends exactly at infoLen.
        int infoLen = "SSID:".getBytes().length + ssid.getBytes().length + info.getBytes().length;
        byte[] infoBy = new byte[infoLen];
        int index = 0;
        for (int i = 0; i < "SSID:".getBytes().length; i++) {
            infoBy[index++] = "SSID:".getBytes()[i];
        }
        for (int i = 0; i < ssid.getBytes().length; i++) {
            infoBy[index++] = ssid.getBytes()[i];
        }
        for (int i = 0; i < info.getBytes().length; i++) {
            infoBy[index++] = info.getBytes()[i];
        }
        // Up to 15 bytes fit one packet and go through the direct write in the else branch at the
        // end.
        if (infoLen <= 15) {
            packNum = 1;
        } else {
            // Packets carry 15 payload bytes each. For example, infoLen 40 gives (40 + 14) / 15 = 3
            // packets of 15, 15 and 10 bytes, and the last one is zero-padded to 15.
            packNum = (infoLen + 14) / 15;
        }
        Log.e("wifi info++++++++++", "infoBy.length=========" + infoLen + "++++++packNum---" + packNum);
        if (packNum > 1) {
            for (int i = 0; i < packNum; i++) {
                // A fresh zeroed array for each packet, so bytes past a short final chunk stay 0.
                byte[] dataPack = new byte[15];
                if (infoLen - (i * 15) < 15) {
                    System.arraycopy(infoBy, i * 15, dataPack, 0, infoLen - (i * 15));
                } else {
                    System.arraycopy(infoBy, i * 15, dataPack, 0, 15);
                }
                infoList.add(dataPack);
            }
            for (int i = 0; i < infoList.size(); i++) {
                final BleCommand setPara = new BleCommand();
                // Each command is given the packet count, its own chunk and its position i.
                setPara.setData(packNum, infoList.get(i), i);
                // Packets are spaced 200 ms apart. They are posted to the main thread's handler,
                // so the interface keeps running between them.
                final int finalPackNum = packNum;
                // Delay is 200 × (i + 1) ms; with 3 packets they go out at 200, 400 and 600 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                BleManager.getInstance().write(setPara, new BleManager.BleWriteCallback() {
                    @Override
                    public void success() {
                        // WRITE_SET_PARA_SUCCESS is sent only once every packet write is
                        // confirmed; each failed write sends its own WRITE_SET_PARA_FAIL.
                        setParaFlag++;
                        if (setParaFlag == finalPackNum) {
                            handler.sendEmptyMessage(WRITE_SET_PARA_SUCCESS);
                        }
                    }

                    @Override
                    public void fail() {
                        handler.sendEmptyMessage(WRITE_SET_PARA_FAIL);
                    }
                }, new BleCallback() {
                    @Override
                    public void success(BleResult bleResult) {
                        isSuccess = true;
                        handler.sendEmptyMessage(SET_PARA_SUCCESS);
                        Log.e("wifi info******", "success---");
                    }

                    @Override
                    public void fail(BleResult bleResult) {
                        isSuccess = true;
                        // The payload goes into the "data" bundle so the handler can pick a toast
                        // from its first byte.
                        byte[] data = bleResult.getPayload();
                        Message msg = new Message();
                        msg.what = SET_PARA_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("data", data);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        Log.e("wifi info******", "fail---");
                    }
                });
                    }
                }, 200L * (i + 1));
            }
        } else {
            // A single packet is written at once, with no 200 ms delay, and its write result is
            // reported without counting.
            BleCommand setPara = new BleCommand();
            setPara.setData(packNum, infoBy, 0);
            BleManager.getInstance().write(setPara, new BleManager.BleWriteCallback() {
                @Override
                public void success() {
                    handler.sendEmptyMessage(WRITE_SET_PARA_SUCCESS);
                }

                @Override
                public void fail() {
                    handler.sendEmptyMessage(WRITE_SET_PARA_FAIL);
                }
            }, new BleCallback() {
                @Override
                public void success(BleResult bleResult) {
                    isSuccess = true;
                    handler.sendEmptyMessage(SET_PARA_SUCCESS);
                    Log.e("wifi info******", "success---");
                }

                @Override
                public void fail(BleResult bleResult) {
                    isSuccess = true;
                    // Sent without a bundle, so the handler shows this failure as the timeout
                    // toast.
                    handler.sendEmptyMessage(SET_PARA_FAIL);
                    Log.e("wifi info******", "fail---");
                }
            });
        }
    }

    /**
     * 发送连接请求
     */
    private void sendConn() {
        // Runs only from the handler after a positive parameter reply; a positive reply closes the
        // BLE link before CONN_TEST_SUCCESS is posted.
        BleCommand sendConn = new BleCommand();
        sendConn.setStandby();
        BleManager.getInstance().write(sendConn, new BleManager.BleWriteCallback() {
            @Override
            public void success() {
                handler.sendEmptyMessage(WRITE_CONN_TEST_SUCCESS);
            }

            @Override
            public void fail() {
                handler.sendEmptyMessage(WRITE_CONN_TEST_FAIL);
            }
        }, new BleCallback() {
            @Override
            public void success(BleResult bleResult) {
                BleManager.getInstance().disconnect();
                handler.sendEmptyMessage(CONN_TEST_SUCCESS);
                Log.e("wifi ******", "sendConnectNetwork success---");

            }

            @Override
            public void fail(BleResult bleResult) {
                // Stored under "connResult", which the CONN_TEST_FAIL case reads.
                byte[] connResult = bleResult.getPayload();
                Message msg = new Message();
                msg.what = CONN_TEST_FAIL;
                Bundle bundle = new Bundle();
                bundle.putByteArray("connResult", connResult);
                msg.setData(bundle);
                handler.sendMessage(msg);
                Log.e("wifi ******", "sendConnectNetwork  fail---");
            }
        });
    }

    /**
     * 发送请求搜索WiFi列表
     */
    private void getWifiList() {
        // Starts a 5-second timer that reports failure unless a chunk of the list has arrived by
        // then.
        isReturnWifiList = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isReturnWifiList) {
                    Log.e("wifi  ", "获取WiFi列表 超时------");
                    handler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                }
            }
        }, 5000);
        BleCommand wifiCmd = new BleCommand();
        wifiCmd.setPending();
        BleManager.getInstance().write(wifiCmd, new BleManager.BleWriteCallback() {
            @Override
            public void success() {
                handler.sendEmptyMessage(WRITE_GET_WIFI_LIST_SUCCESS);
            }

            @Override
            public void fail() {
                handler.sendEmptyMessage(WRITE_GET_WIFI_LIST_FAIL);
            }
        }, new BleCallback() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void success(BleResult bleResult) {
                isReturnWifiList = true;

                // Each chunk is appended to bos, and wifiList is refreshed to the whole buffer so
                // far.
                byte[] data = bleResult.getPayload();
                bos.write(data,0,data.length);
                wifiList = bos.toByteArray();
                packNum++;
                Log.e("wifi wifiCmd--", "packNum==" + packNum+"---receiveData.getDatapackLen()=="+(int) bleResult.getAddress());
                // Parsing waits until the number of chunks reaches getAddress(); if getAddress()
                // returns 3, the third chunk triggers it.
                if (packNum >= bleResult.getAddress()) {
                    packNum = 0;
                    //wifiList==wifiName+'\0'+wifiName+'\0'+wifiName+'\0'
                    result=new ArrayList<>();
                    int index = 0;
                    // Splits on zero bytes: a list ending "ab\0cd\0" yields "ab" and "cd". Bytes
                    // after the last zero are dropped, and two zeros in a row give an empty run.
                    for (int i = 0; i < wifiList.length; i++) {
                        if (wifiList[i] == 0) {
                            byte[] child = new byte[i - index];
                            System.arraycopy(wifiList, index, child, 0, child.length);
                            result.add(child);
                            index = i + 1;
                            ByteUtils.logBytes(child);
                        }
                    }
                    ArrayList<String> names = new ArrayList<>();
                    for (byte[] res : result) {
                        // Decoded with the default charset; duplicates, a single space and empty
                        // names are skipped.
                        String name = new String(res);
                        if (!names.contains(name) && !" ".equals(name) && !"".equals(name)) {
                            names.add(name);
                        }
                    }
                    // Cleared so the next request does not start with the previous list's bytes.
                    bos.reset();
                    Log.e("wifi wifiCmd--", "success--" + Arrays.toString(names.toArray()));
                    Message msg = new Message();
                    msg.what = GET_WIFI_LIST_SUCCESS;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("nameList", names);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void fail(BleResult bleResult) {
                handler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                Log.e("wifi wifiCmd--", "fail");

            }
        });
    }

    //输入wifiName和wifiPassword
    String wifiNameMsg, wifiPasswordMsg;

    /**
     * 保存
     */
    private void save() {
        wifiNameMsg = wifiName.getText().toString();
        wifiPasswordMsg = wifiPassword.getText().toString();
        if (TextUtils.isEmpty(wifiNameMsg)) {
            ToastUtils.show(this, "请填写WiFi名称");
        } else if (TextUtils.isEmpty(wifiPasswordMsg)) {
            ToastUtils.show(this, "请填写WiFi密码");
        } else {
            //check the current WIFI name which connected.
            String wificonnectedName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            Log.i("SetWifi", "当前连接的WiFi名称======" + wificonnectedName);

            if(TextUtils.isEmpty(wificonnectedName )){
                ToastUtils.show(WifiSetting3Activity.this, "请设置WiFi为“FitPatch-H1”");
                return;
            }
            // The match is exact and case-sensitive.
            if(!wificonnectedName.equals("FitPatch-H1")){
                ToastUtils.show(WifiSetting3Activity.this, "请设置WiFi为“FitPatch-H1”");
                return;
            }

            // sendConfig() runs on a one-thread executor to keep network work off the main thread;
            // shutdown() lets that queued task finish and then frees the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    WifiConfigSender wifiConfigSender = new WifiConfigSender();
                    wifiConfigSender.sendConfig(BasicService.STAND_IP, BasicService.STAND_PORT, wifiNameMsg, wifiPasswordMsg, new WifiConfigSender.ConfigCallback() {
                        @Override
                        public void onSuccess(String msg) {
                            // The callbacks may come on the worker thread, so toasts and
                            // navigation go through runOnUiThread; unlike the BLE path, success
                            // does not finish this screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(WifiSetting3Activity.this, getString(R.string.wifi_set_ok));
                                    Intent intent = new Intent(WifiSetting3Activity.this, WifiSettingSuccessActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(WifiSetting3Activity.this,getString( R.string.wifi_set_error));
                                }
                            });
                            // On failure the screen closes after the error toast is queued.
                            finish();
                        }
                    });
                }

            });
            executor.shutdown();
        }
    }

    private void endLoad() {
        SYSDiaLogUtils.dismissProgress();
    }


    private void startLoading(String hintText) {
        // Cancelling the dialog closes the whole screen, which abandons any request still in
        // progress.
        SYSDiaLogUtils.showProgressDialog(WifiSetting3Activity.this, SYSDiaLogUtils.SYSDiaLogType.IosType, hintText, false,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Runs on the main thread; a Count event with count 1 closes the screen with a toast, but only
     * on the BLE path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Count count) {
        if (count.count == 1) {
            if (isNew != 0) {
                ToastUtils.show(this, "蓝牙已断开");
                finish();
            }
        }
    }

}
