package com.obvifen.patch;


import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.ui.activity.MainActivity;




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

}
