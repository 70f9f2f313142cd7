/*
 * Hosts the app's four main pages in a pager that cannot be swiped and is driven by a bottom
 * navigation bar, and starts the app's background work when created. onCreate binds
 * FitPatchService and publishes it to the BaseApplication singleton, starts Baidu location updates
 * that are uploaded to the server, and fetches the alarm settings into the application. It also
 * registers a Bluetooth state receiver and a WeChat refresh receiver, and checks VIP expiry.
 * onDestroy tears most of this down in roughly reverse order. EventBus events switch pages or pass
 * messages on, and the back key either asks to end a recording or exits the process on a second
 * press.
 */
package com.obvifen.ui.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.obvifen.R;
import com.obvifen.ble.BleConstants;
import com.obvifen.data.Chunk;
import com.obvifen.data.Count;
import com.obvifen.data.Index;
import com.obvifen.data.Range;
import com.obvifen.data.Timestamp;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble.ecg.EcgMeasureManager;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.ui.fragment.FamilyFragment;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.ui.fragment.MineFragment;
import com.obvifen.ui.fragment.ReportFragment;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.LogUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    /**
     * The four fragments in page order, 0 home, 1 report, 2 family, 3 mine. These indices match
     * the setCurrentItem calls in the navigation listener and the menu positions used by
     * changeBottomTabSelect.
     */
    private List<Fragment> list;
    private FragmentManager fragmentManager;
    public ViewPagerFixed viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    public BottomNavigationView navigation;
    private HomeFragment homeFragment;
    private ReportFragment reportFragment;
    private FamilyFragment familyFragment;
    private MineFragment mineFragment;
    public LogUtil logUtil;

    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService, and set
     * back to null on disconnection.
     */
    public FitPatchService fitPatchService;
    private BluetoothReceiver fitPatchBroadcastReciver;
    /**
     * Most recent accepted fix: GPS, network or offline. Only mListener writes it.
     */
    private BDLocation mLoca;

    public static final String TAG = "MainActivity";
    private LocationClient mClient;

    /**
     * The same id is used both to create the WeChat API object and for every registerApp call.
     */
    private final static String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;
    private BroadcastReceiver wxReceiver;

    /**
     * Static, so it is shared by all instances. It is true only during the two-second window after
     * a first back press.
     */
    private static Boolean isExit = false;

    /**
     * Maps each bottom menu item to a pager index. Returning false leaves both the selected item
     * and the page unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // While the application is locked or an ECG recording is running, every tab tap is
            // rejected.
            if(BaseApplication.getInstance().isLock()||EcgMeasureManager.getInstance().isRecording())return false;
            switch (item.getItemId()) {
                case R.id.navigation_home:

                    // Index 0 is the home fragment, the first entry added to list in initFragment.
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_report:

                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_family:

                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.navigation_mine:

                    viewPager.setCurrentItem(3);
                    return true;
            }
            // Any item id not listed above is rejected the same way as a locked state.
            return false;
        }

    };
    /**
     * Not final, because onDestroy sets it to null after unbinding.
     */
    ServiceConnection conn = new ServiceConnection() {
        /**
         * 与服务的连接断开时调用。
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "      绑定service失败！！！");
            LogUtil.logEvent(BaseActivity.class, null, "ServiceDisconnected", null);
            // Clears both the activity's copy and the application's copy, so other code that reads
            // the service from BaseApplication sees it is gone.
            fitPatchService = null;
            BaseApplication.getInstance().setFitPatchService(fitPatchService);
        }

        /**
         * 建立绑定，在bindService()方法执行完后，绑定成功，触发。
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logEvent(BaseActivity.class, null, "ServiceConnected", null);
            // The cast requires the binder to be FitPatchService.LocalBinder; any other binder
            // type would throw ClassCastException here.
            fitPatchService = ((FitPatchService.LocalBinder) service).getService();
            BaseApplication.getInstance().setFitPatchService(fitPatchService);
            Log.e(TAG, "绑定service成功--");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order matters here: the views are looked up before initFragment puts the adapter
        // on viewPager, and fragmentManager is set before the adapter takes it.
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        // Sets the window's pixel format to translucent after the layout has been applied.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // The listener is attached before any tab can be tapped. It is also the only path that
        // checks the lock and recording state.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        //去掉BottomNavigationView的默认着色
        navigation.setItemIconTintList(null);

        // 后台服务
        bindService(new Intent(this, FitPatchService.class), conn, Service.BIND_AUTO_CREATE);
        //定位
        initLocate();
        // Must be assigned before initFragment, which passes it to ViewPagerAdapter.
        fragmentManager = getSupportFragmentManager();
        initFragment();
        // 设置ViewPager不能左右滑动
        viewPager.setScrollable(false);
        // 开启上传日志任务
        logUtil = new LogUtil();
        // Started once per activity instance and stopped in onDestroy.
        logUtil.startUploadTask();
        // 请求预警设置模板的数据
        requestAlarmSetting();
        // 校验应用版本更新
        checkAppForUpdate();
        // 系统定位开启检查
        checkGPSState();
        // 检查VIP到期
        checkVIPExpire();

        // This receiver is registered on the application context, so onDestroy must unregister it
        // there too. Intents that carry no BluetoothAdapter.EXTRA_STATE fall to the receiver's
        // default branch.
        fitPatchBroadcastReciver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙开关
        filter.addAction("com.cunw.bleDevice.connectedState");
        filter.addAction("com.cunw.bleDevice.battery");
        filter.addAction("com.cunw.ble.testState");
        BaseApplication.getInstance().registerReceiver(fitPatchBroadcastReciver, filter);

        // Adds this activity to the application's activity list.
        BaseApplication.getInstance().addActivity(this);

        // The WeChat receiver is registered on the activity context, unlike the Bluetooth receiver
        // above.
        regToWx();
    }


    @Override
    protected void onDestroy() {
        // Undoes the work of onCreate: service binding, location client, log upload, and both
        // receivers.
        super.onDestroy();
        // Setting conn to null after unbinding keeps a repeated call from unbinding twice;
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        if (conn != null) {
            unbindService(conn);
            conn = null;
        }

        // mClient is always non-null here, because initLocate runs in onCreate. The listener is
        // unregistered before the client is stopped.
        mClient.disableLocInForeground(true);
        mClient.unRegisterLocationListener(mListener);
        mClient.stop();

        if (logUtil != null) {
            logUtil.stopUploadTask();
        }

        // Unregistered on the same application context that registered it. Unregistering through
        // the activity context would throw.
        if (fitPatchBroadcastReciver != null)
            BaseApplication.getInstance().unregisterReceiver(fitPatchBroadcastReciver);

        if (wxReceiver != null) {
            // Set to null so this receiver is never unregistered twice.
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
    }

    /**
     * 切换标签
     */
    private void changeBottomTabSelect(int code) {
        // code is a page index. It relies on the menu order matching the pager order, and
        // menu.getItem throws for an index outside the menu. Only the menu item is checked here;
        // the caller moves the pager itself.
        Menu menu = navigation.getMenu();
        MenuItem item = menu.getItem(code);
        item.setChecked(true);
    }

    /**
     * 初始化Fragments
     */
    private void initFragment(){

        // The order of the add calls sets the page indices. reportFragment and familyFragment are
        // both created first but added as report (1) and then family (2).
        list = new ArrayList<>();
        homeFragment=new HomeFragment();
        list.add(homeFragment);
        reportFragment=new ReportFragment();
        familyFragment = new FamilyFragment();
        list.add(reportFragment);
        list.add(familyFragment);
        mineFragment = new MineFragment();
        list.add(mineFragment);
        viewPagerAdapter =new ViewPagerAdapter(fragmentManager,list);
        // The adapter is set once; viewPager.setScrollable(false) in onCreate then leaves
        // navigation and EventBus as the only ways to change page.
        viewPager.setAdapter(viewPagerAdapter);
    }

    /*************************地理位置定位*********************************/
    private void initLocate(){
        //声明LocationClient类
        mClient = new LocationClient(this);
//注册监听函数
        mClient.registerLocationListener(mListener);

        LocationClientOption option = new LocationClientOption();
        // 1000*60*5 = 300000 ms, so a fix is requested every five minutes. Each accepted fix is
        // uploaded by mListener.
        option.setScanSpan(1000*60*5);//默认0，即仅定位一次,设置发起连续定位请求的间隔需要大于等于1000ms才是有效
        // Latitude and longitude, including those uploaded by mListener, are returned in the
        // bd09ll coordinate system.
        option.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要

        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        mClient.setLocOption(option);

        // Starts delivering results to mListener, which was registered above.
        mClient.start();
    }

    /**********************微信******************************/
    private void regToWx() {
        // Creates the WeChat API with APP_ID and registers the app once at startup.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
        //将应用的appId注册到微信
        registerReceiver(wxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
//将该app注册到微信
                api.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Fetches the alarm template and stores three things in BaseApplication: a per-alarm flag
     * array, the heart-rate limits and the model. Its size and layout depend on the device's alarm
     * mode.
     */
    private void requestAlarmSetting() {
        new com.obvifen.service.ws.AlarmSettingService(BaseApplication.getInstance())
                .getAlarmSetting(
                new ResultCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        Log.e(MainActivity.this.getClass().getSimpleName(), "预警设置信息获取成功");
                        // 合并心率预警和高级预警的开关
                        boolean[] alarms;
                        AlarmSettingModel item;
                        // Full alarm mode uses a 23-slot array and basic mode a 7-slot array. Each
                        // slot's position is its meaning in the array passed to setAlarmState.
                        if(DeviceUtils.isFullAlarmMode(BaseApplication.getInstance())){
                            // 如果是高级预警
                            alarms = new boolean[23];
                            // 判断是否请求不到预警设置信息
                            if (TextUtils.isEmpty(String.valueOf(response.body))) {
                                // With no settings, slots 0 and 1 are on and all others stay false
                                // by Java's array default. The model gets asys and vfvta on,
                                // tacVoice off, and limits of 60 to 100 bpm.
                                alarms[0] = true;
                                alarms[1] = true;
                                alarms[2] = false;
                                // 默认心率警戒线
                                item = new AlarmSettingModel();
                                item.asys = item.vfvta = true;
                                item.tacVoice = false;
                                item.heartRateLimitMax = 100;
                                item.heartRateLimitMin = 60;
                            } else {
                                // Each server flag is copied to a fixed slot, 0 to 22. cpt can be
                                // null, and a null cpt counts as false in slot 9.
                                item = response.toObject(AlarmSettingModel.class);
                                alarms[0] = item.asys;
                                alarms[1] = item.vfvta;
                                alarms[2] = item.tac;
                                alarms[3] = item.brd;
                                alarms[4] = item.vta;
                                alarms[5] = item.vbrd;
                                alarms[6] = item.nsvt;
                                alarms[7] = item.vrt;
                                alarms[8] = item.run;
                                alarms[9] = item.cpt != null ? item.cpt:false;
                                alarms[10] = item.mti;
                                alarms[11] = item.bgm;
                                alarms[12] = item.tgm;
                                alarms[13] = item.vpb;
                                alarms[14] = item.ireg;
                                alarms[15] = item.af;
                                alarms[16] = item.pas;
                                alarms[17] = item.mis;
                                alarms[18] = item.pns;
                                alarms[19] = item.pnp;
                                alarms[20] = item.pnc;
                                alarms[21] = item.stealert;
                                alarms[22] = item.stdalert;
                            }
                        }else {
                            // Basic mode keeps only seven flags. With no settings they are all
                            // false, which is also the array's default value.
                            alarms = new boolean[7];
                            // 判断是否请求不到预警设置信息
                            if (TextUtils.isEmpty(String.valueOf(response.body))) {
                                alarms[0] = false;
                                alarms[1] = false;
                                alarms[2] = false;
                                alarms[3] = false;
                                alarms[4] = false;
                                alarms[5] = false;
                                alarms[6] = false;
                                // 默认心率警戒线
                                item = new AlarmSettingModel();
                                item.heartRateLimitMax = 100;
                                item.heartRateLimitMin = 60;
                            } else {
                                item = response.toObject(AlarmSettingModel.class);
                                // The same fields land in different slots than in full mode. For
                                // example, tac is slot 0 here but slot 2 in full mode, and mis is
                                // slot 6 here but slot 17 in full mode.
                                alarms[0] = item.tac;
                                alarms[1] = item.brd;
                                alarms[2] = item.ireg;
                                alarms[3] = item.af;
                                alarms[4] = item.vpb;
                                alarms[5] = item.pas;
                                alarms[6] = item.mis;
                            }
                        }

                        // 心率预警上下限
                        int max = item.heartRateLimitMax;
                        int min = item.heartRateLimitMin;
                        BaseApplication.getInstance().setHeartRateMax(max);
                        BaseApplication.getInstance().setHeartRateMin(min);
                        // 存储预警设置信息
                        BaseApplication.getInstance().setAlarmSettingModel(item);
                        // 记录报警模板数据数组
                        BaseApplication.getInstance().setAlarmState(alarms);
                    }

                    @Override
                    public void onFailure(String msg, Throwable error) {
                        LogUtil.logEvent(MainActivity.class,null,"getAlarmSetting","fail");
                        Log.e(TAG, "预警设置信息获取失败");
                    }
                });
    }

    /**
     * The first back press sets isExit, shows a toast and schedules a reset 2000 ms later on a
     * Timer thread. Example: presses at 0 s and 1.5 s exit the app, while presses at 0 s and 2.5 s
     * only show the toast twice.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            //利用Timer延迟两秒之后执行run()中的代码来设置isExit的值；
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            // Before exiting, it saves the exit flag, turns off BLE auto-connect, resets the
            // measure model to 0 and stops the service. System.exit then ends the process, so
            // onDestroy does not run.
            LogUtil.logEvent(getClass(), null, "PressKeyBack", "exit app");
            DeviceUtils.setExitFlag(true, this);
            DeviceUtils.setBleAutoConnect(false);
            DeviceUtils.setMeasureModel(0);
            this.stopService(new Intent(this, FitPatchService.class));
            System.exit(1);
        }

    }

    /**
     * Shown instead of the double-press exit while a recording in work mode 1 is active. Finish
     * posts a Range event for subscribers, and continue only closes the dialog.
     */
    private void showExitDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.exit_dialog, null);

        final PaceMakerDialog exitDialog = new PaceMakerDialog(this, dialogView);
        TextView tvExitButton = (TextView) dialogView.findViewById(R.id.bt_finish);
        TextView tvContinueButton = (TextView) dialogView.findViewById(R.id.bt_continue);

        tvExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Click finish measure");
                EventBus.getDefault().post(new Range());
                exitDialog.dismiss();
            }
        });

        tvContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });

        exitDialog.show();
        // Made non-cancelable after show(), so only the two buttons close the dialog.
        exitDialog.setCancelable(false);
    }

    /**
     * 系统蓝牙开关与设备蓝牙连接
     */
    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer.MIN_VALUE is returned when EXTRA_STATE is missing, which matches no case
            // below.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d("BluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
                    LogUtil.logEvent(MainActivity.class, null, "Bluetooth off", null);
                    // Count(1) is posted on every switch-off, whether or not an OAD is running.
                    EventBus.getDefault().post(new Count(1));
                    // Only during an OAD: the MTU is set to 3, the battery is set to -10, and the
                    // disconnect is queued on mHandler instead of being run inside the receiver.
                    if (BleConstants.isOadInProgress) {
                        BleManager.getInstance().setMtuValue(3);
                        BaseApplication.getInstance().setBattery(-10);
                        Log.e(TAG,
                                " mtu change MainActivity BluetoothReceiver");
                        mHandler.sendEmptyMessage(BLE_DISCONNECT);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("BluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("BluetoothReceiver", "STATE_ON 手机蓝牙开启");
                    LogUtil.logEvent(MainActivity.class, null, "Bluetooth on", null);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The only message code mHandler acts on; any other what value is ignored.
     */
    private final int BLE_DISCONNECT = 0x6F;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * bleDisConnect runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BLE_DISCONNECT) {
                bleDisConnect();
            }
        }

    };

    /**
     * Marks the current device as status 0 if there is one, broadcasts the new state and clears
     * servicesReady. It then reconnects to the saved address, but only if Bluetooth is enabled and
     * the address is non-empty; otherwise it just logs.
     */
    private void bleDisConnect(){
        if ( BleManager.getInstance().bleDevice!= null) {
            BleManager.getInstance().bleDevice.status = 0;
        }
        BleManager.getInstance().broadcastConnectState();
        BleManager.servicesReady = false;
        String ble_address = DeviceUtils.getBleAddress(BaseApplication.getInstance());
        if (BleManager.getInstance().isBluetoothEnabled()) { // 系统蓝牙是否开启
            if (!TextUtils.isEmpty(ble_address)) {
                BleManager.getInstance().connectByAddress(ble_address);
            } else {
                Log.d(TAG, "Connected ble auto,but address is invalid");
            }
        } else {
            Log.d(TAG, "Connected ble auto,but mobile bluetooth is disable");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.logEvent(getClass(), null, "PressKeyBack", "click");
            // The exit dialog appears only when a recording is running and getWorkMode()
            // returns 1; every other case goes through the double-press exit.
            if(EcgMeasureManager.getInstance().isRecording()&&
                    EcgMeasureManager.getInstance().activeDevice.getWorkMode()==1){
                showExitDialog();
            }else{
                exitBy2Click();
            }
        }
        // Returns false for every key, back included, and never calls super.onKeyDown.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Timestamp timestamp) {
        Log.i(this.getClass().getSimpleName(),"PageEvent "+timestamp.time);
        viewPager.setCurrentItem(timestamp.time);
        changeBottomTabSelect(timestamp.time);
    }


    /****** VIP 到期检查 start ******/

    /**
     * 检查VIP到期
     */
    public void checkVIPExpire() {
        // With no logged-in user nothing is checked. Each user gets at most one expiry dialog per
        // day, because the day and user are saved when a dialog is shown.
        UserModel userModel = BaseApplication.getInstance().mUserModel;
        if (userModel == null) return;
        // 当前缓存的时间
        String notifyTime = DeviceUtils.getNotifyTime();
        // 当前系统的时间
        String curTime = DateUtils.formatDate(System.currentTimeMillis());
        // 当前登录用户ID
        long userId = userModel.id;
        // 当前缓存的用户ID
        long notifyUserId = DeviceUtils.getNotifyUserId();;
        // 当前是否已弹出提示
        boolean isShowed = (notifyTime.equals(curTime) && (userId == notifyUserId));

        Log.i(TAG, "notifyTime = " + notifyTime
                + ",curTime=" + curTime + ",userId=" + userId+",notifyUserId="+notifyUserId+",isShowed = " + isShowed);

        if (!TextUtils.isEmpty(userModel.expirationTime)) {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date curDate = new Date(System.currentTimeMillis());
            try {
                Date expiredDate = simpleDateFormat.parse(userModel.expirationTime);
                // Milliseconds left are converted to fractional days and rounded up. For example,
                // 4.2 days gives 5, and half a day already past gives -0.5, which ceils to 0.
                float rems = (expiredDate.getTime() - curDate.getTime()) * 1f / 1000 / 60 / 60 / 24f;
                int diffDays = (int) Math.ceil(rems);
                Log.i(TAG, "计算剩余时间 " + rems + "天，服务到期剩余 " + diffDays + " 天");
                // A reminder is only due when the rounded days left are exactly 15, 10, 5, 3 or 1.
                // For example, 6 or 11 days left show nothing.
                if ((diffDays>0 && diffDays <=15)
                        && (diffDays == 15 || diffDays == 10 || diffDays == 5 || diffDays == 3 || diffDays == 1)) {
                    // 满足提示条件的 且当天未显示过的进行提示
                    if(!isShowed) {
                        // 记录提示到期的时间和用户
                        DeviceUtils.setNotifyTime(curTime);
                        DeviceUtils.setNotifyUserId(userId);
                        // The number of days left is passed in as the message argument.
                        showExpiringDialog(diffDays);
                    }
                }
                // 如果是到期提醒且未提示过
                if(diffDays == 0&&!isShowed){
                    // 记录提示到期的时间和用户
                    DeviceUtils.setNotifyTime(curTime);
                    DeviceUtils.setNotifyUserId(userId);
                    showExpireDialog();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    public void showExpireDialog() {
        // A one-button bottom dialog; the button only closes it.
        BottomDialog.Builder builder = new BottomDialog.Builder(this);
        builder.setTipMessage(R.string.dialog_msg_vip_expire);
        builder.setConfirmClickListener(R.string.I_know, new BottomDialog.OnConfirmClickListener() {
            @Override
            public void onClick(BottomDialog dialog) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * months receives the day count from checkVIPExpire and is formatted into
     * dialog_msg_vip_expiring.
     */
    public void showExpiringDialog(Integer months) {
        BottomDialog.Builder builder = new BottomDialog.Builder(this);
        builder.setTipMessage(getString(R.string.dialog_msg_vip_expiring,months));
        builder.setConfirmClickListener(R.string.I_know, new BottomDialog.OnConfirmClickListener() {
            @Override
            public void onClick(BottomDialog dialog) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /****** VIP 到期检查 end ******/


    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
            //以下只列举部分获取经纬度相关（常用）的结果信息
            //更多结果信息获取说明，请参照类参考中BDLocation类中的说明

            if (location == null) {
                return;
            }
            int type = location.getLocType();
            Log.i(TAG, "LocType=" + type);
            // Only GPS, network and offline fixes are kept and uploaded; any other location type
            // leaves mLoca unchanged and sends nothing.
            if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation || type == BDLocation.TypeOffLineLocation) {
                mLoca = location;
                //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());    //获取定位时间
                sb.append("\nlocType : ");
                sb.append(location.getLocType());    //获取定位类型
                sb.append("\nlocType description : ");
                sb.append(location.getLocTypeDescription());    //获取定位类型描述
                sb.append("\nlatitude : ");    //获取纬度信息
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");    //获取经度信息
                sb.append(location.getLongitude());
                sb.append("\nradius : ");    //获取定位精准度
                sb.append(location.getRadius());

                sb.append("\nCountryCode : ");    //国家码
                sb.append(location.getCountryCode());
                sb.append("\nCountry : ");    //获取国家
                sb.append(location.getCountry());
                sb.append("\ncitycode : ");    //城市编码
                sb.append(location.getCityCode());
                sb.append("\ncity : ");    //获取城市
                sb.append(location.getCity());
                sb.append("\nDistrict : ");    //获取区县
                sb.append(location.getDistrict());
                sb.append("\nStreet : ");    //获取街道信息
                sb.append(location.getStreet());
                sb.append("\naddr : ");    //获取地址信息
                sb.append(location.getAddrStr());
                sb.append("\nUserIndoorState: ");    //获取是否是室内状态
                sb.append(location.getUserIndoorState());
                sb.append("\nDirection(not all devices have value): ");
                sb.append(location.getDirection());    //获取手机当前方向
                sb.append("\nlocationdescribe: ");
                sb.append(location.getLocationDescribe());    //获取位置描述
                sb.append("\nPoi: ");    //获取周边POI信息
                if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                    for (int i = 0; i < location.getPoiList().size(); i++) {
                        Poi poi = location.getPoiList().get(i);
                        sb.append(poi.getName() + ";");
                    }
                }
                if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());    // 单位：公里每小时
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());    //获取卫星数
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());    //获取海拔高度信息，单位米
                    sb.append("\ngps status : ");
                    sb.append(location.getGpsAccuracyStatus());    //获取GPS服务的状态
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
                    if (location.hasAltitude()) {// *****如果有海拔高度*****
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());    // 单位：米
                    }
                    sb.append("\noperationers : ");    //运营商信息
                    sb.append(location.getOperators());
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                }
                //上传定位信息到服务器
                LocationModel model = new LocationModel();
                // Each accepted fix, one about every five minutes, uploads the account id and
                // bd09ll coordinates. No callback is given, so the result of the upload is not
                // handled.
                model.accountId = DeviceUtils.getAccountId(MainActivity.this);
                model.latitude = location.getLatitude();
                model.longitude = location.getLongitude();
                UserService serv = new UserService(MainActivity.this);
                serv.uploadLocation(model, null);
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Chunk chunk) {
        Log.e("ooooooooooooo", " envent = " + chunk.position+" , "+chunk.length);
        // Only position 31 has an effect, posting Index(10). Every other position, listed or not,
        // is only logged.
        switch (chunk.position) {
            case 10:
                break;
            case 11:
                break;
            case 20:
                break;
            case 21:
                break;
            case 30:
                break;
            case 31:
                EventBus.getDefault().post(new Index(10));
                break;
        }
    }

}
