package com.obvifen.measure;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.fragment.HomeFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


import static org.robolectric.Shadows.shadowOf;

/**
 * The measurement jobs' shared steps: an activated account signed in, the phone's Bluetooth,
 * location and storage as a user sets them, a patch bound from Home, and the Home pages.
 */
public abstract class MeasureRun extends JobRun {
    private PatchStandIn patch;

    /**
     * Signs up, activates an auth code the stand-in was given (as a user types it), saves the
     * fast-rate alarm and signs in.
     */
    protected MainActivity activatedUser(String phone) throws Exception {
        register(phone, "abc12345", "赵六");
        signIn(phone, "abc12345").finish();
        server.seedAuthCode("AC" + phone, 1, 3, 365);
        activate("AC" + phone).finish();
        enableFastRateAlarm();
        return signIn(phone, "abc12345");
    }

    /**
     * The user's saved alarm settings (as the alarm screen saves them through the app's service):
     * fast rate above 100 alarms, with its sound. Read by the next main screen.
     */
    protected void enableFastRateAlarm() {
        AlarmSettingModel m = new AlarmSettingModel();
        m.tac = true;
        m.tacVoice = true;
        m.heartRateLimitMax = 100;
        m.heartRateLimitMin = 60;
        boolean[] saved = new boolean[1];
        new AlarmSettingService(RuntimeEnvironment.getApplication()).updateAlarmSetting(m, new ResultCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse r) { saved[0] = true; }
            public void onFailure(String error, Throwable e) { throw new AssertionError(error); }
        });
        waitUntil("the alarm settings saved", () -> saved[0]);
    }

    /** As the user: Bluetooth on, location on, the Bluetooth, location and all-files permissions granted. */
    protected void phoneReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");     // the phone's shared storage
    }

    /** Switches a patch on and binds it from Home as a person does: connect, the scanned row, back. */
    protected PatchStandIn bindPatch(MainActivity main) {
        phoneReady();
        patch = PatchStandIn.install("FP0000000009", "C0:FF:EE:00:00:09");
        tap(main, R.id.bt_connect);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        ListView list = bind.findViewById(R.id.device_list);
        View[] row = new View[1];
        waitUntil("the patch in the scan list", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (("FitPatch-" + patch.serial).equals(((TextView) v.findViewById(R.id.device_name_msg)).getText().toString())) row[0] = v;
            }
            return row[0] != null;
        });
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        waitUntil("the bind screen to close", bind::isFinishing);
        waitUntil("the patch's details read", () -> {
            DBFitPatch p = FitpatchDaoOpe.queryByMac(patch.mac);
            return p != null && patch.serial.equals(p.serialNumber);
        });
        return patch;
    }

    /** Lets the app run this long in real time (a recording's duration is wall-clock time). */
    protected void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(20);
        }
    }

    /** Home's measurement page of this class (real-time 0, quick 1, offline 2). */
    protected <T extends Fragment> T page(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                for (Fragment p : f.getChildFragmentManager().getFragments()) {
                    if (cls.isInstance(p)) return cls.cast(p);
                }
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    protected void tap(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle(0);
    }

    protected String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }
}
