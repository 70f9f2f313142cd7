// Stand-in for the Baidu Map SDK's BitmapDescriptor (not served by any registry): names the drawable a marker shows.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    // The real one frees its bitmap; the stand-in holds only a resource id, which MapView draws from.
    public void recycle() {
    }
}
