/*
 * Holds one shared manager that creates the offline, quick or real-time ECG measurement controller
 * and keeps it both in its typed field and in activeDevice. Stop calls are routed to the
 * controller in the matching typed field. It also wraps single BLE requests to the connected
 * device (offline data size, test state, work mode, clearing offline data) and one HTTP call that
 * deletes offline data on the server. Each query delivers its answer through a callback and also
 * returns a field read after the request is sent, so the return value can be the previous or
 * initial -1 rather than the device's answer.
 */
package com.obvifen.ble.ecg;

import android.content.Context;
import android.util.Log;

import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.BleResponse;
import com.obvifen.ble2.ResultCallback;
import com.obvifen.ble.command.CommonPackets;
import com.obvifen.ble.command.LogPackets;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;

import utils.BytesReader;

public class EcgMeasureManager {

    private static EcgMeasureManager instance;

    private String tag = getClass().getSimpleName();

    public EcgMeasureController activeDevice;

    RealTimeEcgTest liveDevice;

    OfflineRecorder recorder;

    QuickEcgTest quickDevice;

    private long testTime;

    //1测量中，0空闲
    public int testState=-1;

    //工作模式
    int workMode=-1;

    //离线大小
    int offlineSize=-1;

    /**
     * Created on first call and reused afterwards; every create method replaces the previously
     * active controller.
     */
    public static EcgMeasureManager getInstance(){
        if (instance==null){
            instance=new EcgMeasureManager();
        }
        return instance;
    }


    /**
     * Starts the recorder right away with the callback; newRecorder builds and activates one but
     * leaves starting to the caller.
     */
    public OfflineRecorder createRecorder(Context context, byte mode,EcgCallback callback){
        recorder=new OfflineRecorder(context,mode);
        activeDevice=recorder;
        recorder.startRecord(callback);
        return recorder;
    }

    public OfflineRecorder newRecorder(Context context, int mode){
        recorder=new OfflineRecorder(context,mode);
        activeDevice=recorder;

        return recorder;
    }

    public QuickEcgTest createQuickDevice(Context context, EcgCallback callback){
        quickDevice=new QuickEcgTest(context);
        activeDevice=quickDevice;
        quickDevice.startRecord(callback);
        return quickDevice;
    }

    public RealTimeEcgTest createLiveDevice(Context context,EcgCallback callback){
        liveDevice=new RealTimeEcgTest(context);
        activeDevice=liveDevice;
        liveDevice.startRecord(callback);
        // Returns the controller just stored; activeDevice and liveDevice are the same object
        // here.
        return (RealTimeEcgTest) activeDevice;
    }

    /**
     * Resumes with an existing record model: it is set as currentRecord and onRecordStarted is
     * called directly instead of startRecord.
     */
    public RealTimeEcgTest createLiveDevice(Context context,EcgCallback callback,EcgDataModel model){
        liveDevice=new RealTimeEcgTest(context,model);
        activeDevice=liveDevice;
        liveDevice.currentRecord=model;
        liveDevice.onRecordStarted(callback);

        return (RealTimeEcgTest) activeDevice;
    }

    public interface OfflineSizeCallback{
        void onResult(int offlineSize);
    }

