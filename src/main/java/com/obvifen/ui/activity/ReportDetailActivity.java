/*
 * Shows the report for one ECG recording. onCreate reads the locally stored statistics and
 * abnormal labels for the record id, then asks the server for the report model. Once the model
 * arrives, requestData fills in the score, time span and conclusion, and it loads the waveform
 * from a local file or from object storage and filters it before display. It also fetches
 * heart-rate statistics and downloads the event, OSA and HRV files, which inflate view stubs.
 * Network callbacks write to shared fields that later display methods read, so ecgDataModel must
 * be set before any of them runs.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgParameters;
import com.lien.ecg.StatisticElement;
import com.obvifen.R;
import com.obvifen.oss2.OssStorage;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.AppInfoModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.EcgRecordEvent;
import com.obvifen.model.HRVModel;
import com.obvifen.model.OSAModel;
import com.obvifen.model.SleepBreath;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.AbnormalAdapter;
import com.obvifen.ui.adapter.ReportEventsAdapter;
import com.obvifen.ui.adapter.SleepBreathAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.FractionCircleView;
import com.obvifen.ui.component.LimitRecyclerView;
import com.obvifen.ui.component.ReportWaveView;
import com.obvifen.ui.dialog.BottomListDialog;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.ApkUtils;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.EcgFileParser;
import com.obvifen.utils.EcgFileUtil;
import com.obvifen.utils.LogUtil;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back icon, the expand toggle and the full-screen icon. It also handles
 * the conclusion text, but only while updateView has registered it because the score is missing.
 */
