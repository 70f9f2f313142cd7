package com.obvifen.measure;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.fragment.HomeFragment;

import org.robolectric.RuntimeEnvironment;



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

    /** Switches a patch on and binds it from Home as a person does: connect, the scanned row, back. */
    protected PatchStandIn bindPatch(MainActivity main) {
        phoneReady();
        patch = PatchStandIn.install("FP0000000009", "C0:FF:EE:00:00:09");
        bindFromHome(main, patch);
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
