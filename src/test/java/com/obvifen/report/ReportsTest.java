/*
 * Tests the report features on records created as the app creates them. activatedUser registers an
 * account, signs it in and activates it with a seeded auth code. measure creates an ECG record
 * through EcgDataService, stores the patch's samples through store and ends the record with close.
 * reportList reopens the app on the report tab. All of these share the application and one
 * PatchStandIn, installed on the first measurement and reused afterwards. Server and upload
 * answers arrive through callbacks, so each step fills a one-element array or a flag and then
 * polls it with waitUntil.
 */
package com.obvifen.report;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.oss2.OssStorage;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.ui.activity.AbnormalActivity;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.InputActivateCodeActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.activity.WaveReviewActivity;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.ui.fragment.ReportFragment;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.EcgDataUploader;
import com.obvifen.utils.EcgFileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The report list, a report in detail and the waveform review, on records the app made. */
public class ReportsTest extends JobRun {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first measure call, which installs it; later measurements and store calls in
     * the same test reuse this patch.
     */
    private PatchStandIn patch;

    /** A signed-in account, activated as a user does it: a staff-issued code typed into InputActivateCodeActivity. */
    protected void activatedUser(String phone, int days) throws Exception {
        // A fresh start shows its dialog first; tv_sure accepts it before the account is made.
        launch(AppStartActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        register(phone, "abc12345", "王五");
        signIn(phone, "abc12345").finish();
        // The code is "C" plus the phone number, so each account gets its own code; days 0 gives
        // an already-expired member.
        server.seedAuthCode("C" + phone, 1, 1, days);
        activate("C" + phone).finish();
    }

    /**
     * A measurement of this type and length at this heart rate, with the steps the app's measurement takes:
     * EcgDataService creates the record; the patch's samples go to the local file and OSS (real-time: appended;
     * quick: put whole); closing it lets the backend analyse them. An offline (type 3) record gets no data here,
     * as the stand uploads that; unclosed, it is a test still running.
     */
    protected int measure(int type, int seconds, int bpm, boolean close) {
        // Reorders the arguments into the varargs form, as a single (seconds, bpm) pair.
        return measure(type, close, seconds, bpm);
    }

    /** As above, the patch's rate changing: pairs of seconds and beats a minute. */
    protected int measure(int type, boolean close, int... secondsAndBpm) {
        if (patch == null) patch = PatchStandIn.install("FP0000000001", "C0:11:22:33:44:55");
        ByteArrayOutputStream sampled = new ByteArrayOutputStream();
        for (int i = 0; i < secondsAndBpm.length; i += 2) {
            patch.setHeartRate(secondsAndBpm[i + 1]);
            // Each second is 250 bytes, which is 125 samples of 2 bytes each (see samplingrate
            // below). For example, 60 s gives 15000 bytes.
            sampled.write(patch.samples(secondsAndBpm[i]), 0, secondsAndBpm[i] * 250);
        }
        EcgDataModel m = new EcgDataModel();
        m.dataversion = 1;
        m.type = (short) type;
        // Backdates the start by the sampled length: 15000 bytes / 250 = 60 s, so 60000 ms
        // earlier. The integer division runs before the multiplication by 1000L.
        m.timebegin = DateUtils.formatDate(new Date(System.currentTimeMillis() - sampled.size() / 250 * 1000L));
        m.samplingrate = 125;
        m.resolution = 4.8828f;
        m.channelcount = 1;
        m.channelname = "PH1";
        m.status = 1;
        AsynClient.HttpResponse[] answer = new AsynClient.HttpResponse[1];
        new EcgDataService(app).addEcgData(m, answer(answer));
        waitUntil("the new record", () -> answer[0] != null);
        int id = answer[0].toObject(EcgDataModel.class).id;
        // An unclosed record gets no samples here; a caller can store data and close it later, as
        // the status-11 test does.
        if (!close) return id;
        // The type-3 check keeps offline records from being stored here; they are still closed
        // with status 2.
        if (type != 3) store(type, id, sampled.toByteArray());
        close(id, 2);
        return id;
    }

    /** The samples written to the local file (real-time) and to OSS (real-time: appended; quick: put whole). */
    protected void store(int type, int id, byte[] samples) {
        boolean[] stored = new boolean[1];
        // Type 1 is written to the local file and then uploaded from offset 0; every other type
        // goes to OSS in a single put.
        if (type == 1) {
            try {
                EcgFileUtil.appendEcgData(app, id, samples);
            } catch (Exception e) {
                // Wraps the checked exception so a failed local write fails the test.
                throw new AssertionError(e);
            }
            new EcgDataUploader(app).setData(id, samples, 0).upload(new EcgDataUploader.UploadListener() {
                public void onSuccess(long nextOffset) { stored[0] = true; }
                public void onFail(long startOffset) { fail("append failed"); }
                public void onTimeOut(long startOffset) { fail("append timed out"); }
            });
        } else {
            new OssStorage(app).putData(id, samples, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                public void onSuccess(PutObjectRequest r, PutObjectResult o) { stored[0] = true; }
                public void onFailure(PutObjectRequest r, ClientException c, ServiceException s) { fail("put failed"); }
            });
        }
        // Success sets the flag; the failure callbacks call fail instead, so the wait only ends on
        // a successful upload.
        waitUntil("the upload", () -> stored[0]);
    }

