/*
 * Tests binding the patch against the test server. The bind screen opens from Home's connect
 * button or from Mine. A tap on a scanned row binds the patch: the screen closes and the patch's
 * address is stored locally. The patch's details are then posted to the server under the account.
 * Other cases cover tapping the bound row to unbind and bind again, listing a patch with no serial
 * in its advertisement, a bind that times out, and the order of the Bluetooth, location and
 * permission prompts shown before a scan.
 */
package com.obvifen.patch;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bind and unbind the patch. */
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
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        // Rows are found by the advertised name, FitPatch- followed by the serial.
        View row = row(bind, "FitPatch-FP0000000001");
        assertEquals("FP0000000001", label(row, R.id.serialnumber));
        tapRow(bind, row);
        waitUntil("the bind screen to close", bind::isFinishing);
        assertEquals(bind.getString(R.string.bind_device_success), lastToast());
        // The address is stored as soon as the bind succeeds. The server post comes later, so it
        // is waited for.
        assertEquals(patch.mac, DeviceUtils.getBleAddress(main));
        waitUntil("the details on the server", () -> server.fitpatch(patch.mac) != null);
        JsonObject posted = server.fitpatch(patch.mac);
        assertEquals("FP0000000001", posted.get("serialNumber").getAsString());
        assertEquals("FP-H1 V1.1", posted.get("model").getAsString());
        assertEquals("1.0.3", posted.get("firmwareVersion").getAsString());
        // The posted details belong to the account that signed in.
        assertEquals(server.account("13900000001").get("id").getAsLong(), posted.get("accountId").getAsLong());
    }

    /** Bluetooth on, then location on, then the permissions: each asked for in turn before a scan. */
    @Test
    public void theBindScreenAsksForBluetoothThenLocationThenThePermissions() throws Exception {
        register("13900000005", "abc12345", "王五");
        MainActivity main = signIn("13900000005", "abc12345");
        patch("FP0000000005", "C0:FF:EE:00:00:05");
        // Bluetooth and GPS both start off, so each prompt has a reason to appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        Intent ask = shadowOf(bind).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Refusing Bluetooth closes the bind screen instead of going on to the location check.
        shadowOf(bind).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue("refused: the screen closes", bind.isFinishing());

        BindDeviceActivity again = launch(BindDeviceActivity.class);
        // Bluetooth is switched on before the OK result is delivered, so the screen's check passes
        // on return.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);    // the user switches it on
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // With GPS still off, a dialog comes next, and its confirm opens the location settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();   // location is off
        Intent settings = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(again).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();   // the permissions
        String[] asked = shadowOf(again).getLastRequestedPermission().requestedPermissions;
        // The fine-location permission is the fourth of the permissions requested.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[3]);
        phoneReady();                                                        // granted
        // Request code 1 with four grants, each 0 (PERMISSION_GRANTED). Finding the row afterwards
        // shows that the scan ran.
        again.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0, 0});
        row(again, "FitPatch-FP0000000005");
    }

    @Test
    public void theBoundRowUnbindsThePatchWhichCanThenBeBoundAgain() throws Exception {
        MainActivity main = signedIn("13900000002");
        PatchStandIn patch = patch("FP0000000002", "C0:FF:EE:00:00:02");
        bindFromHome(main, patch);
        BindDeviceActivity bind = bindScreenFromMine(main);
        View row = row(bind, "FitPatch-FP0000000002");
        // A bound patch's row offers unbinding, and the tap that follows unbinds without leaving
        // the screen.
        assertEquals(bind.getString(R.string.unbind_device), label(row, R.id.device_bind_state_msg));
        tapRow(bind, row);
        assertNull(FitpatchDaoOpe.queryByMac(patch.mac));
        // Unbinding removes the local row for the address and empties the stored address, and the
        // link then closes.
        assertEquals("", DeviceUtils.getBleAddress(bind));
        waitUntil("the link to close", () -> !patch.isConnected());

        // The row is looked up again after the unbind and now offers binding.
        row = row(bind, "FitPatch-FP0000000002");
        assertEquals(bind.getString(R.string.bind_device), label(row, R.id.device_bind_state_msg));
        tapRow(bind, row);
        waitUntil("the bind screen to close", bind::isFinishing);
        assertEquals(bind.getString(R.string.bind_device_success), lastToast());
        assertEquals(patch.mac, DeviceUtils.getBleAddress(bind));
    }

    /** The list takes the serial from the advertisement, else from what a bind stored for that address. */
    @Test
    public void aPatchAdvertisingNoSerialIsListedByNameThenWithItsStoredSerial() throws Exception {
        MainActivity main = signedIn("13900000003");
        PatchStandIn patch = patch("FP0000000003", "C0:FF:EE:00:00:03", false);
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        View row = row(bind, "FitPatch-FP0000000003");
        // Without a serial in the advertisement, the row hides its serial field.
        assertEquals(View.GONE, row.findViewById(R.id.serialnumber).getVisibility());
        tapRow(bind, row);
        // The serial arrives from the patch after it connects and is stored under its address. The
        // second visit lists it from there.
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
        // Removing the patch before the tap means the connect cannot succeed.
        patch.remove();
        tapRow(bind, row);
        // The address is stored at the tap, before any link exists, and is cleared again when the
        // bind fails.
        assertEquals(patch.mac, DeviceUtils.getBleAddress(bind));
        Thread.sleep(5000);                  // its time; the next link report (the watchdog's retry) fails it
        waitUntil("the bind to fail", () -> bind.getString(R.string.bind_device_fail).equals(lastToast()));
        assertEquals("", DeviceUtils.getBleAddress(bind));
        assertNull(FitpatchDaoOpe.queryByMac(patch.mac));
        // A failed bind keeps the screen open, and the row offers binding again.
        assertFalse(bind.isFinishing());
        assertEquals(bind.getString(R.string.bind_device), label(row(bind, "FitPatch-FP0000000004"), R.id.device_bind_state_msg));
    }
}
