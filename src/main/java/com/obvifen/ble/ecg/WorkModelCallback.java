/*
 * Middle step of the real-time start chain, handling the result of the work-mode command that
 * PaceCallback sent. On success it sends the power command with a BeginCallback, which reaches the
 * controller and the caller through this object's parent. On failure it reports status 2 to the
 * caller and deletes the current record.
 */
package com.obvifen.ble.ecg;

import android.util.Log;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.utils.LogUtil;

class WorkModelCallback implements ResultCallback<BleResponse> {

    final PaceCallback parent;

    WorkModelCallback(PaceCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(BleResponse bleResponse) {
        try {

            // An exception thrown here is logged and reported as a failure; the record is deleted.
            parent.owner.writePowerCommand(parent.powerBytes, new BeginCallback(this));
        } catch (Exception e) {
            Log.e(parent.owner.logTag, "Exception" + e.getMessage());
            parent.callback.onFailure(new EcgCallback.Status(2));
            parent.owner.deleteRecord();
        }
    }

    @Override
    public void onFailure(Throwable error) {
        Log.e(parent.owner.logTag, "writeWorkModel   fail  " + error.getMessage());
        LogUtil.logEvent(parent.owner.ownerClass3, String.valueOf(parent.owner.currentRecord.id), "ECG Record Begin", "SendCmd work model fail");
        // The caller hears of the failure before the record is deleted, the same order every step
        // of the chain uses.
        parent.callback.onFailure(new EcgCallback.Status(2));
        parent.owner.deleteRecord();
    }
}
