/*
 * Holds the server addresses and REST endpoint paths the app calls, and builds per-record and
 * per-account URLs by plain string concatenation. Static constants cover fixed endpoints, all
 * under the https base URL except the app version file. Instance methods take ids, phone numbers
 * or MAC addresses and splice them into path segments or query strings without encoding.
 * Subclasses such as AlarmSettingService and AppVersionService inherit these builders and pass the
 * results to the HTTP client. A few static fields (port, config names and addresses) are
 * non-final, so other code can reassign them at runtime.
 */
package com.obvifen.service.ws;

import android.text.TextUtils;

public class BasicService {
    public static final String BASEURL = "health-api.example";

    /**
     * Every endpoint built from URL uses HTTPS on its default port; BASEURL itself carries no
     * scheme.
     */
    public static final String URL = "https://"+ BASEURL;

    public static final String BASEURL_Stream = "health-api.example";
    /**
     * Unlike the final constants these are mutable statics, so any reassignment is seen by every
     * reader in the process.
     */
    public static String PORT = "80";
    public static String BLE_CNF_NAME = "health-api.example";
    public static final String URL_DOMAIN = "health-api.example";
    public static String WIFI_CNF_IP = "203.0.113.10";
    // 底座热点下接收WiFi配置的TCP地址
    public static String STAND_IP = "192.168.99.1";
    public static int STAND_PORT = 6099;
    /**
     * A secure WebSocket address rather than an HTTPS path, so it is not built from URL.
     */
    public static String mqUrl = "wss://health-api.example/api/message/room/chat";
    /**IP*/
    public static final String URL_IP = "203.0.113.10";

    public static final String URL_LOGIN = URL + "/login";
    public static final String URL_REGISTER = URL + "/api/register";
    //Firmware版本信息
    public static final String URL_APP_VERSION ="https://static-files.example/app/version.json";
    /**
     * The two firmware endpoints differ only in the last path segment, 1 versus 6;
     * AppVersionService.getFirmwareVersion picks one.
     */
    public static final String URL_FIRMWARE_VERSION = URL+"/api/sys/soft/FitPatch-H1/1";
    public static final String URL_FIRMWARE_VERSION_NEW = URL+"/api/sys/soft/FitPatch-H1/6";
    //系统公告
    public static final String URL_TUTORIALS = URL +"/api/news/listjson?category=6";
    //注册
    public static final String URL_GET_REGISTER_VERIFY_CODE = URL+"/api/account/register/verification";
    //忘记密码
    public static final String URL_GET_FORGET_PASSWORD_VERIFY_CODE = URL+"/api/account/changePassword/sendSmsCode";
    //上传头像
    public static final String URL_UPLOAD_IMAGE = URL+"/api/account/avatar";
    //获取图形验证码
    public  static final String URL_PICTURE_CODE = URL + "/api/verification/captcha";
    //忘记密码
    public static final String URL_FORGET_PASSWORD =URL + "/api/account/changePassword";
    //过敏史列表
    public static final String URL_ALLERGY =URL + "/api/sys/dict/allergy";
    //医院信息
    public static final String URL_HOSPITAL =URL + "/api/organization/find";
    //修改联系人
    public static final String URL_VERIFY_CODE =URL + "/account/me/user/updateuser/verifycode";
    //添加联系人
    public static final String URL_ADD_USER =URL + "/account/me/user/add";
    public static final String URL_GET_USERS =URL + "/account/me/users";
    //修改联系人获取验证码
    public static final String URL_GET_ADD_USER_VERIFY_CODE =URL + "/account/me/verification/changuserphone";
    /**
     * Ends with id=, so callers must append the account id themselves.
     */
    public static final String URL_LOG_OFF = URL+"/api/account/remove?id=";
    public static final String URL_SIGN = URL+"/api/app/sign";


    public static final String URL_LOGIN2 = URL + "/login2";

