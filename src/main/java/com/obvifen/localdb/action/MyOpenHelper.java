/*
 * Opens the greenDAO database through DaoMaster.OpenHelper and, when the schema version rises,
 * hands the upgrade to MigrationHelper with the six DAO classes listed. The two constructors only
 * pass their arguments on, one with a cursor factory and one without. Upgrade runs as a callback
 * from the platform's SQLite open helper, not from the app code directly.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.dao.DBRecordDao;
import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.EcgEventDao;
import com.obvifen.localdb.dao.EcgRecordDao;
import com.obvifen.localdb.dao.EventAlarmDao;

public class MyOpenHelper extends DaoMaster.OpenHelper {

        public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        public MyOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            // Both version numbers are logged so the migration path can be read from the log.
            Log.i("MyOpenHelper", "onUpgrade === oldVersion="+oldVersion+",newVersion="+newVersion);
            // All schema work on upgrade goes through MigrationHelper.migrate. The callbacks only forward to
            // DaoMaster's createAllTables and dropAllTables, passing the ifNotExists and ifExists
            // flags through unchanged. Every DAO class is handed over, so no table's rows are lost.
            MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
                @Override
                public void onCreateAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
                    DaoMaster.createAllTables(db, ifNotExists);
                }

                @Override
                public void onDropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
                    DaoMaster.dropAllTables(db, ifExists);
                }
            }, DBFitPatchDao.class, DBRecordDao.class, DBStatisticTotalDao.class, EcgEventDao.class,
                    EcgRecordDao.class, EventAlarmDao.class);
        }

    }
