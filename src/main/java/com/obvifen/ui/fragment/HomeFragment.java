/*
 * Drives the home screen: it shows the stored user and bound patch, hosts three test pages in a
 * pager that cannot be swiped, and keeps a scrolling alarm banner in step with Bluetooth, battery,
 * network and lead-off events. Broadcast receivers and EventBus subscribers pass their changes to
 * checkBleConnectState or to the shared handler, which merges alarm texts in alarmSet and switches
 * between the title bar and the banner. Each resume refreshes the bind and connect views and asks
 * the server for an unfinished record, kept in unFinishEcgDataModel. When the device reconnects,
 * that record is closed: any unsent tail of the local ECG file is uploaded on a worker thread,
 * then the server measurement is closed. Receivers live on the application context, so view-scoped
 * ones go in onDestroyView and the rest in onDestroy.
 */
package com.obvifen.ui.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble.ecg.EcgMeasureController;
import com.obvifen.ble.ecg.EcgMeasureManager;
import com.obvifen.ble.BleConstants;
import com.obvifen.data.Chunk;
import com.obvifen.data.Index;
import com.obvifen.data.Offset;
import com.obvifen.data.RecordMeta;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.StepStoneActivity;
import com.obvifen.ui.activity.TutorialsImagesActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EcgDataUploader;
import com.obvifen.utils.EcgFileUtil;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：首页
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "HomeFragment";
    /**
     * Message codes for handler: BEGIN adds the string in msg.obj to the alarm banner, END removes
     * that same string, and TEST_END clears every alarm at once.
     */
    public static final int UPDATE_EVENT_BEGIN = 100;
    public static final int UPDATE_EVENT_END = 101;
    public static final int TEST_END = 102;
    private BleConnectedStateReceiver receiver;
    public MainActivity activity;
    /**
     * Set by the battery broadcast, true only for readings whose tens digit is 0 or 1; it decides
     * whether the low-power text is added to or removed from the alarm banner.
     */
    public boolean isPowerLow;
    public TextView username;
    public ImageView iv_user_head, iv_warn, iv_power, iv_pace;
    public TextView tv_ble_name, tv_ss, tv_ks, tv_lx, tv_activate;
    public RelativeLayout ll_device;
    public LinearLayout ll_fall_off;
    public ImageView iv_choose_ble;
    public TextView tv_autoscroll;
    public RelativeLayout title_layout;
    public LinearLayout ll_measure_module, ll_disconnect;

    public TextView tv_buy;
    private Button bt_connect;
    public RelativeLayout rl_tutorials;
    public ImageView iv_tutorials, iv_tutorials_delete;

    public FitpatchModel fitpatchModel = null;
    public UserModel userModel;
    /**
     * Mirrors curIndex; set by the page listener, by the tab clicks and by hideBindView when the
     * tabs are shown.
     */
    public int posItem = 0;
    /**
     * 0 for no network, 1 for Wi-Fi, 2 for mobile data, as mapped in NetChangedReceiver; network
     * types it does not know leave the last value in place.
     */
    public int netChanged = 0;
    public boolean isMeasuring = false;

    private FitPatchBroadcastReceiver fitPatchBroadcastReciver;
    private NetChangedReceiver netChangeReciver;
    private View mView;

    private ViewPagerAdapter viewPagerAdapter;
    private List<Fragment> fragmentList;

    private RealTimeTestFragment realTimeTestFragment;
    private QuicklyTestFragment quicklyTestFragment;
    private OfflineTestFragment offlineTestFragment;
    public ViewPagerFixed vp;

    private FragmentManager fragmentManager;
    private boolean isVIP = false;
    /**
     * Last selected pager page; hideBindView returns the pager to it after showBindView has hidden
     * the pager.
     */
    private int curIndex = 0;
    /**
     * Unfinished record from the last getUnFinishRecord response, or null when there is none or
     * the request failed; the reconnect path in BleConnectedStateReceiver closes it through
     * closeRecord.
     */
    public EcgDataModel unFinishEcgDataModel;
    /**
     * Set from the user's pacemaker flag each time bindViewData runs, with a missing flag read as
     * false.
     */
    private boolean isOpenPACE;//是否开启PACE检测模块

    private boolean isRegistered = false;

    /**
     * True while the device has reported work mode 2 and the power-off dialog is pending; cleared
     * on every connection-state broadcast and when the user powers the device off.
     */
    public boolean offlineTestRunning = false;

    /**
     * Registers the connection-state receiver and subscribes to EventBus; both are undone only in
     * onDestroy, so they stay active while the view is destroyed and rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps one registration per instance; onDestroy clears the flag when it unregisters.
        if (!isRegistered) {
            isRegistered = true;
            receiver = new BleConnectedStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cunw.bleDevice.connectedState");
            // All receivers are registered on the application context, so they outlive the view.
            // This one is unregistered in onDestroy, the view receivers in onDestroyView.
            BaseApplication.getInstance().registerReceiver(receiver, filter);
            Log.i("HomeFragment", "Register Broadcast");
        }
        //添加到事件总线监听
        EventBus.getDefault().register(this);
    }

    /**
     * Inflates the layout, binds the views, builds the three pages, then registers the network and
     * device receivers, which are tied to this view and removed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pages are child fragments, so the adapter must use the child manager to nest them
        // inside this fragment.
        fragmentManager = getChildFragmentManager();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        // initView must run first: initFragment sets the adapter on vp, which initView looks up.
        initView();
        initFragment();

        //初始化网络重连广播Reciver
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        netChangeReciver = new NetChangedReceiver();
        BaseApplication.getInstance().registerReceiver(netChangeReciver, filter);


        fitPatchBroadcastReciver = new FitPatchBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same action also reaches BleConnectedStateReceiver; this receiver only redraws the
        // bind and connect views for it.
        intentFilter.addAction("com.cunw.bleDevice.connectedState");
        intentFilter.addAction("com.cunw.bleDevice.battery");
        intentFilter.addAction("com.cunw.ble.testState");
        BaseApplication.getInstance().registerReceiver(fitPatchBroadcastReciver, intentFilter);

        return mView;
    }


    /**
     * 初始化控件
     */
    private void initView() {
        // The cached user is read again in bindViewData on every resume, so later profile changes
        // still reach the header.
        userModel = BaseApplication.getInstance().getUserModel();
        iv_user_head = mView.findViewById(R.id.iv_user_head);
        iv_warn = mView.findViewById(R.id.iv_warn);
        iv_power = mView.findViewById(R.id.iv_power);
        iv_pace = mView.findViewById(R.id.iv_pace);
        username = mView.findViewById(R.id.username);
        tv_ble_name = mView.findViewById(R.id.tv_ble_name);
        tv_ss = mView.findViewById(R.id.tv_ss);
        tv_ks = mView.findViewById(R.id.tv_ks);
        tv_lx = mView.findViewById(R.id.tv_lx);
        ll_device = mView.findViewById(R.id.ll_device);
        tv_activate = mView.findViewById(R.id.tv_activate);
        ll_fall_off = mView.findViewById(R.id.ll_fall_off);
        iv_choose_ble = mView.findViewById(R.id.iv_choose_ble);
        tv_autoscroll = mView.findViewById(R.id.tv_autoscroll);
        title_layout = mView.findViewById(R.id.title_layout);
        ll_measure_module = mView.findViewById(R.id.ll_measure_module);
        ll_disconnect = mView.findViewById(R.id.ll_disconnect);
        tv_buy = mView.findViewById(R.id.tv_buy);
        bt_connect = mView.findViewById(R.id.bt_connect);

        rl_tutorials = mView.findViewById(R.id.rl_tutorials);
        iv_tutorials = mView.findViewById(R.id.iv_tutorials);
        iv_tutorials_delete = mView.findViewById(R.id.iv_tutorials_delete);
        tv_ss.setOnClickListener(this);
        tv_ks.setOnClickListener(this);
        tv_lx.setOnClickListener(this);
        ll_device.setOnClickListener(this);
        tv_activate.setOnClickListener(this);
        tv_buy.setOnClickListener(this);

        bt_connect.setOnClickListener(this);
        iv_tutorials.setOnClickListener(this);
        iv_tutorials_delete.setOnClickListener(this);

        vp = mView.findViewById(R.id.vp_home);
        // With swiping off, pages change only through the tab clicks and the setCurrentItem calls
        // in this class.
        vp.setScrollable(false);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight, curIndex and posItem in step with every page change,
                // including ones made by setCurrentItem.
                updateView(position);
                curIndex = position;
                posItem = position;
                Log.i(TAG, "当前页=" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The buy link is shown only when a shop URL is stored.
        if (TextUtils.isEmpty(DeviceUtils.getShopUrl())) {
            tv_buy.setVisibility(View.GONE);
        } else {
            tv_buy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list order fixes the page indices the rest of the class uses: 0 holds the real-time
     * page, 1 the quick page and 2 the offline page, which setCurrentItem(2) opens.
     */
    private void initFragment() {
        fragmentList = new ArrayList<>();
        realTimeTestFragment = new RealTimeTestFragment();
        quicklyTestFragment = new QuicklyTestFragment();
        offlineTestFragment = new OfflineTestFragment();
        fragmentList.add(realTimeTestFragment);
        fragmentList.add(quicklyTestFragment);
        fragmentList.add(offlineTestFragment);
        viewPagerAdapter = new ViewPagerAdapter(fragmentManager, fragmentList);
        vp.setAdapter(viewPagerAdapter);
        // Hands the real-time page this fragment's alarm handler.
        realTimeTestFragment.setHandler(handler);
    }


    /**
     * 刷新当前控件状态
     */
    private void updateView(int position) {
        // getResources throws when the fragment is not attached, so the method returns early
        // instead.
        if (!isAdded()) {
            Log.e(TAG, "Fragment is not attached to Activity,can not update view");
            return;
        }
        // Each branch gives the chosen tab the selected background and colour and resets the other
        // two; a position outside 0 to 2 changes nothing.
        if (position == 0) {
            tv_ss.setBackgroundResource(R.drawable.measure_module_select_bg);
            tv_ks.setBackground(null);
            tv_lx.setBackground(null);

            tv_ss.setTextColor(getResources().getColor(R.color.measure_module_text_color_select));
            tv_ks.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_lx.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));

        } else if (position == 1) {
            tv_ss.setBackground(null);
            tv_ks.setBackgroundResource(R.drawable.measure_module_select_bg);
            tv_lx.setBackground(null);

            tv_ss.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_ks.setTextColor(getResources().getColor(R.color.measure_module_text_color_select));
            tv_lx.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));

        } else if (position == 2) {
            tv_ss.setBackground(null);
            tv_ks.setBackground(null);
            tv_lx.setBackgroundResource(R.drawable.measure_module_select_bg);

            tv_ss.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_ks.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_lx.setTextColor(getResources().getColor(R.color.measure_module_text_color_select));
        }
    }

    /**
     * 1.检测当前蓝牙连接状态并设置对应View显示
     * 2.显示最后一次连接的设备的名称
     */
    private void checkBleConnectState() {
        // A stored address means a device was bound before; the bind prompt shows only when none
        // is stored, and otherwise hideBindView picks the connected or disconnected header.
        String address = DeviceUtils.getBleAddress(BaseApplication.getInstance());
        if (TextUtils.isEmpty(address)) {
            showBindView();
        } else {
            hideBindView();
        }
    }

    /**
     * Fills the header from the cached user: the full name, or the phone number when the name is
     * empty; the avatar from the server path or the default image; and the pacemaker icon.
     */
    private void bindViewData() {
        userModel = BaseApplication.getInstance().getUserModel();
        if (userModel != null) {
            if (!TextUtils.isEmpty(userModel.fullName)) {
                username.setText(userModel.fullName);
            } else {
                username.setText(String.valueOf(userModel.phone));
            }

            if (!TextUtils.isEmpty(userModel.imagepath)) {
                // The avatar is cached in memory and on disk so it is not downloaded again on
                // every resume; the default head is used while loading, for an empty URI and on
                // failure.
                DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.default_head_img)
                        .showImageForEmptyUri(R.mipmap.default_head_img)
                        .showImageOnFail(R.mipmap.default_head_img)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(new RoundedBitmapDisplayer(120)).build();

                final String imagepath = userModel.imagepath;
                final String imageUrl = "https://ecg.example" + imagepath;
                Log.e("imageUrl====", imagepath);
                ImageLoader.getInstance().displayImage(imageUrl, iv_user_head, defaultOptions);
            } else {
                iv_user_head.setImageResource(R.mipmap.default_head_img);
            }
            // A null pacemaker flag counts as false, so isOpenPACE and the icon never rest on an
            // unset value.
            Boolean paceMaker = userModel.isPaceMaker;
            boolean hasPaceMaker;
            if (paceMaker != null) {
                hasPaceMaker = paceMaker.booleanValue();
            } else {
                hasPaceMaker = false;
            }
            isOpenPACE = hasPaceMaker;
            if (hasPaceMaker) {
                iv_pace.setVisibility(View.VISIBLE);
            } else {
                iv_pace.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shown when no device is bound: hides the device row, the pager and the tabs, and shows the
     * connect prompt with its bind button.
     */
    private void showBindView() {
        tv_ble_name.setText(R.string.no_device_connected);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
        iv_power.setVisibility(View.INVISIBLE);
        ll_device.setVisibility(View.INVISIBLE);
        // Chunk(1001) is posted once per disconnection. connectStatus latches to 0 and returns to
        // 1 on connect or on a battery reading. Nothing is posted while holterTotalDots is 0.
        if (BleConstants.holterTotalDots.intValue() != 0) {
            if (connectStatus != 0) {
                EventBus.getDefault().post(new Chunk(1001));
                connectStatus = 0;
            }
        }

        ll_disconnect.setVisibility(View.VISIBLE);
        vp.setVisibility(View.GONE);
        ll_measure_module.setVisibility(View.GONE);
    }

    /**
     * Shown when a device address is stored: restores the pager to curIndex, shows the tabs only
     * for VIP accounts, then picks the connected or disconnected header from the live BLE state.
     */
    private void hideBindView() {
        ll_disconnect.setVisibility(View.GONE);
        ll_device.setVisibility(View.VISIBLE);
        vp.setVisibility(View.VISIBLE);
        vp.setCurrentItem(curIndex);
        boolean vip = DeviceUtils.getVip(BaseApplication.getInstance());
        Log.i(TAG, "hideBindView isVip=" + vip);
        if (vip) {
            ll_measure_module.setVisibility(View.VISIBLE);
            // Tab highlight and posItem are set directly here instead of being left to the page
            // listener.
            updateView(curIndex);
            posItem = curIndex;
        } else {
            ll_measure_module.setVisibility(View.GONE);
        }
        if (BleManager.getInstance().isConnected()) {
            showConnectedView();
        } else {
            showDisconnectedView();
        }
    }

    /**
     * Starts at 1, so the first disconnect seen while holterTotalDots is nonzero posts
     * Chunk(1001).
     */
    int connectStatus = 1;

    /**
     * Header for a device that is bound but not connected; it also resets shared BLE state,
     * setting the MTU value to 3 and the battery to -10, the value the battery receiver treats as
     * no reading.
     */
    private void showDisconnectedView() {
        iv_choose_ble.setVisibility(View.VISIBLE);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
        iv_power.setVisibility(View.INVISIBLE);
        tv_ble_name.setVisibility(View.VISIBLE);
        tv_ble_name.setText(R.string.no_device_connected);

        // Same once-per-disconnect rule as in showBindView, sharing connectStatus, so whichever of
        // the two runs first posts the event.
        if (BleConstants.holterTotalDots.intValue() != 0) {
            if (connectStatus != 0) {
                EventBus.getDefault().post(new Chunk(1001));
                connectStatus = 0;
            }
        }
        Log.e("HomeFragment", " mtu change HomeFragment showDisconnectedView");
        BleManager.getInstance().setMtuValue(3);

        BaseApplication.getInstance().setBattery(-10);

        // During a recording, queues the Bluetooth error into the banner one second later;
        // showConnectedView queues the matching END when the link returns.
        if (EcgMeasureManager.getInstance().isRecording()) {
            Message message = handler.obtainMessage();
            message.what = UPDATE_EVENT_BEGIN;
            message.obj = BaseApplication.getInstance().getString(R.string.ble_connect_error);
            handler.sendMessageDelayed(message, 1000);
        }
    }

    /**
     * Names the device by the serial number stored for its MAC, and falls back to the stored BLE
     * name when there is no row or the serial is empty.
     */
    private void showConnectedView() {
        String name = DeviceUtils.getBleName(BaseApplication.getInstance());
        String address = DeviceUtils.getBleAddress(BaseApplication.getInstance());
        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(address);
        String serialNumber = "";
        if (dbFitPatch != null) {
            serialNumber = dbFitPatch.serialNumber;
        }
        tv_ble_name.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(serialNumber)) {
            tv_ble_name.setText(serialNumber);
        } else {
            tv_ble_name.setText(name);
        }

        iv_choose_ble.setVisibility(View.VISIBLE);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
        // The battery icon is shown here only while holterTotalDots is nonzero; otherwise it waits
        // for a battery broadcast.
        if (BleConstants.holterTotalDots.intValue() != 0) {
            iv_power.setVisibility(View.VISIBLE);
        }
        // Re-arms the disconnect event for the next time the link drops.
        connectStatus = 1;
        // Sends END for the Bluetooth error whether or not it was shown; since that text is never
        // stored in alarmSet, this END only hides the banner when the set is already empty.
        if (isAdded()) {
            Message message = handler.obtainMessage();
            message.what = UPDATE_EVENT_END;
            message.obj = BaseApplication.getInstance().getString(R.string.ble_connect_error);
            handler.sendMessageDelayed(message, 1000);
        }
    }


    /**
     * Asks whether to switch off the device while an offline test runs on it; Cancel just closes
     * the dialog, the other button clears offlineTestRunning and powers the device off through
     * BleManager. It is posted to the UI thread because it is reached from a work-mode callback.
     */
    public void showOfflineTestingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog, null);
                final PaceMakerDialog dialog = new PaceMakerDialog(getActivity(), view);
                TextView bt_finish = (TextView) view.findViewById(R.id.bt_finish);
                TextView bt_continue = (TextView) view.findViewById(R.id.bt_continue);
                TextView remind_content_msg = (TextView) view.findViewById(R.id.remind_content_msg);
                remind_content_msg.setText(R.string.dialog_close_offline_content);

                bt_finish.setText(R.string.cancel);
                bt_continue.setText(R.string.close_ble);
                bt_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                bt_continue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offlineTestRunning = false;
                        BleManager.getInstance().powerOff();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Not cancelable, so only its two buttons dismiss it.
                dialog.setCancelable(false);
            }
        });
    }

    /**
     * Unregisters the view-scoped receivers and nulls them, so the null checks in onDestroy skip a
     * second unregister, which would throw.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (netChangeReciver != null) {
            BaseApplication.getInstance().unregisterReceiver(netChangeReciver);
            netChangeReciver = null;
        }
        if (null != fitPatchBroadcastReciver) {
            BaseApplication.getInstance().unregisterReceiver(fitPatchBroadcastReciver);
            fitPatchBroadcastReciver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes what may have changed while the user was away: binding state, profile, a firmware
     * update check while connected, the server's unfinished record, and the tutorial banner.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("HomeFragment", "onResume----curIndex=" + curIndex);
        // Cached here for toOffline and the unfinished-record callback, which switch the main
        // activity's tabs through it.
        activity = (MainActivity) getActivity();
        checkBleConnectState();
        bindViewData();

        //设备连接情况下，检查是否有新的固件升级
        if (BleManager.getInstance().bleDevice != null) {
            if (BleManager.getInstance().isConnected()) {
                FirmwareUpdateUtil.getInstance().checkForUpdateWithCallback(null);
            }
        }
        // The request is asynchronous, so unFinishEcgDataModel keeps its previous value until the
        // response arrives.
        getUnFinishRecord();

        if (DeviceUtils.isShowTutorials(BaseApplication.getInstance())) {
            rl_tutorials.setVisibility(View.VISIBLE);
        } else {
            rl_tutorials.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (netChangeReciver != null) {
            BaseApplication.getInstance().unregisterReceiver(netChangeReciver);
        }
        if (null != fitPatchBroadcastReciver) {
            BaseApplication.getInstance().unregisterReceiver(fitPatchBroadcastReciver);
        }
        if (receiver != null) {
            // Cleared so a later onCreate on this instance registers the receiver again.
            isRegistered = false;
            BaseApplication.getInstance().unregisterReceiver(receiver);
        }
        //注销EventBus
        EventBus.getDefault().unregister(this);

        if (handler != null) {
            // Drops every queued alarm message so none reaches the views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * 描述：监听蓝牙连接状态的广播
     */
    public class BleConnectedStateReceiver extends BroadcastReceiver {
        /**
         * Acts only on a connection broadcast with Flag 1 while BLE reports connected, by asking
         * the device for its test state. State 0 with no local recording closes the server's
         * unfinished record of type 1 or 2; any other state asks the work mode, and mode 2 marks
         * an offline test and offers to power the device off.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reset on every broadcast, before the action is checked; only a work mode of 2 sets
            // it again.
            offlineTestRunning = false;
            if ("com.cunw.bleDevice.connectedState".equals(intent.getAction())) {
                // A missing Flag extra reads as 0, which skips the device query.
                int flag = intent.getIntExtra("Flag", 0);
                Log.d(TAG, "Device is connected ,Flag=" + flag);
                if (BleManager.getInstance().isConnected() && flag == 1) {
                    EcgMeasureManager.getInstance().queryTestState(new EcgMeasureManager.TestStateCallback() {
                        @Override
                        public void onResult(int testState) {
                            if (testState == 0) {
                                if (!EcgMeasureManager.getInstance().isRecording()) {
                                    // Only types 1 and 2 go through closeRecord; a type 3 record
                                    // is not closed here.
                                    if (unFinishEcgDataModel != null &&
                                            (unFinishEcgDataModel.type == 1 || unFinishEcgDataModel.type.shortValue() == 2)) {
                                        boolean localEcgFileExist = EcgFileUtil.hasEcgData(unFinishEcgDataModel.id.intValue());
                                        Log.d(TAG, "localEcgFileExist " + localEcgFileExist);
                                        long sendPackLastTime = DeviceUtils.getSendPackTime();
                                        Log.d(TAG, "sendPackLastTime= " + sendPackLastTime);
                                        long duration = System.currentTimeMillis() - sendPackLastTime;
                                        // 30 minutes is 1,800,000 ms; a last packet sent 20
                                        // minutes ago gives right = true, one sent 40 minutes ago
                                        // gives false.
                                        boolean right = duration < 30 * 60 * 1000;//true表示时间间隔没超过30分钟
                                        Log.d(TAG, "duration= " + duration + ",right=" + right);
                                        // This check only decides whether the two events are
                                        // logged; closeRecord below runs in either case.
                                        if (localEcgFileExist && right) {
                                            Log.d(TAG, "Show dialog to continue test");
                                            LogUtil.logEvent(HomeFragment.class, null, "showContinueTestDialog", "");
                                            LogUtil.logEvent(HomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record End", "Close unFinish test " + String.valueOf(unFinishEcgDataModel.id));
                                        }
                                        closeRecord(unFinishEcgDataModel.id);
                                    }
                                }

                            } else {
                                // The work mode is asked only when no local recording runs.
                                if (!EcgMeasureManager.getInstance().isRecording()) {
                                    EcgMeasureManager.getInstance().queryWorkMode(new EcgMeasureManager.WorkModeCallback() {
                                        @Override
                                        public void onResult(int workMode) {
                                            Log.d(TAG, "Read work mode " + workMode);
                                            if (workMode == 2) {
                                                offlineTestRunning = true;
                                                Log.d(TAG, "showOfflineTestingDialog");
                                                LogUtil.logEvent(HomeFragment.class, null, "showOfflineTestingDialog", "");
                                                showOfflineTestingDialog();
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

    /*********************网络状态修改Reciver***********************/

    private class NetChangedReceiver extends BroadcastReceiver {
        /**
         * Maps the network type into netChanged and, while attached, queues the network alarm one
         * second later: BEGIN when there is no network, END otherwise.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            int networkType = NetworkUtils.getNetworkType();
            switch (networkType) {
                case 0:
                    netChanged = 0;
                    System.out.println("---没有网络");
                    break;

                case 1:
                    netChanged = 1;
                    System.out.println("---WIFI");
                    break;
                case 2:
                // Types 2, 3 and 4 all count as mobile data and store 2.
                case 3:
                case 4:
                    netChanged = 2;
                    System.out.println("---2 3 4G");
                    break;
                // Unknown types keep the previous netChanged, so the alarm follows the last known
                // state.
                default:
                    break;
            }

            // getString needs an attached fragment, so nothing is queued after detach.
            if (isAdded()) {
                if (netChanged == 0) {
                    Log.i(TAG, "网络未连接");
                    Message message = handler.obtainMessage();
                    message.what = UPDATE_EVENT_BEGIN;
                    message.obj = getString(R.string.alarm_network_unstable);
                    handler.sendMessageDelayed(message, 1000);
                } else {
                    Log.i(TAG, "网络已连接");
                    Message message = handler.obtainMessage();
                    message.what = UPDATE_EVENT_END;
                    message.obj = getString(R.string.alarm_network_unstable);
                    handler.sendMessageDelayed(message, 1000);
                }
            }


        }
    }

    /*********************基本信息广播Reciver*********************/
    public class FitPatchBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles device broadcasts while the view exists: connected state redraws the bind and
         * connect views, battery updates the icon and the low-power alarm, and adapter state
         * changes are only logged.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            switch (action) {

                case "com.cunw.bleDevice.connectedState":
                    checkBleConnectState();
                    break;
                case "com.cunw.bleDevice.battery":
                    int lastBattery = BaseApplication.getInstance().getBattery();

                    // A missing extra reuses the last stored level, so the icon keeps its state.
                    int battery = intent.getIntExtra("com.cunw.controller.EXTRA_DATA", lastBattery);
                    BaseApplication.getInstance().setBattery(battery);

                    // -10 is the no-reading value that showDisconnectedView also stores: the power
                    // icon is hidden, the Bluetooth icon follows the live link, and no alarm
                    // message is sent.
                    if (battery == -10) {
                        if (BleManager.getInstance().isConnected()) {
                            iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
                        } else {
                            iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
                        }
                        iv_power.setVisibility(View.INVISIBLE);
                        isPowerLow = false;
                        return;
                    }
                    iv_power.setVisibility(View.VISIBLE);
                    // A real reading shows the link is up, so the disconnect event is re-armed.
                    connectStatus = 1;
                    // Buckets by tens: 37 / 10 = 3 picks the second-lowest icon; 5 / 10 = 0 and 19
                    // / 10 = 1 both pick the empty icon and set isPowerLow; 100 / 10 = 10 picks
                    // the full icon.
                    switch (battery / 10) {
                        case 0:
                        case 1:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power0);
                            isPowerLow = true;
                            break;
                        case 2:
                        case 3:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power1);
                            isPowerLow = false;

                            break;
                        case 4:
                        case 5:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power11);
                            isPowerLow = false;

                            break;
                        case 6:
                        case 7:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power111);
                            isPowerLow = false;

                            break;
                        case 8:
                        case 9:
                        case 10:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power1111);
                            isPowerLow = false;

                            break;


                        // Integer division truncates toward zero, so readings from -11 to -19 land
                        // here and hide the icon, while -1 to -9 give 0 and count as low power.
                        case -1:
                            iv_power.setVisibility(View.INVISIBLE);
                            isPowerLow = false;
                            break;
                        // Any other bucket, such as 110 or -20, leaves the icon and isPowerLow as
                        // they were.
                        default:
                            break;
                    }
                    // Sends BEGIN or END for the same low-power text, so the banner entry follows
                    // isPowerLow.
                    if (isAdded()) {
                        String powerStr = getString(R.string.power_low_please_charge);
                        Message message = handler.obtainMessage();
                        message.obj = powerStr;
                        if (isPowerLow) {
                            message.what = UPDATE_EVENT_BEGIN;
                        } else {
                            message.what = UPDATE_EVENT_END;
                        }
                        handler.sendMessageDelayed(message, 1000);
                    }

                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d("BleManager", "STATE_OFF 手机蓝牙关闭");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "STATE_ON 手机蓝牙开启");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ***************************************发送心电包的逻辑*******************************************/

    private void uploadEcgData(final long ecgId) {
        // Runs on the thread closeRecord starts. The whole local file is read only to learn its
        // length, then the unsent tail from ecgRecord.position is sent; a 5000-byte file with
        // position 3200 sends 1800 bytes starting at offset 3200.
        final byte[] localEcgFile = EcgFileUtil.readFileToBytes(ecgId);
        final EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
        if (localEcgFile != null && ecgRecord != null) {
            final int allLength = localEcgFile.length;
            // A position at or past the file length means everything was sent, so only the server
            // close is left.
            if (ecgRecord.position < allLength) {
                int length = allLength - (int) ecgRecord.position;
                final byte[] right2sendByte = EcgFileUtil.readEcgChunk(ecgId, ecgRecord.position, length);

                Log.d(TAG, ecgId + " 上传数据 " + right2sendByte.length);

                new EcgDataUploader(BaseApplication.getInstance()).setData(ecgId, right2sendByte, ecgRecord.position).upload(new EcgDataUploader.UploadListener() {
                    @Override
                    public void onSuccess(long uploadedId) {
                        Log.e(TAG, "上传数据成功，结束上次测量" + ecgRecord.getEcgId());
                        LogUtil.logEvent(HomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据成功，结束上次测量 ,startOffset=" + ecgRecord.position);
                        // The local record is deleted only after a successful upload; on failure
                        // or timeout it is kept.
                        EcgRecordOp.deleteByRecordId(ecgId);
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }

                    @Override
                    public void onFail(long uploadedId) {
                        Log.e(TAG, "上传数据失败，结束测量" + ecgRecord.getEcgId());
                        LogUtil.logEvent(HomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据失败，结束上次测量,startOffset=" + ecgRecord.position);
                        // Failure closes with status 11, success and timeout with status 2; every
                        // path uses close type 2.
                        closeServerEcgMeasure(ecgId, (short) 11, 2);
                    }

                    @Override
                    public void onTimeOut(long uploadedId) {
                        Log.e(TAG, "上传数据超时，结束测量" + ecgRecord.getEcgId());
                        LogUtil.logEvent(HomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据超时，结束上次测量,startOffset=" + ecgRecord.position);
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }
                });
            } else {
                Log.d(TAG, ecgId + " 数据上传完整，结束测量");
                closeServerEcgMeasure(ecgId, (short) 2, 2);

            }
        } else {
            // Without a local file or local record nothing can be sent, so the server measurement
            // is closed as it stands.
            Log.d(TAG, ecgId + " 本地EcgRecord为null，结束测量");
            closeServerEcgMeasure(ecgId, (short) 2, 2);

        }

    }

    /**
     * 结束服务器测量任务
     */
    private void closeServerEcgMeasure(final long ecgId, short state, int closeType) {
        // Builds the close request with the end time set to now; status 2 also sets the upload end
        // time, while other statuses such as 11 leave it unset.
        EcgDataModel ecgDataModel = new EcgDataModel();
        ecgDataModel.id = (int) ecgId;
        ecgDataModel.closeType = closeType;
        ecgDataModel.status = state;
        ecgDataModel.timeend = DateUtils.formatDateTime(new Date().getTime());
        if (state == 2) {
            ecgDataModel.timeuploadend = DateUtils.formatDateTime(new Date().getTime());
        }
        Log.i(TAG, "closeLastRecord " + ecgDataModel.toString());
        new EcgDataService(BaseApplication.getInstance()).closeEcgMeasure(ecgDataModel, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String err, Throwable e) {
                // Releases the app-wide lock on failure; onClick ignores every click while it is
                // held.
                BaseApplication.getInstance().setLock(false);
                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(ecgId), "ECG Record Begin", "close record ecgId=" + ecgId + " fail");
                Log.e(TAG, "结束测量失败，ecgId =" + ecgId);
                Toast.makeText(BaseApplication.getInstance(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "结束测量成功，ecgId =" + ecgId);
                Toast.makeText(BaseApplication.getInstance(), R.string.end_test_success, Toast.LENGTH_SHORT).show();
                LogUtil.logEvent(this.getClass(), String.valueOf(ecgId), "ECG Record Begin", "close last record ecgId=" + ecgId + " success");
                //更新本地数据库的record
                EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
                // If the local row still exists it is rewritten with isClose set, keeping its
                // position and creation time.
                if (ecgRecord != null) {
                    EcgRecord r = new EcgRecord();
                    r.ecgId = String.valueOf(ecgId);
                    r.position = ecgRecord.position;
                    r.isClose = true;
                    r.createTime = ecgRecord.createTime;
                    EcgRecordOp.updateEcgRecord(r);
                }
            }
        });
    }

    private void getUnFinishRecord() {
        // Fetches the server's unfinished record. An empty body or a failure clears
        // unFinishEcgDataModel; a type 3 record whose time window is still open sends the user to
        // the offline page.
        new EcgDataService(BaseApplication.getInstance()).getUnfinishRecord(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String err, Throwable e) {
                unFinishEcgDataModel = null;
                Log.e(TAG, "Get unFinish record fail");

            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.i(TAG, "Get unFinish record success");
                if (!TextUtils.isEmpty(response.body.toString())) {
                    unFinishEcgDataModel = (EcgDataModel) response.toObject(EcgDataModel.class);
                    Log.d(TAG, "UnFinish record  " + unFinishEcgDataModel.toString());
                    // Only type 3 records that carry an offlineType are checked against their
                    // window.
                    if (unFinishEcgDataModel.type.shortValue() == 3 && unFinishEcgDataModel.offlineType != null) {
                        long startTime = DateUtils.parseDateTime(unFinishEcgDataModel.timebegin);
                        int hour = unFinishEcgDataModel.offlineType;
                        long typeTime = 0;
                        Log.d(TAG, "检查测试状态 type=" + hour);
                        // offlineType is the window in hours; only 12, 24 and 32 are mapped, and
                        // any other value leaves typeTime at 0, so again is false. 32 * 3,600,000
                        // = 115,200,000 fits in an int.
                        switch (hour) {
                            case 12:
                                typeTime = 12 * 60 * 60 * 1000;
                                break;
                            case 24:
                                typeTime = 24 * 60 * 60 * 1000;
                                break;
                            case 32:
                                typeTime = 32 * 60 * 60 * 1000;
                                break;
                            default:
                                break;
                        }
                        long curTime = new Date().getTime();
                        // A test begun 10 hours ago with offlineType 12 gives 36,000,000 <
                        // 43,200,000, so again is true and the pager moves to the offline page.
                        boolean again = curTime - startTime < typeTime;
                        Log.d(TAG, "curTime=" + curTime + ",startTime=" + startTime + ",typeTime=" + typeTime + ",again=" + again);
                        // getActivity returns null once the fragment is detached, and the
                        // navigation is then skipped.
                        if (again && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Selects the home tab of the main activity before choosing
                                    // page 2 of this pager.
                                    activity.viewPager.setCurrentItem(0);
                                    activity.navigation.setSelectedItemId(R.id.navigation_home);
                                    vp.setCurrentItem(2);

                                }
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "Don't have anny running test  ");
                    unFinishEcgDataModel = null;
                }
            }
        });
    }


    private void showContinueTestDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog, null);
                final PaceMakerDialog dialog = new PaceMakerDialog(getActivity(), view);
                TextView bt_finish = (TextView) view.findViewById(R.id.bt_finish);
                TextView bt_continue = (TextView) view.findViewById(R.id.bt_continue);
                TextView remind_content_msg = (TextView) view.findViewById(R.id.remind_content_msg);
                remind_content_msg.setText(R.string.dialog_continue_test_content);
                bt_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.logEvent(HomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record End", "Close unFinish test " + String.valueOf(unFinishEcgDataModel.id));
                        closeRecord(unFinishEcgDataModel.id);
                        dialog.dismiss();
                    }
                });
                bt_continue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.viewPager.setCurrentItem(0);
                                activity.navigation.setSelectedItemId(R.id.navigation_home);
                                vp.setCurrentItem(0);
                            }
                        });
                        EventBus.getDefault().post(new Offset(1));
                        dialog.dismiss();
                    }
                });
                dialog.show();
                dialog.setCancelable(false);
            }
        });
    }

    /**
     * Closes an unfinished server test: releases the lock, stores -1 as the last ECG id and, for
     * records of type 1 or 2, uploads the unsent tail and closes the server measurement on a new
     * thread, which keeps the file and network work off the calling thread.
     */
    public void closeRecord(final int ecgId) {
        BaseApplication.getInstance().setLock(false);
        DeviceUtils.setLastEcgId(-1L);
        EcgDataModel ecgDataModel = new EcgDataModel();
        ecgDataModel.id = ecgId;
        ecgDataModel.closeType = 2;
        // Reads the type from unFinishEcgDataModel, not from a parameter, so that field must be
        // non-null when this is called.
        if (unFinishEcgDataModel.type == 1 || unFinishEcgDataModel.type == 2) {
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    uploadEcgData(ecgId);
                }
            }.start();
        }

    }

    private void showExceptionEnd() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog, null);
                final PaceMakerDialog dialog = new PaceMakerDialog(getActivity(), view);
                TextView bt_finish = (TextView) view.findViewById(R.id.bt_finish);
                TextView bt_continue = (TextView) view.findViewById(R.id.bt_continue);
                TextView remind_content_msg = (TextView) view.findViewById(R.id.remind_content_msg);
                remind_content_msg.setText(R.string.dialog_exception_end_content);
                bt_continue.setText(R.string.I_know);
                bt_finish.setVisibility(View.GONE);
                bt_continue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                dialog.setCancelable(false);
            }
        });
    }

    /**
     * Every click is ignored while the app lock is held or a recording runs.
     */
    @Override
    public void onClick(final View v) {
        if (BaseApplication.getInstance().isLock() || EcgMeasureManager.getInstance().isRecording()) {
            return;
        }
        switch (v.getId()) {

            case R.id.tv_activate:
                startActivity(new Intent(getActivity(), StepStoneActivity.class));
                break;

            // With no stored name nothing is bound, so the bind screen opens; a bound device that
            // is not connected is reconnected by its stored address; a connected one makes the row
            // do nothing.
            case R.id.ll_device:
                String name = DeviceUtils.getBleName(BaseApplication.getInstance());
                String address = DeviceUtils.getBleAddress(BaseApplication.getInstance());
                if (TextUtils.isEmpty(name)) {
                    startActivity(new Intent(getActivity(), BindDeviceActivity.class));
                } else if (!BleManager.getInstance().isConnected()) {
                    Log.e(TAG, "连接设备--address=" + address);
                    BleManager.getInstance().connectByAddress(address);
                }
                break;


            case R.id.tv_ss:
                // The page tabs switch only while holterTotalDots is 0.
                if (BleConstants.holterTotalDots.intValue() == 0) {
                    vp.setCurrentItem(0);
                    updateView(0);
                    posItem = 0;
                }
                break;
            case R.id.tv_ks:
                if (BleConstants.holterTotalDots.intValue() == 0) {
                    vp.setCurrentItem(1);
                    updateView(1);
                    posItem = 1;
                }
                break;
            case R.id.tv_lx:
                if (BleConstants.holterTotalDots.intValue() == 0) {
                    vp.setCurrentItem(2);
                    updateView(2);
                    posItem = 2;
                }
                break;

            case R.id.tv_buy:
                startActivity(new Intent(getContext(), ShopActivity.class));
                break;
            case R.id.bt_connect:
                Intent intent = new Intent(getActivity(), BindDeviceActivity.class);
                startActivity(intent);
                break;

            case R.id.iv_tutorials:
                Intent intent1 = new Intent(getActivity(), TutorialsImagesActivity.class);
                intent1.putExtra("type", 0);
                startActivity(intent1);

                break;
            case R.id.iv_tutorials_delete:
                // Stored in preferences, so the tutorial banner stays hidden on later resumes too.
                DeviceUtils.setShowTutorials(BaseApplication.getInstance(), false);
                rl_tutorials.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Shows the banner with the last built alarm text, and only while alarmSet holds at least one
     * entry.
     */
    public void showAlarm() {
        if ((alarmSet != null && alarmSet.size() > 0)) {
            title_layout.setVisibility(View.GONE);
            ll_fall_off.setVisibility(View.VISIBLE);
            tv_autoscroll.setText(alarmStr);
        }
    }


    /**
     * Banner text built from alarmSet, which holds the active alarm strings; being a set, an alarm
     * sent twice is listed once.
     */
    String alarmStr = "";
    HashSet<String> alarmSet = new HashSet<>();
    /**
     * Runs on the looper of the thread that creates the fragment, and every alarm message ends up
     * here, most of them sent one second late. The string in msg.obj is the key, so BEGIN and END
     * for one alarm must carry equal text.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_EVENT_BEGIN:
                    String str = (String) msg.obj;
                    // The Bluetooth error replaces every other alarm: the set is cleared and the
                    // banner shows only this text, which is never added to the set.
                    if (BaseApplication.getInstance().getString(R.string.ble_connect_error).equals(str)) {
                        Log.e("Alarm", "add event 蓝牙连接异常");
                        alarmSet.clear();
                        alarmStr = "";
                        tv_autoscroll.setText(BaseApplication.getInstance().getString(R.string.ble_connect_error));
                        if (ll_fall_off.getVisibility() == View.GONE) {
                            ll_fall_off.setVisibility(View.VISIBLE);
                            title_layout.setVisibility(View.GONE);
                        }
                    } else {
                        boolean add = alarmSet.add(str);
                        Log.e("Alarm", "add event " + str + " is " + add + " to alarmSet,alarmSet size is " + alarmSet.size());
                        // The set is flattened for display in HashSet order: a set of A and B
                        // prints as [A, B], loses its brackets to A, B, and becomes A  B with two
                        // spaces.
                        alarmStr = alarmSet.toString();
                        alarmStr = alarmStr.replace("[", "");
                        alarmStr = alarmStr.replace("]", "");
                        alarmStr = alarmStr.replace(",", " ");
                        Log.i("Alarm", "Show the alarm event=" + alarmStr);

                        boolean testing = EcgMeasureManager.getInstance().isRecording();
                        long testTime = EcgMeasureManager.getInstance().getTestTime();
                        boolean flag = EcgMeasureManager.getInstance().getTestTime() > 8;
                        Log.i("Alarm", "testing" + testing);
                        Log.i("Alarm", "testTime" + testTime);
                        Log.i("Alarm", "flag" + flag);

                        tv_autoscroll.setText(alarmStr);
                        // The banner shows only while a recording runs and getTestTime is above 8;
                        // otherwise the alarm is stored and the title bar stays visible.
                        if (testing && flag) {
                            Log.i("Alarm", "show alarm");
                            title_layout.setVisibility(View.GONE);
                            ll_fall_off.setVisibility(View.VISIBLE);
                        } else {
                            Log.i("Alarm", "Hide alarm");
                            ll_fall_off.setVisibility(View.GONE);
                            title_layout.setVisibility(View.VISIBLE);
                        }
                    }

                    break;

                case UPDATE_EVENT_END:
                    String end = (String) msg.obj;
                    boolean remove = alarmSet.remove(end);
                    Log.e("Alarm", "Remove event " + end + " " + remove);
                    // When the last alarm is gone the banner hides, the title bar returns and the
                    // warning icon is reset.
                    if (alarmSet.size() == 0) {
                        Log.e("Alarm", "Receive end, alarmSet is empty,Hide event view,alarmSet size=" + alarmSet.size());
                        iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    } else {
                        alarmStr = alarmSet.toString();
                        alarmStr = alarmStr.replace("[", "");
                        alarmStr = alarmStr.replace("]", "");
                        alarmStr = alarmStr.replace(",", " ");
                        Log.i("Alarm", "Update the alarm text:" + alarmStr);
                        tv_autoscroll.setText(alarmStr);
                    }
                    break;

                // Clears every alarm at the end of a test and brings the title bar back.
                case TEST_END:
                    alarmSet.clear();
                    alarmStr = "";
                    Log.i("Alarm", "Test finish reset alarm alarmStr=" + alarmStr + ",alarmSet=" + alarmSet);
                    ll_fall_off.setVisibility(View.GONE);
                    title_layout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    /**
     * Queues the lead-off alarm when a compressed record arrives while the real-time page's static
     * is_lead_off flag is set and the alarm is not already in alarmSet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(RecordMeta meta) {
        if (meta.compressed) {
            String off = getActivity().getResources().getString(R.string.daoliantuoluo);
            if (!alarmSet.contains(off) && RealTimeTestFragment.is_lead_off) {
                Log.e("ecgTest", "导联脱落***开始");
                Message message = handler.obtainMessage();
                message.what = UPDATE_EVENT_BEGIN;
                message.obj = getActivity().getResources().getString(R.string.daoliantuoluo);
                handler.sendMessageDelayed(message, 1000);

            }

        }

    }

    /**
     * Index 10 moves the user to the offline page; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(Index index) {
        int i = index.index;
        if (i == 10) {
            toOffline();
        }

    }

    /**
     * 跳转到离线监测
     */
    private void toOffline() {
        // Switches the main activity to its home tab, then this pager to page 2; posted to the UI
        // thread because the EventBus subscriber calls it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.viewPager.setCurrentItem(0);
                activity.navigation.setSelectedItemId(R.id.navigation_home);
                vp.setCurrentItem(2);
            }
        });
    }

}
