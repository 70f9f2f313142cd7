/*
 * Robolectric tests that walk the app's charging-stand Wi-Fi setup screens with the JobRun helpers
 * and check what a StandStandIn stand ends up holding. Each test installs an old (joined over its
 * own network) or new (BLE) stand, signs in a fresh account, moves page to page with tap, type and
 * follow, and then checks toasts, the stand's stored SSID, key and server, and the main pager's
 * page. The @Before method grants permissions and turns on location, Wi-Fi and Bluetooth before
 * any screen opens. The @After method removes whatever stand the test installed.
 */
package com.obvifen.wifisetup;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.host.StandStandIn;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ManualConnectWiFiActivity;
import com.obvifen.ui.activity.UploadOfflineDataActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.activity.WifiSetting2Activity;
import com.obvifen.ui.activity.WifiSetting3Activity;
import com.obvifen.ui.activity.WifiSettingActivity;
import com.obvifen.ui.activity.WifiSettingSuccessActivity;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charging stand's Wi-Fi setup, old stand (SoftAP and TCP) and new stand (BLE). */
public class StandWifiSetupTest extends JobRun {
    /**
     * JUnit makes a new instance for each test, so this is null until the test installs a stand;
     * standOff relies on that to skip removal when a test fails early.
     */
    private StandStandIn stand;

