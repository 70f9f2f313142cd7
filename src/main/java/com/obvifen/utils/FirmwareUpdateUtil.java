/*
 * Checks a server for newer patch firmware, then downloads the chosen image to a fixed file and
 * starts BleManager's firmware update, showing each stage in one modal dialog. It is a lazily
 * created singleton whose fields carry state between the steps. A check stores firmwareVersion.
 * showUpdateDialog stores the activity, the callback and the dialog views. downloadFirmware reads
 * firmwareVersion.appPath and calls startUpdate once the file is complete, and startUpdate watches
 * the install with a repeating timeout timer. The calls must run in that order, because the dialog
 * and the download read firmwareVersion and the later steps post to the stored activity.
 */
package com.obvifen.utils;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.ble.BleConstants;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.FirmwareVersionListener;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.ui.fragment.HomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirmwareUpdateUtil {
    /**
     * Reports how a download-and-install attempt ended; onFail is called from OkHttp's callback
     * thread and from the timeout Timer thread, so implementations that touch views must post to
     * the UI thread themselves.
     */
    public interface FirmwareUpdateCallback{
        void onSuccess();
        void onFail();
    }
    private String logTag = FirmwareUpdateUtil.class.getSimpleName();
    /**
     * Non-null only while the dialog is open; showUpdateDialog builds the views only when it is
     * null, and the cancel and finish buttons null it so the next call rebuilds them.
     */
    PaceMakerDialog dialog;
    TextView titleText;
    TextView contentText;
    TextView cancelButton;
    TextView confirmButton;
    ProgressBar progressBar;
    TextView progressNumberText;
    TextView finishButton;
    LinearLayout buttonLayout;
    /**
     * Last version parsed from a non-empty check reply; showUpdateDialog, downloadFirmware and
     * startUpdate dereference it, so such a check must come first.
     */
    FirmwareVersion firmwareVersion;
    /**
     * Overwritten by each check with the stored record for the current BLE address, which may be
     * null.
     */
    DBFitPatch fitPatch;
    /**
     * Set by showUpdateDialog; the download and install steps use it to post view changes to the
     * UI thread.
     */
    private Activity activity;
    private FirmwareUpdateCallback callback;
    private static FirmwareUpdateUtil instance;

    private FirmwareUpdateUtil(){
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards, so the dialog
     * state and timers are shared by every caller.
     */
    public static FirmwareUpdateUtil getInstance() {
        if(instance==null){
            instance = new FirmwareUpdateUtil();
        }
        return instance;
    }

    /**
     * 仅检查固件是否有更新，不显示升级更新提示
     */
    public void checkForUpdate(){
        AppVersionService appVersionService=new AppVersionService(BaseApplication.getInstance());
        //优先按心贴型号判断，没有心贴记录时按负载长度判断
        boolean isNewVersion = BleManager.getInstance().getPayloadSize() != 0
                && BleManager.getInstance().getPayloadSize() > 20;
        String mac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
        fitPatch = FitpatchDaoOpe.queryByMac(mac);

        // A stored record overrides the payload-size guess: a model containing "V1.1" selects the
        // newer firmware line, and a null or any other model selects the older one. Without a
        // record, a payload size above 20 selects the newer line.
        if (fitPatch != null) {
            isNewVersion = fitPatch.getModel() != null && fitPatch.getModel().contains("V1.1");
        }
        appVersionService.getFirmwareVersion(isNewVersion, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                try {
                    // The record is read again when the reply arrives, so the comparison uses the
                    // current record, and a missing record ends the check without touching the
                    // need-update flag.
                    String mac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
                    fitPatch = FitpatchDaoOpe.queryByMac(mac);
                    if(fitPatch==null){
                        return;
                    }
                    // An empty body is treated as no update and clears the flag.
                    if(response==null || TextUtils.isEmpty(response.body.toString())){
                        BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                        Log.i(logTag,"固件没有更新");
                        return;
                    }
                    firmwareVersion= response.toObject(FirmwareVersion.class);
                    // The server's display version is cached in DeviceUtils before the comparison,
                    // whether or not it turns out to be newer.
                    DeviceUtils.setFirmwareVersion(firmwareVersion.versionDisplay);
                    // Only a compareVersions result of exactly 1 sets the flag; 0, -1 or any other
                    // value clears it.
                    int flag = ApkUtils.compareVersions(firmwareVersion.versionDisplay,fitPatch.getFirmwareVersion());
                    if(flag==1) {
                        BaseApplication.getInstance().setNeedUpdateFirmWave(true);
                        Log.i(logTag,"固件有更新");
                    } else {
                        BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                        Log.i(logTag,"固件没有更新");
                    }
                } catch(Exception e) {
                    // Any exception, such as a parse failure, is only logged and leaves the
                    // need-update flag at its previous value.
                    Log.e(logTag, "Check update exception " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                // A network failure is only logged; unlike checkForUpdateWithCallback, the
                // need-update flag keeps its old value.
                LogUtil.logEvent(HomeFragment.class,null,"getFirmwareVersion","fail");
            }
        });
    }

    /**
     * 检查固件更新,附带回调
     */
    public void checkForUpdateWithCallback(FirmwareVersionListener listener){
        AppVersionService appVersionService=new AppVersionService(BaseApplication.getInstance());
        //按心贴型号判断请求哪个固件版本
        boolean isNewVersion = false;
        // Outside an OAD session the request always asks for the older firmware line. During one,
        // the stored model decides, and a missing record or a null model returns before any
        // request, so the listener is not called at all.
        if(BleConstants.isOadInProgress){

            String mac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
            fitPatch = FitpatchDaoOpe.queryByMac(mac);
            if(fitPatch==null){
                return;
            }
            if(fitPatch.getModel()!=null && fitPatch.getModel().contains("V1.1")){
                isNewVersion = true;
            }else if(fitPatch.getModel()==null){
                return;
            }

        }
        // The listener hears needUpdateVersion only when a record exists and compares as newer;
        // the empty-body, not-newer, no-record and failure paths all call alreadyLatestVersion.
        appVersionService.getFirmwareVersion(isNewVersion, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if(response==null || TextUtils.isEmpty(response.body.toString())){
                    BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                    Log.i(logTag,"固件没有更新");
                    if(listener!=null){
                        listener.alreadyLatestVersion();
                    }
                    return;
                }
                firmwareVersion= response.toObject(FirmwareVersion.class);
                DeviceUtils.setFirmwareVersion(firmwareVersion.versionDisplay);
                String mac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
                fitPatch = FitpatchDaoOpe.queryByMac(mac);
                // Unlike checkForUpdate, a missing record here falls into the not-newer branch
                // instead of returning silently.
                if(fitPatch!=null && ApkUtils.compareVersions(firmwareVersion.versionDisplay, fitPatch.getFirmwareVersion()) == 1) {
                
                    BaseApplication.getInstance().setNeedUpdateFirmWave(true);
                    Log.i(logTag,"固件有更新");
                    if(listener!=null){
                        listener.needUpdateVersion();
                    }
                } else {
                    BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                    Log.i(logTag,"固件没有更新");
                    if(listener!=null){
                        listener.alreadyLatestVersion();
                    }

                }
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                LogUtil.logEvent(HomeFragment.class,null,"getFirmwareVersion","fail");
                // A failure clears the flag and reports the latest version, so a caller waiting on
                // the listener still hears back.
                BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                if(listener!=null){
                    listener.alreadyLatestVersion();
                }

            }
        });
    }

    /**
     * Stores the activity and callback on every call, even when a dialog is already open, so a
     * later call redirects the download and install updates to the newer pair.
     */
    public void showUpdateDialog(Activity mContext,FirmwareUpdateCallback callback){
        this.activity=mContext;
        this.callback=callback;

        // Views are built and shown only when no dialog is open; a second call while one is
        // showing changes nothing visible.
        if(dialog==null){

            final Activity activity=mContext;
            View viewDiaog= LayoutInflater.from(activity).inflate(R.layout.dialog_update_layout,null);
            dialog=new PaceMakerDialog(activity,viewDiaog);
            titleText= (TextView) viewDiaog.findViewById(R.id.tv_title);
            contentText= (TextView) viewDiaog.findViewById(R.id.tv_content);
            buttonLayout=(LinearLayout)viewDiaog.findViewById(R.id.btn_layout);
            cancelButton= (TextView) viewDiaog.findViewById(R.id.bt_cancel);
            confirmButton= (TextView) viewDiaog.findViewById(R.id.bt_confirm);
            finishButton= (TextView) viewDiaog.findViewById(R.id.bt_finish);
            progressBar=(ProgressBar)viewDiaog.findViewById(R.id.progress_bar);
            progressNumberText=(TextView)viewDiaog.findViewById(R.id.progress_number);

            titleText.setText(BaseApplication.getInstance().getText(R.string.title_update_firmware));
            String contentTemplate= BaseApplication.getInstance().getString(R.string.dialog_update_hex_content);
            // Fills the version into the message, so firmwareVersion must already hold a checked
            // version or this line throws a NullPointerException.
            String content=String.format(contentTemplate,firmwareVersion.versionDisplay);
            contentText.setText(content);
            confirmButton.setText(R.string.bt_update);
            cancelButton.setText(R.string.cancel);
            // With both disabled, the dialog closes only through the cancel or finish buttons, and
            // both of them also null the field.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog=null;
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BleManager bleManager = BleManager.getInstance();
                    // The download starts only while connected. Switching to the progress view
                    // greys the finish button and makes it unclickable until onSuccess re-enables
                    // it.
                    if (bleManager.isConnected()) {
                        contentText.setVisibility(View.GONE);
                        progressNumberText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        buttonLayout.setVisibility(View.GONE);
                        finishButton.setVisibility(View.VISIBLE);
                        finishButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.update_hex_bt_bg_normal));
                        finishButton.setClickable(false);
                        downloadFirmware();
                    } else {
                        Toast.makeText(activity, R.string.please_connect_ble, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog=null;
                }
            });
            dialog.show();
        }

    }
    /**
     * Fetches the image with OkHttp, whose callbacks run on a background thread, so every view
     * change is posted through activity.runOnUiThread. The request URL is a fixed base followed by
     * firmwareVersion.appPath.
     */
    private  void downloadFirmware() {
        OkHttpClient client=new OkHttpClient();
        Request request=new Request.Builder().url("https://firmware.example"+firmwareVersion.appPath).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFail runs on the OkHttp thread before the dialog shows its retry state. The
                // confirm button keeps its listener, so Retry repeats the connection check and the
                // download.
                if(callback!=null){
                    callback.onFail();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonLayout.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.retry);
                        cancelButton.setText(R.string.cancel);
                        finishButton.setVisibility(View.GONE);
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(R.string.msg_download_fail);
                }
                });
                LogUtil.logEvent(FirmwareUpdateUtil.class,null,"downloadFirmware fail","");
                Log.d(logTag,"downloadFirmware Failure");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = Environment.getExternalStorageDirectory() + "/PatchData";
                try {
                   is = response.body().byteStream();
                    // A non-2xx status is turned into an IOException so it takes the same catch
                    // path and retry view as a read error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length, which is why the
                    // completion test below also accepts total < 0.
                    long total = response.body().contentLength();

                    File file = null;
                    // An appPath containing ".hex" is saved under BleConstants' fit-patch file
                    // name, and any other under the OAD file name. Both go in PatchData on
                    // external storage, and a new download replaces the earlier file there.
                    if (firmwareVersion.appPath.contains(".hex")) {
                        file = new File(savePath, BleConstants.fitPatchFirmwareFile);
                    } else {
                        file = new File(savePath, BleConstants.oadFirmwareFile);
                    }
                    // The folders are made at a later start of the app, not in the first session.
                    file.getParentFile().mkdirs();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    int progress = 0;
                    // Reads chunks of up to 2048 bytes. With total 10000, the first full chunk
                    // gives sum 2048 and progress (int)(20.48) = 20, and the last chunk gives 100.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        progress=(int) (sum * 1.0f / total * 100);
                        // 下载中
                        Log.i(logTag,"progress="+progress);
                        // The loop's progress is copied because the posted runnable needs an
                        // effectively final value.
                        final int progressValue=progress;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progressValue);
                            }
                        });

                    }

                    // The install starts on this download thread only when the computed progress
                    // reached 100 or the length was unknown. A stream that ends short of the full
                    // length finishes without starting it.
                    if (progress == 100 || total < 0) {
                        startUpdate();
                    }

                    fos.flush();
                    // 下载完成
                    Log.d(logTag,"文件下载成功");
                } catch (Exception e) {
                    // Catches HTTP errors, file creation and write failures, and any exception
                    // thrown while starting the install, and shows all of them as a download
                    // failure.
                    LogUtil.logEvent(FirmwareUpdateUtil.class,null,"Save Firmware exception",e.getMessage());
                    Log.d(logTag,"文件下载失败"+e.getMessage());
                    if(callback!=null){
                        callback.onFail();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonLayout.setVisibility(View.VISIBLE);
                            confirmButton.setText(R.string.retry);
                            cancelButton.setText(R.string.cancel);
                            finishButton.setVisibility(View.GONE);
                            contentText.setVisibility(View.VISIBLE);
                            contentText.setText(R.string.msg_download_fail);
                        }
                    });
                } finally {
                    // Each stream is closed in its own try, so a failure closing the input still
                    // lets the file stream close; close errors are ignored.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    //开始升级固件
    long updateTime;
    /**
     * Last percent reported by BleManager, shown in the "updating" text.
     */
    int progress;
    /**
     * Serves as both the stall limit and the timer period: a check runs every 10 s and fails the
     * install when more than 10 s have passed since updateTime, which is the start or the last
     * progress event.
     */
    long timeoutMillis = 10 * 1000L;
    /**
     * The timer and task are nulled after each cancel because a cancelled Timer or TimerTask
     * cannot be scheduled again; startUpdate creates fresh ones only when these are null.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Sets BleConstants.isFirmwareUpdating and resets progress and updateTime so the timeout
     * counts from now. The error, success and timeout paths each set the flag back to false.
     */
    public void startUpdate(){
        BleConstants.isFirmwareUpdating = true;
        progress = 0;
        updateTime = System.currentTimeMillis();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressNumberText.setVisibility(View.GONE);
                contentText.setVisibility(View.VISIBLE);
                contentText.setText(BaseApplication.getInstance().getString(R.string.firmware_updating) + progress + "%");
                buttonLayout.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.update_hex_bt_bg_normal));
                finishButton.setClickable(false);
            }
        });

        // The version is captured now, so the success handler records the version that was being
        // installed even if a later check replaces firmwareVersion.
        final String version = firmwareVersion.versionDisplay;

        if(timerTask == null) {
            timerTask = new UpdateTimeoutTask();
        }
        if(timer==null){
            timer = new Timer();
            // The first check runs after 10 s and then every 10 s. With the last progress at 0 s,
            // the checks at 10 s and 20 s see gaps of about 10 s and 20 s, so a stall is reported
            // by the check at about 20 s.
            timer.schedule(timerTask, timeoutMillis, timeoutMillis);
        }
        BleManager.getInstance().updateFirmware(new BleManager.FirmwareUpdateCallback() {

            //0=升级文件不存在，1001=心贴未准备好
            @Override
            public void onError(final int errorCode) {
                // The caller is told onFail first. The timer is then stopped, and the dialog
                // returns to its retry state on the UI thread, where the updating flag is also
                // cleared.
                LogUtil.logEvent(HomeFragment.class,null,"update firmware","fail errorcode="+errorCode);
                Log.e(logTag, "Update fail,retry it");
                if (callback != null) {
                    callback.onFail();
                }
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleConstants.isFirmwareUpdating = false;
                        buttonLayout.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.retry);
                        cancelButton.setText(R.string.cancel);
                        finishButton.setVisibility(View.GONE);
                        contentText.setVisibility(View.VISIBLE);
                        // Codes 1 and 2 and any unlisted code show the generic retry message; 0
                        // and 1001 get their own text, and 0 also shows a toast.
                        switch (errorCode) {
                            case 1:
                            case 2:
                                contentText.setText(R.string.msg_retry);
                                break;
                            case 0:
                                contentText.setText("升级文件不存在");
                                Toast.makeText(activity, R.string.firmware_no_file, Toast.LENGTH_SHORT).show();
                                break;
                            case 1001:
                                contentText.setText("心贴未准备好，请稍后再试");
                                break;
                            default:
                                contentText.setText(R.string.msg_retry);
                                break;
                        }
                    }
                });

                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

            }

            @Override
            public void onProgress(int updateProgress) {
                // Each progress event refreshes updateTime, which keeps the timeout task from
                // failing an install that is still moving.
                progress = updateProgress;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentText.setText(BaseApplication.getInstance().getString(R.string.firmware_updating) + progress + "%");
                    }
                });
                updateTime = System.currentTimeMillis();
                Log.d(logTag, "Updating updateProgress=" + updateProgress + ",updateTime=" + updateTime);
            }

            @Override
            public void onSuccess() {
                BleConstants.isFirmwareUpdating = false;
                Log.d(logTag, "Update success");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabling the finish button in its active colour lets the user close
                        // the dialog; the timer is stopped before the record is touched.
                        finishButton.setClickable(true);
                        finishButton.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.update_hex_bt_bg_running));
                    }
                });
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                String mac = DeviceUtils.getBleAddress(BaseApplication.getInstance());
                final DBFitPatch fitpatch = FitpatchDaoOpe.queryByMac(mac);
                // With no stored record for this address the handler returns here, so the
                // need-update flag and callback.onSuccess are left untouched.
                if (fitpatch == null) {
                    return;
                }
                // The local record gets the captured version first. The server is then sent the
                // same details, and its reply is only logged, so the local update and the callback
                // do not wait on it.
                fitpatch.setFirmwareVersion(version);
                FitpatchDaoOpe.updateData(fitpatch);
                //通知服务器心帖信息更改
                FitpatchModel fitpatchModel = new FitpatchModel();
                fitpatchModel.setName(fitpatch.getDeviceName());
                fitpatchModel.setMac(fitpatch.getDeviceAdress());
                fitpatchModel.setFirmwareVersion(version);
                fitpatchModel.setHighPassFilterValue(fitpatch.getEcgFilterStrength());
                fitpatchModel.setModel(fitpatch.getModel());
                // The power-frequency filter is sent as a fixed 50 instead of being read from the
                // record.
                fitpatchModel.setPowerFrequencyFilter((byte) 50);
                fitpatchModel.setSerialNumber(fitpatch.getSerialNumber());
                FitPatchSettingService fitPatchSettingService = new FitPatchSettingService(BaseApplication.getInstance());
                fitPatchSettingService.setFitpatchInfo(fitpatchModel, new ResultCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        Log.e(logTag, "Update server fitpatch info success version=" + version);
                    }

                    @Override
                    public void onFailure(String msg, Throwable error) {
                        LogUtil.logEvent(HomeFragment.class, null, "setFitpatchInfo", "fail");
                        Log.e(logTag, "Update server fitpatch info fail version=" + version);
                    }
                });
                BaseApplication.getInstance().setNeedUpdateFirmWave(false);
                if (callback != null) {
                    callback.onSuccess();
                }

            }
        });

    }
    // 超过timeoutMillis没有进度更新则视为升级失败
    class UpdateTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread. On a stall it cancels itself and the timer and nulls
            // both fields so startUpdate can schedule anew. It then calls onFail from this thread
            // and resets the dialog on the UI thread.
            long curTime = System.currentTimeMillis();
            boolean flag = false;
            // The test is strictly greater, so a gap of exactly timeoutMillis does not count as a
            // failure.
            if(curTime - updateTime > timeoutMillis) {
                flag = true;
            }
            Log.d(logTag, "updateTime=" + updateTime + ",curTime=" + curTime + ",flag = " + flag);
            if(flag) {
                cancel();
                timerTask = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (callback != null) {
                    callback.onFail();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleConstants.isFirmwareUpdating = false;
                        contentText.setText(R.string.msg_retry);
                        buttonLayout.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.retry);
                        cancelButton.setText(R.string.cancel);
                        finishButton.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

}
