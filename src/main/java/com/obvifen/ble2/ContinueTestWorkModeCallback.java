/*
 * Implements the middle step of the continue-test chain. When the work-mode request succeeds, it
 * sends the power bytes with the test id as a TimedMessage and hands off to
 * ContinueTestPowerCallback; a failure is logged and ends the chain.
 */
package com.obvifen.ble2;

import android.util.Log;

import com.obvifen.ble.command.CommonPackets;
import com.obvifen.utils.LogUtil;

class ContinueTestWorkModeCallback implements ResultCallback<BleResponse> {

    final ContinueTestPaceCallback paceCallback;

    ContinueTestWorkModeCallback(ContinueTestPaceCallback paceCallback) {
        this.paceCallback = paceCallback;
    }

    @Override
    public void onSuccess(BleResponse response) {
        paceCallback.manager.bleDevice.sendRequest(new CommonPackets.TimedMessage(paceCallback.powerBytes, paceCallback.testId), new ContinueTestPowerCallback(this));
    }

    @Override
    public void onFailure(Throwable e) {
        Log.d("BleManagement", "继续测量发送WorkMode指令失败");
        LogUtil.logEvent(paceCallback.manager.ownerClass, String.valueOf(paceCallback.testId), "ECG Record Begin", "Send WorkMode Cmd To Continue Test fail");
    }
}
