/*
 * Wraps greenDAO access to EcgRecord rows, which callers find by their ecgId column rather than by
 * primary key. updateEcgRecord depends on queryEcgRecord to find the stored row and copies its
 * primary key into the incoming object, because greenDAO's update matches rows by key. Each method
 * gets the DAO from DbManager on every call.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgRecordDao;
import com.obvifen.localdb.model.EcgRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

public class EcgRecordOp {

    private static EcgRecord record;

    /**
     * Removes every row with this ecgId in one transaction; when nothing matches, nothing is
     * deleted.
     */
    public static void deleteByRecordId(long ecgId){
       AbstractDao operator =  DbManager.getDaoSession().getEcgRecordDao();
       QueryBuilder<EcgRecord> details = operator.queryBuilder();
        details.where(EcgRecordDao.Properties.EcgId.eq(ecgId));
        List<EcgRecord> listDetails = details.list();
        operator.deleteInTx(listDetails);
        Log.d("EcgRecordOp", "删除数据 "+ecgId);
    }
    public static void insertEcgRecord(EcgRecord record){
        DbManager.getDaoSession().getEcgRecordDao().insert(record);
    }

    public static List<EcgRecord> queryAll() {
        AbstractDao operator =  DbManager.getDaoSession().getEcgRecordDao();
        QueryBuilder<EcgRecord> details = operator.queryBuilder();
        // No condition is set, so this returns every stored record in the order the database
        // yields them.
        List<EcgRecord> listDetails = details.build().list();
        return listDetails;
    }
    public static List<EcgRecord> queryForRecordId(long recordId){
        AbstractDao operator =  DbManager.getDaoSession().getEcgRecordDao();
        QueryBuilder<EcgRecord> details = operator.queryBuilder();
        details.where(EcgRecordDao.Properties.EcgId.eq(recordId));
        List<EcgRecord> listDetails = details.list();
        return listDetails;
    }

    /**
     * unique() returns null when no row matches and throws greenDAO's DaoException when more than
     * one does, so ecgId is expected to be unique among records.
     */
    public static EcgRecord queryEcgRecord(long ecgId){
        AbstractDao operator =  DbManager.getDaoSession().getEcgRecordDao();
        QueryBuilder<EcgRecord> details = operator.queryBuilder();
        details.where(EcgRecordDao.Properties.EcgId.eq(ecgId));
        EcgRecord record = details.unique();
        return record;
    }

    public static void updateEcgRecord(EcgRecord record){
        EcgRecord lastRecord=queryEcgRecord(Long.valueOf(record.ecgId));
        if(lastRecord!=null){
            Log.d("EcgRecordOp",record.ecgId+" update id "+lastRecord.id+",pos "+record.position);
            // Copying the stored key is what makes update() hit the existing row. When no row has
            // this ecgId, the method does nothing and does not insert.
            record.id = lastRecord.id;
            DbManager.getDaoSession().getEcgRecordDao().update(record);
        }
    }

}
