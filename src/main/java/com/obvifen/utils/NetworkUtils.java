/*
 * Reports whether the phone is online and which kind of connection it is using. The connected and
 * Wi-Fi checks go to WifiHelper through the application instance. The type queries read the active
 * NetworkInfo from ConnectivityManager, and the text form is built from the numeric type.
 */
package com.obvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obvifen.ui.component.BaseApplication;

/**
 * Network state of the phone, read through the application context.
 */
public class NetworkUtils {

    /**
     * The mobile codes equal their generation number, so getNetworkType(Context) can build "2G",
     * "3G" or "4G" by appending "G" to the code.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;

    public static boolean isNetworkConnected() {
        return WifiHelper.getInstance(BaseApplication.getInstance()).isNetworkConnected();
    }

    /**
     * Gives the same result as isNetworkConnected, with no separate availability check.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    public static boolean isWifiConnected() {
        return WifiHelper.getInstance(BaseApplication.getInstance()).isWifiConnected();
    }

    /**
     * Returns null when no network is active, and both callers check for that.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * 0 no network, 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G.
     */
    public static int getNetworkType() {
        NetworkInfo info = activeNetwork(BaseApplication.getInstance());
        // A network that exists but is not yet connected, for example one still connecting, counts
        // as none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any connection that is not Wi-Fi reaches this switch. The five older radio subtypes
        // listed give 2G and LTE gives 4G. Every other subtype, unknown ones included, falls to
        // 3G, so NETWORK_TYPE_UMTS gives 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            default:
                return TYPE_3G;
        }
    }

    /**
     * The same as text: "NONE", "WIFI", "2G", "3G" or "4G".
     */
    public static String getNetworkType(Context context) {
        // The type comes from getNetworkType(), which reads the network through the application
        // instance rather than the passed context. For example, code 4 reaches the default branch
        // and becomes "4G".
        int type = getNetworkType();
        switch (type) {
            case TYPE_NONE:
                return "NONE";
            case TYPE_WIFI:
                return "WIFI";
            default:
                return type + "G";
        }
    }

    /**
     * Type and subtype names of the active network, e.g. "MOBILE LTE"; empty when offline.
     */
    public static String getNetworkInfo(Context context) {
        // Unlike getNetworkType, this skips the isConnected check, so a network that is still
        // connecting still reports its names.
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        return info.getTypeName() + " " + info.getSubtypeName();
    }
}
