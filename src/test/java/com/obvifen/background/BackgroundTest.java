package com.obvifen.background;

import com.google.gson.JsonObject;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.member.MemberRun;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.EcgFileUtil;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** B1: the upload timer of FitPatchService (started with the app) back-fills each record's unsent tail to OSS. */
public class BackgroundTest extends MemberRun {

    private AsynClient.HttpResponse call(java.util.function.Consumer<ResultCallback<AsynClient.HttpResponse>> request) {
        AsynClient.HttpResponse[] out = new AsynClient.HttpResponse[1];
        request.accept(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                out[0] = response;
            }

            @Override
            public void onFailure(String error, Throwable e) {
                fail(error);
            }
        });
        waitUntil("the server's answer", () -> out[0] != null);
        return out[0];
    }

    private static byte[] packs(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (seed + i * 7);
        return b;
    }

    @Test
    public void theUploadTimerBackFillsTheTailAndClosesTheRecord() throws Exception {
        server.seedAuthCode("CARD-30", 1, 1, 30);
        member("13800000041", "CARD-30");
        BaseApplication app = BaseApplication.getInstance();
        EcgDataService records = new EcgDataService(app);

        // a real-time record as the measurement makes it: on the server, a local row at 0, packs in the local file
        EcgDataModel model = new EcgDataModel();
        model.type = 1;
        model.timebegin = DateUtils.formatDateTime(System.currentTimeMillis());
        int id = ((EcgDataModel) call(cb -> records.addEcgData(model, cb)).toObject(EcgDataModel.class)).id;
        EcgRecord row = new EcgRecord();
        row.ecgId = String.valueOf(id);
        row.createTime = System.currentTimeMillis();
        EcgRecordOp.insertEcgRecord(row);
        byte[] first = packs(2500, 1), tail = packs(750, 2);
        EcgFileUtil.appendEcgData(app, id, first);

        String key = "data/" + id + ".dat";
        waitUntil("the first back-fill", () -> EcgRecordOp.queryEcgRecord(id).position == first.length);
        assertArrayEquals(first, server.ossObject(key));

        // the measurement ends with data not yet uploaded: status 11 on the server, the row closed
        EcgFileUtil.appendEcgData(app, id, tail);
        EcgDataModel end = new EcgDataModel();
        end.id = id;
        end.closeType = 1;
        end.status = 11;
        end.timeend = DateUtils.formatMillis(System.currentTimeMillis());
        call(cb -> records.closeEcgMeasure(end, cb));
        EcgRecord closed = new EcgRecord();
        closed.ecgId = String.valueOf(id);
        closed.position = first.length;
        closed.isClose = true;
        closed.createTime = row.createTime;
        EcgRecordOp.updateEcgRecord(closed);

        waitUntil("the tail and the close", () -> EcgRecordOp.queryForRecordId(id).isEmpty());
        byte[] all = Arrays.copyOf(first, first.length + tail.length);
        System.arraycopy(tail, 0, all, first.length, tail.length);
        assertArrayEquals(all, server.ossObject(key));
        waitUntil("status 2 on the server", () -> server.records("13800000041").get(0).get("status").getAsInt() == 2);
        JsonObject record = server.records("13800000041").get(0);
        assertEquals(id, record.get("id").getAsInt());
        assertTrue(record.has("timeuploadend"));
    }
}
