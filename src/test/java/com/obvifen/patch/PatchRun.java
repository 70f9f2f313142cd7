package com.obvifen.patch;

import android.Manifest;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;


import static org.robolectric.Shadows.shadowOf;

/** The patch jobs' shared steps: the phone's Bluetooth and location on, a patch bound from Home. */
public abstract class PatchRun extends JobRun {

    /** Opens a tab of Main's bottom bar as a person taps it. */
    protected void tab(MainActivity main, int item) {
        ((android.support.design.widget.BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle(0);
    }

    /** Switches a patch on near the phone. */
    protected PatchStandIn patch(String serial, String mac) {
        return patch(serial, mac, true);
    }

    protected PatchStandIn patch(String serial, String mac, boolean advertisesSerial) {
        return PatchStandIn.install(serial, mac, advertisesSerial);
    }

    /**
     * As the user: Bluetooth on, location on, the Bluetooth and location permissions granted, and
     * the storage access that Login asks for (the app then makes its folders).
     */
    protected void phoneReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The row of the scan list that shows this name, once the scan has listed it. */
    protected View row(BindDeviceActivity bind, String name) {
        ListView list = bind.findViewById(R.id.device_list);
        View[] found = new View[1];
        waitUntil("a scan row of " + name, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (name.equals(((TextView) v.findViewById(R.id.device_name_msg)).getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a scan row as a person does. */
    protected void tapRow(BindDeviceActivity bind, View row) {
        ListView list = bind.findViewById(R.id.device_list);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    /**
     * Binds the patch as a person does from Home: "connect" opens the bind screen, the scan lists
     * the patch, a tap on its row binds it; returns once the screen has closed and the app has
     * read and stored the patch's details.
     */
    protected void bindFromHome(MainActivity main, PatchStandIn patch) {
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        tapRow(bind, row(bind, "FitPatch-" + patch.serial));
        waitUntil("the bind screen to close", bind::isFinishing);
        waitUntil("the patch's details", () -> {
            DBFitPatch stored = FitpatchDaoOpe.queryByMac(patch.mac);
            return stored != null && patch.serial.equals(stored.serialNumber);
        });
    }
}
