/*
 * Opens the database named RecordDaoOpe.DB_NAME through MyOpenHelper on the first call and then
 * returns that same DaoSession to every caller; the method is synchronized so two concurrent first
 * calls cannot build two sessions.
 */
package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.ui.component.BaseApplication;

/**
 * 全局唯一的数据库会话，第一次使用时通过 MyOpenHelper 打开（升级时保留各表数据）。
 */
public class DbManager {

    private static DaoSession daoSession;

    public static synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            MyOpenHelper helper = new MyOpenHelper(BaseApplication.getInstance(), RecordDaoOpe.DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }
}
