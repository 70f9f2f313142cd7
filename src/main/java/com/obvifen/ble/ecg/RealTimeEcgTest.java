/*
 * Controller for the real-time ECG test, work mode 1, which streams through an MqService device.
 * onRecordStarted sends the pace command, and the PaceCallback, WorkModelCallback and
 * BeginCallback chain follows with work mode and power. The chain ends in startEcgRecording, which
 * configures the analysis engine, connects MQTT if needed and starts stream and batch sending.
 * stopAndUpload marks the stored EcgRecord closed on a background thread and uploads any bytes
 * past its saved position. It then calls stopTest with the callback it kept in finishCallback.
 */
package com.obvifen.ble.ecg;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lien.ecg.DetectHandler;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgParameters;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EcgDataUploader;
import com.obvifen.utils.EcgFileUtil;
import com.stream.MessageClient;

import java.io.File;
import java.util.Date;

/**
 * 实时心电测量逻辑控制
 */
public class RealTimeEcgTest extends EcgMeasureController {

    /**
     * Runtime class of this instance; this class and the real-time callbacks use it to tag LogUtil
     * events.
     */
    Class ownerClass3 = getClass();
    /**
     * Saved by stopAndUpload and passed to stopTest once the remaining-data upload succeeds, fails
     * or times out.
     */
    private EcgCallback finishCallback;


    public RealTimeEcgTest(Context context) {
        super(context);

        // Each controller gets a new MqService, and the stream manager receives both the device
        // and this controller.
        device = new MqService(BaseApplication.getInstance());
        sessionListener = new EcgStreamManager<>(device, this);

    }

    public RealTimeEcgTest(Context context, EcgDataModel model) {
        super(context);
        // When this file exists and no device is set yet, a device is created and its status is
        // taken from the file size. For example, a 2500-byte file gives 2500 / 250 = 10, times
        // 1000 = 10000.
        String ecgFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Cunw" + File.separator + "test" + File.separator + "ecgData_" + model.id;
        File ecgFile = new File(ecgFilePath);
        if (ecgFile.exists()) {
            if (device == null) {
                device = new MqService(BaseApplication.getInstance());
                device.status = (int) (ecgFile.length() / 250L) * 1000;
            }
        }
        sessionListener = new EcgStreamManager<>(device, this);
    }

    @Override
    public int getWorkMode() {
        return 1;
    }

    /**
     * 上传剩余数据
     */
    private void uploadRemainingData() {
        // With no local row for the current record id, the test is stopped at once without any
        // upload.
        EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(currentRecord.id);
        if (ecgRecord != null) {
            Log.e("RealTimeEcgTest", "ecgRecord EcgId==" + ecgRecord.getEcgId());
            byte[] toEndCuntain = EcgFileUtil.readFileToBytes(currentRecord.id);
            int endLength;
            // A null read gives -1, so the upload branch runs only if the stored position is also
            // below -1.
            if (toEndCuntain != null) {
                endLength = toEndCuntain.length;
            } else {
                endLength = -1;
            }
            long position = ecgRecord.position;
            // Only bytes past the saved position are sent. For example, with a 10000-byte file and
            // position 4000, a 6000-byte chunk starting at 4000 is uploaded.
            if (position < (long) endLength) {
                byte[] buffer = EcgFileUtil.readEcgChunk((long) currentRecord.id, position, endLength - (int) position);
                Log.e("RealTimeEcgTest", ecgRecord.ecgId + " upload data. length=" + buffer.length + "--position==" + position);
                // Every outcome ends with stopTest(finishCallback); only success also deletes the
                // local EcgRecord row.
                new EcgDataUploader(context).setData(currentRecord.id, buffer, position).upload(new EcgDataUploader.UploadListener() {
                    @Override
                    public void onSuccess(long recordId) {
                        Log.e("RealTimeEcgTest", "上传数据成功，结束测量" + ecgRecord.getEcgId());
                        EcgRecordOp.deleteByRecordId(currentRecord.id);
                        stopTest(finishCallback);
                    }

                    @Override
                    public void onFail(long recordId) {
                        Log.e("RealTimeEcgTest", "上传数据失败，结束测量" + ecgRecord.getEcgId());
                        stopTest(finishCallback);
                    }

                    @Override
                    public void onTimeOut(long recordId) {
                        Log.e("RealTimeEcgTest", "上传数据超时，结束测量" + ecgRecord.getEcgId());
                        stopTest(finishCallback);
                    }
                });
            } else {
                Log.e("RealTimeEcgTest", "已上传完整数据，结束测量" + ecgRecord.getEcgId());
                stopTest(finishCallback);
            }
        } else {
            Log.e("RealTimeEcgTest", "本地EcgRecord为null，结束测量" + currentRecord.id);
            stopTest(finishCallback);
        }
    }

