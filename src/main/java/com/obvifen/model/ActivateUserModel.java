/*
 * Display data of one activated user; every field, the activation time included, is a String.
 */
package com.obvifen.model;

/**
 * 使用某个授权码激活的用户。
 */
public class ActivateUserModel {
    public String fullName;
    public String phone;
    public String activeTime;//激活时间
    public String remark;
    public String imagepath;//头像
}
