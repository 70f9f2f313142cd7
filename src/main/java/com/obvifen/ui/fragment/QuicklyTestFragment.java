/*
 * Runs a 30-second quick ECG measurement from one start button. A click first makes sure storage
 * access is granted, using a different route for each Android level. startTest then checks the
 * device, cached patch info, network, firmware and any running tests before asking
 * EcgMeasureManager for a quick device. On success, a Timer ticks once per second to update heart
 * rate, countdown text and the progress ring, and calls stopTest when the countdown is used up.
 * Depending on the stop result code, the flow may open a sleep-quality screen, and its result then
 * closes the test on the active device.
 */
package com.obvifen.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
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

import com.lien.ecg.Ecg;
import com.obvifen.R;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble.ecg.EcgCallback;
import com.obvifen.ble.ecg.EcgMeasureManager;
import com.obvifen.ble.ecg.QuickEcgTest;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.FastMeasureCircleView;
import com.obvifen.ui.component.RealWaveView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.AnimationUtils2;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class QuicklyTestFragment extends BaseTestFragment {
    public static final String TAG = "QuicklyTestFragment";
    /**
     * Shared request code for the all-files settings screen on API 30+ and the runtime permission
     * request on API 23–29, so both onActivityResult and onRequestPermissionsResult check for it.
     */
    private static final int REQUEST_CODE = 0x102;
    /**
     * Clicks that arrive less than 1500 ms after the last accepted click are ignored.
     */
    private static final int FAST_CLICK_DELAY_TIME = 1500; //快速点击间隔
    private ImageView iv_op;
    private LinearLayout ll_start;
    private FastMeasureCircleView cv;
    private TextView tv_time, tv_record, tv_heart;
    private RealWaveView realWaveView;

    /**
     * Passed to every LogUtil.logEvent call as the event source.
     */
    private Class mClass = getClass();
    /**
     * Seconds left in the countdown, set to 30 by startTimer and lowered by one after each tick.
     */
    private long time = 0;
    private long lastClickTime = 0;
    Timer timer;
    /**
     * Ticks elapsed since startTimer; it drives the ring and is reported as the test time.
     */
    private int progress = 0;
    TimerTask task;
    private View mView;
    /**
     * Written on the Timer thread and read inside the UI runnable that the same tick posts.
     */
    private int heartRate;
    QuickEcgTest quickEcgTest;

    @Override
    public void initEvent() {
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastClickTime is updated only when a click is accepted, so the 1500 ms window is
                // counted from the last click that did something.
                if (System.currentTimeMillis() - lastClickTime < FAST_CLICK_DELAY_TIME) {
                    Log.i(TAG, "Click button too fast");
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // With no recording in progress the click starts a test, and with a recording it
                // stops the test.
                if (!EcgMeasureManager.getInstance().isRecording()) {
                    if (isHasSdCardPermission()) {
                        startTest();
                    } else {
                        // The explanation dialog appears only when storage access is missing; its
                        // confirm button picks how to request access.
                        final CommonDialog confirmDialog = new CommonDialog(getActivity(), "提示", "为了缓存心电数据生成数据报告我们将申请开启存储权限", "同意", "拒绝");
                        confirmDialog.show();
                        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {

                            @RequiresApi(api = 30)
                            @Override
                            public void doConfirm() {
                                // On API 30+ the app needs all-files access, which is granted only
                                // from a system settings page, so the result comes back through
                                // onActivityResult with REQUEST_CODE.
                                if (Build.VERSION.SDK_INT >= 30) {
                                    if (Environment.isExternalStorageManager()) {
                                        startTest();
                                    } else {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        // The package URI opens the settings page for this app
                                        // alone instead of the list of all apps.
                                        intent.setData(Uri.parse("package:" + getActivity().getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, REQUEST_CODE);
                                    }
                                } else if (Build.VERSION.SDK_INT >= 23) {
                                    if ((ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(getActivity(),
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                        startTest();
                                    } else {
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                    }
                                } else {
                                    startTest();
                                }
                                    // The dialog is dismissed after every branch, whether the test
                                    // started or a request was made.
                                    if(confirmDialog != null){
                                        confirmDialog.dismiss();
                                    }
                            }

                            @Override
                            public void doCancel() {
                                if(confirmDialog != null){
                                    confirmDialog.dismiss();
                                }
                            }
                        });
                    }
                } else {
                    Log.i(TAG, "Stop test test time=" + time);
                    stopTest();
                }
            }
        });
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_measure_fast, container, false);
        cv = mView.findViewById(R.id.cv);
        tv_time = mView.findViewById(R.id.tv_time);
        tv_record = mView.findViewById(R.id.tv_record);
        ll_start = mView.findViewById(R.id.ll_start);
        iv_op = mView.findViewById(R.id.iv_op);
        tv_heart = mView.findViewById(R.id.tv_heart);
        realWaveView = mView.findViewById(R.id.realWaveView);
        // The ring starts empty on a scale of 300, while startTimer uses a scale of 30 once a test
        // runs.
        cv.setProgress(0, 300);
        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached after SleepQualityActivity returns, which stopTest opens when stopQuick fails
        // with code 5, and the device test is then closed; the close result is only logged.
        if (requestCode == SLEEP_QUALITY_REQUEST_CODE) {
            LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record End", "Select Sleep quality finish");
            EcgMeasureManager.getInstance().activeDevice.closeTest(new EcgCallback() {
                @Override
                public void onFailure(Status status) {
                    LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record End", "CloseEcgRecord fail");
                    Log.i(TAG, "结束失败");
                }

                @Override
                public void onSuccess(Status status) {
                    LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record End", "CloseEcgRecord success");
                    Log.i(TAG, "结束成功");
                }
            });
        } else if (requestCode == REQUEST_CODE) {
            // Only the all-files settings path returns here, so the check applies only on API 30+,
            // and the user either gets a started test or a failure toast.
            if (Build.VERSION.SDK_INT >= 30) {
                if (Environment.isExternalStorageManager()) {
                    startTest();
                } else {
                    ToastUtils.showToast(getActivity(), "存储权限获取失败");
                }
            }
        }
    }

    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Both permissions are checked again rather than read from grantResults, so the test
            // starts only when read and write are each granted.
            if ((ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startTest();
            } else {
                ToastUtils.showToast(getActivity(), "存储权限获取失败");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the ring goes back to 0 of 300.
        cv.setProgress(0, 300);
    }

    /**
     * 重置UI
     */
    @Override
    public void resetUI() {
        // Restores the idle button, clears the wave view and empties the ring; cv is null-checked
        // before reset.
        showInitView();
        realWaveView.release();
        if (cv != null) {
            cv.reset();
        }
    }

    private void showTestingLayout() {
        // Posted to the UI thread because it is called from the createQuickDevice success
        // callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationUtils2.cancelRotateAnimation(iv_op);
                iv_op.setVisibility(View.GONE);
                tv_time.setVisibility(View.INVISIBLE);
                // The start button stays unclickable for the whole run, so clicks do not reach the
                // listener until showInitView enables it again.
                ll_start.setClickable(false);

                // Hands the quick test to the wave view so it can draw live ECG data.
                realWaveView.startWork(quickEcgTest);
            }
        });
    }

    @Override
    public void startTest() {
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        // Battery greater than 0 is taken as a sign that the patch is reporting status; a battery
        // of 0 blocks the test just like no connection.
        if (BleManager.getInstance().isConnected() && BaseApplication.getInstance().getBattery() > 0) {        /** 直到心贴信息获取成功后，方可开始测量**/
            DBFitPatch fitpatchInfo = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));        /** 先查看缓存是否有心贴信息，如果没有，则阻断测量**/
            // All four fields must be non-empty; if not, infoUpdated is set to false and the test
            // is refused with a "patch not ready" toast.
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

            // When a firmware update is pending, the update dialog is shown instead of a test, and
            // its callbacks do nothing here.
            if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
                FirmwareUpdateUtil.getInstance().showUpdateDialog(activity, new FirmwareUpdateUtil.FirmwareUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        //不用处理
                    }

                    @Override
                    public void onFail() {
                        //不用处理
                    }
                });
                return;
            }

            if (EcgMeasureManager.getInstance().isRecording()) {
                Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
                return;
            }
            // homeFragment is inherited; a running offline test blocks the quick test and shows
            // its own dialog.
            if (homeFragment.offlineTestRunning) {
                homeFragment.showOfflineTestingDialog();
                return;
            }

            // The lock is set before the device is created and is released again only in the
            // failure callback.
            BaseApplication.getInstance().setLock(true);

            // Shows the spinner and disables the button until the callback says whether the start
            // worked.
            showStartingView();
            LoadingDialog.createLoadingDialog(getActivity(), "");
            quickEcgTest = EcgMeasureManager.getInstance().createQuickDevice(getActivity(), new EcgCallback() {
                @Override
                public void onFailure(EcgCallback.Status result) {
                    LoadingDialog.hideLoadingDialog();
                    LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record Begin", "Success");
                    BaseApplication.getInstance().setLock(false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only codes 2 (connect failed) and 7 (network) get a toast; every
                            // failure resets the button to idle.
                            if (result.code == 2) {
                                Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                            } else if (result.code == 7) {
                                Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                            }
                            showInitView();
                        }
                    });
                    Log.i(TAG, "开始快速测量失败");
                }

                @Override
                public void onSuccess(EcgCallback.Status status) {
                    Log.i(TAG, "开始快速测量成功");
                    LoadingDialog.hideLoadingDialog();
                    showTestingLayout();
                    // Counting starts only after the device has confirmed the start, so the 30
                    // seconds cover real recording.
                    startTimer();

                    LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record Begin", "Success");
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = " + BaseApplication.getInstance().getBattery());
        }
    }

    /**
     * 刚刚按下开始录制按钮，连接设备还未开始录制
     */
    private void showStartingView() {
        // The button cannot be clicked while the rotating loading icon is shown, which blocks a
        // second start during setup.
        ll_start.setBackgroundResource(R.drawable.bt_normal);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(false);
        AnimationUtils2.startRotateAnimation(iv_op);
    }

    /**
     * 没有开始检测的状态
     */
    private void showInitView() {
        tv_heart.setText("--");
        tv_time.setVisibility(View.VISIBLE);
        tv_time.setText(R.string.countdown_time);
        ll_start.setBackgroundResource(R.drawable.bt_login_selector);
        iv_op.setVisibility(View.VISIBLE);
        iv_op.setImageResource(R.drawable.begin_record);
        tv_record.setText(R.string.record_begin);
        // Makes the button clickable again and stops the spinner, which ends both the starting and
        // the testing states.
        ll_start.setClickable(true);
        AnimationUtils2.cancelRotateAnimation(iv_op);
    }

    @Override
    public void startTimer() {
        time = 30;
        progress = 0;
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The heart rate is read from the active device's ECG engine, and 0 is used while
                // no engine exists.
                Ecg ecg = EcgMeasureManager.getInstance().activeDevice.ecgEngine;
                heartRate = ecg != null ? ecg.getAverageHR() : 0;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both -1 and 0 mean no usable average yet and are shown as "--".
                        if (heartRate == -1 || heartRate == 0) {
                            tv_heart.setText("--");
                        } else {
                            tv_heart.setText(String.valueOf(heartRate));
                        }
                        tv_record.setText(getString(R.string.measure_fast_time, time));

                        progress++;
                        cv.setProgress(progress, 30);
                        EcgMeasureManager.getInstance().setTestTime(progress);
                        // time is checked before it is lowered, so ticks show 30 down to 0; on the
                        // 31st tick time is 0, progress is 31, and stopTest is called.
                        if (time <= 0) {
                            Log.e(TAG, "测量结束，getTestTime()=" + progress);
                            stopTest();
                        }
                        time--;
                    }
                });
            }
        };
        // The first tick runs after 1 ms and the rest every 1000 ms, on the Timer's own thread, so
        // all view changes go through runOnUiThread.
        timer.schedule(task, 1, 1000);
    }

    @Override
    public void stopTest() {
        super.stopTest();
        EcgMeasureManager.getInstance().stopQuick(new EcgCallback() {
            @Override
            public void onFailure(EcgCallback.Status status) {
                Log.i(TAG, "结束快速测量失败");
                LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record End", "Close fail");
                // Code 5 leads to the sleep-quality screen, and its result closes the device test
                // in onActivityResult; code 4 shows an end-failed toast; other failure codes are
                // only logged.
                if (status.code == 5) {
                    LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record End", "Select Sleep quality");
                    Intent intent = new Intent(BaseApplication.getInstance(), SleepQualityActivity.class);
                    // BaseApplication is used as the Intent context, and the fragment's
                    // startActivityForResult sends the result back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, SLEEP_QUALITY_REQUEST_CODE);
                } else if (status.code == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(EcgCallback.Status status) {
                Log.i(TAG, "结束快速测量成功");
                LogUtil.logEvent(mClass, String.valueOf(quickEcgTest.currentRecord.id), "ECG Record Begin", "Success");
            }
        });
    }

    @Override
    public void stopTimer() {
        // Both counters are set back to zero, so a stopped timer leaves no countdown state for the
        // next run.
        time = 0;
        progress = 0;
        if (timer != null) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both references are
            // cleared and startTimer makes new ones on the next run.
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
