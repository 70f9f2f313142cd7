/*
 * Stores DBStatisticTotal rows, linked to a record by recordId and to a user by userId, with
 * delete, insert, update and query helpers. Each call fetches the DAO from DbManager; nothing is
 * cached between calls. Writes by key go through save or update, while the list helpers filter by
 * recordId, userId or an id range.
 */
package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.model.DBStatisticTotal;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

public class StatisticTotalOpe {

	public static void deleteAllData() {
		DbManager.getDaoSession().getDBStatisticTotalDao().deleteAll();
	}

	public static void deleteByKeyData( long id) {
		DbManager.getDaoSession().getDBStatisticTotalDao().deleteByKey(id);
	}

	/**
	 * Deletes every total belonging to recordId in one transaction; no match deletes nothing.
	 */
	public static void deleteByRecordId( long recordId) {
		AbstractDao operator = DbManager.getDaoSession().getDBStatisticTotalDao();
		List<DBStatisticTotal> listDetails = operator.queryBuilder()
				.where(DBStatisticTotalDao.Properties.RecordId.eq(recordId)).list();
		operator.deleteInTx(listDetails);
	}

	public static void deleteData(DBStatisticTotal data) {
		DbManager.getDaoSession().getDBStatisticTotalDao().delete(data);
	}

	/**
	 * Returns null, not an empty list, when qb.build() yields null, so callers must check for both.
	 */
	public static List<DBStatisticTotal> queryAll() {
		QueryBuilder<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		List<DBStatisticTotal> list = null;
		if(qb.build() != null){
			// build() is called again here, so the list comes from a second, separately built
			// Query.
			list = qb.build().list();
		}
		return list;
	}
	/**
	 * 保存数据,如果存在就替换
	 * @param data
	 */
	public static void saveData(DBStatisticTotal data){
		// save inserts when the key is null and otherwise updates the row with that key.
		DbManager.getDaoSession().getDBStatisticTotalDao().save(data);
	}
	
	public static void updateData(DBStatisticTotal data){
		DbManager.getDaoSession().getDBStatisticTotalDao().update(data);
	}

	public static void insertData(DBStatisticTotal data){
		DbManager.getDaoSession().getDBStatisticTotalDao().insert(data);

	}
	public static void insertData( List<DBStatisticTotal> list ) {
		// A null or empty list is skipped before insertInTx.
		if (null != list && list.size() > 0) {
			DbManager.getDaoSession().getDBStatisticTotalDao().insertInTx(list);
		}
	}


	public static List<DBStatisticTotal> queryBetween(long start, long end) {
		QueryBuilder<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		// The id range includes both ends: start 10 and end 12 returns ids 10, 11 and 12.
		qb.where(DBStatisticTotalDao.Properties.Id.between(start, end));
		List<DBStatisticTotal> list = qb.list();
		return list;
	}

	public static List<DBStatisticTotal> queryForRecordId(long recordId) {
		QueryBuilder<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		// Returns an empty list rather than null when the record has no totals.
		qb.where(DBStatisticTotalDao.Properties.RecordId.eq(recordId));
		List<DBStatisticTotal> list = qb.list();
		return list;
	}

	public static List<DBStatisticTotal> queryForUserId(long userId){
		QueryBuilder<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		qb.where(DBStatisticTotalDao.Properties.UserId.eq(userId));
		List<DBStatisticTotal> list = qb.list();
		return list;
	}
}
