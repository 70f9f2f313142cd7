package com.obvifen.localdb.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import f.a.a.b_2;
import f.a.a.m.f_2;
import f.a.a.o.d_2;

/**
 * Owns the schema version and the list of entity DAOs; every DAO added must appear in
 * createAllTables, dropAllTables and the constructor.
 */
public class DaoMaster extends b_2 {
    /**
     * Creates underlying database table using DAOs.
     * 创建表
     */
    public static void createAllTables(f.a.a.m.a_2 db, boolean ifNotExists) {
        DBFitPatchDao.createTable(db, ifNotExists);
        DBRecordDao.createTable(db, ifNotExists);
        DBStatisticTotalDao.createTable(db, ifNotExists);
        EcgEventDao.createTable(db, ifNotExists);
        EcgRecordDao.createTable(db, ifNotExists);
        EventAlarmDao.createTable(db, ifNotExists);

    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(f.a.a.m.a_2 db, boolean ifExists) {
        DBFitPatchDao.dropTable(db, ifExists);
        DBRecordDao.dropTable(db, ifExists);
        DBStatisticTotalDao.dropTable(db, ifExists);
        EcgEventDao.dropTable(db, ifExists);
        EcgRecordDao.dropTable(db, ifExists);
        EventAlarmDao.dropTable(db, ifExists);
    }

    /**
     * Opens a DevOpenHelper, so a schema version change wipes all local data; each call builds a
     * new helper and session.
     */
    public static DaoSession newDevSession(Context context, String name) {
        //获取DevOpenHelper辅助类
        DaoMaster.DevOpenHelper openHelper = new DaoMaster.DevOpenHelper(context, name);
        //通过辅助类获取数据库
        f.a.a.m.a_2 db = openHelper.getWritableDb();
        //非加密数据库
        //获取DaoMaster对象
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    /**
     * Raising this makes DevOpenHelper drop and recreate every table on next open.
     */
    public static final int SCHEMA_VERSION = 3;

    public DaoMaster(SQLiteDatabase db) {
        this(new f_2(db));
    }

    /**
     * Each class registered here must be looked up in DaoSession, or daoConfigMap.get returns null
     * there and clone fails.
     */
    public DaoMaster(f.a.a.m.a_2 db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DBFitPatchDao.class);
        registerDaoClass(DBRecordDao.class);
        registerDaoClass(DBStatisticTotalDao.class);
        registerDaoClass(EcgEventDao.class);
        registerDaoClass(EcgRecordDao.class);
        registerDaoClass(EventAlarmDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(this.db, d_2.Session, this.daoConfigMap);
    }

    @Override
    public DaoSession newSession(d_2 type) {
        return new DaoSession(this.db, type, this.daoConfigMap);
    }


    /**
     *  辅助类， 一个创建表对象的操作
     */
    public static abstract class OpenHelper extends f.a.a.m.b_2 {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(f.a.a.m.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Plain CREATE TABLE: it only runs on a new database or right after dropAllTables, so
            // no table exists yet.
            createAllTables(db, false);
        }
    }

    /**
     * 重写一个辅助类，用于更新数据库时候的操作，用于更新的表对象
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(f.a.a.m.a_2 db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion +
                    " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the upgrade from failing when an older schema lacked some of these
            // tables.
            dropAllTables(db, true);
            onCreate(db);

        }
    }
}
