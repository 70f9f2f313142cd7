/*
 * Holds one on/off switch per alarm type plus a row id. The no-argument constructor leaves every
 * primitive switch false and leaves id and cpt null. The all-arguments constructor fills each of
 * the 33 fields in declaration order. The 32 switch names are the same as those in
 * AlarmSettingModel but declared in a different order, so copy values between the two by name,
 * never by position.
 */
package com.obvifen.localdb.model;

/**
 * 报警开关：每种心电异常事件一个开关，表中只保存一行。
 */
public class EventAlarm {

    /**
     * Boxed so that a row not yet saved can carry a null id.
     */
    public Long id;
    public boolean asys;
    public boolean vfvta;
    public boolean vta;
    public boolean vbrd;
    public boolean etac;
    public boolean ebrd;
    public boolean nsvt;
    public boolean vrt;
    public boolean run;
    /**
     * cpt is the only switch declared as Boolean, so unlike its neighbours it can be null. getCpt
     * then returns null, and assigning that result to a boolean throws NullPointerException.
     */
    public Boolean cpt;
    public boolean mti;
    public boolean pvcs;
    public boolean potront;
    public boolean bgm;
    public boolean tgm;
    public boolean vpb;
    public boolean pas;
    public boolean pnc;
    public boolean pnp;
    public boolean mis;
    public boolean tac;
    public boolean brd;
    public boolean ireg;
    public boolean af;
    public boolean svta;
    public boolean svcpt;
    public boolean svbgm;
    public boolean svtgm;
    public boolean svpb;
    public boolean pns;
    public boolean stdalert;
    public boolean stealert;

    /**
     * The Java defaults apply here: every primitive switch starts false, while id and cpt start
     * null.
     */
    public EventAlarm() {
    }

    /**
     * The parameters follow the field declaration order. Almost all of them are booleans, so
     * swapping two arguments still compiles but sets the wrong switch. Check each position against
     * the field list when calling this constructor.
     */
    public EventAlarm(Long id, boolean asys, boolean vfvta, boolean vta, boolean vbrd,
                      boolean etac, boolean ebrd, boolean nsvt, boolean vrt, boolean run,
                      Boolean cpt, boolean mti, boolean pvcs, boolean potront, boolean bgm,
                      boolean tgm, boolean vpb, boolean pas, boolean pnc, boolean pnp, boolean mis,
                      boolean tac, boolean brd, boolean ireg, boolean af, boolean svta,
                      boolean svcpt, boolean svbgm, boolean svtgm, boolean svpb, boolean pns,
                      boolean stdalert, boolean stealert) {
        // Each argument is stored exactly as given, with no check or default, so a null id or null
        // cpt stays null.
        this.id = id;
        this.asys = asys;
        this.vfvta = vfvta;
        this.vta = vta;
        this.vbrd = vbrd;
        this.etac = etac;
        this.ebrd = ebrd;
        this.nsvt = nsvt;
        this.vrt = vrt;
        this.run = run;
        this.cpt = cpt;
        this.mti = mti;
        this.pvcs = pvcs;
        this.potront = potront;
        this.bgm = bgm;
        this.tgm = tgm;
        this.vpb = vpb;
        this.pas = pas;
        this.pnc = pnc;
        this.pnp = pnp;
        this.mis = mis;
        this.tac = tac;
        this.brd = brd;
        this.ireg = ireg;
        this.af = af;
        this.svta = svta;
        this.svcpt = svcpt;
        this.svbgm = svbgm;
        this.svtgm = svtgm;
        this.svpb = svpb;
        this.pns = pns;
        this.stdalert = stdalert;
        this.stealert = stealert;
    }

    /**
     * Returns null until setId or the all-arguments constructor assigns an id.
     */
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * From here on, each getter and setter reads or writes its same-named field directly, with no
     * validation or side effect. The boolean getters use the get prefix rather than is. The public
     * fields can be read and written the same way without these methods.
     */
    public boolean getAsys() {
        return this.asys;
    }

    public void setAsys(boolean asys) {
        this.asys = asys;
    }

    public boolean getVfvta() {
        return this.vfvta;
    }

    public void setVfvta(boolean vfvta) {
        this.vfvta = vfvta;
    }

    public boolean getVta() {
        return this.vta;
    }

    public void setVta(boolean vta) {
        this.vta = vta;
    }

    public boolean getVbrd() {
        return this.vbrd;
    }

    public void setVbrd(boolean vbrd) {
        this.vbrd = vbrd;
    }

    public boolean getEtac() {
        return this.etac;
    }

    public void setEtac(boolean etac) {
        this.etac = etac;
    }

    public boolean getEbrd() {
        return this.ebrd;
    }

    public void setEbrd(boolean ebrd) {
        this.ebrd = ebrd;
    }

    public boolean getNsvt() {
        return this.nsvt;
    }

    public void setNsvt(boolean nsvt) {
        this.nsvt = nsvt;
    }

    public boolean getVrt() {
        return this.vrt;
    }

