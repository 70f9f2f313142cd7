/*
 * Runs one ECG measurement session against a BLE patch, a remote record service and a local
 * database. startRecord creates the server record, and stopTest or closeTest closes it again.
 * Meanwhile detectHandler relays the analysis engine's callbacks to registered listeners and
 * stores a per-record summary. The subclass's work mode (1, 2 or 3) decides which times and
 * statuses are sent, whether a local upload-position row is kept (mode 1), and whether raw bytes
 * are buffered (mode 2). When adding a record fails with an unrecognised server error, the user
 * may end the earlier record, and closing it on the server calls startRecord again with the saved
 * callback. currentRecord and resultCallback are shared across these asynchronous callbacks, so
 * the close, stop, delete and write methods need a successful startRecord first.
 */
package com.obvifen.ble.ecg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lien.ecg.DetectHandler;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgBytesReader;
import com.lien.ecg.EventInfo;
import com.lien.ecg.OutPointsInfo;
import com.lien.ecg.QrsInfo;
import com.lien.ecg.StatisticElement;
import com.lien.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.ble2.BleDevice;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.ble.command.CommonPackets;
import com.obvifen.ble.ecg.EcgStreamManager;
import com.obvifen.data.RecordMeta;
import com.obvifen.ecg.upload.MqService;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EcgDataUploader;
import com.obvifen.utils.EcgFileUtil;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.Json;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public abstract class EcgMeasureController {
    public Context context;
    public Ecg ecgEngine;//测量模块
    public MqService device;
    /**
     * Taken from BleManager at construction. sendStopCommand re-reads it, but the three
     * write*Command methods use whatever it holds at that moment, so it must be non-null before
     * they run.
     */
    public BleDevice deviceClient;
    public EcgStreamManager sessionListener;
    public volatile static boolean isMeasuring;
    /**
     * Compared against 30 in closeTest to choose between discarding the session and opening its
     * report. Left at 0, a close always takes the too-short path.
     */
    public long testDuration;//测试时间

    /**
     * Cleared by stopTest before any server or device call. This class itself never sets it to
     * true.
     */
    public boolean isRecording;
    /**
     * Set by startRecord and reused later by the unclosed-record dialog and by
     * closeRecordOnServer, which passes it back into startRecord after an earlier record is
     * closed.
     */
    private EcgCallback resultCallback;


    /**
     * Filled only when adding a record fails with a parsed error code other than 1001. The confirm
     * button of the end-measure dialog reads its id and type, so the dialog relies on it being set
     * first.
     */
    private EcgDataModel lastUnclosedModel;
    /**
     * First a locally built request model, then replaced by the server's response, which carries
     * the id. The close, stop, delete, statistics and write methods all read currentRecord.id, so
     * they need a successful startRecord.
     */
    public EcgDataModel currentRecord;
    public String logTag = "EcgTest";
    /**
     * The runtime subclass, used as the log source in checkSleepQuality.
     */
    private Class ownerClass = this.getClass();
    /**
     * Listeners to which detectHandler forwards every engine callback, in list order.
     */
    public final List<DetectHandler> detectHandlers = new LinkedList<>();

    /**
     * Names of the abnormal events kept during the current record. Being a set, an event name seen
     * many times is stored once. It is emptied after the total statistic is saved.
     */
    private HashSet<String> abnormalEvents = new HashSet<>();


    public EcgMeasureController(Context context) {
        this.context = context;
        deviceClient = BleManager.getInstance().bleDevice;
    }


    /*---------------------测试相关------------------------*/
    public abstract void onRecordStarted(EcgCallback resultCallback);

    /**
     * Every mode branch in this class compares against 1, 2 or 3, and the method is called many
     * times per session, so it has to return the same value throughout. Mode 1 keeps a local
     * upload row, mode 2 buffers raw bytes and closes with equal times, and mode 3 asks
     * getOfflineWorkMode for the offline type.
     */
    public abstract int getWorkMode();


    /**
     * Shown while the start lock is still held after the server reported an earlier record.
     * Cancelling releases the lock and reports status 8. Confirming ends the old record by its
     * stored type, and on success closeRecordOnServer starts a new record with the saved callback.
     */
    private void showEndMeasureDialog() {
        CommonDialog dialog = new CommonDialog(context, BaseApplication.getInstance().getString(R.string.remind),
                BaseApplication.getInstance().getString(R.string.history_measurment), BaseApplication.getInstance().getString(R.string.end_measurment), BaseApplication.getInstance().getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                BaseApplication.getInstance().setLock(false);//释放开始测试锁
                if (resultCallback != null) {
                    resultCallback.onFailure(new EcgCallback.Status(8));
                }
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                dialog.dismiss();
                // The old record's type picks the close path: mode 1 first uploads leftover local
                // data on a worker thread, while other modes close on the server directly.
                endRecordByMode(lastUnclosedModel.id, lastUnclosedModel.type.shortValue());
            }
        });
    }

    /**
     * 检测上次数据是否完整上传，上传剩余数据
     */
    private void uploadRemainingData(long recordId) {
        // Runs on the worker thread started by endRecordByMode, so the file read and database
        // query block only that thread. Every outcome below ends in finishRecord with closeType 2.
        final byte[] dataBuffer = EcgFileUtil.readFileToBytes(recordId);
        final EcgRecord record = EcgRecordOp.queryEcgRecord(recordId);
        if (dataBuffer != null && record != null) {
            int dataLength = dataBuffer.length;
            // The row's position is used as the upload start offset. Example: a 10,000-byte file
            // with position 6,000 uploads 4,000 bytes from offset 6,000, while a position of
            // 10,000 or more skips the upload and closes with status 2.
            long startOffset = record.position;
            if (startOffset < dataLength) {
                byte[] data = EcgFileUtil.readEcgChunk(recordId, startOffset, dataLength - (int) startOffset);
                Log.e(logTag, recordId + " 上传数据 " + data.length);
                EcgDataUploader ecgDataUploader = new EcgDataUploader(context);
                // The uploader takes the record id and offset as ints, so both must fit in int
                // range here.
                ecgDataUploader.setData((int) recordId, data, startOffset)
                        .upload(new EcgDataUploader.UploadListener() {
                            @Override
                            public void onSuccess(long bytesOffset) {
                                Log.e(logTag, "上传数据成功，结束上次测量" + record.getEcgId());
                                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(recordId), "ECG Record End",
                                        "上传数据成功，结束上次测量 ,startOffset=" + record.position);
                                // Only a successful upload deletes the local row. Failure keeps
                                // the row and closes with status 11, and timeout keeps the row but
                                // closes with status 2.
                                EcgRecordOp.deleteByRecordId(recordId);
                                finishRecord(recordId, Short.valueOf((short) 2), 2);
                            }

                            @Override
                            public void onFail(long bytesOffset) {
                                Log.e(logTag, "上传数据失败，结束测量" + record.getEcgId());
                                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(recordId), "ECG Record End",
                                        "上传数据失败，结束上次测量,startOffset=" + record.position);
                                finishRecord(recordId, Short.valueOf((short) 11), 2);
                            }

                            @Override
                            public void onTimeOut(long offset) {
                                Log.e(logTag, "上传数据超时，结束测量" + record.getEcgId());
                                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(recordId),
                                        "ECG Record End", "上传数据超时，结束上次测量,startOffset=" + record.position);
                                finishRecord(recordId, Short.valueOf((short) 2), 2);
                            }

                        });

            } else {
                Log.d(logTag, recordId + " 数据上传完整，结束测量");
                finishRecord(recordId, Short.valueOf((short) 2), 2);
            }

        } else {
            // A missing data file and a missing local row are treated alike: both close with
            // status 2 and no upload.
            Log.e(logTag, recordId + " 本地EcgRecord为null，数据上传完整，结束测量");
            finishRecord(recordId, Short.valueOf((short) 2), 2);
        }
    }

    /**
     * 关闭服务器测量
     *
     * @param dataModel
     */
    private void closeRecordOnServer(final EcgDataModel dataModel, final long ecgId) {
        Log.i(logTag, "closeLastRecord " + dataModel.toString());
        EcgDataService mDataService = new EcgDataService(BaseApplication.getInstance());
        // On success the local row is marked closed and startRecord runs again with the saved
        // resultCallback, so closing an earlier record becomes the first step of starting a new
        // one. On failure the start lock is released, status 8 is reported and a toast is shown.
        mDataService.closeEcgMeasure(dataModel, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                Log.d(logTag, "结束测量成功，ecgId =" + ecgId);
                LogUtil.logEvent(getClass(), String.valueOf(ecgId), "ECG Record Begin", "close last record ecgId=" + ecgId + " success");
                EcgRecord record = EcgRecordOp.queryEcgRecord(ecgId);
                if (record != null) {
                    // A fresh EcgRecord is written with the old position and createTime copied
                    // over, so the written row keeps the upload offset and only isClose changes to
                    // true.
                    EcgRecord newRecord = new EcgRecord();
                    newRecord.ecgId = String.valueOf(ecgId);
                    newRecord.position = record.position;
                    newRecord.isClose = true;
                    newRecord.createTime = record.createTime;
                    EcgRecordOp.updateEcgRecord(newRecord);
                }

                startRecord(resultCallback);
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                BaseApplication.getInstance().setLock(false);
                if (resultCallback != null) {
                    resultCallback.onFailure(new EcgCallback.Status(8));
                }
                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(ecgId), "ECG Record Begin", "close record ecgId=" + ecgId + " fail");
                Log.e(logTag, "结束测量失败，ecgId =" + ecgId);
                Toast.makeText(context, "结束失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Sends a close with closeType 1 for currentRecord, and what it sends depends on the work
     * mode. Mode 1 picks status 11 or 2 by whether queryForRecordId still returns rows, and mode 2
     * sends status 2 with end and upload times equal. Mode 3 sends only the end time, and any
     * other mode sends just id and closeType. On success it either discards a too-short session or
     * opens its report.
     */
    public void closeTest(final EcgCallback callback) {
        Log.d(logTag, "Close test ," + "cost time=" + testDuration);
        final EcgDataModel dataModel = new EcgDataModel();
        // currentRecord.id must be set, because it is copied here and read again inside both
        // callbacks.
        dataModel.id = currentRecord.id;
        //主动结束
        dataModel.closeType = 1;

        if (getWorkMode() == 1) {
            List<EcgRecord> noUploadRecord = EcgRecordOp.queryForRecordId(dataModel.id);
            // In this branch no timeuploadend is sent, unlike the branch below, where the end and
            // upload-end times are both the current time.
            if (noUploadRecord.size() > 0) {
                // 存在未上传数据
                dataModel.status = 11;
                dataModel.timeend = DateUtils.formatMillis(new Date().getTime());
                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(currentRecord.id), "结束时间  有未上传数据 closeEcgRecord", DateUtils.formatMillis(new Date().getTime() + getCostTime(1)) + "，" + dataModel.timeend);
            } //数据完全上传
            else {
                dataModel.status = 2;
                dataModel.timeend = DateUtils.formatMillis(System.currentTimeMillis());
                dataModel.timeuploadend = DateUtils.formatMillis(System.currentTimeMillis());
                LogUtil.logEvent(EcgMeasureController.class, String.valueOf(currentRecord.id), "结束时间  上传完整 closeEcgRecord", DateUtils.formatMillis(new Date().getTime() + getCostTime(1)) + "，" + dataModel.timeend);
            }

        } else if (getWorkMode() == 2) {
            dataModel.status = 2;
            dataModel.timeend = DateUtils.formatMillis(new Date().getTime());
            dataModel.timeuploadbegin = DateUtils.formatMillis(new Date().getTime());
            dataModel.timeuploadend = DateUtils.formatMillis(new Date().getTime());

        } else if (getWorkMode() == 3) {
            dataModel.timeend = DateUtils.formatMillis(new Date().getTime());

        }
        EcgDataService ecgDataService = new EcgDataService(BaseApplication.getInstance());
        ecgDataService.closeEcgMeasure(dataModel, new HttpCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onSuccess(AsynClient.HttpResponse data) {
                        Log.e("EcgTest", " onSuccess  data = " + data.toString());
                        // The caller gets status 6 before the local row update and the duration
                        // check, so it is told of success even for a session that is then deleted
                        // as too short.
                        if (callback != null) {
                            callback.onSuccess(new EcgCallback.Status(6));
                        }
                        //结束测量后，将EcgRecord表中的记录标记为已关闭
                        EcgRecord record = EcgRecordOp.queryEcgRecord(currentRecord.id.intValue());
                        if (record != null) {
                            EcgRecord newRecord = new EcgRecord();
                            newRecord.ecgId = String.valueOf(currentRecord.id);
                            newRecord.position = record.position;
                            newRecord.isClose = true;
                            newRecord.createTime = record.createTime;
                            EcgRecordOp.updateEcgRecord(newRecord);
                        }
                        //判断测试时间的合法性
                        if (testDuration < 30) {
                            LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record End", "testTime < 30s");
                            showTestTooShortDialog();
                            deleteRecord();
                            clearDeviceHolterData();
                        } else {
                            // A static flag, so setting it affects every controller. The patch is
                            // powered off only after a successful close of a session that was not
                            // too short.
                            if (resetDeviceOnClose) {
                                BleManager.getInstance().powerOff();
                            }
                            Log.d(logTag, "Close test success mode " + getWorkMode());
                            // Mode 3 closes without opening a report. FLAG_ACTIVITY_NEW_TASK is
                            // required because the activity is started from the application
                            // context rather than from an activity.
                            if (getWorkMode() == 1 || getWorkMode() == 2) {
                                Intent intent = new Intent(BaseApplication.getInstance(), ReportDetailActivity.class);
                                intent.putExtra("ecgId", dataModel.id);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                BaseApplication.getInstance().startActivity(intent);
                            }
                        }


                    }

                    @Override
                    public void onFailure(String msg, Throwable error) {
                        // On failure status 4 is reported, the local row stays unmarked, and
                        // neither the dialog nor any deletion happens.
                        Log.e("EcgTest", " onFailure  msg = " + msg + " Error = " + error.getMessage());
                        LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record End", "CloseEcgMeasure fail");
                        if (callback != null) {
                            callback.onFailure(new EcgCallback.Status(4));
                        }
                    }
                }

        );
    }


    /**
     * Closes an earlier record with closeType 2. Mode 1 hands off to uploadRemainingData on a new
     * thread and returns, because that path builds its own close model. Modes 2 and 3 fill in
     * times as closeTest does, and any other mode sends only id and closeType. Every path reaches
     * closeRecordOnServer, whose success starts a new record.
     */
    public void endRecordByMode(final int recordId, final int mode) {
        final EcgDataModel dataModel = new EcgDataModel();
        dataModel.id = recordId;
        dataModel.closeType = 2;
        if (mode == 1) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    uploadRemainingData(recordId);
                }
            }.start();
            return;
        }
        if (mode == 2) {
            dataModel.status = 2;
            dataModel.timeend = DateUtils.formatMillis(new Date().getTime());
            dataModel.timeuploadbegin = DateUtils.formatMillis(new Date().getTime());
            dataModel.timeuploadend = DateUtils.formatMillis(new Date().getTime());
        } else if (mode == 3) {
            dataModel.timeend = DateUtils.formatMillis(new Date().getTime());
        }
        closeRecordOnServer(dataModel, recordId);
    }

    /**
     * 删除信息
     */
    public void deleteRecord() {
        // Local data goes first (the row, then the stored file), and only then is the server asked
        // to delete. A server failure is only logged, so the local copy is gone either way.
        EcgRecordOp.deleteByRecordId(currentRecord.id.intValue());
        EcgFileUtil.deleteTestEcgData(currentRecord.id.intValue());
        EcgDataService ecgDataService = new EcgDataService(BaseApplication.getInstance());
        ecgDataService.deleteEcgData(currentRecord.id.intValue(), new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                Log.d(logTag, "成功删除测量记录 " + currentRecord.id);
                LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record End", "deleteEcgData  success");
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record End", "deleteEcgData fail");
            }
        });
    }

    private void clearDeviceHolterData() {
        // Skipped when there is no BLE connection. The LogPackets.Type8 result is only logged, so
        // callers never learn whether the patch data was cleared.
        if (BleManager.getInstance().isConnected()) {
            BleManager.getInstance().bleDevice.sendRequest(new LogPackets.Type8(), (new ResultCallback<BleResponse>() {
                @Override
                public void onSuccess(BleResponse response) {
                    Log.d(logTag, "justClearDeviceHolterData success");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.d(logTag, "justClearDeviceHolterData fail");
                }
            }));
        }
    }

    /**
     * 开始测量，通过调用方式来决定测量哪一种心电检测
     */
    public void startRecord(final EcgCallback callback) {
        // Stored in the field because the dialog and closeRecordOnServer report through it, and
        // closeRecordOnServer restarts with it after an earlier record is closed.
        resultCallback = callback;
        // A device row for the current BLE address must exist, because its fields are read
        // directly further down.
        DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(DeviceUtils.getBleAddress(BaseApplication.getInstance()));
        final EcgDataService mDataService = new EcgDataService(BaseApplication.getInstance());
        currentRecord = new EcgDataModel();
        // Formatted with formatDate here and parsed back with parseDate when the total statistic
        // is saved, so the two formats must stay in step.
        final String timeStart = DateUtils.formatDate(new Date());
        currentRecord.dataversion = 1;
        short mode = (short) getWorkMode();
        Log.d(logTag, "Test mode " + mode);
        currentRecord.type = mode;
        currentRecord.timebegin = timeStart;
        currentRecord.timeend = null;
        // Only mode 1 sends an upload begin time at creation, matching the local upload row it
        // inserts on success.
        if (currentRecord.type.shortValue() == 1) {
            currentRecord.timeuploadbegin = timeStart;
        } else {
            currentRecord.timeuploadbegin = null;
        }
        currentRecord.timeuploadend = null;
        // Offline work modes 0, 1 and 2 map to offlineType 12, 24 and 32. Any other value leaves
        // offlineType unset, including the -1 that getOfflineWorkMode returns unless overridden.
        if (mode == 3) {
            int workingMode = getOfflineWorkMode();
            Log.d(logTag, "OfflineWorkMode=" + workingMode);
            if (workingMode == 0) {
                currentRecord.offlineType = 12;
            } else if (workingMode == 1) {
                currentRecord.offlineType = 24;
            } else if (workingMode == 2) {
                currentRecord.offlineType = 32;
            }

        }
        // These acquisition settings are constants sent with every record and are not read from
        // the patch.
        currentRecord.samplingrate = 125;
        currentRecord.resolution = 4.8828f;
        currentRecord.channelcount = 1;
        currentRecord.channelname = "PH1";
        currentRecord.status = 1;
        //APP信息
        currentRecord.appversion = "2.9.4";
        currentRecord.appostype = 1;
        currentRecord.apposversion = "" + Build.VERSION.SDK_INT;
        currentRecord.apposnetwork = NetworkUtils.getNetworkType(BaseApplication.getInstance());
        //FitPatch信息
        currentRecord.fpserialnumber = fitPatch.serialNumber;
        currentRecord.fpfirmwareversion = fitPatch.firmwareVersion;
        currentRecord.fpbluetoothname = fitPatch.deviceName;
        currentRecord.fpmodel = fitPatch.model;
        currentRecord.fphighpassfiltervalue = 2;
        //调用50Hz陷波滤波器
        currentRecord.fpnotchfilter = 50;
        //手机型号
        currentRecord.phoneModel = android.os.Build.MODEL;
        currentRecord.network = NetworkUtils.getNetworkInfo(BaseApplication.getInstance());
        Log.d(logTag, "Add ecg record=" + currentRecord.toString());

        // On success currentRecord is replaced by the server's response, which supplies the id the
        // rest of the class depends on. onRecordStarted runs before the mode-1 local row with
        // position 0 is inserted, so a subclass reacting to it cannot rely on that row yet.
        mDataService.addEcgData(currentRecord, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                currentRecord = (EcgDataModel) data.toObject(EcgDataModel.class);
                Log.d(logTag, "Add ecg record success:" + currentRecord.toString());
                LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record Begin", "Server create record success");
                onRecordStarted(resultCallback);
                if (currentRecord.type.shortValue() == 1) {
                    EcgRecord record = new EcgRecord();
                    record.ecgId = String.valueOf(currentRecord.id);
                    record.position = 0;
                    record.isClose = false;
                    record.createTime = System.currentTimeMillis();
                    EcgRecordOp.insertEcgRecord(record);
                }

            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // Failures are sorted by message: text containing Network, the literal 401, parsed
                // JSON with code 1001, parsed JSON with any other code, or an exception. All but
                // the fourth release the start lock. The 1001 case shows a toast but calls no
                // callback, and the fourth keeps the lock while the end-measure dialog decides.
                if (msg.contains("Network")) {
                    BaseApplication.getInstance().setLock(false);//释放开始测试锁
                    if (callback != null) {
                        callback.onFailure(new EcgCallback.Status(7));
                    }
                    Toast.makeText(context, R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                    LogUtil.logEvent(getClass(), null, "ECG Record Begin", "Server create record fail because network");
                } else if (msg.equals("401")) {
                    Log.e(logTag, "401异常 ");
                    LogUtil.logEvent(getClass(), null, "ECG Record Begin", "Server create record fail 401 error");
                    BaseApplication.getInstance().setLock(false);//释放开始测试锁
                    if (callback != null) {
                        callback.onFailure(new EcgCallback.Status(7));
                    }
                } else {
                    try {
                        HttpException httpException = Json.fromJson(msg, HttpException.class);
                        if (httpException.errorCode == 1001) {
                            BaseApplication.getInstance().setLock(false);//释放开始测试锁
                            Toast.makeText(context, R.string.account_not_activate, Toast.LENGTH_SHORT).show();
                            LogUtil.logEvent(getClass(), null, "ECG Record Begin", "Server create record fail because account invalid");
                        } else {
                            // Any other parsed code is handled as an earlier open record: the
                            // message goes to addEcgError, and the service's ecgDataModel is kept
                            // as lastUnclosedModel for the dialog.
                            ErrorService errorService = new ErrorService(BaseApplication.getInstance());
                            errorService.addEcgError(msg);
                            lastUnclosedModel = errorService.ecgDataModel;
                            Log.i(logTag, "Last ecg id=" + lastUnclosedModel.id);
                            String lastEcgId = String.valueOf(lastUnclosedModel.id);
                            LogUtil.logEvent(EcgMeasureController.class, null, "ECG Record Begin", "Server create record fail because last record " + lastEcgId + " didn't close");
                            showEndMeasureDialog();
                        }

                    } catch (Exception e) {
                        // Any exception thrown in the branch above, such as text that does not
                        // parse, ends here and fails like a network error with status 7.
                        BaseApplication.getInstance().setLock(false);//释放开始测试锁
                        if (callback != null) {
                            callback.onFailure(new EcgCallback.Status(7));
                        }
                        LogUtil.logEvent(getClass(), null, "ECG Record Begin", "Server create record fail " + e.getMessage());
                        Log.e(logTag, "Request add record fail exception " + e.getMessage());
                    }

                }

            }
        });
    }


    /**
     * Builds the close model for an earlier record. The end time is always sent, and the
     * upload-end time only for status 2. Example: status 11 sends timeend without timeuploadend.
     * It then goes through closeRecordOnServer, so success starts a new record.
     */
    private void finishRecord(long recordId, Short status, int closeType) {
        final EcgDataModel dataModel = new EcgDataModel();
        dataModel.id = (int) recordId;
        dataModel.closeType = closeType;
        dataModel.status = status;
        dataModel.timeend = DateUtils.formatMillis(System.currentTimeMillis());
        if (status == 2) {
            dataModel.timeuploadend = DateUtils.formatMillis(System.currentTimeMillis());
        }
        LogUtil.logEvent(EcgMeasureController.class, String.valueOf(currentRecord.id), "结束时间  上传完整 closeServerEcgTest", DateUtils.formatMillis(new Date().getTime() + getCostTime(1)) + "，" + dataModel.timeend);
        Log.e(logTag, " 结束测量" + dataModel.toString());
        closeRecordOnServer(dataModel, recordId);
    }


    /**
     * Mode 3 closes the record on the server at once; other modes first check the sleep quality,
     * which closes it or reports status 5. For modes other than 3, the stop command is then sent
     * to the device without waiting for the server.
     */
    public void stopTest(EcgCallback callback) {
        // Cleared first, before any server or device call, so it stays false even when the close
        // later fails.
        isRecording = false;
        if (getWorkMode() == 3) {
            closeTest(callback);
        } else {
            checkSleepQuality(callback);
            sendStopCommand();
        }
    }


    /**
     * Needs ecgEngine to be set, since unlike getCostTime it has no fallback for a missing engine.
     */
    public int getAverageHeartRate() {
        return ecgEngine.getAverageHR();
    }

    /**
     * 获取测量模式的测量时间
     */
    public long getCostTime(int mode) {
        // The engine's cost time is narrowed to int, and the mode argument does not change the
        // result. Without an engine it returns 0. closeTest and finishRecord add it to the current
        // time only for a log line.
        int testTime;
        if (ecgEngine != null && mode == 2) {
            testTime = (int) ecgEngine.getCostTime();
        } else if (ecgEngine != null) {
            testTime = (int) ecgEngine.getCostTime();
        } else {
            return 0;
        }

        return testTime;

    }


    /**
     * A non-empty response body or a failed request both lead to closeTest. Only an empty body
     * stops the close and reports status 5, leaving the record open on the server.
     */
    public void checkSleepQuality(final EcgCallback callback) {
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.getUserSleepQuality(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                if (!TextUtils.isEmpty(data.body.toString())) {
                    closeTest(callback);
                } else {
                    Log.e(logTag, "获取的睡眠质量为空");
                    if (callback != null) {
                        callback.onFailure(new EcgCallback.Status(5));
                    }
                }
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                LogUtil.logEvent(ownerClass, String.valueOf(currentRecord.id), "ECG Record End", "getUserSleepQuality fail");
                Log.e(logTag, "获取睡眠质量失败");
                closeTest(callback);
            }
        });
    }


    /**
     * Reuses the generic reminder layout with only the message and one OK button visible.
     * setCancelable(false) keeps back presses and outside taps from closing it, so only OK
     * dismisses it.
     */
    public void showTestTooShortDialog() {
        View view1 = LayoutInflater.from(context).inflate(R.layout.dialog_remind_layout, null);
        final PaceMakerDialog dialog = new PaceMakerDialog(context, view1);
        dialog.setCancelable(false);
        TextView title_msg = view1.findViewById(R.id.title_msg);
        TextView remind_content_msg = view1.findViewById(R.id.remind_content_msg);
        TextView dialog_ok_btn = view1.findViewById(R.id.dialog_ok_btn);
        TextView dialog_confirm_btn;
        LinearLayout confirm_cancel_button_layout = view1.findViewById(R.id.confirm_cancel_button_layout);
        View line = view1.findViewById(R.id.line);
        title_msg.setVisibility(View.GONE);
        confirm_cancel_button_layout.setVisibility(View.GONE);
        dialog_ok_btn.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);
        remind_content_msg.setText(R.string.testTime_too_short);
        dialog_confirm_btn = (TextView) view1.findViewById(R.id.dialog_confirm_btn);
        dialog_ok_btn.setText(R.string.I_know);
        view1.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * Re-reads the BLE device before sending, unlike the write*Command methods. The stop request
     * is a TimedMessage with a one-byte payload of 0 and the current record id. With no device
     * nothing is sent and no callback is told.
     */
    public void sendStopCommand() {
        deviceClient = BleManager.getInstance().bleDevice;
        if (deviceClient != null) {
            byte freqCmd[] = new byte[]{0};
            Log.i(logTag, "sendCmdToStopTest curEcgId=" + currentRecord.id);
            CommonPackets.TimedMessage message = new CommonPackets.TimedMessage(freqCmd, currentRecord.id.intValue());
            deviceClient.sendRequest(message, new ResultCallback<BleResponse>() {
                @Override
                public void onSuccess(BleResponse response) {
                    LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record End", "send cmd to stop test success");
                    Log.i(logTag, "心贴关闭测量成功");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    LogUtil.logEvent(getClass(), String.valueOf(currentRecord.id), "ECG Record End", "send cmd to stop test fail");
                    Log.i(logTag, "心贴关闭测量失败");
                }
            });
        }
    }

    /**
     * Default for controllers without offline storage. -1 matches none of the values startRecord
     * maps, so offlineType stays unset.
     */
    public int getOfflineWorkMode() {//离线存储模式
        return -1;
    }


    /**
     * Static, so setting it affects every controller. Only the success path of closeTest reads it.
     */
    public volatile static boolean resetDeviceOnClose;

    /**
     * Fans each engine callback out to detectHandlers in list order, wrapping each listener call
     * in its own try/catch on Throwable. A throwing listener therefore stops neither the others
     * nor the work that follows. Only event-begin and total-statistic do more than forward: the
     * first collects abnormal event names, the second stores them.
     */
    public DetectHandler detectHandler = new DetectHandler() {
        @Override
        public void onGetTotalStatistic(StatisticElement totalStatistic) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetTotalStatistic(totalStatistic);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Log.e(logTag, "=====统计报表（测量结束）-" + totalStatistic.toJson());
            String reportContent = EventTypeUtils.buildReport(totalStatistic, DeviceUtils.getVip(BaseApplication.getInstance()));
            String abnormal = abnormalEvents.toString();
            Log.i(logTag, "report=" + reportContent);
            Log.i(logTag, "abnormal=" + abnormal);
            try {
                // Upsert keyed on the record id: if a row exists, its id is reused so the row is
                // updated, otherwise a new row is inserted. Any exception is logged and swallowed,
                // and abnormalEvents is still cleared afterwards, so a failed save drops that
                // record's event names.
                List<DBStatisticTotal> totalList = StatisticTotalOpe.queryForRecordId(currentRecord.id.intValue());
                DBStatisticTotal dbStatisticTotal = new DBStatisticTotal();
                dbStatisticTotal.setUserId(BaseApplication.getInstance().getUserModel().id);
                dbStatisticTotal.setRecordId(currentRecord.id.intValue());
                dbStatisticTotal.setStartTime(DateUtils.parseDate(currentRecord.timebegin).getTime());
                // The stored total time comes from EcgMeasureManager, not from testDuration or
                // getCostTime.
                dbStatisticTotal.setTotalTime(EcgMeasureManager.getInstance().getTestTime());
                dbStatisticTotal.setWorkModel(getWorkMode());
                dbStatisticTotal.setTotalStatistic(totalStatistic.toJson());
                dbStatisticTotal.setReportContent(reportContent);
                dbStatisticTotal.setAbnormal(abnormal);
                if (totalList != null && totalList.size() > 0) {
                    dbStatisticTotal.id = totalList.get(0).id;
                    Log.d(logTag, "update " + dbStatisticTotal.toString());
                    StatisticTotalOpe.updateData(dbStatisticTotal);
                } else {
                    Log.d(logTag, "insert " + dbStatisticTotal.toString());
                    StatisticTotalOpe.insertData(dbStatisticTotal);
                }
            } catch (Exception e) {
                Log.e(logTag, "insertOrReplace exception" + e.getMessage());
            }
            Log.i(logTag, "onGetTotalStatistic insert statistic to db record id=" + currentRecord.id);
            abnormalEvents.clear();
        }



        @Override
        public void onDetectEventBegin(EventInfo eventInfo) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onDetectEventBegin(eventInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The localized event name, not the numeric type, is what goes into abnormalEvents and
            // the stored abnormal text.
            String detectEventType = EventTypeUtils.getEventName(BaseApplication.getInstance(), (short) eventInfo.eventType);
            boolean record = false;
            Log.e(logTag, "=====心率失常事件 - start  " + detectEventType + eventInfo.initOffset + "  " + eventInfo.termOffset);
            boolean isVip = DeviceUtils.getVip(BaseApplication.getInstance());
            Log.i(logTag, "onDetectEventBegin isVIP=" + isVip);
            // 会员与非会员记录不同的异常事件
            if (isVip) {
                // Example: type 1 is recorded only for VIP users, type 18 for everyone, and types
                // 5 and 15 for no one.
                switch (eventInfo.eventType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 32:
                    case 33:
                    case 34:
                        record = true;
                        break;
                }
            } else {
                // The non-VIP list is a subset of the VIP list: 18, 19 and 22 to 26.
                switch (eventInfo.eventType) {
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        record = true;
                        break;
                }
            }
            if (record) {
                abnormalEvents.add(detectEventType);
                Log.i(logTag, "Add " + detectEventType + " to set" + abnormalEvents.toString());

            }
        }

        @Override
        public void onDetectQRS(QrsInfo qrsInfo) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onDetectQRS(qrsInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }


        @Override
        public void onGetIntervalStatistic(StatisticElement intervalStatistic) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetIntervalStatistic(intervalStatistic);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist strHRhist) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetTotalHRHist(strHRhist);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void onDetectEventEnd(EventInfo eventInfo) {
            // Unlike event begin, this callback logs before forwarding and records nothing in
            // abnormalEvents.
            Log.e(logTag, "=====心率失常事件 - end  " + EventTypeUtils.getEventName(BaseApplication.getInstance(), (short) eventInfo.eventType) + eventInfo.initOffset + "  " + eventInfo.termOffset);
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onDetectEventEnd(eventInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }



        @Override
        public void onGetTrend(TrendElement curTrend) {
            Log.e(logTag, "=====onGetTrend - " + curTrend.toJson());
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetTrend(curTrend);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Wraps the packet in a TimedMessage tagged with the current record id, so it needs a started
     * record and a non-null deviceClient. writePaceCommand and writeWorkModeCommand send an
     * untagged DataRequest and a LogPackets.Type4 instead.
     */
    public void writePowerCommand(byte packet[], final ResultCallback<BleResponse> callback) {
        Log.d(logTag, "writePower  --------  ");
        CommonPackets.TimedMessage message = new CommonPackets.TimedMessage(packet, currentRecord.id.intValue());
        deviceClient.sendRequest(message, callback);
    }

    public void writePaceCommand(byte packet[], final ResultCallback<BleResponse> callback) {
        Log.d(logTag, "writePACE  --------  ");
        CommonPackets.DataRequest message = new CommonPackets.DataRequest(packet);
        deviceClient.sendRequest(message, callback);
    }

    public void writeWorkModeCommand(byte packet[], final ResultCallback<BleResponse> callback) {
        Log.d(logTag, "writeWorkMode  --------  ");
        LogPackets.Type4 message = new LogPackets.Type4(packet);
        deviceClient.sendRequest(message, callback);
    }


    public boolean isPaceMaker = false;
    /**
     * Collects every raw buffer passed to parseEcgPoints in mode 2, in arrival order. Other modes
     * never write to it.
     */
    public ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();

    /**
     * Decodes the buffer into point records, feeds each one to the engine, and returns the engine
     * outputs that carry both points and quality values. Example: three points where the engine
     * returns null for the second give a two-element list. If the engine is missing when a point
     * is read, null is returned at once and nothing is buffered. An empty buffer returns an empty
     * list.
     */
    public List<OutPointsInfo> parseEcgPoints(byte[] data) {
        List<OutPointsInfo> ecgPointList = new ArrayList<OutPointsInfo>();
        EcgBytesReader reader = new EcgBytesReader(data, 1);
        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo outPointsInfo = reader.readEcgPoint();
            if (ecgEngine == null) {
                return null;
            }
            OutPointsInfo outPointsInfoTmp = ecgEngine.addPoint(outPointsInfo.pnSQA[0], outPointsInfo.nIsPACE, outPointsInfo.ecgPoint);
            if (outPointsInfoTmp == null || outPointsInfoTmp.ecgPoint == null || outPointsInfoTmp.pnSQA == null) {
                continue;
            }
            // Both checks read the input point, not the engine output. When its first quality
            // value is 1 and BLE is connected, a RecordMeta with 0x30 is posted on EventBus: false
            // if the first sample is 0, true otherwise.
            if (outPointsInfo.pnSQA[0] == 1 && outPointsInfo.ecgPoint[0] == 0 && BleManager.getInstance().isConnected()) {
                EventBus.getDefault().post(new RecordMeta(0x30, false));
            }
            if (outPointsInfo.pnSQA[0] == 1 && outPointsInfo.ecgPoint[0] != 0 && BleManager.getInstance().isConnected()) {
                EventBus.getDefault().post(new RecordMeta(0x30, true));
            }
            ecgPointList.add(outPointsInfoTmp);
        }
        // The whole input buffer is appended only after every point has been handled, and only
        // when the loop did not return early for a missing engine.
        if (getWorkMode() == 2) {
            try {
                rawDataBuffer.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ecgPointList;
    }
}
