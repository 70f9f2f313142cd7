/*
 * Maps DBFitPatch objects to rows of the DBFIT_PATCH table and back for greenDAO's AbstractDao,
 * keyed by the nullable Long id in the _id column. The createTable column order, the Properties
 * ordinals, the 1-based bind slots in bindValues and the cursor offsets in readEntity all describe
 * one layout. A new column has to go at the same position in all four. After an insert,
 * updateKeyAfterInsert puts the assigned row id back on the entity, and getKey then returns it.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBFitPatch;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBFIT_PATCH". One row per bound patch, looked up by DEVICE_ADRESS.
*/
public class DBFitPatchDao extends AbstractDao<DBFitPatch, Long> {

    /**
     * Matches the quoted name written into createTable and dropTable; if one is changed without
     * the others, they point at different tables.
     */
    public static final String TABLENAME = "DBFIT_PATCH";

    /**
     * Properties of entity DBFitPatch.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is both the column's position in the table and the cursor offset readEntity
         * reads it from. true marks the primary key, and the last argument is the SQL column name
         * used in queries.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceName = new Property(1, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property DeviceAdress = new Property(2, String.class, "deviceAdress", false, "DEVICE_ADRESS");
        public final static Property SerialNumber = new Property(3, String.class, "serialNumber", false, "SERIAL_NUMBER");
        public final static Property Model = new Property(4, String.class, "model", false, "MODEL");
        public final static Property FirmwareVersion = new Property(5, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        /**
         * Byte wrapper, so this column may be NULL; properties 7 to 11 are primitives and their
         * columns are NOT NULL.
         */
        public final static Property EcgFilterStrength = new Property(6, Byte.class, "ecgFilterStrength", false, "ECG_FILTER_STRENGTH");
        public final static Property EcgPACEState = new Property(7, int.class, "ecgPACEState", false, "ECG_PACESTATE");
        public final static Property EcgResolution = new Property(8, int.class, "ecgResolution", false, "ECG_RESOLUTION");
        public final static Property EcgSampeRate = new Property(9, int.class, "ecgSampeRate", false, "ECG_SAMPE_RATE");
        public final static Property LedSwitch = new Property(10, int.class, "ledSwitch", false, "LED_SWITCH");
        public final static Property UsedTime = new Property(11, long.class, "usedTime", false, "USED_TIME");
    }

    public DBFitPatchDao(DaoConfig config) {
        super(config);
    }

    public DBFitPatchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "DBFIT_PATCH" and
        // does nothing when the table exists; with false it fails on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBFIT_PATCH\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEVICE_NAME\" TEXT ," + // 1: deviceName
                "\"DEVICE_ADRESS\" TEXT ," + // 2: deviceAdress
                "\"SERIAL_NUMBER\" TEXT ," + // 3: serialNumber
                "\"MODEL\" TEXT ," + // 4: model
                "\"FIRMWARE_VERSION\" TEXT ," + // 5: firmwareVersion
                "\"ECG_FILTER_STRENGTH\" INTEGER ," + // 6: ecgFilterStrength
                "\"ECG_PACESTATE\" INTEGER NOT NULL ," + // 7: ecgPACEState
                "\"ECG_RESOLUTION\" INTEGER NOT NULL ," + // 8: ecgResolution
                "\"ECG_SAMPE_RATE\" INTEGER NOT NULL ," + // 9: ecgSampeRate
                "\"LED_SWITCH\" INTEGER NOT NULL ," + // 10: ledSwitch
                "\"USED_TIME\" INTEGER NOT NULL );"); // 11: usedTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBFIT_PATCH\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBFitPatch entity) {
        // Slots skipped below for null fields stay cleared and so store NULL, not a value left by
        // an earlier bind on the same statement.
        stmt.clearBindings();
        Long id = entity.id;
        // An unsaved entity has a null id; leaving slot 1 unbound lets SQLite pick a new row id
        // for the INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String deviceName = entity.deviceName;
        if (deviceName != null) {
            stmt.bindString(2, deviceName);
        }
        // The bind slot is the property ordinal plus one: deviceAdress is ordinal 2, so it goes to
        // slot 3.
        String deviceAdress = entity.deviceAdress;
        if (deviceAdress != null) {
            stmt.bindString(3, deviceAdress);
        }
        String serialNumber = entity.serialNumber;
        if (serialNumber != null) {
            stmt.bindString(4, serialNumber);
        }
        String model = entity.model;
        if (model != null) {
            stmt.bindString(5, model);
        }
        String firmwareVersion = entity.firmwareVersion;
        if (firmwareVersion != null) {
            stmt.bindString(6, firmwareVersion);
        }
        Byte ecgFilterStrength = entity.ecgFilterStrength;
        if (ecgFilterStrength != null) {
            // The Byte widens to long, so a filter strength of -3 is stored as -3 and every value
            // written here lies within -128..127.
            stmt.bindLong(7, ecgFilterStrength);
        }
        // Primitive fields are always bound, matching their NOT NULL columns; a freshly
        // constructed entity writes 0 for any it never set.
        stmt.bindLong(8, entity.ecgPACEState);
        stmt.bindLong(9, entity.ecgResolution);
        stmt.bindLong(10, entity.ecgSampeRate);
        stmt.bindLong(11, entity.ledSwitch);
        stmt.bindLong(12, entity.usedTime);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBFitPatch entity) {
        // Wraps the platform statement so both statement types share the binding code above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBFitPatch readEntity(Cursor cursor, int offset) {
        // Builds an empty entity and fills it through the in-place overload, so both read paths
        // share one column mapping.
        DBFitPatch entity = new DBFitPatch();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBFitPatch entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.deviceName = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.deviceAdress = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.serialNumber = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.model = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.firmwareVersion = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        // Read as a short and cast back to byte, so a stored -3 comes back as -3; a stored 200
        // would come back as -56.
        entity.ecgFilterStrength = cursor.isNull(offset + 6) ? null : (byte) cursor.getShort(offset + 6);
        entity.ecgPACEState = cursor.getInt(offset + 7);
        entity.ecgResolution = cursor.getInt(offset + 8);
        entity.ecgSampeRate = cursor.getInt(offset + 9);
        entity.ledSwitch = cursor.getInt(offset + 10);
        entity.usedTime = cursor.getLong(offset + 11);
    }

    @Override
    protected final Long updateKeyAfterInsert(DBFitPatch entity, long rowId) {
        // Stores the row id SQLite assigned, so hasKey turns true and getKey returns this id.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBFitPatch entity) {
        // A null entity and an unsaved one both give a null key.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBFitPatch entity) {
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
