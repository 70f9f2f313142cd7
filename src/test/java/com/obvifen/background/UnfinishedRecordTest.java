package com.obvifen.background;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.host.PatchStandIn;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.member.MemberRun;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.EcgFileUtil;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** B4: a record left unfinished is closed, its tail uploaded, when the idle patch connects. */
public class UnfinishedRecordTest extends MemberRun {

    @Test
    public void anUnfinishedRecordIsClosedWhenTheIdlePatchConnects() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        // the phone: Bluetooth on, the permissions the bind screen asks for granted, the patch switched on nearby
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PatchStandIn patch = PatchStandIn.install("FP0000000001", "AA:BB:CC:00:00:01");
        server.seedAuthCode("CARD-30", 1, 1, 30);
        member("13800000051", "CARD-30").finish();

        EcgDataModel model = new EcgDataModel();
        model.type = 1;
        model.timebegin = DateUtils.formatDateTime(System.currentTimeMillis());
        int[] id = new int[1];
        new EcgDataService(app).addEcgData(model, new ResultCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse r) { id[0] = ((EcgDataModel) r.toObject(EcgDataModel.class)).id; }
            public void onFailure(String e, Throwable t) { fail(e); }
        });
        waitUntil("the record", () -> id[0] != 0);
        EcgRecord row = new EcgRecord();
        row.ecgId = String.valueOf(id[0]);
        row.createTime = System.currentTimeMillis();
        EcgRecordOp.insertEcgRecord(row);
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        EcgFileUtil.appendEcgData(app, id[0], data);

        // Main starts again (Home fetches the unfinished record), then the patch is bound from Home and connects idle
        MainActivity main = launch(MainActivity.class);
        idle(1000);
        tap(main, R.id.ll_device);
        BindDeviceActivity bind = follow(BindDeviceActivity.class);
        ListView list = bind.findViewById(R.id.device_list);
        waitUntil("the patch in the list", () -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("status 2 on the server", () -> server.records("13800000051").get(0).get("status").getAsInt() == 2);
        assertArrayEquals(data, server.ossObject("data/" + id[0] + ".dat"));
        waitUntil("the local row to go", () -> EcgRecordOp.queryForRecordId(id[0]).isEmpty());
    }
}
