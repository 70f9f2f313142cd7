// Stand-in for the Baidu Location SDK's BDLocation (not served by any registry): a fix as the stand-in device gives it,
// with type, time, position and accuracy. The device reports no address, POIs, direction, speed, satellites, altitude
// or operator, so those read as empty.
package com.baidu.location;

import java.util.List;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType;
    private String time;
    private double latitude;
    private double longitude;
    private float radius;

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getLocType() {
        return locType;
    }

    public String getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * From here down, every getter returns null, 0 or false for every fix, whatever the options
     * asked for; the Baidu SDK fills these from the located fix when address, POIs, direction or
     * altitude are requested.
     */
    public String getLocTypeDescription() {
        return null;
    }

    public String getCountryCode() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }

    public List<Poi> getPoiList() {
        return null;
    }

    public int getUserIndoorState() {
        return 0;
    }

    public float getDirection() {
        return 0;
    }

    public float getSpeed() {
        return 0;
    }

    public int getSatelliteNumber() {
        return 0;
    }

    public boolean hasAltitude() {
        return false;
    }

    public double getAltitude() {
        return 0;
    }

    public int getGpsAccuracyStatus() {
        return 0;
    }

    public int getOperators() {
        return 0;
    }
}