    public void registerDetectHandler(DetectHandler handler) {
        // Adding and removing both synchronize on detectHandlers itself.
        synchronized (detectHandlers) {
            detectHandlers.add(handler);
        }
    }

    /**
     * 开启心电测试
     */
    public void startEcgRecording() {
        boolean isRealBpm = DeviceUtils.getVip(BaseApplication.getInstance());

        String userPhone = DeviceUtils.getUserPhone(BaseApplication.getInstance());

        //起搏器用户
        boolean isPacerOn = this.isPaceMaker;
        Log.d(logTag, "isPacerOn=" + isPacerOn);

        String accountId = DeviceUtils.getAccountId(BaseApplication.getInstance());

        // 获取最大最小心率
        short maxHeartRate = (short) BaseApplication.getInstance().getHeartRateMax();
        short minHeartRate = (short) BaseApplication.getInstance().getHeartRateMin();
        Log.d(logTag, "maxHeartRate=" + maxHeartRate + " minHeartRate=" + minHeartRate);
        // A non-positive setting falls back to 100 for the maximum and 60 for the minimum; for
        // example, max 0 and min 55 become 100 and 55.
        if (maxHeartRate <= 0) {
            maxHeartRate = 100;
        }

        if (minHeartRate <= 0) {
            minHeartRate = 60;
        }
        Log.d(logTag, "maxHeartRate1=" + maxHeartRate + " minHeartRate1=" + minHeartRate);

        Date date = new Date();

        // 配置算法参数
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

        /**
         * 初始化算法库
         *
         * @param sampleRate       数据的采样频率
         * @param itudeEcg         数据的转换系数
         * @param nSelChan         ecgData 数据通道数
         * @param bPaceMaker       TRUE 起搏器用户
         * @param ACF              ACF0 频率
         * @param stopDetectTime   S
         * @param arrhNimEnable
         * @param recordId
         * @param saveFile
         * @param sinusEventPara
         */
        ecgEngine = new Ecg((short) 125, 4.8828F, (short) 1,
                isPacerOn, (short) 50, 0.5F, (byte) 0, date.getTime(), false, null);

        // 配置事件算法
        EcgParameters.StrSinusEventSetting sinusEventPara = new EcgParameters.StrSinusEventSetting();
        // TAC窦性心动过速
        EcgParameters.StrTH_TAC strTH_TAC = new EcgParameters.StrTH_TAC();
        // The tachycardia threshold takes the user's maximum heart rate and the bradycardia
        // threshold takes the minimum, each with a minimum count of 5. The irregularity values and
        // the nFs of 125 are fixed.
        strTH_TAC.nMinHR = maxHeartRate;
        Log.d(logTag, "tac.nMinHR=" + strTH_TAC.nMinHR);
        strTH_TAC.nMinNum = 5; // 最少异常个数
        // BRD窦性心动过缓
        EcgParameters.StrTH_BRD strTH_BRD = new EcgParameters.StrTH_BRD();
        strTH_BRD.nMaxHR = minHeartRate;
        Log.d(logTag, "brd.nMaxHR=" + strTH_BRD.nMaxHR);

        strTH_BRD.nMinNum = 5; // 最少异常个数
        // 窦性心律不齐
        EcgParameters.StrTH_IREG strTH_IREG = new EcgParameters.StrTH_IREG();
        strTH_IREG.nMinDRR = 100;
        strTH_IREG.nMinNum = 6;
        sinusEventPara.TH_TAC = strTH_TAC;
        sinusEventPara.TH_BRD = strTH_BRD;
        sinusEventPara.TH_IREG = strTH_IREG;
        sinusEventPara.nFs = 125;
        ecgEngine.setSinusEventPara(sinusEventPara);
        ecgEngine.setACF0((short) 50);
        // detectHandler is attached here and removed again in stopTest.
        ecgEngine.addDetectHandler(detectHandler);

        // 建立MQTT连接 start，
        MessageClient mc = MqService.messageClient;

        //如果当前没有MQTT连接，重新连接，否则，使用当前连接
        if ((mc == null || !mc.isConnected) && !TextUtils.isEmpty(accountId)) {

            // Reconnects only when there is no live client and accountId is non-empty. An existing
            // connection is reused.
            String clientId = "U:" + accountId;
            // The broker URL comes from BasicService, and the user phone is passed along with a
            // client id made of "U:" plus the account id.
            device.connect(BasicService.mqUrl, userPhone, clientId);
        }

        // An empty accountId skips the connect above but still fails here, because Long.valueOf throws
        // NumberFormatException.
        sessionListener.sendCommand(userPhone, Long.valueOf(accountId), currentRecord.id);

        //开始批量发送批量读取数据
        device.startBatch(userPhone, Long.valueOf(accountId), currentRecord.id);
    }

