package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgRecordDao;
import com.obvifen.localdb.model.EcgRecord;

import f.a.a.a_2;
import f.a.a.q.k;

import java.util.List;

/**
 * Helpers for EcgRecord rows, looked up by their ecgId field rather than the row id.
 */
public class EcgRecordOp {

    private static EcgRecord record;

    /**
     * Every match for ecgId is removed in one deleteInTx call.
     */
    public static void deleteByRecordId(long ecgId){
       a_2 operator =  DbManager.getDaoSession().getEcgRecordDao();
       k<EcgRecord> details = operator.queryBuilder();
        details.M(EcgRecordDao.Properties.EcgId.b(ecgId));
        List<EcgRecord> listDetails = details.v();
        operator.deleteInTx(listDetails);
        Log.d("EcgRecordOp", "删除数据 "+ecgId);
    }
    public static void insertEcgRecord(EcgRecord record){
        DbManager.getDaoSession().getEcgRecordDao().insert(record);
    }

    public static List<EcgRecord> queryAll() {
        a_2 operator =  DbManager.getDaoSession().getEcgRecordDao();
        k<EcgRecord> details = operator.queryBuilder();
        List<EcgRecord> listDetails = details.e().n();
        return listDetails;
    }
    public static List<EcgRecord> queryForRecordId(long recordId){
        a_2 operator =  DbManager.getDaoSession().getEcgRecordDao();
        k<EcgRecord> details = operator.queryBuilder();
        details.M(EcgRecordDao.Properties.EcgId.b(recordId));
        List<EcgRecord> listDetails = details.v();
        return listDetails;
    }

    /**
     * A null result is treated by updateEcgRecord as "no stored row".
     */
    public static EcgRecord queryEcgRecord(long ecgId){
        a_2 operator =  DbManager.getDaoSession().getEcgRecordDao();
        k<EcgRecord> details = operator.queryBuilder();
        details.M(EcgRecordDao.Properties.EcgId.b(ecgId));
        EcgRecord record = details.K();
        return record;
    }

    /**
     * Updates by ecgId, not by row id. The stored row's id is copied into record so update hits
     * that row. If no row has this ecgId, nothing is written and no row is created.
     */
    public static void updateEcgRecord(EcgRecord record){
        EcgRecord lastRecord=queryEcgRecord(record.ecgId);
        if(lastRecord!=null){
            Log.d("EcgRecordOp",record.ecgId+" update id "+lastRecord.id+",pos "+record.position);
            record.id = lastRecord.id;
            DbManager.getDaoSession().getEcgRecordDao().update(record);
        }
    }

}