    public static final String URL_PUT_SLEEP_QUALITY = URL + "/api/account/sleep/putSleepQuality";
    public static final String URL_PUT_ECGEVENT = URL + "/api/ecg/event/saveJson";
    public static final String URL_DELETE_OFFLINE_RECORD = URL + "/api/ecg/record/cleanOfflineData";

    public String getUnfinishRecordURL(){
        return URL+"/api/ecg/record/unfinished";
    }

    /**
     * Arguments are concatenated as given with no URL encoding, so callers must pass values that
     * are already valid in a path or query; a null String is inserted as the text null.
     */
    public String getUserUrl(String userId) {
        return URL + "/api/account/getJson?id=" + userId;
    }

    public String updateUserInfoUrl(String userId) {
        return URL + "/api/account/saveJson?id=" + userId;
    }

    public String deleteUserUrl(String phone) {
        return URL + "/account/me/user/" + phone;
    }
    /**
     * For ecgID 42 this yields URL + /api/ecg/42/grade; the other long-id builders follow the same
     * /api/ecg/{id}/... pattern.
     */
    public String getFractionUrl(long ecgID) {
       return URL + "/api/ecg/"+ecgID+ "/grade";
    }


    /**
     * getJson and saveJson pair on the same account path; AlarmSettingService uses both.
     */
    public String getEcgAlarmSettingUrl(String account){
        return URL + "/api/account/"+account+"/ecg/alarmSetting/getJson";
    }

    public String setEcgAlarmSettingUrl(String account){
        return URL + "/api/account/"+account+"/ecg/alarmSetting/saveJson";
    }

