/*
 * Shows one family member's heart-report list and last known position on two switchable tabs.
 * onCreate reads the member from the intent extra "FamilyItem", binds views, and sets up the
 * report list and the Baidu map. It then starts two asynchronous requests: getReport fills
 * reportModels, and getFamillyLocation stores model and passes its coordinates to LocateUser.
 * LocateUser draws a marker and circle, then chains requestDetailLocation to fill address.
 * changeTab reads currentTab, reportModels, model and address to decide which of the list, map,
 * empty views and address banner are visible. getReport calls it again once the list arrives, and
 * the map view follows the activity lifecycle through onPause, onResume and onDestroy.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.DetailLocationModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FamilyLoactionModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's DetailReportListener, so tapping a report row lands in
 * onClick(EcgDataModel) below.
 */
public class FamilyReportTabActivity extends BaseActivity implements UserReportAdapter.DetailReportListener {


    public static final String TAG = "FamilyReportTabActivity";

    private ImageView iv_close, iv_back, iv_head;
    private TextView tv_name, tv_tab1, tv_tab2, tv_address;
    /**
     * Set once from the intent; its id becomes accountId, the key for both the report request and
     * the location request.
     */
    public UserModel userModel;

    private LinearLayout ll_report, ll_location, ll_empty, ll_location_empty;
    private View v_tab1, v_tab2;
    private RecyclerView rv_report;
    private UserReportAdapter adapter;
    /**
     * The same list instance is handed to the adapter in initReportView and refilled in place by
     * getReport, so the adapter and changeTab always see the current contents.
     */
    private List<EcgDataModel> reportModels = new ArrayList<>();
    private RelativeLayout rl_location;
    /**
     * 0 means the report tab and 1 the location tab; it is kept so that getReport's callback
     * redraws whichever tab is currently showing.
     */
    private int currentTab = 0;

    /**
     * 地图相关
     */
    private MapView mv;
    /**
     * Marker icon created in LocateUser and kept here so onDestroy can recycle it.
     */
    private BitmapDescriptor bitmap;
    private BaiduMap mBaiduMap;

    private String accountId;