    public void setVrt(boolean vrt) {
        this.vrt = vrt;
    }

    public boolean getRun() {
        return this.run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    /**
     * Returns the boxed value unchanged, which is null when the no-argument constructor was used
     * and setCpt was never called.
     */
    public Boolean getCpt() {
        return this.cpt;
    }

    /**
     * Accepts null and keeps it as null; it is not turned into false.
     */
    public void setCpt(Boolean cpt) {
        this.cpt = cpt;
    }

    public boolean getMti() {
        return this.mti;
    }

    public void setMti(boolean mti) {
        this.mti = mti;
    }

    public boolean getPvcs() {
        return this.pvcs;
    }

    public void setPvcs(boolean pvcs) {
        this.pvcs = pvcs;
    }

    public boolean getPotront() {
        return this.potront;
    }

    public void setPotront(boolean potront) {
        this.potront = potront;
    }

    public boolean getBgm() {
        return this.bgm;
    }

    public void setBgm(boolean bgm) {
        this.bgm = bgm;
    }

    public boolean getTgm() {
        return this.tgm;
    }

    public void setTgm(boolean tgm) {
        this.tgm = tgm;
    }

    public boolean getVpb() {
        return this.vpb;
    }

    public void setVpb(boolean vpb) {
        this.vpb = vpb;
    }

    public boolean getPas() {
        return this.pas;
    }

    public void setPas(boolean pas) {
        this.pas = pas;
    }

    public boolean getPnc() {
        return this.pnc;
    }

    public void setPnc(boolean pnc) {
        this.pnc = pnc;
    }

    public boolean getPnp() {
        return this.pnp;
    }

    public void setPnp(boolean pnp) {
        this.pnp = pnp;
    }

    public boolean getMis() {
        return this.mis;
    }

    public void setMis(boolean mis) {
        this.mis = mis;
    }

    public boolean getTac() {
        return this.tac;
    }

    public void setTac(boolean tac) {
        this.tac = tac;
    }

    public boolean getBrd() {
        return this.brd;
    }

    public void setBrd(boolean brd) {
        this.brd = brd;
    }

    public boolean getIreg() {
        return this.ireg;
    }

    public void setIreg(boolean ireg) {
        this.ireg = ireg;
    }

    public boolean getAf() {
        return this.af;
    }

    public void setAf(boolean af) {
        this.af = af;
    }

    public boolean getSvta() {
        return this.svta;
    }

    public void setSvta(boolean svta) {
        this.svta = svta;
    }

    public boolean getSvcpt() {
        return this.svcpt;
    }

    public void setSvcpt(boolean svcpt) {
        this.svcpt = svcpt;
    }

    public boolean getSvbgm() {
        return this.svbgm;
    }

    public void setSvbgm(boolean svbgm) {
        this.svbgm = svbgm;
    }

    public boolean getSvtgm() {
        return this.svtgm;
    }

    public void setSvtgm(boolean svtgm) {
        this.svtgm = svtgm;
    }

    public boolean getSvpb() {
        return this.svpb;
    }

    public void setSvpb(boolean svpb) {
        this.svpb = svpb;
    }

    public boolean getPns() {
        return this.pns;
    }

    public void setPns(boolean pns) {
        this.pns = pns;
    }

    public boolean getStdalert() {
        return this.stdalert;
    }

    public void setStdalert(boolean stdalert) {
        this.stdalert = stdalert;
    }

    public boolean getStealert() {
        return this.stealert;
    }

    public void setStealert(boolean stealert) {
        this.stealert = stealert;
    }

    /**
     * Lists all 33 fields, id first, in declaration order, so the output can be matched field by
     * field against the constructor's parameters.
     */
    @Override
    public String toString() {
        // String concatenation turns a null id or cpt into the text null instead of throwing, so
        // this works on a freshly constructed instance.
        return "EventAlarm{" +
                "id=" + id +
                ", asys=" + asys +
                ", vfvta=" + vfvta +
                ", vta=" + vta +
                ", vbrd=" + vbrd +
                ", etac=" + etac +
                ", ebrd=" + ebrd +
                ", nsvt=" + nsvt +
                ", vrt=" + vrt +
                ", run=" + run +
                ", cpt=" + cpt +
                ", mti=" + mti +
                ", pvcs=" + pvcs +
                ", potront=" + potront +
                ", bgm=" + bgm +
                ", tgm=" + tgm +
                ", vpb=" + vpb +
                ", pas=" + pas +
                ", pnc=" + pnc +
                ", pnp=" + pnp +
                ", mis=" + mis +
                ", tac=" + tac +
                ", brd=" + brd +
                ", ireg=" + ireg +
                ", af=" + af +
                ", svta=" + svta +
                ", svcpt=" + svcpt +
                ", svbgm=" + svbgm +
                ", svtgm=" + svtgm +
                ", svpb=" + svpb +
                ", pns=" + pns +
                ", stdalert=" + stdalert +
                ", stealert=" + stealert +
                '}';
    }
}
