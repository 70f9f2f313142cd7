/*
 * First step of the real-time start chain; it holds the controller, the work-mode bytes, the power
 * bytes and the caller's callback for the later steps. After a successful pace write it sends the
 * work-mode command with a WorkModelCallback, which reads these fields back. A failed write
 * reports status 2 and deletes the record.
 */
package com.obvifen.ble.ecg;

import android.util.Log;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.utils.LogUtil;

class PaceCallback implements ResultCallback<BleResponse> {
    final RealTimeEcgTest owner;
    final byte workModeBytes[];
    /**
     * This class does not use powerBytes itself; WorkModelCallback reads it when it sends the
     * power command.
     */
    final byte powerBytes[];
    final EcgCallback callback;

    PaceCallback(RealTimeEcgTest owner, byte[] workModeBytes, byte[] powerBytes, EcgCallback callback) {
        this.owner = owner;
        this.workModeBytes = workModeBytes;
        this.powerBytes = powerBytes;
        this.callback = callback;
    }

    @Override
    public void onSuccess(BleResponse bleResponse) {
        owner.writeWorkModeCommand(workModeBytes, new WorkModelCallback(this));
    }

    @Override
    public void onFailure(Throwable error) {
        Log.e(owner.logTag, "writePACE   fail  " + error.getMessage());
        LogUtil.logEvent(owner.ownerClass3, String.valueOf(owner.currentRecord.id), "ECG Record Begin", "SendCmd pace fail");
        callback.onFailure(new EcgCallback.Status(2));
        owner.deleteRecord();
    }
}
