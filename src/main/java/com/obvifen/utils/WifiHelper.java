/*
 * Wraps the system WifiManager to find, create and activate saved Wi-Fi configurations by SSID,
 * and to scan and check connectivity. connectToScanResult is the main path: it classes the
 * network's security from its capability string, adds a configuration through createConfiguration
 * and addNetwork only when none is saved, then connects through connectToSavedSsid. SSIDs are
 * compared with every double quote stripped, because saved configurations store them quoted, so
 * callers pass bare names. The single instance keeps the application context, so holding it does
 * not keep the caller's Activity alive.
 */
package com.obvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiHelper {

    public static final String TAG = "WiFiHelper";
    private static WifiHelper instance;

    private WifiManager wifiManager;
    private Context context;
    private WifiInfo connectionInfo;

    /**
     * Security classes passed to createConfiguration as its type.
     */
    private static final int TYPE_OPEN = 0;
    private static final int TYPE_WPA = 1;
    private static final int TYPE_WEP = 2;
    private static final int TYPE_WPA2 = 3;


    public static WifiHelper getInstance(Context context) {
        if (instance==null) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    private WifiHelper(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * enableNetwork with true also disables every other saved network, and reassociate then asks
     * the radio to join. netId is -1 when the system rejects the configuration, and that value is
     * still passed on.
     */
    public int addNetwork(WifiConfiguration wcg) {
        int netId = wifiManager.addNetwork(wcg);
        boolean flag = wifiManager.enableNetwork(netId, true);
        wifiManager.reassociate();
        Log.i(TAG, "添加成功？ " + flag +" "+netId);
        return netId;
    }

   //当前存在的ssid 不加双引号
    public boolean connectToSavedSsid(String ssid){
        WifiConfiguration tempConfig;
        boolean result = false;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) return false;
        // Only the first saved network whose bare SSID equals ssid is used. The disconnect result
        // is only logged, and the method returns true only when both enable and reconnect succeed.
        for (Iterator iterator = configs.iterator(); iterator.hasNext(); ) {
            tempConfig = (WifiConfiguration) iterator.next();
            String tmpSsid=tempConfig.SSID.replace("\"", "");
            Log.i(TAG, tempConfig.SSID + "  connect " + tmpSsid);
            if (!TextUtils.isEmpty(tmpSsid) && tmpSsid.equals(ssid)) {
                boolean disconnect=wifiManager.disconnect();
                boolean enableNetwork=wifiManager.enableNetwork(tempConfig.networkId, true);
                boolean reconnect=wifiManager.reconnect();
                Log.d(TAG,tmpSsid+" ,networkId="+tempConfig.networkId+",d = "+disconnect+",e = "+enableNetwork+",r = "+reconnect);
                result = enableNetwork && reconnect;
                break;
            }
        }
        return result;
    }

    public boolean connectToScanResult(ScanResult scanResult, String password){

        int scanResultType = TYPE_OPEN;
        if (scanResult != null) {
            // The WPA test runs first, so a capability string such as "[WPA2-PSK-CCMP]" contains
            // "WPA" and is classed TYPE_WPA. Strings that match none of the tests stay TYPE_OPEN.
            if (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("wpa")) {
                scanResultType = TYPE_WPA;
            } else if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("wep")) {
                scanResultType = TYPE_WEP;
            } else if (scanResult.capabilities.contains("WPA2") || scanResult.capabilities.contains("wpa2")) {
                scanResultType = TYPE_WPA2;
            }
        }
        if (scanResult == null) return false;
        String ssid = scanResult.SSID;
        Log.d(TAG, "连接底座WiFi " + ssid + ",pwd " + password+",password_type "+scanResultType);
        WifiConfiguration configuration = findConfiguration(ssid);
        int netId = -1;
        // An existing saved configuration is reused as it is, so the password argument is not
        // applied and netId stays -1 in the log.
        if (configuration == null) {
            netId =addNetwork(createConfiguration(scanResult.SSID, password, scanResultType));
        }
        Log.i(TAG, "添加的WiFi " + netId);
        boolean connect=connectToSavedSsid(ssid);
        Log.i(TAG, "连接成功 " + connect);
        return connect;
    }


    /**
     * @param SSID ssid 不带双引号
     */
    public WifiConfiguration createConfiguration(String SSID, String password, int type){
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        // WifiConfiguration expects text SSIDs and keys wrapped in double quotes, which is why
        // callers pass the bare name.
        configuration.SSID = "\"" + SSID + "\"";
        if (type == TYPE_OPEN) {
            configuration.hiddenSSID = true;
            configuration.wepKeys[0] = "";
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;
        }
        if (type == TYPE_WPA) {
            configuration.preSharedKey = "\"" + password + "\"";
            configuration.hiddenSSID = true;
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.status = WifiConfiguration.Status.ENABLED;

        }
        if (type == TYPE_WEP) {
            configuration.hiddenSSID = true;
            configuration.wepKeys[0] = "\"" + password + "\"";
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;
        }
        // A type that matches none of the three branches, such as TYPE_WPA2, returns a
        // configuration with only the quoted SSID set.
        return configuration;
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }



    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo!=null && networkInfo.isConnected());
    }


    /**
     * Checks the Wi-Fi network specifically, whereas isNetworkConnected accepts any active
     * network.
     */
    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }


    /**
     * When not connected, getNetworkId gives -1 and no saved configuration matches. The
     * placeholder "UnKnow" is then compared instead, so the result is false for any other ssid.
     */
    public boolean isConnectedTo(String ssid) {

        WifiConfiguration tempConfig;
        String connectedSsid="UnKnow";
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

        if (configs == null) return false;
        int netId = wifiManager.getConnectionInfo().getNetworkId();
        for (Iterator iterator = configs.iterator(); iterator.hasNext(); ) {
            tempConfig = (WifiConfiguration) iterator.next();
            if(tempConfig.networkId==netId){
                connectedSsid=tempConfig.SSID.replace("\"", "");
                Log.i(TAG, "connected ssid=" + connectedSsid);
                break;
            }
        }

        return !TextUtils.isEmpty(connectedSsid) && connectedSsid.equals(ssid);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns the first saved configuration whose bare SSID equals ssid, or null when none matches
     * or the list is empty or unavailable.
     */
    public WifiConfiguration findConfiguration(String ssid) {
        WifiConfiguration tempConfig;
        WifiConfiguration result = null;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

        if(configs!=null&&configs.size()>0) {
            for (Iterator iterator = configs.iterator(); iterator.hasNext(); ) {
                tempConfig = (WifiConfiguration) iterator.next();
                String tmpSsid=tempConfig.SSID.replace("\"", "");
                if (tmpSsid.equals(ssid)) {
                    result = tempConfig;
                    Log.i(TAG, tempConfig.SSID + "  isWifiConfigurationExists " + tmpSsid);
                    break;
                }
            }
        }
        return result;
    }


    public ScanResult scanForSsid(String ssid) {
        ScanResult scanResult=null;
        // Blocks the calling thread for two seconds to let the scan fill in, so it must run off
        // the main thread. If the scan has not finished by then, the previous cached results are
        // searched.
        boolean result = wifiManager.startScan();
        Log.i(TAG, "Scan " + result);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult sRt : scanResults) {
            String tmpSsid=sRt.SSID.replace("\"", "");
            if (tmpSsid.equals(ssid)) {
                Log.e(TAG, "扫描wifi结果: " + sRt.SSID + "  RSSI:" + sRt.level );
                scanResult = sRt;
                break;
            }
        }
        return scanResult;
    }

    public List<ScanResult> scanNetworks() {
       // Does not wait for the scan it starts, so the list holds whatever results the system
       // already had. Entries with an empty SSID, such as hidden networks, are removed.
       boolean result = wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        Iterator<ScanResult> iterator = scanResults.iterator();
        while (iterator.hasNext()) {
            ScanResult sRt = iterator.next();
            Log.d(TAG, "扫描wifi结果: " + sRt.SSID + "  RSSI:" + sRt.level);
            if(TextUtils.isEmpty(sRt.SSID)) iterator.remove();
        }
        return scanResults;
    }

}
