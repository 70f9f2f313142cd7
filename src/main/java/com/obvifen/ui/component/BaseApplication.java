/*
 * Process-wide singleton holding state that several screens share: the user, the measuring lock,
 * the patch battery level, alarm settings and filtered report waveform bytes. onCreate publishes
 * the instance, sets up image loading and the database, registers screen and Bluetooth receivers
 * and starts the foreground service. The setters store values as given, without checks. Activities
 * recorded with addActivity are all finished together by exit.
 */
package com.obvifen.ui.component;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.UserModel;
import com.obvifen.receiver.BluetoothReceiver;
import com.obvifen.receiver.ScreenReceiver;
import com.obvifen.service.FitPatchService;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口，保存各界面共用的状态（用户、锁定、电量、预警设置等）
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";

    /**
     * FileProvider的authority，须与清单中provider的authorities一致
     */
    public static final String FILE_PROVIDER = "com.obvifen.fileprovider";

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static BaseApplication instance;

    public UserModel mUserModel;

    //测量中锁定界面切换
    private boolean lock = false;
    //心贴电量，-10为未连接
    private int battery = -10;
    private boolean needUpdateFirmWave = false;

    //预警设置
    private AlarmSettingModel alarmSettingModel;
    /**
     * Stored and returned by reference, so anyone holding the array sees changes made through it.
     */
    private boolean[] alarmState;
    private int heartRateMax;
    private int heartRateMin;

    //报告波形滤波后的数据
    private byte[] ecgSources;

    private FitPatchService fitPatchService;

    /**
     * Grows with each addActivity call and is emptied only by exit. An activity added twice is
     * finished twice.
     */
    private List<Activity> activityList = new ArrayList<>();

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that the components started below can already reach the application
        // through getInstance.
        instance = this;

        // 图片加载
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // 数据库
        DbManager.getDaoSession();

        // 屏幕亮灭只能动态注册
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Both receivers are registered on the application context and stay registered for the
        // life of the process.
        registerReceiver(new ScreenReceiver(), screenFilter);
        registerReceiver(new BluetoothReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // 后台服务：常驻通知并补传心电数据，退出应用时由MainActivity停止
        ContextCompat.startForegroundService(this, new Intent(this, FitPatchService.class));
        Log.i(TAG, "onCreate");
    }

    public UserModel getUserModel() {
        return mUserModel;
    }

    public void setUserModel(UserModel userModel) {
        this.mUserModel = userModel;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        // -10 marks a disconnected patch; any other value is stored as given, unchecked.
        this.battery = battery;
    }

    public boolean isNeedUpdateFirmWave() {
        return needUpdateFirmWave;
    }

    public void setNeedUpdateFirmWave(boolean needUpdateFirmWave) {
        this.needUpdateFirmWave = needUpdateFirmWave;
    }

    public AlarmSettingModel getAlarmSettingModel() {
        return alarmSettingModel;
    }

    public void setAlarmSettingModel(AlarmSettingModel alarmSettingModel) {
        this.alarmSettingModel = alarmSettingModel;
    }

    public boolean[] getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(boolean[] alarmState) {
        this.alarmState = alarmState;
    }

    public int getHeartRateMax() {
        return heartRateMax;
    }

    public void setHeartRateMax(int heartRateMax) {
        this.heartRateMax = heartRateMax;
    }

    public int getHeartRateMin() {
        return heartRateMin;
    }

    public void setHeartRateMin(int heartRateMin) {
        this.heartRateMin = heartRateMin;
    }

    public byte[] getEcgSources() {
        return ecgSources;
    }

    public void setEcgSources(byte[] ecgSources) {
        this.ecgSources = ecgSources;
    }

    public void setFitPatchService(FitPatchService fitPatchService) {
        this.fitPatchService = fitPatchService;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 关闭记录的界面（如注销账户后关闭主界面）
     */
    public void exit() {
        // Null entries are skipped. Clearing afterwards means a second exit call finishes nothing
        // again.
        for (Activity activity : activityList) {
            if (activity != null) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
