package com.obvifen.measure;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.fragment.RealTimeTestFragment;
import com.obvifen.utils.DateUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules a real-time start and stop rest on: the preconditions, the server's answers, a short test. */
public class MeasureStartTest extends MeasureRun {

    /**
     * Only resolves a string resource. Tests compare it with the last toast or a dialog's text.
     */
    private String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A tap on start, after the button's 1.5 s guard against double taps. */
    private void tapStart(RealTimeTestFragment page) throws InterruptedException {
        // 1600 ms clears the 1.5 s guard with a margin. runFor keeps idling the app meanwhile, so
        // delayed work still runs.
        runFor(1600);
        tap(page, R.id.ll_start);
    }

    @Test
    public void aStartIsRefusedWithoutNetworkBluetoothOrPatchOrWithAFirmwareUpdatePending() throws Exception {
        MainActivity main = activatedUser("13700000021");
        PatchStandIn patch = bindPatch(main);
        RealTimeTestFragment page = page(main, RealTimeTestFragment.class);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the no-network case is checked.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tapStart(page);
        assertEquals(toast(R.string.neterror_check_appversion_fail), lastToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A newer firmware is put on the server. The About screen is opened so the app notices it,
        // and the test waits for the application's flag before trying to start.
        server.seedFirmware(1, "1.0.9", "/fitpatch/1.0.9.hex", new byte[4096]);
        AboutOurActivity about = launch(AboutOurActivity.class);
        waitUntil("About to find the firmware update", () -> BaseApplication.getInstance().isNeedUpdateFirmWave());
        about.finish();
        tapStart(page);
        Dialog update = shown(R.id.tv_title, R.string.title_update_firmware);
        // Cancelling the update dialog lets the next case try a start again.
        update.findViewById(R.id.bt_cancel).performClick();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapStart(page);
        assertEquals(toast(R.string.ble_disconnect), lastToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        patch.remove();                                 // the patch switched off or out of range
        waitUntil("the link to drop", () -> !patch.isConnected());
        // Toasts are reset because the expected message is the same one the Bluetooth-off case
        // just showed, so a stale toast would pass the check.
        ShadowToast.reset();
        tapStart(page);
        assertEquals(toast(R.string.ble_disconnect), lastToast());

        // After all four refusals, no record exists on the server and the patch never began
        // measuring.
        assertEquals(0, server.records("13700000021").size());
        assertFalse(patch.isMeasuring());
    }

    /** The dialog on screen whose view of this id shows this text. */
    private Dialog shown(int viewId, int textId) {
        // A one-slot array lets the lambda hand back the dialog it found.
        Dialog[] found = new Dialog[1];
        waitUntil("a dialog saying " + toast(textId), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count, because the shown-dialogs list can hold ones
                // since dismissed.
                TextView v = d.isShowing() ? d.findViewById(viewId) : null;
                // Each poll rescans the whole list, and a later match overwrites an earlier one,
                // so the last matching dialog is returned.
                if (v != null && toast(textId).equals(v.getText().toString())) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void anAccountNoAuthCodeActivatedGetsTheNotActivatedMessage() throws Exception {
        // Registered and signed in, but never activated, unlike activatedUser.
        register("13700000022", "abc12345", "钱七");
        MainActivity main = signIn("13700000022", "abc12345");
        PatchStandIn patch = bindPatch(main);
        tapStart(page(main, RealTimeTestFragment.class));
        waitUntil("the refusal", () -> toast(R.string.account_not_activate).equals(lastToast()));
        assertEquals(0, server.records("13700000022").size());
        assertFalse(patch.isMeasuring());
        // The refusal must also leave the application's lock flag off.
        assertFalse(BaseApplication.getInstance().isLock());
    }

    @Test
    public void aRecordLeftOpenIsEndedFromTheDialogAndTheNewOneStarts() throws Exception {
        MainActivity main = activatedUser("13700000023");
        PatchStandIn patch = bindPatch(main);
        EcgDataModel left = new EcgDataModel();            // left open by an earlier session of the app
        left.type = 1;
        // The record begins an hour earlier (3,600,000 ms) and is never given an end time.
        left.timebegin = DateUtils.formatDate(new Date(System.currentTimeMillis() - 3600000));
        boolean[] made = new boolean[1];
        new EcgDataService(BaseApplication.getInstance()).addEcgData(left, new ResultCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse r) { made[0] = true; }
            public void onFailure(String error, Throwable e) { throw new AssertionError(error); }
        });
        waitUntil("the earlier record", () -> made[0]);
        // The earlier record is the only one so far, so index 0 is that record.
        int leftId = server.records("13700000023").get(0).get("id").getAsInt();

        tapStart(page(main, RealTimeTestFragment.class));
        // Confirming the history dialog ends that record before the new recording begins.
        shown(R.id.remind_content_msg, R.string.history_measurment).findViewById(R.id.dialog_confirm_btn).performClick();
        waitUntil("the new recording", patch::isMeasuring);
        assertEquals(2, server.records("13700000023").size());
        // Exactly the earlier record has a timeend: it was closed, while the new one is still
        // open.
        for (com.google.gson.JsonObject r : server.records("13700000023")) {
            assertEquals(r.get("id").getAsInt() == leftId, r.has("timeend"));
        }
    }

    @Test
    public void aTestUnderThirtySecondsIsTooShortAndDeleted() throws Exception {
        MainActivity main = activatedUser("13700000024");
        PatchStandIn patch = bindPatch(main);
        RealTimeTestFragment page = page(main, RealTimeTestFragment.class);
        tapStart(page);
        waitUntil("the recording", patch::isMeasuring);
        long id = server.records("13700000024").get(0).get("id").getAsLong();
        // The app's local pack file sits on external storage, named by the server's record id.
        File local = new File(Environment.getExternalStorageDirectory(), "Cunw/test/ecgData_" + id);
        waitUntil("the first pack written", local::exists);
        // A second tap on the same button stops the recording well under thirty seconds in.
        tapStart(page);

        // The stop asks for the sleep-quality screen's result. The test launches that screen with
        // the same intent, taps analyse and hands its result code back to Home by hand.
        Intent ask = startedIntent(SleepQualityActivity.class);
        SleepQualityActivity sleep = launch(SleepQualityActivity.class, ask);
        tap(sleep, R.id.bt_start_analyse);
        shadowOf(main).receiveResult(ask, shadowOf(sleep).getResultCode(), null);
        // The too-short dialog must follow. The server record and the local file are then removed,
        // and no report screen opens.
        shown(R.id.remind_content_msg, R.string.testTime_too_short);
        waitUntil("the record deleted", () -> server.records("13700000024").isEmpty());
        assertFalse(local.exists());
        assertFalse(patch.isMeasuring());
        assertFalse(wasStarted(ReportDetailActivity.class));
    }
}
