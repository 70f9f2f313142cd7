/*
 * Tests real-time ECG monitoring against the test server and a patch. The first test records at a
 * fast rate until the alarm sounds and the wave is drawn, then stops the recording and answers the
 * sleep-quality prompt. It then checks that the local file, the room stream and the OSS object
 * agree. The second test switches room acks off until the socket drops and rejoins, and checks
 * that unacked packs stay in the local file. The third test checks that a connect for a second
 * account joins the room as that account. Native graphics mode lets the wave view draw real pixels
 * for the drawn check.
 */
package com.obvifen.measure;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.host.PatchStandIn;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.fragment.RealTimeTestFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real-time continuous ECG monitoring with alarms. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealTimeTest extends MeasureRun {

    @Test
    public void aRecordingAlarmsStreamsClosesAndOpensTheReport() throws Exception {
        MainActivity main = activatedUser("13700000001");
        PatchStandIn patch = bindPatch(main);
        // 130 bpm is high enough to raise the fast-rate alarm and falls in the 1[23][0-9] pattern
        // checked on the heart-rate label.
        patch.setHeartRate(130);
        RealTimeTestFragment page = page(main, RealTimeTestFragment.class);
        tap(page, R.id.ll_start);
        waitUntil("the patch to measure", patch::isMeasuring);
        // The record exists on the server once measuring starts. Its id names the streamed data,
        // the local file and the OSS object checked later.
        JsonObject record = server.records("13700000001").get(0);
        long id = record.get("id").getAsLong();
        assertEquals(1, record.get("type").getAsInt());

        waitUntil("the heart rate", () -> text(page, R.id.tv_heart).matches("1[23][0-9]"));
        assertTrue("the wave is drawn", drawn(page.getView().findViewById(R.id.realWaveView)));
        waitUntil("the fast-rate alarm", () -> main.findViewById(R.id.ll_fall_off).getVisibility() == View.VISIBLE);
        assertTrue(text(main, R.id.tv_autoscroll).contains("心动过速"));
        // The fragment keeps its SoundPool private, so it is read by reflection for the shadow's
        // record of played resources.
        assertTrue("the alarm sounds", shadowOf(soundPool(page)).wasResourcePlayed(R.raw.event_alarm));

        // 31 s of streaming puts at least 30 * 125 * 2 = 7500 bytes in the local file, the floor
        // checked after the stop.
        runFor(31000);
        assertTrue(server.streamedBytes(id) > 0);
        // A second tap on the same start button stops the recording, and the stop leads to the
        // sleep-quality prompt.
        tap(page, R.id.ll_start);

        Intent ask = startedIntent(SleepQualityActivity.class);
        SleepQualityActivity sleep = launch(SleepQualityActivity.class, ask);
        tap(sleep, R.id.bt_start_analyse);
        // Robolectric does not route results between activities itself, so the prompt's result
        // code goes to Main by hand.
        shadowOf(main).receiveResult(ask, shadowOf(sleep).getResultCode(), null);

        Intent report = startedIntent(ReportDetailActivity.class);
        assertEquals(id, report.getIntExtra("ecgId", -1));
        record = server.records("13700000001").get(0);
        assertTrue(record.has("timeend"));
        byte[] local = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Cunw/test/ecgData_" + id).toPath());
        assertTrue(local.length >= 30 * 125 * 2);
        // Equal lengths show that every byte written locally also went through the room.
        assertEquals(local.length, server.streamedBytes(id));
        // OSS holds every whole pack; the part-pack flushed at the stop is written after the upload
        assertArrayEquals(Arrays.copyOf(local, local.length - local.length % 250), server.ossObject("data/" + id + ".dat"));
    }

    @Test
    public void packsTheRoomDoesNotAckAreKeptAndTheRoomIsJoinedAgain() throws Exception {
        MainActivity main = activatedUser("13700000002");
        PatchStandIn patch = bindPatch(main);
        tap(page(main, RealTimeTestFragment.class), R.id.ll_start);
        waitUntil("the patch to measure", patch::isMeasuring);
        long id = server.records("13700000002").get(0).get("id").getAsLong();
        File local = new File(Environment.getExternalStorageDirectory(), "Cunw/test/ecgData_" + id);
        waitUntil("packs in the room", () -> server.streamedBytes(id) > 0);
        assertEquals(1, server.roomJoins());

        server.setRoomAcks(false);
        // The file length here is the baseline that the unacked packs must add to.
        long kept = local.length();
        // each pack waits about 4 s for its ack; the fourth in a row drops the socket
        waitUntil("the room joined again", () -> server.roomJoins() == 2, 30000);
        // Four packs of 250 bytes each, so at least 1000 bytes past the baseline, since a pack
        // without an ack still lands in the local file.
        assertTrue("the unacked packs are in the local file", local.length() >= kept + 4 * 250);
        server.setRoomAcks(true);
        // The stream count is taken after acks return, so growth past it proves that the second
        // join carries data.
        long before = server.streamedBytes(id);
        waitUntil("packs in the room again", () -> server.streamedBytes(id) > before);
        // The drop and the rejoin do not end the measurement.
        assertTrue(patch.isMeasuring());
    }

    /** A connect for another account, as after signing in again, joins the room as that account. */
    @Test
    public void aConnectForAnotherAccountJoinsTheRoomAsIt() throws Exception {
        register("13700000005", "abc12345", "甲五");
        register("13700000006", "abc12345", "乙六");
        // Two separate MqService instances connect in turn. The room's user must change to the
        // second account, not stay with the first.
        new MqService(BaseApplication.getInstance()).connect(BasicService.mqUrl, "13700000005", "U:5");
        waitUntil("the first join", () -> "U:5".equals(server.roomUser()));
        new MqService(BaseApplication.getInstance()).connect(BasicService.mqUrl, "13700000006", "U:6");
        waitUntil("the join as the other account", () -> "U:6".equals(server.roomUser()));
    }

    /**
     * Reads the fragment's private soundPool field so that Robolectric's SoundPool shadow can
     * report which raw resources were played.
     */
    private static SoundPool soundPool(RealTimeTestFragment page) throws Exception {
        Field f = RealTimeTestFragment.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return (SoundPool) f.get(page);
    }

    /**
     * Renders the view into a new ARGB bitmap whose pixels all start at 0, and any non-zero pixel
     * counts as drawn. The view needs a laid-out, non-zero size, because createBitmap rejects a
     * zero width or height.
     */
    private static boolean drawn(View wave) {
        Bitmap b = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(b));
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) != 0) return true;
        return false;
    }
}
