package com.obvifen.patch;

import android.support.v4.app.Fragment;
import android.view.View;

import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.fragment.HomeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's header shows the bound patch, its link and battery, and reconnects it on a tap. */
public class PatchStatusTest extends PatchRun {

    /**
     * Runs the shared setup in a fixed order: phone ready, account registered and signed in, patch
     * switched on, then bound. The patch is handed back through patch[0] because the return value
     * is the activity.
     */
    private MainActivity bound(String phone, PatchStandIn[] patch, String serial, String mac) throws Exception {
        phoneReady();
        register(phone, "abc12345", "周八");
        MainActivity main = signIn(phone, "abc12345");
        patch[0] = patch(serial, mac);
        bindFromHome(main, patch[0]);
        return main;
    }

    /**
     * Compares drawable resource ids, taken from the Robolectric shadow of iv_power's background,
     * instead of comparing images.
     */
    private int batteryIcon(MainActivity main) {
        return shadowOf(main.findViewById(R.id.iv_power).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aLostLinkShowsOnHomeAndATapReconnectsThePatch() throws Exception {
        PatchStandIn[] patch = new PatchStandIn[1];
        MainActivity main = bound("13900000021", patch, "FP0000000021", "C0:FF:EE:00:00:21");
        patch[0].dropLink();
        // The expected text is read from the app's resources, so the wait tracks the string the
        // app itself shows.
        String none = main.getString(R.string.no_device_connected);
        waitUntil("Home to show the lost link", () -> none.equals(text(main, R.id.tv_ble_name)));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_power).getVisibility());

        tap(main, R.id.ll_device);
        waitUntil("Home to show the patch again", () -> "FP0000000021".equals(text(main, R.id.tv_ble_name)));
        waitUntil("its battery", () -> main.findViewById(R.id.iv_power).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_ble_power1111, batteryIcon(main));                 // 80 %
    }

    @Test
    public void aLowBatteryRaisesThePowerAlarmUntilThePatchIsCharged() throws Exception {
        PatchStandIn[] patch = new PatchStandIn[1];
        MainActivity main = bound("13900000022", patch, "FP0000000022", "C0:FF:EE:00:00:22");
        HomeFragment home = null;
        // Walks every fragment in the manager and keeps the last HomeFragment it finds.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = (HomeFragment) f;
        }
        // A final copy for the lambdas below, because home is reassigned in the loop and so cannot
        // be captured.
        HomeFragment h = home;
        // By these two checks, 15 counts as low battery and 20 does not, and each level maps to
        // its own icon.
        patch[0].setBattery(15);
        waitUntil("the low-power alarm", () -> h.isPowerLow
                && text(main, R.id.tv_autoscroll).contains(main.getString(R.string.power_low_please_charge)));
        assertEquals(R.drawable.ic_ble_power0, batteryIcon(main));

        patch[0].setBattery(20);
        waitUntil("the alarm to clear", () -> !h.isPowerLow);
        assertEquals(R.drawable.ic_ble_power1, batteryIcon(main));
    }
}
