/*
 * Implements the last step of the continue-test chain. It sends nothing further and only logs
 * success or failure, reaching the owner class and test id through workModeCallback.paceCallback.
 */
package com.obvifen.ble2;

import android.util.Log;

import com.obvifen.utils.LogUtil;

class ContinueTestPowerCallback implements ResultCallback<BleResponse> {

    final ContinueTestWorkModeCallback workModeCallback;

    ContinueTestPowerCallback(ContinueTestWorkModeCallback workModeCallback) {
        this.workModeCallback = workModeCallback;
    }

    @Override
    public void onSuccess(BleResponse response) {
        Log.d("BleManagement", "继续测量发送Power指令成功");
        LogUtil.logEvent(workModeCallback.paceCallback.manager.ownerClass, String.valueOf(workModeCallback.paceCallback.testId), "ECG Record Begin", "Send Power Cmd To Continue Test success");
    }

    @Override
    public void onFailure(Throwable e) {
        Log.d("BleManagement", "继续测量发送Power指令失败");
        LogUtil.logEvent(workModeCallback.paceCallback.manager.ownerClass, String.valueOf(workModeCallback.paceCallback.testId), "ECG Record Begin", "Send Power Cmd To Continue Test fail");
    }
}
