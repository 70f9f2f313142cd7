/*
 * Carries a user's profile, health answers, contacts, membership limits and organization links. It
 * is Serializable, so its field types Hospital and OrganizationUser implement Serializable as
 * well.
 */
package com.obvifen.model;

import java.io.Serializable;

/**
 * 账户资料，也用于家人列表中的成员。
 */
public class UserModel implements Serializable {
    public long id;
    public String phone;
    public String fullName;
    /**
     * Boxed, so null means not given, which is distinct from 1 or 2.
     */
    public Integer gender;//1 男 2 女
    public String dateOfBirth;
    public Integer height;
    public Integer weight;
    public Boolean smoke;
    public Boolean drink;
    public String sport;
    public String allergy;//过敏史
    public Boolean isPaceMaker;//是否有起搏器
    public String country;
    public String province;
    public String city;
    public String address;
    public String emergencyContacts;//紧急联系人
    public String emergencyContactsPhone;
    public String imagepath;//头像
    public String expirationTime;//VIP 到期时间 yyyy-MM-dd HH:mm:ss
    public int limitUserNum;
    public String agentCode;
    /**
     * organizationId and organizationUserId hold plain ids, while organization and
     * organizationUser hold full objects. Nothing here keeps each id in agreement with its object.
     */
    public String organizationId;//医院
    public Hospital organization;
    public String organizationUserId;//医生
    public OrganizationUser organizationUser;

    public static class OrganizationUser implements Serializable {
        public String id;
        public String firstName;
        public String lastName;
    }
}