    public String addEcgDataUrl(){
        return URL + "/api/ecg/record";
    }
    public String getHrhistUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID+ "/hrhist";
    }
    public String getSleepBreath(long ecgID){
        return URL + "/api/ecg/"+ecgID+ "/osa";
    }
    public String getResultUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID+ "/report/lasted";
    }

    public String updatePhotoUrl(String userId){
        return URL + "/account/me/user/"+userId+"/updateimage";
    }

    /**
     * The /account/me/user/... routes take a user id plus an ECG id, e.g. user u1 and ECG 7 give
     * /account/me/user/u1/ecg/7/report.
     */
    public String getReportUrl(String userId,long ecgID){
        return URL + "/account/me/user/"+userId+"/ecg/"+ecgID+ "/report";
    }

    public String getAuditStateUrl(String userId,long ecgID){
        return URL + "/account/me/user/"+userId+"/ecg/"+ecgID;
    }

    public String getTotalStatisticUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID +"/totalstatistic";
    }
    public String getQrsUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID+ "/qrs";
    }
    public String getIntervalStatisticUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID + "/intervalstatistic";
    }
    public String getTrendUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID  + "/trend";
    }
    /**
     * Offsets go in the query: ecgID 42, initOffset 0 and termOffset 1000 give
     * /api/ecg/42/data?initOffset=0&termOffset=1000.
     */
    public String getDataUrl(long ecgID,long initOffset,long termOffset){
        return URL + "/api/ecg/"+ecgID + "/data?initOffset=" + initOffset + "&termOffset=" + termOffset;
    }
    public String getEventUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID + "/event" ;
    }
    public String getEventTotalUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID + "/event/total" ;
    }
    public String addDataUrl(long ecgID){
        return URL + "/api/ecg/"+ecgID+ "/data";
    }
    public String doctorUrl(String org){
        return URL + "/api/organizationUser/getDoctors?orgId="+org;
          }

    /**
     * Example: phone 100, accountId 7, offset 20 and limit 10 produce
     * /api/ecg/record?q=100&accountId=7&offset=20&limit=10.
     */
    public String getReportsURL(String phone, String accountId, int offset, int limit) {

        if (!TextUtils.isEmpty(accountId)){
            return  URL + "/api/ecg/record?q="+phone+"&accountId="+accountId+"&offset="+offset+"&limit="+limit;
        }
        return URL + "/api/ecg/record?q="+phone+"&accountId="+accountId+"&offset="+offset+"&limit="+limit;
    }

    /**
     * Same /api/ecg/record path as addEcgDataUrl and getReportsURL; here the record is selected by
     * the id query parameter.
     */
    public String deleteEcgDataUrl(long ecgID) {
        return URL + "/api/ecg/record?id=" + ecgID;
    }
    /**
     * Takes any Number and uses its toString, so a Long 5 gives /api/ecg/5/close while a Double
     * 5.0 gives /api/ecg/5.0/close.
     */
    public String closeEcgMeasureUrl(Number ecgID) {
        return URL + "/api/ecg/"+ ecgID+"/close";
    }
    public String getEcgRecord(long ecgID) {
        return URL + "/api/ecg/record/"+ ecgID ;
    }
    public String getSetFitpatchUrl() {
        return URL + "/api/ecg/fitpatch-h1/saveJson";
    }

    /**
     * The MAC is placed in the query as given, including any colon separators.
     */
    public String getFitpatchSetting(String mac) {
        return URL + "/api/ecg/fitpatch-h1?mac="+mac;
    }

    public String updateEcgDataUrl(String userId,long ecgID) {
       return URL + "/account/me/user/"+userId +"/ecg/" + ecgID + "/update";
    }

    public String getEcgDatasUrl(String accountId) {
        return URL + "/api/ecg/record?accountId=" + accountId;
    }
    /**
     * Unlike the other ECG builders this one takes an int id, so ids beyond the int range cannot
     * be passed.
     */
    public String getShareCodeUrl(int ecgID) {
        return URL + "/api/ecg/shareReport/getShareCode/"+ ecgID;
    }
    public String getAddFamillyUrl() {
        return URL + "/api/account/bindRequest";
    }
    public String getAuthList(String code) {
        return URL + "/api/authcode/"+code;
    }
    public String getFamillyListUrl() {
        return URL + "/api/account/bind/listjson";
    }
    public String getRequestRecordUrl() {
        return URL + "/api/account/bindResponseRecords";
    }
    public String getUserByPhoneUrl(String phone) {
        return URL + "/api/account/find?phone=" + phone;
    }

    public String agreeAddUrl(String phone) {
        return URL + "/api/account/bind/"+phone +"/agree";
    }

    public String updateReadFlag(String id) {
        return URL + "/api/account/bind/read?id="+id;
    }

    /**
     * bindId is a path segment here, while updateReadFlag passes its id as a query parameter.
     */
    public String deletFanilly(String bindId) {
        return URL + "/api/account/unbind/"+bindId;
    }
    public String getActiviteUrl() {
        return URL+"/api/activation/authorizationCode/activate";
    }
    public String getAPPInfoURL(){
        return URL + "/api/app/info";
    }

    /**
     * Batch, single and file log uploads each have their own endpoint under /api/sys/log or
     * /api/logfile.
     */
    public String getUploadBatchLogURL(){
        return URL + "/api/sys/log/batchSaveJson";
    }
    public String getUploadSingleLogURL(){
        return URL + "/api/sys/log/saveJson";
    }
    public String getUploadLogFileURL(){
        return URL + "/api/logfile";
    }

    public String uploadLocationUrl(){
        return URL + "/api/location/saveJson";
    }
    public String getUserAuthCodeListUrl(){
        return URL + "/api/activation/authorizationCode/getUserAuthCodeList";
    }
    /**
     * uploadLocationUrl has no account id in its path, while reads are per account under
     * /api/location/account/{accountId}.
     */
    public String getLocationUrl(String accountId){
        return URL + "/api/location/account/"+accountId;
    }

    /**
     * 获取睡眠质量数据项字典
     */
    public String getSleepQulityListUrl(){
        return URL + "/api/sys/dict/sleep-quality";
    }

    public String getSleepQuality(){
        return URL + "/api/account/sleep/getSleepQuality";
    }
}
