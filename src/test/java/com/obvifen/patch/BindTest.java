package com.obvifen.patch;

import android.view.View;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.utils.DeviceUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 9: bind and unbind the patch. */
public class BindTest extends PatchRun {

    private MainActivity signedIn(String phone) throws Exception {
        phoneReady();
        register(phone, "abc12345", "王五");
        return signIn(phone, "abc12345");
    }

    /** A moment later (the last scan's 3 s are over), the bind screen again, from Mine. */
    private BindDeviceActivity bindScreenFromMine(MainActivity main) {
        idle(3000);
        tab(main, R.id.navigation_mine);
        tap(main, R.id.ll_fitpatch_bind);
        return follow(BindDeviceActivity.class);
    }

    @Test
    public void aTapOnTheScannedPatchBindsIt() throws Exception {
        MainActivity main = signedIn("13900000001");
        PatchStandIn patch = patch("FP0000000001", "C0:FF:EE:00:00:01");
        bindFromHome(main, patch);
        assertEquals(patch.mac, DeviceUtils.getBoundMac(main));
        waitUntil("the details on the server", () -> server.fitpatch(patch.mac) != null);
        JsonObject posted = server.fitpatch(patch.mac);
        assertEquals("FP0000000001", posted.get("serialNumber").getAsString());
        assertEquals("FP-H1 V1.1", posted.get("model").getAsString());
        assertEquals("1.0.3", posted.get("firmwareVersion").getAsString());
        assertEquals(server.account("13900000001").get("id").getAsLong(), posted.get("accountId").getAsLong());
    }

    @Test
    public void theBoundRowUnbindsThePatchWhichCanThenBeBoundAgain() throws Exception {
        MainActivity main = signedIn("13900000002");
        PatchStandIn patch = patch("FP0000000002", "C0:FF:EE:00:00:02");
        bindFromHome(main, patch);
        BindDeviceActivity bind = bindScreenFromMine(main);
        View row = row(bind, "FitPatch-FP0000000002");
        assertEquals(bind.getString(R.string.unbind_device), label(row, R.id.device_bind_state_msg));
        tapRow(bind, row);
        assertNull(FitpatchDaoOpe.queryByMac(patch.mac));
        assertEquals("", DeviceUtils.getBoundMac(bind));
        waitUntil("the link to close", () -> !patch.isConnected());

        row = row(bind, "FitPatch-FP0000000002");
        assertEquals(bind.getString(R.string.bind_device), label(row, R.id.device_bind_state_msg));
        tapRow(bind, row);
        waitUntil("the bind screen to close", bind::isFinishing);
        assertEquals(bind.getString(R.string.bind_device_success), lastToast());
        assertEquals(patch.mac, DeviceUtils.getBoundMac(bind));
    }

    /** The list takes the serial from the advertisement, else from what a bind stored for that address. */
    @Test
    public void aPatchAdvertisingNoSerialIsListedByNameThenWithItsStoredSerial() throws Exception {
        MainActivity main = signedIn("13900000003");
        PatchStandIn patch = patch("FP0000000003", "C0:FF:EE:00:00:03", false);
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        View row = row(bind, "FitPatch-FP0000000003");
        assertEquals(View.GONE, row.findViewById(R.id.serialnumber).getVisibility());
        tapRow(bind, row);
        waitUntil("the patch's details", () -> FitpatchDaoOpe.queryByMac(patch.mac) != null
                && "FP0000000003".equals(FitpatchDaoOpe.queryByMac(patch.mac).serialNumber));

        bind = bindScreenFromMine(main);
        assertEquals("FP0000000003", label(row(bind, "FitPatch-FP0000000003"), R.id.serialnumber));
    }

    /** A patch that does not answer: the bind fails after its 5 s and the binding is cleared. */
    @Test
    public void aBindThatDoesNotConnectInTimeFailsAndClearsTheBinding() throws Exception {
        MainActivity main = signedIn("13900000004");
        PatchStandIn patch = patch("FP0000000004", "C0:FF:EE:00:00:04");
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        View row = row(bind, "FitPatch-FP0000000004");
        patch.remove();
        tapRow(bind, row);
        assertEquals(patch.mac, DeviceUtils.getBoundMac(bind));
        waitUntil("the bind to fail", () -> bind.getString(R.string.bind_device_fail).equals(lastToast()));
        assertEquals("", DeviceUtils.getBoundMac(bind));
        assertNull(FitpatchDaoOpe.queryByMac(patch.mac));
        assertFalse(bind.isFinishing());
        assertEquals(bind.getString(R.string.bind_device), label(row(bind, "FitPatch-FP0000000004"), R.id.device_bind_state_msg));
    }
}
