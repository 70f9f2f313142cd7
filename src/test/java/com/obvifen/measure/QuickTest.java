/*
 * Runs a VIP account's quick check from start to report. An activated account with a bound patch
 * at 66 bpm opens the quick page from Home and starts it. The test checks the patch's mode, heart
 * rate and countdown, then lets the countdown run out. It then checks the server's newest record
 * for the account, its data file in OSS, the report screen's id and that the patch stopped.
 */
package com.obvifen.measure;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.fragment.QuicklyTestFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The quick 30-second check, on the page Home shows to VIP accounts. */
public class QuickTest extends MeasureRun {

    @Test
    public void theCountdownPutsTheDataToOssClosesAndOpensTheReport() throws Exception {
        MainActivity main = activatedUser("13700000011");
        PatchStandIn patch = bindPatch(main);
        patch.setHeartRate(66);
        tap(main, R.id.tv_ks);
        QuicklyTestFragment page = page(main, QuicklyTestFragment.class);
        tap(page, R.id.ll_start);
        // The patch must be measuring and in work mode 1 before any reading is checked.
        waitUntil("the patch to measure in quick mode", () -> patch.isMeasuring() && patch.getWorkMode() == 1);
        waitUntil("the heart rate", () -> text(page, R.id.tv_heart).matches("6[0-9]"));
        waitUntil("the countdown", () -> text(page, R.id.tv_record).matches(".*2[0-9].*"));

        // 25 s more is enough for a countdown already read in the twenties to finish and close the
        // record on its own.
        runFor(25000);
        Intent report = startedIntent(ReportDetailActivity.class);
        JsonObject record = server.records("13700000011").get(0);
        int id = record.get("id").getAsInt();
        assertEquals(id, report.getIntExtra("ecgId", -1));
        assertEquals(2, record.get("type").getAsInt());
        assertTrue(record.has("timeend"));
        byte[] data = server.ossObject("data/" + id + ".dat");
        // 28 * 125 * 2 = 7000 bytes, a floor a little under the full length so a slightly short
        // capture still passes.
        assertTrue("about 30 s of samples: " + data.length, data.length > 28 * 125 * 2);
        waitUntil("the patch told to stop", () -> !patch.isMeasuring());
    }
}
