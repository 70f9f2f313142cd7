// Stand-in for the Baidu Map SDK's SDKInitializer (not served by any registry; the real one loads native engines).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    // The stand-in map is a plain view: there is no native engine to load and no API key to check.
    public static void initialize(Context context) {
    }
}
