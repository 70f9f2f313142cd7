/*
 * Registration request fields. locked is a primitive boolean and so defaults to false unless it is
 * set.
 */
package com.obvifen.model;

/**
 * 注册请求。
 */
public class RegisterModel {
    public String phone;
    public String verifyCode;
    public boolean locked;
    public String password;
    public String code;
}
