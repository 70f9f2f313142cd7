/*
 * Drives the app's background work through the `server` helper inherited from MemberRun and the
 * app's own services. It covers uploading a record in passes and closing it, keeping a local row
 * until the server accepts the upload end, failing closes that have no id, reporting a location
 * fix, opening Login on an expired token, and uploading earlier log files. Each test first makes
 * an account, then acts through direct service calls or UI steps, and waits with waitUntil for the
 * asynchronous result. Steps share the local EcgRecord table, the record's data file, the stored
 * token and the server's records and objects, so the order of appends, closes and row updates
 * matters.
 */
package com.obvifen.background;

import android.os.Environment;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.member.MemberRun;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpClientHelper;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EcgFileUtil;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The upload timer, location reporting, the log-file task and a 401 opening Login. */
public class BackgroundTest extends MemberRun {

    /**
     * Builds n bytes where byte i is the low eight bits of seed + 7 * i, so different seeds give
     * payloads that differ; for example, packs(3, 1) gives 1, 8, 15.
     */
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
        // The 2500 bytes go up in the first back-fill; the 750-byte tail is appended only after
        // that pass is confirmed, so the next pass must send exactly the bytes from 2500 to 3249.
        byte[] first = packs(2500, 1), tail = packs(750, 2);
        int id = recordAsMeasured(first);

        // One object key serves both passes: after the tail pass the same key must hold the whole
        // recording, so the tail is added to the stored object, not written as a new one.
        String key = "data/" + id + ".dat";
        // The row's position counts the bytes confirmed as uploaded, so a position equal to
        // first.length means the first pass is done.
        waitUntil("the first back-fill", () -> EcgRecordOp.queryEcgRecord(id).position == first.length);
        assertArrayEquals(first, server.ossObject(key));

        // the measurement ends with data not yet uploaded: status 11 on the server, the row closed
        EcgFileUtil.appendEcgData(app, id, tail);
        // Ends the measurement on the server with close type 1 and status 11 while the tail is
        // still only on the phone.
        EcgDataModel end = new EcgDataModel();
        end.id = id;
        end.closeType = 1;
        end.status = 11;
        end.timeend = DateUtils.formatMillis(System.currentTimeMillis());
        call(cb -> new EcgDataService(app).closeEcgMeasure(end, cb));
        // Overwrites the row: position stays at 2500, so the timer sees 750 bytes still to send;
        // isClose marks the record ended; and createTime is copied from the stored row.
        EcgRecord closed = new EcgRecord();
        closed.ecgId = String.valueOf(id);
        closed.position = first.length;
        closed.isClose = true;
        closed.createTime = EcgRecordOp.queryEcgRecord(id).createTime;
        EcgRecordOp.updateEcgRecord(closed);

