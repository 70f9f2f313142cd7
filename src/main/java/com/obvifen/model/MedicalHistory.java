/*
 * A dictionary key and display name, plus isSelect, which defaults to false.
 */
package com.obvifen.model;

/**
 * 过敏史字典的一项及其选中状态。
 */
public class MedicalHistory {
    public String key;
    public String name;
    public boolean isSelect;
}
