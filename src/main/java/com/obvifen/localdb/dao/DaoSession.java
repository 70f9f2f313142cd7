/*
 * Ties one DAO per entity type to a single session over the shared database. The constructor
 * clones each DAO config from the master's map, gives the clone this session's identity scope,
 * builds the DAO on it and registers the DAO under its entity class. That registration lets the
 * base session route generic operations to the right DAO. clear empties all six identity scopes.
 * The getters return the same DAO instances for the life of the session.
 */
package com.obvifen.localdb.dao;

import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.localdb.model.EventAlarm;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding one DAO per entity of the schema.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig eventAlarmDaoConfig;
    private final DaoConfig ecgRecordDaoConfig;
    private final DaoConfig dBStatisticTotalDaoConfig;
    private final DaoConfig dBFitPatchDaoConfig;
    private final DaoConfig ecgEventDaoConfig;
    private final DaoConfig dBRecordDaoConfig;


    private final DBFitPatchDao dBFitPatchDao;
    private final DBRecordDao dBRecordDao;
    private final DBStatisticTotalDao dBStatisticTotalDao;
    private final EcgEventDao ecgEventDao;
    private final EcgRecordDao ecgRecordDao;
    private final EventAlarmDao eventAlarmDao;




    public DaoSession(org.greenrobot.greendao.database.Database db, IdentityScopeType type, Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // The scope set up here belongs to this session's clone, leaving the master's map as the
        // template for later sessions. If the DAO class was not registered in DaoMaster, get
        // returns null and clone throws.
        this.dBFitPatchDaoConfig = daoConfigMap.get(DBFitPatchDao.class).clone();
        this.dBFitPatchDaoConfig.initIdentityScope(type);

        this.dBRecordDaoConfig = daoConfigMap.get(DBRecordDao.class).clone();
        this.dBRecordDaoConfig.initIdentityScope(type);

        this.dBStatisticTotalDaoConfig = daoConfigMap.get(DBStatisticTotalDao.class).clone();
        this.dBStatisticTotalDaoConfig.initIdentityScope(type);

        this.ecgEventDaoConfig = daoConfigMap.get(EcgEventDao.class).clone();
        this.ecgEventDaoConfig.initIdentityScope(type);

        this.ecgRecordDaoConfig = daoConfigMap.get(EcgRecordDao.class).clone();
        this.ecgRecordDaoConfig.initIdentityScope(type);

        this.eventAlarmDaoConfig = daoConfigMap.get(EventAlarmDao.class).clone();
        this.eventAlarmDaoConfig.initIdentityScope(type);

        // The configs have to be ready before the DAOs are built on them; passing this links each
        // DAO to this session.
        dBFitPatchDao = new DBFitPatchDao(dBFitPatchDaoConfig, this);
        dBRecordDao = new DBRecordDao(dBRecordDaoConfig, this);
        dBStatisticTotalDao = new DBStatisticTotalDao(dBStatisticTotalDaoConfig, this);
        ecgEventDao = new EcgEventDao(ecgEventDaoConfig, this);
        ecgRecordDao = new EcgRecordDao(ecgRecordDaoConfig, this);
        eventAlarmDao = new EventAlarmDao(eventAlarmDaoConfig, this);

        // Maps each entity class to its DAO, so session calls that receive only an entity can find
        // the right table.
        registerDao(DBFitPatch.class, dBFitPatchDao);
        registerDao(DBRecord.class, dBRecordDao);
        registerDao(DBStatisticTotal.class, dBStatisticTotalDao);
        registerDao(EcgEvent.class, ecgEventDao);
        registerDao(EcgRecord.class, ecgRecordDao);
        registerDao(EventAlarm.class, eventAlarmDao);
    }

    public void clear() {
        // Only cached objects are dropped while stored rows stay, so later loads build fresh
        // objects from the database.
        eventAlarmDaoConfig.clearIdentityScope();
        ecgRecordDaoConfig.clearIdentityScope();
        dBStatisticTotalDaoConfig.clearIdentityScope();
        dBFitPatchDaoConfig.clearIdentityScope();
        ecgEventDaoConfig.clearIdentityScope();
        dBRecordDaoConfig.clearIdentityScope();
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
