/*
 * Keeps a local SQLite log database with three tables: LOGS holds method and stat entries tagged
 * with a device serial, DEVICES records serials with an email, and UPDATES keeps a history of
 * version strings. Callers share one helper from getInstance. Each method fetches the database
 * again and stores it in mDb, so mDb only holds the handle from the latest call. Stat rows still
 * at RESULT '0' are marked '1' by updateProgramStat*, and getListOfKeysDuplicated* then counts
 * those confirmed rows per PARAMS value. The serial written or filtered on depends on App's
 * Bluetooth selection or on the OTG_DEVICE marker.
 */
package it.bradavel.mysilcaremote.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.model.LogModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public class LogsStatsHelper extends SQLiteOpenHelper {

    private String TAG = getClass().getSimpleName();
    /**
     * Reassigned at the start of every method before it is used, so no method relies on the value
     * left by another.
     */
    private SQLiteDatabase mDb;

    /**
     * Created on the first getInstance call and guarded by that method's lock.
     */
    private static LogsStatsHelper mInstance = null;

    private static final String TABLE_LOGS = "LOGS";
    private static final String TABLE_DEVICES = "DEVICES";
    private static final String TABLE_UPDATES = "UPDATES";

    /**
     * Column order in LOGS is _id at index 0, then these six at indexes 1 to 6; getLogsForSend and
     * the update methods read cursors by these positions.
     */
    private static final String COLUMN_LOGS_DATE = "DATE_TIME";
    private static final String COLUMN_LOGS_METHOD = "METHOD_NAME";
    private static final String COLUMN_LOGS_PARAMS = "PARAMS";
    private static final String COLUMN_LOGS_RESULT = "RESULT";
    private static final String COLUMN_LOGS_TYPE = "TYPE";
    private static final String COLUMN_LOGS_SERIAL = "SERIAL";

    private static final String COLUMN_DEVICES_SERIAL = "SERIAL";
    private static final String COLUMN_DEVICES_EMAIL  = "EMAIL";

    private static final String COLUMN_UPDATES_DB_VERSION = "DB_VERSION";
    private static final String COLUMN_UPDATES_IMAGES_VERSION = "IMAGES_VERSION";

    /**
     * Every data column is text, so RESULT holds the strings '0' and '1'. The autoincrement _id
     * starts at 1, which lets the update methods use 0 to mean no row was found.
     */
    private static final String TABLE_LOGS_CREATE =
            "CREATE TABLE " + TABLE_LOGS + "(_id integer primary key autoincrement, " +
                    COLUMN_LOGS_DATE + " text," + COLUMN_LOGS_METHOD + " text, " + COLUMN_LOGS_PARAMS + " text, " + COLUMN_LOGS_RESULT + " text, " +
                    COLUMN_LOGS_TYPE + " text, " + COLUMN_LOGS_SERIAL  + " text)";

    private static final String TABLE_DEVICES_CREATE =
            "CREATE TABLE " + TABLE_DEVICES + "(_id integer primary key autoincrement, " +
                    COLUMN_DEVICES_SERIAL + " text," + COLUMN_DEVICES_EMAIL + " text)";

    private static final String TABLE_UPDATES_CREATE =
            "CREATE TABLE " + TABLE_UPDATES + "(_id integer primary key autoincrement, " +
                    COLUMN_UPDATES_DB_VERSION + " text," + COLUMN_UPDATES_IMAGES_VERSION + " text)";

    public LogsStatsHelper(Context context) {
        // Constants.DATABASE_LOGS_VERSION decides when onUpgrade runs instead of onCreate.
        super(context, Constants.DATABASE_LOGS_NAME, null, Constants.DATABASE_LOGS_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper. The context is ignored after
     * the first call, and only its application context is kept.
     */
    public static synchronized LogsStatsHelper getInstance(Context context) {
        if (mInstance == null)
            mInstance = new LogsStatsHelper(context.getApplicationContext());

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so all three tables are created
        // together.
        db.execSQL(TABLE_LOGS_CREATE);
        db.execSQL(TABLE_DEVICES_CREATE);
        db.execSQL(TABLE_UPDATES_CREATE);
    }

    /**
     * No statements are issued here, so raising the version keeps existing tables and rows as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Appends one LOGS row in its own transaction. bindString throws IllegalArgumentException on
     * null, so every getter on the model must return a non-null string.
     */
    public void addLog(LogModel log) {

        mDb = this.getWritableDatabase();

        mDb.beginTransaction();

        String insertQuery = "insert into "+TABLE_LOGS+" ("+ COLUMN_LOGS_DATE + ", " + COLUMN_LOGS_METHOD + ", " +
                COLUMN_LOGS_PARAMS + ", " + COLUMN_LOGS_RESULT + ", " + COLUMN_LOGS_TYPE + ", " + COLUMN_LOGS_SERIAL +
                ") values (?, ?, ?, ?, ?, ?);";

        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertQuery);

        sqLiteStatement.bindString(1, log.getDate());
        sqLiteStatement.bindString(2, log.getMethodName());
        sqLiteStatement.bindString(3, log.getParams());
        sqLiteStatement.bindString(4, log.getResult());
        sqLiteStatement.bindString(5, log.getType());
        // Bluetooth devices are stored by serial number, OTG devices under a fixed marker
        sqLiteStatement.bindString(6, App.getInstance().isBluetoothTypeSelected() ?
                (BleManager.getInstance(App.getContext()).getSerialNumber() != null ? BleManager.getInstance(App.getContext()).getSerialNumber() : "") :
                    "OTG_DEVICE");

        sqLiteStatement.execute();

        // Marks the transaction to commit; endTransaction then writes the row, and without this
        // call it would be rolled back.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Same insert as addLog but always tags the row OTG_DEVICE, whatever App's current selection
     * is. This pairs it with updateProgramStatOtg and getListOfKeysDuplicatedOtg.
     */
    public void addProgramOtgLog(LogModel log) {

        mDb = this.getWritableDatabase();

        mDb.beginTransaction();

        String insertQuery = "insert into "+TABLE_LOGS+" ("+ COLUMN_LOGS_DATE + ", " + COLUMN_LOGS_METHOD + ", " +
                COLUMN_LOGS_PARAMS + ", " + COLUMN_LOGS_RESULT + ", " + COLUMN_LOGS_TYPE + ", " + COLUMN_LOGS_SERIAL +
                ") values (?, ?, ?, ?, ?, ?);";

        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertQuery);

        sqLiteStatement.bindString(1, log.getDate());
        sqLiteStatement.bindString(2, log.getMethodName());
        sqLiteStatement.bindString(3, log.getParams());
        sqLiteStatement.bindString(4, log.getResult());
        sqLiteStatement.bindString(5, log.getType());
        sqLiteStatement.bindString(6, "OTG_DEVICE");

        sqLiteStatement.execute();

        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * The duplicate check looks at the serial only and runs before the transaction. A second call
     * with the same serial and a different email is ignored, so the first email stays.
     */
    public void addDevice(String email, String serial) {

        if (isDeviceAlreadyRegistered(serial))
            return;

        mDb = this.getWritableDatabase();

        mDb.beginTransaction();

        // Email is listed first here, unlike the table order, so bind index 1 is the email and 2
        // is the serial.
        String insertQuery = "insert into "+TABLE_DEVICES+" ("+ COLUMN_DEVICES_EMAIL + ", " + COLUMN_DEVICES_SERIAL +
                " ) values (?, ?);";

        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertQuery);

        sqLiteStatement.bindString(1, email);
        sqLiteStatement.bindString(2, serial);

        sqLiteStatement.execute();

        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Each call adds a new row with IMAGES_VERSION left null, so the table keeps the full history
     * and getLastDbVersion picks the newest entry.
     */
    public void addDbVersion(String version) {
        mDb = this.getWritableDatabase();

        mDb.beginTransaction();

        String insertQuery = "insert into "+TABLE_UPDATES+" ("+ COLUMN_UPDATES_DB_VERSION +
                " ) values (?);";

        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertQuery);

        sqLiteStatement.bindString(1, version);

        sqLiteStatement.execute();

        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Adds a row with DB_VERSION null. In SQLite, NULL != "" is not true, so getLastDbVersion
     * skips these rows.
     */
    public void addImagesVersion(String version) {
        mDb = this.getWritableDatabase();

        mDb.beginTransaction();

        String insertQuery = "insert into "+TABLE_UPDATES+" ("+ COLUMN_UPDATES_IMAGES_VERSION +
                " ) values (?);";

        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertQuery);

        sqLiteStatement.bindString(1, version);

        sqLiteStatement.execute();

        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Marks one pending stat row as confirmed. It looks for TYPE 'stat', PARAMS equal to time,
     * RESULT '0' and the current BLE serial, and picks the row with the highest _id. For example,
     * with pending rows 5 and 9 for the same time, the first call sets row 9 to '1' and the next
     * sets row 5. The serial comes from BleManager even when App has no Bluetooth selection.
     */
    public void updateProgramStat(String time) {

        mDb = this.getWritableDatabase();

        String query = "SELECT * FROM " + TABLE_LOGS + " WHERE " + COLUMN_LOGS_TYPE + " = 'stat'" +
                " AND " + COLUMN_LOGS_PARAMS + " = ? AND " + COLUMN_LOGS_RESULT + " = '0' AND "+ COLUMN_LOGS_SERIAL +
                " = ? ORDER BY _id DESC LIMIT 1";

        // A null serial becomes "", the same value addLog stores when the serial is null, so such
        // rows still match.
        Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(time),
                Objects.toString(BleManager.getInstance(App.getContext()).getSerialNumber(), "")});

        int id = 0;

        if (cursor.moveToFirst()) {
            // Column 0 of SELECT * is _id.
            id = cursor.getInt(0);
        }

        cursor.close();

        // Zero means the cursor was empty, since autoincrement ids start at 1.
        if (id != 0) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOGS_RESULT, "1");

            mDb.update(TABLE_LOGS, values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * OTG counterpart of updateProgramStat. The serial is fixed in the SQL, so only time is bound.
     */
    public void updateProgramStatOtg(String time) {

        mDb = this.getWritableDatabase();

        String query = "SELECT * FROM " + TABLE_LOGS + " WHERE " + COLUMN_LOGS_TYPE + " = 'stat'" +
                " AND " + COLUMN_LOGS_PARAMS + " = ? AND " + COLUMN_LOGS_RESULT + " = '0' AND "+ COLUMN_LOGS_SERIAL +
                " = 'OTG_DEVICE' ORDER BY _id DESC LIMIT 1";

        Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(time)});

        int id = 0;

        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        cursor.close();

        if (id != 0) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOGS_RESULT, "1");

            mDb.update(TABLE_LOGS, values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Maps each PARAMS value to how many confirmed PROGRAM stat rows exist for it under the
     * current BLE serial. For example, confirmed rows with PARAMS "3", "3" and "7" give {3=2,
     * 7=1}. getInt turns non-numeric text into 0, so such values all share key 0 and the later one
     * overwrites the earlier one.
     */
    public LinkedHashMap<Integer, Integer> getListOfKeysDuplicated() {

        mDb = this.getReadableDatabase();

        LinkedHashMap<Integer, Integer> items = new LinkedHashMap<>();

        StringBuilder query = new StringBuilder("SELECT DISTINCT ");
        query.append(COLUMN_LOGS_PARAMS).append(", count (").append(COLUMN_LOGS_PARAMS);
        query.append(") FROM " + TABLE_LOGS + " WHERE " + COLUMN_LOGS_TYPE + " = '").append("stat").append("' AND " + COLUMN_LOGS_SERIAL + " = ?");
        query.append(" AND ").append(COLUMN_LOGS_METHOD).append(" = '").append("PROGRAM");
        // RESULT has TEXT affinity, so SQLite compares the literal 1 as '1' and matches the rows
        // set by updateProgramStat.
        query.append("' AND ").append(COLUMN_LOGS_RESULT).append(" = 1 GROUP BY ").append(COLUMN_LOGS_PARAMS);
        query.append(" ORDER BY _id DESC");

        Cursor cursor = mDb.rawQuery(query.toString(),
                new String[]{Objects.toString(BleManager.getInstance(App.getContext()).getSerialNumber(), "")});

        if (cursor.moveToFirst()) {

            do {
                // LinkedHashMap keeps the order in which the cursor returned the groups.
                items.put(cursor.getInt(0), cursor.getInt(1));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * OTG counterpart of getListOfKeysDuplicated. Nothing is bound, so null is passed as the
     * selection arguments.
     */
    public LinkedHashMap<Integer, Integer> getListOfKeysDuplicatedOtg() {

        mDb = this.getReadableDatabase();

        LinkedHashMap<Integer, Integer> items = new LinkedHashMap<>();

        String query = "SELECT DISTINCT " + COLUMN_LOGS_PARAMS + ", count (" + COLUMN_LOGS_PARAMS + ") FROM " + TABLE_LOGS +
                " WHERE " + COLUMN_LOGS_TYPE + " = 'stat' AND " + COLUMN_LOGS_SERIAL + " = 'OTG_DEVICE'" +
                " AND " + COLUMN_LOGS_METHOD + " = 'PROGRAM' AND " +
                COLUMN_LOGS_RESULT + " = 1 GROUP BY " + COLUMN_LOGS_PARAMS + " ORDER BY _id DESC";

        Cursor cursor = mDb.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {
                items.put(cursor.getInt(0), cursor.getInt(1));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Returns the DB_VERSION of the newest row where it is set, or "0" when no such row exists.
     * Only the first row of the descending result is read.
     */
    public String getLastDbVersion() {

        mDb = this.getReadableDatabase();

        String query = "select " + COLUMN_UPDATES_DB_VERSION + " from " + TABLE_UPDATES + " where " + COLUMN_UPDATES_DB_VERSION + " != \"\" ORDER BY _id DESC";

        Cursor cursor = mDb.rawQuery(query, null);

        String dbVersion = "0";

        if (cursor.moveToFirst()) {
            dbVersion = cursor.getString(0);
        }

        cursor.close();

        return dbVersion;
    }

    /**
     * Same lookup as getLastDbVersion for IMAGES_VERSION, also falling back to "0".
     */
    public String getLastImagesVersion() {

        mDb = this.getReadableDatabase();

        String query = "select " + COLUMN_UPDATES_IMAGES_VERSION + " from " + TABLE_UPDATES + " where " + COLUMN_UPDATES_IMAGES_VERSION + " != \"\" ORDER BY _id DESC";

        Cursor cursor = mDb.rawQuery(query, null);

        String imagesVersion = "0";

        if (cursor.moveToFirst()) {
            imagesVersion = cursor.getString(0);
        }

        cursor.close();

        return imagesVersion;
    }

    /**
     * Builds models from columns 1–4 (date, method, params, result) for the serial addLog stores
     * now. TYPE and SERIAL are used only as filters and are not copied into the model.
     */
    public ArrayList<LogModel> getLogsForSend(String logType) {

        mDb = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_LOGS + " WHERE " + COLUMN_LOGS_TYPE + " = ? AND " + COLUMN_LOGS_SERIAL + " = ?";

        // The serial choice matches addLog, so the rows read back are those written under the
        // current selection. Rows from addProgramOtgLog come back only when Bluetooth is not
        // selected.
        Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(logType), App.getInstance().isBluetoothTypeSelected() ?
                Objects.toString(BleManager.getInstance(App.getContext()).getSerialNumber(), "") : "OTG_DEVICE"});

        ArrayList<LogModel> logs = new ArrayList<>();

        if (cursor.moveToFirst()) {

            do {
                LogModel log = new LogModel(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), true);

                logs.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return logs;
    }

    /**
     * True when at least one DEVICES row has this serial. String.valueOf turns a null serial into
     * the text "null", which is then looked up like any other value.
     */
    public boolean isDeviceAlreadyRegistered(String serial) {

        mDb = this.getReadableDatabase();

        boolean deviceRegistered = false;

        String query = "select * from " + TABLE_DEVICES + " where " + COLUMN_DEVICES_SERIAL + " = ?";

        Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(serial)});

        if (cursor.moveToFirst()) {
            deviceRegistered = true;
        }

        cursor.close();

        return deviceRegistered;
    }
}
