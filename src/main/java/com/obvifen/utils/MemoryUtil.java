/*
 * Reports device memory in megabytes, rounded to one decimal. Two sources are used.
 * getTotalMemoryMb and getAvailableMemoryMb use ActivityManager.MemoryInfo, whose fields are in
 * bytes. getMemTotalMb and getMemFreeMb parse a matching line of /proc/meminfo, whose values are
 * in kB, and return -1 when no such line is found or the read fails.
 */
package com.obvifen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.obvifen.ui.component.BaseApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUtil {
    public static final String TAG = "MemoryUtil";


    /**
     * The Linux kernel exposes memory counters in this file, one per line, in kB.
     */
    public static final String PROC_MEMINFO_PATH = "/proc/meminfo";

    //total Memory
    public static double getTotalMemoryMb() {
        ActivityManager activityManager = (ActivityManager)
                BaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Bytes are divided by 1024 twice, so 3,221,225,472 bytes gives 3072.0 MB.
        double totalMB =  memoryInfo.totalMem/1024.0/1024.0;
        //保留一位小数
        totalMB = Double.parseDouble(new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US)).format(totalMB));
        Log.i(TAG, "total=" + totalMB);
        return totalMB;
    }


    //available Memory
    public static double getAvailableMemoryMb() {
        ActivityManager activityManager = (ActivityManager)
                BaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes and is converted the same way as totalMem.
        double availMem = memoryInfo.availMem / 1024.0 / 1024.0;
        //保留一位小数
        availMem = Double.parseDouble(new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US)).format(availMem));
        Log.i(TAG, "availMem=" + availMem);
        return availMem;
    }



    /**
     * Scans lines until one contains "MemTotal:" and then strips every non-digit. A line such as
     * "MemTotal: 3849216 kB" gives 3849216 kB, and dividing by 1024 gives 3759.0 MB.
     */
    public static double getMemTotalMb() {
        try {
            FileReader fr = new FileReader(PROC_MEMINFO_PATH);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memTotalLine = "";
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("MemTotal:")) {
                    memTotalLine = line.substring(line.indexOf("MemTotal:"));
                    break;
                }
            }
            br.close();
            String regex="^[0-9]+$";
            Pattern pt = Pattern.compile(regex);
            Matcher mc = pt.matcher(memTotalLine.replaceAll("\\D+", ""));
            // Because all non-digits were removed, the match fails only when the string is empty,
            // meaning no MemTotal line was found.
            boolean result = mc.find();
            if (result){
                long memTotal =Integer.parseInt(memTotalLine.replaceAll("\\D+",""));
                double memTotalMb = (double)memTotal;
                memTotalMb = memTotalMb/1024.00;
                //保留一位小数
                memTotalMb = Double.parseDouble(new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US)).format(memTotalMb));
                Log.i(TAG, "=========MemTotal================ " + memTotalMb);
                return memTotalMb;
            }else{
                // -1 signals that the MemTotal line is missing.
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This -1 is reached only after an IOException, for example when the file cannot be
        // opened.
        return -1;
    }






    //free memory
    public static double getMemFreeMb() {
        try {
            FileReader fr = new FileReader(PROC_MEMINFO_PATH);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memFreeLine = "";
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("MemFree:")) {
                    memFreeLine = line.substring(line.indexOf("MemFree:"));
                    break;
                }
            }
            br.close();
            String regex="^[0-9]+$";
            Pattern pt = Pattern.compile(regex);
            Matcher mc = pt.matcher(memFreeLine.replaceAll("\\D+", ""));
            boolean result = mc.find();
            if (result){
                long memFree =Integer.parseInt(memFreeLine.replaceAll("\\D+",""));
                double memFreeMb = (double)memFree;
                memFreeMb = memFreeMb/1024.00;
                //保留一位小数
                memFreeMb = Double.parseDouble(new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US)).format(memFreeMb));
                Log.i(TAG, "=========MemFree================ " + memFreeMb);
                return memFreeMb;
            }else{
                // -1 signals that the MemFree line is missing.
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Only logs a message; no memory is saved.
     */
    public static void skipMemorySave() {
        Log.i(TAG, "Not save memory");
    }
}
