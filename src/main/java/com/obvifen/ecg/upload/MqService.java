/*
 * Uploads ECG data by two paths. On the live path a DataPackBatch cuts incoming bytes into packs
 * of getPackSize bytes, 250 here, and its listener writes each pack locally and sends it through
 * the static message client when one exists. On the backlog path a Timer task runs every 10
 * seconds, reads the unsent data of each stored EcgRecord and appends it to an object-storage
 * object at the record's saved position. A successful append stores the next position; a failed
 * one replaces it with the object's size on the server. When a closed record has nothing left, the
 * server is asked whether the measurement has an end time; if it has, the upload time is reported
 * and the local record is deleted.
 */
package com.obvifen.ecg.upload;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.google.gson.Gson;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.oss2.OssStorage;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.EcgFileUtil;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.stream.EcgMessageClient;
import com.stream.MessageClient;
import com.stream.WebCommand;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MqService {

    private final String tag = "MqService";

    private String mqUrl;
    private String token;
    private String username;
    /**
     * Passed to EcgFileUtil.readRemainingEcgData; startUploadTimer sets it to true, and it is
     * cleared after the first timer pass that finds any records.
     */
    boolean firstStart = true;
    private EcgDataService dataService;
    /**
     * Replaced with a new OssStorage before every append and every size query.
     */
    public OssStorage ossStore;

    /**
     * 连接MQ服务器
     */
    public void connect(String url, String token, String username) {
        // The static client is built anew with this token and username; an earlier one is closed.
        if (messageClient != null) {
            messageClient.close();
        }
        messageClient = new EcgMessageClient(token, username);
        Log.e("MqService", "mqUrl--连接MQ服务器----" + url);
        mqUrl = url;
        this.token = token;
        this.username = username;
        Log.e("MqService", "mqUrl--连接MQ服务器----" + mqUrl + "?username=" + username + "&token=***");
        // The outcome arrives in messageCallback, which only logs it; nothing here retries a
        // failed connection.
        messageClient.connect(url, messageCallback);
    }

    public boolean isConnected() {
        // False until connect has built a client.
        return messageClient != null && messageClient.isConnected;
    }

    /**
     * Opens the batch session for these ids and restarts pack numbering at 0; until this is
     * called, batch.append refuses data.
     */
    public void startBatch(String ecgId, Long uid, long recordId) {
        batch.start(ecgId, uid, recordId);
    }

    /**
     * Sends the buffered remainder on the calling thread and closes the session; appends are then
     * refused until the next startBatch.
     */
    public void flushBatch() {
        batch.finish(context);
    }

    /**
     * Every handler only logs or does nothing, so incoming text and data packs are ignored.
     */
    private MessageClient.MessageCallback messageCallback = new MessageClient.MessageCallback() {


        @Override
        public void onMessage(String data) {
        }

        @Override
        public void onMessage(WebCommand.WebDataPack dataPack) {
        }

        @Override
        public void onClose(int closeCode, String reason) {
            Log.e(tag, "CloseMQ服务器！");
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.e(tag, "连接MQ服务器失败！  " + throwable.toString());
        }

        @Override
        public void onSuccess() {
            Log.e(tag, "连接MQ服务器成功！");
        }
    };
    private Context context;


    /**
     * packListener is already set here because field initializers run before the constructor body,
     * so the batch gets a non-null listener.
     */
    public MqService(Context context) {
        this.context = context;
        batch = new DataPackBatch(getPackSize(), packListener);
        ossStore = new OssStorage(context);
    }


    /**
     * Static, so connect on any instance closes and replaces the client that every instance sends
     * through.
     */
    public static EcgMessageClient messageClient;
    public int status = 0;

    /**
     * Runs on the batch's executor thread for full packs and on the flushBatch caller's thread for
     * the last pack. The local write comes first. A failed write is logged and the send still goes
     * ahead, and a failed send does not undo the write.
     */
    PackCompleteListener packListener = new PackCompleteListener() {

        @Override
        public void onPackComplete(String ecgId, final long uid, long recordId, final int packIndex,
                                   byte[] data) {
            // Stamped before the write and the send, so it marks each attempt, not a confirmed
            // delivery.
            DeviceUtils.setSendPackTime(System.currentTimeMillis());
            try {
                EcgFileUtil.appendEcgData(context, recordId, data);
            } catch (Exception e) {
                Log.e(tag, "packComplete4Send writeFileToSDCard fail");
                LogUtil.logEvent(this.getClass(), null, "APIError", "packComplete4Send  writeFileToSDCard exception");
                e.printStackTrace();
            }
            Log.e(tag, EventTypeUtils.bytesToString(data));
            if (messageClient != null) {
                try {
                    Log.e(tag, "SendDataPack Begin: uid = " + uid + " packIndex = " + packIndex);
                    // The callbacks only log, so this listener never resends a pack that fails
                    // here.
                    messageClient.sendEcgDataPack(recordId, packIndex, data, new WebCommand.Callback<WebCommand.WebDataPack>() {
                        @Override
                        public void onSuccess(WebCommand.WebDataPack webDataPack) {
                            Log.e(tag, "SendDataPack Success: uid = " + uid + " packIndex = " + (int) webDataPack.getPackIndex());
                        }

                        @Override
                        public void onSuccessString(String s) {

                        }

                        @Override
                        public void onClose(int closeCode, String reason) {
                            Log.e(tag, "SendDataPack onClose connection");

                        }

                        @Override
                        public void onFailure(Throwable throwable) {

                            Log.e(tag, "SendDataPack onFailure: uid = " + uid + " packIndex = " + packIndex);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // With no client the pack goes only to the local write above.
                LogUtil.logEvent(this.getClass(), null, "APIError", "sendEcgDataPack fail because of: messageClient is null");
                Log.d(tag, "SendDataPack 上传MQ失败断网--" + packIndex);
            }


        }
    };

    /**
     * Built in the constructor; startBatch and flushBatch drive its session.
     */
    public DataPackBatch batch;


    /**
     * Static, so starting the timer from any instance cancels a timer started from another
     * instance.
     */
    private static Timer uploadTimer;

    public void startUploadTimer() {
        // Each call replaces the Timer, first run after 1 s and then every 10 s. firstStart makes
        // only the first pass that finds records read with true.
        firstStart = true;
        UploadTask timerTask = new UploadTask();
        if (uploadTimer != null) {
            uploadTimer.cancel();
        }
        uploadTimer = new Timer();
        uploadTimer.schedule(timerTask, 1000, 10000);

    }

    /**
     * Runs on the Timer thread; the append callbacks it registers run later, when the storage
     * client reports back.
     */
    class UploadTask extends TimerTask {
        @Override
        public void run() {
            // Without a network the pass is skipped and firstStart stays as it is.
            if (!NetworkUtils.isNetworkAvailable())
                return;
            List<EcgRecord> recordeds = EcgRecordOp.queryAll();
            if (recordeds.size() > 0) {
                for (final EcgRecord record : recordeds) {
                    String ecgId = record.getEcgId();
                    final long currentPosition = record.getPosition();
                    Log.i(tag, "isFirstStart=" + firstStart + ",补传" + record.toString());
                    // A null result skips the record for this pass.
                    byte[] temp = EcgFileUtil.readRemainingEcgData(record, 3600 * 1000L, firstStart);

                    if (temp == null)
                        continue;
                    // Completion is tried only for a closed record with nothing left; an empty
                    // read on an open record falls through to the else branch as a zero-length
                    // append.
                    if (temp.length <= 0 && record.isClose) {
                        Log.d(tag, record.ecgId + " 无数据上传，说明已经传完整个文件，删除本地记录");
                        completeRecordIfEnded(Long.valueOf(record.ecgId));
                    } else {
                        Log.d(tag, "oss EcgId " + ecgId + " position " + currentPosition + " 上传--" + temp.length);
                        ossStore = new OssStorage(context);
                        // The append starts at the stored position. For example, position 1000
                        // plus 500 bytes gives a next position of 1500 on success.
                        ossStore.appendData(ecgId, temp, currentPosition, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
                            @Override
                            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                                Log.e(tag, "oss append onSuccess--isClose " + record.isClose);
                                long position = result.getNextPosition();
                                if (!record.isClose) {
                                    Log.e(tag, record.ecgId + " oss append onSuccess--position=" + position);
                                    // A new record keyed by the same ecgId carries the new
                                    // position, the original createTime and isClose false into
                                    // updateEcgRecord.
                                    EcgRecord temp = new EcgRecord();
                                    temp.ecgId = record.getEcgId();
                                    temp.position = position;
                                    temp.isClose = false;
                                    temp.createTime = record.createTime;
                                    EcgRecordOp.updateEcgRecord(temp);
                                } else {
                                    Log.e(tag, record.ecgId + " 已结束测量，上传数据成功之后更改状态为上传数据完整");
                                    // For a closed record the position is not saved; completion
                                    // deletes the record only after the server confirms the end
                                    // time.
                                    completeRecordIfEnded(Long.valueOf(record.ecgId));
                                }
                            }

                            @Override
                            public void onFailure(AppendObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                Log.e(tag, "oss append onFailure--" + record.getPosition());
                                // On failure the stored position is replaced by the size of the
                                // object already on the server, so the next pass appends from
                                // where the server's copy ends.
                                syncRecordPosition(record);
                            }
                        });

                    }
                }
                // Cleared once the loop has started every append, without waiting for their
                // callbacks.
                firstStart = false;
            }
        }
    }


    /**
     * 获取服务器文件位置信息，更新本地记录
     *
     */
    private void syncRecordPosition(final EcgRecord ecgRecord) {
        // Downloads the whole object and counts its bytes to learn its length; reads of 2048, 2048
        // and 904 bytes give a position of 5000.
        ossStore = new OssStorage(context);
        ossStore.getData(Long.valueOf(ecgRecord.getEcgId()), new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream inputStream = result.getObjectContent();
                byte[] buffer = new byte[2048];
                int len, size = 0;
                try {
                    // The loop ends when read returns 0 or -1.
                    while ((len = inputStream.read(buffer)) > 0) {
                        size += len;
                    }
                    Log.d(tag, ecgRecord.getEcgId() + " OSS 上文件大小" + size);

                    EcgRecord temp = new EcgRecord();
                    temp.ecgId = ecgRecord.getEcgId();
                    temp.position = size;
                    temp.isClose = ecgRecord.isClose;
                    temp.createTime = ecgRecord.createTime;
                    EcgRecordOp.updateEcgRecord(temp);
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(tag, ecgRecord.getEcgId() + " 读取大小失败" + e.getMessage());
                }

            }

            // A failed query leaves the local record unchanged.
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

            }
        });
    }

    /**
     * Called from the constructor to size the batch; a subclass can override it.
     */
    protected int getPackSize() {

        return 250;
    }


    public static final long packDurationMs = 60 * 60 * 1000L;

    /**
     * 测量已结束时更新上传结束时间并删除本地记录
     */
    public void completeRecordIfEnded(long recordId) {
        // dataService is set here and used by updateUploadTime, so that method depends on an
        // earlier call to this one.
        dataService = new EcgDataService(context);
        dataService.getAuditState(recordId, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                String body = data.body.toString();
                Gson gson = new Gson();
                EcgDataModel model = gson.fromJson(body, EcgDataModel.class);
                // Without an end time nothing changes, and the local record is kept for a later
                // pass.
                if (model.timeend != null) {
                    LogUtil.logEvent(MqService.class, String.valueOf(recordId), "ECG Record End",
                            "测量已结束，并且上传完数据，更改状态为上传完整");
                    String uploadTime = DateUtils.formatDateTime(new Date().getTime());
                    Log.d(tag, recordId + " 数据补全完成,更新上传结束时间 " + uploadTime);
                    // The cast to int truncates ids outside the int range.
                    // The local record is deleted once the server has taken the update, so a
                    // failed update is tried again on a later pass.
                    updateUploadTime((int) recordId, 2, uploadTime);

                }


            }

            // A failed query is ignored, and the record stays in local storage.
            @Override
            public void onFailure(String msg, Throwable e) {

            }
        });

    }


    /**
     * Reports the status and time for the record; on failure the call is only logged and the local
     * record stays.
     */
    public void updateUploadTime(final int recordId, final int status, final String time) {
        dataService.updateUploadTime(recordId, status, time, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                LogUtil.logEvent(MqService.class, String.valueOf(recordId), "ECG Record End", "UpdateUploadTime success time " + time);
                Log.d(tag, "补全数据结束，上传结束时间成功 ecgId=" + recordId + ",time=" + time + ",status=" + status);
                Log.d(tag, "测量已结束，删除本地记录 " + recordId);
                EcgRecordOp.deleteByRecordId(recordId);

            }

            @Override
            public void onFailure(String msg, Throwable e) {
                LogUtil.logEvent(MqService.class, String.valueOf(recordId), "ECG Record End", "UpdateUploadTime success fail " + time);
                Log.d(tag, "补全数据结束，上传结束时间失败 ecgId=" + recordId + ",time=" + time + ",status=status=" + status);
            }
        });
    }


}
