package com.obvifen.member;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.EcgFileUtil;

import java.util.function.Consumer;

import static org.junit.Assert.fail;

/** A signed-in account that activates an auth code the staff issued, as a user types it in. */
public abstract class MemberRun extends JobRun {

    /** Signs up and in, activates the code and goes on from the result screen to Main. */
    protected MainActivity member(String phone, String code) throws Exception {
        register(phone, "abc12345", "会员" + phone.substring(7));
        signIn(phone, "abc12345").finish();
        ActivateResultActivity result = activate(code);
        waitUntil("the profile after activation", () -> BaseApplication.getInstance().mUserModel.expirationTime != null);
        tap(result, R.id.bt_to_measure);
        return follow(MainActivity.class);
    }

    /** Makes a request through one of the app's services and waits for its successful answer. */
    protected AsynClient.HttpResponse call(Consumer<ResultCallback<AsynClient.HttpResponse>> request) {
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

    /**
     * A real-time record as the measurement leaves it: created on the server, a local row at
     * position 0, these packs in the local ECG file. Returns its id.
     */
    protected int recordAsMeasured(byte[] packs) throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        EcgDataModel model = new EcgDataModel();
        model.type = 1;
        model.timebegin = DateUtils.formatDateTime(System.currentTimeMillis());
        int id = call(cb -> new EcgDataService(app).addEcgData(model, cb)).toObject(EcgDataModel.class).id;
        EcgRecord row = new EcgRecord();
        row.ecgId = String.valueOf(id);
        row.createTime = System.currentTimeMillis();
        EcgRecordOp.insertEcgRecord(row);
        EcgFileUtil.appendEcgData(app, id, packs);
        return id;
    }
}
