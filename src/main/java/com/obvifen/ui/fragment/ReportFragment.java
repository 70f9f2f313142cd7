/*
 * Shows the account's ECG reports in a paged list with pull-to-refresh and load-more, and opens a
 * report's detail screen when one is tapped. Every load goes through getReport: it checks
 * connectivity, asks UserService for one page at an offset, parses the JSON array into
 * EcgDataModel objects, merges them into reportModels while reportSet filters repeats, then sorts
 * the list and hands it to the adapter. startOffset is shared by the resume, refresh and load-more
 * paths. It is reset to 0 before a first-page request and advanced only after a page returns
 * items. A ValueHolder event on the main thread removes a report by id from both collections.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.data.ValueHolder;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.NetworkUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportFragment extends BaseFragment implements UserReportAdapter.DetailReportListener {

    public static final String TAG = "ReportFragment";
    private View mView;
    private RecyclerView rv_report;
    /**
     * reportModels is the list given to the adapter, and reportSet records which models are
     * already in it. Matching relies on EcgDataModel's equals and hashCode.
     */
    private List<EcgDataModel> reportModels = new ArrayList<>();

    private LinearLayoutManager linearLayoutManager;
    private MainActivity activity;

    private UserReportAdapter adapter;
    private RefreshLayout refreshLayout;
    /**
     * Offset of the next page to request; limit is the page size. Example: a first page at offset
     * 0 with limit 10 that returns items sets startOffset to 10, so the next load-more asks for
     * offset 10.
     */
    private int startOffset = 0;
    private int limit = 10;
    /**
     * FLAG_NONE requests leave the RefreshLayout indicators alone, while FLAG_LOADMORE and
     * FLAG_REFLESH close the footer or the header when the request ends.
     */
    public static final int FLAG_NONE = 0, FLAG_LOADMORE = 1,FLAG_REFLESH=2;

    private HashSet<EcgDataModel> reportSet = new HashSet<EcgDataModel>();

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // The view is not attached here; the fragment returns it for the framework to attach.
        mView = inflater.inflate(R.layout.fragment_report, container,false);
        rv_report = (RecyclerView) mView.findViewById(R.id.rv_report);
        linearLayoutManager = new LinearLayoutManager(getContext());
        rv_report.setLayoutManager(linearLayoutManager);
        rv_report.addItemDecoration(new ColorDividerDecoration(getActivity(), 0, (int) getResources().getDimension(R.dimen.report_list_item_mt),
                getResources().getColor(R.color.common_bg_color)));

        adapter = new UserReportAdapter(getActivity(), this);
        rv_report.setAdapter(adapter);

        // initEvent installs listeners on refreshLayout and adapter, so it needs initView to have
        // run first.
        refreshLayout = (RefreshLayout) mView.findViewById(R.id.refreshLayout);

        return mView;
    }

    /**
     * Restarts from the first page without touching any indicator. It runs on every resume and
     * merges into the items already held.
     */
    private void initData() {
        startOffset = 0;
        getReport(startOffset, limit, FLAG_NONE);
    }

    private void getReport(final int offset, final int limit, final int flag) {
        boolean netWorkAvailable = NetworkUtils.isNetworkConnected();
        // When offline no request is sent. The indicator matching the flag closes after 2000 ms as
        // a failure.
        if (!netWorkAvailable) {
            Toast.makeText(getActivity(), this.getActivity().getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            if(flag==FLAG_LOADMORE){
                refreshLayout.finishLoadMore(2000,false,false);//传入false表示加载失败
            } else if (flag == FLAG_REFLESH) {
                refreshLayout.finishRefresh(2000, false, false);//传入false表示刷新失败
            }
            return;
        }

        Log.i(TAG, "Begin Request offset=" + offset + ",limit=" + limit);
        String deviceId = DeviceUtils.getAccountId(BaseApplication.getInstance());
        UserService userService = new UserService(BaseApplication.getInstance());

        userService.getReportList(deviceId, "", offset, limit, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                // An empty body counts as a failed load for the indicators and leaves the list
                // untouched.
                if (!TextUtils.isEmpty(httpResponse.body.toString())) {
                    Log.i(TAG, " Request offset=" + offset + ",limit=" + limit + " success");
                    JsonArray reportArray = new JsonParser().parse(httpResponse.body.toString()).getAsJsonArray();
                    // startOffset advances only on a non-empty page, so after an empty page the
                    // next load-more asks for the same offset again.
                    if (reportArray != null && reportArray.size() > 0) {
                        startOffset = offset + limit;
                        Log.i(TAG, "after Request startOffset=" + startOffset);

                        Gson gson = new Gson();
                        // Pull-to-refresh replaces both collections, so the list holds only the
                        // new first page. FLAG_NONE loads merge into the existing items instead.
                        if(flag==FLAG_REFLESH){
                            reportModels=new ArrayList<>();
                            reportSet=new HashSet<>();
                        }
                        for (JsonElement jsonModel : reportArray) {
                            EcgDataModel model = gson.fromJson(jsonModel, EcgDataModel.class);
                            // Models without a timeend are skipped.
                            if (model != null&&!TextUtils.isEmpty(model.timeend)) {
                                // add returns false when an equal model is already in the set. The
                                // list entry at that model's position is then overwritten with the
                                // newer copy, so the list never holds duplicates.
                                if(reportSet.add(model)){
                                    reportModels.add(model);
                                }else{
                                    int index=reportModels.indexOf(model);
                                    reportModels.set(index,model);
                                }
                            }
                        }
                    }

                    // Sorting uses EcgDataModel's natural ordering. It also runs after an empty
                    // page, so the adapter is refreshed either way.
                    Collections.sort(reportModels);
                    adapter.setReportList(reportModels);

                    if(flag == FLAG_LOADMORE){
                        refreshLayout.finishLoadMore(true);//传入false表示加载失败
                    } else if (flag == FLAG_REFLESH) {
                        refreshLayout.finishRefresh(true);//传入false表示刷新失败
                    }
                } else {
                    Log.e(TAG, "获取报告列表为空");
                    if(flag == FLAG_LOADMORE){
                        refreshLayout.finishLoadMore(false);
                    } else if (flag == FLAG_REFLESH) {
                        refreshLayout.finishRefresh(false);
                    }
                }
            }

            @Override
            public void onFailure(String errorEvent, Throwable t) {
                Log.e(TAG, "获取报告列表失败");
                t.printStackTrace();
                // Null is passed to the adapter, but reportModels and reportSet keep their
                // contents. The next successful load or delete event hands the full list back.
                adapter.setReportList(null);
                if(flag == FLAG_LOADMORE){
                    refreshLayout.finishLoadMore(false);//传入false表示加载失败
                } else if (flag == FLAG_REFLESH) {
                    refreshLayout.finishRefresh(false);//传入false表示刷新失败
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {

    }

    @Override
    public void initEvent() {

        // A refresh requested by the adapter reloads page 0 with FLAG_NONE, because no
        // RefreshLayout gesture is pending to be closed.
        adapter.setOnRefreshListener(new UserReportAdapter.RefreshListener() {
            @Override
            public void onRefresh() {
                startOffset = 0;
                Log.i(TAG, "Refresh startOffset=" + startOffset);
                getReport(startOffset, limit,FLAG_NONE);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-down restarts at page 0 with FLAG_REFLESH, so the held list is replaced and
                // the header is closed.
                startOffset = 0;
                Log.i(TAG, "OnRefresh startOffset=" + startOffset);
                getReport(startOffset, limit, FLAG_REFLESH);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more does not reset the offset; it continues from the last page that
                // returned items.
                Log.i(TAG, "OnLoadMore startOffset=" + startOffset);
                getReport(startOffset, limit, FLAG_LOADMORE);
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check keeps repeated resumes from registering twice. Unregistering happens in
        // onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        activity = (MainActivity) getActivity();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(ValueHolder event) {
        Log.i(TAG, "DelReportEvent " + event.getValue());
        // The event value is compared with each model's id. The first match is removed from both
        // collections, and the loop stops right after the removal. The adapter is refreshed even
        // when nothing matched.
        for (EcgDataModel model : reportModels) {
            if (model.id.intValue() == event.getValue()) {
                reportModels.remove(model);
                reportSet.remove(model);
                break;
            }
        }
        adapter.setReportList(reportModels);
    }

    @Override
    public void onClick(EcgDataModel model) {
        Intent intent = new Intent(getActivity(), ReportDetailActivity.class);

        // The report id travels to the detail screen under the "ecgId" extra.
        intent.putExtra("ecgId", model.id);
        startActivity(intent);
    }
}