public class ReportDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ReportDetailActivity";
    private ReportWaveView review_wave;                     //波形回顾
    private LinearLayout ll_detail;                 //查看报告详情布局
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_title_name;
    private TextView tv_right;

    private TextView tv_conclusion, tv_extend;
    private TextView tv_total_time, tv_period;

    private TextView tv_av_heart_rate;
    private TextView tv_max_heart_rate;
    private TextView tv_min_heart_rate;

    private TextView tv_score, tv_record_id, refresh_hint_msg;
    private ImageView iv_full;

    private FractionCircleView cv;
    private TextView tv_doctor;

    /**
     * Statistics parsed from the local database row in getLocalReport. showHeartRate uses them in
     * place of server values when the report is not in status 3 or 4.
     */
    private StatisticElement strEvent = null;//本地计算结果，
    /**
     * Set by getHearRate from the first object of the server's JSON array. While it is null,
     * showHeartRate leaves all three rates as "--".
     */
    private StatisticElement serverEvent = null;
    /**
     * Stored report text from the local database row. showConclusion uses it as the last fallback,
     * after the server conclusion and the AI result.
     */
    private String local_conclusion = "";//本地结算结果
    /**
     * Raw abnormal string from the local row, expected in bracketed, comma-space form;
     * getLocalReport splits it into localAbnormalList.
     */
    String abnormalText = "";//本地提示事件
    private HashSet<String> abnormalSet;
    private String[] localAbnormalsArray;
    /**
     * Read from an int extra named "ecgId" and widened to long. If the extra is missing, the id is
     * 0.
     */
    long ecgId;                        // 报告id
    /**
     * Null until requestData succeeds. updateView, showConclusion, showAbnormal, showHeartRate,
     * parseOSA and inflateEventListView all dereference it, so they must only run after that
     * callback.
     */
    private EcgDataModel ecgDataModel;
    private String shareCode;
    /**
     * Kept so that onDestroy can cancel a local file read that is still running.
     */
    WaveAsyncTask asyncTask;

    /**
     * Digits of the selected share-field positions joined without separators; for example,
     * selections 0, 2 and 4 give "024".
     */
    private String reveal;
    /**
     * Created again by each showLoadingDialog call and set back to null after it is dismissed, so
     * dismissLoadingDialog does nothing on a second call.
     */
    private QMUITipDialog loadingDialog;                     // 数据分析加载框
    private UserModel userModel;
    /**
     * Written on a worker thread by parseEvent or getEvent after the events are saved, then read
     * on the UI thread by inflateEventListView.
     */
    private List<EcgEvent> ecgEventList;
    Ecg ecg;
    /**
     * The set removes duplicate labels when several events share a type. Its contents are copied
     * into serverAbnormals, which is the list passed to the adapter.
     */
    HashSet<String> serverAbnormalList = new HashSet<>();
    ArrayList<String> serverAbnormals = new ArrayList<>();
    /**
     * Filled from the local database row and, when OSA intervals are found, extended with the OSA
     * label. showAbnormal prefers it for reports not in status 3 or 4.
     */
    ArrayList<String> localAbnormalList = new ArrayList<>();
    private LimitRecyclerView rv_event;                   // 心电事件列表
    private RecyclerView rv_abnormal, rv_osa;
    private AbnormalAdapter adapter;
    private ReportEventsAdapter eventsAdapter;
    private SleepBreathAdapter sleepBreathAdapter;
    private TextView tv_nn_rr;                          // AF 患者NN-RR间期
    private TextView tv_sdnn;                           // 正常RR间期标准差 SDNN
    private TextView tv_pnn20;                          // 间期差值>20ms百分比 pNN20
    private TextView tv_avnn;                           // AVNN 正常RR间期平均值  ms
    private TextView tv_rmssd;                          // 正常RR间期差值均方根
    private TextView tv_pnn50;                          // 间期差值>50ms百分比 pNN50
    private TextView tv_tot_pwr;                        // 总功率 TOT PWR
    private TextView tv_lf;                             // 低频功率 LF PWR
    private TextView tv_lf_hf;                          // 低频高频功率比 LF/HF
    private TextView tv_vlf;                            // 甚低频功率 VLF PWR
    private TextView tv_hf;                             // 高频功率 HF PWR
    private TextView tv_ssd_index;                      // 正常RR间期5分钟标准差指数 SDNN指数
    private TextView tv_ulf_pwr;                        // 极低频功率 ULF PWR
    private TextView tv_sdann;                          // 5分钟均数标准差 SDANN

    // ViewStub
    ViewStub vs_abnormal, vs_event_list, vs_hrv, vs_osa, vs_conclusion;

    /**
     * Chooses how getEvent loads events: true downloads the event file from object storage, false
     * asks the HTTP service. This class never reassigns it.
     */
    private Boolean mIsUseOssEvent = Boolean.TRUE;

    private TextView tv_doctor_conclusion;
    EcgDataService ecgDataService;

    private String share_title, share_url, share_content, share_icon;

    /**
     * The local report is read from the database synchronously before any request starts, so
     * strEvent, local_conclusion and localAbnormalList are already filled when the server
     * callbacks read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        Intent intent = getIntent();
        userModel = BaseApplication.getInstance().getUserModel();
        ecgId = intent.getIntExtra("ecgId", 0);
        Log.d(TAG, "Report EcgId " + ecgId);
        initView();
        getLocalReport(ecgId);
        // ecgDataService must exist before requestData and getShareCode run, because both call it
        // straight away.
        ecgDataService = new EcgDataService(this);
        requestData();
        getShareCode();
    }

    /**
     * Stores the server body as text in shareCode. On failure the error is only logged and
     * shareCode stays null.
     */
    private void getShareCode() {
        ecgDataService.getShareCode((int) ecgId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(final String errorMsg, Throwable throwable) {
                Log.e(TAG, "获取激活码失败" + errorMsg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                shareCode = response.body.toString();
                Log.d(TAG, "获取的激活码" + shareCode);
            }
        });
    }

    /**
     * Takes the share content, URL and icon by position from the app info's share array, so that
     * array needs at least three entries. The title is a fixed string.
     */
    private void getShareInfo() {
        new UserService(this).getAPPInfo(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMsg, Throwable throwable) {
                LogUtil.logEvent(ReportDetailActivity.class, null, "getShareInfo", "fail");
                Log.e(TAG, "获取分享地址失败 " + errorMsg);
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                String[] share = ((AppInfoModel) response.toObject(AppInfoModel.class)).share;
                share_content = share[0];
                share_url = share[1];
                share_icon = share[2];
                share_title = "你的心脏真的健康吗？";
            }
        });
    }

    /**
     * Looks up the fixed views and wires the expand toggle and the full-screen icon. The
     * conclusion text gets its listener later, from updateView.
     */
    private void initView() {
        initTitleBar();
        cv = (FractionCircleView) findViewById(R.id.cv);
        ll_detail = (LinearLayout) findViewById(R.id.ll_detail);
        review_wave = (ReportWaveView) findViewById(R.id.review_wave);
        tv_conclusion = (TextView) findViewById(R.id.tv_conclusion);
        tv_extend = (TextView) findViewById(R.id.tv_extend);

        tv_total_time = (TextView) findViewById(R.id.tv_total_time);
        tv_period = (TextView) findViewById(R.id.tv_period);

        tv_av_heart_rate = (TextView) findViewById(R.id.tv_av_heart_rate);
        tv_max_heart_rate = (TextView) findViewById(R.id.tv_max_heart_rate);
        tv_min_heart_rate = (TextView) findViewById(R.id.tv_min_heart_rate);

        tv_score = (TextView) findViewById(R.id.tv_score);
        refresh_hint_msg = (TextView) findViewById(R.id.refresh_hint_msg);
        iv_full = (ImageView) findViewById(R.id.iv_full);
        tv_record_id = (TextView) findViewById(R.id.tv_record_id);

        tv_extend.setOnClickListener(this);
        iv_full.setOnClickListener(this);

        review_wave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The right icon is hidden and the left icon closes the screen through onClick.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.report_detail_title);

        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    /**
     * The stub is looked up on the calling thread, but inflation and adapter updates are posted to
     * the UI thread because the callers include storage callbacks. The rv_abnormal null check
     * ensures the stub is inflated only once; a ViewStub cannot be inflated a second time.
     */
    private void inflateAbnormalView(final List<String> abnormals) {
        if (vs_abnormal == null) {
            vs_abnormal = (ViewStub) findViewById(R.id.vs_abnormal);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rv_abnormal == null) {
                    vs_abnormal.inflate();
                    rv_abnormal = (RecyclerView) findViewById(R.id.rv_abnormal);
                    // Two columns, with white gaps whose size comes from the abnormal_item_diver
                    // dimension.
                    rv_abnormal.setLayoutManager(new GridLayoutManager(
                            ReportDetailActivity.this, 2));
                    int spaceInPixel = (int) getResources().getDimension(R.dimen.abnormal_item_diver);
                    rv_abnormal.addItemDecoration(new ColorDividerDecoration(ReportDetailActivity.this,
                            0, spaceInPixel, Color.WHITE));
                }
                // hideAbnormal sets adapter to null, so the next call creates a fresh adapter here
                // before the list is set.
                if (adapter == null) {
                    adapter = new AbnormalAdapter();
                }
                rv_abnormal.setAdapter(adapter);
                adapter.setAbnormalList(abnormals);
            }
        });
    }

    /**
     * Inflates the doctor-conclusion stub on the first call and caches the text views, so later
     * calls only replace the text.
     */
    private void inflateConclusionView(String conclusion) {
        if (vs_conclusion == null) {
            vs_conclusion = (ViewStub) findViewById(R.id.vs_conclusion);
            vs_conclusion.inflate();
        }
        if (tv_doctor_conclusion != null) {
            tv_doctor_conclusion.setText(conclusion);
        } else {
            tv_doctor_conclusion = (TextView) findViewById(R.id.tv_doctor_conclusion);
            tv_doctor_conclusion.setText(conclusion);
        }
        if (tv_doctor == null) {
            tv_doctor = (TextView) findViewById(R.id.tv_doctor);
        }
        // The doctor-review label appears only for VIP reports in status 4. Otherwise its
        // visibility stays at the layout default.
        if (ecgDataModel.vip && ecgDataModel.status == 4) {
            tv_doctor.setVisibility(View.VISIBLE);
            tv_doctor.setText(getString(R.string.doctor_review));
        }
    }

    /**
     * Calling setVisibility(VISIBLE) on a ViewStub inflates it. The vs_event_list null check keeps
     * that, and the adapter setup, to the first call. Callers check that ecgEventList is non-null
     * and non-empty first.
     */
    private void inflateEventListView() {
        if (vs_event_list == null) {
            vs_event_list = (ViewStub) findViewById(R.id.vs_event_list);
            vs_event_list.setVisibility(View.VISIBLE);
            rv_event = (LimitRecyclerView) findViewById(R.id.rv_event);
            rv_event.setLayoutManager(new LinearLayoutManager(this));
            int dividerHeight = (int) getResources().getDimension(R.dimen.event_list_divider_height);
            rv_event.addItemDecoration(new ColorDividerDecoration(this, 0,
                    dividerHeight, getResources().getColor(R.color.colorwhite)));
            eventsAdapter = new ReportEventsAdapter();
            rv_event.setAdapter(eventsAdapter);
        }
        // With more than three events the list is capped at the event_list_height dimension; with
        // fewer it keeps its natural height.
        if (ecgEventList.size() > 3) {
            rv_event.setMaxHeight((int) getResources().getDimension(R.dimen.event_list_height));
        }
        // Tapping an event asks the wave view to select it. The recording start time is given to
        // the adapter in milliseconds, converted from the model's begin string.
        eventsAdapter.setOnItemClickListener(new ReportEventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent event) {
                review_wave.selectEvents(event);
            }
        });
        eventsAdapter.setEcgBeginTime(DateUtils.toMillis(ecgDataModel.timebegin));
        eventsAdapter.setAbnormalList(ecgEventList);
    }

    /**
     * Inflates the HRV stub and caches its fourteen text views on the first call. Every call then
     * reformats all values from the model.
     */
    private void inflateHRVView(HRVModel model) {
        if (vs_hrv == null) {
            vs_hrv = (ViewStub) findViewById(R.id.vs_hrv);
            vs_hrv.inflate();
            tv_nn_rr = (TextView) findViewById(R.id.tv_nn_rr);
            tv_sdnn = (TextView) findViewById(R.id.tv_sdnn);
            tv_pnn20 = (TextView) findViewById(R.id.tv_pnn20);
            tv_avnn = (TextView) findViewById(R.id.tv_avnn);
            tv_rmssd = (TextView) findViewById(R.id.tv_rmssd);
            tv_pnn50 = (TextView) findViewById(R.id.tv_pnn50);
            tv_tot_pwr = (TextView) findViewById(R.id.tv_tot_pwr);
            tv_lf = (TextView) findViewById(R.id.tv_lf);
            tv_lf_hf = (TextView) findViewById(R.id.tv_lf_hf);
            tv_vlf = (TextView) findViewById(R.id.tv_vlf);
            tv_hf = (TextView) findViewById(R.id.tv_hf);
            tv_ssd_index = (TextView) findViewById(R.id.tv_ssd_index);
            tv_ulf_pwr = (TextView) findViewById(R.id.tv_ulf_pwr);
            tv_sdann = (TextView) findViewById(R.id.tv_sdann);
        }
        // In "ms2" the character at index 2 is the "2". It is made a half-size superscript, and
        // this span is appended after each power value to show ms².
        SpannableString span = new SpannableString("ms2");
        span.setSpan(new SuperscriptSpan(), 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.5f), 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_nn_rr.setText(getString(R.string.nn_rr, model.getNN_RR()));
        tv_sdnn.setText(getString(R.string.sdnn, model.getSDNN()));
        tv_pnn20.setText(getString(R.string.pnn20, model.getpNN20()));
        tv_avnn.setText(getString(R.string.avnn, model.getAVNN()));
        tv_rmssd.setText(getString(R.string.rmssd, model.getrMSSD()));
        tv_pnn50.setText(getString(R.string.pnn50, model.getpNN50()));
        SpannableStringBuilder tot_pwr = new SpannableStringBuilder(
                getString(R.string.tot_pwr, model.getTOT_PWR()));
        tv_tot_pwr.setText(tot_pwr.append(span));
        SpannableStringBuilder lf = new SpannableStringBuilder(
                getString(R.string.lf, model.getLF_PWR()));
        tv_lf.setText(lf.append(span));
        tv_lf_hf.setText(getString(R.string.lf_hf, model.getLF_HF()));
        SpannableStringBuilder vlf = new SpannableStringBuilder(
                getString(R.string.vlf, model.getVLF_PWR()));
        tv_vlf.setText(vlf.append(span));
        SpannableStringBuilder hf = new SpannableStringBuilder(
                getString(R.string.hf, model.getHF_PWR()));
        tv_hf.setText(hf.append(span));
        tv_ssd_index.setText(getString(R.string.ssd_index, model.getSDNNIDX()));
        SpannableStringBuilder ulf_pwr = new SpannableStringBuilder(
                getString(R.string.ulf_pwr, model.getULF_PWR()));
        tv_ulf_pwr.setText(ulf_pwr.append(span));
        tv_sdann.setText(getString(R.string.sdann, model.getSDANN()));
    }

    /**
     * Inflates the stub and sets up the list on the first call only. Each later call replaces only
     * the adapter's data.
     */
    private void inflateOSAView(List<SleepBreath> breaths) {
        if (vs_osa == null) {
            vs_osa = (ViewStub) findViewById(R.id.vs_osa);
            vs_osa.inflate();
        }
        if (rv_osa == null) {
            rv_osa = (RecyclerView) findViewById(R.id.rv_osa);
            rv_osa.setLayoutManager(new LinearLayoutManager(this));
            rv_osa.addItemDecoration(new ColorDividerDecoration(this,
                    0, (int) getResources().getDimension(
                    R.dimen.sleep_breath_grid_height),
                    getResources().getColor(R.color.grid_color1)));
        }
        if (sleepBreathAdapter == null) {
            sleepBreathAdapter = new SleepBreathAdapter(this);
            rv_osa.setAdapter(sleepBreathAdapter);
        }
        sleepBreathAdapter.setList(breaths);
    }

    /**
     * Reading the file and filtering run in WaveAsyncTask, off the UI thread. The task reference
     * is kept so onDestroy can cancel it.
     */
    private void showLocalWave(File data) {
        asyncTask = new WaveAsyncTask();
        asyncTask.execute(data);
    }

    /**
     * Downloads the raw ECG object, stores it through EcgFileUtil and filters it. On every
     * outcome, success, error or storage failure, the loading dialog opened by showWave is
     * dismissed.
     */
    private void showServerWave() {
        OssStorage ossStorage = new OssStorage(this);
        ossStorage.getData(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.e(TAG, "成功下载的原始数据");
                try {
                    InputStream inputStream = result.getObjectContent();
                    BufferedInputStream is = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream outPut = new ByteArrayOutputStream();
                    // The whole object is collected in memory in chunks of up to 10 KB until read
                    // returns -1. For this reason an OutOfMemoryError is caught on its own below.
                    byte[] buffer = new byte[1024 * 10];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        outPut.write(buffer, 0, len);
                    }
                    inputStream.close();
                    is.close();
                    final byte[] data1 = outPut.toByteArray();
                    Log.e(TAG, "读取原始数据" + data1.length);
                    //存储到文件
                    EcgFileUtil.saveEcgData(ecgId, data1);
                    LogUtil.logEvent(ReportDetailActivity.class, null, "showEcgData getData", "success and show wave");

                    // 算法过滤
                    Log.e(TAG, "开始算法过滤");
                    filterEcgData(data1);
                    outPut.close();
                } catch (OutOfMemoryError oom) {
                    Runtime.getRuntime().freeMemory();
                    oom.printStackTrace();
                    Log.e(TAG, "心电数据下载失败，无法显示波形回顾");
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } finally {
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                LogUtil.logEvent(ReportDetailActivity.class, null, "showEcgData getData", "fail");
                dismissLoadingDialog();
                Log.e(TAG, "心电数据下载失败，无法显示波形回顾 ");
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
            }
        });
    }

    /**
     * Returns the type followed by the current time in milliseconds, or only the time when the
     * type is null; "text" becomes "text" plus the millisecond digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * The sheet has one item, with tag 0. The click handler dismisses the sheet first, then opens
     * the share dialog only if the package named in the check is installed; otherwise it shows a
     * toast.
     */
    private void showBottomSheet() {

        QMUIBottomSheet mBottomSheet = new QMUIBottomSheet.BottomGridSheetBuilder(this)
                .addItem(R.drawable.umeng_socialize_wechat, getString(R.string.share_report_wx), 0, 0)
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomGridSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(final QMUIBottomSheet dialog, View itemView) {
                        dialog.dismiss();
                        int tag = (Integer) itemView.getTag();
                        if (tag == 0) {
                            if (ApkUtils.isPackageInstalled(getApplicationContext(), "com.tencent.mm")) {
                                showShareDialog();
                            } else {
                                Toast.makeText(ReportDetailActivity.this, R.string.wechat_not_install, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setButtonText(getString(R.string.cancel))
                .build();
        mBottomSheet.setTitle("分享报告");
        mBottomSheet.show();
    }

    /**
     * Offers five profile fields to share, all checked at the start. Both the check listener and
     * confirm rebuild reveal from the selected positions, and confirm then calls shareMiniProgram
     * before dismissing.
     */
    private void showShareDialog() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.name));
        list.add(getString(R.string.sex));
        list.add(getString(R.string.age));
        list.add(getString(R.string.pace_state));
        list.add(getString(R.string.past_medical_history));
        BottomListDialog.Builder builder = new BottomListDialog.Builder(ReportDetailActivity.this);
        builder.setTitle(R.string.share_title).addItemList(list).setCancelClickListener(R.string.cancel,
                new BottomListDialog.OnCancelClickListener() {
                    @Override
                    public void onClick(BottomListDialog dialog) {
                        dialog.dismiss();
                    }
                }).setConfirmClickListener(R.string.confirm, new BottomListDialog.OnConfirmClickListener() {
            @Override
            public void onClick(BottomListDialog dialog) {
                StringBuilder sb = new StringBuilder();
                List<Integer> selectResult = dialog.getSelectResult();
                for (Integer i : selectResult) {
                    sb.append(i);
                }
                reveal = sb.toString();
                Log.i(TAG, "分享：" + reveal);
                shareMiniProgram();
                dialog.dismiss();
            }
        }).setOnCheckChangeListener(new BottomListDialog.OnCheckChangeListener() {
            @Override
            public void onCheck(List<Integer> checkedList) {
                StringBuilder sb = new StringBuilder();
                for (Integer i : checkedList) {
                    sb.append(i);
                }
                reveal = sb.toString();
                Log.i(TAG, "选择分享：" + reveal);

            }
        }).checkAll(true);
        BottomListDialog dialog = builder.create();
        dialog.show();
    }

    private void shareMiniProgram() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            // Reloads the whole report. updateView registers this listener only when the score or
            // score description is missing.
            case R.id.tv_conclusion:
                requestData();
                break;
            case R.id.tv_extend:
                // isShown is also false when an ancestor is hidden, so the branch follows what is
                // on screen rather than only ll_detail's own flag.
                if (ll_detail.isShown()) {
                    ll_detail.setVisibility(View.GONE);
                    tv_extend.setText(R.string.expand_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.arrow_down), null);
                } else {
                    ll_detail.setVisibility(View.VISIBLE);
                    tv_extend.setText(R.string.close_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.arrow_up), null);
                }
                break;
            case R.id.iv_full:
                // Passes the id as a long under the key "EcgId", with a capital E, unlike the int
                // "ecgId" extra this screen reads.
                Intent intent2 = new Intent(this, WaveReviewActivity.class);
                intent2.putExtra("EcgId", ecgId);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    // 请求数据
    private void requestData() {
        // If the audit-state request fails, the screen shows a toast and closes, since every later
        // display step needs ecgDataModel. An empty body is only logged, and the views keep their
        // layout defaults.
        ecgDataService.getAuditState(ecgId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(final String errorMsg, Throwable throwable) {
                LogUtil.logEvent(ReportDetailActivity.class, null, "getAuditState", "fail");
                ToastUtils.show(ReportDetailActivity.this, getString(R.string.request_report_detail_fail));
                finish();
                Log.e(TAG, "获取报告列表失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if (!TextUtils.isEmpty(response.body.toString())) {
                    String body = response.body.toString();
                    Gson gson = new Gson();
                    ecgDataModel = gson.fromJson(body, EcgDataModel.class);
                    // Order matters here. updateView and showConclusion need the model, and the
                    // server label containers are cleared before getEvent refills them, so a
                    // repeated request from the conclusion text does not pile up old labels.
                    updateView();
                    showWave();
                    getHearRate();
                    serverAbnormalList.clear();
                    serverAbnormals.clear();
                    getEvent();//获取事件OSS文件
                    // OSA and HRV files are fetched only for VIP reports of type 1 or 3. Each
                    // fetch also checks funcCode for its own code.
                    if (ecgDataModel != null && ecgDataModel.vip && (ecgDataModel.type == 1 || ecgDataModel.type == 3)) {
                        getOSA();
                        getHRVFile();
                    }
                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
            }
        });
    }

    /**
     * Doctor-edited statistics come first. A body of exactly "[]" means there are none, and the
     * total statistics are requested instead. Either way, the first element of the returned JSON
     * array becomes serverEvent before showHeartRate runs.
     */
    private void getHearRate() {
        ecgDataService.getDoctorResult(ecgId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMsg, Throwable throwable) {
                Log.e(TAG, "getDoctorResult " + "fail" + errorMsg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.e(TAG, "getDoctorResult success var1======" + response.body.toString());
                if (response.body.toString().equals("[]")) {
                    ecgDataService.getTotalStatistic(ecgId, new ResultCallback<AsynClient.HttpResponse>() {
                        @Override
                        public void onFailure(String errorMsg, Throwable throwable) {
                            Log.e(TAG, "getTotalStatistic fail " + errorMsg);
                            showHeartRate();
                        }

                        @Override
                        public void onSuccess(AsynClient.HttpResponse response) {
                            try {
                                // Bodies shorter than 10 characters are treated as no data;
                                // serverEvent stays as it was and the rates fall back as described
                                // in showHeartRate.
                                if(response.body.toString().length()<10){
                                    showHeartRate();
                                }else {
                                    JSONArray jsonArray = new JSONArray(response.body.toString());
                                    JSONObject date = jsonArray.getJSONObject(0);
                                    String json = date.toString();
                                    Gson gson = new Gson();
                                    serverEvent = gson.fromJson(json, StatisticElement.class);
                                    Log.e(TAG, "serverEvent json " + json);
                                    Log.e(TAG, "getTotalStatistic nMeanHR=" + serverEvent.ListHR.nMeanHR + ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }finally {
                                showHeartRate();
                            }

                        }
                    });
                } else {
                    // If JSONException is thrown here, showHeartRate is skipped, so the rate
                    // fields keep their layout text.
                    try {
                        JSONArray jsonArray = new JSONArray(response.body.toString());
                        JSONObject date = jsonArray.getJSONObject(0);
                        String json = date.toString();
                        Gson gson = new Gson();
                        serverEvent = gson.fromJson(json, StatisticElement.class);
                        Log.e(TAG, "医生审核修改过的心率 nMeanHR=" + serverEvent.ListHR.nMeanHR + ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                        showHeartRate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Statuses 3 and 4 show only the server conclusion. Any other status tries, in order, the
     * server conclusion, the AI result and the local conclusion. When all of these are empty, the
     * conclusion stub is never inflated.
     */
    private void showConclusion() {
        String conclusion = "";
        if (ecgDataModel.status == 3 ||
                ecgDataModel.status == 4) {
            if (!TextUtils.isEmpty(ecgDataModel.conclusiony)) {
                conclusion = ecgDataModel.conclusiony;
                // 在状态为医生已审核情况下，服务器检测结论不为空，显示最新结论
                inflateConclusionView(conclusion);
                Log.i(TAG, "医生已审核，取服务器结论");
            }
        } else {
            if (!TextUtils.isEmpty(ecgDataModel.conclusiony)) {
                conclusion = ecgDataModel.conclusiony;
                inflateConclusionView(conclusion);
                Log.i(TAG, "医生未审核，取服务器结论");
            } else if (!TextUtils.isEmpty(ecgDataModel.aiResult)) {
                // 未审核确认报告，显示人工智能医生结论
                // 显示AI服务器的结论结果
                conclusion = ecgDataModel.aiResult;
                inflateConclusionView(conclusion);
                Log.i(TAG, "医生未审核，取AI服务器结论");
            } else if (!TextUtils.isEmpty(local_conclusion)) {
                conclusion = local_conclusion;
                inflateConclusionView(conclusion);
                Log.i(TAG, "医生未审核，取本地结论");
            }
        }
    }

    /**
     * Both paths end in showAbnormal, even when reading fails, so the abnormal grid reflects the
     * local labels at least. On the storage path a successful parse calls it once in parseEvent
     * and again in finally.
     */
    private void getEvent() {
        if (mIsUseOssEvent) {
            OssStorage ossStorage = new OssStorage(this);
            ossStorage.getEventOut(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    try {
                        InputStream inputStream = result.getObjectContent();
                        byte[] buffer = new byte[2048];
                        int len = 0;
                        StringBuilder stringBuilder = new StringBuilder();
                        // Each 2048-byte chunk is decoded to a String on its own and appended,
                        // until read returns 0 or less.
                        while ((len = inputStream.read(buffer)) > 0) {
                            String line = new String(buffer, 0, len);
                            stringBuilder.append(line);
                        }
                        inputStream.close();
                        String eventString = stringBuilder.toString();
                        Log.i(TAG, "getEventFile:" + eventString);
                        if (!TextUtils.isEmpty(eventString)) {
                            parseEvent(eventString);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Read result error " + e.getMessage());
                        LogUtil.logEvent(ReportDetailActivity.class, String.valueOf(ecgId), "", "Read Event error " + e.getMessage());
                    } finally {
                        showAbnormal();
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    String msg = serviceException != null ? serviceException.getMessage() : String.valueOf(clientExcepion);
                    Log.e(TAG, "request Event error " + msg);
                    LogUtil.logEvent(ReportDetailActivity.class, String.valueOf(ecgId), "", "Request Event error " + msg);
                    showAbnormal();
                }
            });
        } else {

            // The HTTP path maps event type n, for n from 1 to 34, to heart_abnormal[n - 1]; type
            // 5, for example, adds the label at index 4. Other types are kept as events but add no
            // label.
            ecgDataService.getEvent(ecgId, new ResultCallback<AsynClient.HttpResponse>() {
                @Override
                public void onFailure(String errorMsg, Throwable throwable) {
                    LogUtil.logEvent(ReportDetailActivity.class, null, "getAuditState getEvent", "fail");
                    Log.e(TAG, "获取服务器事件失败");
                    showAbnormal();
                    throwable.printStackTrace();
                }

                @Override
                public void onSuccess(AsynClient.HttpResponse resp) {
                    String eventString = resp.body.toString();
                    Log.e(TAG, "getEvent = " + eventString);
                    JsonParser parser = new JsonParser();
                    JsonArray jsonArray = parser.parse(eventString).getAsJsonArray();
                    Gson gson = new Gson();
                    String[] heartArray = getResources().getStringArray(R.array.heart_abnormal);
                    final List<EcgRecordEvent> events = new ArrayList<>();
                    for (JsonElement el : jsonArray) {
                        EcgRecordEvent event = gson.fromJson(el, EcgRecordEvent.class);
                        events.add(event);

                        if (event.getEventtype() == 1) {
                            serverAbnormalList.add(heartArray[0]);
                        } else if (event.getEventtype() == 2) {
                            serverAbnormalList.add(heartArray[1]);
                        } else if (event.getEventtype() == 3) {
                            serverAbnormalList.add(heartArray[2]);
                        } else if (event.getEventtype() == 4) {
                            serverAbnormalList.add(heartArray[3]);
                        } else if (event.getEventtype() == 5) {
                            serverAbnormalList.add(heartArray[4]);
                        } else if (event.getEventtype() == 6) {
                            serverAbnormalList.add(heartArray[5]);
                        } else if (event.getEventtype() == 7) {
                            serverAbnormalList.add(heartArray[6]);
                        } else if (event.getEventtype() == 8) {
                            serverAbnormalList.add(heartArray[7]);
                        } else if (event.getEventtype() == 9) {
                            serverAbnormalList.add(heartArray[8]);
                        } else if (event.getEventtype() == 10) {
                            serverAbnormalList.add(heartArray[9]);
                        } else if (event.getEventtype() == 11) {
                            serverAbnormalList.add(heartArray[10]);
                        } else if (event.getEventtype() == 12) {
                            serverAbnormalList.add(heartArray[11]);
                        } else if (event.getEventtype() == 13) {
                            serverAbnormalList.add(heartArray[12]);
                        } else if (event.getEventtype() == 14) {
                            serverAbnormalList.add(heartArray[13]);
                        } else if (event.getEventtype() == 15) {
                            serverAbnormalList.add(heartArray[14]);
                        } else if (event.getEventtype() == 16) {
                            serverAbnormalList.add(heartArray[15]);
                        } else if (event.getEventtype() == 17) {
                            serverAbnormalList.add(heartArray[16]);
                        } else if (event.getEventtype() == 18) {
                            serverAbnormalList.add(heartArray[17]);
                        } else if (event.getEventtype() == 19) {
                            serverAbnormalList.add(heartArray[18]);
                        } else if (event.getEventtype() == 20) {
                            serverAbnormalList.add(heartArray[19]);
                        } else if (event.getEventtype() == 21) {
                            serverAbnormalList.add(heartArray[20]);
                        } else if (event.getEventtype() == 22) {
                            serverAbnormalList.add(heartArray[21]);
                        } else if (event.getEventtype() == 23) {
                            serverAbnormalList.add(heartArray[22]);
                        } else if (event.getEventtype() == 24) {
                            serverAbnormalList.add(heartArray[23]);
                        } else if (event.getEventtype() == 25) {
                            serverAbnormalList.add(heartArray[24]);
                        } else if (event.getEventtype() == 26) {
                            serverAbnormalList.add(heartArray[25]);
                        } else if (event.getEventtype() == 27) {
                            serverAbnormalList.add(heartArray[26]);
                        } else if (event.getEventtype() == 28) {
                            serverAbnormalList.add(heartArray[27]);
                        } else if (event.getEventtype() == 29) {
                            serverAbnormalList.add(heartArray[28]);
                        } else if (event.getEventtype() == 30) {
                            serverAbnormalList.add(heartArray[29]);
                        } else if (event.getEventtype() == 31) {
                            serverAbnormalList.add(heartArray[30]);
                        } else if (event.getEventtype() == 32) {
                            serverAbnormalList.add(heartArray[31]);
                        } else if (event.getEventtype() == 33) {
                            serverAbnormalList.add(heartArray[32]);
                        } else if (event.getEventtype() == 34) {
                            serverAbnormalList.add(heartArray[33]);
                        }
                    }
                    // Saving and re-querying the database run on a new thread. The event list is
                    // then inflated on the UI thread only if the query returned at least one
                    // event.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Log.i(TAG, "保存事件到数据库" + events.size());
                            EcgEventOpe.insertEventList(events, ecgId);
                            Log.i(TAG, "保存事件结束");
                            ecgEventList = EcgEventOpe.queryPhysiologicalEvents(ecgId);
                            Log.i(TAG, "读取事件 " + ecgEventList.size());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ecgEventList != null && ecgEventList.size() > 0) {
                                        // 有事件，显示事件列表
                                        inflateEventListView();
                                    }
                                }
                            });
                        }
                    }.start();

                    // These labels are copied and displayed without waiting for the database
                    // thread; the abnormal grid and the event list update separately.
                    serverAbnormals.addAll(serverAbnormalList);
                    Log.i(TAG, "获取服务器异常成功 " + serverAbnormals);
                    showAbnormal();
                }
            });
        }

    }

    /**
     * Opens the loading dialog, which the download path or the local reading task dismisses. If
     * ecgData_<id> exists in the Cunw/test folder on external storage, the screen reads that file;
     * otherwise it downloads the data.
     */
    private void showWave() {
        showLoadingDialog();
        final String fileDir = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "Cunw" + File.separator + "test" + File.separator;
        File file = new File(fileDir + "ecgData_" + ecgId);
        boolean isExists = file.exists();
        // 读取本地是否有心率数据文件
        if (isExists) {
            //判断本地文件不存在，才会去服务器下载
            Log.d(TAG, "本地心率数据文件大小=" + file.length());
            showLocalWave(file);
        } else {
            Log.e(TAG, "ecgData_" + ecgId + "文件不存在,去服务器获取");
            showServerWave();
        }
    }

    /**
     * Only the first database row for the id is used. An empty or null abnormal string ends the
     * method early, after strEvent and local_conclusion are already set.
     */
    private void getLocalReport(final long reportId) {
        List<DBStatisticTotal> statisticTotals = StatisticTotalOpe.queryForRecordId(reportId);
        if (statisticTotals.size() > 0) {
            DBStatisticTotal statisticTotal = statisticTotals.get(0);
            Gson gson = new Gson();
            strEvent = gson.fromJson(statisticTotal.getTotalStatistic(), StatisticElement.class);
            local_conclusion = statisticTotal.getReportContent();
            if (statisticTotal != null) {
                Log.d(TAG, "本地报告数据" + statisticTotal.toString());
            }
            if (TextUtils.isEmpty(abnormalText = statisticTotal.getAbnormal())) {
                return;
            }
            // The abnormal string is expected to be in bracketed form. For "[A, B]" the outer
            // characters are dropped and the rest is split on ", ", giving A and B. A string of
            // two characters or fewer, such as "[]", adds nothing.
            if (abnormalText.length() > 2) {
                String abnormal_str = abnormalText.substring(1, abnormalText.length() - 1);
                String sp = ", ";
                localAbnormalsArray = abnormal_str.split(sp);
                localAbnormalList.addAll(Arrays.asList(localAbnormalsArray));
            }
        }
    }

    /**
     * Requests the HRV file only when funcCode contains "AHRV". A read error or a failed request
     * is only logged, and the HRV stub stays hidden.
     */
    private void getHRVFile() {
        if (!TextUtils.isEmpty(ecgDataModel.funcCode)) {
            if (ecgDataModel.funcCode.contains("AHRV")) {
                OssStorage ossStorage = new OssStorage(this);
                ossStorage.getHrvOut(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        try {
                            InputStream inputStream = result.getObjectContent();
                            byte[] buffer = new byte[2048];
                            int len = 0;
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((len = inputStream.read(buffer)) > 0) {
                                String line = new String(buffer, 0, len);
                                stringBuilder.append(line);
                            }
                            inputStream.close();
                            String str = stringBuilder.toString();
                            Log.i(TAG, "HRV:" + str);
                            if (!TextUtils.isEmpty(str)) {
                                parseHRV(str);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Read result error " + e.getMessage());
                            LogUtil.logEvent(ReportDetailActivity.class, String.valueOf(ecgId), "", "Read HRV error " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        String msg = serviceException != null ? serviceException.getMessage() : String.valueOf(clientExcepion);
                        Log.e(TAG, "request OSA error " + msg);
                        LogUtil.logEvent(ReportDetailActivity.class, String.valueOf(ecgId), "", "Request HRV error " + msg);
                    }
                });
            }
        }
    }

    /**
     * Parsing runs on the calling thread, and only the view work is posted to the UI thread. A
     * null model leaves the HRV section uninflated.
     */
    private void parseHRV(final String hrvString) {
        final HRVModel model = EcgFileParser.parseHrv(hrvString);
        if (model == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inflateHRVView(model);
            }
        });
    }

    /**
     * Requests the OSA file only when funcCode contains "AOSA". Failures are only logged, so the
     * OSA section and label never appear.
     */
    private void getOSA() {
        if (!TextUtils.isEmpty(ecgDataModel.funcCode)) {
            if (ecgDataModel.funcCode.contains("AOSA")) {
                OssStorage ossStorage = new OssStorage(this);
                ossStorage.getOsaOut(ecgId, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        try {
                            InputStream inputStream = result.getObjectContent();
                            byte[] buffer = new byte[2048];
                            int len = 0;
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((len = inputStream.read(buffer)) > 0) {
                                String line = new String(buffer, 0, len);
                                stringBuilder.append(line);
                            }
                            inputStream.close();
                            String str = stringBuilder.toString();
                            Log.i(TAG, "OSA:" + str);
                            if (!TextUtils.isEmpty(str)) {
                                parseOSA(str);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Read result error " + e.getMessage());
                            LogUtil.logEvent(ReportDetailActivity.class, String.valueOf(ecgId), "", "Read OSA error " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        String msg = serviceException != null ? serviceException.getMessage() : String.valueOf(clientExcepion);
                        Log.e(TAG, "request OSA error " + msg);
                        LogUtil.logEvent(ReportDetailActivity.class, String.valueOf(ecgId), "", "Request OSA error " + msg);
                    }
                });
            }
        }
    }

    /**
     * Begin and end positions are second offsets from the recording start, paired by index, so
     * endPos needs at least as many entries as beginPos. For example, begin 120 and end 150 give
     * times start+120 s and start+150 s, a duration of 30000 ms, and formatDuration(30).
     */
    private void parseOSA(String osaString) {
        OSAModel model = EcgFileParser.parseOsa(osaString);
        if (model == null) {
            return;
        }
        List<Integer> beginPosList = model.getBeginPos();
        List<Integer> endPosList = model.getEndPos();
        final List<SleepBreath> breaths = new ArrayList<>();
        if (beginPosList != null && beginPosList.size() > 0) {
            for (int i = 0; i < beginPosList.size(); i++) {
                SleepBreath breath = new SleepBreath();
                long beginTime = DateUtils.toMillis(ecgDataModel.timebegin) + beginPosList.get(i) * 1000;
                long endTime = DateUtils.toMillis(ecgDataModel.timebegin) + endPosList.get(i) * 1000;
                long duration = endTime - beginTime;
                Log.i(TAG, "duration " + duration);
                String durationStr = DateUtils.formatDuration(duration / 1000);
                String startTimeStr = DateUtils.formatTime(beginTime);
                String endTimeStr = DateUtils.formatTime(endTime);
                breath.setEcgId((int) ecgId);
                breath.setBeginTime(startTimeStr);
                breath.setEndTime(endTimeStr);
                breath.setDuration(durationStr);
                breaths.add(breath);
                Log.i(TAG, "Breath " + breath.toString());
            }
            // On the UI thread the OSA label is added to both label lists if absent, and the
            // existing adapter, if any, is notified. showAbnormal is not called here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (breaths.size() > 0) {
                        inflateOSAView(breaths);
                        String osaName = getResources().getString(R.string.obstructive_sleep_apnea);
                        if (!localAbnormalList.contains(osaName)) {
                            localAbnormalList.add(osaName);
                        }
                        if (!serverAbnormals.contains(osaName)) {
                            serverAbnormals.add(osaName);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }


    /**
     * Does nothing when the parser returns null or an empty list. Otherwise it maps types 1 to 34
     * to heart_abnormal[type - 1] and skips other types; for example, type 34 uses index 33.
     */
    private void parseEvent(String xmlFileString) {
        final List<EcgRecordEvent> eventModel = EcgFileParser.parseEcgEvents(xmlFileString);
        if (eventModel != null && eventModel.size() >= 1) {

            String[] heartArray = getResources().getStringArray(R.array.heart_abnormal);

            for (EcgRecordEvent event : eventModel) {
                int type = event.getEventtype();
                if (type >= 1 && type <= 34) {
                    serverAbnormalList.add(heartArray[type - 1]);
                }
            }
            // The events are saved and re-read on a separate thread. The event list view is
            // inflated on the UI thread only when the database returns at least one event.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Log.i(TAG, "保存事件到数据库" + eventModel.size());
                    EcgEventOpe.insertEventList(eventModel, ecgId);
                    Log.i(TAG, "保存事件结束");
                    ecgEventList = EcgEventOpe.queryPhysiologicalEvents(ecgId);
                    Log.i(TAG, "读取事件 " + ecgEventList.size());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ecgEventList != null && ecgEventList.size() > 0) {
                                // 有事件，显示事件列表
                                inflateEventListView();
                            }
                        }
                    });
                }
            }.start();

            serverAbnormals.addAll(serverAbnormalList);
            showAbnormal();
        }


    }

    /**
     * Statuses 3 and 4 show server labels, or hide the grid when there are none. Any other status
     * shows local labels when present, otherwise server labels, and otherwise leaves the grid as
     * it is.
     */
    private void showAbnormal() {

        if (ecgDataModel.status == 3 ||
                ecgDataModel.status == 4) {
            // 已审核或待审核，显示服务器异常事件
            if (serverAbnormals != null && serverAbnormals.size() > 0) {
                Log.i(TAG, "医生已审核，使用服务器异常事件 size=" + serverAbnormalList.size());
                inflateAbnormalView(serverAbnormals);
            } else {
                //审核完成,并且没有异常事件，隐藏事件view
                hideAbnormal();
            }
        } else {
            // 未审核确认报告，事件显示本地事件
            if (localAbnormalList != null && localAbnormalList.size() > 0) {
                Log.i(TAG, "医生未审核，使用本地异常事件 size=" + localAbnormalList.size());
                inflateAbnormalView(localAbnormalList);
            } else if (serverAbnormalList != null && serverAbnormalList.size() > 0) {
                Log.i(TAG, "医生未审核，且本地没有数据,取服务器异常事件 size=" + serverAbnormalList.size());
                inflateAbnormalView(serverAbnormals);
            }
        }
    }

    /**
     * Sets vs_abnormal to null after hiding it, so a later inflateAbnormalView looks the stub up
     * again and a new adapter is created.
     */
    private void hideAbnormal() {
        if (adapter != null) {
            adapter = null;
        }
        if (vs_abnormal != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vs_abnormal != null) {
                        vs_abnormal.setVisibility(View.GONE);
                        vs_abnormal = null;
                    }
                }
            });
        }
    }

    /**
     * Each rate starts as "--". With serverEvent set, each field takes the server statistic when
     * it is positive, otherwise the model's value when it is non-null and positive. For statuses
     * other than 3 and 4, local statistics then replace all three, so a local mean of 0 shows "--"
     * even if the server reports 72.
     */
    private void showHeartRate() {
        String av_heart_rate = "--";
        String max_heart_rate = "--";
        String min_heart_rate = "--";

        //从服务器获取到的取值
        if (serverEvent != null) {
            if (serverEvent.ListHR.nMeanHR > 0) {
                av_heart_rate = String.valueOf(serverEvent.ListHR.nMeanHR);
            } else if (ecgDataModel.avgheartrate != null && ecgDataModel.avgheartrate > 0) {
                av_heart_rate = String.valueOf(ecgDataModel.avgheartrate);
            }

            if (serverEvent.ListHR.nMaxHR > 0) {
                max_heart_rate = String.valueOf(serverEvent.ListHR.nMaxHR);
            } else if (ecgDataModel.maxheartrate != null && ecgDataModel.maxheartrate > 0) {
                max_heart_rate = String.valueOf(ecgDataModel.maxheartrate);
            }

            if (serverEvent.ListHR.nMinHR > 0) {
                min_heart_rate = String.valueOf(serverEvent.ListHR.nMinHR);
            } else if (ecgDataModel.minheartrate != null && ecgDataModel.minheartrate > 0) {
                min_heart_rate = String.valueOf(ecgDataModel.minheartrate);
            }
        }
        if (ecgDataModel.status == 3 || ecgDataModel.status == 4) {
            Log.i(TAG, "医生已审核，取服务器心率" + "avgheartrate=" + av_heart_rate + ",max_heartRate=" + max_heart_rate + ",min_heartRate=" + min_heart_rate);
        } else {
            //从本地获取值
            if (strEvent != null && strEvent.ListHR != null) {
                if (strEvent.ListHR.nMeanHR > 0) {
                    av_heart_rate = String.valueOf(strEvent.ListHR.nMeanHR);
                } else {
                    av_heart_rate = "--";
                }

                if (strEvent.ListHR.nMaxHR > 0) {
                    max_heart_rate = String.valueOf(strEvent.ListHR.nMaxHR);
                } else {
                    max_heart_rate = "--";
                }

                if (strEvent.ListHR.nMinHR > 0) {
                    min_heart_rate = String.valueOf(strEvent.ListHR.nMinHR);
                } else {
                    min_heart_rate = "--";
                }
                Log.i(TAG, "医生未审核，取本地心率" + "avgheartrate=" + av_heart_rate + ",max_heartRate=" + max_heart_rate + ",min_heartRate=" + min_heart_rate);
            } else {
                Log.i(TAG, "医生未审核，取服务器心率" + "avgheartrate=" + av_heart_rate + ",max_heartRate=" + max_heart_rate + ",min_heartRate=" + min_heart_rate);
            }
        }

        Log.i(TAG, "avgheartrate=" + av_heart_rate + ",max_heartRate=" + max_heart_rate + ",min_heartRate=" + min_heart_rate);
        tv_av_heart_rate.setText(av_heart_rate);
        tv_max_heart_rate.setText(max_heart_rate);
        tv_min_heart_rate.setText(min_heart_rate);
    }

    private void updateView() {

        String timeBegin = ecgDataModel.timebegin;
        String timeEnd = ecgDataModel.timeend;
        tv_score.setTextColor(getResources().getColor(R.color.score_red));
        // A zero score or an empty description shows the prompt text and makes the conclusion
        // clickable to retry. The blue span covers characters 13 to 14 of score_des, so that
        // string must have at least 15 characters.
        if (ecgDataModel.score / 1.0f == 0 || TextUtils.isEmpty(ecgDataModel.scoreDesc)) {
            String strStatus = getString(R.string.score_des);
            SpannableStringBuilder scoreStatus = new SpannableStringBuilder(strStatus);
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.score_blue));
            scoreStatus.setSpan(blueSpan, 13, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_conclusion.setText(scoreStatus);
            tv_conclusion.setOnClickListener(this);
            refresh_hint_msg.setVisibility(View.VISIBLE);
        } else {
            cv.setText(ecgDataModel.score);
            // Scores above 85 are blue, 71 to 85 are green and the rest are red; 80, for example,
            // is green. The level text is set only for positive scores.
            if (ecgDataModel.score > 85) {
                tv_score.setTextColor(getResources().getColor(R.color.score_blue));
            } else if (ecgDataModel.score > 70) {
                tv_score.setTextColor(getResources().getColor(R.color.score_green));
            } else {
                tv_score.setTextColor(getResources().getColor(R.color.score_red));
            }

            if (ecgDataModel.score > 0) {
                tv_score.setText(String.valueOf(ecgDataModel.level));
            }
            tv_conclusion.setText(ecgDataModel.scoreDesc);
            tv_conclusion.setOnClickListener(null);
            refresh_hint_msg.setVisibility(View.GONE);
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateBegin = null;
        Date dateEnd = null;
        // A ParseException skips the time fields, the record id and showConclusion, leaving their
        // layout text.
        try {
            dateBegin = df.parse(timeBegin);
            if (timeEnd != null) {
                dateEnd = df.parse(timeEnd);
            }
            long startTime = dateBegin.getTime();
            String timeStr;
            // Type 2 always shows 30 seconds. Other types use end minus start in seconds, so
            // 10:00:00 to 10:05:30 gives 330. A missing end falls back to 30 seconds.
            if (ecgDataModel.type == 2) {
                DateUtils.formatDateTime(startTime + 30 * 1000);
                timeStr = DateUtils.formatSeconds(30);
            } else {
                if (dateEnd != null) {
                    DateUtils.formatDateTime(dateEnd.getTime());
                    long endTime = dateEnd.getTime();
                    long time = endTime - startTime;
                    timeStr = DateUtils.formatSeconds(time / 1000);
                } else {
                    DateUtils.formatDateTime(startTime + 30 * 1000);
                    timeStr = DateUtils.formatSeconds(30);
                }
            }
            tv_total_time.setText(getString(R.string.measure_total_time) + timeStr);
            tv_period.setText(timeBegin + getString(R.string.measure_period) + (timeEnd != null ? timeEnd : "--"));
            tv_record_id.setText(getString(R.string.report_id, String.valueOf(ecgDataModel.id)));
            showConclusion();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates and shows a new dialog and replaces the previous reference, so only the
     * newest dialog can be dismissed through this field.
     */
    private void showLoadingDialog() {
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.data_logining))
                .create();
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 算法处理心电数据
     *
     * @param data 原始心电数据
     */
    private void filterEcgData(byte[] data) {
        // A missing user or a null pacemaker flag counts as false. The flag is passed both to the
        // Ecg instance and to the static filter.
        boolean isPaceMaker = false;
        if (userModel != null && userModel.isPaceMaker != null) {
            isPaceMaker = userModel.isPaceMaker;
        }
        // 心率上下限
        short tacMinHr = (short) BaseApplication.getInstance().getHeartRateMax();
        short brdMaxHr = (short) BaseApplication.getInstance().getHeartRateMin();
        if (tacMinHr <= 0) {
            tacMinHr = 110;    // 心动过速心率阈值TAC
        }
        if (brdMaxHr <= 0) {
            brdMaxHr = 60;  // 心动过缓心率阈值BRD
        }
        ecg = new Ecg((short) 125, 4.8828f, (short) 1, isPaceMaker,
                (short) 50, 0.5f, (byte) 0, new java.util.Date()
                .getTime(), false, null);
        // The event settings are assembled before they are applied. Each threshold object sets a
        // minimum count, and the irregularity object also sets a minimum RR difference.
        EcgParameters.StrSinusEventSetting val = new EcgParameters.StrSinusEventSetting();
        // 心动过速阈值设置
        EcgParameters.StrTH_TAC tac = new EcgParameters.StrTH_TAC();
        tac.nMinHR = tacMinHr;
        Log.d(TAG, "tac.nMinHR=" + tac.nMinHR);
        tac.nMinNum = 5;
        // 心动过缓阈值设置
        EcgParameters.StrTH_BRD brd = new EcgParameters.StrTH_BRD();
        brd.nMaxHR = brdMaxHr;
        Log.d(TAG, "brd.nMaxHR=" + brd.nMaxHR);
        brd.nMinNum = 5;
        //早搏阈值设置
        EcgParameters.StrTH_IREG iReg = new EcgParameters.StrTH_IREG();
        iReg.nMinDRR = 100;
        iReg.nMinNum = 6;
        val.TH_TAC = tac;
        val.TH_BRD = brd;
        val.TH_IREG = iReg;
        val.nFs = 125;
        ecg.setSinusEventPara(val);
        ecg.setACF0((short) 50);   //工频干扰设置

        // Runs on whichever thread called this method, the file task or the download callback. The
        // filtered bytes are stored on the application object, which onDestroy clears, and the
        // wave view receives the report model.
        byte[] updatedSrc = Ecg.filter(data, (short) 125, (short) 50,
                (byte) (isPaceMaker ? 1 : 0));
        Log.i(TAG, "算法过滤结束" + updatedSrc.length);

        BaseApplication.getInstance().setEcgSources(updatedSrc);
        review_wave.setData(ecgDataModel);
    }

    /**
     * Clears the shared filtered ECG bytes and cancels a local read that is still running, with
     * interruption allowed, after the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().setEcgSources(null);
        if (review_wave != null) {
            review_wave = null;
        }
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        Log.i(TAG, "onDestroy");
    }

    /**
     * Posts the toast to the UI thread, so the background file task and the storage callbacks can
     * call this method.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ReportDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does its work in doInBackground and has no onPostExecute. Showing results and dismissing the
     * dialog go through filterEcgData and the helpers, and any exception produces a toast.
     */
    class WaveAsyncTask extends AsyncTask<File, Integer, Integer> {

        @Override
        protected Integer doInBackground(File... file) {
            try {
                File ecgData = file[0];
                Log.d(TAG, "开始读取本地数据" + ecgData.getAbsolutePath());
                FileInputStream stream = new FileInputStream(ecgData);
                // The buffer size comes from available() and is filled by a single read call, so
                // the bytes filtered are the ones returned by that call.
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                Log.i(TAG, "读取本地波形数据大小=" + size);
                stream.close();
                Log.d(TAG, "成功读取本地数据,开始算法过滤");
                filterEcgData(buffer);
            } catch (Exception e) {
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
                Log.e(TAG, "读取本地原始数据异常" + e.getMessage());
            } finally {
                dismissLoadingDialog();
            }
            return null;
        }
    }
}
