// Host side of the backend stand-in: Robolectric's own shadow of libcore's InetAddressUtils resolves any name
// through DNS, so with stubs/hosts every server name passed for a numeric address and the OSS SDK refused its
// https endpoint ("endpoint should not be format with https://ip."). As on a phone, only IP literals count here.
package com.obvifen.host;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
public class ShadowNumericAddress {
    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (address == null || !(address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.matches("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.%\\w]*\\]?"))) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (Exception e) {
            return null;
        }
    }
}