    @Before
    public void wifiAndLocationOn() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants the location, Wi-Fi and network permissions on the Robolectric application, so
        // permission checks made by the screens pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is switched on both globally and for the GPS provider, because these are two
        // separate flags in the shadow.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Bluetooth is on for the new-stand tests, which configure the stand over BLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void standOff() throws Exception {
        if (stand != null) stand.remove();
    }

    /** A VIP account (a seeded code activated in the app) on Mine, with the backend knowing its stand model. */
    protected MainActivity vipOnMine(String phone, int standModel) throws Exception {
        // Every test account uses the password abc12345 for both registration and sign-in.
        register(phone, "abc12345", "王五");
        signIn(phone, "abc12345");
        // The code string is "WIFI-" plus the phone number, so it is unique to each test, and the
        // activate call below uses the same string.
        server.seedAuthCode("WIFI-" + phone, 1, 1, 365);
        // The charger is keyed by the account id the app holds after sign-in, so this call has to
        // come after signIn.
        server.seedCharger(DeviceUtils.getAccountId(RuntimeEnvironment.getApplication()), standModel);
        tap(activate("WIFI-" + phone), R.id.bt_to_measure);
        MainActivity main = follow(MainActivity.class);
        // Switches to the Mine tab and waits for the Wi-Fi row, which is the entry point the
        // callers tap.
        main.navigation.setSelectedItemId(R.id.navigation_mine);
        waitUntil("the Wi-Fi row", () -> main.findViewById(R.id.ll_wifi_setting).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Setup page with the stand model known: next step. */
    private void nextOnSetupPage(WifiSetting1Activity page) {
        // Waits for tv_right to become visible before tapping it.
        waitUntil("the stand model", () -> page.findViewById(R.id.tv_right).getVisibility() == View.VISIBLE);
        tap(page, R.id.tv_right);
    }

    @Test
    public void oldStandFromMineJoinsItsNetworkAndTakesTheConfig() throws Exception {
        stand = StandStandIn.installOld();
        // Model 1 routes the setup page to WifiSettingActivity; model 2 (used in the new-stand
        // test) routes it to WifiSetting3Activity.
        MainActivity main = vipOnMine("13800000031", 1);
        tap(main, R.id.ll_wifi_setting);
        nextOnSetupPage(follow(WifiSetting1Activity.class));
        WifiSettingActivity setting = follow(WifiSettingActivity.class);
        type(setting, R.id.wifi_name, "HomeNet");
        type(setting, R.id.wifi_password, "home-pass1");
        tap(setting, R.id.tv_right);

        // The phone has to be on the stand's own network "FitPatch-H1" before the stand holds any
        // config, so the SSID is only checked after this wait.
        waitUntil("the phone on the stand's network", () -> WifiHelper.getInstance(setting).isConnectedTo("FitPatch-H1"));
        waitUntil("the stand's config", () -> stand.getSsid() != null);
        assertEquals("HomeNet", stand.getSsid());
        assertEquals("home-pass1", stand.getKey());
        assertEquals(BasicService.WIFI_CNF_IP, stand.getServer());
        WifiSettingSuccessActivity success = follow(WifiSettingSuccessActivity.class);
        tap(success, R.id.bt_view_report);
        // View report returns to MainActivity, with the pager on index 1.
        assertEquals(1, main.viewPager.getCurrentItem());
    }

    @Test
    public void newStandFromMineListsItsNetworksAndGoesOnline() throws Exception {
        stand = StandStandIn.installNew("66:55:44:33:22:11");
        // The stand lists its networks in seeding order, so index 1 is Neighbour-5G and position 0
        // is HomeNet.
        stand.seeNetwork("HomeNet", "home-pass1");
        stand.seeNetwork("Neighbour-5G", "other-pass");
        MainActivity main = vipOnMine("13800000032", 2);
        tap(main, R.id.ll_wifi_setting);
        nextOnSetupPage(follow(WifiSetting1Activity.class));
        WifiSetting3Activity setting = follow(WifiSetting3Activity.class);

        tap(setting, R.id.iv_arrow);
        waitUntil("the stand's Wi-Fi list", () -> "WiFi列表刷新成功".equals(lastToast()));
        // The stand's network list appears in the latest popup window, whose content view is the
        // ListView.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Neighbour-5G", list.getAdapter().getItem(1));
        // Clicking position 0 copies HomeNet into the name field; only the password then needs
        // typing.
        list.performItemClick(null, 0, 0);
        assertEquals("HomeNet", text(setting, R.id.wifi_name));
        type(setting, R.id.wifi_password, "home-pass1");
        tap(setting, R.id.save_btn);

        WifiSettingSuccessActivity success = follow(WifiSettingSuccessActivity.class);
        assertTrue(stand.isOnline());
        // A new stand receives BLE_CNF_NAME as its server, not the WIFI_CNF_IP that the old stand
        // receives.
        assertEquals(BasicService.BLE_CNF_NAME, stand.getServer());
        success.onBackPressed();
        // idle(0) runs the tasks posted by the back press before the pager is checked; the pager
        // ends on index 3.
        idle(0);
        assertEquals(3, main.viewPager.getCurrentItem());
    }

    /** From the offline upload, the user picks the new stand; its answers and the password rule. */
    @Test
    public void newStandRefusesAShortPasswordAndReportsWrongPasswordAndUnknownNetwork() throws Exception {
        stand = StandStandIn.installNew("66:55:44:33:22:12");
        stand.seeNetwork("HomeNet", "home-pass1");
        register("13800000033", "abc12345", "赵六");
        signIn("13800000033", "abc12345");
        // No charger is seeded for this account, so the setup page shows the model choice and the
        // user picks the new stand.
        tap(launch(UploadOfflineDataActivity.class), R.id.bt_set);
        WifiSetting1Activity page = follow(WifiSetting1Activity.class);
        waitUntil("the model choice", () -> page.findViewById(R.id.new_wifi_set).getVisibility() == View.VISIBLE);
        tap(page, R.id.new_wifi_set);
        WifiSetting3Activity setting = follow(WifiSetting3Activity.class);

        type(setting, R.id.wifi_name, "HomeNet");
        tap(setting, R.id.save_btn);
        // An empty password is refused first; a 7-character password is refused next, so 8
        // characters is the shortest accepted.
        assertEquals("请填写WiFi密码", lastToast());
        type(setting, R.id.wifi_password, "1234567");
        tap(setting, R.id.save_btn);
        assertEquals("密码不能少于8位", lastToast());
        // Two seconds of idle time let any delayed send happen, which proves the refused saves
        // never reached the stand.
        idle(2000);
        assertNull(stand.getSsid());

        // wrong-pass is 10 characters long, so it passes the length rule, but it does not match
        // the seeded home-pass1 and the stand answers with a wrong-password error.
        type(setting, R.id.wifi_password, "wrong-pass");
        tap(setting, R.id.save_btn);
        waitUntil("the wrong-password answer", () -> "密码错误，请重试".equals(lastToast()));
        // The stand never saw a network named Cafe, so it answers that the network cannot be
        // found.
        type(setting, R.id.wifi_name, "Cafe");
        tap(setting, R.id.save_btn);
        waitUntil("the network-not-found answer", () -> "搜索不到目标WiFi".equals(lastToast()));
        assertFalse(stand.isOnline());
        assertFalse(wasStarted(WifiSettingSuccessActivity.class));
    }

    /** Old stand, picked by the user: an empty password refused; "old model" and manual join need its network. */
    @Test
    public void oldStandRefusesAnEmptyPasswordAndASaveOffItsNetwork() throws Exception {
        stand = StandStandIn.installOld();
        register("13800000034", "abc12345", "孙七");
        signIn("13800000034", "abc12345");
        WifiSetting1Activity page = launch(WifiSetting1Activity.class);
        waitUntil("the model choice", () -> page.findViewById(R.id.old_wifi_set).getVisibility() == View.VISIBLE);
        tap(page, R.id.old_wifi_set);
        WifiSettingActivity setting = follow(WifiSettingActivity.class);
        type(setting, R.id.wifi_name, "HomeNet");
        // Only the name was typed, so this save stops at the empty-password toast.
        tap(setting, R.id.tv_right);
        assertEquals("请填写WiFi密码", lastToast());

        tap(setting, R.id.tv_old_model);
        WifiSetting2Activity old = follow(WifiSetting2Activity.class);
        type(old, R.id.wifi_name, "HomeNet");
        type(old, R.id.wifi_password, "home-pass1");
        // The phone is not on FitPatch-H1 yet, so the save is refused with a toast naming that
        // network, and the stand keeps no config.
        tap(old, R.id.tv_right);
        assertEquals("请设置WiFi为“FitPatch-H1”", lastToast());
        assertNull(stand.getSsid());
        ManualConnectWiFiActivity manual = launch(ManualConnectWiFiActivity.class);
        // While the phone is off the stand's network, tv_right leaves the manual-connect page
        // open.
        tap(manual, R.id.tv_right);
        assertFalse(manual.isFinishing());

        // After the phone joins FitPatch-H1, the same taps succeed: the manual page finishes and
        // the old-model save reaches the stand.
        joinInSystemSettings("FitPatch-H1", "012345678");
        tap(manual, R.id.tv_right);
        assertTrue(manual.isFinishing());
        tap(old, R.id.tv_right);
        follow(WifiSettingSuccessActivity.class);
        assertEquals("home-pass1", stand.getKey());
    }

    /** What the user does in the system's Wi-Fi settings: joins a network. */
    private void joinInSystemSettings(String ssid, String password) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration c = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the ASCII pre-shared key wrapped in double
        // quotes.
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = "\"" + password + "\"";
        // addNetwork returns the new network id; enableNetwork with true disables the other
        // networks, and reconnect then joins this one.
        wifi.enableNetwork(wifi.addNetwork(c), true);
        wifi.reconnect();
    }
}
