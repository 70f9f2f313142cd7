package com.obvifen.localdb.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import c.a.a.a.a.b_2;

import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.EcgEventDao;

public class MyOpenHelper extends DaoMaster.OpenHelper {

        public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        public MyOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(f.a.a.m.a_2 db, int oldVersion, int newVersion) {
            Log.i("MyOpenHelper", "onUpgrade === oldVersion="+oldVersion+",newVersion="+newVersion);
            // All schema work on upgrade goes through b_2.j. The callbacks only forward to
            // DaoMaster's createAllTables and dropAllTables, passing the ifNotExists and ifExists
            // flags through unchanged. EcgEventDao.class is the only DAO class handed over.
            b_2.j(db, new b_2.a_2() {
                @Override
                public void onCreateAllTables(f.a.a.m.a_2 db, boolean ifNotExists) {
                    DaoMaster.createAllTables(db, ifNotExists);
                }

                @Override
                public void onDropAllTables(f.a.a.m.a_2 db, boolean ifExists) {
                    DaoMaster.dropAllTables(db, ifExists);
                }
            }, EcgEventDao.class);
        }

    }
