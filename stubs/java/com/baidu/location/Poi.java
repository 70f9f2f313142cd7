// Stand-in for the Baidu Location SDK's Poi (not served by any registry). The stand-in device reports no POI list
// (BDLocation.getPoiList() is null), so none is made.
package com.baidu.location;

public class Poi {
    private String name;

    public String getName() {
        return name;
    }
}
