// Stand-in for the Baidu Map SDK's MapStatusUpdate (not served by any registry): the status change to apply.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
