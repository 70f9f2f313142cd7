/*
 * Persists app-wide settings and session values as SharedPreferences entries. Each getter reads
 * one key from a named private file, and each matching setter writes that same file and key back.
 * Every read and write opens its file through BaseApplication.getInstance(). Several values share
 * one file: sp_login holds the token, its deadline, the login, register, show and auto-login flags
 * and the saved account, while MeasureState holds the measuring flag, the model and two record
 * ids. Getters return a fixed default when a key was never written, so each default must match
 * what callers treat as "not set".
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obvifen.ui.component.BaseApplication;

public class DeviceUtils {
    // 商城地址
    public static String getShopUrl() {
        // Returns an empty string until setShopUrl has stored a value under the same ShopUrl file
        // and Url key.
        return BaseApplication.getInstance().getSharedPreferences("ShopUrl", Context.MODE_PRIVATE).getString("Url", "");
    }

    public static void setShopUrl(String url) {
        // commit() writes the change to disk before returning, so this and every other setter here
        // blocks the calling thread on file I/O, and a getter called right afterwards sees the new
        // value.
        BaseApplication.getInstance().getSharedPreferences("ShopUrl", Context.MODE_PRIVATE).
                edit().putString("Url", url).commit();
    }
    // 用户编号
    public static String getUserNumber() {
        // The user number lives in the UserInfo file, apart from the userId kept in add_user and
        // the AccountId kept in account_id; it reads as empty until setUserNumber runs.
        return BaseApplication.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Number", "");
    }

    public static void setUserNumber(String userNumber) {
        BaseApplication.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).
                edit().putString("Number", userNumber).commit();
    }

    public static long getSendPackTime() {
        // -1 is returned when setSendPackTime has never run; a stored -1 cannot be told apart from
        // that default.
        return BaseApplication.getInstance().getSharedPreferences("SendPackTime", Context.MODE_PRIVATE).getLong("time", -1);
    }

    public static void setSendPackTime(long time) {
        BaseApplication.getInstance().getSharedPreferences("SendPackTime", Context.MODE_PRIVATE).
                edit().putLong("time", time).commit();
    }

    public static void setShow(boolean show, Context context) {
        // Paired with isShow, which defaults to true, so writing true here gives the same reading
        // as never writing at all; only false changes what callers see.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).
                edit().putBoolean("isShow", show).commit();
    }

    public static void setVersionDisplay(Context context, String versionDisplay) {
        // versionDisplay, releaseNote and version all share the version file under separate keys,
        // read back by getVersionDisplay, getReleaseNote and getVersion.
        BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).
                edit().putString("versionDisplay", versionDisplay).commit();
    }

    public static void setReleaseNote(Context context, String releaseNote) {
        BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).
                edit().putString("releaseNote", releaseNote).commit();
    }

    public static void setLimitUserNum(Context context, int limitUserNum) {
        // Read back by getLimitUserNum, which returns -1 when nothing has been stored.
        BaseApplication.getInstance().getSharedPreferences("limitUserNum", Context.MODE_PRIVATE).
                edit().putInt("limitUserNum", limitUserNum).commit();
    }

    public static String getToken(Context context) {
        // Returns an empty string when no token was stored; the token shares the sp_login file
        // with its deadline, the login flags and the saved account.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getString("token", "");
    }

    public static void setToken(Context context, String token) {
        // setToken(String) passes the application instance in and ends up here, so both overloads
        // write the same token key.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    public static long getTokenDeadline(Context context) {
        // Returns 0 when no deadline was stored; the value comes back in whatever unit
        // setTokenDeadline was given, since nothing here converts it.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getLong("tokenDeadline", 0);
    }

    public static String getEcgSign(Context context) {
        // Unlike most string getters in this class the default is null, so callers must null-check
        // rather than test for an empty string.
        return BaseApplication.getInstance().getSharedPreferences("EcgSign", Context.MODE_PRIVATE).getString("sign", null);
    }

    public static void setEcgSign(Context context, String sign) {
        BaseApplication.getInstance().getSharedPreferences("EcgSign", Context.MODE_PRIVATE).edit().putString("sign", sign).commit();
    }

    public static void setTokenDeadline(Context context, long deadLine) {
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putLong("tokenDeadline", deadLine).commit();
    }

    public static void setUserId(Context context, String userId) {
        // userId and AgentCode share the add_user file under separate keys; getUserId reads this
        // key back with an empty-string default.
        BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).edit().putString("userId", userId).commit();
    }

    /**
     * @param first 记录是否第一次启动
     */
    public static void setFirstLaunch(Context context, boolean first) {
        // isFirstLaunch reads this key with a default of true, so an install reports a first
        // launch until this has been called with false.
        BaseApplication.getInstance().getSharedPreferences("is_first", Context.MODE_PRIVATE).edit().putBoolean("isFirst", first).commit();
    }

    public static void setHasLogin(boolean hasLogin, Context context) {
        // isLoggedIn reads the hasLogin key written here, with a default of false.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putBoolean("hasLogin", hasLogin).commit();
    }

    public static void setFirstRegister(boolean isFirstRegister, Context context) {
        // The key string is shared with isFirstRegister; both sides must keep the identical
        // spelling, or the getter falls back to its default of false.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putBoolean("is_frist_register", isFirstRegister).commit();
    }

    public static String getAgentCode(Context context) {
        // Defaults to the string "0", not to an empty string, when no agent code has been saved.
        return BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).getString("AgentCode", "0");
    }

    public static void setAgentCode(Context context, String agentCode) {
        BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).
                edit().putString("AgentCode", agentCode).commit();
    }

    public static String getUserId(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).getString("userId", "");
    }

    public static void setPace(Context context, boolean pace) {
        // isPace reads this flag back, defaulting to false.
        BaseApplication.getInstance().getSharedPreferences("pace", Context.MODE_PRIVATE).edit().putBoolean("pace", pace).commit();
    }

    public static void setTutorials(Context context, boolean tutorials) {
        // The Tutorials file holds two separate flags: the Tutorials key written here, default
        // false, and showTutorials written by setShowTutorials, default true; writing one does not
        // change the other.
        BaseApplication.getInstance().getSharedPreferences("Tutorials", Context.MODE_PRIVATE).edit().putBoolean("Tutorials", tutorials).commit();

    }

    public static boolean getTutorials(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("Tutorials", Context.MODE_PRIVATE).getBoolean("Tutorials", false);
    }

    public static boolean isPace(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("pace", Context.MODE_PRIVATE).getBoolean("pace", false);
    }

    public static boolean isForceUpdate(Context context) {
        // This and getUserState both use the key name user, but in different files, so the
        // force-update flag and the user state never overwrite each other.
        return BaseApplication.getInstance().getSharedPreferences("forceUpdate", Context.MODE_PRIVATE).getBoolean("user", false);
    }

    public static void setForceUpdate(Context context, boolean forceUpdate) {
        BaseApplication.getInstance().getSharedPreferences("forceUpdate", Context.MODE_PRIVATE).edit().putBoolean("user", forceUpdate).commit();
    }

    public static boolean isLoggedIn(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getBoolean("hasLogin", false);
    }

    public static boolean getUserState(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("user_state", Context.MODE_PRIVATE).getBoolean("user", false);
    }

    public static void setUserState(Context context, boolean userState) {
        BaseApplication.getInstance().getSharedPreferences("user_state", Context.MODE_PRIVATE).edit().putBoolean("user", userState).commit();
    }

    public static boolean isShow(Context context) {
        // Defaults to true, the opposite of most boolean getters here, so before any setShow call
        // callers read the flag as set.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getBoolean("isShow", true);
    }


    public static boolean getVip(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("vip_state", Context.MODE_PRIVATE).getBoolean("VIP", false);
    }

    public static void setVip(Context context, boolean vip) {
        BaseApplication.getInstance().getSharedPreferences("vip_state", Context.MODE_PRIVATE).edit().putBoolean("VIP", vip).commit();
    }

    public static void setVersion(Context context, String version) {
        // Stored as a string; initVersionCode writes the app's own versionCode here, but only
        // while this value is empty.
        BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("version", version).commit();
    }

    public static String getVersion(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).getString("version", "");
    }

    public static String getVersionDisplay(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).getString("versionDisplay", "");
    }

    public static String getReleaseNote(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).getString("releaseNote", "");
    }

    public static int getLimitUserNum(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("limitUserNum", Context.MODE_PRIVATE).getInt("limitUserNum", -1);
    }

    public static void setReportShow(Context context, boolean show) {
        BaseApplication.getInstance().getSharedPreferences("report", Context.MODE_PRIVATE).edit().putBoolean("report_show", show).commit();
    }

    public static boolean isReportShown(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("report", Context.MODE_PRIVATE).getBoolean("report_show", false);
    }

    public static void setAccountId(Context context, String accountId) {
        // The AccountId has its own account_id file, apart from the login account that saveAccount
        // writes into sp_login.
        BaseApplication.getInstance().getSharedPreferences("account_id", Context.MODE_PRIVATE).edit().putString("AccountId", accountId).commit();
    }

    public static String getAccountId(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("account_id", Context.MODE_PRIVATE).getString("AccountId", "");
    }

    public static boolean isFirstRegister(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getBoolean("is_frist_register", false);
    }

    public static String getApkPath(Context context) {
        // Returns an empty string until setApkPath has stored a path.
        return BaseApplication.getInstance().getSharedPreferences("apk_path", Context.MODE_PRIVATE).getString("apkPath", "");
    }

    public static void setApkPath(Context context, String apkPath) {
        BaseApplication.getInstance().getSharedPreferences("apk_path", Context.MODE_PRIVATE).edit().putString("apkPath", apkPath).commit();
    }

    public static void setBleName(Context context, String bleName) {
        // The device name and address are kept in separate files, so each can be rewritten without
        // touching the other.
        BaseApplication.getInstance().getSharedPreferences("ble_name", Context.MODE_PRIVATE).edit().putString("ble_name", bleName).commit();
    }

    public static String getBleName(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("ble_name", Context.MODE_PRIVATE).getString("ble_name", "");
    }

    public static void setBleAddress(Context context, String bleAddress) {
        // Both the file and the key are spelled ble_adress, and getBleAddress and
        // setBleAutoConnect use that same file name, so it must stay identical in all three
        // places.
        BaseApplication.getInstance().getSharedPreferences("ble_adress", Context.MODE_PRIVATE).edit().putString("ble_adress", bleAddress).commit();
    }

    public static String getBleAddress(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("ble_adress", Context.MODE_PRIVATE).getString("ble_adress", "");
    }

    public static void setBleNewVersion(Context context, boolean isNewVersion){
        // The BleNewVersion file holds this flag plus the two ECG ids written by the setters
        // below, each under its own key.
        BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).edit().putBoolean("BleNewVersion", isNewVersion).commit();
    }
    public static boolean isBleNewVersion(Context context){
        return BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).getBoolean("BleNewVersion", false);
    }

    public static void setBleNewVersionEcgId(Context context, Long ecgId){
        // ecgId is unboxed to a primitive long for putLong, so a null argument throws
        // NullPointerException before anything is written.
        BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).edit().putLong("BleNewVersionEcgId", ecgId).commit();
    }
    public static Long getBleNewVersionEcgId(Context context){
        // getLong returns a primitive that is boxed on return, so this never yields null; it gives
        // 0 when nothing is stored.
        return BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).getLong("BleNewVersionEcgId", 0);
    }

    public static void setBleNewVersionEventEcgId(Context context, Long ecgId){
        // Follows the same null rule as setBleNewVersionEcgId, and uses a separate key, so the
        // event id and the plain id never overwrite each other.
        BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).edit().putLong("BleNewVersionEventEcgId", ecgId).commit();
    }
    public static Long getBleNewVersionEventEcgId(Context context){
        return BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).getLong("BleNewVersionEventEcgId", 0);
    }





    public static void setFirmwarePath(Context context, String firmwarePath) {
        // The appPath file also holds the isFirstInHomepage flag under its own boolean key.
        BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).edit().putString("firmwarePath", firmwarePath).commit();
    }

    public static String getFirmwarePath(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).getString("firmwarePath", "");
    }

    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so any launch before setFirstLaunch(false) counts as the first one.
        return BaseApplication.getInstance().getSharedPreferences("is_first", Context.MODE_PRIVATE).getBoolean("isFirst", true);
    }

    public static void setCode(Context context, String code) {
        BaseApplication.getInstance().getSharedPreferences("code", Context.MODE_PRIVATE).edit().putString("code", code).commit();
    }

    public static String getCode(Context context) {
        // Returns the fixed string 100001 when no code was stored, rather than an empty string.
        return BaseApplication.getInstance().getSharedPreferences("code", Context.MODE_PRIVATE).getString("code", "100001");
    }


    public static void setFirstInHomepage(Context context, boolean isFirstInHomepage) {
        BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).edit().putBoolean("isFirstInHomepage", isFirstInHomepage).commit();
    }

    public static boolean isFirstInHomepage(Context context) {
        // Defaults to false, so the first homepage visit is only reported after setFirstInHomepage
        // has stored true.
        return BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).getBoolean("isFirstInHomepage", false);
    }

    public static void setMeasureState(boolean state) {
        // MeasureState groups the measuring flag, the model number and the current record and last
        // ECG ids, each under its own key with its own type; reading one of these keys with
        // another type's getter throws ClassCastException.
        BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).edit().putBoolean("state", state).commit();
    }

    public static boolean isMeasureState() {
        return BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).getBoolean("state", false);
    }

    public static void setMeasureModel(int model) {
        BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).edit().putInt("model", model).commit();
    }

    public static int getMeasureModel() {
        // Returns 0 when no model was stored.
        return BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).getInt("model", 0);
    }

    public static void setNotifyTime(String notifyTime) {// 提醒时间
        // Stored as a plain string, with no parsing or format check, and read back unchanged by
        // getNotifyTime.
        BaseApplication.getInstance().getSharedPreferences("NotifyTime", Context.MODE_PRIVATE).edit().putString("Time", notifyTime).commit();
    }

    public static String getNotifyTime() {
        return BaseApplication.getInstance().getSharedPreferences("NotifyTime", Context.MODE_PRIVATE).getString("Time", "");
    }

    public static void setNotifyUserId(long userId) {// 提醒UserId
        // Read back by getNotifyUserId, which returns -1 when no id was stored.
        BaseApplication.getInstance().getSharedPreferences("NotifyUser", Context.MODE_PRIVATE).edit().putLong("UserId", userId).commit();
    }

    public static long getNotifyUserId() {
        return BaseApplication.getInstance().getSharedPreferences("NotifyUser", Context.MODE_PRIVATE).getLong("UserId", -1);
    }


    // 设置固件版本
    public static void setFirmwareVersion(String version) {
        // The firmware version has its own FirmwareVersion file, apart from the app version kept
        // in the version file.
        BaseApplication.getInstance().getSharedPreferences("FirmwareVersion", Context.MODE_PRIVATE).edit().putString("Version", version).commit();
    }

    // 得到固件版本
    public static String getFirmwareVersion() {
        return BaseApplication.getInstance().getSharedPreferences("FirmwareVersion", Context.MODE_PRIVATE).getString("Version", "");
    }

    // 保存设置项
    public static void setFHpfc(Context context, float FHpfc) {// 高通滤波器频率
        // Both filter settings live in the fitpatchSetting file under separate keys, each with its
        // own default in the getter.
        BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).edit().putFloat("fHPFc", FHpfc).commit();
    }

    public static float getFHpfc(Context context) {
        // Returns 0.5 when no value was stored.
        return BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).getFloat("fHPFc", 0.5f);
    }

    public static void setAcF0(Context context, int acF0) {
        BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).edit().putInt("acF0", acF0).commit();
    }

    public static int getAcF0(Context context) {
        // Returns 50 when no value was stored.
        return BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).getInt("acF0", 50);
    }

    public static void setFatigueAnalysisOpen(boolean fatigueAnalysis){
         // Off by default: isFatigueAnalysisOpen returns false until this stores true.
         BaseApplication.getInstance().getSharedPreferences("fatigueAnalysis", Context.MODE_PRIVATE).edit().putBoolean("fatigueAnalysisIsOpen", fatigueAnalysis).commit();
    }
    public static boolean isFatigueAnalysisOpen(){
        return BaseApplication.getInstance().getSharedPreferences("fatigueAnalysis", Context.MODE_PRIVATE).getBoolean("fatigueAnalysisIsOpen", false);
    }

    // The methods below store under the same keys as the accessors above wherever they read or
    // write the same value.

    public static void setToken(String token) {
        // Passes the application instance as the Context so callers without one can still store
        // the token.
        setToken(BaseApplication.getInstance(), token);
    }

    public static void setAutoLogin(Context context, boolean autoLogin) {
        // Stored in sp_login next to the token and the login flags.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putBoolean("autoLogin", autoLogin).commit();
    }

    public static void setRememberLogin(boolean remember, Context context) {
        // Remembering the login and auto-login share one flag: this writes autoLogin, so the later
        // of the two calls decides the stored value.
        setAutoLogin(context, remember);
    }

    // 登录帐号（手机号）
    public static void saveAccount(String account) {
        // The account is stored as given; getSavedAccount and getUserPhone both read it back and
        // return an empty string when none is stored.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putString("account", account).commit();
    }

    public static String getSavedAccount() {
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getString("account", "");
    }

    public static String getUserPhone(Context context) {
        // The phone number is not stored on its own key: it is whatever saveAccount last wrote.
        return getSavedAccount();
    }

    /**
     * Full (domestic) alarm list of 23 event types instead of 7. Alarm settings, the alarm list
     * and the event protocol must agree on it. No screen sets it, so the full list applies.
     */
    public static boolean isFullAlarmMode(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("alarm_mode", Context.MODE_PRIVATE).getBoolean("fullAlarm", true);
    }

    public static void setBleAutoConnect(boolean autoConnect) {
        // Shares the ble_adress file with the stored address, but under its own boolean key
        // autoConnect, so the address is left unchanged.
        BaseApplication.getInstance().getSharedPreferences("ble_adress", Context.MODE_PRIVATE).edit().putBoolean("autoConnect", autoConnect).commit();
    }

    public static void setCurrentRecordId(long recordId) {
        // currentRecordId and lastEcgId are both stored as longs in MeasureState, next to the
        // measuring flag and the model.
        BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).edit().putLong("currentRecordId", recordId).commit();
    }

    public static void setLastEcgId(long ecgId) {
        BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).edit().putLong("lastEcgId", ecgId).commit();
    }

    public static void setShowTutorials(Context context, boolean show) {
        BaseApplication.getInstance().getSharedPreferences("Tutorials", Context.MODE_PRIVATE).edit().putBoolean("showTutorials", show).commit();
    }

    public static boolean isShowTutorials(Context context) {
        // Defaults to true, unlike the Tutorials key in the same file, which defaults to false.
        return BaseApplication.getInstance().getSharedPreferences("Tutorials", Context.MODE_PRIVATE).getBoolean("showTutorials", true);
    }

    public static void setAppStarted(Context context, boolean started) {
        // started and exit are independent booleans in the app_state file; setting one does not
        // touch the other.
        BaseApplication.getInstance().getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("started", started).commit();
    }

    public static void setExitFlag(boolean exit, Context context) {
        BaseApplication.getInstance().getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("exit", exit).commit();
    }

    /**
     * Stores this app's own version code while no newer one is known.
     */
    public static void initVersionCode(Context context) {
        // TextUtils.isEmpty is true both for a missing entry, which getVersion reads back as
        // empty, and for a stored empty string, so either case triggers the write; any non-empty
        // stored version is left as it is.
        if (TextUtils.isEmpty(getVersion(context))) {
            try {
                // Example: with versionCode 42 and no stored version, this stores the string "42",
                // which getVersion then returns.
                setVersion(context, String.valueOf(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the stack trace is printed and the stored version
                // stays empty, so the next call tries again.
                e.printStackTrace();
            }
        }
    }

}
