package com.obvifen.background;


import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.member.MemberRun;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** A record left unfinished is closed, its tail uploaded, when the idle patch connects. */
public class UnfinishedRecordTest extends MemberRun {

    @Test
    public void anUnfinishedRecordIsClosedWhenTheIdlePatchConnects() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        phoneReady();
        PatchStandIn.install("FP0000000001", "AA:BB:CC:00:00:01");
        server.seedAuthCode("CARD-30", 1, 1, 30);
        member("13800000051", "CARD-30").finish();

        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        int id = recordAsMeasured(data);

        // Main starts again (Home fetches the unfinished record), then the patch is bound from Home and connects idle
        MainActivity main = launch(MainActivity.class);
        idle(1000);
        tap(main, R.id.ll_device);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        tapRow(bind, row(bind, "FitPatch-FP0000000001"));
        waitUntil("status 2 on the server", () -> server.records("13800000051").get(0).get("status").getAsInt() == 2);
        assertArrayEquals(data, server.ossObject("data/" + id + ".dat"));
        waitUntil("the local row to go", () -> EcgRecordOp.queryForRecordId(id).isEmpty());
    }
}
