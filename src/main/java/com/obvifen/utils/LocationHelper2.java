/*
 * Picks a location provider and, when a location permission is held, reads the last known fix into
 * single-slot arrays that getLatitude and getLongitude return. GPS is preferred over the network
 * provider. With no enabled provider, a toast is shown and the stored coordinates stay as they
 * were. A missing or mocked fix resets both coordinates to 0.0. It also registers a listener for
 * updates, and that listener unregisters itself on the first location change without storing
 * anything.
 */
package com.obvifen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.List;

public class LocationHelper2 {

     /**
      * Holds the latest latitude in its only slot; Java's default makes it 0.0 until
      * requestLocation stores a value.
      */
     final double[] latitude = new double[1];
     final double[] longitude = new double[1];

    private Context context;

    public LocationHelper2(Context context){
        this.context=context;
    }

    public double getLatitude(){
        return latitude[0];
    }

    public double getLongitude(){
        return longitude[0];
    }

    public void requestLocation() {
        String providerName = null;


        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to providers that are currently enabled.
        List<String> providerList = locationManager.getProviders(true);
        if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            providerName = LocationManager.GPS_PROVIDER;
        } else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            providerName = LocationManager.NETWORK_PROVIDER;
        } else {
            Toast.makeText(context, "没有位置提供器可供使用", Toast.LENGTH_LONG).show();
            return;
        }

        // The negated AND holds when at least one of fine or coarse location is granted; with
        // neither granted, nothing is read or registered.
        if (!(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {

            Location location = locationManager.getLastKnownLocation(providerName);
            // Mocked fixes are handled like a missing fix, so callers see 0.0, 0.0 rather than a
            // mock position.
            if (location != null&&!location.isFromMockProvider()) {
                latitude[0]= location.getLatitude();
                longitude[0]=location.getLongitude();
            } else {
                latitude[0]=0.0d;
                longitude[0]=0.0d;
            }

            // Asks for updates at most every 5000 ms and only after at least 1 metre of movement.
            locationManager.requestLocationUpdates(providerName, 5000, 1, new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    // Unregisters on the first callback, so at most one update is ever delivered.
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        }
    }

}
