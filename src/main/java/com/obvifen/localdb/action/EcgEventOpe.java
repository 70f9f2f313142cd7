/*
 * Stores and reads ECG event rows in greenDAO's EcgEvent table, tying each row to a record through
 * its recordid column. insertEventList turns incoming EcgRecordEvent objects into EcgEvent
 * entities, stamps each with the record id and passes them to insertEvents. insertEvents clears
 * the record's stored rows before inserting. The query methods return one record's events sorted
 * by start offset, optionally limited by event type. Every method fetches the DAO from
 * DbManager.getDaoSession() on each call, so the class holds no state beyond its log tag.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgEventDao;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgRecordEvent;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class EcgEventOpe {
    static  String TAG = "EcgEventOpe";

    public static void delEvent(EcgEvent event){
        DbManager.getDaoSession().getEcgEventDao().delete(event);
    }

    /**
     * Adds one row without touching the record's other events. Any exception, including one from
     * the DAO, is logged and swallowed, so the caller gets no sign of failure.
     */
    public static void insertEvent(EcgEvent event){
        try {
            // greenDAO's insert returns the new row id, which is logged together with the event's
            // start offset.
            long result =  DbManager.getDaoSession().getEcgEventDao().insert(event);
            Log.d(TAG,"Insert event "+event.getInitoffset()+" result  "+result);
        }catch (Exception e){
            Log.e(TAG,"Insert event error "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The recordId argument replaces whatever record id the source events carry. An empty list
     * still reaches insertEvents and so deletes every event stored for recordId. Exceptions from
     * copying or from the database are logged and not rethrown.
     */
    public static void insertEventList(List<EcgRecordEvent> events, long recordId){
        try {
            List<EcgEvent> ecgEvents = new ArrayList<>();
            for(EcgRecordEvent event : events){
                EcgEvent mEvent = new EcgEvent();
                mEvent.setRecordid(recordId);
                mEvent.setInitoffset(event.getInitoffset());
                mEvent.setTermoffset(event.getTermoffset());
                mEvent.setEditflag(event.getEditflag());
                mEvent.setEventtype(event.getEventtype());
                mEvent.setAvgheartrate(event.getAvgheartrate());
                mEvent.setChanneltype(event.getChanneltype());
                mEvent.setComment(event.getComment());
                mEvent.setCount(event.getCount());
                mEvent.setDoctorid(event.getDoctorid());
                mEvent.setReservedbyte(event.getReservedbyte());
                mEvent.setStslope(event.getStslope());
                mEvent.setValue(event.getValue());
                ecgEvents.add(mEvent);
            }
            // Because insertEvents replaces rather than appends, two calls with different lists
            // for the same record leave only the second list stored.
            insertEvents(ecgEvents,recordId);
        }catch (Exception e){
            Log.e(TAG,"Insert event error "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * This replaces the events rather than adding to them. Rows matched by Recordid.eq(recordId)
     * are deleted one at a time first, then the new list goes in with a single insertInTx call, so
     * the record ends up holding only the given events.
     */
    public static void insertEvents(List<EcgEvent> events,long recordId){
        // recordId only selects the rows to delete; the new events keep whatever recordid they
        // already hold, so callers must set it to recordId themselves, as insertEventList does.
        List<EcgEvent> allResults = DbManager.getDaoSession().getEcgEventDao().queryBuilder()
                .where(EcgEventDao.Properties.Recordid.eq(recordId))
                .list();
        for (EcgEvent event : allResults) {
            DbManager.getDaoSession().getEcgEventDao().delete(event);
        }
        DbManager.getDaoSession().getEcgEventDao().insertInTx(events);
    }

    public static void updateEvent(EcgEvent event){
        DbManager.getDaoSession().getEcgEventDao().update(event);
    }

    /**
     * Returns every event of the record in ascending start offset; greenDAO's list() gives an
     * empty list when nothing matches.
     */
    public static List<EcgEvent> queryEvents(long ecgId){
        QueryBuilder<EcgEvent> details = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
        details.where(EcgEventDao.Properties.Recordid.eq(ecgId));
        details.orderAsc(EcgEventDao.Properties.Initoffset);
        List<EcgEvent> listDetails = details.list();
        return listDetails;
    }

    /**
     * Like queryEvents, but with the extra Eventtype.le(34) condition.
     */
    public static List<EcgEvent> queryPhysiologicalEvents(long ecgId){
        QueryBuilder<EcgEvent> detailes = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
        // Conditions passed together to where() are joined with AND, so a row needs recordid equal
        // to ecgId and eventtype at most 34: type 34 is kept, type 35 is dropped.
        detailes.where(EcgEventDao.Properties.Recordid.eq(ecgId),EcgEventDao.Properties.Eventtype.le(34));
        detailes.orderAsc(EcgEventDao.Properties.Initoffset);
        List<EcgEvent> listDetails = detailes.list();
        return listDetails;
    }

}
