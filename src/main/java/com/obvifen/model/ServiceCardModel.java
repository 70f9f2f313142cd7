/*
 * One service card: its code, type and user limit, with activation and expiry times held as longs.
 */
package com.obvifen.model;

import java.io.Serializable;

/**
 * 用户持有的服务卡（授权码）。
 */
public class ServiceCardModel implements Serializable {
    public String authCode;//授权码
    public String type;//1..5
    public int limitUserNum;
    public long activateTime;
    public long expireTime;
}
