/*
 * Wraps the app's HTTP endpoints for accounts, family members, reports, sleep quality and
 * location, and returns each result only through the supplied callback. Each method builds a URL,
 * mostly from helpers inherited from BasicService or from fixed endpoints, then hands it to the
 * shared AsynHttpClient from defaultInstance. Account and user ids are read from DeviceUtils on
 * every call rather than cached. The many single-field update methods all post to the same account
 * update URL that updateUserInfo uses, each with a small map of only the fields it changes.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.AddUserModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.SleepQuality;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state besides the context, so one instance can be reused for any number of requests.
 */
public class UserService extends BasicService {
    /**
     * Used on every call both to get the default HTTP client and to read the stored user and
     * account ids.
     */
    Context mContext;

    public UserService(Context context){
        mContext = context;
    }

    /**
     * Targets the current user: the id comes from DeviceUtils.getUserId at call time, so a change
     * of stored id takes effect on the next call.
     */
    public void getUser(ResultCallback<AsynClient.HttpResponse> callback){
        String url = getUserUrl(DeviceUtils.getUserId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Same URL helper as getUser, but keyed by the stored account id instead of the user id.
     */
    public void getUserByAccountId(ResultCallback<AsynClient.HttpResponse> callback){
        String url = getUserUrl(DeviceUtils.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserByPhone(String phone,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getUserByPhoneUrl(phone);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUser(String userId, ResultCallback<AsynClient.HttpResponse> callback){
        String url = getUserUrl(userId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Serializes the whole model and posts it to the update URL derived from the stored account
     * id.
     */
    public void updateUserInfo(UserModel userModel, ResultCallback<AsynClient.HttpResponse> callback){
        String json = Json.toJson(userModel).toString();
        Log.d("json==========",json);
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Log.d("updateUserInfoUrl===",url);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,json,callback);
    }

    /**
     * Posts the serialized model to a fixed add-user endpoint instead of a URL from BasicService.
     */
    public void addUser(UserModel userModel, ResultCallback<AsynClient.HttpResponse> callback){
        String json = Json.toJson(userModel).toString();
        Log.d("json==========",json);
        AsynHttpClient.defaultInstance(mContext).PostJson("https://api.healthapp.example/account/me/user/add"
                ,json,callback);
    }

    /**
     * Uses the client's Delete method, the only DELETE request in this class.
     */
    public void deleteUser(String userId, ResultCallback<AsynClient.HttpResponse> callback){
        String url = deleteUserUrl(userId);
        AsynHttpClient.defaultInstance(mContext).Delete(url, callback);
    }

    /**
     * Posts to the same URL as the single-argument updateUserInfo, which is derived from the
     * stored account id read via DeviceUtils.
     */
    public void updateUserInfo(String userId,UserModel userModel, ResultCallback<AsynClient.HttpResponse> callback){
        String json = Json.toJson(userModel).toString();
        Log.d("update json========",json);
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).PostJson(url,json,callback);
    }

    /**
     * Sends the full serialized model to a fixed verify-code endpoint.
     */
    public void provingVerifyCode(UserModel userModel, ResultCallback<AsynClient.HttpResponse> callback){
        String json = Json.toJson(userModel).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson("https://api.healthapp.example/account/me/user/updateuser/verifycode"
                ,json,callback);
    }

    public void getUserAuthCodeList( ResultCallback<AsynClient.HttpResponse> callback){
        String url = getUserAuthCodeListUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Builds the JSON body by string concatenation: the account id is written without quotes and
     * the auth code inside quotes, so account id 42 and code AB1 give {"accountId":42, "authCode":
     * "AB1"} apart from whitespace.
     */
    public void postActiviteInfo(String authCode,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getActiviteUrl();
        String json = "{ \n" +
                "\"accountId\":"+DeviceUtils.getAccountId(mContext)+",\n"+" \"authCode\": \""+authCode+"\"\n" +
                "}";
        AsynHttpClient.defaultInstance(mContext).PostJson(url,json,callback);
    }

    public void getFamillyList(ResultCallback<AsynClient.HttpResponse> callback){
        String url = getFamillyListUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The request URL comes from getEcgDatasUrl for the given user id.
     */
    public void getFamillyReportList(String userId,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getEcgDatasUrl(userId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getAPPInfo(ResultCallback<AsynClient.HttpResponse> callback){
        String url = getAPPInfoURL();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserSleepQuality(ResultCallback<AsynClient.HttpResponse> callback){
        String url = getSleepQuality();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The body holds only sleepQuality.key, so key "good" sends {"key":"good"}; the target URL is
     * built from uid by getFractionUrl.
     */
    public void postUserSleepQuality(SleepQuality sleepQuality ,long uid,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getFractionUrl(uid);
        String json = "{\"key\":\""+sleepQuality.key+"\"}";
        Log.d("UserService", "url--" + url);
        Log.d("UserService", "json--" + json);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,json,callback);
    }

    public void getUserLocation(String userId,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getLocationUrl(userId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * getReportsURL takes deviceType before userId, which is the reverse of this method's own
     * parameter order, followed by page and size.
     */
    public void getReportList(String userId,String deviceType,int page, int size,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getReportsURL(deviceType,userId,page,size);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Serializes the AddUserModel and posts it to the URL from getAddFamillyUrl.
     */
    public void addFamilly(AddUserModel model ,ResultCallback<AsynClient.HttpResponse> callback){
        String json = com.obvifen.utils.Json.toJson(model).toString();
        String url = getAddFamillyUrl();
        AsynHttpClient.defaultInstance(mContext).PostJson(url,json,callback);
    }

    public void getAddRequestList(ResultCallback<AsynClient.HttpResponse> callback){
        String url = getRequestRecordUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserList(ResultCallback<AsynClient.HttpResponse> callback){
        String url = "https://api.healthapp.example/account/me/users";
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Latitude and longitude are appended with Java's double-to-string conversion, so 31.2 and
     * 121.5 become location=31.2,121.5; the request goes to an external geocoding service through
     * GetWithoutAuthority rather than Get.
     */
    public void getLocationDetail(double lat,double lng,ResultCallback<AsynClient.HttpResponse> callback){
        String url = "http://api.map.baidu.com/geocoder/v2/?location="+lat+","+lng+"&output=json&pois=1&mcode=YOUR_BAIDU_MCODE&ak=YOUR_BAIDU_AK";
        AsynHttpClient.defaultInstance(mContext).GetWithoutAuthority(url, callback);
    }

    /**
     * Serializes the LocationModel and posts it to the URL from uploadLocationUrl.
     */
    public void uploadLocation(LocationModel model,ResultCallback<AsynClient.HttpResponse> callback){
        String url = uploadLocationUrl();
        String json = com.obvifen.utils.Json.toJson(model).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(url,json,callback);
    }

    public void getTutoriialsList(ResultCallback<AsynClient.HttpResponse> callback){
        // Reads a fixed list endpoint that is filtered by a category query value already present
        // in the URL.
        AsynHttpClient.defaultInstance(mContext).Get("https://api.healthapp.example/api/news/listjson?category=6", callback);
    }

    public void getAllergyList(ResultCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).Get("https://api.healthapp.example/api/sys/dict/allergy", callback);
    }

    /**
     * Sends the raw bytes as the request body via PostBinary, with no JSON wrapping.
     */
    public void uploadImage(byte[] data,ResultCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).PostBinary("https://api.healthapp.example/api/account/avatar",data,callback);
    }

    /**
     * Partial update: the map holds only fullName, so the request carries just that one key to the
     * shared update URL.
     */
    public void updateUserName(String fullName,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("fullName",fullName);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * The gender is put into the map as an Integer, so it is sent under gender as a number, not a
     * string.
     */
    public void updateGender(int gender,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("gender",gender);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    public void getSleepQulityList( ResultCallback<AsynClient.HttpResponse> callback){
        String url = getSleepQulityListUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The birth string is passed through unchanged under the key dateOfBirth.
     */
    public void updateBirth(String birth,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("dateOfBirth",birth);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * Partial update carrying only height as a number.
     */
    public void updateHeight(int height,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("height",height);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * Partial update carrying only weight as a number.
     */
    public void updateWeight(int weight,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("weight",weight);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * Sends smoke, drink and sport together in one request, so all three values are written at
     * once.
     */
    public void updateLife(boolean smoke,boolean drink,String sport,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("smoke",smoke);
        postParams.put("drink",drink);
        postParams.put("sport",sport);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * Sends only the allergy key, with the string passed through unchanged.
     */
    public void updateAllergy(String allergy,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("allergy",allergy);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * Name and phone go in one map, so both are sent together in a single request.
     */
    public void updateEmergencyContacts(String emergencyContacts,String emergencyContactsPhone,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("emergencyContacts",emergencyContacts);
        postParams.put("emergencyContactsPhone",emergencyContactsPhone);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * The code parameters are sent under the keys province and city, not provinceCode and
     * cityCode; address keeps its own name.
     */
    public void updateAddress(String provinceCode,String cityCode,String address,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("province",provinceCode);
        postParams.put("city",cityCode);
        postParams.put("address",address);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * The boolean is stored under the key isPaceMaker in a one-entry map.
     */
    public void updatePace(boolean isPaceMaker,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateUserInfoUrl(DeviceUtils.getAccountId(mContext));
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("isPaceMaker",isPaceMaker);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,postParams,callback);
    }

    /**
     * The id is carried only in the URL; the body is the empty JSON object {}.
     */
    public void updateReadFlag(String id,ResultCallback<AsynClient.HttpResponse> callback){
        String url = updateReadFlag(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,"{}",callback);
    }

    /**
     * Uses a POST with body {} rather than Delete, and the id is carried only in the URL built by
     * deletFanilly.
     */
    public void deleFamilly(String id,ResultCallback<AsynClient.HttpResponse> callback){
        String url = deletFanilly(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,"{}",callback);
    }

    /**
     * Accepts a pending add request; as with updateReadFlag, the id travels in the URL and the
     * body is {}.
     */
    public void agreeAddRequest(String id,ResultCallback<AsynClient.HttpResponse> callback){
        String url = agreeAddUrl(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url,"{}",callback);
    }

    /**
     * Sends only the phone in a map to a fixed endpoint, and logs the map before the request.
     */
    public void getAddUserVerifyCode(String phone,ResultCallback<AsynClient.HttpResponse> callback){
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("phone",phone);
        Log.d("map======",postParams.toString());
        AsynHttpClient.defaultInstance(mContext).PostJson("https://api.healthapp.example/account/me/verification/changuserphone",postParams,callback);
    }

    public void getDoctorList(String id,ResultCallback<AsynClient.HttpResponse> callback){
        String url = doctorUrl(id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getHispitalList( ResultCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).Get("https://api.healthapp.example/api/organization/find", callback);
    }

    /**
     * Posts the key under sleepKey to a fixed endpoint, while postUserSleepQuality sends it under
     * key to a URL built from a uid.
     */
    public void putSleepQuality(String sleepKey,ResultCallback<AsynClient.HttpResponse> callback){
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("sleepKey",sleepKey);
        Log.d("map======",postParams.toString());
        AsynHttpClient.defaultInstance(mContext).PostJson("https://api.healthapp.example/api/account/sleep/putSleepQuality",postParams,callback);
    }

    /**
     * The URL comes from getAuthList(id), which has the same name as this method but takes only
     * the id and returns a String.
     */
    public void getAuthList(String id,ResultCallback<AsynClient.HttpResponse> callback){
        String url = getAuthList(id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }
}
