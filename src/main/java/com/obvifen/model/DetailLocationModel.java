/*
 * Wraps a reverse-geocoding reply and keeps only result.formatted_address. getResult returns null
 * until result is filled.
 */
package com.obvifen.model;

/**
 * 百度逆地理编码的结果，只取格式化地址。
 */
public class DetailLocationModel {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
