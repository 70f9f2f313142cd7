/*
 * Three independent checks for the given context: whether Wi-Fi is on, whether the GPS provider is
 * on, and whether fine location is granted.
 */
package com.obvifen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks needed before the Wi-Fi setup of the recharge stand.
 */
public class DeviceStateHelper {

    public static boolean isWifiEnabled(Context context) {
        return WifiHelper.getInstance(context).isWifiEnabled();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location alone gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Only fine location counts; coarse location alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
