/*
 * Implements the first step of the chain started by sendPaceMode. When the pace request succeeds,
 * it sends the work-mode bytes and passes itself to ContinueTestWorkModeCallback, which later
 * reads the manager, the power bytes and the test id from it. A failure is logged with the test id
 * and the chain stops.
 */
package com.obvifen.ble2;

import android.util.Log;

import com.obvifen.ble.command.LogPackets;
import com.obvifen.utils.LogUtil;

class ContinueTestPaceCallback implements ResultCallback<BleResponse> {

    final  BleManager manager;
     /**
      * Held only so that later steps can read them; this class itself sends only workModeBytes.
      */
     final  byte[] workModeBytes; final  byte[] powerBytes; final int testId;

    ContinueTestPaceCallback(BleManager manager, byte[] workModeBytes, byte[] powerBytes, int testId) {
        this.manager = manager;
        this.workModeBytes = workModeBytes;
        this.powerBytes = powerBytes;
        this.testId = testId;
    }

    @Override
    public void onSuccess(BleResponse response) {
        manager.bleDevice.sendRequest(new LogPackets.Type4(workModeBytes), new ContinueTestWorkModeCallback(this));
    }

    @Override
    public void onFailure(Throwable e) {
        Log.d("BleManagement", "继续测量发送Pace指令失败");
        LogUtil.logEvent(manager.ownerClass, String.valueOf(testId), "ECG Record Begin", "Send Pace Cmd To Continue Test fail");
    }
}
