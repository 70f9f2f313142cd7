/*
 * Holds one latitude/longitude pair. Both values default to 0.0 when unset, and toString prints
 * both.
 */
package com.obvifen.model;

/**
 * 家人最近一次上传的位置。
 */
public class FamilyLoactionModel {
    public double latitude;
    public double longitude;

    @Override
    public String toString() {
        return "FamilyLoactionModel{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
