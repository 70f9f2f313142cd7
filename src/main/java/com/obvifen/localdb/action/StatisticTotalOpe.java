package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.model.DBStatisticTotal;

import f.a.a.a_2;
import f.a.a.q.k;

import java.util.List;

/**
 * Static helpers for DBStatisticTotal rows, selected by id range, RecordId or UserId.
 */
public class StatisticTotalOpe {

	public static void deleteAllData() {
		DbManager.getDaoSession().getDBStatisticTotalDao().deleteAll();
	}

	public static void deleteByKeyData( long id) {
		DbManager.getDaoSession().getDBStatisticTotalDao().deleteByKey(id);
	}

	/**
	 * All rows for recordId are removed in one deleteInTx call.
	 */
	public static void deleteByRecordId( long recordId) {
		a_2 operator = DbManager.getDaoSession().getDBStatisticTotalDao();
		List<DBStatisticTotal> listDetails = operator.queryBuilder()
				.M(DBStatisticTotalDao.Properties.RecordId.b(recordId)).v();
		operator.deleteInTx(listDetails);
	}

	public static void deleteData(DBStatisticTotal data) {
		DbManager.getDaoSession().getDBStatisticTotalDao().delete(data);
	}

	/**
	 * Returns null, not an empty list, when qb.e() yields null, so callers must check for both.
	 */
	public static List<DBStatisticTotal> queryAll() {
		k<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		List<DBStatisticTotal> list = null;
		if(qb.e() != null){
			list = qb.e().n();
		}
		return list;
	}
	/**
	 * 保存数据,如果存在就替换
	 * @param data
	 */
	public static void saveData(DBStatisticTotal data){
		DbManager.getDaoSession().getDBStatisticTotalDao().save(data);
	}
	
	public static void updateData(DBStatisticTotal data){
		DbManager.getDaoSession().getDBStatisticTotalDao().update(data);
	}

	public static void insertData(DBStatisticTotal data){
		DbManager.getDaoSession().getDBStatisticTotalDao().insert(data);

	}
	/**
	 * Null or empty lists are skipped, so insertInTx is never called with either.
	 */
	public static void insertData( List<DBStatisticTotal> list ) {
		if (null != list && list.size() > 0) {
			DbManager.getDaoSession().getDBStatisticTotalDao().insertInTx(list);
		}
	}


	public static List<DBStatisticTotal> queryBetween(long start, long end) {
		k<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		qb.M(DBStatisticTotalDao.Properties.Id.a(start, end));
		List<DBStatisticTotal> list = qb.v();
		return list;
	}

	public static List<DBStatisticTotal> queryForRecordId(long recordId) {
		k<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		qb.M(DBStatisticTotalDao.Properties.RecordId.b(recordId));
		List<DBStatisticTotal> list = qb.v();
		return list;
	}

	public static List<DBStatisticTotal> queryForUserId(long userId){
		k<DBStatisticTotal> qb = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
		qb.M(DBStatisticTotalDao.Properties.UserId.b(userId));
		List<DBStatisticTotal> list = qb.v();
		return list;
	}
}
