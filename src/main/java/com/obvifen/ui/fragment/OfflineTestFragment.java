/*
 * Runs the offline long-duration ECG recording screen for a Bluetooth patch. The user picks a 12,
 * 24 or 32 hour mode and starts or stops a recording through EcgMeasureManager, and a Timer shows
 * the remaining time. When the patch still holds recorded data, the upload layout is shown. For
 * models containing "V1.1" this fragment runs the whole transfer itself: BLE data pull, OSS
 * upload, event upload, closing the server record, then erasing the patch, each step triggered by
 * Chunk events from EventBus. A Handler with numeric message codes carries the steps and arms
 * delayed checks that open retry dialogs. Transfer progress lives in static BleConstants counters
 * that other screens also read.
 */
package com.obvifen.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvifen.R;
import com.obvifen.ble.BleConstants;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.ble.ecg.EcgCallback;
import com.obvifen.ble.ecg.EcgMeasureManager;
import com.obvifen.ble.ecg.OfflineRecorder;
import com.obvifen.callback.ProgressListener;
import com.obvifen.data.Chunk;
import com.obvifen.data.ValueHolder;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.oss2.OssStorage;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.Callback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.UploadOfflineDataActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BleUploadDialog;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.AnimationUtils2;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceStateHelper;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own click listener for the three duration cards and the start, stop, upload
 * and clear buttons. Screen state changes only through showInitLayout, showTestingLayout and
 * showUploadLayout, each of which posts its view changes to the UI thread.
 */
public class OfflineTestFragment extends BaseTestFragment implements View.OnClickListener {
    public static final String TAG = "OfflineTestFragment";

    /**
     * Passed to LogUtil.logEvent as the class tag for the record begin and end events logged by
     * this fragment.
     */
    public Class mClass = getClass();

    /**
     * Created lazily by startTimer and nulled by stopTimer, so a non-null value means the
     * countdown is running and further startTimer calls do nothing.
     */
    Timer timer;//定时器。每秒更新一次最新的时间信息

    MyTimerTask task;

    /**
     * 倒计时时间，秒单位
     */
    public static final int TIME_H12 = 12 * 60 * 60;//12小时
    public static final int TIME_H24 = 24 * 60 * 60;//24小时
    public static final int TIME_H32 = 32 * 60 * 60;//32小时

    /**
     * offlineWorkMode holds one of these four values. It is cast to a byte for createRecorder, and
     * -1 blocks the start button until a duration is chosen.
     */
    public static final int TIME_MODE_NON = -1;//未改变
    public static final int TIME_MODE_H12 = 0;//12小时模式
    public static final int TIME_MODE_H24 = 1;//24小时模式
    public static final int TIME_MODE_H32 = 2;//32小时模式

    //已测量的时间，单位为秒
    private static volatile long testTime;

    private View mView;
    private ProgressBar pb_content;
    private TextView tv_total_time;
    private TextView tv_progress;
    private LinearLayout ll_start;
    private LinearLayout ll_stop;
    private ImageView iv_op;
    private TextView tv_record;
    private LinearLayout ll_upload;
    private TextView tv_upload_progress;
    private RelativeLayout rl_12;
    private RelativeLayout rl_24;
    private RelativeLayout rl_32;
    private TextView tv_clear;
    /**
     * Cached from BaseApplication only inside chooseTime, where it is compared against the
     * per-mode battery thresholds. Other checks read the battery directly.
     */
    private int battery = 0;
    /**
     * Written by chooseTime and syncTestTime. It is reset to TIME_MODE_NON by stopTest and when a
     * resumed server record has already run its full duration. changeTab and the timer task read
     * it.
     */
    private int offlineWorkMode = -1;//0:12小时模式    1：24小时模式   2：32小时模式

    private BleConnectedStateReceiver receiver;
    /**
     * Guards against registering the receiver twice if onCreate runs again before onDestroy.
     * onDestroy clears it.
     */
    private boolean isRegistered = false;
    /**
     * Together with FAST_CLICK_DELAY_TIME this debounces the start button. A tap within 1500 ms of
     * the last accepted tap is logged and ignored.
     */
    private long lastClickTime = 0;
    private static final int FAST_CLICK_DELAY_TIME = 1500;
    /**
     * Shared by the runtime permission request and the all-files-access settings screen. Both
     * results come back through onActivityResult or onRequestPermissionsResult and lead to
     * startTest.
     */
    private static final int REQUEST_CODE = 259;

    /**
     * 剩余测试时间，秒单位
     */
    long surplusTime;

    /**
     * Set by createRecorder in startTest or by newRecorder in syncTestTime. The timer task reads
     * currentRecord.timebegin from it each tick, so it must be assigned before startTimer is
     * called.
     */
    OfflineRecorder offlineEcgTest;


    /**
     * Holds the device-offline retry dialog built once by deviceOffline. Handler message 100004
     * dismisses it when the watchdog sees transfer progress again.
     */
    CommonDialog deleteHistory;
    /**
     * Loop condition of the watchdog thread in startThread. It is cleared on events 60 and 70, in
     * showMessage, and when the received count reaches the total, which ends the thread within one
     * 2 s poll.
     */
    private boolean isupload = false;
    /**
     * Ensures only one watchdog thread runs. The thread clears it when its loop exits, and the
     * retry paths clear it before a transfer restarts.
     */
    private boolean mIsStartThread = false;

    /**
     * Created without a Looper argument, so it handles messages on the thread that constructs the
     * fragment. Codes 100001–100004 and 100008–100009 drive transfer steps. Codes 100005–100007
     * are delayed checks that compare a success flag and show a retry dialog if the expected reply
     * never arrived.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted when event 40 reports that data transfer has begun. It starts the 2 s
                // progress watchdog.
                case 100001:
                    isupload = true;
                    startThread();
                    break;
                // Posted for every event 41 data chunk. It redraws the percentage from the
                // BleConstants counters.
                case 100002:
                    updateValue();
                    break;
                // Posted on events 70 and 80 and by the watchdog when the received count reaches
                // the total. showMessage then moves on to the OSS upload.
                case 100003:
                    showMessage();
                    break;
                case 100004:
                    cancelTermBleDialog();
                    break;
                // Armed 10 s after each readHolterData request. If neither event 41 nor 51 has set
                // the flag by then, the event-data retry dialog opens.
                case 100005:
                    if (!mIsSendEventDataToBLE_Success) {
                        SendEventDataToBLEDialog();
                    }
                    break;
                // Armed 5 s after checkOfflineRecord(true). Events 21, 30 and 41 set the flag, so
                // the retry dialog appears only if the patch sent none of them.
                case 100006:
                    if (!mIsSendDataToBLE_Success) {
                        SendDataToBLEDialog();
                    }
                    break;
                // Armed 10 s after the OSS upload begins. The first progress callback sets the
                // flag. On timeout misUpload is cleared first, so the retry dialog's confirm can
                // call uploadEcgDataService again.
                case 100007:
                    if (!mIsSendDataToOSS_Success) {
                        misUpload = false;
                        netWorkExceptionOffline(0, null);
                    }
                    break;
                // Posted on event 21, when the patch reports no stored data. The screen returns to
                // the initial layout with a toast.
                case 100008:
                    showInitLayout();//显示界面
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(getActivity(), "心贴中没有数据");
                        }
                    });

                    break;
                // Posted on event 30, when the patch reports it is still recording. A dialog
                // offers to power the patch off, and the BLE progress bar is hidden.
                case 100009:
                    showOfflineTestingDialog();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pb_content.getVisibility() == View.VISIBLE) {
                                pb_content.setVisibility(View.GONE);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by the first OSS progress callback and read by the 100007 check. showMessage resets it
     * before each upload.
     */
    private boolean mIsSendDataToOSS_Success = false;
    /**
     * Re-entry guard for uploadEcgDataService. It is cleared on success, on failure, and by the
     * 100007 timeout. A failure callback that arrives after the timeout has already cleared it
     * returns early, so only one retry dialog opens.
     */
    private boolean misUpload = false;

