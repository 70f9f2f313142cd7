package com.obvifen;

import android.Manifest;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.activity.BindDeviceActivity;
import org.robolectric.shadows.ShadowEnvironment;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obvifen.ble2.BleManager;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.host.BackendStandIn;
import com.obvifen.host.PatchStandIn;
import com.obvifen.host.PhoneHost;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.InputActivateCodeActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the backend stand-in, a phone-sized screen, and the steps a person
 * takes (start a screen, type, tap, wait for the answer, follow the next screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class JobRun {
    protected BackendStandIn server;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void startServer() {
        server = BackendStandIn.start();
        server.reset();
        BasicService.STAND_IP = "127.0.0.1";   // the charging stand's address: here, this machine
        PhoneHost.runStartedServices();
    }

    /** The app's singletons outlive a test in this JVM, where a phone would start a new process. */
    @After
    public void endProcess() throws Exception {
        PhoneHost.endServices();
        PatchStandIn.removeAll();
        // the app's timers (uploads, polling) die with its process; here they are cancelled as Timer.cancel does
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
            Field queue = t.getClass().getDeclaredField("queue");
            Field more = t.getClass().getDeclaredField("newTasksMayBeScheduled");
            queue.setAccessible(true);
            more.setAccessible(true);
            Object tasks = queue.get(t);
            synchronized (tasks) {
                more.setBoolean(t, false);
                java.lang.reflect.Method clear = tasks.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(tasks);
                tasks.notify();
            }
        }
        Field ble = BleManager.class.getDeclaredField("instance");
        ble.setAccessible(true);
        if (ble.get(null) != null) BleManager.getInstance().stopPolling();
        if (MqService.messageClient != null && MqService.messageClient.isConnected) MqService.messageClient.close();
        MqService.messageClient = null;
        String[][] statics = {
                {"com.obvifen.localdb.action.DbManager", "daoSession"},
                {"com.obvifen.sdk.http.AsynHttpClient", "mInstance"},
                {"com.obvifen.sdk.http.HttpClientHelper", "instance"},
                {"com.obvifen.ble2.BleManager", "instance"},
                {"com.obvifen.ble.ecg.EcgMeasureManager", "instance"},
                {"com.obvifen.utils.WifiHelper", "instance"},
                {"com.obvifen.utils.FileDownloader", "instance"},
                {"com.obvifen.utils.FirmwareUpdateUtil", "instance"},
                {"com.obvifen.localdb.action.EcgRecordOp", "record"}};
        for (String[] s : statics) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String[] s : new String[][]{{"com.baidu.location.LocationClient", "STARTED"},
                {"android.support.v4.content.FileProvider", "sCache"}}) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            Object held = f.get(null);
            if (held instanceof java.util.Collection) ((java.util.Collection<?>) held).clear();
            else ((java.util.Map<?, ?>) held).clear();
        }
    }

    /** Runs the app (main looper and the server's answers) until the condition holds, 15 s at most. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 15000);
    }

    /** As above, for conditions that take up to this many ms (the app's own timers run in real time). */
    protected void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            collectStarted();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets this much of the app's own time pass. */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        collectStarted();
    }

    private void collectStarted() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
        }
    }

    /** Waits until the app starts this activity and returns the intent it was started with. */
    protected Intent startedIntent(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", () -> {
            for (Intent i : started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    started.remove(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether the app has started this activity by now. */
    protected boolean wasStarted(Class<? extends Activity> cls) {
        collectStarted();
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Waits for the app to start this activity, then brings it up as the system would. */
    protected <T extends Activity> T follow(Class<T> cls) {
        return launch(cls, startedIntent(cls));
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** An account, made as the app's sign-up makes it: a captcha, an SMS code, then register. */
    protected void register(String phone, String password, String name) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("https://api.example/api/verification/captcha").build()).execute()) {
            assertEquals(200, r.code());
        }
        RegisterService service = new RegisterService(RuntimeEnvironment.getApplication());
        boolean[] done = new boolean[1];
        service.getRegisterVerifyCode(phone, server.lastCaptcha(), new Callback(done));
        waitUntil("the SMS code", () -> done[0]);
        done[0] = false;
        service.register(phone, server.lastSmsCode(phone), name, password, new Callback(done));
        waitUntil("the sign-up", () -> done[0]);
        if (server.account(phone) == null) fail("sign-up of " + phone + " failed");
    }

    /** The privacy terms agreed on the first launch, through the welcome pages to Login. */
    protected LoginActivity agreeOnFirstLaunch() {
        launch(AppStartActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        assertEquals(View.GONE, welcome.findViewById(R.id.enter).getVisibility());
        ((ViewPager) welcome.findViewById(R.id.guide_vp)).setCurrentItem(2);   // the last page shows enter
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.enter).getVisibility());
        tap(welcome, R.id.enter);
        return follow(LoginActivity.class);
    }

    /** Types an auth code that the staff gave the stand-in into the activation screen; returns the result screen. */
    protected ActivateResultActivity activate(String code) {
        InputActivateCodeActivity input = launch(InputActivateCodeActivity.class);
        type(input, R.id.et_code, code);
        tap(input, R.id.bt_ok);
        return follow(ActivateResultActivity.class);
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    protected MainActivity signIn(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_login_user, phone);
        type(login, R.id.et_login_pwd, password);
        tap(login, R.id.bt_login);
        return follow(MainActivity.class);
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
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");     // the phone's shared storage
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

    private static final class Callback implements com.obvifen.sdk.http.ResultCallback<com.obvifen.sdk.http.AsynClient.HttpResponse> {
        private final boolean[] done;

        Callback(boolean[] done) {
            this.done = done;
        }

        @Override
        public void onSuccess(com.obvifen.sdk.http.AsynClient.HttpResponse response) {
            done[0] = true;
        }

        @Override
        public void onFailure(String error, Throwable e) {
            fail("the server refused: " + error);
        }
    }
}