    public void stopAndUpload(EcgCallback callback) {
        // The recording flag is cleared and the callback stored, then the stream is stopped on the
        // calling thread; the database update and the upload run on a new thread.
        isRecording = false;
        this.finishCallback = callback;
        sessionListener.stopMeasure();

        new Thread() {
            @Override
            public void run() {
                super.run();
                // The record is rewritten with the same position and createTime but with isClose
                // set, before the remaining bytes are uploaded from that position.
                EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(currentRecord.id);
                if (ecgRecord != null) {
                    EcgRecord newRecord = new EcgRecord();
                    newRecord.ecgId = String.valueOf(currentRecord.id);
                    newRecord.position = ecgRecord.position;
                    newRecord.isClose = true;
                    newRecord.createTime = ecgRecord.createTime;
                    EcgRecordOp.updateEcgRecord(newRecord);
                }
                // This runs even when no record was found; uploadRemainingData then goes straight
                // to stopTest.
                uploadRemainingData();
            }
        }.start();
    }

    public void unregisterDetectHandler(DetectHandler handler) {
        synchronized (detectHandlers) {
            detectHandlers.remove(handler);
        }
    }

    @Override
    public void stopTest(EcgCallback callback) {
        // Needs ecgEngine to have been set by startEcgRecording. The device batch is flushed after
        // the superclass stop and before the engine is closed.
        super.stopTest(callback);
        if (device != null) {
            device.flushBatch();
        }
        ecgEngine.close();
        ecgEngine.removeDetectHandler(detectHandler);
        ecgEngine = null;
        // The handler is also removed from detectHandlers, under the same lock
        // registerDetectHandler takes.
        unregisterDetectHandler(detectHandler);
    }

    @Override
    public void onRecordStarted(EcgCallback callback) {
        byte pace[] = new byte[1];// 是否是心脏起搏器用户，1
        // 表示是 0 表示不是
        UserModel userModel = BaseApplication.getInstance().getUserModel();
        // If the user model or its flag is null, isPaceMaker keeps its previous value.
        if (userModel != null) {
            if (userModel.isPaceMaker != null)
                isPaceMaker = userModel.isPaceMaker;
        }
        if (isPaceMaker) { // 为 true -->是起搏器用户
            pace[0] = 1;
        } else {//为false 不是起搏器用户
            pace[0] = 0;
        }

        byte workModelv[] = new byte[1];// 工作模式
        // The real-time test writes work-mode byte 0 where the quick test writes 1; the power byte
        // is 1 in both.
        workModelv[0] = 0;
        byte open[] = new byte[1];
        open[0] = 1;// 打开
        // Status 0 reaches the caller only after the pace, work-mode and power writes all succeed
        // and startEcgRecording returns.
        writePaceCommand(pace, new PaceCallback(this, workModelv, open, callback));
    }

}
