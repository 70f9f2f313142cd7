/*
 * Exercises the local greenDAO database through the static *Ope helpers and DbManager's shared
 * session, with each test on a fresh Robolectric application. setUp closes and clears the static
 * session by reflection, so the helpers have to open the database again in the new test's files
 * directory. The tests cover patch binding keyed by MAC, ECG upload positions keyed by ecgId,
 * per-record events and statistics, and the single alarm-setting row. A last test creates the
 * previous schema version with a narrower ECG_EVENT table and expects its rows to survive the
 * upgrade.
 */
package com.obvifen.localdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.EventAlarmOpe;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.localdb.model.EventAlarm;
import com.obvifen.model.EcgRecordEvent;
import com.obvifen.ui.component.BaseApplication;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database as the jobs use it, through the *Ope classes and DbManager's session on
 * Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LocalDbTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test its own application instance, and the helpers that take a
        // context receive this one.
        context = RuntimeEnvironment.getApplication();
        // Each test has a new application and files dir; DbManager's session is a static that
        // would still point at the previous test's database.
        Field session = DbManager.class.getDeclaredField("daoSession");
        // The field is private static, so it is read and written with a null target once made
        // accessible.
        session.setAccessible(true);
        DaoSession open = (DaoSession) session.get(null);
        // Closing the old database first leaves no SQLite handle open on the previous test's file.
        // The null check covers a test that runs before any session has been opened.
        if (open != null) open.getDatabase().close();
        // With the field null, the next helper call cannot reuse the old session and must open a
        // new one.
        session.set(null, null);
    }

    /**
     * Builds an unsaved patch with a fixed device name. Only the MAC and firmware vary between
     * calls, and those are what the binding test compares.
     */
    private static DBFitPatch patch(String mac, String firmware) {
        DBFitPatch patch = new DBFitPatch();
        patch.setDeviceAdress(mac);
        patch.setDeviceName("FitPatch");
        patch.setFirmwareVersion(firmware);
        return patch;
    }

    @Test
    public void bindingKeepsOnePatchPerMacAndIsDeletedOnUnbind() {
        // The test makes two inserts on the same MAC, then a save on a second MAC. It expects the
        // second insert to replace the first, so the MAC acts as the unique key and the later
        // firmware V1.1 wins.
        String mac = "AA:BB:CC:DD:EE:01";
        FitpatchDaoOpe.insertData(context, patch(mac, "V1.0"));
        FitpatchDaoOpe.insertData(context, patch(mac, "V1.1"));
        FitpatchDaoOpe.saveData(context, patch("AA:BB:CC:DD:EE:02", "V2.0"));

        assertEquals(1, FitpatchDaoOpe.queryForMac(context, mac).size());
        assertEquals("V1.1", FitpatchDaoOpe.queryByMac(mac).getFirmwareVersion());
        // An empty MAC matches no row and yields null rather than throwing.
        assertNull(FitpatchDaoOpe.queryByMac(""));

        // updateData gets a new object carrying only the MAC and a null id. The row found by that
        // MAC takes its firmware, and the total stays at two rows, one per MAC.
        DBFitPatch update = patch(mac, "V1.2");
        FitpatchDaoOpe.updateData(update);
        assertEquals("V1.2", FitpatchDaoOpe.queryByMac(mac).getFirmwareVersion());
        assertEquals(2, FitpatchDaoOpe.queryAll(context).size());

        // Deleting the list returned for one MAC removes only that patch, and the other MAC's row
        // must survive.
        FitpatchDaoOpe.deleteData(context, FitpatchDaoOpe.queryForMac(context, mac));
        assertNull(FitpatchDaoOpe.queryByMac(mac));
        assertNotNull(FitpatchDaoOpe.queryByMac("AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void uploadPositionIsUpdatedByEcgIdAndDroppedWhenDone() {
        // This is the first row for ecgId 1001, at position 0 and not closed.
        EcgRecord record = new EcgRecord(null, "1001", 0, false, 5L);
        EcgRecordOp.insertEcgRecord(record);

        // The update has a null id, so it can only be matched through its ecgId. Afterwards the
        // stored row reads position 4096 and closed.
        EcgRecord next = new EcgRecord(null, "1001", 4096, true, 5L);
        EcgRecordOp.updateEcgRecord(next);
        // no stored row for this ecgId: nothing is written
        EcgRecordOp.updateEcgRecord(new EcgRecord(null, "2002", 10, false, 6L));

        // The query takes the ecgId as an int while the record holds it as text, so 1001 has to
        // find the row saved as "1001".
        EcgRecord stored = EcgRecordOp.queryEcgRecord(1001);
        assertEquals(4096, stored.position);
        assertTrue(stored.isClose);
        // A total of one row confirms that the update for 2002, which had no matching row,
        // inserted nothing.
        assertEquals(1, EcgRecordOp.queryAll().size());

        EcgRecordOp.deleteByRecordId(1001);
        assertNull(EcgRecordOp.queryEcgRecord(1001));
    }

    /**
     * Each event ends 100 after it begins, so events differ only in type and start offset. The
     * edit flag is 0 for all of them.
     */
    private static EcgRecordEvent event(int type, int initoffset) {
        EcgRecordEvent event = new EcgRecordEvent();
        event.setEventtype((short) type);
        event.setInitoffset(initoffset);
        event.setTermoffset(initoffset + 100);
        event.setEditflag((short) 0);
        return event;
    }

    @Test
    public void reportEventsReplaceTheRecordsEventsAndStatisticsAreKeptPerRecord() {
        // Record 7 first gets one event, then a list of three. The test expects the second call to
        // replace the first, leaving three, while record 8's event stays separate.
        EcgEventOpe.insertEventList(Arrays.asList(event(1, 500)), 7);
        EcgEventOpe.insertEventList(Arrays.asList(event(3, 900), event(40, 100), event(2, 300)), 7);
        EcgEventOpe.insertEventList(Arrays.asList(event(5, 50)), 8);

        List<EcgEvent> events = EcgEventOpe.queryEvents(7);
        assertEquals(3, events.size());
        // Events are expected in start-offset order, so type 40 at 100 comes before 300 and 900.
        assertEquals(100, events.get(0).getInitoffset().intValue());
        // Of types 3, 40 and 2, the physiological query returns only 2 and 3, ordered by start
        // offset (300, then 900). Type 40 is left out.
        List<EcgEvent> physiological = EcgEventOpe.queryPhysiologicalEvents(7);
        assertEquals(2, physiological.size());
        assertEquals(2, physiological.get(0).getEventtype().intValue());
        assertEquals(3, physiological.get(1).getEventtype().intValue());

        DBStatisticTotal total = new DBStatisticTotal();
        total.setRecordId(7);
        total.setUserId(11L);
        total.setReportContent("窦性心律");
        // A statistics row for record 7 and user 11.
        StatisticTotalOpe.insertData(total);
        // The test updates the row it read back instead of inserting a second one. That keeps one
        // row for the record, holding both the report text and the abnormal text.
        DBStatisticTotal again = StatisticTotalOpe.queryForRecordId(7).get(0);
        again.setAbnormal("房颤");
        StatisticTotalOpe.updateData(again);

        List<DBStatisticTotal> totals = StatisticTotalOpe.queryForRecordId(7);
        assertEquals(1, totals.size());
        assertEquals("窦性心律", totals.get(0).getReportContent());
        assertEquals("房颤", totals.get(0).getAbnormal());
        // Deleting by record id 7 also empties the query by user 11, since that user had only this
        // row.
        StatisticTotalOpe.deleteByRecordId(7);
        assertTrue(StatisticTotalOpe.queryForUserId(11L).isEmpty());
    }

    @Test
    public void alarmSettingIsOneRowThatTheSoundCheckReads() {
        // Initialising creates the default row. In it asys is off, so the sound check for index 0
        // is false.
        EventAlarmOpe.initEventAlarmDB();
        assertFalse(EventAlarmOpe.queryEventAlarm().asys);
        assertFalse(EventAlarmOpe.isSoundOpen(0));

        EventAlarm alarm = new EventAlarm();
        // cpt is set off explicitly. asys and tac are both on, so index 0 reads true whichever
        // alarm list is in use.
        alarm.cpt = false;
        // index 0 is asys in the full alarm list and tac in the reduced one
        alarm.asys = true;
        alarm.tac = true;
        // Inserting again must not add a second row. The count stays at one, so the insert
        // replaces the stored setting.
        EventAlarmOpe.insertEventAlarm(alarm);

        assertEquals(1, DbManager.getDaoSession().getEventAlarmDao().count());
        assertTrue(EventAlarmOpe.isSoundOpen(0));
        // With this setting the sound check for index 1 is expected to be false.
        assertFalse(EventAlarmOpe.isSoundOpen(1));
    }

    @Test
    public void upgradeKeepsTheRowsOfEveryTable() {
        // a database of schema version 2 whose ECG_EVENT table lacks the later columns
        context.deleteDatabase(RecordDaoOpe.DB_NAME);
        // A plain SQLiteOpenHelper one version below DaoMaster's creates the file as an older
        // install would have. DbManager then meets an upgrade rather than a fresh create.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, RecordDaoOpe.DB_NAME, null, DaoMaster.SCHEMA_VERSION - 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // All current tables are created first. ECG_EVENT is then replaced by a narrower
                // table with only the six columns shown.
                DaoMaster.createAllTables(new StandardDatabase(db), false);
                db.execSQL("DROP TABLE \"ECG_EVENT\"");
                db.execSQL("CREATE TABLE \"ECG_EVENT\" (\"_id\" INTEGER PRIMARY KEY, \"RECORDID\" INTEGER NOT NULL,"
                        + " \"EVENTTYPE\" INTEGER, \"INITOFFSET\" INTEGER, \"TERMOFFSET\" INTEGER, \"EDITFLAG\" INTEGER)");
            }

            // Left empty because this helper only ever creates the file at its own version.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening for write runs onCreate on the file just deleted.
        SQLiteDatabase db = old.getWritableDatabase();
        // One event for record 42 (type 6, offsets 1200 to 1300) and one patch row are written
        // through the old schema.
        db.execSQL("INSERT INTO \"ECG_EVENT\" (\"RECORDID\", \"EVENTTYPE\", \"INITOFFSET\", \"TERMOFFSET\", \"EDITFLAG\") VALUES (?, ?, ?, ?, ?)",
                new Object[]{42, 6, 1200, 1300, 0});
        db.execSQL("INSERT INTO \"DBFIT_PATCH\" (\"DEVICE_ADRESS\", \"ECG_PACESTATE\", \"ECG_RESOLUTION\", \"ECG_SAMPE_RATE\", \"LED_SWITCH\", \"USED_TIME\") VALUES (?, 0, 0, 0, 0, 0)",
                new Object[]{"AA:BB:CC:DD:EE:03"});
        // Closing releases the file before DbManager opens the same name at the current version.
        old.close();

        // DbManager opens it through MyOpenHelper at the current version
        List<EcgEvent> events = EcgEventOpe.queryEvents(42);
        // Both rows must come through the upgrade with their values intact.
        assertEquals(1, events.size());
        assertEquals(6, events.get(0).getEventtype().intValue());
        assertEquals(1200, events.get(0).getInitoffset().intValue());
        assertNotNull(FitpatchDaoOpe.queryByMac("AA:BB:CC:DD:EE:03"));

        // A fresh insert for record 43 after the upgrade has to read back, which shows the
        // upgraded table accepts writes from the current model.
        EcgEventOpe.insertEventList(new ArrayList<>(Arrays.asList(event(9, 10))), 43);
        assertEquals(1, EcgEventOpe.queryEvents(43).size());
    }
}
