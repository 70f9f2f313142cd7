package com.obvifen.measure;

import android.view.View;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.fragment.OfflineTestFragment;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 15 to 17: the offline (holter) recording on Home's third page, its upload and its clearing. */
public class OfflineTest extends MeasureRun {

    @Test
    public void aRecordingStartsWithTheClockAndModeOnThePatchCountsDownAndStopsToTheUpload() throws Exception {
        MainActivity main = activatedUser("13700000031");
        PatchStandIn patch = bindPatch(main);
        OfflineTestFragment page = offlinePage(main);
        tap(page, R.id.rl_32);
        tap(page, R.id.ll_start);
        waitUntil("the patch to record offline", () -> patch.isMeasuring() && patch.getWorkMode() == 2);
        Calendar now = Calendar.getInstance();
        byte[] clock = patch.getClock();
        assertEquals(now.get(Calendar.YEAR) % 100, clock[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[1]);
        assertEquals(2, patch.getOfflineTime());
        JsonObject record = server.records("13700000031").get(0);
        assertEquals(3, record.get("type").getAsInt());
        assertEquals(32, record.get("offlineType").getAsInt());
        assertEquals(record.get("id").getAsLong(), patch.getRecordId());
        waitUntil("the countdown", () -> text(page, R.id.tv_total_time).matches("31:59:[0-5][0-9]"));

        runFor(31000);
        tap(page, R.id.ll_stop);
        waitUntil("the patch told to stop", () -> !patch.isMeasuring());
        assertTrue(patch.getOfflineSize() > 30 * 125 * 2);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_upload).getVisibility());
        waitUntil("the record closed", () -> server.records("13700000031").get(0).has("timeend"));
    }

    protected OfflineTestFragment offlinePage(MainActivity main) {
        tap(main, R.id.tv_lx);
        return page(main, OfflineTestFragment.class);
    }
}
