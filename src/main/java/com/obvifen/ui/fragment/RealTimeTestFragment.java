/*
 * Runs the live ECG recording screen. A start/stop button checks Bluetooth, network, storage
 * permission, stored patch info, firmware and any running offline test, then asks
 * EcgMeasureManager for a live device. Once that succeeds, detectHandler decides for each detected
 * event, from its type and the user's alarm settings, whether to play a sound and notify the
 * parent HomeFragment, and it tracks when the lead falls off. A one-second Timer refreshes heart
 * rate and elapsed time, and it stops the recording once the lead has been off for off_time.
 * Stopping goes through stopLive and may pass through a sleep-quality screen before the record is
 * closed, while EventBus events either resume an unfinished record or force a stop.
 */
package com.obvifen.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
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
import android.widget.TextView;
import android.widget.Toast;

import com.lien.ecg.DetectHandler;
import com.lien.ecg.Ecg;
import com.lien.ecg.EventInfo;
import com.lien.ecg.QrsInfo;
import com.lien.ecg.StatisticElement;
import com.lien.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble.ecg.EcgCallback;
import com.obvifen.ble.ecg.EcgMeasureController;
import com.obvifen.ble.ecg.EcgMeasureManager;
import com.obvifen.ble.ecg.RealTimeEcgTest;
import com.obvifen.data.Offset;
import com.obvifen.data.Range;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.RealWaveView;
import com.obvifen.ui.component.RealtimeMeasureCircleView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.AlarmVoiceUtils;
import com.obvifen.utils.AnimationUtils2;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * homeFragment and activity are inherited fields. homeFragment is assigned in onLazyLoad, and the
 * event callbacks, startTest, stopTest and both EventBus subscribers dereference it, so onLazyLoad
 * must have run before any of them.
 */
public class RealTimeTestFragment extends BaseTestFragment {
    public static final String TAG = "RealTimeTestFragment";
    private View mView;
    private TextView tv_heart;
    private TextView tv_time;
    private LinearLayout ll_start;
    private TextView tv_record;
    private ImageView iv_op;
    private RealtimeMeasureCircleView cv;
    RealTimeEcgTest realTimeEcgTest;
    /**
     * Lead-off limit in milliseconds: 30 × 60 × 1000 = 1,800,000. It is public, static and
     * mutable, so a change here applies to every instance and to the next timer tick.
     */
    public static int off_time = 30 * 60 * 1000; //30 min
    /**
     * Static and volatile because detectHandler writes it from whatever thread delivers events,
     * while the timer's UI runnable reads it and clears it.
     */
    protected static volatile boolean is_lead_off = false;
    /**
     * Set to now when a lead-off (0x30) begin arrives while BLE is connected, and again when a
     * 0x30 end arrives. The timer measures the off period from this value.
     */
    private long fall_off_begin;
    private long fall_off_end;
    private Handler mHandler;
    private RealWaveView realWaveView;
    /**
     * Written on the Timer thread and read inside the UI runnable that the same tick posts.
     */
    private int heartRate;
    /**
     * Passed as the source class to every LogUtil.logEvent call except the one in stopLive's
     * failure callback, which calls getClass() directly.
     */
    public Class mClass = getClass();
    /**
     * Elapsed recording time in whole seconds, recomputed each tick from the record's start time.
     * stopTimer resets it to 0, and the stop-click log prints it.
     */
    private long time = 0;
    private boolean isContinueTest = false;
    TimerTask task;
    /**
     * Only created when null, so calling startTimer twice schedules one task. stopTimer nulls both
     * fields so a later start can build a new pair.
     */
    Timer timer;

    /**
     * Created in onLazyLoad and released in onDestroy. playSound does nothing while it is still
     * null.
     */
    private SoundPool soundPool;
    private int loadId;

