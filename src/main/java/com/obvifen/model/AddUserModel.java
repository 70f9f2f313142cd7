package com.obvifen.model;

import java.io.Serializable;

/**
 * 添加家人的请求：发出时填 targetAccountId，收到的记录带 id、accountId、status 和 isRead。
 */
public class AddUserModel implements Serializable {
    public String id;
    public String accountId;//申请人
    public String targetAccountId;//被添加人
    public String fullName;
    public String phone;
    public String imagepath;
    public String status;//1 待处理
    public boolean isRead;
    public String verificationInfo;//验证信息
}
