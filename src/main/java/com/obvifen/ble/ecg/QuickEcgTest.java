/*
 * Controller for the quick ECG test, work mode 2. onRecordStarted sends the pace command, and the
 * QuickPaceCallback chain follows with work mode and power, then calls startRecording to build the
 * analysis engine and start the stream session. stopTest ends the session and uploads the buffered
 * raw bytes to OSS under the record id. It then closes the test or deletes the record, depending
 * on the upload result. The recording flag, engine, raw buffer and current record are inherited
 * fields shared with the Quick callbacks.
 */
package com.obvifen.ble.ecg;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgParameters;
import com.obvifen.model.UserModel;
import com.obvifen.oss2.OssStorage;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteBuilder;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.LogUtil;

import java.util.Date;

public class QuickEcgTest extends EcgMeasureController {

    /**
     * Runtime class of the instance; this class and the Quick callbacks pass it to
     * LogUtil.logEvent to tag their events.
     */
    Class ownerClass2 = getClass();

    public QuickEcgTest(Context context) {
        super(context);
        // The stream manager gets only this controller, whereas RealTimeEcgTest also passes it an
        // MqService device.
        sessionListener = new EcgStreamManager<>(this);
    }

    @Override
    public int getWorkMode() {
        return 2;
    }

    /**
     * 启动心电测试
     */
    public void startRecording() {
        // VIP users get AF, ST, pace, asystole, sinus, ventricular and the all flag enabled; other
        // users get only AF and sinus. Supraventricular is off in both cases.
        boolean isRealBpm = DeviceUtils.getVip(BaseApplication.getInstance());
        String userPhone = DeviceUtils.getUserPhone(BaseApplication.getInstance());
        String accountId = DeviceUtils.getAccountId(BaseApplication.getInstance());
        EcgParameters.StrArrhythmiaEnable strArrhythmiaEnable = new EcgParameters.StrArrhythmiaEnable();
        if (isRealBpm) {
            strArrhythmiaEnable.bAF = 1;
            strArrhythmiaEnable.bST = 1;
            strArrhythmiaEnable.bPACE = 1;
            strArrhythmiaEnable.bAsys = 1;
            strArrhythmiaEnable.bSinus = 1;
            strArrhythmiaEnable.bVentricular = 1;
            strArrhythmiaEnable.bSupraVentricular = 0;
            strArrhythmiaEnable.bAll = 1;
        } else {
            strArrhythmiaEnable.bAF = 1;
            strArrhythmiaEnable.bST = 0;
            strArrhythmiaEnable.bPACE = 0;
            strArrhythmiaEnable.bAsys = 0;
            strArrhythmiaEnable.bSinus = 1;
            strArrhythmiaEnable.bVentricular = 0;
            strArrhythmiaEnable.bSupraVentricular = 0;
            strArrhythmiaEnable.bAll = 0;
        }
        ecgEngine = new Ecg(1, new Date().getTime(), false, strArrhythmiaEnable);
        ecgEngine.setACF0((short) 50);
        ecgEngine.addDetectHandler(detectHandler);
        // accountId must parse as a decimal long. A null or non-numeric value throws
        // NumberFormatException before the command is sent.
        sessionListener.sendCommand(userPhone, Long.valueOf(accountId), currentRecord.id);
    }

    @Override
    public void stopTest(final EcgCallback callback) {
        // isRecording is true only between a successful power-on and this stop.
        isRecording = false;
        // The session stops and the engine is released before the upload is queued; the upload
        // result arrives later through the OSS callback.
        sessionListener.stopMeasure();
        ecgEngine.close();
        ecgEngine = null;
        ByteBuilder end = new ByteBuilder();
        end.append(rawDataBuffer.toByteArray());
        Log.i(this.getClass().getSimpleName(), currentRecord.id + " dataBuffer size=" + rawDataBuffer.size());
        OssStorage ossStorage = new OssStorage(context);
        // On success the caller first gets status 1, then the test is closed and the stop command
        // is sent. On failure the record is deleted and status 4 is reported, with no closeTest
        // and no stop command.
        ossStorage.putData(currentRecord.id, end.build(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                LogUtil.logEvent(ownerClass2, String.valueOf(currentRecord.id), "ECG Record End", "Post data success");
                Log.d(logTag, "Upload quickly data  Success ! ");
                callback.onSuccess(new EcgCallback.Status(1));
                closeTest(callback);
                sendStopCommand();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                LogUtil.logEvent(ownerClass2, String.valueOf(currentRecord.id), "ECG Record End", "Post data fail");
                Log.e(logTag, "Upload quickly  onFailure ! "
                        + (serviceException != null ? serviceException.getRawMessage() : String.valueOf(clientException)));
                deleteRecord();
                callback.onFailure(new EcgCallback.Status(4));
            }
        });
        // Runs as soon as putData returns, before either upload callback fires, so the buffer is
        // emptied whatever the upload result.
        rawDataBuffer.reset();
    }

    @Override
    public void onRecordStarted(EcgCallback callback) {
        byte pace[] = new byte[1];// 是否是心脏起搏器用户

        UserModel userModel = BaseApplication.getInstance().getUserModel();
        if (userModel != null && userModel.isPaceMaker != null) {
            // If the user model or its flag is null, the previous value is kept.
            isPaceMaker = userModel.isPaceMaker;
        }
        if (isPaceMaker) { // 为 true -->是起搏器用户
            pace[0] = 1;
        } else {//为false 不是起搏器用户
            pace[0] = 0;
        }

        byte workModelv[] = new byte[1];// 工作模式
        // The quick test writes work-mode byte 1 where RealTimeEcgTest writes 0; the power byte is
        // 1 in both.
        workModelv[0] = 1;
        byte open[] = new byte[1];
        open[0] = 1;// 打开
        // Starts the chain of pace, then work mode, then power; each command is sent only after
        // the one before it succeeds.
        writePaceCommand(pace, new QuickPaceCallback(this, workModelv, open, callback));
    }
}
