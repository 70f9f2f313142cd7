/*
 * Maps DBRecord objects to the DBRECORD table: a nullable Long id in _id, three nullable number
 * columns and a NOT NULL upload flag. bindValues writes fields into 1-based slots in Properties
 * order, and readEntity reads them back from the same positions after a cursor offset.
 * updateKeyAfterInsert puts the new row id on the entity. These positions and the createTable
 * column order must change together.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBRECORD". Data packets of a record (ECG_ID) by INIT_OFFSET, with their upload state.
*/
public class DBRecordDao extends AbstractDao<DBRecord, Long> {

    public static final String TABLENAME = "DBRECORD";

    /**
     * Properties of entity DBRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EcgId = new Property(1, Long.class, "ecgId", false, "ECG_ID");
        /**
         * Integer, not int, so an entity may have no packet offset; the column is then NULL.
         */
        public final static Property InitOffset = new Property(2, Integer.class, "initOffset", false, "INIT_OFFSET");
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
        /**
         * The only primitive property, and so the only NOT NULL column.
         */
        public final static Property Uploaded = new Property(4, boolean.class, "uploaded", false, "UPLOADED");
    }

    public DBRecordDao(DaoConfig config) {
        super(config);
    }

    public DBRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBRECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ECG_ID\" INTEGER ," + // 1: ecgId
                "\"INIT_OFFSET\" INTEGER ," + // 2: initOffset
                "\"USER_ID\" INTEGER ," + // 3: userId
                "\"UPLOADED\" INTEGER NOT NULL );"); // 4: uploaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBRECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBRecord entity) {
        // Clears earlier bindings so each null among id, ecgId, initOffset and userId is written
        // as NULL.
        stmt.clearBindings();
        Long id = entity.id;
        // A null id leaves slot 1 unbound, so SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long ecgId = entity.ecgId;
        if (ecgId != null) {
            stmt.bindLong(2, ecgId);
        }
        Integer initOffset = entity.initOffset;
        if (initOffset != null) {
            stmt.bindLong(3, initOffset);
        }
        Long userId = entity.userId;
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
        // The boolean is stored as 1 or 0, because SQLite has no boolean column type.
        stmt.bindLong(5, entity.uploaded ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBRecord readEntity(Cursor cursor, int offset) {
        DBRecord entity = new DBRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBRecord entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.ecgId = cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
        entity.initOffset = cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2);
        entity.userId = cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3);
        // Any nonzero value reads as true, so a stored 1 or 2 both give uploaded = true. The NOT
        // NULL column makes a null check unnecessary.
        entity.uploaded = cursor.getShort(offset + 4) != 0;
    }

    @Override
    protected final Long updateKeyAfterInsert(DBRecord entity, long rowId) {
        // Writes the SQLite row id back; without it the caller's object would keep a null id and
        // hasKey would report it unsaved.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBRecord entity) {
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBRecord entity) {
        // True once the entity has been inserted or read from a row with a non-null _id.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
