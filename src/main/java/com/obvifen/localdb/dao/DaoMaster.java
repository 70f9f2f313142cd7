/*
 * Sets up the local database schema. It creates and drops the six tables through each DAO's static
 * methods, registers every DAO class under SCHEMA_VERSION and opens sessions over the master's
 * database and config map. newDevSession chains these steps: a DevOpenHelper opens a writable
 * database, creating the tables on first use, and a DaoMaster over it yields a session. When the
 * stored version is older, DevOpenHelper drops every table and recreates it, so all saved rows are
 * lost.
 */
package com.obvifen.localdb.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Creates underlying database table using DAOs.
     * 创建表
     */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The tables are created one after another. With ifNotExists false, the first table that
        // already exists throws, and the tables after it are not created.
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
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        DBFitPatchDao.dropTable(db, ifExists);
        DBRecordDao.dropTable(db, ifExists);
        DBStatisticTotalDao.dropTable(db, ifExists);
        EcgEventDao.dropTable(db, ifExists);
        EcgRecordDao.dropTable(db, ifExists);
        EventAlarmDao.dropTable(db, ifExists);
    }

    /**
     * Each call builds its own helper and DaoMaster before returning a fresh session over the
     * writable database.
     */
    public static DaoSession newDevSession(Context context, String name) {
        //获取DevOpenHelper辅助类
        DaoMaster.DevOpenHelper openHelper = new DaoMaster.DevOpenHelper(context, name);
        //通过辅助类获取数据库
        org.greenrobot.greendao.database.Database db = openHelper.getWritableDb();
        //非加密数据库
        //获取DaoMaster对象
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    /**
     * Passed both to the open helper and to the base DaoMaster; raising it makes DevOpenHelper
     * wipe and rebuild every table the next time the database is opened.
     */
    public static final int SCHEMA_VERSION = 3;

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // DaoSession looks up a config for each of these six classes, so a DAO left unregistered
        // here makes the session constructor fail.
        registerDaoClass(DBFitPatchDao.class);
        registerDaoClass(DBRecordDao.class);
        registerDaoClass(DBStatisticTotalDao.class);
        registerDaoClass(EcgEventDao.class);
        registerDaoClass(EcgRecordDao.class);
        registerDaoClass(EventAlarmDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With Session scope, entities loaded with the same key in one session come back as the
        // same object.
        return new DaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(this.db, type, this.daoConfigMap);
    }


    /**
     *  辅助类， 一个创建表对象的操作
     */
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Uses false because onCreate runs only when the database is first created, so no
            // table exists yet.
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
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion +
                    " to " + newVersion + " by dropping all tables");
            // Drops with ifExists true so that tables missing from the old version do not throw,
            // then recreates them all; no data is carried over.
            dropAllTables(db, true);
            onCreate(db);

        }
    }
}