    /**
     * Per-slot alarm switches, loaded from BaseApplication at each start or continue. The event
     * switch indexes it directly, so its length must cover every slot used.
     */
    private boolean alarmState[];
    /**
     * Holds only the time of the last accepted click. A click that is ignored for coming too fast
     * does not move it.
     */
    private long lastClickTime = 0;
    /**
     * Registered on realTimeEcgTest only after createLiveDevice succeeds, and unregistered in
     * stopTest. Only the event begin and end callbacks drive behaviour, and the statistics
     * callback only logs.
     */
    private DetectHandler detectHandler = new DetectHandler() {

        @Override
        public void onGetTotalStatistic(StatisticElement element) {
            Log.e("   ", element.toString());
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist hist) {
        }

        @Override
        public void onGetIntervalStatistic(StatisticElement element) {
        }

        @Override
        public void onGetTrend(TrendElement element) {
        }

        @Override
        public void onDetectQRS(QrsInfo info) {
        }

        @Override
        public void onDetectEventBegin(EventInfo info) {
            // The localized name is used both in the logs and as the payload of the message sent
            // to homeFragment.
            String eventName = EventTypeUtils.getEventName(getContext(), info.eventType);
            Log.d("Alarm", "Receive event " + eventName + ",type=" + info.eventType);
            int index = -1;
            boolean broadcast = false;

            // Maps the event type to its slot in alarmState and in the alarm voice settings. Under this
            // protocol the highest slot is 22, so alarmState must hold at least 23 entries. Types 0x01
            // and 0x02 are always broadcast, 0x32 never is, and any unlisted type, 0x30 included,
            // is broadcast with index -1.
            if (DeviceUtils.isFullAlarmMode(BaseApplication.getInstance())) {
                switch (info.eventType) {
                    case 0x01:
                        index = 0;
                        broadcast = true;
                        break;
                    case 0x02:
                        index = 1;
                        broadcast = true;
                        break;
                    case 0x03:
                        index = 4;
                        // From here on a listed type is broadcast only when its alarmState entry is
                        // true.
                        broadcast = alarmState[index];
                        break;
                    case 0x04:
                        index = 5;
                        broadcast = alarmState[index];
                        break;
                    case 0x07:
                        index = 6;
                        broadcast = alarmState[index];
                        break;
                    case 0x08:
                        index = 7;
                        broadcast = alarmState[index];
                        break;
                    case 0x09:
                    case 0x0A:
                        index = 8;
                        broadcast = alarmState[index];
                        break;
                    case 0x0B:
                    case 0x0C:
                    case 0x0D:
                        index = 9;
                        broadcast = alarmState[index];
                        break;
                    case 0x0E:
                        index = 10;
                        broadcast = alarmState[index];
                        break;
                    case 0x10:
                        index = 11;
                        broadcast = alarmState[index];
                        break;
                    case 0x11:
                        index = 12;
                        broadcast = alarmState[index];
                        break;
                    case 0x12:
                        index = 13;
                        broadcast = alarmState[index];
                        break;
                    case 0x13:
                        index = 16;
                        broadcast = alarmState[index];
                        break;
                    case 0x18:
                        index = 3;
                        broadcast = alarmState[index];
                        break;
                    case 0x17:
                        index = 2;
                        broadcast = alarmState[index];
                        break;
                    case 0x15:
                        index = 19;
                        broadcast = alarmState[index];
                        break;
                    case 0x1a:
                        index = 15;
                        broadcast = alarmState[index];
                        break;
                    case 0x19:
                        index = 14;
                        broadcast = alarmState[index];
                        break;
                    case 0x20:
                        index = 18;
                        broadcast = alarmState[index];
                        break;
                    case 0x16:
                        index = 17;
                        broadcast = alarmState[index];
                        break;
                    case 0x14:
                        index = 20;
                        broadcast = alarmState[index];
                        break;
                    case 0x21:
                        index = 21;
                        broadcast = alarmState[index];
                        break;
                    case 0x22:
                        index = 22;
                        broadcast = alarmState[index];
                        break;
                    case 0x32:
                        index = -1;
                        broadcast = false;
                        break;
                    default:
                        // other events are broadcast without an alarm index
                        index = -1;
                        broadcast = true;
                }
            } else {
                switch (info.eventType) {
                    case 0x12:
                        index = 4;
                        broadcast = alarmState[index];
                        break;
                    case 0x13:
                        index = 5;
                        broadcast = alarmState[index];
                        break;
                    case 0x30:
                    case 0x33:
                        index = -1;
                        broadcast = true;
                        break;
                    case 0x16:
                        index = 6;
                        broadcast = alarmState[index];
                        break;
                    case 0x17:
                        index = 0;
                        broadcast = alarmState[index];
                        break;
                    case 0x18:
                        index = 1;
                        broadcast = alarmState[index];
                        break;
                    case 0x19:
                        index = 2;
                        broadcast = alarmState[index];
                        break;
                    case 0x1a:
                        index = 3;
                        broadcast = alarmState[index];
                        break;
                    default:
                        index = -1;
                        broadcast = false;
                }
            }


            // Example in full mode: type 0x0B maps to slot 9. If alarmState[9] is true, the voice
            // setting for slot 9 decides the sound, and the event name is then posted to
            // homeFragment. The same type in the other mode falls to default and does nothing.
            if (broadcast) {
                // Looked up for every broadcast event, including those with index -1, whose sound
                // then depends on what getAlarmVoice returns for -1.
                boolean play = AlarmVoiceUtils.getAlarmVoice(BaseApplication.getInstance().getAlarmSettingModel(), index);
                Log.d("Alarm", "Broadcast event begin " + info.eventType + eventName + ",isOpen=" + play);

                // Types above 0x22, such as 0x30 and 0x33, never play a sound even when the voice
                // setting is on.
                if (info.eventType <= 0x22 && play) {
                    Log.i(TAG, "Play sound " + info.eventType + " -- " + eventName);
                    playSound();
                }
                // Send
                if (info.eventType == 0x30) {
                    // 0x30 starts the lead-off clock and is not forwarded to homeFragment.
                    Log.i("Alarm", "发送 导联脱落begin");
                    // If BLE is disconnected, neither the flag nor the start time changes, so the
                    // timer does not count this off period. The logs still record the event.
                    if (BleManager.getInstance().isConnected()) {
                        is_lead_off = true;
                        fall_off_begin = System.currentTimeMillis();
                    }
                    Log.e(TAG, "Ble fall off begin fall_off_begin=" + fall_off_begin + "Current Thread is " + Thread.currentThread().getName() + ",is_lead_off=" + is_lead_off);
                    LogUtil.logEvent(mClass, null, "fall off begin is_lead_off=" + is_lead_off, "fall_off_begin=" + DateUtils.formatTimestamp(fall_off_begin));
                } else {
                    // Every other broadcast event goes to the home fragment as UPDATE_EVENT_BEGIN
                    // carrying its name, 100 ms later, even when no sound played.
                    Message message = homeFragment.handler.obtainMessage();
                    message.what = HomeFragment.UPDATE_EVENT_BEGIN;
                    message.obj = eventName;
                    homeFragment.handler.sendMessageDelayed(message, 100);
                }
            }
        }

        @Override
        public void onDetectEventEnd(EventInfo info) {
            // The end message is queued before any sleep, so homeFragment gets it about 3000 ms
            // later no matter what follows.
            try {
                String eventName = EventTypeUtils.getEventName(getContext(), info.eventType);
                Log.d("Alarm", "Broadcast event end " + eventName);
                Message message = homeFragment.handler.obtainMessage();
                message.what = HomeFragment.UPDATE_EVENT_END;
                message.obj = eventName;
                homeFragment.handler.sendMessageDelayed(message, 3000);

                // In hex these are 0x01, 0x07, 0x0B, 0x0D, 0x12, 0x13, 0x14 and 0x16. Each of them
                // blocks the thread that delivered the callback for one second.
                if (info.eventType == 1
                        || info.eventType == 18
                        || info.eventType == 19
                        || info.eventType == 7
                        || info.eventType == 11
                        || info.eventType == 22
                        || info.eventType == 13
                        || info.eventType == 20) {
                    Thread.sleep(1000);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Send
            if (info.eventType == 0x30) {
                // When the lead is reattached, the flag is cleared and both timestamps are set to
                // the same instant, so their difference is 0 until another begin event arrives.
                is_lead_off = false;
                fall_off_begin = System.currentTimeMillis();
                fall_off_end = fall_off_begin;
                Log.e(TAG, "Ble fall off end,Current Thread is " + Thread.currentThread().getName() + ",is_lead_off=" + is_lead_off);
                LogUtil.logEvent(mClass, null, "fall off end,is_lead_off=" + is_lead_off, "fall_off_begin=" + DateUtils.formatTimestamp(fall_off_begin));
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only inflates the layout and binds views. Click handling is attached separately in
     * initEvent.
     */
    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_measure_real_time, container, false);
        cv = mView.findViewById(R.id.cv);
        tv_time = mView.findViewById(R.id.tv_time);
        tv_record = mView.findViewById(R.id.tv_record);
        ll_start = mView.findViewById(R.id.ll_start);
        iv_op = mView.findViewById(R.id.iv_op);
        tv_heart = mView.findViewById(R.id.tv_heart);
        realWaveView = mView.findViewById(R.id.realWaveView);
        return mView;
    }

    /**
     * One button serves both actions. It starts a test when nothing is recording and stops the
     * current one otherwise.
     */
    @Override
    public void initEvent() {
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: if the last accepted click was at 10,000 ms, a click at 11,200 ms (a
                // 1,200 ms gap) is dropped, and the next accepted click must come at or after
                // 11,500 ms.
                if (System.currentTimeMillis() - lastClickTime < FAST_CLICK_DELAY_TIME) {
                    Log.i("RealTimeTestFragment", "Click button too fast");
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Log.i(TAG, "Click button isMeasuring=" + EcgMeasureManager.getInstance().isRecording());
                //检查当前手机网络，遇到没网的无法启动测量，
                if (!NetworkUtils.isNetworkAvailable()) {
                    // This check runs before the recording check, so with no network the stop path
                    // is gated as well as the start path.
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                //没有在测量才可以
                if (!EcgMeasureManager.getInstance().isRecording()) {
                    //先验证文件读写权限
                    if (isHasSdCardPermission()) {
                        // startTest still runs its own Bluetooth, battery, patch-info, firmware
                        // and offline-test checks after this point.
                        startTest();
                    } else {
                        // Shown only when the storage check fails. The permission request itself
                        // starts from doConfirm.
                        final CommonDialog confirmDialog = new CommonDialog(getActivity(), "提示", "为了缓存心电数据生成数据报告我们将申请开启存储权限", "同意", "拒绝");
                        confirmDialog.show();
                        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                            @Override
                            @RequiresApi(api = 30)
                            public void doConfirm() {
                                // From API 30 all-files access is needed. API 23 to 29 use runtime
                                // read/write permissions, and below 23 the test starts directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    if (Environment.isExternalStorageManager()) {
                                        startTest();
                                    } else {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        Uri uri = Uri.parse("package:" + getActivity().getApplicationContext().getPackageName());
                                        intent.setData(uri);
                                        // The user's choice returns through onActivityResult with
                                        // REQUEST_CODE, where isExternalStorageManager is checked
                                        // again.
                                        startActivityForResult(intent, REQUEST_CODE);
                                    }
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        startTest();
                                    } else {
                                        // The answer arrives in onRequestPermissionsResult, which
                                        // starts the test only if both permissions are now
                                        // granted.
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_CODE);
                                    }
                                } else {
                                    startTest();
                                }
                                // The dialog is dismissed after every branch, including those that
                                // only send the user to grant permission.
                                if (null != confirmDialog) {
                                    confirmDialog.dismiss();
                                }
                            }

                            @Override
                            public void doCancel() {
                                if (null != confirmDialog) {
                                    confirmDialog.dismiss();
                                }
                            }
                        });
                    }
                } else {
                    // Stopping needs no permission or Bluetooth checks. It goes straight to
                    // stopTest.
                    Log.i(TAG, "Stop test test time=" + time);
                    stopTest();
                }
            }
        });
    }

    /**
     * The EventBus subscribers below receive events only between onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"Resume");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Frees the sound pool's native resources. playSound checks only for null, so it must not be
     * used after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != soundPool) {
            soundPool.release();
        }
    }

    /**
     * Each check that fails returns before any recording state is changed, so a refused start
     * leaves the previous flags and timestamps untouched.
     */
    @Override
    public void startTest() {
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        //检查是否蓝牙已断开
        if (!BleManager.getInstance().isConnected() || BaseApplication.getInstance().getBattery() <= 0) {
            // A battery level of 0 or less is treated the same as a disconnected patch.
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = " + BaseApplication.getInstance().getBattery());
            return;
        }

        final DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
        // A stored row is needed for the saved BLE address, and deviceName, serialNumber,
        // firmwareVersion and model must all be non-empty. A missing row also counts as not ready.
        if (dbFitPatch == null || TextUtils.isEmpty(dbFitPatch.deviceName) || TextUtils.isEmpty(dbFitPatch.serialNumber) || TextUtils.isEmpty(dbFitPatch.firmwareVersion) || TextUtils.isEmpty(dbFitPatch.model)) {
            BleManager.getInstance().infoUpdated = false;
            Toast.makeText(getActivity(), "心贴未准备好，请稍等片刻……", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }

        // Force Update FirmWave
        if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
            // Both update callbacks are empty and the method returns, so the recording does not
            // start after the update and the button must be tapped again.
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

        // A running offline test blocks a live one. homeFragment shows its own dialog to explain.
        if (homeFragment.offlineTestRunning){
            homeFragment.showOfflineTestingDialog();
            return;
        }


        // Resets lead-off tracking and the device flags for a fresh recording, so a lead-off from
        // an earlier session cannot cause a stop at the first tick.
        isContinueTest = false;
        fall_off_begin = 0l;
        fall_off_end = 0l;
        EcgMeasureController.isMeasuring = false;
        is_lead_off = false;
        EcgMeasureController.resetDeviceOnClose = false;
        // The lock is taken before the device is created. The failure callback releases it.
        BaseApplication.getInstance().setLock(true);
        // alarmState must be set before the device is created, since detectHandler reads it as soon as
        // onSuccess registers it.
        alarmState = BaseApplication.getInstance().getAlarmState();
        // Disables the button and spins the icon, so further taps cannot start a second attempt
        // while creation is pending.
        showStartingView();

        // Both callbacks hide this dialog.
        LoadingDialog.createLoadingDialog(getActivity(), "");


        realTimeEcgTest = EcgMeasureManager.getInstance().createLiveDevice(getActivity(), new EcgCallback() {
            @Override
            public void onFailure(final Status result) {
                LoadingDialog.hideLoadingDialog();
                BaseApplication.getInstance().setLock(false);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 2 shows a connection-failure toast and code 7 a network toast. Any
                        // other code only resets the view.
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        } else if (result.code == 7) {
                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record Begin", "fail");
                Log.i(TAG, "开始连续测量失败");
            }

            @Override
            public void onSuccess(Status status) {
                Log.i(TAG, "开始连续测量成功");
                // The handler is registered only after creation succeeds, so events can start
                // arriving only from this point.
                realTimeEcgTest.registerDetectHandler(detectHandler);
                showTestingLayout();
                LoadingDialog.hideLoadingDialog();
                // The timer needs currentRecord.timebegin, which is read on every tick, so it is
                // started only after the record exists.
                startTimer();
                LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record Begin", "Success");
            }
        });
    }

    /**
     * At most 10 streams on the music stream. The alarm clip is loaded once and played by the id
     * kept in loadId.
     */
    private void initSoundPool() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        loadId = soundPool.load(getContext(), R.raw.event_alarm, 1);
    }

    /**
     * Plays the clip once (loop 0) at full left and right volume and normal rate. If it is called
     * before the load finishes, there may be no sound.
     */
    public void playSound() {
        if (soundPool != null) {
            soundPool.play(loadId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * Resets the button and texts, and also releases the wave view that showTestingLayout started.
     */
    @Override
    public void resetUI() {
        showInitView();
        realWaveView.release();
    }

    /**
     * Posts to the UI thread because it is called from createLiveDevice's success callback. It
     * also starts the waveform from the new realTimeEcgTest.
     */
    private void showTestingLayout() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.bt_login_selector);
                ll_start.setClickable(true);
                iv_op.setImageResource(R.drawable.icon_pause);
                tv_record.setText(R.string.record_stop);
                realWaveView.startWork(realTimeEcgTest);
                AnimationUtils2.cancelRotateAnimation(iv_op);
            }
        });
    }

    private void showStartingView() {
        ll_start.setBackgroundResource(R.drawable.bt_normal);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(false);
        AnimationUtils2.startRotateAnimation(iv_op);
    }

    /**
     * Idle state: heart rate "--", the initial time text, and a clickable start button with the
     * rotation stopped.
     */
    private void showInitView() {
        tv_heart.setText("--");
        tv_time.setText(R.string.init_time);
        ll_start.setBackgroundResource(R.drawable.bt_login_selector);
        iv_op.setImageResource(R.drawable.begin_record);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(true);
        AnimationUtils2.cancelRotateAnimation(iv_op);
    }

    /**
     * Sets homeFragment from the parent fragment and builds the sound pool, which this class's
     * event and stop paths depend on.
     */
    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
        homeFragment = (HomeFragment) getParentFragment();
        initSoundPool();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Re-queries both permissions instead of reading grantResults, so the test starts only
            // when read and write are both granted at this moment.
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startTest();
            } else {
                ToastUtils.showToast(getActivity(), "存储权限获取失败");
            }
        }
    }


    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public void startTimer() {

        // A timer that already exists is left alone, so repeated success callbacks do not add
        // extra tasks.
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. The heart rate is read here and shown later on the
                    // UI thread, and 0 is used while the engine is not set.
                    final Ecg ecg = EcgMeasureManager.getInstance().activeDevice.ecgEngine;
                    heartRate = ecg != null ? ecg.getAverageHR() : 0;

                    // When the fragment is detached, getActivity() returns null and the tick is
                    // skipped. The timer keeps running.
                    final Activity activity2 = getActivity();
                    if (activity2 == null) return;
                    activity2.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ecg != null) {
                                // While the engine reports a cost time above 8000,
                                // homeFragment.showAlarm is called on every one-second tick.
                                if (ecg.getCostTime() > 8000) {
                                    homeFragment.showAlarm();
                                }
                            }

                            // Both -1 and 0 are shown as "--" and not as a number.
                            if (heartRate == -1 || heartRate == 0) {
                                tv_heart.setText("--");
                            } else {
                                tv_heart.setText(String.valueOf(heartRate));
                            }

                            // Example: with a record start at 10:00:00 and now 10:02:05.7, 125,700
                            // ms / 1000 gives 125 s, because integer division drops the fraction.
                            time = (System.currentTimeMillis() - DateUtils.toMillis(realTimeEcgTest.currentRecord.timebegin)) / 1000;
                            tv_time.setText(DateUtils.formatDuration(time));
                            EcgMeasureManager.getInstance().setTestTime(time);
                            if (is_lead_off) {
                                fall_off_end = System.currentTimeMillis();
                                // Example: if fall_off_begin is 1,000,000 ms and this tick runs at
                                // 2,800,000 ms, the difference is 1,800,000 = off_time, so the
                                // recording stops.
                                if (fall_off_end - fall_off_begin >= off_time) {
                                    Log.e(TAG, "#Ble fall off 30min,finish ecg,fall_off_begin=" + DateUtils.formatTimestamp(fall_off_begin) + ",fall_off_end=" + DateUtils.formatTimestamp(fall_off_end) + ",div=" + (fall_off_end - fall_off_begin) + ",autoClose=" + EcgMeasureController.resetDeviceOnClose + ",is_lead_off=" + is_lead_off);
                                    LogUtil.logEvent(mClass, String.valueOf(ecg.ecgId), "Ble fall off 30min", "fall_off_begin=" + DateUtils.formatTimestamp(fall_off_begin) + ",fall_off_end=" + DateUtils.formatTimestamp(fall_off_end) + ",div=" + (fall_off_end - fall_off_begin));
                                    is_lead_off = false;
                                    // resetDeviceOnClose is set to true only on this automatic
                                    // stop. Any tick without a lead-off sets it back to false.
                                    EcgMeasureController.resetDeviceOnClose = true;
                                    stopTest();
                                }
                            } else {
                                EcgMeasureController.resetDeviceOnClose = false;
                            }
                        }
                    });
                }
            };
            // The first run is after 1 ms, then the task repeats with a 1000 ms fixed delay
            // between runs.
            timer.schedule(task, 1, 1000);
        }
    }

    /**
     * Clears the stored record id and the unfinished model, and unregisters the handler before
     * stopLive, so no event from this recording reaches homeFragment afterwards.
     */
    @Override
    public void stopTest() {
        super.stopTest();
        DeviceUtils.setCurrentRecordId(-1l);

        homeFragment.unFinishEcgDataModel = null;
        realTimeEcgTest.unregisterDetectHandler(detectHandler);
        Message message = homeFragment.handler.obtainMessage();
        message.what = HomeFragment.TEST_END;
        // homeFragment receives TEST_END 100 ms later, whatever stopLive's outcome turns out to
        // be.
        homeFragment.handler.sendMessageDelayed(message, 100);
        EcgMeasureManager.getInstance().stopLive(new EcgCallback() {

            @Override
            public void onFailure(Status status) {
                LogUtil.logEvent(getClass(), String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record End", "Close fail");
                Log.e(TAG, "结束连续测量失败 id=" + realTimeEcgTest.currentRecord.id);
                // Code 4 shows an end-failure toast. Code 5 opens the sleep-quality screen, and
                // the record is closed in onActivityResult. Other codes are only logged.
                if (status.code == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (status.code == 5) {
                    LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record End", "Select Sleep quality");
                    Intent intent = new Intent(BaseApplication.getInstance(), SleepQualityActivity.class);
                    startActivityForResult(intent, SLEEP_QUALITY_REQUEST_CODE);
                }
            }

            @Override
            public void onSuccess(Status status) {
                LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record End", "Success");
                Log.d(TAG, "结束连续测量成功 id=" + realTimeEcgTest.currentRecord.id);
            }
        });
    }

    /**
     * Besides cancelling the timer and task, it zeroes the elapsed time and nulls both fields so
     * startTimer can schedule again.
     */
    @Override
    public void stopTimer() {
        time = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SLEEP_QUALITY_REQUEST_CODE) {
            LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record End", "Select Sleep quality finish");
            // The record is closed once the sleep-quality screen returns, whatever its result
            // code.
            EcgMeasureManager.getInstance().activeDevice.closeTest(new EcgCallback() {
                @Override
                public void onFailure(Status status) {
                    Log.i(TAG, "结束失败");
                    LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record End", "CloseEcgRecord fail");
                }

                @Override
                public void onSuccess(Status status) {
                    Log.i(TAG, "结束成功");
                    LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record End", "CloseEcgRecord success");
                }
            });
        } else if (requestCode == REQUEST_CODE) {
            // Only API 30 and up land here for REQUEST_CODE. Lower levels get their answer in
            // onRequestPermissionsResult.
            if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                if (Environment.isExternalStorageManager()) {
                    startTest();
                } else {
                    ToastUtils.showToast(getActivity(), "存储权限获取失败");
                }
            }
        }
    }

    /**
     * Shared by the all-files settings intent and the runtime permission request. The API level
     * decides which callback receives it.
     */
    private static final int REQUEST_CODE = 0x101;
    /**
     * Minimum gap, in milliseconds, between two accepted button clicks.
     */
    private static final int FAST_CLICK_DELAY_TIME = 1500;  // 快速点击间隔


    /**
     * The offset value is only logged. A resume happens only when homeFragment holds an unfinished
     * model whose type is 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(final Offset offset) {
        Log.i("RealTimeTestFragment", "Receive EcgEvent " + offset.offset);
        if (homeFragment.unFinishEcgDataModel != null && homeFragment.unFinishEcgDataModel.type.shortValue() == 1) {
            LogUtil.logEvent(mClass, null, "Receive EcgEvent to continue real time test", "");
            Log.d(TAG, "UnFinish record  " + homeFragment.unFinishEcgDataModel.toString());
            continueTest(homeFragment.unFinishEcgDataModel);
        }
    }

    /**
     * Any Range event stops the test, and its contents are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(final Range range) {
        LogUtil.logEvent(mClass, null, "Receive CloseMeasureEvent", "close ecg");
        Log.e(TAG, "Receive CloseMeasureEvent and close ecg");
        stopTest();
    }

    /**
     * Checks Bluetooth, connection, network and firmware, then recreates the live device with
     * ecgDataModel so the unfinished record is resumed rather than a new one started.
     */
    private void continueTest(EcgDataModel ecgDataModel) {
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!BleManager.getInstance().isConnected()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        // Force Update FirmWave
        if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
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

        // Unlike startTest, this path sets isContinueTest to true and leaves is_lead_off as it
        // was. It shows no starting view or loading dialog.
        isContinueTest = true;
        fall_off_begin = 0l;
        fall_off_end = 0l;
        EcgMeasureController.isMeasuring = false;
        EcgMeasureController.resetDeviceOnClose = false;
        BaseApplication.getInstance().setLock(true);
        alarmState = BaseApplication.getInstance().getAlarmState();
        Log.d(TAG, "Continue test id=" + ecgDataModel.id);
        LogUtil.logEvent(mClass, String.valueOf(ecgDataModel.id), "ECG Record Begin", "Continue unFinish test " + ecgDataModel.id);
        realTimeEcgTest = EcgMeasureManager.getInstance().createLiveDevice(getActivity(), new EcgCallback() {
            @Override
            public void onFailure(final Status result) {
                BaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 2 gets a toast here. Every failure resets the view.
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record Begin", "Continue unFinish test fail" + realTimeEcgTest.currentRecord.id);
                Log.i(TAG, "继续连续测量失败");
            }

            @Override
            public void onSuccess(Status status) {
                Log.d(TAG, "继续连续测量成功 id=" + realTimeEcgTest.currentRecord.id);
                LogUtil.logEvent(mClass, String.valueOf(realTimeEcgTest.currentRecord.id), "ECG Record Begin", "Continue unFinish test success" + realTimeEcgTest.currentRecord.id);
                realTimeEcgTest.registerDetectHandler(detectHandler);
                showTestingLayout();
                startTimer();
            }
        }, ecgDataModel);
    }


}
