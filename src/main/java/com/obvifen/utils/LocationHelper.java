/*
 * Wraps one location SDK client per instance. The constructor creates the client with a default
 * high-accuracy option, and callers then register listeners, start and stop it, or swap in their
 * own option. A private lock serialises creation, start and stop, while the option, listener and
 * hot-spot calls run outside it. Option objects are made lazily and cached per instance.
 */
package com.obvifen.utils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {
    private LocationClient locationClient = null;
    private LocationClientOption defaultOption;
    private LocationClientOption customOption;
    private Object lock = new Object();

    public LocationHelper(Context locationContext) {

        synchronized (lock) {
            if (locationClient == null) {
                locationClient = new LocationClient(locationContext);
                // The client starts out with the default option until setLocationOption replaces
                // it.
                locationClient.setLocOption(getLocationOption());
            }
        }
    }

        /**
         * 获取默认的定位参数.
         *
         * @return 默认LocationClientOption
         */
    public LocationClientOption getLocationOption() {
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
            // 设置定位条件
            defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
            defaultOption.setCoorType("bd09ll"); // 设置返回值的坐标类型。
            defaultOption.setScanSpan(3000); // 设置发起定位请求的时间间隔
            defaultOption.setIsNeedAddress(true); // 是否需要地址信息
            defaultOption.setIsNeedLocationDescribe(true); // 是否需要地址描述
            defaultOption.setNeedDeviceDirect(false); // 是否需要手机机头的方向
            defaultOption.setLocationNotify(false); // 设置是否当GPS有效时按照1S/1次频率输出GPS结果
            defaultOption.setIgnoreKillProcess(true);//杀死进程时是否停止定位的服务的判断处理
            defaultOption.setIsNeedLocationDescribe(true); //设置是否需要地址描述
            defaultOption.setIsNeedLocationPoiList(true); //设置是否需要POI结果
            defaultOption.SetIgnoreCacheException(false); // 设置是否收集CRASH信息
            defaultOption.setOpenGps(true); // 设置是否使用gps
            defaultOption.setIsNeedAltitude(false); //设置是否需要海拔高度信息
        }
        return defaultOption;
    }

    /**
     * 获取用户自定义的定位参数，需自己设置参数.
     *
     * @return 自定义LocationClientOption
     */
    public LocationClientOption getCustomLocationOption() {
        // Returns an empty option on the first call; it takes effect only after being passed to
        // setLocationOption.
        if (customOption == null) {
            customOption = new LocationClientOption();
        }
        return customOption;
    }

    /**
     * 判断是否启动定位服务
     *
     * @return true表示已经启动定位服务，false表示定位服务未启动
     */
    public boolean isLocationStarted() {
        return locationClient.isStarted();
    }

    /**
     * 注册定位回调.
     *
     * @param listener BDAbstractLocationListener实例
     * @return true表示注册监听器成功，false表示注册监听器失败。
     */
    public boolean registerLocationListener(BDAbstractLocationListener listener) {
        // Returns false only for a null listener; any non-null listener is passed to the client.
        if (listener != null) {
            locationClient.registerLocationListener(listener);
            return true;
        }
        return false;
    }

    /**
     * 判断是否启动热点
     *
     * @return true表示已经启动热点查询功能，false表示没有启动热点查询。
     */
    public boolean isHotSpotStateOn() {
        return locationClient.requestHotSpotState();
    }

    /**
     * 设置定位参数
     *
     * @param option 一个已经设置过参数的LocationClientOption实例
     * @return 始终返回false
     */
    public boolean setLocationOption(LocationClientOption option) {

        // A null option changes nothing. Otherwise a running client is stopped and not restarted,
        // so callers must call startLocation again after changing options.
        if (option != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            // The passed option replaces the cached custom one, so getCustomLocationOption returns
            // it from then on.
            customOption = option;
            locationClient.setLocOption(customOption);
        }

        return false;
    }

    /**
     * 启动定位.
     */
    public void startLocation() {
        synchronized (lock) {
            // The lock and the isStarted check keep repeated calls from starting the client twice.
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }

    /**
     * 停止定位.
     */
    public void stopLocation() {
        synchronized (lock) {
            // A client that is not running is left alone, so repeated calls have no further
            // effect.
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }
        }
    }

    /**
     * 取消注册定位回调.
     *
     * @param listener BDAbstractLocationListener实例
     */
    public void unregisterLocationListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            locationClient.unRegisterLocationListener(listener);
        }
    }

}
