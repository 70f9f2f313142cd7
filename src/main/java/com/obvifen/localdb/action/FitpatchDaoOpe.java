/*
 * Stores DBFitPatch rows, each tied to a device by its deviceAdress field. insertData(Context,
 * DBFitPatch) deletes the rows with the same address before inserting. updateData finds the stored
 * row by address and reuses its key, so both methods treat the address as the row's identity. No
 * method here reads its Context parameter.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.model.DBFitPatch;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

public class FitpatchDaoOpe {
	
	private static final String DB_NAME = "fitpatch.db";

	public static void deleteAllData(Context context) {
		DbManager.getDaoSession().getDBFitPatchDao().deleteAll();
	}

	/**
	 * deleteByKey removes the row whose primary key equals id; if no row has that key, nothing is
	 * deleted.
	 */
	public static void deleteByKeyData(Context context, long id) {
		DbManager.getDaoSession().getDBFitPatchDao().deleteByKey(id);
	}

	public static void deleteData(Context context, List<DBFitPatch> list) {
		DbManager.getDaoSession().getDBFitPatchDao().deleteInTx(list);
	}

	public static void deleteData(Context context, DBFitPatch data) {
		DbManager.getDaoSession().getDBFitPatchDao().delete(data);
	}

	public static void insertData(Context context, List<DBFitPatch> list) {
		// A null or empty list is skipped before insertInTx, so no transaction is opened for
		// nothing.
		if (null != list && list.size() > 0) {
			DbManager.getDaoSession().getDBFitPatchDao().insertInTx(list);
		}
	}

	public static void insertData(Context context, DBFitPatch data) {
		// Every stored row with the same address is deleted one by one, then the new row is
		// inserted, leaving this object as the device's only row.
		List<DBFitPatch> dbFitPatchList = queryForMac(context, data.deviceAdress);
		if(dbFitPatchList.size() > 0){
			for(DBFitPatch dbFitPatch : dbFitPatchList){
				DbManager.getDaoSession().getDBFitPatchDao().delete(dbFitPatch);
			}
		}
		DbManager.getDaoSession().getDBFitPatchDao().insert(data);
	}

	public static List<DBFitPatch> queryAll(Context context) {
		QueryBuilder<DBFitPatch> qb = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder();
		List<DBFitPatch> list = qb.build().list();
		return list;
	}

	public static List<DBFitPatch> queryBetween(Context context, long start, long end) {
		QueryBuilder<DBFitPatch> qb = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder();
		// between maps to SQL BETWEEN, which includes both ends: start 3 and end 5 returns ids 3,
		// 4 and 5.
		qb.where(DBFitPatchDao.Properties.Id.between(start, end));
		List<DBFitPatch> list = qb.list();
		return list;
	}

	/** 根据数据的Mac地址查询数据**/
	public static DBFitPatch queryByMac(String mac) {
		// TextUtils.isEmpty is true for both null and empty text, so either returns null without
		// querying.
		if (TextUtils.isEmpty(mac)) {
			Log.e("FitPatchDB","Can not query by empty value");
			return null;
		}
		QueryBuilder<DBFitPatch> qb = DbManager.getDaoSession().getDBFitPatchDao()
				.queryBuilder();
		qb.where(DBFitPatchDao.Properties.DeviceAdress.eq(mac));
		List<DBFitPatch> list = qb.list();
		if (list != null && list.size() != 0) {
			// If several rows share the address, the first one the query returns wins; no sort
			// order is set.
			return list.get(0);
		}
		return null;
	}

	/**
	 * Unlike queryByMac, the address is not checked first and the result is a list that may hold
	 * several rows.
	 */
	public static List<DBFitPatch> queryForMac(Context context, String mac) {
		QueryBuilder<DBFitPatch> qb = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder();
		qb.where(DBFitPatchDao.Properties.DeviceAdress.eq(mac));
		List<DBFitPatch> list = qb.list();
		return list;
	}

	/**
	 * 保存数据,如果存在就替换
	 * @param context
	 * @param data
	 */
	public static void saveData(Context context, DBFitPatch data){
		DbManager.getDaoSession().getDBFitPatchDao().insertOrReplace(data);
	}

	public static void updateData(DBFitPatch data){
		DBFitPatch dbFitPatch = queryByMac(data.deviceAdress);
		if (dbFitPatch == null) {
			return;
		}
		// Taking the stored row's key makes update() overwrite that row. When no row has this
		// address, the method returns without inserting.
		data.id = dbFitPatch.id;
		DbManager.getDaoSession().getDBFitPatchDao().update(data);
	}
}
