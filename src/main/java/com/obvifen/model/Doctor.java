/*
 * Pairs a doctor's organization user id with a display name, both kept as strings.
 */
package com.obvifen.model;

/**
 * 机构下的医生。
 */
public class Doctor {
    public String organizationUserId;
    public String organizationUserName;
}
