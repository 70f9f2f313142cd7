/*
 * Checks whether a package is installed by scanning the PackageManager's installed list. It also
 * compares dotted version strings segment by segment as numbers, after removing letters.
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class ApkUtils {
    public static final String APK_TAG="ApkUtils";

    /**
     * @param appPackageName 包名
     * @return true 已安装   false 未安装
     */
    public static boolean isPackageInstalled(Context context,String appPackageName) {
        // Flag 0 requests no extra package details. appPackageName must be non-null once the list
        // is non-empty, since equals is called on it.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages!=null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (appPackageName.equals(packageInfo.packageName)) {
                    Log.i(APK_TAG, "找到包名" + appPackageName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 比较两个版本的大小
     *
     * @return 1 version1较大，-1 version2较大，0 相等，-2 有版本号为空
     */
    public static int compareVersions(String version1, String version2) {
        if(TextUtils.isEmpty(version1)||TextUtils.isEmpty(version2)){
            Log.e(APK_TAG,"version1 is null?"+TextUtils.isEmpty(version1)+",version2 is null?"+TextUtils.isEmpty(version2));
            return -2;
        }
        // Identical strings return early. Strings that only become equal after letter removal,
        // such as "1.2a" and "1.2", still reach 0 through the loop below.
        if (version1.equals(version2)) {
            return 0;
        }

        //如果中间有字母字母去掉
        Log.i(APK_TAG,"去除版本号中的字母前version1="+version1+",version2="+version2);
        // Only letters are removed here. Any other non-digit, such as "-", is dropped per segment,
        // and an empty segment as in "1..2" counts as 0.
        version1=version1.replaceAll("[a-zA-Z]","");
        version2=version2.replaceAll("[a-zA-Z]","");
        Log.i(APK_TAG,"去除版本号中的字母前version1="+version1+",version2="+version2);

        // split drops trailing empty strings, so "1.2." gives the same two segments as "1.2".
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);//取最小长度值
        int diff = 0;
        // Stops at the first segment that differs, leaving that difference in diff. Example:
        // "1.10" against "1.9" gives 1 - 1 = 0, then 10 - 9 = 1, so the result is 1.
        while (index < minLen
                && (diff = parseSegment(version1Array[index])
                - parseSegment(version2Array[index])) == 0) {
            index++;
        }
        // When the shared prefix is equal, the longer version wins only if one of its remaining
        // segments is above zero, so "1.0.0" equals "1" and "1.0.1" beats it.
        if (diff == 0) {
            //如果位数不一致，比较多余位数
            for (int i = index; i < version1Array.length; i++) {
                if (parseSegment(version1Array[i]) > 0) {
                    return 1;
                }
            }

            for (int i = index; i < version2Array.length; i++) {
                if (parseSegment(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    private static int parseSegment(String segment) {
        try {
            // A segment that is empty, or too large for an int, throws and counts as 0.
            return Integer.parseInt(segment.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
