package com.obvifen.measure;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.adapter.UserReportAdapter.UserReportHolder;
import com.obvifen.ui.activity.UploadOfflineDataActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.activity.WifiSettingSuccessActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.fragment.OfflineTestFragment;
import com.obvifen.utils.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline (holter) recording on Home's third page, its upload and its clearing. */
public class OfflineTest extends MeasureRun {

    @Test
    public void aRecordingStartsWithTheClockAndModeOnThePatchCountsDownAndStopsToTheUpload() throws Exception {
        MainActivity main = activatedUser("13700000031");
        PatchStandIn patch = bindPatch(main);
        OfflineTestFragment page = offlinePage(main);
        // rl_32 chooses the 32-hour duration, and ll_start then starts with it.
        tap(page, R.id.rl_32);
        tap(page, R.id.ll_start);
        // Work mode 2 together with measuring is what these tests take as recording offline.
        waitUntil("the patch to record offline", () -> patch.isMeasuring() && patch.getWorkMode() == 2);
        Calendar now = Calendar.getInstance();
        // The patch's clock bytes are expected to start with the year modulo 100, then Calendar's
        // zero-based month plus one.
        byte[] clock = patch.getClock();
        assertEquals(now.get(Calendar.YEAR) % 100, clock[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[1]);
        assertEquals(OfflineTestFragment.TIME_MODE_H32, patch.getOfflineTime());
        // The server record is type 3 with offlineType 32, and its id is the one the patch was
        // given.
        JsonObject record = server.records("13700000031").get(0);
        assertEquals(3, record.get("type").getAsInt());
        assertEquals(32, record.get("offlineType").getAsInt());
        assertEquals(record.get("id").getAsLong(), patch.getRecordId());
        // Just after the start, 32 hours counting down reads 31:59 and some seconds.
        waitUntil("the countdown", () -> text(page, R.id.tv_total_time).matches("31:59:[0-5][0-9]"));

        // Thirty-one seconds of wall-clock time pass before the stop.
        runFor(31000);
        tap(page, R.id.ll_stop);
        waitUntil("the patch told to stop", () -> !patch.isMeasuring());
        // More than 30 × 125 × 2 = 7500 is expected on the patch after 31 s.
        assertTrue(patch.getOfflineSize() > 30 * 125 * 2);
        // After the stop the page offers the upload.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_upload).getVisibility());
        waitUntil("the record closed", () -> server.records("13700000031").get(0).has("timeend"));
    }

    @Test
    public void aRecordingStillWithinItsDurationResumesOnTheOfflinePageAndStops() throws Exception {
        MainActivity first = activatedUser("13700000036");
        EcgDataModel m = new EcgDataModel();    // begun two hours ago by an earlier start of the app
        m.dataversion = 1;
        m.type = 3;
        m.offlineType = 12;
        m.timebegin = DateUtils.formatDate(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        m.status = 1;
        boolean[] added = new boolean[1];
        new EcgDataService(first).addEcgData(m, new ResultCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse r) { added[0] = true; }
            public void onFailure(String error, Throwable e) { throw new AssertionError(error); }
        });
        waitUntil("the record", () -> added[0]);
        // Finishing the first screen and launching a new MainActivity models the app starting
        // again.
        first.finish();

        MainActivity main = launch(MainActivity.class);
        ViewPager pages = main.findViewById(R.id.vp_home);
        // The new main screen is expected to open on its first tab and move Home's pager to page
        // 2, the offline page, by itself.
        waitUntil("Home's offline page", () -> main.viewPager.getCurrentItem() == 0 && pages.getCurrentItem() == 2);
        pages.measure(0, 0);    // the pager makes its pages as it lays them out
        pages.layout(0, 0, 720, 1280);
        OfflineTestFragment page = page(main, OfflineTestFragment.class);
        // offlineType 12 begun two hours back leaves about ten hours. The resumed countdown should
        // therefore read 10:00:0x or 09:59:xx, depending on how many seconds have passed.
        waitUntil("the countdown resumed", () -> text(page, R.id.tv_total_time).matches("10:00:0[0-9]|09:59:[0-5][0-9]"));
        tap(page, R.id.ll_stop);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_upload).getVisibility());
        waitUntil("the record closed", () -> server.records("13700000036").get(0).has("timeend"));
    }

    @Test
    public void dataLeftOnThePatchShowsTheUploadWhichLeadsToTheStandSetUpOrItsAlreadySetPath() throws Exception {
        MainActivity main = activatedUser("13700000032");
        PatchStandIn patch = bindPatch(main);
        // The patch reports data left over, which should switch the page from its start layout to
        // the upload layout.
        patch.setOfflineMinutes(77, 1);
        OfflineTestFragment page = offlinePage(main);
        waitUntil("the upload layout", () -> page.getView().findViewById(R.id.ll_upload).getVisibility() == View.VISIBLE
                && page.getView().findViewById(R.id.ll_start).getVisibility() == View.GONE);

        tap(page, R.id.ll_upload);
        // From the upload screen, bt_set leads to the Wi-Fi set-up, and tv_set leads to the screen
        // for a stand already set up.
        UploadOfflineDataActivity upload = follow(UploadOfflineDataActivity.class);
        tap(upload, R.id.bt_set);
        follow(WifiSetting1Activity.class).finish();
        tap(upload, R.id.tv_set);
        follow(WifiSettingSuccessActivity.class);
        assertEquals(60 * 125 * 2, patch.getOfflineSize());    // the stand takes the data, not the phone
    }

    @Test
    public void clearingRemovesTheServerRecordThePatchDataAndTheReport() throws Exception {
        MainActivity main = activatedUser("13700000033");
        PatchStandIn patch = bindPatch(main);
        OfflineTestFragment page = offlinePage(main);
        // The 12-hour duration this time, checked on the patch as TIME_MODE_H12.
        tap(page, R.id.rl_12);
        tap(page, R.id.ll_start);
        waitUntil("the patch to record offline", () -> patch.isMeasuring() && patch.getWorkMode() == 2);
        assertEquals(OfflineTestFragment.TIME_MODE_H12, patch.getOfflineTime());
        runFor(31000);
        tap(page, R.id.ll_stop);
        waitUntil("the record closed", () -> server.records("13700000033").get(0).has("timeend"));
        // The report tab is opened and refreshed so the stopped recording's report is listed
        // before clearing.
        main.findViewById(R.id.navigation_report).performClick();
        RecyclerView list = main.findViewById(R.id.rv_report);
        pullDown(list);
        waitUntil("the stopped recording's report", () -> list.findViewHolderForAdapterPosition(0) instanceof UserReportHolder);
        main.findViewById(R.id.navigation_home).performClick();

        // Clearing asks for confirmation. Confirming must remove the patch's data, the server
        // record and the report, and return the page to its start layout.
        tap(page, R.id.tv_clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        waitUntil("the patch data deleted", () -> patch.getOfflineSize() == 0);
        waitUntil("the start layout", () -> page.getView().findViewById(R.id.ll_start).getVisibility() == View.VISIBLE);
        assertTrue(server.records("13700000033").isEmpty());
        main.findViewById(R.id.navigation_report).performClick();
        // Position 0 then holds some other kind of holder, which shows the report entry is gone.
        waitUntil("the report gone", () -> list.findViewHolderForAdapterPosition(0) != null
                && !(list.findViewHolderForAdapterPosition(0) instanceof UserReportHolder));
    }

    @Test
    public void aDurationNeedsItsBatteryAndAStartNeedsADuration() throws Exception {
        MainActivity main = activatedUser("13700000034");
        PatchStandIn patch = bindPatch(main);
        // Per the toasts expected below, 19 is too low for 12 hours, while 59 is enough for 12 but
        // not for 24.
        patch.setBattery(19);
        waitUntil("the battery read", () -> BaseApplication.getInstance().getBattery() == 19);
        OfflineTestFragment page = offlinePage(main);
        tap(page, R.id.ll_start);
        // Starting with no duration chosen gives its own toast before any battery check.
        assertEquals(page.getString(R.string.please_choose_offline_time), lastToast());
        tap(page, R.id.rl_12);
        assertEquals(page.getString(R.string.low_pow), lastToast());
        patch.setBattery(59);
        waitUntil("the battery read", () -> BaseApplication.getInstance().getBattery() == 59);
        // Counting toasts shows that rl_24 adds one low-power toast and the later rl_12 adds none.
        int shown = ShadowToast.shownToastCount();
        tap(page, R.id.rl_24);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(page.getString(R.string.low_pow), lastToast());
        tap(page, R.id.rl_12);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        // The 12-hour tile shows its chosen background, yet nothing is started on the patch or the
        // server.
        assertEquals(R.drawable.holter_12, shadowOf(page.getView().findViewById(R.id.rl_12).getBackground()).getCreatedFromResId());
        assertTrue(server.records("13700000034").isEmpty());
        assertFalse(patch.isMeasuring());
    }

    @Test
    public void aClockThatDoesNotEchoTheTimeFailsTheStartAndDropsTheRecord() throws Exception {
        MainActivity main = activatedUser("13700000035");
        PatchStandIn patch = bindPatch(main);
        // The patch stops echoing the time it is sent, so the clock sync fails.
        patch.breakClock();
        OfflineTestFragment page = offlinePage(main);
        tap(page, R.id.rl_12);
        tap(page, R.id.ll_start);
        waitUntil("the clock failure", () -> page.getString(R.string.sync_clock_fail).equals(lastToast()));
        // The record made for the start is deleted again. The page stays on its start layout, and
        // the patch never enters offline mode.
        waitUntil("the record deleted", () -> server.records("13700000035").isEmpty());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_start).getVisibility());
        assertFalse(patch.isMeasuring());
        assertTrue(patch.getWorkMode() != 2);
    }

    /** Pulls the report list down, as a person refreshes it. */
    private void pullDown(RecyclerView list) {
        // Touches are sent to the list's parent layout, which is where the pull gesture is
        // dispatched.
        View layout = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at y 400, then moves to 600 and 800, then up at 800, since Math.min caps the step
        // at 2. Events are 50 ms apart.
        for (int i = 0; i < 4; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 200, 400 + Math.min(i, 2) * 200, 0));
        // idle(0) lets the refresh that the gesture started run.
        idle(0);
    }

    protected OfflineTestFragment offlinePage(MainActivity main) {
        // tv_lx switches Home to its offline page before the fragment is looked up.
        tap(main, R.id.tv_lx);
        return page(main, OfflineTestFragment.class);
    }
}