    /**
     * Set by events 41 and 51. It tells the 100005 check that the patch answered the event-data
     * request.
     */
    private boolean mIsSendEventDataToBLE_Success = false;
    /**
     * Set by events 21, 30 and 41. It tells the 100006 check that the patch answered
     * checkOfflineRecord.
     */
    private boolean mIsSendDataToBLE_Success = false;

    /**
     * 弹出传送数据的弹框，蓝牙传输断开，重新激活传输
     */
    private void SendEventDataToBLEDialog() {
        // Opens when the event-data request gets no reply within 10 s. Confirm works only while a
        // device is connected: it repeats readHolterData and re-arms the 10 s check. Otherwise a
        // toast is shown and the dialog stays open. Cancel calls clearData(false), which zeroes
        // the transfer counters and leaves the server record open.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonDialog dialog = new CommonDialog(activity, getString(R.string.notice), "请求用户事件信息，有数据，心贴无响应。", "重新传输", "取消数据上传");
                dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {

                    @Override
                    public void doCancel() {
                        dialog.dismiss();
                        clearData(false);

                    }

                    @Override
                    public void doConfirm() {
                        // The dialog is dismissed only after the connection check passes, so a
                        // disconnected tap leaves it up for another try.
                        if (BleManager.getInstance().bleDevice != null && BleManager.getInstance().isConnected()) {
                            dialog.dismiss();
                            BleManager.getInstance().readHolterData();
                            mIsSendEventDataToBLE_Success = false;
                            mHandler.sendEmptyMessageDelayed(100005, 10000);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "蓝牙是断开状态无法上传数据,请保持心贴处于开机状态并且保持心贴在手机附近", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * 弹出传送数据的弹框，蓝牙传输断开，重新激活传输
     */
    private void SendDataToBLEDialog() {
        // Opens when checkOfflineRecord gets no reply within 5 s. It offers to restart the
        // transfer from the beginning or abandon it through clearData(false).
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonDialog dialog = new CommonDialog(activity, getString(R.string.notice), "请求心贴数据，有数据，心贴无响应。", "重新传输", "取消数据上传");
                dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doCancel() {
                        dialog.dismiss();
                        clearData(false);
                    }

                    @Override
                    public void doConfirm() {


                        if (BleManager.getInstance().bleDevice != null && BleManager.getInstance().isConnected()) {
                            dialog.dismiss();
                            // All four upload flags are reset so a fresh watchdog thread can start
                            // on event 40 and the OSS step can run again. This is the same
                            // sequence the upload button uses.
                            isupload = false;
                            mIsStartThread = false;
                            misUpload = false;
                            mIsSendDataToBLE_Success = false;
                            mHandler.sendEmptyMessageDelayed(100006, 5000);
                            BleManager.getInstance().checkOfflineRecord(true);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The remaining-time text and the progress bar share the spot,
                                    // so one is hidden whenever the other is shown.
                                    tv_total_time.setVisibility(View.GONE);
                                    pb_content.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "蓝牙是断开状态无法上传数据,请保持心贴处于开机状态并且保持心贴在手机附近", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void cancelTermBleDialog() {
        // Dismisses the device-offline dialog only if it exists and is showing. The watchdog posts
        // this through 100004 whenever the received index has advanced.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deleteHistory != null && deleteHistory.isShowing()) {
                    deleteHistory.dismiss();
                }
            }
        });
    }

    /**
     * 切换测量模式
     */
    private void changeTab() {
        // Highlights the chosen duration card and seeds testTime. For a chosen mode, testTime
        // becomes the full duration minus one second unless a recording is running and testTime is
        // already above zero, so a live count is not overwritten. For example, TIME_MODE_H24 gives
        // 86399. TIME_MODE_NON zeroes testTime and clears all three highlights. Any other value
        // changes nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (offlineWorkMode) {
                    case TIME_MODE_NON:
                        testTime = 0L;
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;

                    case TIME_MODE_H12:
                        if (!(EcgMeasureManager.getInstance().isRecording() && testTime > 0)) {
                            testTime = TIME_H12 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_12));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;
                    case TIME_MODE_H24:
                        if (!(EcgMeasureManager.getInstance().isRecording() && testTime > 0)) {
                            testTime = TIME_H24 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_24));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;
                    case TIME_MODE_H32:
                        if (!(EcgMeasureManager.getInstance().isRecording() && testTime > 0)) {
                            testTime = TIME_H32 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_32));
                        break;
                }
            }
        });

    }

    private void chooseTime(int type) {
        // A duration can be chosen only while the patch is connected and not recording. Otherwise
        // a toast explains why and offlineWorkMode stays as it was.
        if (BleManager.getInstance().isConnected()) {
            if (!EcgMeasureManager.getInstance().isRecording()) {
                battery = BaseApplication.getInstance().getBattery();
                // Battery thresholds: below 20 refuses every mode, below 60 refuses the 24 and 32
                // hour modes, and below 80 refuses the 32 hour mode. For example, a battery of 70
                // allows 12 and 24 but shows low_pow for 32.
                if (battery < 20) {
                    Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (battery < 60 && type > TIME_MODE_H12) {
                    Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (battery < 80 && type > TIME_MODE_H24) {
                    Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
                    return;
                }


                // The mode is stored before changeTab runs, because changeTab reads
                // offlineWorkMode on the UI thread.
                offlineWorkMode = type;
                changeTab();
            } else {
                ToastUtils.show(getActivity(), getString(R.string.ing_not_choose_time));
            }
        } else {
            ToastUtils.show(getActivity(), getString(R.string.please_connect_ble));
        }
    }

    @Override
    public void initEvent() {
        // Every clickable control routes to this fragment's onClick, which branches on the view
        // id.
        rl_12.setOnClickListener(this);
        rl_24.setOnClickListener(this);
        rl_32.setOnClickListener(this);
        ll_start.setOnClickListener(this);
        ll_stop.setOnClickListener(this);
        ll_upload.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    @Override
    public void resetUI() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the all-files-access settings screen. Only API 30 and above is
        // checked, because that screen is only opened on those versions. The test starts only if
        // the grant is now present.
        if (requestCode == REQUEST_CODE) {
            //判断是否是Android 11 以上版本
            if (Build.VERSION.SDK_INT >= 30) {
                // 判断是否有管理所有文件访问权限
                if (Environment.isExternalStorageManager()) {
                    startTest();
                } else {
                    ToastUtils.show(getActivity(), "存储权限获取失败");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_12://点击选择测量时间
                chooseTime(TIME_MODE_H12);
                break;
            case R.id.rl_24:
                chooseTime(TIME_MODE_H24);
                break;
            case R.id.rl_32:
                chooseTime(TIME_MODE_H32);
                break;
            case R.id.ll_start:
                // Debounce check. The time is recorded only for taps that pass it, so a burst of
                // taps cannot keep pushing the window forward.
                if (System.currentTimeMillis() - lastClickTime < FAST_CLICK_DELAY_TIME) {
                    Log.i(TAG, "Click button too fast");
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // A duration is required only when no recording is running. If a recording is
                // running, startTest itself rejects the tap with change_page_forbid.
                if (!EcgMeasureManager.getInstance().isRecording()) {
                    if (offlineWorkMode == -1) {
                        ToastUtils.show(getActivity(), getString(R.string.please_choose_offline_time));
                        return;
                    }
                }
                if (isHasSdCardPermission()) {
                    startTest();
                } else {
                    // Explains the storage request before the system prompt. Refusing only closes
                    // the dialog, and no test starts.
                    CommonDialog confirmDialog = new CommonDialog(getActivity(), "提示", "为了缓存心电数据生成数据报告我们将申请开启存储权限", "同意", "拒绝");
                    confirmDialog.show();
                    confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                        @Override
                        public void doCancel() {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                        }

                        @RequiresApi(api = 30)
                        @Override
                        public void doConfirm() {
                            // API 30 and above uses all-files access through the settings screen,
                            // with the result in onActivityResult. API 23–29 requests the two
                            // runtime storage permissions, with the result in
                            // onRequestPermissionsResult. Older versions hold them from install
                            // and start directly.
                            if (Build.VERSION.SDK_INT >= 30) {
                                if (Environment.isExternalStorageManager()) {
                                    startTest();
                                } else {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    Uri uri = Uri.parse("package:" + getActivity().getApplicationContext().getPackageName());
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_CODE);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        startTest();
                                    } else {
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                    }
                                } else {
                                    startTest();
                                }
                            }
                            // The explanation dialog is dismissed on every confirm path, including
                            // the ones that start the test immediately.
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                        }
                    });
                }
                break;
            case R.id.ll_stop:
                // Stopping requires network. stopTest updates the layout and asks the manager to
                // stop the recorder. After that, the stop command is sent to the patch through
                // offlineEcgTest.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                stopTest();
                offlineEcgTest.sendStopCommand();   // 发送停止测量指令
                break;
            case R.id.ll_upload:
                // When BleConstants.isOadInProgress is set, the transfer runs inside this
                // fragment. Otherwise the upload is handed to UploadOfflineDataActivity.
                if (BleConstants.isOadInProgress) {
                    // A nonzero holterTotalDots means a device transfer is already underway, so
                    // the tap is ignored.
                    if (BleConstants.holterTotalDots.intValue() != 0) return;
                    if (!BleManager.getInstance().isBluetoothEnabled()) {
                        Toast.makeText(getActivity(), R.string.ble_upload_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Needs a connected patch with battery above 0, full patch info stored for its
                    // MAC, and network. These are the same gates as startTest.
                    if (BleManager.getInstance().isConnected() && BaseApplication.getInstance().getBattery() > 0) {
                        DBFitPatch fitpatchInfo = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
                        if (fitpatchInfo == null || TextUtils.isEmpty(fitpatchInfo.deviceName) || TextUtils.isEmpty(fitpatchInfo.serialNumber) || TextUtils.isEmpty(fitpatchInfo.firmwareVersion) || TextUtils.isEmpty(fitpatchInfo.model)) {
                            BleManager.getInstance().infoUpdated = false;
                            Toast.makeText(getActivity(), "心贴未准备好，请稍等片刻……", Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
                            return;
                        }
                        if (!NetworkUtils.isNetworkAvailable()) {
                            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Models containing "V1.1" use the in-fragment BLE transfer. Any other
                        // model opens UploadOfflineDataActivity.
                        if (fitpatchInfo.model != null && fitpatchInfo.model.contains("V1.1")) {
                            if (BleManager.getInstance().isConnected()) {
                                // A payload size of 0 triggers an MTU request of 255 and a wait
                                // toast. The user must tap again once the payload size is known.
                                if (BleManager.getInstance().getPayloadSize() > 0) {
                                    // Battery from 0 to 30 is refused with a charging hint. Above
                                    // 30 starts the transfer. A negative battery value gets the
                                    // wait toast.
                                    if (BaseApplication.getInstance().getBattery() <= 30 && BaseApplication.getInstance().getBattery() >= 0) {
                                        Toast.makeText(getActivity(), "心贴电量不足,请充电30到40分钟后再进行数据的上传", Toast.LENGTH_LONG).show();
                                    } else if (BaseApplication.getInstance().getBattery() > 30) {
                                        // Starts the transfer: resets the flags, arms the 5 s
                                        // 100006 check, and asks the patch for its offline record.
                                        // The patch's replies come back as Chunk events in
                                        // onMessageEventMain.
                                        isupload = false;
                                        mIsStartThread = false;
                                        misUpload = false;
                                        mIsSendDataToBLE_Success = false;
                                        mHandler.sendEmptyMessageDelayed(100006, 5000);
                                        BleManager.getInstance().checkOfflineRecord(true);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_total_time.setVisibility(View.GONE);
                                                pb_content.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        Toast.makeText(getActivity(), "心贴未准备好，请稍等片刻……", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    BleManager.getInstance().requestMtu(255);
                                    Toast.makeText(getActivity(), "心贴未准备好，请稍等片刻……", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                ToastUtils.show(getActivity(), getString(R.string.please_connect_ble));
                            }
                        } else {
                            startActivity(new Intent(getContext(), UploadOfflineDataActivity.class));
                        }

                    } else {
                        Toast.makeText(getActivity(), R.string.ble_upload_hint, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = " + BaseApplication.getInstance().getBattery());

                    }
                } else {
                    startActivity(new Intent(getContext(), UploadOfflineDataActivity.class));
                }
                break;
            case R.id.tv_clear://清除数据
                // Clearing is blocked while a transfer is counted as in progress, and it needs
                // network. The actual erase happens only after confirming in showDelDataDialog.
                if (BleConstants.holterTotalDots.intValue() != 0) return;
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                showDelDataDialog();
                break;
            default:
                break;
        }
    }

    private void showDelDataDialog() {
        // Confirm relabels the button while clearOfflineData runs. On success the initial layout
        // returns, and a ValueHolder with the current record id is posted on EventBus when that id
        // exists. On failure a toast is shown. The dialog is dismissed in both cases.
        CommonDialog sureDelete = new CommonDialog(getActivity(), getString(R.string.delete_history_offline_ecgdata), getString(R.string.sure_delete_device_ecgdata), getString(R.string.yes), getString(R.string.no));
        sureDelete.show();
        sureDelete.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                sureDelete.dismiss();
            }

            @Override
            public void doConfirm() {
                sureDelete.confirmBtn.setText("正在清除……");
                EcgMeasureManager.getInstance().clearOfflineData(new EcgMeasureManager.ClearDataCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess) {
                            Log.d(TAG, "离线数据清除成功 " + isSuccess);
                            showInitLayout();
                            if (offlineEcgTest != null && offlineEcgTest.currentRecord != null && offlineEcgTest.currentRecord.id != null) {
                                EventBus.getDefault().post(new ValueHolder(offlineEcgTest.currentRecord.id));
                            }
                        } else {
                            Log.d(TAG, "离线数据清除失败 " + isSuccess);
                            ToastUtils.show(getContext(), "离线数据清除失败");
                        }
                        sureDelete.dismiss();
                    }
                });
            }
        });
    }

    private void showUploadDataDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonDialog uploadDialog = new CommonDialog(activity, getString(R.string.notice), getString(R.string.please_updata_rightnow), getString(R.string.updata_offline_ecgdata_rightnow), getString(R.string.not_updata_offline_ecgdata));
                uploadDialog.show();
                uploadDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doCancel() {
                        uploadDialog.dismiss();
                    }

                    @Override
                    public void doConfirm() {
                        uploadDialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the application context, so it stays active while the
        // fragment lives, even without a view. onDestroy unregisters it. The EventBus registration
        // delivers Chunk events to onMessageEventMain on the main thread until onDestroy.
        if (!isRegistered) {
            isRegistered = true;
            receiver = new BleConnectedStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cunw.bleDevice.connectedState");
            BaseApplication.getInstance().registerReceiver(receiver, intentFilter);
            Log.i(TAG, "Register Broadcast");
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver check keeps unregisterReceiver from being called when onCreate never
        // registered one.
        if (receiver != null) {
            isRegistered = false;
            BaseApplication.getInstance().unregisterReceiver(receiver);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Both permissions are checked again instead of reading grantResults. The test starts
            // only when both are granted now.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startTest();
            } else {
                ToastUtils.show(getActivity(), "存储权限获取失败");
            }
        }
    }

    /**
     * 开始测量
     */
    @Override
    public void startTest() {
        // Gates run in this order: Bluetooth enabled; connected with battery above 0; complete
        // patch info stored for the MAC; network available; no pending firmware update; no
        // recording running; and the parent's offline test not running. The first failing gate
        // returns with a toast or dialog.
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!(BleManager.getInstance().isConnected() && BaseApplication.getInstance().getBattery() > 0)) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = " + BaseApplication.getInstance().getBattery());
            return;
        }
        //判断心贴是否完全获取（心贴信息已经录入数据库）
        DBFitPatch fitpatchInfo = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));//根据mac地址查询心贴信息
        if (fitpatchInfo == null || TextUtils.isEmpty(fitpatchInfo.deviceName) || TextUtils.isEmpty(fitpatchInfo.serialNumber) || TextUtils.isEmpty(fitpatchInfo.firmwareVersion) || TextUtils.isEmpty(fitpatchInfo.model)) {
            // Missing patch info clears BleManager.infoUpdated before returning, and the user is
            // asked to wait and tap again.
            BleManager.getInstance().infoUpdated = false;
            Toast.makeText(getActivity(), "心贴未准备好，请稍等片刻……", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if(BaseApplication.getInstance().isNeedUpdateFirmWave()){
            // When a firmware update is pending, the start is abandoned and the update dialog is
            // shown. Both callbacks are empty, so the test does not resume after the update and
            // the user must tap start again.
            FirmwareUpdateUtil.getInstance().showUpdateDialog(activity, new FirmwareUpdateUtil.FirmwareUpdateCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail() {

                }
            });
            return;
        }

        if (EcgMeasureManager.getInstance().isRecording()) {
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }
        // homeFragment is assigned in onLazyLoad. Its offlineTestRunning flag blocks a second
        // start and shows its own dialog instead.
        if (homeFragment.offlineTestRunning) {
            homeFragment.showOfflineTestingDialog();
            return;
        }
        //开始测量前，检查是否有离线数据未上传
        EcgMeasureManager.getInstance().getOfflineSize(new EcgMeasureManager.OfflineSizeCallback() {
            @Override
            public void onResult(int offlimeSize) {
                if (offlimeSize > 0) {
                    // 有离线数据未上传，不能开始测量
                    Log.d(TAG, "心贴中有 " + offlimeSize + "离线数据，显示上传界面");
                    // 显示上传界面

                    showUploadLayout();
                    return;
                }
                Log.d(TAG, " 心贴中没有离线数据，可以开始测量");
                // The lock is taken before the recorder is created and is released in onFailure.
                // On success it stays held for the recording.
                BaseApplication.getInstance().setLock(true);

                // 显示测量中界面

                showStartingView();
                // The spinner from showStartingView and the loading dialog stay until one of the
                // recorder callbacks hides them.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.createLoadingDialog(getActivity(), "");
                    }
                });

                // offlineWorkMode is 0, 1 or 2 here because the start tap requires a chosen mode.
                // It is narrowed to a byte. On success the testing layout appears and the
                // countdown starts from the new record's timebegin.
                offlineEcgTest = EcgMeasureManager.getInstance().createRecorder(getActivity(), (byte) offlineWorkMode, new EcgCallback() {
                    @Override
                    public void onSuccess(Status status) {
                        LoadingDialog.hideLoadingDialog();
                        Log.i(TAG, "开始离线测量成功");
                        showTestingLayout();//显示测试中界面
                        startTimer();//开启计时器
                        LogUtil.logEvent(mClass, String.valueOf(offlineEcgTest.currentRecord.id), "ECG Record Begin", "Success");
                    }

                    @Override
                    public void onFailure(Status status) {
                        LoadingDialog.hideLoadingDialog();
                        LogUtil.logEvent(mClass, String.valueOf(offlineEcgTest.currentRecord.id), "ECG Record Begin", "fail");
                        BaseApplication.getInstance().setLock(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failure codes 2, 7 and 9 each show a specific toast. Every code,
                                // including these, returns the screen to the initial layout.
                                if (status.code == 2) {
                                    Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                                } else if (status.code == 7) {
                                    Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                                } else if (status.code == 9) {
                                    Toast.makeText(getActivity(), R.string.sync_clock_fail, Toast.LENGTH_SHORT).show();
                                }
                                showInitLayout();
                            }
                        });
                        Log.i(TAG, "开始离线测量失败");

                    }
                });
            }
        });

    }

    /**
     * 停止测量
     */
    @Override
    public void stopTest() {
        Log.d(TAG, "停止离线测量");
        // Clearing the parent's unfinished model keeps a later updateTestState from resuming this
        // record.
        homeFragment.unFinishEcgDataModel = null;
        offlineWorkMode = TIME_MODE_NON;
        // Chooses the layout from the manager's measured seconds. 30 or more shows the upload
        // layout, because the patch now holds data. Less returns to the initial layout. The layout
        // changes before stopRecorder reports back.
        if (EcgMeasureManager.getInstance().getTestTime() >= 30) {
            showUploadLayout();
        } else {
            showInitLayout();
        }

        EcgMeasureManager.getInstance().stopRecorder(new EcgCallback() {
            @Override
            public void onSuccess(Status status) {
                Log.d(TAG, "结束离线测量成功");
                LogUtil.logEvent(mClass, null, "ECG Record End", "Success");

            }

            @Override
            public void onFailure(Status status) {
                LogUtil.logEvent(mClass, null, "ECG Record End", "fail,code=" + status.code);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only failure code 4 is reported to the user. Other codes are just logged
                        // through logEvent.
                        if (status.code == 4) {
                            Log.d(TAG, "结束离线测量失败");
                            Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // The base stopTest runs last, after the layout change and the stop request.
        super.stopTest();
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Binds every view this fragment toggles. All show*Layout methods and the timer depend on
        // these fields being set before they run.
        mView = inflater.inflate(R.layout.fragment_measure_offline, container, false);

        rl_12 = mView.findViewById(R.id.rl_12);
        rl_24 = mView.findViewById(R.id.rl_24);
        rl_32 = mView.findViewById(R.id.rl_32);
        ll_start = mView.findViewById(R.id.ll_start);
        ll_stop = mView.findViewById(R.id.ll_stop);
        ll_upload = mView.findViewById(R.id.ll_upload);
        pb_content = mView.findViewById(R.id.pb_content);
        tv_progress = mView.findViewById(R.id.tv_progress);
        tv_upload_progress = mView.findViewById(R.id.tv_upload_progress);
        tv_total_time = mView.findViewById(R.id.tv_total_time);
        tv_clear = mView.findViewById(R.id.tv_clear);
        tv_record = mView.findViewById(R.id.tv_record);
        iv_op = mView.findViewById(R.id.iv_op);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A nonzero total means a transfer was under way. Returning to the screen shows the upload
        // layout with its progress bar.
        if (BleConstants.holterTotalDots.intValue() != 0) {
            haveOfflineDataHint();
        }
    }

    @Override
    public void onLazyLoad() {
        Log.i(TAG, "Offline test onLazyLoad");
        // The parent must be a HomeFragment. startTest, stopTest, syncTestTime and the receiver
        // all read its unfinished model and offline-test flag through this field.
        homeFragment = (HomeFragment) getParentFragment();
        updateTestState();
    }

    public void updateTestState() {
        // There are three paths. An unfinished server record of type 3 with an offlineType resumes
        // through syncTestTime. A connected patch in test state 0 shows upload or init depending
        // on its offline size. A disconnected patch shows init. A connected patch in any other
        // test state leaves the layout untouched.
        if (homeFragment.unFinishEcgDataModel != null && homeFragment.unFinishEcgDataModel.type.shortValue() == 3 && homeFragment.unFinishEcgDataModel.offlineType != null) {
            Log.d(TAG, "Continue UnFinish offline record  " + homeFragment.unFinishEcgDataModel.toString());
            LogUtil.logEvent(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id), "ECG Record Begin", "Continue UnFinish offline record " + homeFragment.unFinishEcgDataModel.id);

            //同步测量时间
            syncTestTime();
        } else if (BleManager.getInstance().isConnected()) {
            Log.d(TAG, "Device is connected");
            //检查心贴测试状态
            EcgMeasureManager.getInstance().queryTestState(new EcgMeasureManager.TestStateCallback() {
                @Override
                public void onResult(int testState) {
                    if (testState == 0) {
                        //获取心贴中离线数据数目
                        EcgMeasureManager.getInstance().getOfflineSize(new EcgMeasureManager.OfflineSizeCallback() {
                            @Override
                            public void onResult(int offlineSize) {
                                if (offlineSize > 0) {
                                    Log.d(TAG, "There are offline data ,show to user!");
                                    showUploadLayout();
                                } else {
                                    Log.d(TAG, "Offline data is empty");
                                    showInitLayout();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            Log.d(TAG, "Device is disconnected");
            showInitLayout();
        }
    }

    /**
     * 同步测量时间
     */
    private void syncTestTime() {
        // Only a record with status 1 is resumed. offlineType 12, 24 or 32 sets the duration in
        // milliseconds and the mode. Any other value leaves the duration at 0, so the record
        // always counts as finished.
        EcgDataModel model = homeFragment.unFinishEcgDataModel;

        //检查离线测量状态
        if (model.status.shortValue() == 1) {
            long startTime = DateUtils.parseTime(model.timebegin);
            int offlineType = model.offlineType;

            long typeTime = 0;
            Log.d(TAG, "检查测试状态 type=" + offlineType);
            switch (offlineType) {
                case 12:
                    typeTime = TIME_H12 * 1000;
                    offlineWorkMode = TIME_MODE_H12;
                    break;
                case 24:
                    typeTime = TIME_H24 * 1000;
                    offlineWorkMode = TIME_MODE_H24;
                    break;
                case 32:
                    typeTime = TIME_H32 * 1000;
                    offlineWorkMode = TIME_MODE_H32;
                    break;
                default:
                    break;
            }
            long curTime = new Date().getTime();
            Log.d(TAG, "curTime=" + curTime + ",startTime=" + startTime + ",typeTime=" + typeTime);
            // Compares elapsed wall time with the mode duration. For example, a 12 hour record
            // begun ten hours ago resumes with two hours left. At twelve hours or more the mode is
            // reset and no timer starts.
            if ((curTime - startTime) >= typeTime) {
                //测量时间已到，离线测量界面显示正常UI
                offlineWorkMode = TIME_MODE_NON;
            } else {
                // The recorder is rebuilt around the server record with no new start command, and
                // isRecording is set on it. The timer then counts from that record's timebegin.
                offlineEcgTest = EcgMeasureManager.getInstance().newRecorder(getActivity(), offlineWorkMode);
                offlineEcgTest.isRecording = true;
                offlineEcgTest.currentRecord = homeFragment.unFinishEcgDataModel;
                LogUtil.logEvent(mClass, String.valueOf(offlineEcgTest.currentRecord.id), "ECG Record Begin", "Continue offline test");
                //开启测量计时器
                BaseApplication.getInstance().setLock(true);
                showTestingLayout();
                startTimer();

            }
        }
    }

    /**
     * 展示WiFi配置对话框
     */
    private void setBaseWiFi() {
        // 创建对话框
        CommonDialog setWifiDialog = new CommonDialog(getActivity(), getString(R.string.wifi_need_setting), getString(R.string.sure_need_setwifi), getString(R.string.yes), getString(R.string.no));
        setWifiDialog.show();
        setWifiDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                setWifiDialog.dismiss();
            }

            @Override
            public void doConfirm() {
                if (DeviceStateHelper.isLocationPermissionGranted(getActivity()) && DeviceStateHelper.isGpsEnabled(BaseApplication.getInstance())) {
                    //跳转到WiFi设置页面
                    Intent intent = new Intent(getActivity(), WifiSetting1Activity.class);
                    startActivity(intent);
                } else {
                    if (!DeviceStateHelper.isLocationPermissionGranted(getActivity())) {
                        showTipsDialog();
                    } else {
                        checkGPSState();
                    }

                }
                setWifiDialog.dismiss();
            }
        });
    }

    /**
     * Acts only on the app's connected-state broadcast, and only when the manager reports a
     * connection and the int extra named Flag equals 1.
     */
    public class BleConnectedStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cunw.bleDevice.connectedState".equals(action)) {
                int connectedStateFlag = intent.getIntExtra("Flag", 0);
                Log.d(TAG, "Flag=" + connectedStateFlag);
                if (BleManager.getInstance().isConnected()) {
                    //蓝牙已连接
                    if (connectedStateFlag == 1) {
                        //询问心帖离线测量状态
                        EcgMeasureManager.getInstance().queryTestState(new EcgMeasureManager.TestStateCallback() {
                            @Override
                            public void onResult(int offTestState) {
                                // Test state 0 means the patch is idle. If the app still believes
                                // a recording is running, through either the parent's unfinished
                                // server record or an active recorder in work mode 3, stopTest
                                // ends it. Otherwise the offline size decides between the upload
                                // and init layouts.
                                if (offTestState == 0) {
                                    DBFitPatch fitpatchInfo = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
                                    //初始状态，服务器有离线测量数据，判断是否需要结束测量
                                    if (homeFragment.unFinishEcgDataModel != null && homeFragment.unFinishEcgDataModel.type.shortValue() == 3 && homeFragment.unFinishEcgDataModel.offlineType != null) {
                                        Log.d(TAG, "Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                        // Serial numbers from the server record and the local
                                        // patch info must match. This keeps a different patch that
                                        // connects while idle from ending the record.
                                        if (homeFragment.unFinishEcgDataModel.fpserialnumber.equals(fitpatchInfo.serialNumber)) {
                                            //心贴处于初始状态，停止测量
                                            Log.d(TAG, "Close Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                            LogUtil.logEvent(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id), "ECG Record Begin", "Close Server Offline test " + homeFragment.unFinishEcgDataModel.id);

                                            stopTest();
                                        }
                                    } else if (EcgMeasureManager.getInstance().isRecording() && EcgMeasureManager.getInstance().activeDevice.getWorkMode() == 3) {
                                        Log.d(TAG, " App Offline test running  " + offlineEcgTest.currentRecord.id);
                                        // Same serial check for a recording started in this app
                                        // session, using the live recorder's record.
                                        if (offlineEcgTest.currentRecord.fpserialnumber.equals(fitpatchInfo.serialNumber)) {
                                            Log.d(TAG, "Close App Offline test " + offlineEcgTest.currentRecord.id);
                                            LogUtil.logEvent(mClass, String.valueOf(offlineEcgTest.currentRecord.id), "ECG Record Begin", "Close App Offline test " + offlineEcgTest.currentRecord.id);
                                            //心贴处于初始状态，停止测量
                                            stopTest();
                                        }
                                    } else {
                                        //获取离线数据数目
                                        EcgMeasureManager.getInstance().getOfflineSize(new EcgMeasureManager.OfflineSizeCallback() {
                                            @Override
                                            public void onResult(int offlineSize) {
                                                if (offlineSize > 0) {
                                                    Log.d(TAG, "There are " + offlineSize + " offline data ,show to user!");
                                                    //有离线数据，显示上传界面
                                                    showUploadLayout();
                                                } else {
                                                    Log.d(TAG, "Offline data is empty");
                                                    //没有离线数据，显示初始界面
                                                    showInitLayout();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void showInitLayout() {
        Log.e("ooooooooooo", "showInitLayout-------------------");
        // Initial state: the duration highlights are reapplied, the start button is re-enabled
        // with its normal icon and label, and the spinner started by showStartingView is stopped.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab();
                tv_total_time.setVisibility(View.VISIBLE);
                tv_total_time.setText(R.string.init_time);
                ll_start.setVisibility(View.VISIBLE);
                ll_stop.setVisibility(View.GONE);
                ll_upload.setVisibility(View.GONE);

                pb_content.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
                tv_clear.setVisibility(View.GONE);

                ll_start.setBackgroundResource(R.drawable.bt_login_selector);
                iv_op.setImageResource(R.drawable.begin_record);
                tv_record.setText(R.string.record_begin);
                ll_start.setClickable(true);
                AnimationUtils2.cancelRotateAnimation(iv_op);
            }
        });
    }

    private void showStartingView() {
        // Disables the start button and spins its icon while the recorder is being created.
        // showInitLayout or showTestingLayout undoes this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.bt_normal);
                iv_op.setImageResource(R.drawable.icon_loading);
                tv_record.setText(R.string.record_begin);
                ll_start.setClickable(false);
                AnimationUtils2.startRotateAnimation(iv_op);
            }
        });
    }

    private void showTestingLayout() {
        Log.e("ooooooooooo", "showTestingLayout-------------------");
        // Testing state: the stop button is shown and the remaining-time text is left visible for
        // the timer task to fill.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab();
                tv_total_time.setVisibility(View.VISIBLE);
                ll_start.setVisibility(View.GONE);
                ll_stop.setVisibility(View.VISIBLE);
                ll_upload.setVisibility(View.GONE);

                pb_content.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
                tv_clear.setVisibility(View.GONE);
                AnimationUtils2.cancelRotateAnimation(iv_op);
            }
        });
    }

    private void showUploadLayout() {
        Log.e("ooooooooooo", "showUploadLayout-------------------");
        // Upload state: the upload and clear buttons are shown. When a transfer counter is
        // nonzero, the time text is swapped for the progress bar, so a resumed screen shows the
        // transfer still in progress.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab();
                tv_total_time.setVisibility(View.VISIBLE);
                tv_total_time.setText(R.string.init_time);
                ll_start.setVisibility(View.GONE);
                ll_stop.setVisibility(View.GONE);
                ll_upload.setVisibility(View.VISIBLE);
                tv_clear.setVisibility(View.VISIBLE);

                if (BleConstants.holterTotalDots.intValue() != 0) {
                    tv_total_time.setVisibility(View.GONE);
                    ll_upload.setVisibility(View.VISIBLE);
                    tv_clear.setVisibility(View.VISIBLE);
                    pb_content.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Closes the server record with status 2 and the current time as the upload end. On success it
     * marks the local record closed, zeroes the transfer counters, then tells the patch to erase
     * its data. The initial layout appears only after the patch acknowledges. On failure a network
     * retry dialog of type 1 calls this method again.
     */
    private void updateServiceInterface(Long ecgId) {
        EcgDataModel data = new EcgDataModel();
        // The long id is narrowed with intValue, so only ids within int range carry over
        // unchanged.
        data.id = Integer.valueOf(ecgId.intValue());
        data.status = (short) 2;
        data.timeuploadend = DateUtils.formatTime(System.currentTimeMillis());

        Log.e("oooooooooo", "data = " + data.toString());
        new EcgDataService(BaseApplication.getInstance()).closeEcgMeasure(data, new Callback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                updateStatusContent("数据上传服务器更改记录成功");
                //将本地记录标记为已关闭
                EcgRecord localRecord = EcgRecordOp.queryEcgRecord(ecgId);
                if (localRecord != null) {
                    // A new EcgRecord carrying only ecgId, position and isClose is passed to
                    // updateEcgRecord. The queried record is not modified.
                    EcgRecord uploadRecord = new EcgRecord();
                    uploadRecord.ecgId = String.valueOf(ecgId);
                    uploadRecord.position = localRecord.position;
                    uploadRecord.isClose = true;
                    EcgRecordOp.updateEcgRecord(uploadRecord);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(getActivity(), "数据上传服务器更改记录成功");
                    }
                });

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zeroing the counters marks the device transfer as finished. onResume,
                        // the upload and clear buttons and showUploadLayout all read
                        // holterTotalDots for this.
                        BleConstants.holterEcgId = 0l;
                        BleConstants.holterTotalDots = 0l;
                        BleConstants.holterUploadIndex = 0l;

                        // 删除心贴中的离线数据
                        BleManager.getInstance().bleDevice.sendRequest(new LogPackets.Type8(), new ResultCallback<BleResponse>() {
                            @Override
                            public void onSuccess(BleResponse response) {
                                showInitLayout();
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                LogUtil.logEvent(getClass(), null, "showDelDataDialog and DelOfflineData", "fail");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(getContext(), "离线数据清除失败");
                                    }
                                });
                            }
                        });
                    }
                });

            }

            @Override
            public void onFailure(String msg, Throwable e) {
                updateStatusContent("数据上传服务器更改记录失败");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(getActivity(), "数据上传服务器更改记录失败");
                    }
                });
                LogUtil.logEvent(getClass(), String.valueOf(ecgId), "ECG Record End", "CloseEcgMeasure fail");
                netWorkExceptionOffline(1, null);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Chunk event) {
        Log.e("ooooooooooooo", " envent = " + event.position + " , " + event.length);
        if (event.position == 10) {
            updateStatusContent("当前心贴版本是新版");
        } else if (event.position == 11) {
            updateStatusContent("当前心贴是旧版");
        } else if (event.position == 20) {
            updateStatusContent("当前心贴有离线数据");
        } else if (event.position == 21) {
            updateStatusContent("当前心贴没有离线数据");
            // Setting the flag before posting keeps the pending 100006 check from opening its
            // retry dialog.
            mIsSendDataToBLE_Success = true;
            mHandler.sendEmptyMessage(100008);
        } else if (event.position == 30) {
            updateStatusContent("当前心贴正在测量中");
            mIsSendDataToBLE_Success = true;
            mHandler.sendEmptyMessage(100009);
        } else if (event.position == 31) {
            updateStatusContent("当前心贴未在测量中");
            haveOfflineDataHint();
        } else if (event.position == 40) {
            updateStatusContent("正在进行心贴数据上传中……");
            mHandler.sendEmptyMessage(100001);
            Log.e("ooooooooooooooo", "startThread -----------");
        } else if (event.position == 41) {
            // Data chunks answer both the record check and the event-data request, so both pending
            // checks are satisfied.
            mIsSendEventDataToBLE_Success = true;
            mIsSendDataToBLE_Success = true;
            mHandler.sendEmptyMessage(100002);

        } else if (event.position == 50) {
            updateStatusContent("当前心贴有事件更新数据");
        } else if (event.position == 51) {
            mIsSendEventDataToBLE_Success = true;
            updateStatusContent("当前心贴没有事件更新");
            // No events to upload means the transfer is complete, so the server record is closed
            // directly.
            clearData(true);
        } else if (event.position == 60) {
            // Stopping the watchdog first keeps it from re-requesting data while the event offsets
            // upload.
            isupload = false;//停止线程
            setProgressNull();
            uploadEcgEventDataService(event.data);
            updateStatusContent("获取心贴事件信息结束");
        } else if (event.position == 70) {
            isupload = false;
            updateStatusContent("获取心贴数据信息结束");
            mHandler.sendEmptyMessage(100003);
        } else if (event.position == 80) {//数据传输结束
            updateStatusContent("接收到心贴数据结束");
            mHandler.sendEmptyMessage(100003);
        } else if (event.position == 1001) {
            deviceOffline(0);
        } else {
            ToastUtils.show(getActivity(), "其他未知情况");
            updateStatusContent("其他未知情况");
        }
    }

    private void clearData(boolean isUploadSucess) {
        // A successful transfer closes the server record using the id from DeviceUtils. The
        // counters are zeroed after that call succeeds. An abandoned transfer zeroes the counters
        // immediately and leaves the server record open. Both paths reset the progress bar and
        // show the time text again.
        if (isUploadSucess) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateServiceInterface(DeviceUtils.getBleNewVersionEcgId(BaseApplication.getInstance()));
                }
            });
        } else {

            BleConstants.holterEcgId = 0l;
            BleConstants.holterTotalDots = 0l;
            BleConstants.holterUploadIndex = 0l;
        }
        setProgressNull();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_content.setVisibility(View.GONE);
                tv_total_time.setVisibility(View.VISIBLE);
            }
        });

    }


    private void deviceOffline(int type) {
        // The dialog and its listener are built only on the first call, so the type from that
        // first call decides the confirm behaviour every time the dialog is shown. Confirm with
        // type 1 re-reads event data on a new thread. Type 0 only dismisses it. Cancel abandons
        // the transfer.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deleteHistory == null) {
                    deleteHistory = new CommonDialog(activity, getString(R.string.notice), "心贴已离线，传输中断，是否重新传输？", "重新传输", "取消数据上传");
                    deleteHistory.setClicklistener(new CommonDialog.ClickListenerInterface() {
                        @Override
                        public void doCancel() {
                            deleteHistory.dismiss();
                            clearData(false);
                        }

                        @Override
                        public void doConfirm() {
                            if (BleManager.getInstance().bleDevice != null && BleManager.getInstance().isConnected()) {
                                deleteHistory.dismiss();
                                if (type == 1) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleManager.getInstance().readHolterData();
                                        }
                                    }).start();

                                }
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "蓝牙是断开状态无法上传数据,请保持心贴处于开机状态并且保持心贴在手机附近", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                }

                // Reusing one instance and checking isShowing keeps repeated offline events from
                // stacking dialogs.
                if (!deleteHistory.isShowing()) {
                    deleteHistory.show();
                }

            }
        });
    }


    private void haveOfflineDataHint() {
        // Reached from onResume and event 31. The upload layout itself decides whether to show the
        // progress bar.
        showUploadLayout();//有离线数据时显示上传界面
    }

    /**
     * Each call builds a new dialog. The type picks what confirm retries: 0 the OSS upload, 1
     * closing the server record, 2 the event upload of data. Confirm needs network, and cancel
     * abandons the transfer through clearData(false).
     */
    private void netWorkExceptionOffline(int type, byte[] data) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonDialog dialog = new CommonDialog(activity, getString(R.string.notice), "上传数据出现网络异常，是否重新上传数据。", "重新传输", "取消数据上传");
                dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doCancel() {
                        dialog.dismiss();
                        clearData(false);
                    }

                    @Override
                    public void doConfirm() {
                        if (NetworkUtils.isNetworkAvailable()) {
                            dialog.dismiss();
                            if (type == 0) {
                                uploadEcgDataService();
                            } else if (type == 1) {
                                updateServiceInterface(DeviceUtils.getBleNewVersionEcgId(BaseApplication.getInstance()));
                            } else if (type == 2) {
                                uploadEcgEventDataService(data);
                            }
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                dialog.show();

            }
        });
    }

    /**
     * 设置所有进度条为空
     */
    private void setProgressNull() {
        // The reset label is also a marker. showMessage compares against it to tell whether any
        // BLE progress has been drawn yet.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_content.setProgress(0);
                tv_upload_progress.setText("上传数据");
            }
        });
    }

    private void showMessage() {
        // While the label still shows the reset text, no progress chunk has arrived, so the OSS
        // step is skipped. Otherwise the watchdog is stopped, the label is changed, and the upload
        // begins with a 10 s check armed. Events 70 and 80 and the watchdog can all post this.
        // Repeated calls are absorbed by the misUpload guard.
        if (tv_upload_progress.getText().equals("上传数据")) {
            return;
        }
        isupload = false;
        updateStatusContent("————————开始将数据上传到OSS服务器");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_upload_progress.setText("上传后台");
                pb_content.setProgress(0);
            }
        });
        mIsSendDataToOSS_Success = false;
        mHandler.sendEmptyMessageDelayed(100007, 10000);
        uploadEcgDataService();
    }

    private void updateStatusContent(String content) {
        Log.e("OfflineTestFragment", "-------------------" + content);
    }

    /**
     * 更新蓝牙传输进度
     */
    private void updateValue() {
        // Runs only while a total is known. A zero total leaves the bar and label as they are.
        if (BleConstants.holterTotalDots.longValue() != 0L) {
            if (BleConstants.holterTotalDots < BleConstants.holterUploadIndex) {
                BleConstants.holterUploadIndex = BleConstants.holterTotalDots;
            }
            // holterTotalDots is the total size of the device transfer and holterUploadIndex the
            // amount received so far. The received amount is clamped to the total first.
            int total = BleConstants.holterTotalDots.intValue();
            int percent = 0;
            int fraction;
            if (total != 0) {
                // Worked example with total 3000. Index 1234 gives percent 41 and fraction 4113 %
                // 100 = 13, shown as "41.13%". Index 1501 gives percent 50 and fraction 5003 % 100
                // = 3, shown as "50.03%" through the zero-padding branch.
                percent = (int) (BleConstants.holterUploadIndex * 100L / BleConstants.holterTotalDots);
                fraction = (int) (BleConstants.holterUploadIndex * 10000L / BleConstants.holterTotalDots) % 100;
                if (percent > 100) {
                    percent = 100;
                }
            } else {
                fraction = 0;
            }
            final int value = percent;
            final int valueFraction = fraction;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar and the time text are swapped on the first progress update, so the
                    // percentage appears even if the upload layout did not show the bar.
                    if (pb_content.getVisibility() == View.GONE) {
                        pb_content.setVisibility(View.VISIBLE);
                    }
                    if (tv_total_time.getVisibility() == View.VISIBLE) {
                        tv_total_time.setVisibility(View.GONE);
                    }
                    pb_content.setProgress(value);
                    if (valueFraction < 10) {
                        tv_upload_progress.setText(value + ".0" + valueFraction + "%");
                    } else {
                        tv_upload_progress.setText(value + "." + valueFraction + "%");
                    }
                }
            });
        }
    }

    /**
     * Runs every second on the Timer's thread and posts all work to the UI thread, because it
     * touches views and calls stopTest.
     */
    class MyTimerTask extends TimerTask {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {//ui thread
                    // Elapsed seconds since the record's timebegin. Less than 1 second draws
                    // nothing. For example, 12 hour mode with 100 s elapsed gives testTime 99 and
                    // shows 43200 − 99 = 43101 seconds remaining.
                    testTime = (System.currentTimeMillis() - DateUtils.parseTime(offlineEcgTest.currentRecord.timebegin)) / 1000;
                    if (testTime < 1) {
                        return;
                    }
                    testTime = testTime - 1;
                    EcgMeasureManager.getInstance().setTestTime(testTime);
                    if (offlineWorkMode == TIME_MODE_H12) {
                        surplusTime = (TIME_H12 - testTime);
                    } else if (offlineWorkMode == TIME_MODE_H24) {
                        surplusTime = (TIME_H24 - testTime);
                    } else if (offlineWorkMode == TIME_MODE_H32) {
                        surplusTime = (TIME_H32 - testTime);
                    }
                    tv_total_time.setText(DateUtils.formatDuration(surplusTime));

                    // Reaching zero ends the recording automatically, with the same stop path as
                    // the stop button except for the stop command to the patch.
                    if (surplusTime <= 0) {
                        Log.w(TAG, "倒计时结束，自动结束测量 testTime=" + testTime);
                        stopTest();
                    }
                    surplusTime = surplusTime - 1;
                }
            });
        }
    }

    @Override
    public void startTimer() {
        // First run after 1 ms, then every 1000 ms. A second call while the timer exists is
        // ignored.
        if (timer == null) {
            timer = new Timer();
            task = new MyTimerTask();
            timer.schedule(task, 1, 1000);
        }
    }

    @Override
    public void stopTimer() {
        // Both are cancelled and nulled so startTimer can build a fresh Timer, because a cancelled
        // java.util.Timer cannot schedule new tasks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * 开启数据上传线程
     */
    private void startThread() {
        // Only one watchdog at a time. The flag is set before the thread starts, so a second
        // 100001 arriving in between is ignored.
        if (mIsStartThread) {
            return;
        }
        mIsStartThread = true;
        isupload = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isupload) {
                    // The received index is captured before the 2 s sleep, so the comparison after
                    // the sleep shows whether any data arrived during that window.
                    int startIndex = BleConstants.holterUploadIndex.intValue();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.e("ooooooooooooo", " startThread = " + startIndex + " , " + BleConstants.holterUploadIndex.intValue() + " BLE_UPLOAD_FLAG = " + BleConstants.holterRetryCount);

                    // This branch handles no progress during the last 2 s. If received has reached
                    // the total, the OSS step (100003) is posted and the loop ends. Otherwise,
                    // while connected, the data request is resent and holterRetryCount counts
                    // consecutive retries.
                    if (startIndex == BleConstants.holterUploadIndex.intValue() && isupload) {
                        if (BleConstants.holterTotalDots.intValue() <= BleConstants.holterUploadIndex.intValue()) {
                            mHandler.sendEmptyMessage(100003);
                            isupload = false;
                            continue;
                        }
                        if (isupload && BleManager.getInstance().isConnected()) {
                            BleConstants.holterRetryCount++;
                            BleManager.getInstance().requestHolterData(false);
                        }
                        if (!BleManager.getInstance().isConnected()) {
                            BleConstants.holterRetryCount = 0;
                        }
                        continue;
                    }
                    // Progress while connected dismisses the device-offline dialog, and the retry
                    // count is reset whenever progress was seen.
                    if (startIndex != BleConstants.holterUploadIndex.intValue() && isupload && BleManager.getInstance().isConnected()) {
                        //传输仍在进行，关闭传输中断弹框
                        mHandler.sendEmptyMessage(100004);
                    }
                    BleConstants.holterRetryCount = 0;
                }
                // Cleared when the loop exits, so the next event 40 can start a new watchdog.
                mIsStartThread = false;
            }
        }).start();
    }

    /**
     * 上传心电数据到OSS服务器
     */
    private void uploadEcgDataService() {
        // Runs on a new thread. On success, if the patch has disconnected, the offline dialog
        // opens with type 1 so confirm re-requests event data. Otherwise readHolterData is sent on
        // another thread and the 10 s 100005 check is armed.
        if (misUpload) {
            Log.e("------------------", "数据正在上传中………………");
            return;
        }
        misUpload = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // holterEcgId is passed to the uploader and is also logged as the record id in
                // the events below.
                OssStorage ossTool = new OssStorage(getActivity());
                ossTool.uploadLocalWithProgress(BleConstants.holterEcgId, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        LogUtil.logEvent(BleUploadDialog.class, String.valueOf(BleConstants.holterEcgId), "ECG Record End", "Post data success");
                        Log.d(TAG, "Upload quickly data  Success ! ");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "Ecg数据上传服务器成功");
                            }
                        });
                        misUpload = false;
                        if (!BleManager.getInstance().isConnected()) {
                            updateStatusContent("————————上传OSS服务器成功 心贴断开连接");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(getActivity(), "当前蓝牙已经断开连接，不能继续上传数据");
                                }
                            });
                            deviceOffline(1);

                            return;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance().readHolterData();
                                mIsSendEventDataToBLE_Success = false;
                                mHandler.sendEmptyMessageDelayed(100005, 10000);
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // A failure that arrives after misUpload was cleared, by success or by the
                        // 100007 timeout, is ignored so only one retry dialog opens.
                        if (!misUpload) {
                            return;
                        }
                        LogUtil.logEvent(BleUploadDialog.class, String.valueOf(BleConstants.holterEcgId), "ECG Record End", "Post data fail");
                        if (serviceException != null) {
                            Log.e(TAG, "Upload quickly  onFailure ! " + serviceException.getRawMessage());
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getActivity(), "Ecg数据上传服务器失败------");
                            }
                        });
                        misUpload = false;
                        updateStatusContent("————————上传OSS服务器失败");
                        netWorkExceptionOffline(0, null);
                    }
                }, new ProgressListener() {
                    @Override
                    public void progress(final int percent) {
                        // Any progress callback counts as the upload having started, which
                        // satisfies the pending 100007 check.
                        mIsSendDataToOSS_Success = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int finalPercent = percent;
                                // The reported percent is clamped to 0–100 before it is applied to
                                // the bar.
                                if (finalPercent < 0) {
                                    finalPercent = 0;
                                }
                                if (finalPercent > 100) {
                                    finalPercent = 100;
                                }
                                if (pb_content.getVisibility() == View.GONE) {
                                    pb_content.setVisibility(View.VISIBLE);
                                }
                                pb_content.setProgress(finalPercent);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * 上传心电事件数据到服务器
     */
    private void uploadEcgEventDataService(byte[] data) {
        // A null array returns at once. A length that is not a multiple of 4 uploads nothing, and
        // so does an empty array, so clearData is never reached in those cases. The ecg id is read
        // once and used for every entry.
        if (data == null) return;
        long ecgid = DeviceUtils.getBleNewVersionEcgId(BaseApplication.getInstance());
        if (data.length % 4 == 0) {
            for (int i = 0; i < data.length; i += 4) {
                try {
                    // The 100 ms pause runs on the calling thread between request starts. From
                    // event 60 that is the main thread.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Each 4-byte entry becomes one event offset. The bytes are unsigned base-255
                // digits weighted 255³, 255², 255 and 1, summed as a long, then multiplied by 8.
                // Example: {0, 0, 1, 2} gives (255 + 2) × 8 = 2056; {0, 0, 0, 200} gives 1600.
                long offset = (255L * 255 * 255 * (data[i] & 0xFF) + 255 * 255 * (data[i + 1] & 0xFF) + 255 * (data[i + 2] & 0xFF) + (data[i + 3] & 0xFF)) * 8L;
                Log.e("ooooooooooo", "uploadEcgEventDataService offset = " + offset + " i = " + i);
                final int value = i;
                // Each offset is uploaded on its own thread, so the requests can finish in any
                // order. For example, 12 bytes give three uploads at i = 0, 4 and 8.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        EcgDataService service = new EcgDataService(getActivity());
                        service.uploadHolterEcgEvent(offset, ecgid, new Callback<AsynClient.HttpResponse>() {
                            @Override
                            public void onSuccess(AsynClient.HttpResponse response) {
                                Log.e("ooooooooooo", "uploadEcgEventDataService success value = " + value + " data.length = " + data.length);
                                // Only the success of the last entry closes the transfer through
                                // clearData(true). Any failure opens a type 2 retry dialog that
                                // uploads the whole array again.
                                if (value + 4 == data.length) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(getActivity(), "Ecg事件数据上传服务器成功");
                                        }
                                    });
                                    clearData(true);
                                }
                            }

                            @Override
                            public void onFailure(String msg, Throwable e) {
                                Log.e("ooooooooooo", "uploadEcgEventDataService failure  value = " + msg + " data.length = " + data.length);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(getActivity(), "Ecg事件数据上传服务器失败------");
                                    }
                                });
                                netWorkExceptionOffline(2, data);
                            }
                        });
                    }
                }).start();


            }
        }

    }


    public void showOfflineTestingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown when the patch reports it is still recording. The bt_finish button,
                // labelled cancel, only closes the dialog. The bt_continue button, labelled
                // close_ble, powers the patch off first.
                View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog, null);
                final PaceMakerDialog dialog = new PaceMakerDialog(getActivity(), contentView);

                TextView confirmButton = (TextView) contentView.findViewById(R.id.bt_finish);
                TextView cancleButton = (TextView) contentView.findViewById(R.id.bt_continue);
                TextView msgTextView = (TextView) contentView.findViewById(R.id.remind_content_msg);

                msgTextView.setText(R.string.dialog_close_offline_content);

                confirmButton.setText(R.string.cancel);
                cancleButton.setText(R.string.close_ble);

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                cancleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BleManager.getInstance().powerOff();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Not cancelable, so back or an outside tap cannot dismiss it and one of the two
                // buttons must be chosen.
                dialog.setCancelable(false);
            }
        });

    }


}
