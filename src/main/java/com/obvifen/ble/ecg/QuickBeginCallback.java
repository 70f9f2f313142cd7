/*
 * Quick-test counterpart of BeginCallback. It handles the result of the power command sent by
 * QuickWorkModelCallback and reaches the QuickEcgTest and the caller's callback through
 * parent.parent. On success it marks the test as recording, calls startRecording and reports
 * status 0. On failure it reports status 2 and deletes the current record.
 */
package com.obvifen.ble.ecg;

import android.util.Log;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.utils.LogUtil;

class QuickBeginCallback implements ResultCallback<BleResponse> {

    final QuickWorkModelCallback parent;

    QuickBeginCallback(QuickWorkModelCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(BleResponse bleResponse) {
        Log.d(parent.parent.owner.logTag, "PowerOn   onSuccess  ");
        LogUtil.logEvent(parent.parent.owner.ownerClass2, String.valueOf(parent.parent.owner.currentRecord.id), "ECG Record Begin", "SendCmdToBeginTest success");
        // The flag is set before startRecording, so an exception there leaves it true and status 0
        // is never sent.
        parent.parent.owner.isRecording = true;
        parent.parent.owner.startRecording();
        parent.parent.callback.onSuccess(new EcgCallback.Status(0));
    }

    @Override
    public void onFailure(Throwable error) {
        Log.e(parent.parent.owner.logTag, "PowerOn   fail  " + error.getMessage());
        LogUtil.logEvent(parent.parent.owner.ownerClass2, String.valueOf(parent.parent.owner.currentRecord.id), "ECG Record Begin", "SendCmd power fail");
        parent.parent.callback.onFailure(new EcgCallback.Status(2));
        parent.parent.owner.deleteRecord();
    }
}
