/*
 * Maps DBStatisticTotal objects to rows of the DBSTATISTIC_TOTAL SQLite table for greenDAO. Each
 * column's position is fixed by its Property ordinal. createTable, both bindValues overloads and
 * both readEntity methods must keep that same order: ordinal n is cursor column offset+n and
 * statement parameter n+1. Writes go through bindValues and reads through readKey and readEntity.
 * After an insert, updateKeyAfterInsert copies the new row id back into the entity, so an entity
 * saved with a null id gets the id SQLite picked.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBStatisticTotal;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

public class DBStatisticTotalDao extends AbstractDao<DBStatisticTotal, Long> {

    /**
     * Matches the quoted name in createTable and dropTable; renaming one without the others points
     * the DAO at a table that was never created.
     */
    public static final String TABLENAME = "DBSTATISTIC_TOTAL";

    /**
     * Properties of entity DBSTATISTIC_TOTAL.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name, and
         * only Id is flagged as the key. Ordinals 0 to 10 must match the column order in
         * createTable and the offsets read in readEntity. Long.TYPE and Integer.TYPE mark
         * primitive fields whose columns are NOT NULL, while Long.class and String.class fields
         * may hold null.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, Long.TYPE, "recordId", false, "RECORD_ID");
        public final static Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        public final static Property TotalStatistic = new Property(3, String.class, "totalStatistic", false, "TOTAL_STATISTIC");
        public final static Property StartTime = new Property(4, Long.TYPE, "startTime", false, "START_TIME");
        public final static Property TotalTime = new Property(5, Long.TYPE, "totalTime", false, "TOTAL_TIME");
        public final static Property WorkModel = new Property(6, Integer.TYPE, "workModel", false, "WORK_MODEL");
        public final static Property UserSign = new Property(7, String.class, "userSign", false, "USER_SIGN");
        public final static Property IsDoctorReport = new Property(8, Integer.TYPE, "isDoctorReport", false, "IS_DOCTOR_REPORT");
        public final static Property ReportContent = new Property(9, String.class, "reportContent", false, "REPORT_CONTENT");
        public final static Property Abnormal = new Property(10, String.class, "abnormal", false, "ABNORMAL");
    }


    public DBStatisticTotalDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }

    public DBStatisticTotalDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of raising an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so in SQLite it stands for the rowid, and a NULL inserted
        // there gets a fresh id. Columns backed by primitive fields carry NOT NULL; USER_ID and
        // the TEXT columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATISTIC_TOTAL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"USER_ID\" INTEGER," + // 2: userId
                "\"TOTAL_STATISTIC\" TEXT," + // 3: totalStatistic
                "\"START_TIME\" INTEGER NOT NULL ," + // 4: startTime
                "\"TOTAL_TIME\" INTEGER NOT NULL ," + // 5: totalTime
                "\"WORK_MODEL\" INTEGER NOT NULL ," + // 6: workModel
                "\"USER_SIGN\" TEXT," + // 7: userSign
                "\"IS_DOCTOR_REPORT\" INTEGER NOT NULL ," + // 8: isDoctorReport
                "\"REPORT_CONTENT\" TEXT," + // 9: reportContent
                "\"ABNORMAL\" TEXT);"); // 10: abnormal
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error rather than
        // being ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATISTIC_TOTAL\"";
        db.execSQL(sql);
    }

    @Override
    public Long getKey(DBStatisticTotal entity) {
        // Returns null both for a null entity and for an entity not yet inserted, whose getId is
        // null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBStatisticTotal entity) {
        // Unlike getKey this dereferences entity, so the caller must pass a non-null entity.
        return entity.getId() != null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, read at offset itself; with offset 4 it comes
        // from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBStatisticTotal entity) {
        // Nullable fields are bound only when set, so without clearing, a field that is null now
        // would keep a value bound for an earlier entity. Cleared parameters insert as NULL.
        stmt.clearBindings();

        // Parameters are 1-based, one past the property ordinal: id (ordinal 0) binds at 1,
        // abnormal (ordinal 10) at 11. Leaving parameter 1 unbound inserts NULL into _id, so
        // SQLite assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive getters cannot return null, so these are bound every time, matching the NOT
        // NULL columns.
        stmt.bindLong(2, entity.getRecordId());

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }

        String totalStatistic = entity.getTotalStatistic();
        if (totalStatistic != null) {
            stmt.bindString(4, totalStatistic);
        }
        stmt.bindLong(5, entity.getStartTime());
        stmt.bindLong(6, entity.getTotalTime());
        stmt.bindLong(7, entity.getWorkModel());

        String userSign = entity.getUserSign();
        if (userSign != null) {
            stmt.bindString(8, userSign);
        }
        stmt.bindLong(9, entity.getIsDoctorReport());

        String reportContent = entity.getReportContent();
        if (reportContent != null) {
            stmt.bindString(10, reportContent);
        }

        String abnormal = entity.getAbnormal();
        if (abnormal != null) {
            stmt.bindString(11, abnormal);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBStatisticTotal entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(3, userId);
        }

        String totalStatistic = entity.getTotalStatistic();
        if (totalStatistic != null) {
            stmt.bindString(4, totalStatistic);
        }
        stmt.bindLong(5, entity.getStartTime());
        stmt.bindLong(6, entity.getTotalTime());
        stmt.bindLong(7, entity.getWorkModel());

        String userSign = entity.getUserSign();
        if (userSign != null) {
            stmt.bindString(8, userSign);
        }
        stmt.bindLong(9, entity.getIsDoctorReport());

        String reportContent = entity.getReportContent();
        if (reportContent != null) {
            stmt.bindString(10, reportContent);
        }

        String abnormal = entity.getAbnormal();
        if (abnormal != null) {
            stmt.bindString(11, abnormal);
        }
    }


    @Override
    public DBStatisticTotal readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 11 consecutive columns starting at offset. Nullable columns are
        // checked with isNull first, so a NULL id or userId becomes null rather than 0. NOT NULL
        // columns are read directly. With offset 3, id comes from column 3 and abnormal from
        // column 13.
        DBStatisticTotal entity = new DBStatisticTotal( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // recordId
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // totalStatistic
                cursor.getLong(offset + 4), // startTime
                cursor.getLong(offset + 5), // totalTime
                cursor.getInt(offset + 6), // workModel
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userSign
                cursor.getInt(offset + 8), // isDoctorReport
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // reportContent
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // abnormal
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBStatisticTotal entity, int offset) {
        // Refills an existing entity in place, using the same column order as the constructor form
        // and overwriting all 11 fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTotalStatistic(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartTime(cursor.getLong(offset + 4));
        entity.setTotalTime(cursor.getLong(offset + 5));
        entity.setWorkModel(cursor.getInt(offset + 6));
        entity.setUserSign(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIsDoctorReport(cursor.getInt(offset + 8));
        entity.setReportContent(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAbnormal(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(DBStatisticTotal entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it makes hasKey true, so later updates
        // and deletes can find the row. For example, inserting with a null id into an empty table
        // gives rowId 1, and getId then returns 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