    /**
     * Stays null until a location response is parsed; changeTab treats null as "no location" and
     * shows ll_location_empty instead of the map.
     */
    FamilyLoactionModel model;
    /**
     * Null until the reverse-geocode request succeeds; the address banner on tab 1 is shown only
     * when this is non-empty.
     */
    String address = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_report_tab);
        // The intent must carry a UserModel under "FamilyItem", because the next line dereferences
        // it to build accountId.
        userModel = (UserModel) getIntent().getSerializableExtra("FamilyItem");
        accountId = String.valueOf(userModel.id);
        rl_location = (RelativeLayout) findViewById(R.id.rl_location);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        ll_report = (LinearLayout) findViewById(R.id.ll_report);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        v_tab1 = findViewById(R.id.v_tab1);
        v_tab2 = findViewById(R.id.v_tab2);
        tv_tab1 = (TextView) findViewById(R.id.tv_tab1);
        tv_tab2 = (TextView) findViewById(R.id.tv_tab2);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_name.setText(userModel.fullName);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FamilyReportTabActivity.this.finish();
            }
        });
        ll_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = 0;
                changeTab(currentTab);
            }
        });
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23 and above, the explanation dialog appears only when either location
                // permission is missing; with both granted, nothing is requested. Below 23,
                // requestLocationPermission is called directly. In every case the tab switch below
                // happens at once, without waiting for the dialog or the grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        final CommonDialog confirmDialog = new CommonDialog(FamilyReportTabActivity.this, "提示", "为了开启查看位置功能我们将申请开启地图权限", "同意", "拒绝");
                        confirmDialog.show();
                        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                            @Override
                            public void doCancel() {
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                            }

                            @Override
                            public void doConfirm() {
                                // The permission request is issued before the dialog is dismissed;
                                // the tab has already been switched by the enclosing click
                                // handler.
                                requestLocationPermission();
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                            }
                        });
                    }
                } else {
                    //系统低于23直接跳转
                    requestLocationPermission();
                }
                currentTab = 1;
                changeTab(currentTab);
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the address banner; selecting the location tab again shows it once
                // more if address is set.
                rl_location.setVisibility(View.GONE);
            }
        });

        // The avatar is loaded only for a non-empty imagepath. The stored path is appended to a
        // fixed host prefix and displayed with rounded corners, cached in memory and on disk.
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            //RoundedBitmapDisplayer 可以设置圆角角度,传入具体的像素,也可以传入一个blur像素，设置成模糊头像
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String imageUrl = userModel.imagepath;
            Log.e("imageUrl====", imageUrl);
            ImageLoader.getInstance().displayImage("https://health.example" + imageUrl, iv_head, options);
        }
        // The views must be initialised before the requests start, because their callbacks use
        // adapter, ll_empty, rv_report, mBaiduMap and tv_address.
        initReportView();
        initBaiDuMap();
        getReport();
        getFamillyLocation();
    }

    //获取家庭成员定位
    private void getFamillyLocation() {
        UserService userService = new UserService(this);
        userService.getUserLocation(accountId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable error) {
                LogUtil.logEvent(FamilyReportTabActivity.class, null, "getUserLocation", "fail because of:" + errorMessage);
                error.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // A null response or empty body ends here with model still null, so the location
                // tab keeps showing its empty view.
                if (response == null || TextUtils.isEmpty(response.body.toString())) {
                    Log.e(TAG, "家人定位获取为空");
                    return;
                }
                // The parsed model replaces any earlier one, and its latitude and longitude go
                // straight to LocateUser.
                model = (FamilyLoactionModel) response.toObject(FamilyLoactionModel.class);
                Log.i(TAG, "FamilyLoactionModel:" + model.toString());
                LocateUser(model.latitude, model.longitude);
            }
        });
    }


    /**
     * 定位用户定位
     */

    public void LocateUser(double twei_Lat, double twei_Lon) {
        //默认显示一个定位点
        LatLng latLng = new LatLng(twei_Lat, twei_Lon);
        // Holds the same coordinates as latLng; it serves as the zoom target and the circle
        // centre.
        LatLng cenpt = new LatLng(twei_Lat, twei_Lon);
        // Each call overwrites the previous descriptor reference; only the latest one is recycled
        // in onDestroy.
        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
        // First jumps the map centre to the point without animation; the animated update below
        // then zooms to level 18 around the same point.
        MapStatusUpdate msu1 = MapStatusUpdateFactory.newLatLng(latLng);
        mBaiduMap.setMapStatus(msu1);

        //实例化一个地图缩放管理类，用于一会设置地图缩放
        MapStatus.Builder builder = new MapStatus.Builder();
        //设置缩放中心点；缩放比例；
        builder.target(cenpt).zoom(18.0f);
        //给地图重新设置缩放级别
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        //定义圆形区域覆盖物的选项
        CircleOptions circleOptions = new CircleOptions();
        // 设置圆心坐标
        circleOptions.center(cenpt);
        // 设置圆的填充颜色
        circleOptions.fillColor(0x1109C7F7);
        // 圆形的半径
        circleOptions.radius(180);
        //设置圆形的边框颜色
        circleOptions.stroke(new Stroke(2, 0x660064BE));
        //在地图上显示圆形覆盖物
        mBaiduMap.addOverlay(circleOptions);
        // Reverse geocoding starts only after the overlays are added. Each call to LocateUser adds
        // another marker and circle without clearing earlier ones.
        requestDetailLocation(twei_Lat, twei_Lon);
    }

    /***
     * 详细位置描述
     *
     * @param latitude
     * @param longitude
     */
    private void requestDetailLocation(final double latitude, double longitude) {
        UserService userService = new UserService(this);
        userService.getLocationDetail(latitude, longitude, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable error) {
                Log.e("FamilyReportTabActivity", "根据经纬度获取详细地址失败 " + errorMessage);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The body is expected to be a JSON object that maps onto DetailLocationModel; the
                // address is built only when the parsed model and its result are both present.
                String outJson = response.body.toString();
                DetailLocationModel detailLocationModel = new Gson().fromJson(outJson, DetailLocationModel.class);
                if (detailLocationModel != null && detailLocationModel.getResult() != null) {
                    // The suffix is appended to the formatted address. The result is shown in
                    // tv_address and later decides, through changeTab, whether the banner is
                    // visible.
                    address = detailLocationModel.getResult().getFormatted_address() + "号";
                    Log.i("FamilyReportTabActivity", "地址：" + address);
                    if (!TextUtils.isEmpty(address)) {
                        tv_address.setText(address);
                    }
                }
            }
        });
    }

    //获取报告列表
    private void getReport() {
        UserService userService = new UserService(this);
        userService.getFamillyReportList(accountId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable error) {
                LogUtil.logEvent(FamilyReportTabActivity.class, null, "getFamillyReportList", "fail because of:" + errorMessage);
                Log.e(TAG, "获取报告列表失败");
                error.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // A non-empty body must be a JSON array. Each element is mapped to one
                // EcgDataModel, so a body such as [{...},{...}] yields two reports, and
                // changeTab(0) then shows rv_report instead of ll_empty.
                if (!TextUtils.isEmpty(response.body.toString())) {
                    String json = response.body.toString();
                    JsonParser parser = new JsonParser();
                    JsonArray Jarray = parser.parse(json).getAsJsonArray();
                    Gson gson = new Gson();
                    // Clearing before adding prevents a repeated call from appending duplicates to
                    // the list the adapter already holds.
                    reportModels.clear();
                    for (JsonElement obj : Jarray) {
                        EcgDataModel ecgDataModel = gson.fromJson(obj, EcgDataModel.class);
                        reportModels.add(ecgDataModel);
                    }
                } else {
                    // An empty body leaves reportModels as it was; changeTab below recomputes the
                    // empty view from the list size anyway.
                    ll_empty.setVisibility(View.VISIBLE);
                    Log.e(TAG, "获取报告列表为空");
                }
                // The adapter update and the redraw are posted to the UI thread. Because changeTab
                // uses currentTab, the list stays hidden if the user is on the location tab.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setReportList(reportModels);
                        changeTab(currentTab);
                    }
                });
            }
        });
    }

    /**
     * Only tab values 0 and 1 change anything; any other value leaves every view as it is.
     */
    private void changeTab(int tab) {
        if (tab == 0) {
            tv_tab1.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_select));
            tv_tab2.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_normal));
            v_tab1.setBackgroundColor(getResources().getColor(R.color.familly_report_tab_select));
            v_tab2.setBackgroundColor(Color.TRANSPARENT);

            // The empty-report view is chosen purely by list size, so it reflects the latest data
            // each time the tab is drawn.
            if (reportModels != null && reportModels.size() > 0) {
                ll_empty.setVisibility(View.GONE);
                rv_report.setVisibility(View.VISIBLE);
            } else {
                ll_empty.setVisibility(View.VISIBLE);
                rv_report.setVisibility(View.GONE);
            }

            // Switching to reports hides the map, the empty-location view and the address banner,
            // so only one tab's content is visible at a time.
            if (mv != null) {
                mv.setVisibility(View.GONE);
            }
            ll_location_empty.setVisibility(View.GONE);
            rl_location.setVisibility(View.GONE);
        } else if (tab == 1) {
            tv_tab1.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_normal));
            tv_tab2.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_select));
            v_tab1.setBackgroundColor(Color.TRANSPARENT);
            v_tab2.setBackgroundColor(getResources().getColor(R.color.familly_report_tab_select));

            // The map is shown only after a location has been parsed; until then the
            // empty-location view takes its place.
            if (model != null) {
                mv.setVisibility(View.VISIBLE);
                ll_location_empty.setVisibility(View.GONE);
            } else {
                mv.setVisibility(View.GONE);
                ll_location_empty.setVisibility(View.VISIBLE);
            }
            rv_report.setVisibility(View.GONE);
            ll_empty.setVisibility(View.GONE);
            // The banner is only ever made visible here, never hidden, so a banner closed with
            // iv_close reappears when this tab is chosen again.
            if (!TextUtils.isEmpty(address)) {
                rl_location.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * init view
     */
    private void initReportView() {
        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        rv_report = (RecyclerView) findViewById(R.id.rv_report);
        rv_report.setLayoutManager(new LinearLayoutManager(this));
        // Rows are separated by a divider whose size comes from report_list_item_mt and whose
        // colour is common_bg_color.
        rv_report.addItemDecoration(new ColorDividerDecoration(this, 0, (int) getResources().getDimension(R.dimen.report_list_item_mt), getResources().getColor(R.color.common_bg_color)));
        // The activity is passed as both the context and the DetailReportListener that receives
        // row taps.
        adapter = new UserReportAdapter(this, this);
        adapter.setReportList(reportModels);
        rv_report.setAdapter(adapter);
    }

    @Override
    public void onClick(EcgDataModel model) {
        Intent intent = new Intent(this, ReportDetailActivity.class);
        // Only the report id is passed; ReportDetailActivity receives it under the "ecgId" key.
        intent.putExtra("ecgId", model.id);
        startActivity(intent);
    }

    /**
     * 初始化百度地图
     */
    private void initBaiDuMap() {
        mv = (MapView) findViewById(R.id.mv);
        ll_location_empty = (LinearLayout) findViewById(R.id.ll_location_empty);
        // The BaiduMap handle is taken once here and reused by LocateUser for overlays and camera
        // moves.
        mBaiduMap = mv.getMap();
        mBaiduMap.setMyLocationEnabled(true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The MapView has to be told about pause and resume so it can stop and restart rendering
        // along with the activity.
        mv.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mv.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the marker icon, the overlays and the map view. The null checks cover a destroy
        // that happens before any location has been drawn.
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (mBaiduMap != null) {
            mBaiduMap.clear();
        }
        if (mv != null) {
            mv.onDestroy();
        }
    }


}
