/*
 * Maps EcgEvent objects to the ECG_EVENT table: a nullable Long id in _id, a NOT NULL RECORDID and
 * twelve nullable columns for the other fields. Each wrapper-typed field (Short, Integer, Long,
 * Float, String) is bound only when non-null and read back as null when its column is NULL. An
 * absent value therefore survives a round trip instead of turning into 0. The Properties ordinals,
 * createTable column order, bindValues slots (ordinal + 1) and readEntity offsets (offset +
 * ordinal) describe one layout and must change together.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EcgEvent;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ECG_EVENT". Events of a record (RECORDID); MyOpenHelper keeps these rows on an upgrade, as it does every table's.
*/
public class EcgEventDao extends AbstractDao<EcgEvent, Long> {

    public static final String TABLENAME = "ECG_EVENT";

    /**
     * Properties of entity EcgEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Primitive long, so every event row carries a record id and the column is NOT NULL; an
         * unset field writes 0.
         */
        public final static Property Recordid = new Property(1, long.class, "recordid", false, "RECORDID");
        /**
         * Short properties are stored as INTEGER and read back with getShort.
         */
        public final static Property Eventtype = new Property(2, Short.class, "eventtype", false, "EVENTTYPE");
        public final static Property Initoffset = new Property(3, Integer.class, "initoffset", false, "INITOFFSET");
        public final static Property Termoffset = new Property(4, Integer.class, "termoffset", false, "TERMOFFSET");
        public final static Property Editflag = new Property(5, Short.class, "editflag", false, "EDITFLAG");
        public final static Property Avgheartrate = new Property(6, Short.class, "avgheartrate", false, "AVGHEARTRATE");
        public final static Property Channeltype = new Property(7, Short.class, "channeltype", false, "CHANNELTYPE");
        public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
        public final static Property Count = new Property(9, Integer.class, "count", false, "COUNT");
        public final static Property Doctorid = new Property(10, Long.class, "doctorid", false, "DOCTORID");
        public final static Property Reservedbyte = new Property(11, Short.class, "reservedbyte", false, "RESERVEDBYTE");
        /**
         * Float properties go to REAL columns, which hold doubles.
         */
        public final static Property Stslope = new Property(12, Float.class, "stslope", false, "STSLOPE");
        public final static Property Value = new Property(13, Float.class, "value", false, "VALUE");
    }

    public EcgEventDao(DaoConfig config) {
        super(config);
    }

    public EcgEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the call fails when ECG_EVENT already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORDID\" INTEGER NOT NULL ," + // 1: recordid
                "\"EVENTTYPE\" INTEGER ," + // 2: eventtype
                "\"INITOFFSET\" INTEGER ," + // 3: initoffset
                "\"TERMOFFSET\" INTEGER ," + // 4: termoffset
                "\"EDITFLAG\" INTEGER ," + // 5: editflag
                "\"AVGHEARTRATE\" INTEGER ," + // 6: avgheartrate
                "\"CHANNELTYPE\" INTEGER ," + // 7: channeltype
                "\"COMMENT\" TEXT ," + // 8: comment
                "\"COUNT\" INTEGER ," + // 9: count
                "\"DOCTORID\" INTEGER ," + // 10: doctorid
                "\"RESERVEDBYTE\" INTEGER ," + // 11: reservedbyte
                "\"STSLOPE\" REAL ," + // 12: stslope
                "\"VALUE\" REAL );"); // 13: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_EVENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgEvent entity) {
        // Resets all fourteen slots so fields skipped below as null end up NULL instead of keeping
        // values from an earlier bind.
        stmt.clearBindings();
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound unconditionally, because recordid is a primitive and its column is NOT NULL.
        stmt.bindLong(2, entity.recordid);
        Short eventtype = entity.eventtype;
        if (eventtype != null) {
            // A Short widens to long for binding, so an event type of 5 is stored as the integer
            // 5.
            stmt.bindLong(3, eventtype);
        }
        Integer initoffset = entity.initoffset;
        if (initoffset != null) {
            stmt.bindLong(4, initoffset);
        }
        Integer termoffset = entity.termoffset;
        if (termoffset != null) {
            stmt.bindLong(5, termoffset);
        }
        Short editflag = entity.editflag;
        if (editflag != null) {
            stmt.bindLong(6, editflag);
        }
        Short avgheartrate = entity.avgheartrate;
        if (avgheartrate != null) {
            stmt.bindLong(7, avgheartrate);
        }
        Short channeltype = entity.channeltype;
        if (channeltype != null) {
            stmt.bindLong(8, channeltype);
        }
        String comment = entity.comment;
        if (comment != null) {
            stmt.bindString(9, comment);
        }
        Integer count = entity.count;
        if (count != null) {
            stmt.bindLong(10, count);
        }
        Long doctorid = entity.doctorid;
        if (doctorid != null) {
            stmt.bindLong(11, doctorid);
        }
        Short reservedbyte = entity.reservedbyte;
        if (reservedbyte != null) {
            stmt.bindLong(12, reservedbyte);
        }
        Float stslope = entity.stslope;
        if (stslope != null) {
            // The float widens exactly to double: 0.1f is stored as 0.10000000149011612, and
            // getFloat in readEntity narrows it back to exactly 0.1f.
            stmt.bindDouble(13, stslope);
        }
        Float value = entity.value;
        if (value != null) {
            stmt.bindDouble(14, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgEvent entity) {
        // Delegates through StandardDatabaseStatement so SQLiteStatement callers use the same slot
        // mapping.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public EcgEvent readEntity(Cursor cursor, int offset) {
        // Creates a fresh event and fills it through the in-place overload, keeping one copy of
        // the column mapping.
        EcgEvent entity = new EcgEvent();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EcgEvent entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        // No isNull check here: the NOT NULL constraint means a stored row always has a record id.
        entity.recordid = cursor.getLong(offset + 1);
        // Each nullable column is tested with isNull first, because getShort and getInt return
        // primitives and cannot give null.
        entity.eventtype = cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2);
        entity.initoffset = cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3);
        entity.termoffset = cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4);
        entity.editflag = cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5);
        entity.avgheartrate = cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6);
        entity.channeltype = cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7);
        entity.comment = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.count = cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9);
        // The cursor column is offset plus ordinal: doctorid is ordinal 10, so it is read from
        // offset + 10.
        entity.doctorid = cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10);
        entity.reservedbyte = cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11);
        entity.stslope = cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12);
        entity.value = cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13);
    }

    @Override
    protected final Long updateKeyAfterInsert(EcgEvent entity, long rowId) {
        // Copies the assigned row id onto the event so getKey and hasKey see it as saved.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(EcgEvent entity) {
        // Returns null for a null event as well as for one not yet inserted.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(EcgEvent entity) {
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
