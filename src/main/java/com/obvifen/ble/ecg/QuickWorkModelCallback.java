/*
 * Middle step of the quick-test start chain, handling the result of the work-mode command. On
 * success it sends the power command with a QuickBeginCallback, which reaches the controller
 * through this object. If the write failed, or sending the power command throws, it reports status
 * 2 to the caller and deletes the record.
 */
package com.obvifen.ble.ecg;

import android.util.Log;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.utils.LogUtil;

class QuickWorkModelCallback implements ResultCallback<BleResponse> {

    final QuickPaceCallback parent;

    QuickWorkModelCallback(QuickPaceCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(BleResponse bleResponse) {
        try {
            parent.owner.writePowerCommand(parent.powerBytes,new QuickBeginCallback(this));
        } catch (Exception e) {
            Log.e(parent.owner.logTag, "Exception" + e.getMessage());
            parent.callback.onFailure(new EcgCallback.Status(2));
            parent.owner.deleteRecord();
        }
    }

    @Override
    public void onFailure(Throwable error) {
        Log.e(parent.owner.logTag, "writeWorkModel   fail  " + error.getMessage());
        LogUtil.logEvent(parent.owner.ownerClass2, String.valueOf(parent.owner.currentRecord.id), "ECG Record Begin", "SendCmd work model fail");
        parent.callback.onFailure(new EcgCallback.Status(2));
        parent.owner.deleteRecord();
    }
}
