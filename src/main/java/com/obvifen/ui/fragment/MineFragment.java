/*
 * Builds the account screen: initView inflates and binds the widgets, initEvent routes their taps
 * to onClick and creates the WeChat API handle, and onResume reloads the data each time the screen
 * returns. With a network connection onResume fetches the user from the server, stores it in
 * BaseApplication, derives the VIP flag from expirationTime and then fills the views through
 * initUserInfo. Without a connection it reuses the user model cached in BaseApplication. It also
 * fetches the authorization code list, whose size decides whether the share-service row is shown.
 * The userModel field is shared state read by the click handlers and dialogs, and stays null until
 * one of these paths sets it.
 */
package com.obvifen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.ble.BleConstants;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.AlarmSettingActivity;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.FeedBackActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShareServiceActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.TutorialsActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EcgFileUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MineFragment";

    /**
     * Row containers bound in initView. Most are click targets routed to onClick; doctor_layout is
     * only ever hidden, and ll_share_service is also shown or hidden by getServiceCards.
     */
    private LinearLayout ll_fitPatchBind, ll_warning, ll_mall, ll_tutorial, ll_feedback, ll_about_us, ll_clear,
            user_msg_layout, ll_share_service, doctor_layout, ll_wifi_setting, ll_contact_us;
    private Button logoutBtn;
    private View mView;
    private UserModel userModel;
    private ImageView iv_head, vip_img;
    private TextView tv_name, expiration_time_msg, bleName, tv_expire_tip;
    /**
     * Replaced on each successful authorization code fetch; only its size is used in this class.
     */
    private List<ServiceCardModel> cards = new ArrayList<>();
    private View wifi_setting_line;
    /**
     * Set in onResume by casting the host activity, so the host must be a MainActivity or the cast
     * throws ClassCastException. The expiry-tip click handler calls its dialog methods.
     */
    MainActivity mainActivity;
    /**
     * Passed to WXAPIFactory in initWX to create the api handle below.
     */
    private String appId = "YOUR_WECHAT_APP_ID";
    /**
     * Filled in initUserInfo, and only for VIP users whose model carries organization or
     * organization-user data.
     */
    String hospitalName, doctorName, hospitalId, doctorId;
    private IWXAPI api; // 微信工具

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    /**
     * Reads the widget fields bound in initView, so it has to run after initView or each
     * setOnClickListener call fails on a null field.
     */
    @Override
    public void initEvent() {
        ll_fitPatchBind.setOnClickListener(this);
        ll_wifi_setting.setOnClickListener(this);
        ll_warning.setOnClickListener(this);
        ll_clear.setOnClickListener(this);
        ll_mall.setOnClickListener(this);
        ll_tutorial.setOnClickListener(this);
        ll_feedback.setOnClickListener(this);
        ll_about_us.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        user_msg_layout.setOnClickListener(this);
        ll_share_service.setOnClickListener(this);
        ll_contact_us.setOnClickListener(this);

        // The api handle exists only from this point on; gotoWXChat checks it for null and does
        // nothing before then.
        initWX();
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_mine, container, false);
        ll_fitPatchBind = (LinearLayout) mView.findViewById(R.id.ll_fitpatch_bind);
        ll_wifi_setting = (LinearLayout) mView.findViewById(R.id.ll_wifi_setting);
        ll_warning = (LinearLayout) mView.findViewById(R.id.ll_warning);
        ll_clear = (LinearLayout) mView.findViewById(R.id.ll_clear);
        ll_mall = (LinearLayout) mView.findViewById(R.id.ll_mall);
        doctor_layout = (LinearLayout) mView.findViewById(R.id.doctor_layout);

        ll_tutorial = (LinearLayout) mView.findViewById(R.id.ll_tutorial);
        ll_feedback = (LinearLayout) mView.findViewById(R.id.ll_feedback);
        ll_about_us = (LinearLayout) mView.findViewById(R.id.ll_about_us);
        logoutBtn = (Button) mView.findViewById(R.id.logout_btn);

        expiration_time_msg = (TextView) mView.findViewById(R.id.expiration_time_msg);
        iv_head = (ImageView) mView.findViewById(R.id.iv_head);
        tv_name = (TextView) mView.findViewById(R.id.username_msg);
        user_msg_layout = (LinearLayout) mView.findViewById(R.id.user_msg_layout);
        vip_img = (ImageView) mView.findViewById(R.id.vip_img);
        wifi_setting_line = mView.findViewById(R.id.wifi_setting_line);
        ll_share_service = (LinearLayout) mView.findViewById(R.id.ll_share_service);
        bleName = (TextView) mView.findViewById(R.id.tv_fitpatch_name);
        tv_expire_tip = (TextView) mView.findViewById(R.id.tv_expire_tip);
        ll_contact_us = (LinearLayout) mView.findViewById(R.id.ll_contact_us);

        // The mall row is shown only when DeviceUtils has a non-empty shop URL; TextUtils.isEmpty
        // treats null as empty, so a missing URL also hides it.
        if (TextUtils.isEmpty(DeviceUtils.getShopUrl())) {
            ll_mall.setVisibility(View.GONE);
        } else {
            ll_mall.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    /**
     * 服务剩余天数不超过15天时显示即将到期或已到期提示
     */
    private void checkVIPExpire() {
        // Precondition: userModel is non-null, which holds because the only caller is
        // initUserInfo. A null expirationTime means there is no service period, so no tip is
        // shown.
        if (userModel.expirationTime == null) {
            tv_expire_tip.setVisibility(View.GONE);
        } else {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                Date serverDate = df.parse(userModel.expirationTime);
                // Converts the millisecond gap to fractional days. A service ending 2.5 days from
                // now gives delta 2.5 and residual 3, so any partial day counts as a full one. A
                // service that ended 0.2 days ago gives ceil(-0.2) = -0.0, which casts to 0 and
                // counts as expired.
                float delta = (float) (serverDate.getTime() - curDate.getTime()) * 1.0f / 1000 / 3600 / 24;
                int residual = (int) Math.ceil(delta);
                Log.i(TAG, "计算剩余时间 " + delta + "天，服务到期剩余 " + residual + " 天");
                // Three bands: more than 15 days hides the tip, 1 to 15 days shows the expiring
                // text with the count, and 0 or below shows the expired text.
                if (residual > 15) {
                    tv_expire_tip.setVisibility(View.GONE);
                } else if (residual <= 0) {
                    tv_expire_tip.setVisibility(View.VISIBLE);
                    tv_expire_tip.setText(R.string.vip_expire);
                } else if (residual <= 15 && residual > 0) {
                    tv_expire_tip.setVisibility(View.VISIBLE);
                    tv_expire_tip.setText(getString(R.string.vip_expiring, residual));
                }
            } catch (ParseException e) {
                // An unparseable string is only logged, so the tip keeps whatever visibility it
                // had before.
                e.printStackTrace();
            }
        }

    }

    //查询授权码
    private void getServiceCards() {
        // Requests the user's authorization codes. The response body is parsed as a JSON array,
        // and Gson maps each element to a ServiceCardModel.
        new UserService(BaseApplication.getInstance()).getUserAuthCodeList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                Log.d(MineFragment.class.getSimpleName(), "getUserAuthCodeList success");
                String responseStr = httpResponse.body.toString();
                JsonParser jsonParser = new JsonParser();
                JsonArray jsonArray = jsonParser.parse(responseStr).getAsJsonArray();
                Gson gson = new Gson();
                // Cleared first so the list mirrors the latest response and does not grow across
                // repeated onResume calls.
                cards.clear();
                for (JsonElement authCode : jsonArray) {
                    ServiceCardModel card = gson.fromJson(authCode, ServiceCardModel.class);
                    cards.add(card);
                }
                Log.d(MineFragment.class.getSimpleName(), "UserAuthCodeList size " + cards.size());
                // An empty array hides the share-service row, and one or more codes shows it.
                if (cards != null && cards.size() > 0) {
                    ll_share_service.setVisibility(View.VISIBLE);
                } else {
                    ll_share_service.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // On failure the list and the row keep their previous state; the error is only
                // logged.
                Log.e(MineFragment.class.getSimpleName(), "getUserAuthCodeList fail " + error.getMessage());
            }
        });
    }

    /**
     * Fetches the account, stores it in BaseApplication, persists the VIP flag and the user limit,
     * and then refreshes the views through initUserInfo.
     */
    private void getUser() {
        new UserService(BaseApplication.getInstance()).getUserByAccountId(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                userModel = (UserModel) httpResponse.toObject(UserModel.class);

                BaseApplication.getInstance().setUserModel(userModel);
                // 还需要计算一下到期日是否已过，未过为true，已过为false
                if (!TextUtils.isEmpty(userModel.expirationTime)) {

                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());

                        Date serverDate = df.parse(userModel.expirationTime);
                        //未过到期日
                        if (serverDate.getTime() > curDate.getTime()) {
                            DeviceUtils.setVip(BaseApplication.getInstance(), true);
                            Log.d(ActivateResultActivity.class.getSimpleName(), "激活成功，到期日为" + userModel.expirationTime);
                        } else {
                            // 已过期
                            DeviceUtils.setVip(BaseApplication.getInstance(), false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                DeviceUtils.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum); // 关联用户个数限制
                // initUserInfo computes the VIP flag again from the same field and also updates
                // the views, so the flag is written twice on this path.
                initUserInfo();
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // On failure the views keep their previous content. The failure is written to the
                // log and also reported through LogUtil.logEvent.
                Log.e(TAG, "Request user info fail " + error.getMessage());
                LogUtil.logEvent(MineFragment.class, null, "Request user info fail", "");
            }
        });
    }


    private void gotoShop() {
        startActivity(new Intent(getContext(), ShopActivity.class));
    }

    /**
     * 打开微信客服会话
     */
    private void gotoWXChat() {
        // Sends the customer-service request only when the api handle exists and the installed
        // WeChat reports a supported API level at least this constant; otherwise the tap silently
        // does nothing.
        if (api != null && api.getWXAppSupportAPI() >= 0x2800073A) {
            // The request carries the corporation id and the customer-service URL, and sendReq
            // passes it to the WeChat app.
            final WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID"; // 企业ID
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KFID"; // 客服URL
            api.sendReq(req);
        }
    }

    /**
     * Precondition: userModel is non-null; getUser sets it before the call, and onResume checks
     * it. Fills the name, avatar, service period, VIP-dependent rows and device name, then
     * refreshes the expiry tip.
     */
    private void initUserInfo() {
        if (TextUtils.isEmpty(userModel.fullName)) {
            // Falls back to the phone number when there is no full name; the + "" turns phone into
            // a String whatever its declared type.
            tv_name.setText(userModel.phone + "");
        } else {
            tv_name.setText(userModel.fullName);
        }

        // The agent code is stored only when present, so an absent one leaves any previously
        // stored value in place.
        if (userModel.agentCode != null) {
            DeviceUtils.setAgentCode(BaseApplication.getInstance(), userModel.agentCode);
        }

        // The avatar path is relative and gets appended to the image host. The image is cached in
        // memory and on disk and drawn with rounded corners of radius 120 px.
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String imgurl = userModel.imagepath;
            Log.e("imageUrl====", imgurl);
            ImageLoader.getInstance().displayImage("https://ecg.example" + imgurl, iv_head, options);
        }
        String expiration_time = userModel.expirationTime;
        if (expiration_time != null) {
            // Keeps only the date part of the "yyyy-MM-dd HH:mm:ss" value by taking the text
            // before the first space.
            String expiration_time_str = expiration_time.split(" ")[0]; //首先针对时间进行截取
            expiration_time_msg.setText(BaseApplication.getInstance().getResources().getString(R.string.service_period) + expiration_time_str);

            // 服务周期文本直接显示出，是否VIP则是根据服务周期文本中的到期日和当前日期对比得出
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            Date serverDate = null;
            try {
                serverDate = df.parse(userModel.expirationTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The Wi-Fi row and its divider are shown first and hidden again in the non-VIP
            // branch, so only VIP users end up seeing them.
            ll_wifi_setting.setVisibility(View.VISIBLE);
            wifi_setting_line.setVisibility(View.VISIBLE);

            Log.i(TAG, "serverDate=" + serverDate + ",curDate=" + curDate);
            if (serverDate.getTime() > curDate.getTime()) { // 说明为VIP用户
                vip_img.setVisibility(View.VISIBLE);
                expiration_time_msg.setVisibility(View.VISIBLE);
                doctor_layout.setVisibility(View.GONE); // 隐藏医生信息

                // Hospital and doctor details are captured only on the VIP branch. The doctor name
                // joins first and last name with no separator.
                if (userModel.organization != null) {
                    hospitalName = userModel.organization.name;
                    hospitalId = userModel.organization.id;
                }

                if (userModel.organizationUser != null) {
                    doctorName = userModel.organizationUser.firstName + userModel.organizationUser.lastName;
                    doctorId = userModel.organizationUser.id;
                }
                DeviceUtils.setVip(BaseApplication.getInstance(), true);
            } else {
                Log.i(TAG, "非VIP用户");
                vip_img.setVisibility(View.GONE);
                ll_wifi_setting.setVisibility(View.GONE);
                wifi_setting_line.setVisibility(View.GONE);

                expiration_time_msg.setVisibility(View.VISIBLE);
                doctor_layout.setVisibility(View.GONE);
                DeviceUtils.setVip(BaseApplication.getInstance(), false);
            }
        } else {
            // With no expiration time every VIP-related view is hidden and the stored VIP flag is
            // cleared.
            vip_img.setVisibility(View.GONE);
            expiration_time_msg.setVisibility(View.GONE);
            ll_wifi_setting.setVisibility(View.GONE);
            wifi_setting_line.setVisibility(View.GONE);
            doctor_layout.setVisibility(View.GONE);
            DeviceUtils.setVip(BaseApplication.getInstance(), false);
        }

        // 设备管理把本地记录的贴片蓝牙name显示
        DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
        // Looks up the local record for the stored BLE address and shows its serial number. If
        // there is no record, or its serial is empty, it falls back to the stored BLE name.
        if (fitPatch != null && !TextUtils.isEmpty(fitPatch.serialNumber)) {
            bleName.setText(fitPatch.serialNumber);
        } else {
            bleName.setText(DeviceUtils.getBleName(getContext()));
        }

        // The tip runs after the period views are set, and it reads the same userModel.
        checkVIPExpire();

        // Replaced on every initUserInfo call and reads userModel at click time, so it always uses
        // the latest model. It repeats the day arithmetic of checkVIPExpire: a residual above 0
        // opens the expiring dialog with that count, and anything else opens the expired dialog.
        tv_expire_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示会员服务到期提醒的弹窗
                if (userModel.expirationTime == null) {
                    mainActivity.showExpireDialog();
                } else {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    Date serviceDate = null;
                    try {
                        serviceDate = df.parse(userModel.expirationTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    float delta = (float) (serviceDate.getTime() - curDate.getTime()) * 1.0f / 1000 / 3600 / 24;
                    int residual = (int) Math.ceil(delta);
                    Log.i(TAG, "计算剩余时间 " + delta + "天，服务到期剩余 " + residual + " 天");
                    if (residual > 0) {
                        mainActivity.showExpiringDialog(residual);
                    } else {
                        mainActivity.showExpireDialog();
                    }
                }
            }
        });
    }

    /**
     * Needs the host activity, so it runs from initEvent and not from a field initializer.
     */
    private void initWX() {
        api = WXAPIFactory.createWXAPI(getActivity(), appId);
    }


    /**
     * Asks for confirmation before logging out. Confirming clears the stored login flag, opens
     * LoginActivity and finishes the host activity so that Back does not return to it. Cancelling
     * only closes the dialog.
     */
    public void newDialog() {
        final CommonDialog confirmDialog = new CommonDialog(getActivity(), getString(R.string.remind), getString(R.string.sure_exit),
                getString(R.string.exit),
                getString(R.string.cancel));
        confirmDialog.show();
        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                confirmDialog.dismiss();
                DeviceUtils.setHasLogin(false, getContext());

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void doCancel() {
                confirmDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. Each branch either opens a screen, runs an
        // action, or ignores the tap.
        switch (v.getId()) {
            case R.id.ll_fitpatch_bind:
                // The bind screen opens only while BleConstants.holterTotalDots is 0. Otherwise
                // this tap is ignored.
                if (BleConstants.holterTotalDots == 0)
                    startActivity(new Intent(getActivity(), BindDeviceActivity.class));
                break;
            // Reached only when the row is visible, which initUserInfo allows for VIP users.
            case R.id.ll_wifi_setting:
                startActivity(new Intent(getActivity(), WifiSetting1Activity.class));
                break;
            case R.id.ll_warning:
                // Without a connection a toast is shown and the alarm settings screen is not
                // opened.
                if (!NetworkUtils.isNetworkConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                } else
                    startActivity(new Intent(getActivity(), AlarmSettingActivity.class));
                break;
            case R.id.ll_clear:
                // Shows a loading dialog, then deletes old test files on a background thread. The
                // activity is captured first, so the worker never needs getActivity() after the
                // fragment may have been detached.
                LoadingDialog.createLoadingDialog(getContext(), getString(R.string.clear_cache_ing));
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EcgFileUtil.deleteOldTestFiles();
                        try {
                            // Adds a fixed three-second wait after the deletion, so the loading
                            // dialog stays visible at least that long.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        LoadingDialog.hideLoadingDialog();
                        // The toast is posted back to the UI thread and uses the application
                        // context rather than the fragment.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.clear_cache_finished));
                            }
                        });

                    }
                }).start();
                break;
            case R.id.ll_mall:
                if (!NetworkUtils.isNetworkConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                    // return and break behave the same here, because nothing follows the switch.
                    return;
                }
                gotoShop();
                break;
            case R.id.ll_tutorial:
                if (!NetworkUtils.isNetworkConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                startActivity(new Intent(getContext(), TutorialsActivity.class));
                break;
            case R.id.ll_feedback:
                // The model goes out under the key "UserModel", while the user message screen uses
                // "userModel"; each receiving screen has to read its own key. Offline with no
                // cached user, the extra is null.
                if (NetworkUtils.isNetworkConnected()) {
                    Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                    intent.putExtra("UserModel", userModel);
                    startActivity(intent);
                } else {
                    ToastUtils.show(getContext(), getString(R.string.net_connect_error));
                }
                break;
            case R.id.ll_about_us:
                startActivity(new Intent(getActivity(), AboutOurActivity.class));
                break;
            case R.id.user_msg_layout:
                // The intent variable is declared in the shared switch block, so the share-service
                // case below reuses it by plain assignment.
                Intent intent = new Intent(getActivity(), UserMessageActivity.class);
                intent.putExtra("userModel", userModel);
                // Both extras travel with the model to the user message screen.
                intent.putExtra("userFlag", "1");
                startActivity(intent);
                break;
            case R.id.ll_share_service:
                if (NetworkUtils.isNetworkConnected()) {
                    intent = new Intent(getActivity(), ShareServiceActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.logout_btn:
                // Logout always goes through the confirmation dialog in newDialog.
                newDialog();
                break;
            case R.id.ll_contact_us:
                gotoWXChat();
                break;
            default:
                break;
        }
    }

    /**
     * Intentionally empty; loading happens in onResume instead, so data refreshes each time the
     * screen returns.
     */
    @Override
    public void onLazyLoad() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so the field always points to the current host activity.
        mainActivity = (MainActivity) getActivity();
        // Online, the screen is filled asynchronously after getUser succeeds. Offline, it uses the
        // model cached in BaseApplication; if there is none, the views keep their layout defaults.
        if (NetworkUtils.isNetworkConnected()) {
            getUser();
        } else {
            userModel = BaseApplication.getInstance().mUserModel;
            if (userModel != null) {
                initUserInfo();
            }
        }
        // Runs whether or not there is a connection; a failed request is only logged.
        getServiceCards();
    }
}
