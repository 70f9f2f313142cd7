/*
 * Wraps the backend's ECG record endpoints as asynchronous HTTP calls. Each method builds a URL,
 * mostly through helpers from BasicService, may build a request body, and hands both to the
 * AsynHttpClient got from the stored Context, so results arrive only through the callback. Record
 * ids, the account id from DeviceUtils and model fields feed the URLs and bodies. Waveform and QRS
 * transfers use the binary calls with byte-array callbacks, while the rest deliver an
 * HttpResponse. Closing a record has several variants that all post to the record's close URL;
 * closeRecord alone sends through HttpClientHelper and its own callback type.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpClientHelper;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.Json;

import java.util.HashMap;
import java.util.Map;

public class EcgDataService extends BasicService {
    /**
     * Set once by the constructor. Every request uses it to get the shared client, and DeviceUtils
     * uses it to read the account id and device code.
     */
    Context mContext;

    public EcgDataService(Context context) {
        this.mContext = context;
    }

    //添加心电数据

    public void addData(long id, byte[] bytes, ResultCallback<AsynClient.HttpResponse> callback) {
        // Sends the raw ECG bytes by HTTP PUT to the record's add-data URL, exactly as given, with
        // no framing or splitting here.
        String url = addDataUrl(id);
        AsynHttpClient.defaultInstance(mContext).PutBinary(url, bytes, callback);
    }


    /**
     * Creates a record by posting the whole model as JSON. The same JSON is written to the error
     * log before it is sent.
     */
    public void addEcgData(EcgDataModel ecgDataModel, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = addEcgDataUrl();
        String json = Json.toJson(ecgDataModel).toString();
        Log.e("addEcgData   ", json);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }


    /**
     * Posts exactly four keys. status goes as a short and closeType as an int, and the map is
     * serialised by PostJson.
     */
    public void closeEcgMeasure(long id,short status,int closeType, String timeuploadend, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> data = new HashMap<>();
        data.put("id",id);
        data.put("status",status);
        data.put("timeuploadend",timeuploadend);
        data.put("closeType",closeType);

        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    /**
     * Removes a record by HTTP DELETE on the URL built from its id.
     */
    public void deleteEcgData(long id, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = deleteEcgDataUrl(id);
        AsynHttpClient.defaultInstance(mContext).Delete(url, callback);
    }

    /**
     * Takes no id: the DELETE goes to one fixed endpoint, so which offline data is cleared is not
     * chosen on this side.
     */
    public void deleteOfflineEcg(ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/ecg/record/cleanOfflineData";
        AsynHttpClient.defaultInstance(mContext).Delete(url, callback);
    }

    /**
     * Fetches the full record from getEcgRecord; any audit state must be read from that response
     * by the caller.
     */
    public void getAuditState(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getEcgRecord(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }


    /**
     * offset and maxtime go into the URL to choose a window of the recording, and the body comes
     * back as raw bytes.
     */
    public void getData(long ecgId, long offset, long maxtime, ResultCallback<byte[]> callback) {
        String url = getDataUrl(ecgId, offset, maxtime);
        AsynHttpClient.defaultInstance(mContext).GetBinary(url, callback);
    }

    public void getDoctorResult(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getResultUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEcgDatas(ResultCallback<AsynClient.HttpResponse> callback) {
        // The URL is scoped by the signed-in account id read from DeviceUtils, not by a record id.
        String url = getEcgDatasUrl(DeviceUtils.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEcgSign(ResultCallback<AsynClient.HttpResponse> callback) {
        String url = "https://api.service.example/api/app/sign";
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEvent(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getEventUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEventTotal(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getEventTotalUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getHrhist(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getHrhistUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getIntervalStatistic(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getIntervalStatisticUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getQrs(long ecgId, ResultCallback<byte[]> callback) {
        // QRS data is fetched as binary, like getData, so the callback receives bytes rather than
        // an HttpResponse.
        String url = getQrsUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).GetBinary(url, callback);
    }

    public void getReport(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        // The report URL combines the account id and the record id.
        String url = getReportUrl(DeviceUtils.getAccountId(mContext), ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * ecgId is an int here, unlike the long ids elsewhere. The request is a POST, so an empty JSON
     * object is sent as the body.
     */
    public void getShareCode(int ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getShareCodeUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, "{}", callback);
    }

    public void getSleepBreath(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getSleepBreath(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getTotalStatistic(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getTotalStatisticUrl(ecgId);
        // Logs the built URL at error level before the request.
        Log.e("getTotalStatistic"," "+url);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getTrend(long ecgId, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getTrendUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUnfinishRecord(ResultCallback<AsynClient.HttpResponse> callback) {
        String url = getUnfinishRecordURL();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Updates by account id and record id. The whole model is serialised, so unset fields go out
     * however Json.toJson treats them.
     */
    public void updateEcgData(long ecgId, EcgDataModel ecgDataModel, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = updateEcgDataUrl(DeviceUtils.getAccountId(mContext),ecgId);
        String json = Json.toJson(ecgDataModel).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }


    /**
     * Uses the same close URL as closeEcgMeasure but sends only id, status and timeuploadend, with
     * no closeType key.
     */
    public void updateUploadTime(int id, int status, String timeuploadend, ResultCallback<AsynClient.HttpResponse> callback) {
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> data = new HashMap<>();
        data.put("id",id);
        data.put("status",status);
        data.put("timeuploadend",timeuploadend);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }



    /**
     * Posts one event of type 61 with editflag 0. It spans 1000 units from initoffset, so
     * initoffset 5000 gives termoffset 6000.
     */
    public void uploadHolterEcgEvent(long initoffset,long recordid, ResultCallback<AsynClient.HttpResponse> callback){
        String url = "https://api.service.example/api/ecg/event/saveJson";
        Map<String,Object> data = new HashMap<>();
        data.put("eventtype",61);
        data.put("editflag",0);
        data.put("recordId",recordid);
        data.put("initoffset",initoffset);
        // The long literal keeps the addition in long arithmetic.
        data.put("termoffset",initoffset+1000l);

        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }


    /**
     * Writes the device code into the caller's model before serialising, so the passed object is
     * changed. The full URL and body are logged at debug level.
     */
    public void closeEcgMeasure(long ecgId, EcgDataModel ecgDataModel, ResultCallback<AsynClient.HttpResponse> callback) {
        ecgDataModel.code = DeviceUtils.getCode(mContext);

        String url = closeEcgMeasureUrl(ecgId);
        String json = Json.toJson(ecgDataModel).toString();
        Log.d(EcgDataService.class.getSimpleName(),"结束测量--"+url+json);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }

    /**
     * Builds a partial body: numbers go in only if non-null, and strings only if TextUtils.isEmpty
     * is false, so null and "" are both left out. A model with only id and status set sends just
     * those two keys.
     */
    public void closeEcgMeasure(EcgDataModel ecgDataModel, ResultCallback<AsynClient.HttpResponse> callback) {
        Integer  id = ecgDataModel.id;
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> data = new HashMap<>();
        if (id !=null){
            data.put("id",id);
        }
        Short status = ecgDataModel.status;
        if(status != null){
            data.put("status",status);
        }
        String timeuploadend = ecgDataModel.timeuploadend;
        if (!TextUtils.isEmpty(timeuploadend)){
            data.put("timeuploadend",timeuploadend);
        }

        Integer closeType = ecgDataModel.closeType;
        if (closeType !=null){
            data.put("closeType",closeType);
        }
        String timeend = ecgDataModel.timeend;
        if (!TextUtils.isEmpty(timeend)){
            data.put("timeend",timeend);
        }
        String timeuploadbegin = ecgDataModel.timeuploadbegin;
        if (!TextUtils.isEmpty(timeuploadbegin)){
            data.put("timeuploadbegin",timeuploadbegin);
        }

        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    /**
     * Builds the same partial body as closeEcgMeasure(EcgDataModel), but sends it through the
     * HttpClientHelper singleton and reports to a ResponseCallback.
     */
    public void closeRecord(EcgDataModel ecgDataModel, HttpClientHelper.ResponseCallback callback) {
        Integer  id = ecgDataModel.id;
        String url = closeEcgMeasureUrl(id);
        Map data = new HashMap<>();
        if (id !=null){
            data.put("id",id);
        }
        Short status = ecgDataModel.status;
        if(status != null){
            data.put("status",status);
        }
        String timeuploadend = ecgDataModel.timeuploadend;
        if (!TextUtils.isEmpty(timeuploadend)){
            data.put("timeuploadend",timeuploadend);
        }

        Integer closeType = ecgDataModel.closeType;
        if (closeType !=null){
            data.put("closeType",closeType);
        }
        String timeend = ecgDataModel.timeend;
        if (!TextUtils.isEmpty(timeend)){
            data.put("timeend",timeend);
        }
        String timeuploadbegin = ecgDataModel.timeuploadbegin;
        if (!TextUtils.isEmpty(timeuploadbegin)){
            data.put("timeuploadbegin",timeuploadbegin);
        }

        // The map is serialised here because HttpClientHelper.post is given a JSON string, not a
        // map.
        Gson gson = new Gson();
        String json = gson.toJson(data);

        HttpClientHelper .getInstance().post(url, json, callback);
    }
}
