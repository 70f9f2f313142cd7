/*
 * Carries alarm switches, their voice switches and the heart-rate limits as one flat object. The
 * 32 switch names match those of the local alarm row. Voice switches exist for only 23 of them:
 * etac, ebrd, svta, svcpt, svbgm, svtgm, svpb, pvcs and potront have none.
 */
package com.obvifen.model;

/**
 * 预警设置：每种异常一个开关，*Voice 为其声音开关（null 视为关），以及心率上下限。
 */
public class AlarmSettingModel {
    public boolean asys;
    public boolean vfvta;
    public boolean tac;
    public boolean brd;
    public boolean vta;
    public boolean vbrd;
    public boolean nsvt;
    public boolean vrt;
    public boolean run;
    /**
     * cpt is the only boxed switch in this class, so it can be null, and reading it into a boolean
     * needs a null check.
     */
    public Boolean cpt;
    public boolean mti;
    public boolean bgm;
    public boolean tgm;
    public boolean vpb;
    public boolean ireg;
    public boolean af;
    public boolean pas;
    public boolean mis;
    public boolean pns;
    public boolean pnp;
    public boolean pnc;
    public boolean stealert;
    public boolean stdalert;
    public boolean etac;
    public boolean ebrd;
    public boolean svta;
    public boolean svcpt;
    public boolean svbgm;
    public boolean svtgm;
    public boolean svpb;
    public boolean pvcs;
    public boolean potront;

    /**
     * All voice switches are boxed and start null. Unboxing a null one directly throws
     * NullPointerException.
     */
    public Boolean asysVoice;
    public Boolean vfvtaVoice;
    public Boolean tacVoice;
    public Boolean brdVoice;
    public Boolean vtaVoice;
    public Boolean vbrdVoice;
    public Boolean nsvtVoice;
    public Boolean vrtVoice;
    public Boolean runVoice;
    public Boolean cptVoice;
    public Boolean mtiVoice;
    public Boolean bgmVoice;
    public Boolean tgmVoice;
    public Boolean vpbVoice;
    public Boolean iregVoice;
    public Boolean afVoice;
    public Boolean pasVoice;
    public Boolean misVoice;
    public Boolean pnsVoice;
    public Boolean pnpVoice;
    public Boolean pncVoice;
    public Boolean stealertVoice;
    public Boolean stdalertVoice;

    /**
     * Both limits are primitive ints that default to 0, and nothing here checks that the minimum
     * is below the maximum.
     */
    public int heartRateLimitMax;//心率上限
    public int heartRateLimitMin;//心率下限
}
