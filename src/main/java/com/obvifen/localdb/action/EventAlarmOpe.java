/*
 * Keeps the alarm switches in a single EventAlarm row and maps numeric alarm indexes to that row's
 * boolean fields. initEventAlarmDB builds a row with every flag off and saves it through
 * insertEventAlarm, which empties the table before each write. queryEventAlarm depends on that
 * single row by reading it with unique(). isSoundOpen reads the row again on every call and picks
 * a field by index. What an index means depends on whether the device is in full alarm mode.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.model.EventAlarm;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.DeviceUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EventAlarmOpe {
    public static String TAG = "EventAlarmOpe";
    /**
     * Overwrites any saved settings, because insertEventAlarm clears the table first. The 23 flags
     * set here are the same 23 that the full-mode switch in isSoundOpen reads as indexes 0 to 22.
     */
    public static void initEventAlarmDB() {
        EventAlarm eventAlarm = new EventAlarm();
        eventAlarm.asys = false;
        eventAlarm.vfvta = false;
        eventAlarm.tac = false;
        eventAlarm.brd = false;
        eventAlarm.vta = false;
        eventAlarm.vbrd = false;
        eventAlarm.nsvt = false;
        eventAlarm.vrt = false;
        eventAlarm.run = false;
        eventAlarm.cpt = false;
        eventAlarm.mti = false;
        eventAlarm.bgm = false;
        eventAlarm.tgm = false;
        eventAlarm.vpb = false;
        eventAlarm.ireg = false;
        eventAlarm.af = false;
        eventAlarm.pas = false;
        eventAlarm.mis = false;
        eventAlarm.pns = false;
        eventAlarm.pnp = false;
        eventAlarm.pnc = false;
        eventAlarm.stealert = false;
        eventAlarm.stdalert = false;
        insertEventAlarm(eventAlarm);
        Log.i(TAG, "Init data " + eventAlarm.toString());
    }
    public static void insertEventAlarm(EventAlarm mEventAlarm){
        Log.i(TAG, "Insert data " + mEventAlarm.toString());
        // Clearing the table before insertOrReplace keeps it at one row even when the new object's
        // key differs from the stored one. insertOrReplace alone only replaces a row with the same
        // key.
        DbManager.getDaoSession().getEventAlarmDao().deleteAll();
        DbManager.getDaoSession().getEventAlarmDao().insertOrReplace(mEventAlarm);
    }
    /**
     * unique() gives null on an empty table, for example before initEventAlarmDB has run, and
     * throws if more than one row exists.
     */
    public static EventAlarm queryEventAlarm(){
        AbstractDao operator =  DbManager.getDaoSession().getEventAlarmDao();
        QueryBuilder<EventAlarm> details = operator.queryBuilder();
        return details.build().unique();
    }

    /**
     * Needs a stored row: with an empty table eventAlarm is null, and any index that has a case
     * throws NullPointerException when its field is read. Indexes without a case return false.
     */
    public static boolean isSoundOpen(int index){
        boolean isOpen = false;
        EventAlarm eventAlarm = EventAlarmOpe.queryEventAlarm();
        // the full alarm list applies in this mode, otherwise only the reduced one
        if(DeviceUtils.isFullAlarmMode(BaseApplication.getInstance())){
            switch (index) {
                case 0:
                    isOpen = eventAlarm.asys;
                    break;
                case 1:
                    isOpen = eventAlarm.vfvta;
                    break;
                case 2:
                    isOpen = eventAlarm.tac;
                    break;
                case 3:
                    isOpen = eventAlarm.brd;
                    break;
                case 4:
                    isOpen = eventAlarm.vta;
                    break;
                case 5:
                    isOpen = eventAlarm.vbrd;
                    break;
                case 6:
                    isOpen = eventAlarm.nsvt;
                    break;
                case 7:
                    isOpen = eventAlarm.vrt;
                    break;
                case 8:
                    isOpen = eventAlarm.run;
                    break;
                case 9:
                    isOpen = eventAlarm.cpt;
                    break;
                case 10:
                    isOpen = eventAlarm.mti;
                    break;
                case 11:
                    isOpen = eventAlarm.bgm;
                    break;
                case 12:
                    isOpen = eventAlarm.tgm;
                    break;
                case 13:
                    isOpen = eventAlarm.vpb;
                    break;
                case 14:
                    isOpen = eventAlarm.ireg;
                    break;
                case 15:
                    isOpen = eventAlarm.af;
                    break;
                case 16:
                    isOpen = eventAlarm.pas;
                    break;
                case 17:
                    isOpen = eventAlarm.mis;
                    break;
                case 18:
                    isOpen = eventAlarm.pns;
                    break;
                case 19:
                    isOpen = eventAlarm.pnp;
                    break;
                case 20:
                    isOpen = eventAlarm.pnc;
                    break;
                case 21:
                    isOpen = eventAlarm.stealert;
                    break;
                case 22:
                    isOpen = eventAlarm.stdalert;
                    break;
                default:
                    break;
            }
        }else {
            // In reduced mode only indexes 0 to 6 are mapped, to a subset of the fields. For
            // example, index 2 reads vpb here but tac in full mode, so callers must number alarms
            // the way the current mode does. Index 7 or higher returns false.
            switch (index){
                case 0:
                    isOpen = eventAlarm.tac;
                    break;
                case 1:
                    isOpen = eventAlarm.brd;
                    break;
                case 2:
                    isOpen = eventAlarm.vpb;
                    break;
                case 3:
                    isOpen = eventAlarm.ireg;
                    break;
                case 4:
                    isOpen = eventAlarm.af;
                    break;
                case 5:
                    isOpen = eventAlarm.pas;
                    break;
                case 6:
                    isOpen = eventAlarm.mis;
                    break;
            }
        }
        return isOpen;
    }

}
