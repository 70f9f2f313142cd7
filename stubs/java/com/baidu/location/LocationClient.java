// Stand-in for the Baidu Location SDK's LocationClient (not served by any registry; the real one is a native
// positioning service): a device that has no fix of its own. A run gives it fixes through deliver(), which hands each
// one to the listeners of every started client, on the main thread as the SDK does.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private static final List<LocationClient> STARTED = new ArrayList<>();

    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;

    public LocationClient(Context context) {
    }

    /** Device side: a fix for every client started when it arrives on the main thread. */
    public static void deliver(final BDLocation location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<LocationClient> clients;
                synchronized (STARTED) {
                    clients = new ArrayList<>(STARTED);
                }
                for (LocationClient client : clients) {
                    for (BDAbstractLocationListener listener : new ArrayList<>(client.listeners)) {
                        listener.onReceiveLocation(location);
                    }
                }
            }
        });
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        synchronized (STARTED) {
            if (!STARTED.contains(this)) {
                STARTED.add(this);
            }
        }
    }

    public void stop() {
        synchronized (STARTED) {
            STARTED.remove(this);
        }
    }

    public boolean isStarted() {
        synchronized (STARTED) {
            return STARTED.contains(this);
        }
    }

    // The stand-in device cannot tell whether its Wi-Fi is a mobile hot spot, so no request is made.
    public boolean requestHotSpotState() {
        return false;
    }

    // The stand-in never runs as a foreground service, so there is nothing to leave.
    public void disableLocInForeground(boolean removeNotification) {
    }
}
