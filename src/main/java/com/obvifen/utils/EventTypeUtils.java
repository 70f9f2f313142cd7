/*
 * Turns event type codes into display names through a switch over string resources, builds a short
 * heart-rate summary line, and wraps ByteUtils and Arrays to print bytes. Every method is static,
 * and the log tag is the only state.
 */
package com.obvifen.utils;

import android.content.Context;
import android.util.Log;

import com.lien.ecg.StatisticElement;
import com.obvifen.R;

import java.util.Arrays;

/**
 * Names of the arrhythmia event types reported by the ECG engine, plus byte printing for logs.
 */
public class EventTypeUtils {

    private static final String TAG = "EventTypeUtils";

    /**
     * Event type to name. The types and names are the ones RealTimeTestFragment maps to the alarm
     * rows of AlarmAdapter (e.g. 0x01 停搏, 0x1a 房颤).
     */
    public static String getEventName(Context context, int eventType) {
        int resId;
        switch (eventType) {
            case 0x01:
                resId = R.string.tingbo;
                break;
            case 0x02:
                resId = R.string.shichan_shisu;
                break;
            case 0x03:
                resId = R.string.shixingguosu;
                break;
            case 0x04:
                resId = R.string.shixingguohuan;
                break;
            case 0x07:
                resId = R.string.feichixuxingshisu;
                break;
            case 0x08:
                resId = R.string.shixingjielv;
                break;
            case 0x09:
            // 0x09 and 0x0A share one name, as do 0x0B to 0x0D below.
            case 0x0A:
                resId = R.string.duolianfashizao;
                break;
            case 0x0B:
            case 0x0C:
            case 0x0D:
                resId = R.string.shixingchengdui;
                break;
            case 0x0E:
                resId = R.string.duixingpvcs;
                break;
            case 0x10:
                resId = R.string.shixingerlianlv;
                break;
            case 0x11:
                resId = R.string.shixingsanlianlv;
                break;
            case 0x12:
                resId = R.string.shixingdanfa;
                break;
            case 0x13:
                resId = R.string.zanting;
                break;
            case 0x14:
                resId = R.string.duohuoshibai;
                break;
            case 0x15:
                resId = R.string.shuchushibai;
                break;
            case 0x16:
                resId = R.string.loubo;
                break;
            case 0x17:
                resId = R.string.xindongguosu;
                break;
            case 0x18:
                resId = R.string.xindongguohuan;
                break;
            case 0x19:
                resId = R.string.xinlvbuqi;
                break;
            case 0x1a:
                resId = R.string.fangchan;
                break;
            case 0x20:
                resId = R.string.ganzhishibai;
                break;
            case 0x21:
                resId = R.string.sttaigao;
                break;
            case 0x22:
                resId = R.string.styadi;
                break;
            default:
                // Unlisted codes, such as 0x05 or 0x1b, return this fixed text directly instead of
                // a string resource, so it is not translated along with the rest.
                return "未知事件";
        }
        // The resource is looked up in the context's current language.
        return context.getString(resId);
    }

    public static String getEventTypeName(Context context, int eventType) {
        // Gives the same result as getEventName.
        return getEventName(context, eventType);
    }

    public static String getName(Context context, int eventType) {
        return getEventName(context, eventType);
    }

    /**
     * Local conclusion of a finished recording. Members also get the fastest and slowest rate.
     */
    public static String buildReport(StatisticElement statistic, boolean isVip) {
        StringBuilder report = new StringBuilder();
        // A mean of 72 gives 平均心率72次/分; with isVip, a maximum of 110 and a minimum of 55 append
        // ，最快心率110次/分，最慢心率55次/分.
        report.append("平均心率").append(statistic.ListHR.nMeanHR).append("次/分");
        if (isVip) {
            report.append("，最快心率").append(statistic.ListHR.nMaxHR).append("次/分");
            report.append("，最慢心率").append(statistic.ListHR.nMinHR).append("次/分");
        }
        return report.toString();
    }

    public static String toHexString(byte[] data) {
        // Uppercase hex pairs separated by spaces, such as 01 0A FF; null gives an empty string.
        return ByteUtils.toHex(data);
    }

    public static String bytesToHexString(byte[] data) {
        return ByteUtils.toHex(data);
    }

    public static String bytesToString(byte[] data) {
        // A signed decimal list such as [1, -1]; null gives "null".
        return Arrays.toString(data);
    }

    /**
     * Bytes read as text, e.g. a reply that carries ASCII.
     */
    public static String toText(byte[] data) {
        // Decodes with the platform default charset; null gives an empty string.
        return data == null ? "" : new String(data);
    }

    public static void printBytes(byte[] data) {
        // Logs at debug level under the EventTypeUtils tag, with the same text as toHexString.
        Log.d(TAG, ByteUtils.toHex(data));
    }
}
