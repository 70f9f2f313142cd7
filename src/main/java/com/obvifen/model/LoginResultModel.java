/*
 * Login reply: a token and its lifetime, the account id, the user limit and a result code.
 */
package com.obvifen.model;

/**
 * 登录结果。
 */
public class LoginResultModel {
    public String token;
    public long expired;//有效期（秒）
    public long accountId;
    public int limitUserNum;
    public int code;
}