        // the upload timer's next pass (every 10 s)
        waitUntil("the tail and the close", () -> EcgRecordOp.queryForRecordId(id).isEmpty(), 30000);
        // The expected object is first followed by tail, 3250 bytes in all.
        byte[] all = Arrays.copyOf(first, first.length + tail.length);
        System.arraycopy(tail, 0, all, first.length, tail.length);
        assertArrayEquals(all, server.ossObject(key));
        // Once the tail is in, the server record moves from status 11 to 2 and gains a
        // timeuploadend field.
        waitUntil("status 2 on the server", () -> server.records("13800000041").get(0).get("status").getAsInt() == 2);
        JsonObject record = server.records("13800000041").get(0);
        assertEquals(id, record.get("id").getAsInt());
        assertTrue(record.has("timeuploadend"));
    }

    /** The local row of an ended record stays until the server takes its upload end, so a refused update is tried again. */
    @Test
    public void aRefusedUploadEndKeepsTheLocalRecordForALaterPass() throws Exception {
        server.seedAuthCode("CARD-31", 1, 1, 30);
        member("13800000045", "CARD-31");
        BaseApplication app = BaseApplication.getInstance();
        int id = recordAsMeasured(packs(250, 3));
        EcgDataModel end = new EcgDataModel();
        end.id = id;
        end.status = 11;
        call(cb -> new EcgDataService(app).closeEcgMeasure(end, cb));

        // completeRecordIfEnded first asks the server for the record and then sends the upload-end
        // update, so the token swap below must fall between those two steps.
        MqService mq = new MqService(app);
        mq.completeRecordIfEnded(id);
        Thread.sleep(3500);   // the record's answer is in (3 s is the client's timeout); the update then is refused
        String token = DeviceUtils.getToken(app);
        // With a token the server refuses, the update fails and LoginActivity is started, and the
        // local row must still exist.
        DeviceUtils.setToken(app, "refused");
        startedIntent(LoginActivity.class);
        assertFalse(EcgRecordOp.queryForRecordId(id).isEmpty());

        // Restores the saved token and runs the completion again; only when this update is
        // accepted is the row deleted and status 2 stored.
        DeviceUtils.setToken(app, token);
        mq.completeRecordIfEnded(id);
        waitUntil("the row gone with the update taken", () -> EcgRecordOp.queryForRecordId(id).isEmpty());
        assertEquals(2, server.records("13800000045").get(0).get("status").getAsInt());
    }

    /** A close of a record that has no id fails through its callback. */
    @Test
    public void aCloseWithoutARecordIdFails() throws Exception {
        register("13800000046", "abc12345", "吴九");
        signIn("13800000046", "abc12345");
        EcgDataService records = new EcgDataService(BaseApplication.getInstance());
        EcgDataModel noId = new EcgDataModel();
        // The status is set but the id keeps its default, which both close calls must reject.
        noId.status = 2;
        List<String> failures = new ArrayList<>();
        HttpClientHelper.ResponseCallback refused = new HttpClientHelper.ResponseCallback() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                fail("closed without an id");
            }

            @Override
            public void onFailure(String error, Throwable e) {
                failures.add(error);
            }
        };
        records.closeEcgMeasure(noId, refused);
        records.closeRecord(noId, refused);
        // Both calls must end in onFailure; reaching onSuccess fails the test.
        waitUntil("both closes to fail", () -> failures.size() == 2);
    }

    /** Main's location client reports each fix to the server, where the family reads it. */
    @Test
    public void aLocationFixIsReported() throws Exception {
        register("13800000042", "abc12345", "赵六");
        signIn("13800000042", "abc12345");
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeGpsLocation);
        fix.setLatitude(28.2282);
        fix.setLongitude(112.9388);
        // The fix arrives asynchronously, so the next line polls getUserLocation until the body is
        // non-empty, then reads it once more to compare the coordinates within 1e-9.
        LocationClient.deliver(fix);
        UserService users = new UserService(BaseApplication.getInstance());
        String me = DeviceUtils.getAccountId(BaseApplication.getInstance());
        waitUntil("the location on the server", () -> !call(cb -> users.getUserLocation(me, cb)).body.toString().isEmpty());
        JsonObject at = com.google.gson.JsonParser.parseString(call(cb -> users.getUserLocation(me, cb)).body.toString()).getAsJsonObject();
        assertEquals(28.2282, at.get("latitude").getAsDouble(), 1e-9);
        assertEquals(112.9388, at.get("longitude").getAsDouble(), 1e-9);
    }

    /** A request the server refuses as unauthorised opens Login. */
    @Test
    public void aRefusedTokenOpensLogin() throws Exception {
        // With a 2 s token lifetime, the 2.1 s sleep lets the token expire, so the request made
        // when the Mine tab is selected is refused and Login follows.
        server.setTokenLifetimeSeconds(2);
        register("13800000043", "abc12345", "孙七");
        MainActivity main = signIn("13800000043", "abc12345");
        Thread.sleep(2100);
        main.navigation.setSelectedItemId(R.id.navigation_mine);
        follow(LoginActivity.class);
    }

    /** Main's log task uploads the log files of earlier days and then deletes them; today's stays. */
    @Test
    public void earlierLogFilesAreUploadedAndDeleted() throws Exception {
        register("13800000044", "abc12345", "钱七");
        File logs = new File(Environment.getExternalStorageDirectory(), "Cunw/log");
        logs.mkdirs();
        // One file is named for a fixed earlier day and one for today's date from
        // DateUtils.formatTimeMillis; only the earlier one may be uploaded and removed.
        File earlier = new File(logs, "log_20240101.txt");
        File today = new File(logs, "log_" + DateUtils.formatTimeMillis(System.currentTimeMillis()) + ".txt");
        Files.write(earlier.toPath(), "earlier".getBytes());
        Files.write(today.toPath(), "today".getBytes());
        // The log task runs after sign-in, so both files must exist before signIn is called.
        signIn("13800000044", "abc12345");
        waitUntil("the earlier log uploaded and deleted", () -> !earlier.exists());
        assertTrue(today.exists());
    }
}
