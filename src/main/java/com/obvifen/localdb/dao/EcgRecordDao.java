/*
 * Maps EcgRecord objects to the ECG_RECORD table through their getters and setters: a nullable
 * Long id in _id, a nullable text ECG_ID and three NOT NULL columns. bindValues fills 1-based
 * slots in Properties order. readEntity either builds a new record with the five-argument
 * constructor or refills an existing one through setters. updateKeyAfterInsert sets the assigned
 * row id. The column order, Properties ordinals, bind slots and cursor offsets must stay aligned.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EcgRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ECG_RECORD". Upload position of each record's data file (ECG_ID).
*/
public class EcgRecordDao extends AbstractDao<EcgRecord, Long> {

    public static final String TABLENAME = "ECG_RECORD";

    /**
     * Properties of entity EcgRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * ecgId is a String here and is stored as TEXT.
         */
        public final static Property EcgId = new Property(1, String.class, "ecgId", false, "ECG_ID");
        public final static Property Position = new Property(2, long.class, "position", false, "POSITION");
        /**
         * The boolean is kept in an INTEGER column: true binds 1 and false binds 0.
         */
        public final static Property IsClose = new Property(3, boolean.class, "isClose", false, "IS_CLOSE");
        public final static Property CreateTime = new Property(4, long.class, "createTime", false, "CREATE_TIME");
    }

    public EcgRecordDao(DaoConfig config) {
        super(config);
    }

    public EcgRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ECG_ID\" TEXT ," + // 1: ecgId
                "\"POSITION\" INTEGER NOT NULL ," + // 2: position
                "\"IS_CLOSE\" INTEGER NOT NULL ," + // 3: isClose
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 4: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgRecord entity) {
        // Clears old bindings so a null id or ecgId is stored as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // No id means a fresh insert, and SQLite chooses the row id.
            stmt.bindLong(1, id);
        }
        String ecgId = entity.getEcgId();
        if (ecgId != null) {
            stmt.bindString(2, ecgId);
        }
        // position and createTime are primitive longs, always bound to match their NOT NULL
        // columns; an unset one writes 0.
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getIsClose() ? 1L: 0L);
        stmt.bindLong(5, entity.getCreateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public EcgRecord readEntity(Cursor cursor, int offset) {
        // Arguments reach the constructor by position as id, ecgId, position, isClose, createTime.
        // Reordering the constructor's parameters would still compile but swap the two long fields
        // position and createTime.
        EcgRecord entity = new EcgRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ecgId
            cursor.getLong(offset + 2), // position
            cursor.getShort(offset + 3) != 0, // isClose
            cursor.getLong(offset + 4) // createTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EcgRecord entity, int offset) {
        // The in-place overload uses setters with the same offsets as the constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEcgId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.getLong(offset + 2));
        // Any nonzero stored value reads as closed, so 1 gives true and 0 gives false.
        entity.setIsClose(cursor.getShort(offset + 3) != 0);
        entity.setCreateTime(cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(EcgRecord entity, long rowId) {
        // Sets the id SQLite assigned, after which hasKey reports the record as stored.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(EcgRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(EcgRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
