/*
 * Starts an offline ECG recording through a chain of BLE requests, each sent from the previous
 * one's success callback. syncClockAndStart writes the phone's clock and checks the device's echo,
 * and the chain then runs setWorkMode, setOfflineTime, setPaceMaker and powerOn, which sets
 * isRecording and reports Status 0. A failed request at any step reports Status 2 and calls
 * deleteRecord; three mismatching clock echoes report Status 9 instead. onRecordStarted is the
 * entry point, and the callback passed in travels through every step. setWorkModel is an alternate
 * step that writes the work mode through writeWorkModeCommand and goes straight to powerOn.
 */
package com.obvifen.ble.ecg;

import android.content.Context;
import android.util.Log;

import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.model.UserModel;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

import java.util.Calendar;

import utils.BytesReader;

public class OfflineRecorder extends EcgMeasureController {

    private Class logClass = getClass();
    /**
     * Offline mode from the constructor; setOfflineTime rewrites 1 to 2, so getOfflineWorkMode
     * reports 2 after that step.
     */
    private int mode = -1;
    /**
     * Counts failed clock checks. It is reset when the check passes, when retries run out, or
     * when the request fails.
     */
    int syncRetryCount = 0;

    public OfflineRecorder(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    /**
     * Sends work mode 2 in a one-byte Type4 payload and moves on to setOfflineTime only when the
     * device's first reply byte, read unsigned, is also 2.
     */
    private void setWorkMode(final EcgCallback callback) {
        byte[] dat = new byte[1];
        dat[0] = 2;
        deviceClient.sendRequest(new LogPackets.Type4(dat), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                int mode = (new BytesReader(response.getPayload())).readByte() & 0xFF;
                Log.d(logTag, "SysSetWorkMode onSuccess  " + mode);
                if (mode == 2) {
                    setOfflineTime(callback);
                }
            }

            @Override
            public void onFailure(Throwable t) {

                (callback).onFailure(new EcgCallback.Status(2));

                // Each failure path reports to the callback first and then calls deleteRecord.
                deleteRecord();
                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "startOffline and SetWorkMode fail");
                Log.e(logTag, "SysSetWorkMode onFailure" + t.getMessage());
            }
        });
    }

    private void setOfflineTime(final EcgCallback callback) {
        byte[] array = new byte[1];
        // Mode 1 is sent as 2 and stored that way; other values are sent as their low byte
        // unchanged.
        if (mode == 1) {
            mode = 2;
        }
        array[0] = (byte) mode;
        LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", " SysSetOfflineTime time mode=" + array[0]);

        deviceClient.sendRequest(new LogPackets.Type5(array), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {

                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", " SysSetOfflineTime return time mode:" + response.getPayload()[0]);
                // The echoed mode is only logged; the chain continues to setPaceMaker whatever it
                // is.
                int mode = (new BytesReader(response.getPayload())).readByte() & 0xFF;
                Log.d(logTag, "SysSetOfflineTime   onSuccess  " + mode);
                setPaceMaker(callback);
            }

            @Override
            public void onFailure(Throwable t) {
                (callback).onFailure(new EcgCallback.Status(2));
                deleteRecord();
                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "startOffline and SetOfflineTime fail");
                Log.e(logTag, "SysSetOfflineTime onFailure" + t.getMessage());
            }
        });
    }

    private void setPaceMaker(final EcgCallback callback) {
        byte[] paceData = new byte[1];
        UserModel userModel = BaseApplication.getInstance().getUserModel();

        // With no user or a null flag, isPaceMaker keeps its previous value.
        if (userModel != null && userModel.isPaceMaker != null) {
            this.isPaceMaker = userModel.isPaceMaker.booleanValue();
        }

        // The device gets 1 for a pacemaker and 0 otherwise, through writePaceCommand.
        if (isPaceMaker) {
            paceData[0] = 1;
        } else {
            paceData[0] = 0;
        }

        this.writePaceCommand(paceData, new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {

                Log.d(logTag, "writePACE   onSuccess  ");
                powerOn(callback);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(logTag, "writePACE   fail  " + t.getMessage());

                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "startOffline and SetPace fail");

                (callback).onFailure(new EcgCallback.Status(2));

                deleteRecord();
            }
        });
    }


    private void powerOn(final EcgCallback callback) {
        writePowerCommand(new byte[]{1}, new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {

                Log.d(logTag, "PowerOn   onSuccess  ");
                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "SendCmdToBeginTest success");
                // isRecording becomes true only after power-on succeeds.
                // EcgMeasureManager.isRecording reads this flag.
                OfflineRecorder.this.isRecording = true;
                // Status 0 is the only success result of the chain.
                callback.onSuccess(new EcgCallback.Status(0));

            }

            @Override
            public void onFailure(Throwable t) {

                Log.e(logTag, "PowerOn   fail  " + t.getMessage());
                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "startOffline and Set power fail");
                callback.onFailure(new EcgCallback.Status(2));
                deleteRecord();
            }
        });
    }

    private void setWorkModel(final EcgCallback callback) {
        // Writes work mode 2 by writeWorkModeCommand rather than a Type4 request, skipping the
        // echo check, offline time and pacemaker steps before powerOn.
        writeWorkModeCommand(new byte[]{2}, new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {

                Log.d(logTag, "writeWorkModel   onSuccess  ");

                powerOn(callback);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(logTag, "writeWorkModel   fail  " + t.getMessage());

                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "startOffline and Set work model fail");
                callback.onFailure(new EcgCallback.Status(2));
                deleteRecord();
            }
        });
    }

    /**
     * MONTH is 0-based, hence the +1. The year is sent as its last two digits.
     */
    public void syncClockAndStart(final EcgCallback callback){
        // Six bytes: year, month, day, hour, minute and second of the phone's local time; each
        // retry reads the clock again, so each attempt compares against its own bytes.
        byte[] clock = new byte[6];
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        clock[0] = (byte)(year % 100);
        clock[1] = (byte)month;
        clock[2] = (byte)day;
        clock[3] = (byte)hour;
        clock[4] = (byte)minute;
        clock[5] = (byte)second;
        LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", " SysSetOfflineTimeLock:" + clock[0] + ":" + clock[1] + ":" + clock[2] + ":" + clock[3] + ":" + clock[4] + ":" + clock[5]);
        deviceClient.sendRequest(new LogPackets.Type6(clock), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                Log.d(logTag, "SysSetOfflineTimeLock onSuccess " + OfflineRecorder.this.syncRetryCount);
                byte[] received = response.getPayload();
                // The echo must hold at least six bytes, since indexes 0 to 5 are read here and
                // compared below.
                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", " SysSetOfflineTimeLock return data:" + received[0] + ":" + received[1] + ":" + received[2] + ":" + received[3] + ":" + received[4] + ":" + received[5]);
                for(int index = 0; index < clock.length; ++index) {
                    if (received[index] != clock[index]) {
                        Log.e(logTag, "同步时间校验不通过 data1[" + index + "]=" + received[index] + ",datSend[" + index + "]=" + clock[index]);
                        // On the first mismatching byte the count rises; below 3, a fresh attempt
                        // is sent and this one ends. Trace: mismatches on attempts 1 and 2 give
                        // counts 1 and 2 and retry; a third gives 3, the loop goes on, and the
                        // failure branch below runs.
                        if (++OfflineRecorder.this.syncRetryCount < 3) {
                            OfflineRecorder.this.syncClockAndStart(callback);
                            return;
                        }
                    }
                }

                // The count is below 3 here only when every byte matched; both branches reset the
                // count so the next start begins at zero.
                if (OfflineRecorder.this.syncRetryCount >= 3) {
                    Log.e(logTag, OfflineRecorder.this.syncRetryCount + "次同步时间校验不通过,开始测量失败，重启蓝牙 ");
                    LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", OfflineRecorder.this.syncRetryCount + " Check TimeClock fail");
                    if (callback != null) {
                        // Status 9 marks the clock check failing, distinct from Status 2 for
                        // failed requests.
                        callback.onFailure(new EcgCallback.Status(9));
                    }

                    OfflineRecorder.this.deleteRecord();
                    OfflineRecorder.this.syncRetryCount = 0;
                } else {
                    Log.i(logTag, "同步时间校验通过，去设置工作模式");
                    OfflineRecorder.this.syncRetryCount = 0;
                    setWorkMode(callback);
                }

            }
            @Override
            public void onFailure(Throwable t) {
                // A failed request also resets the count, so a later start gets three attempts
                // again.
                OfflineRecorder.this.syncRetryCount = 0;
                callback.onFailure(new EcgCallback.Status(2));
                deleteRecord();
                LogUtil.logEvent(logClass, String.valueOf(currentRecord.id), "ECG Record Begin", "startOffline and SetOfflineTimeLock fail");
                Log.e(logTag, "SysSetOfflineTimeLock onFailure" + t.getMessage());
            }
        });

    }

    @Override
    public int getOfflineWorkMode() {
        // Returns the mode as possibly rewritten by setOfflineTime.
        return mode;
    }

    @Override
    public void onRecordStarted(EcgCallback callback) {
        // The whole start chain begins with the clock sync.
        syncClockAndStart(callback);
    }

    /**
     * A fixed 3, so EcgStreamManager's raw-payload save, which needs work mode 1, does not run
     * while this is the active controller.
     */
    @Override
    public int getWorkMode() {
        return 3;
    }
}
