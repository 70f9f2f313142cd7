/*
 * Replays a stored ECG recording in a full-screen landscape view, for the record id passed in the
 * "EcgId" intent extra. When the id is positive, the data is fetched through EcgDataService,
 * parsed from JSON with Gson into an EcgDataModel and handed to ReviewWaveView. Separately, the
 * record's events are read from the local database, trimmed to one per event name and shown in a
 * popup list under tv_event. Picking an item makes the wave view select that event type and
 * relabels the previous/next controls. Clearing the pick reverts the labels to page wording. The
 * play, pause and replay icons are toggled so only the one matching the playback state shows.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.adapter.EventsAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ReviewWaveView;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WaveReviewActivity extends BaseActivity implements View.OnClickListener {
    String TAG = "WaveReviewActivity";
    private ReviewWaveView reviewWaveView;
    private ImageView iv_play, iv_pause, iv_back, iv_replay;
    private RecyclerView rv_events;
    private RelativeLayout rl_tool;
    private LinearLayout ll_ecg;
    private TextView tv_event;
    private TextView tv_pre;
    private TextView tv_next;
    private UserModel userModel;
    private final boolean[] isfinished = {false};
    private int min_num = 0;

    private long ecgId;
    private EcgDataModel ecgDataModel;
    private EventsAdapter eventsAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * One event per distinct display name. queryEvents fills it in onCreate before initPoP hands
     * it to the adapter, so the popup list starts filled.
     */
    private List<EcgEvent> events = new ArrayList<>();

    /**
     * Created once in initPoP. Opened and closed by tapping tv_event, and dismissed in onDestroy
     * if still showing.
     */
    private PopupWindow pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, otherwise Android throws, so
        // this has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_review);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        reviewWaveView = (ReviewWaveView) findViewById(R.id.waveView);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_pause = (ImageView) findViewById(R.id.iv_pause);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_events = (RecyclerView) findViewById(R.id.rv_events);
        rl_tool = (RelativeLayout) findViewById(R.id.rl_tool);
        tv_event = (TextView) findViewById(R.id.tv_event);
        tv_pre = (TextView) findViewById(R.id.tv_pre);
        tv_next = (TextView) findViewById(R.id.tv_next);
        iv_replay = (ImageView) findViewById(R.id.iv_replay);
        linearLayoutManager = new LinearLayoutManager(this);


        userModel = BaseApplication.getInstance().getUserModel();
        Intent intent = getIntent();
        // Falls back to -1 when the extra is absent, which the check below treats as no record.
        ecgId = intent.getLongExtra("EcgId", -1);
        Log.d(TAG, "onCreate ecgId=" + ecgId);

        // Only a positive id triggers the network fetch; with 0 or -1 the wave view never receives
        // data.
        if (ecgId > 0) {
            getEcgData();
        }

        iv_back.setOnClickListener(this);
        tv_pre.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        iv_pause.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        tv_event.setOnClickListener(this);
        iv_replay.setOnClickListener(this);

        // This must run after tv_event is bound, because it may hide it when no events exist. It
        // also runs before initPoP, so the adapter receives the filled list.
        queryEvents(ecgId);

        reviewWaveView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        // Reaching either end of the data shows the same "no more" toast.
        reviewWaveView.setLimitListener(new ReviewWaveView.OnLimitListener() {
            @Override
            public void onEndLimit() {
                ToastUtils.showLong(WaveReviewActivity.this, getString(R.string.no_more));
            }

            @Override
            public void onStartLimit() {
                ToastUtils.showLong(WaveReviewActivity.this, getString(R.string.no_more));
            }
        });
        reviewWaveView.setOnPlayListener(new ReviewWaveView.OnPlayListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onPlayFinish() {
                // Posted with runOnUiThread so the icon changes run on the main thread whichever
                // thread the view calls back from.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.showLong(WaveReviewActivity.this, getString(R.string.no_more));
                        // When playback ends, only the replay icon stays visible, and the view is
                        // paused so it stops advancing.
                        iv_play.setVisibility(View.GONE);
                        iv_pause.setVisibility(View.GONE);
                        iv_replay.setVisibility(View.VISIBLE);
                        reviewWaveView.pause();


                    }
                });
            }
        });
        reviewWaveView.setOnEventChangeListener(new ReviewWaveView.OnEventChangeListener() {

            @Override
            public void onEventChangeBegin() {
                ToastUtils.showLong(WaveReviewActivity.this, getString(R.string.no_more));
            }

            @Override
            public void onEventChangeEnd() {
                ToastUtils.showLong(WaveReviewActivity.this, getString(R.string.no_more));
            }
        });

        // Built last because its item listener uses tv_event, tv_pre, tv_next and reviewWaveView,
        // which are all bound above.
        initPoP();
    }


    /**
     * Requests the record from the server and feeds the parsed model to the wave view. A failed
     * request shows a toast and closes the screen.
     */
    private void getEcgData() {
        EcgDataService ecgDataService = new EcgDataService(this);
        ecgDataService.getAuditState(ecgId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String s, Throwable throwable) {
                LogUtil.logEvent(ReportDetailActivity.class, null, "getAuditState", "fail");
                ToastUtils.show(WaveReviewActivity.this, getString(R.string.request_report_detail_fail));
                finish();
                Log.e(TAG, "获取报告列表失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                // The body is converted to a string before the check; an empty string only logs an
                // error and leaves the view without data.
                if (!TextUtils.isEmpty(httpResponse.body.toString())) {
                    String body = httpResponse.body.toString();
                    Gson gson = new Gson();
                    ecgDataModel = gson.fromJson(body, EcgDataModel.class);
                    reviewWaveView.setData(ecgDataModel);

                } else Log.e(TAG, "获取报告列表为空");

            }
        });
    }

    /**
     * Sets the tv_event arrow drawable and then opens the popup under it.
     */
    private void showEventList() {
        tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.wave_pull_dow), null);
        showPopupWindow();

    }

    /**
     * Resets the arrow before dismissing; the dismiss listener sets the same drawable again.
     */
    private void hidEventList() {
        tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.wave_pull_up), null);
        pw.dismiss();
    }

    /**
     * Builds the popup list once: an inflated layout, its RecyclerView with the shared layout
     * manager and a divider, and the adapter bound to events.
     */
    private void initPoP() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        // This is the RecyclerView inside the popup layout, not the one bound in onCreate.
        RecyclerView rv_events = (RecyclerView) contentView.findViewById(R.id.rv_events);
        rv_events.setLayoutManager(linearLayoutManager);
        rv_events.addItemDecoration(new ColorDividerDecoration(this, LinearLayoutManager.HORIZONTAL, 1,
                getResources().getColor(R.color.result_view)));
        eventsAdapter = new EventsAdapter();
        rv_events.setAdapter(eventsAdapter);
        eventsAdapter.setAbnormalList(events);
        //内容，宽度，高度
        pw = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //触摸属性
        pw.setTouchable(true);
        // Taps outside are not set to dismiss the popup, so tv_event is what closes it.
        pw.setOutsideTouchable(false);
        //动画
        pw.setAnimationStyle(R.style.pop_animation);
        // The arrow is reset however the popup closes, including in onDestroy.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.wave_pull_up), null);
            }
        });
        eventsAdapter.setOnItemClickListener(new EventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent ecgEvent, boolean isClick) {
                if (isClick) {
                    reviewWaveView.selectEvents(ecgEvent.getEventtype());
                    tv_event.setText(EventTypeUtils.getName(BaseApplication.getInstance(),
                            ecgEvent.getEventtype()));
                    tv_pre.setText(R.string.pre_event);
                    tv_next.setText(R.string.next_event);
                } else {
                    reviewWaveView.selectEvents((short) -1);
                    tv_event.setText(R.string.review_event);
                    tv_pre.setText(R.string.pre_page);
                    tv_next.setText(R.string.next_page);
                }
            }
        });
    }

    private void showPopupWindow() {
        // The vertical offset comes from a dimension resource, so the list opens that far below
        // tv_event.
        int yoff = (int) getResources().getDimension(R.dimen.event_list_marginTop);
        pw.showAsDropDown(tv_event, 0, yoff);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_pre:
                reviewWaveView.seekToPreEvent();
                break;
            case R.id.tv_next:
                reviewWaveView.seekToNextEvent();
                break;
            case R.id.iv_play:
                reviewWaveView.play();
                iv_play.setVisibility(View.GONE);
                iv_pause.setVisibility(View.VISIBLE);
                iv_replay.setVisibility(View.GONE);
                break;
            case R.id.iv_replay:
                reviewWaveView.replay();
                iv_play.setVisibility(View.GONE);
                iv_pause.setVisibility(View.VISIBLE);
                iv_replay.setVisibility(View.GONE);
                break;
            case R.id.iv_pause:
                reviewWaveView.pause();
                iv_play.setVisibility(View.VISIBLE);
                iv_pause.setVisibility(View.GONE);
                iv_replay.setVisibility(View.GONE);
                break;
            case R.id.tv_event:
                // The same control both opens and closes the list, depending on whether the popup
                // is currently showing.
                if (pw.isShowing())
                    hidEventList();
                else showEventList();
                break;
        }

    }

    /**
     * Rebuilds events from the local database. Duplicates are filtered by the display name from
     * EventTypeUtils, not by the raw type. For example, events of types 1, 1, 2 whose names are
     * "X", "X", "Y" leave the first type-1 event and the type-2 event.
     */
    private void queryEvents(long ecgId) {
        events.clear();
        List<EcgEvent> ecgEvents = EcgEventOpe.queryPhysiologicalEvents(ecgId);

        HashSet hashSet = new HashSet();
        for (EcgEvent ecgEvent : ecgEvents) {
            if (hashSet.add(EventTypeUtils.getName(BaseApplication.getInstance(), ecgEvent.getEventtype())))
                events.add(ecgEvent);
        }
        // With no events, the list toggle is hidden, so the popup cannot be opened.
        if (events.size() == 0) {
            tv_event.setVisibility(View.GONE);

        }
    }


    @Override
    protected void onDestroy() {
        // The popup is dismissed before super.onDestroy so its window is not left attached to a
        // finishing activity.
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
        }
        super.onDestroy();
        if (reviewWaveView != null) {
            reviewWaveView = null;
        }
        Log.i(TAG, "onDestroy");
    }


}