    /** Ends the record as the app closes one: 2 all data uploaded, 11 some still on the phone. */
    protected void close(int id, int status) {
        // closeType is always 1; timeuploadend is filled, equal to timeend, only when status 2
        // says all data is uploaded.
        EcgDataModel end = new EcgDataModel();
        end.id = id;
        end.closeType = 1;
        end.status = (short) status;
        end.timeend = DateUtils.formatMillis(System.currentTimeMillis());
        if (status == 2) end.timeuploadend = end.timeend;
        AsynClient.HttpResponse[] answer = new AsynClient.HttpResponse[1];
        new EcgDataService(app).closeEcgMeasure(end, answer(answer));
        waitUntil("the close", () -> answer[0] != null);
    }

    /**
     * Success stores the response for the caller's wait; any server failure fails the test with
     * its message.
     */
    private ResultCallback<AsynClient.HttpResponse> answer(AsynClient.HttpResponse[] into) {
        return new ResultCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse r) { into[0] = r; }
            public void onFailure(String error, Throwable t) { fail("the server refused: " + error); }
        };
    }

    /** The report tab, the app opened again (its start makes the storage folders), once its first page is shown. */
    protected RecyclerView reportList(int rows) {
        launch(AppStartActivity.class);
        // Reaching MainActivity from the start screen requires the login stored by activatedUser.
        MainActivity main = follow(MainActivity.class);
        main.findViewById(R.id.navigation_report).performClick();
        RecyclerView list = main.findViewById(R.id.rv_report);
        // The first position must also hold something other than the RefreshHolder, so the wait
        // only ends once real content has replaced the refresh row.
        waitUntil(rows + " rows", () -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0
                && !(list.findViewHolderForAdapterPosition(0) instanceof UserReportAdapter.RefreshHolder));
        return list;
    }

    private View row(RecyclerView list, int position) {
        // Scrolls and idles so a holder is bound for that position before it is looked up.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsMeasuredReportsAndOpensOne() throws Exception {
        activatedUser("13900000001", 365);
        // With no records yet, the list holds a single row whose bt_measure button switches Main's
        // ViewPager to page 0.
        RecyclerView list = reportList(1);
        MainActivity main = (MainActivity) list.getContext();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bt_measure).performClick();
        idle(0);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());

        int realtime = measure(1, 60, 72, true);
        measure(2, 30, 130, true);
        main.findViewById(R.id.navigation_report).performClick();
        // A 400-pixel downward pull refreshes the list to show the two new records.
        pull(list, 400);
        waitUntil("both reports", () -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);
        // The quick test was measured second, and it appears first: the list puts newer records on
        // top.
        View quick = row(list, 0), slow = row(list, 1);
        assertEquals("快速测量", text(quick, R.id.type_msg));
        assertEquals("差", text(quick, R.id.tv_fraction));
        assertEquals(main.getResources().getColor(R.color.score_red), ((TextView) quick.findViewById(R.id.tv_fraction)).getCurrentTextColor());
        assertEquals("实时测量", text(slow, R.id.type_msg));
        assertEquals("优", text(slow, R.id.tv_fraction));
        assertEquals(main.getResources().getColor(R.color.score_blue), ((TextView) slow.findViewById(R.id.tv_fraction)).getCurrentTextColor());
        assertEquals("心率正常", text(slow, R.id.tv_suggestion));
        slow.performClick();
        // The row opens the detail page with the record's id as the "ecgId" extra.
        assertEquals(realtime, startedIntent(ReportDetailActivity.class).getExtras().get("ecgId"));
    }

    @Test
    public void aReportOfAnExpiredMemberHasNoHrvSection() throws Exception {
        activatedUser("13900000005", 0);
        measure(1, 60, 120, true);
        row(reportList(1), 0).performClick();
        ReportDetailActivity detail = follow(ReportDetailActivity.class);
        waitUntil("the events", () -> detail.findViewById(R.id.rv_event) != null);
        // Waits an extra second so that an HRV section, had it been added late, would already be
        // present.
        idle(1000);
        assertNull(detail.findViewById(R.id.tv_sdnn));
    }

    @Test
    public void aReportShowsItsFiguresEventsAndHrvAndExplainsAnAbnormality() throws Exception {
        activatedUser("13900000002", 365);
        int id = measure(1, 60, 120, true);
        row(reportList(1), 0).performClick();
        ReportDetailActivity detail = follow(ReportDetailActivity.class);
        waitUntil("the heart rate", () -> text(detail, R.id.tv_av_heart_rate).equals("120"));
        waitUntil("the events and HRV", () -> detail.findViewById(R.id.rv_event) != null && detail.findViewById(R.id.tv_sdnn) != null);
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.rv_event)).getAdapter().getItemCount());
        assertEquals(23, EcgEventOpe.queryPhysiologicalEvents(id).get(0).getEventtype().intValue());
        // 60 s × 125 samples × 2 bytes = 15000, the whole record loaded into memory.
        assertEquals(60 * 125 * 2, BaseApplication.getInstance().getEcgSources().length);
        RecyclerView abnormal = detail.findViewById(R.id.rv_abnormal);
        View fast = abnormal.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("心动过速", text(fast, R.id.tv_abnormal));
        fast.performClick();
        Intent explained = startedIntent(AbnormalActivity.class);
        assertEquals("https://static-files.example/glossary/23.html", explained.getStringExtra("URL"));
        // its back arrow closes the page alone: the app and its report stay
        ActivityController<AbnormalActivity> page = Robolectric.buildActivity(AbnormalActivity.class, explained).setup();
        tap(page.get(), R.id.iv_left);
        page.pause().stop().destroy();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void theReviewPlaysPausesReplaysAndStepsThroughEvents() throws Exception {
        activatedUser("13900000003", 365);
        // Thirty seconds of a quick test: 10 s fast, 10 s slow, 10 s fast.
        int id = measure(2, true, 10, 130, 10, 70, 10, 130);
        row(reportList(1), 0).performClick();
        ReportDetailActivity detail = follow(ReportDetailActivity.class);
        // The quick record's samples come back from OSS and are then kept locally, which
        // hasEcgData confirms.
        waitUntil("the wave from OSS", () -> BaseApplication.getInstance().getEcgSources() != null);
        waitUntil("the events", () -> !EcgEventOpe.queryPhysiologicalEvents(id).isEmpty());
        assertTrue(EcgFileUtil.hasEcgData(id));
        tap(detail, R.id.iv_full);
        WaveReviewActivity review = follow(WaveReviewActivity.class);
        tap(review, R.id.iv_play);
        idle(3000);
        tap(review, R.id.iv_pause);
        idle(5000);   // 6 s of the page's start: paused, the end is not reached
        assertEquals(View.VISIBLE, review.findViewById(R.id.iv_play).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.iv_replay).getVisibility());
        tap(review, R.id.iv_play);
        // After resuming, 4 more seconds reach the end, and the replay button takes the place of
        // play.
        idle(4000);
        assertEquals(View.VISIBLE, review.findViewById(R.id.iv_replay).getVisibility());
        tap(review, R.id.iv_replay);
        assertEquals(View.VISIBLE, review.findViewById(R.id.iv_pause).getVisibility());
        tap(review, R.id.iv_pause);

        // tv_event opens a popup that lists the event types; only one type is found here.
        tap(review, R.id.tv_event);
        RecyclerView types = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rv_events);
        idle(0);
        assertEquals(1, types.getAdapter().getItemCount());
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("心动过速", text(review, R.id.tv_event));
        // Clearing the toasts means a null lastToast shows that the step raised none.
        ShadowToast.reset();
        // With fast stretches at both ends, one step forward works silently and the next finds
        // nothing; stepping backward behaves the same way.
        tap(review, R.id.tv_next);
        assertNull(lastToast());
        tap(review, R.id.tv_next);
        assertEquals("没有更多了", lastToast());
        ShadowToast.reset();
        tap(review, R.id.tv_pre);
        assertNull(lastToast());
        tap(review, R.id.tv_pre);
        assertEquals("没有更多了", lastToast());
    }

    /** A finger on the list pulling it this far down (positive) or up (negative). */
    private void pull(RecyclerView list, float dy) {
        // The events go to the list's parent, so the layout around the list sees the whole
        // gesture.
        View layout = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // The finger lands at y 400, passes halfway, reaches 400 + dy and lifts there. For dy 400
        // that is 400, 600, 800, 800.
        float[] ys = {400, 400 + dy / 2, 400 + dy, 400 + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The four events are 50 ms apart at x 200, all sharing one down time.
        for (int i = 0; i < 4; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 200, ys[i], 0));
        idle(0);
    }

    private Set<Integer> ids(RecyclerView list) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled into view first so that its holder exists; a Set then ignores
            // order and repeats.
            row(list, i);
            ids.add(((UserReportAdapter.UserReportHolder) list.findViewHolderForAdapterPosition(i)).model.id);
        }
        return ids;
    }

    /** Pages the list has been given, by the offset that the next page starts at. */
    private int pagesUpTo(int offset) {
        // Counts the ReportFragment log lines that exactly match the message for this offset. With
        // pages of 10, offset 10 counts first-page loads and offset 20 counts second-page loads.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReportFragment.TAG)) {
            if (item.msg.equals("after Request startOffset=" + offset)) n++;
        }
        return n;
    }

    @Test
    public void pagesDropUnfinishedRecordsMergeRepeatsAndAnUnscoredOfflineReportStaysShut() throws Exception {
        activatedUser("13900000004", 365);
        List<Integer> closed = new ArrayList<>();
        for (int i = 0; i < 10; i++) closed.add(measure(2, 30, 72, true));
        RecyclerView list = reportList(10);
        // The 11th record is added after the list has loaded.
        closed.add(measure(2, 30, 72, true));
        row(list, 9);
        pull(list, -400);   // the next page now starts with the oldest record, already shown
        waitUntil("the next page", () -> pagesUpTo(20) == 1);
        // Still 10, because the repeated record is merged with the one already shown.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(new HashSet<>(closed.subList(0, 10)), ids(list));

        // Zero seconds and no close: the record is created and left open.
        int offline = measure(3, 0, 72, false);   // an offline test still running
        int firstPages = pagesUpTo(10);
        row(list, 0);
        pull(list, 400);
        waitUntil("the refresh", () -> pagesUpTo(10) > firstPages);
        // The server's newest 10 are now the open offline record plus closed[2..10]; the open one
        // is dropped, leaving 9.
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(new HashSet<>(closed.subList(2, 11)), ids(list));
        row(list, 8);
        pull(list, -400);
        // The second page holds closed[1] and closed[0], giving 9 + 2 = 11 rows.
        waitUntil("the last page", () -> pagesUpTo(20) == 2);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(new HashSet<>(closed), ids(list));

        close(offline, 2);   // stopped; the stand has not uploaded its data yet
        int refreshed = pagesUpTo(10);
        row(list, 0);
        pull(list, 400);
        waitUntil("the refresh", () -> pagesUpTo(10) > refreshed);
        View unscored = row(list, 0);
        // A record closed without data has no score; its row shows placeholders and opens no
        // detail page.
        assertEquals("--", text(unscored, R.id.tv_fraction));
        assertEquals("数据上传中", text(unscored, R.id.tv_suggestion));
        unscored.performClick();
        idle(500);
        assertFalse(wasStarted(ReportDetailActivity.class));
    }

    @Test
    public void aReportStillAnalysedReloadsOnATapOfItsConclusion() throws Exception {
        activatedUser("13900000006", 365);
        int id = measure(1, false, 60, 72);
        close(id, 11);   // stopped with data still on the phone
        row(reportList(1), 0).performClick();
        ReportDetailActivity detail = follow(ReportDetailActivity.class);
        // Status 11 leaves the record unscored: the conclusion shows score_des and the refresh
        // hint is visible.
        waitUntil("the record", () -> text(detail, R.id.tv_conclusion).equals(detail.getString(R.string.score_des)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.refresh_hint_msg).getVisibility());

        patch.setHeartRate(72);
        // Stores the full 60 s of data, then the status-2 close lets the backend grade the record.
        store(1, id, patch.samples(60));   // the rest uploaded in the background, the record closed again
        close(id, 2);
        tap(detail, R.id.tv_conclusion);
        // The same 72 bpm grade and conclusion as in the list test.
        waitUntil("the grade", () -> text(detail, R.id.tv_score).equals("优"));
        assertEquals("心率正常", text(detail, R.id.tv_conclusion));
        assertEquals(View.GONE, detail.findViewById(R.id.refresh_hint_msg).getVisibility());
    }
}
