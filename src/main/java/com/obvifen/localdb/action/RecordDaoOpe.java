/*
 * Reads and writes DBRecord rows, which are grouped by ecgId and placed within a group by
 * initOffset. insertData(Context, DBRecord) treats the pair of ecgId and initOffset as a row's
 * identity and deletes one stored match before inserting. The query methods filter by those
 * columns, by userId and by the uploaded flag. queryEcgIdGroup returns one row per ecgId through a
 * raw GROUP BY. No method here reads its Context argument.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.util.Log;

import com.obvifen.localdb.dao.DBRecordDao;
import com.obvifen.localdb.model.DBRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.List;

public class RecordDaoOpe {
	
	 public static final String DB_NAME = "record.db";

	public static void deleteAllData(Context context) {
		DbManager.getDaoSession().getDBRecordDao().deleteAll();
	}

	public static void deleteByKeyData(Context context, long id) {
		DbManager.getDaoSession().getDBRecordDao().deleteByKey(id);
	}

	/**
	 * Deletes every row of one ECG group in a single transaction; no match means nothing is
	 * deleted.
	 */
	public static void deleteByRecordId(Context context, long ecgId){
		AbstractDao operator =  DbManager.getDaoSession().getDBRecordDao();
		QueryBuilder<DBRecord> details = operator.queryBuilder();
		details.where(DBRecordDao.Properties.EcgId.eq(ecgId));
		List<DBRecord> listDetails = details.list();
		operator.deleteInTx(listDetails);
		Log.d("RecordDaoOpe", "删除补全数据 "+ecgId);
	}

	/**
	 * Narrows the delete to the rows of this group whose initOffset equals idx.
	 */
	public static void deleteByRecordIdAndInitOffset(Context context, long ecgId, int idx){
		AbstractDao operator =  DbManager.getDaoSession().getDBRecordDao();
		QueryBuilder<DBRecord> details = operator.queryBuilder();
		details.where(DBRecordDao.Properties.EcgId.eq(ecgId),DBRecordDao.Properties.InitOffset.eq(idx));
		List<DBRecord> listDetails = details.list();
		operator.deleteInTx(listDetails);
	}

	public static void deleteData(Context context, DBRecord data) {
		DbManager.getDaoSession().getDBRecordDao().delete(data);
	}

	public static void insertData(Context context, List<DBRecord> list) {
			// A null or empty list is skipped, so insertInTx is never called with nothing to
			// insert.
			if (null != list && list.size() > 0) {
				DbManager.getDaoSession().getDBRecordDao().insertInTx(list);
		}
	}

	public static void insertData(Context context, DBRecord data) {
			// ecgId and initOffset are unboxed here, so a null in either throws
			// NullPointerException before any query runs.
			List<DBRecord> dbRecordList = queryForRecordId(context, data.ecgId.longValue(), data.initOffset.intValue());
			if(dbRecordList.size() > 0){
				// Only the first match is deleted. If two rows already sit at ecgId 7 and offset
				// 100, one stays, and after the insert two rows share that pair again.
				deleteData(context,dbRecordList.get(0));
			}
			DbManager.getDaoSession().getDBRecordDao().insert(data);
	}

	public static List<DBRecord> queryAll(){
		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		List<DBRecord> list = qb.build().list();
		return list;
	}

	public static List<DBRecord> queryBetween(Context context, long start, long end) {
		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.Id.between(start, end));
		List<DBRecord> list = qb.list();
		return list;
	}

	public static List<DBRecord> queryEcgIdGroup(){
		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		// raw condition "1 GROUP BY <ecg id column>" yields one row per ECG id
		String sql = "1" +" GROUP BY "+DBRecordDao.Properties.EcgId.columnName;
		// StringCondition puts the text into the WHERE clause as is, giving "WHERE 1 GROUP BY …".
		// The 1 is always true, so every row takes part in the grouping.
		qb.where(new WhereCondition.StringCondition(sql));
		// SQLite fills the non-grouped columns of each result row from an arbitrary row of its
		// group, so only ecgId can be relied on here.
		List<DBRecord> list = qb.build().list();
		return list;
	}

	/**
	 * Filters by the uploaded flag alone, across all ECG groups and users.
	 */
	public static List<DBRecord> queryForIsUpdated(Context context, boolean uploaded){

		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.Uploaded.eq(uploaded));
		List<DBRecord> list = qb.list();
		return list;
	}

	public static List<DBRecord> queryForIsUpdated(Context context, long ecgId, boolean uploaded){

		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.EcgId.eq(ecgId),DBRecordDao.Properties.Uploaded.eq(uploaded));
		List<DBRecord> list = qb.list();
		return list;
	}

	/**
	 * Uses the same condition as queryForRecordId(context, ecgId, idx): packindex is compared with
	 * the initOffset column.
	 */
	public static List<DBRecord> queryForPackIndex(Context context, long ecgId,int packindex) {

		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.EcgId.eq(ecgId),DBRecordDao.Properties.InitOffset.eq(packindex));
		List<DBRecord> list = qb.list();
		return list;
	}

	public static List<DBRecord> queryForRecordId(Context context, long ecgId, long idx) {
		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.EcgId.eq(ecgId),DBRecordDao.Properties.InitOffset.eq(idx));
		List<DBRecord> list = qb.list();
		return list;
	}

	/**
	 * Returns a whole group sorted by ascending initOffset, so offset 0 comes before offset 100.
	 */
	public static List<DBRecord> queryForRecordId(Context context, long ecgId){
		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.EcgId.eq(ecgId));
		qb.orderAsc(DBRecordDao.Properties.InitOffset);
		List<DBRecord> list = qb.list();
		return list;
	}

	public static List<DBRecord> queryForUserId(Context context, long userId){
		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.UserId.eq(userId));
		List<DBRecord> list = qb.list();
		return list;
	}

	/**
	 * Overload resolution goes by argument order: (ctx, 5L, true) picks the ecgId version above,
	 * while (ctx, true, 5L) picks this one and filters by userId.
	 */
	public static List<DBRecord> queryForIsUpdated(Context context, boolean uploaded,long userId){

		QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
		qb.where(DBRecordDao.Properties.UserId.eq(userId),DBRecordDao.Properties.Uploaded.eq(uploaded));
		List<DBRecord> list = qb.list();
		return list;
	}
	/**
	 * 保存数据至数据中,若存在则覆盖
	 * @param context
	 * @param data
	 */
	public static void saveData(Context context, DBRecord data){
		// greenDAO's save inserts when the entity's key is null and updates by key otherwise,
		// unlike insertData, which matches on ecgId and initOffset.
		DbManager.getDaoSession().getDBRecordDao().save(data);
	}

	public static void updateData(Context context, DBRecord data) {
		// update() matches on the primary key only, so data must carry the key of a stored row.
		DbManager.getDaoSession().getDBRecordDao().update(data);
	}

}
