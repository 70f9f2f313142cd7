package com.obvifen.localdb.dao;

import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.localdb.model.EventAlarm;

import f.a.a.c_2;
import f.a.a.o.d_2;
import f.a.a.p.a_2;

import java.util.Map;

/**
 * Session holding one DAO per entity of the schema.
 */
public class DaoSession extends c_2 {

    private final a_2 eventAlarmDaoConfig;
    private final a_2 ecgRecordDaoConfig;
    private final a_2 dBStatisticTotalDaoConfig;
    private final a_2 dBFitPatchDaoConfig;
    private final a_2 ecgEventDaoConfig;
    private final a_2 dBRecordDaoConfig;


    private final DBFitPatchDao dBFitPatchDao;
    private final DBRecordDao dBRecordDao;
    private final DBStatisticTotalDao dBStatisticTotalDao;
    private final EcgEventDao ecgEventDao;
    private final EcgRecordDao ecgRecordDao;
    private final EventAlarmDao eventAlarmDao;




    /**
     * daoConfigMap must hold an entry for each of the six DAO classes registered in DaoMaster.
     */
    public DaoSession(f.a.a.m.a_2 db, d_2 type, Map<Class<? extends f.a.a.a_2<?, ?>>,
            a_2> daoConfigMap) {
        super(db);

        // The session type goes onto a clone, so the entry in the master's map is not changed
        // here.
        this.dBFitPatchDaoConfig = daoConfigMap.get(DBFitPatchDao.class).clone();
        this.dBFitPatchDaoConfig.d(type);

        this.dBRecordDaoConfig = daoConfigMap.get(DBRecordDao.class).clone();
        this.dBRecordDaoConfig.d(type);

        this.dBStatisticTotalDaoConfig = daoConfigMap.get(DBStatisticTotalDao.class).clone();
        this.dBStatisticTotalDaoConfig.d(type);

        this.ecgEventDaoConfig = daoConfigMap.get(EcgEventDao.class).clone();
        this.ecgEventDaoConfig.d(type);

        this.ecgRecordDaoConfig = daoConfigMap.get(EcgRecordDao.class).clone();
        this.ecgRecordDaoConfig.d(type);

        this.eventAlarmDaoConfig = daoConfigMap.get(EventAlarmDao.class).clone();
        this.eventAlarmDaoConfig.d(type);

        // DAOs are built only after every config is set up, since each constructor takes its
        // config.
        dBFitPatchDao = new DBFitPatchDao(dBFitPatchDaoConfig, this);
        dBRecordDao = new DBRecordDao(dBRecordDaoConfig, this);
        dBStatisticTotalDao = new DBStatisticTotalDao(dBStatisticTotalDaoConfig, this);
        ecgEventDao = new EcgEventDao(ecgEventDaoConfig, this);
        ecgRecordDao = new EcgRecordDao(ecgRecordDaoConfig, this);
        eventAlarmDao = new EventAlarmDao(eventAlarmDaoConfig, this);

        // Links each entity class to its DAO so the session can find the DAO from an entity.
        registerDao(DBFitPatch.class, dBFitPatchDao);
        registerDao(DBRecord.class, dBRecordDao);
        registerDao(DBStatisticTotal.class, dBStatisticTotalDao);
        registerDao(EcgEvent.class, ecgEventDao);
        registerDao(EcgRecord.class, ecgRecordDao);
        registerDao(EventAlarm.class, eventAlarmDao);
    }

    /**
     * Must cover the same six configs as the constructor; one left out would not be cleared with
     * the rest.
     */
    public void clear() {
        eventAlarmDaoConfig.a();
        ecgRecordDaoConfig.a();
        dBStatisticTotalDaoConfig.a();
        dBFitPatchDaoConfig.a();
        ecgEventDaoConfig.a();
        dBRecordDaoConfig.a();
    }

    public DBFitPatchDao getDBFitPatchDao() {
        return dBFitPatchDao;
    }

    public DBRecordDao getDBRecordDao() {
        return dBRecordDao;
    }

    public DBStatisticTotalDao getDBStatisticTotalDao() {
        return dBStatisticTotalDao;
    }

    public EcgEventDao getEcgEventDao() {
        return ecgEventDao;
    }

    public EcgRecordDao getEcgRecordDao() {
        return ecgRecordDao;
    }

    public EventAlarmDao getEventAlarmDao() {
        return eventAlarmDao;
    }

}