    public int getOfflineSize(OfflineSizeCallback callback){
        BleManager.getInstance().bleDevice.sendRequest(new LogPackets.Type7(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                byte[] data = response.getPayload();
                // The first four payload bytes form a big-endian count, e.g. 00 00 01 2C gives 256
                // + 44 = 300.
                int offlineSize=(data[0] & 0xFF) <<24;
                offlineSize+=(data[1] & 0xFF) <<16;
                offlineSize+=(data[2] & 0xFF) <<8;
                offlineSize+=(data[3] & 0xFF);
                Log.e(tag,"离线测量数据大小"+"    "+offlineSize);
                // Cached so a later failed request can still report the last known size.
                EcgMeasureManager.this.offlineSize=offlineSize;
                if (callback!=null){
                    callback.onResult(offlineSize);
                }

            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(tag, "读取离线数据大小失败");
                if (callback!=null){
                    // On failure the callback gets the cached size, initially -1.
                    callback.onResult(offlineSize);
                }
            }
        });
        return offlineSize;
    }

    public interface  ClearDataCallback{
        void onResult(boolean isSuccess);
    }

    public void clearOfflineData(ClearDataCallback callback){
        EcgDataService mService = new EcgDataService(BaseApplication.getInstance());
        // Server data is deleted first; the device is asked to clear its own offline data only
        // after that succeeds, so the callback gets true only when both steps succeed.
        mService.deleteOfflineEcg(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LogUtil.logEvent(getClass(), null, "showDelDataDialog and Del server Offline Data", "success");
                Log.e(tag, "清除未上传的离线数据成功");
                BleManager.getInstance().bleDevice.sendRequest(new LogPackets.Type8(), new ResultCallback<BleResponse>() {
                    @Override
                    public void onSuccess(BleResponse bleResponse) {
                        if (callback!=null){
                            callback.onResult(true);
                        }
                        Log.e(tag,"SysDelOfflineData     " + bleResponse.getPayload());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (callback!=null){
                            callback.onResult(false);
                        }
                        LogUtil.logEvent(getClass(), null, "showDelDataDialog and DelOfflineData", "fail");
                        Log.e(tag,"SysDelOfflineData     " + t.toString());
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg, Throwable tr) {
                LogUtil.logEvent(getClass(), null, "showDelDataDialog and Del server Offline Data", "fail");
                Log.e(tag, "清除未上传的离线数据失败");
                if (callback!=null){
                    callback.onResult(false);
                }
            }
        });

    }

    /**
     * Requires a recorder from createRecorder or newRecorder; otherwise recorder is null.
     */
    public void stopRecorder(EcgCallback callback){
        recorder.stopTest(callback);
    }

    /**
     * Calls stopTest on the quick device, which must already have been created.
     */
    public void stopQuick(EcgCallback callback){
        quickDevice.stopTest(callback);
    }

    /**
     * Requires createLiveDevice to have run; stopping goes through stopAndUpload on the live
     * controller.
     */
    public void stopLive(EcgCallback callback){
        liveDevice.stopAndUpload(callback);
    }

    public interface TestStateCallback{
        /**
         * 测试状态
         * @param status 0结束，1正在测试
         */
        void onResult(int status);
    }

    public int queryTestState(TestStateCallback callback){
        BleManager.getInstance().bleDevice.sendRequest(new CommonPackets.TimedEmpty(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {

                // The first payload byte read unsigned; 1 means a test is running and any other
                // value is stored as 0.
                int power = (new BytesReader(response.getPayload())).readByte() & 255;
                Log.e(tag, "检查当前是否有正在测量，ecgPower = " + power);
                if (power==1){
                    testState=1;
                }else {
                    testState=0;
                }
                if (callback!=null){
                    callback.onResult(testState);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtil.logEvent(getClass(), null, "Get Test State fail", null);
                Log.e(tag, "GetEcgPower onFailure ");
                if (callback!=null){
                    // On failure the callback gets the previous testState, initially -1.
                    callback.onResult(testState);
                }
            }
        });
        return testState;
    }

    public long getTestTime(){
        return testTime;
    }

    public interface WorkModeCallback{
        void onResult(int mode);
    }

    public int queryWorkMode(WorkModeCallback callback){
        BleManager.getInstance().bleDevice.sendRequest(new LogPackets.EmptyType4(), new ResultCallback<BleResponse>() {
            @Override
            public void onSuccess(BleResponse response) {
                byte[] data = response.getPayload();
                // The mode is passed on but not stored, so failures and the return value report
                // the workMode field instead, initially -1.
                int mode = (new BytesReader(data)).readByte() & 0xFF;
                Log.i(tag, "WorkMode=" + mode);
                if (callback!=null){
                    callback.onResult(mode);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback!=null){
                    callback.onResult(workMode);
                }
            }
        });
        return workMode;
    }

    public boolean isRecording(){
        // False when no controller has been created yet.
        return activeDevice != null ? activeDevice.isRecording : false;
    }

    public void setTestTime(long testTime) {
        this.testTime = testTime;
        // Requires activeDevice to be set; the duration is copied to the controller's testDuration
        // as well.
        activeDevice.testDuration = testTime;
    }
}
