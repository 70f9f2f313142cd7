// Stand-in for the Baidu Map SDK's BaiduMap (not served by any registry): keeps the overlays it is given and the map
// status (centre, zoom) for its MapView to draw.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    final List<OverlayOptions> overlays = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 12f;
    private final MapView view;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.status.target != null) {
            target = update.status.target;
        }
        if (!Float.isNaN(update.status.zoom)) {
            zoom = update.status.zoom;
        }
        view.invalidate();
    }

    // The plain view has no animation: the new status applies at once.
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    // The "my location" layer shows only data given through setMyLocationData, which the app never calls.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }
}
