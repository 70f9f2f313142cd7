package com.obvifen.patch;

import com.obvifen.host.PatchStandIn;
import com.google.gson.JsonObject;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.ui.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: bind and unbind the patch. */
public class BindTest extends PatchRun {

    @Test
    public void aTapOnTheScannedPatchBindsIt() throws Exception {
        phoneReady();
        register("13900000001", "abc12345", "王五");
        MainActivity main = signIn("13900000001", "abc12345");
        PatchStandIn patch = patch("FP0000000001", "C0:FF:EE:00:00:01");
        bindFromHome(main, patch);
        assertEquals(patch.mac, DeviceUtils.getBoundMac(main));
        waitUntil("the details on the server", () -> server.fitpatch(patch.mac) != null);
        JsonObject posted = server.fitpatch(patch.mac);
        assertEquals("FP0000000001", posted.get("serialNumber").getAsString());
        assertEquals("FP-H1 V1.1", posted.get("model").getAsString());
        assertEquals("1.0.3", posted.get("firmwareVersion").getAsString());
        assertEquals(server.account("13900000001").get("id").getAsLong(), posted.get("accountId").getAsLong());
    }
}
