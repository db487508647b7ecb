/*
 * Reads a prebuilt SQLite catalogue of vehicle remote keys and turns its rows into model objects
 * for the app: picker lists of brands, regions, models and years, key lookups by vehicle id, a
 * filtered full search, programming summaries, and lookups in a Beta table and a News table.
 * Callers get the shared helper from getInstance. Its constructor opens the database and caches
 * the Irke column positions that every Irke row mapping relies on. Each query method fetches a
 * readable handle into the shared database field, walks a cursor, closes it and usually closes the
 * handle, so the methods can be called in any order.
 */
package it.bradavel.mysilcaremote.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Joiner;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.model.BetaKeyModel;
import it.bradavel.mysilcaremote.model.KdFileModel;
import it.bradavel.mysilcaremote.model.KeyAllDataModel;
import it.bradavel.mysilcaremote.model.KeyModel;
import it.bradavel.mysilcaremote.model.NewsModel;
import it.bradavel.mysilcaremote.model.QueryFullSearchModel;
import it.bradavel.mysilcaremote.model.RadiocomandoIlco;
import it.bradavel.mysilcaremote.model.RadiocomandoBradavel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no schema of its own because onCreate and onUpgrade are empty, so the Irke, Beta and News
 * tables must already be in the database file named by Constants.DATABASE_NAME.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    //TABLE AUTO
    private final String COLUMN_AUTO_IRKE_VEHICLE = "IRKE_VEHICLE";
    private final String COLUMN_AUTO_IRKE_CUSTOM1 = "CUSTOM1";
    private final String COLUMN_AUTO_IRKE_FCC = "FCC";
    private final String COLUMN_AUTO_IRKE_PARTNUMBER = "PARTNUMBER";
    private final String COLUMN_AUTO_IRKE_NUM_BUTTON = "NUM_BUTTON";
    private final String COLUMN_AUTO_IRKE_RW4 = "RW4_ID";
    private final String COLUMN_AUTO_IRKE_FREQUENCY = "FREQUENCY";
    /**
     * Full search filters on NMB_FREQUENCY and the frequency picker lists it, while result rows
     * show FREQUENCY. The two columns are read separately.
     */
    private final String COLUMN_AUTO_IRKE_NMB_FREQUENCY = "NMB_FREQUENCY";
    private final String COLUMN_AUTO_IRKE_MODULATION = "MODULATION";
    private final String COLUMN_AUTO_IRKE_FLIP_KEY = "FLIP_KEY";
    /**
     * Names the same column as COLUMN_AUTO_IRKE_VEHICLE. It serves as the GROUP BY key in the
     * catalogue query.
     */
    private final String COLUMN_AUTO_IRKE_ID = "IRKE_VEHICLE";
    private static final String TABLE_IRKE = "Irke";
    /**
     * Start and end years are read with getString and bound as string arguments everywhere. Labels
     * join them as start - end.
     */
    private static final String COLUMN_AUTO_START_YEAR = "START_YEAR";
    private static final String COLUMN_AUTO_END_YEAR = "END_YEAR";
    private static final String COLUMN_AUTO_BRAND = "DSC_MARCA_VEICOLO";
    private static final String COLUMN_AUTO_MODEL = "DSC_MOD_VEICOLO";
    private static final String COLUMN_AUTO_REGION = "REGION_NAME";

    //TABLE NEWS
    private final String COLUMN_NEWS_DATE = "date";
    private final String COLUMN_NEWS_TITLE = "title";
    private final String COLUMN_NEWS_TEXT = "text";
    /**
     * News rows are read by position, and columns 0, 1 and 2 go to NewsModel in that order.
     */
    private static final String TABLE_NEWS = "News";

    /**
     * Full search filters on CH_KEY instead of FLIP_KEY when the Bluetooth type is not selected.
     */
    private final String COLUMN_AUTO_IRKE_CH_KEY = "CH_KEY";
    /**
     * Every SQL filter on ID_FASE casts it to INTEGER. In full search and the model picker, rows
     * with 3 or 4 pass, and 6 passes only when unofficial models are requested.
     */
    private final String COLUMN_AUTO_ID_FASE = "ID_FASE";

    //MINI_KD
    private final String COLUMN_MINI_KD_FILENAME = "MINI_KD_FILENAME";
    /**
     * getKdFile and the OTG history read MINI_KD_FILENAME, while the other key lists read
     * KD_FILENAME.
     */
    private final String COLUMN_MINI_KD_FILE_SOURCE = "MINI_KD_FILE_SOURCE";

    //TABLE BETA
    private static final String TABLE_BETA = "Beta";
    private final static String COLUMN_BETA_BRADAVEL_SYS_NAME = "BRADAVEL_SYS_NAME";
    private final static String COLUMN_BETA_BRAND = "BRAND";
    private final static String COLUMN_BETA_KD_PART_NO = "KD_PART_NO";
    private final static String COLUMN_BETA_PCB_TYPE = "PCB_TYPE";
    private final static String COLUMN_BETA_FREQUENCY = "FREQUENCY";
    private final static String COLUMN_BETA_FCCID = "FCCID";
    private final static String COLUMN_BETA_KD_NO = "KD_NO";
    private final static String COLUMN_BETA_DESCRIPTION = "DESCRIPTION";
    private final static String COLUMN_BETA_IMAGE = "BRADAVEL_IMG";
    private final static String COLUMN_BETA_FILENAME = "FILENAME";
    /**
     * INDEX is an SQL keyword, so the queries write it literally in double quotes as an identifier
     * instead of using this constant.
     */
    private final static String COLUMN_BETA_INDEX = "INDEX";

    /**
     * Application context passed in through getInstance. deleteDb uses it to delete the file, and
     * the history methods use it to reach LogsStatsHelper.
     */
    private Context mContext;

    private String TAG = this.getClass().getSimpleName();
    /**
     * Built lazily by getInstance and held statically. deleteDb does not clear it.
     */
    private static DatabaseHelper sInstance;
    /**
     * Maps each Irke column name to its position in a SELECT * over Irke, built once in the
     * constructor. Every lookup through it in this class is on such a cursor. A name absent from
     * the table yields null, which throws NullPointerException when unboxed to the int index.
     */
    private HashMap<String, Integer> mapNameColumnId;
    /**
     * Shared handle reassigned by every query method. Methods that close it at the end rely on
     * getReadableDatabase reopening it on the next call.
     */
    public SQLiteDatabase database;

    /**
     * Synchronized so that concurrent first calls build a single instance. Later calls return that
     * instance whatever context they pass.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Empty, so a freshly created database file gets no tables. The constructor's column-map query
     * then throws because Irke is missing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Empty, so raising DATABASE_VERSION runs no migration, and schema changes must arrive in the
     * database file itself.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * The database is opened here rather than lazily, because initializeMap queries Irke.
     * mapNameColumnId must be ready before any row-mapping method runs.
     */
    public DatabaseHelper(Context context) {

        super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
        this.mContext = context;
        mapNameColumnId = initializeMap();
    }

    /**
     * Looks up Irke in sqlite_master. DISTINCT tbl_name yields at most one row, so any row means
     * the table exists. The handle stays open.
     */
    public boolean isTableExists() {

        database = this.getReadableDatabase();
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + TABLE_IRKE + "'";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Joins WHERE conditions: an empty query comes back unchanged, otherwise AND is appended.
     * Example: "" stays "", and "A = ?" becomes "A = ? AND ", ready for the next condition.
     */
    private String beforeConcat(String query) {

        if (!query.equals(""))
            query = query + " AND ";
        return query;
    }

    /**
     * Only the cursor's column names are used, so LIMIT 1 keeps the probe to one row. The
     * positions match later SELECT * queries on Irke as long as the table's columns keep their
     * order.
     */
    private HashMap<String, Integer> initializeMap() {

        HashMap<String, Integer> map = new HashMap<>();
        database = this.getReadableDatabase();

        String query = "Select * FROM " + TABLE_IRKE + " LIMIT 1";
        Cursor cursor = database.rawQuery(query, null);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            map.put(cursor.getColumnName(i), i);
        }
        cursor.close();

        return map;
    }

    /**
     * Removes the database file by name. This instance, its handle field and its cached column map
     * remain and are not rebuilt.
     */
    public void deleteDb() {

        mContext.deleteDatabase(Constants.DATABASE_NAME);
    }

    /**
     * Folds PROGRAM_REMOTES over every row of the vehicle, ignoring case. A value is returned only
     * when all rows agree; an empty string counts as NO. Values outside the four known ones count
     * toward none, so any mix gives MAYBE. Example: rows YES, YES, MANUAL give yes=2, manual=1,
     * count=3, so the result is MAYBE. With no rows the count is 0, the first test passes, and YES
     * is returned. A NULL value throws on toUpperCase.
     */
    public String getAdRadiocomandoProgrammable(int keyId) {

        database = this.getReadableDatabase();
        String query = "Select PROGRAM_REMOTES FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + keyId + "'";

        Cursor cursor = database.rawQuery(query, null);
        int yes = 0;
        int no = 0;
        int manual = 0;
        int automatic = 0;
        if (cursor != null && cursor.moveToFirst()) {

            do {
                if (cursor.getString(0).toUpperCase().equals("YES"))
                    yes++;
                else if (cursor.getString(0).toUpperCase().equals("MANUAL"))
                    manual++;
                else if (cursor.getString(0).toUpperCase().equals("AUTOMATIC"))
                    automatic++;
                else if (cursor.getString(0).toUpperCase().equals("NO") || cursor.getString(0).toUpperCase().equals(""))
                    no++;

            } while (cursor.moveToNext());

        }
        // Taken before close so the tests below compare each counter with the number of rows
        // walked above.
        int count = cursor.getCount();
        cursor.close();
        // At most one counter can reach a nonzero count, so the order of these tests only matters
        // with zero rows, where YES is chosen first.
        if (yes >= count) {
            return "YES";
        } else if (manual >= count) {
            return "MANUAL";
        } else if (automatic >= count) {
            return "AUTOMATIC";
        } else if (no >= count) {
            return "NO";
        } else {
            return "MAYBE";
        }
    }

    /**
     * Classifies PROGRAM_TRANSPONDER over all rows of the vehicle, ignoring case. YES or 1 counts
     * as yes, and anything else, including an empty string, counts as no. Example: rows 1 and yes
     * give yes=2, no=0 and return YES, while rows YES and NO return MAYBE. Unlike the remote
     * check, zero rows return MAYBE. A NULL value throws on toUpperCase.
     */
    public String getAdTransponderProgrammable(int keyId) {

        database = this.getReadableDatabase();
        String query = "Select PROGRAM_TRANSPONDER FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + keyId + "'";

        Cursor cursor = database.rawQuery(query, null);

        int yes = 0;
        int no = 0;

        if (cursor != null && cursor.moveToFirst()) {

            do {
                if (cursor.getString(0).toUpperCase().equals("YES") || cursor.getString(0).toUpperCase().equals("1"))
                    yes++;
                else
                    no++;


            } while (cursor.moveToNext());

        }
        cursor.close();

        if (yes != 0 && no == 0) {
            return "YES";
        } else if (yes == 0 && no != 0) {
            return "NO";
        } else {
            return "MAYBE";
        }
    }

    /**
     * Builds KeyModels for the vehicle ids from LogsStatsHelper in the map's insertion order,
     * skipping ids that have no Irke row. Only the first row of each vehicle is used, and the map
     * value is passed unchanged as the last KeyModel argument.
     */
    public ArrayList<KeyModel> getHistoryReplacementKeys() {

        ArrayList<KeyModel> keys = new ArrayList<>();

        LogsStatsHelper helper = LogsStatsHelper.getInstance(mContext);
        LinkedHashMap<Integer, Integer> map = helper.getListOfKeysDuplicated();
        database = this.getReadableDatabase();

        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            // Runs one query per id, all on the same handle, which is closed only after the loop.
            String query = "Select * FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + entry.getKey() + "'";
            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The label joins model and years. Example: model M1 with years 2010 and 2015
                // becomes "M1 (2010 - 2015 )", with a space before the closing parenthesis.
                keys.add(new KeyModel(
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)) + " (" + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)) + " - " + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)) + " )",
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                        cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                        cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF")),
                        entry.getValue()
                ));
            }
            cursor.close();
        }
        database.close();
        return keys;
    }

    /**
     * Same mapping as getHistoryReplacementKeys, but over the OTG list from LogsStatsHelper and
     * with MINI_KD_FILENAME in place of KD_FILENAME.
     */
    public ArrayList<KeyModel> getHistoryReplacementKeysOtg() {

        ArrayList<KeyModel> keys = new ArrayList<>();
        LinkedHashMap<Integer, Integer> map = LogsStatsHelper.getInstance(mContext).getListOfKeysDuplicatedOtg();
        database = this.getReadableDatabase();

        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            String query = "Select * FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + entry.getKey() + "'";
            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                keys.add(new KeyModel(
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)) + " (" + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)) + " - " + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)) + " )",
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                        cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get(COLUMN_MINI_KD_FILENAME)),
                        cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF")),
                        entry.getValue()
                ));
            }
            cursor.close();
        }
        database.close();
        return keys;
    }

    /**
     * Returns MINI_KD_FILENAME and MINI_KD_FILE_SOURCE from the vehicle's first row, or null when
     * the vehicle has no row.
     */
    public KdFileModel getKdFile(int keyId) {

        database = this.getReadableDatabase();
        String query = "Select MINI_KD_FILENAME, MINI_KD_FILE_SOURCE FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + keyId + "'";
        KdFileModel kd = null;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            kd = new KdFileModel(
                    cursor.getString(0),
                    cursor.getString(1)
            );
        }
        cursor.close();
        database.close();

        return kd;
    }

    /**
     * Returns FILENAME of the first Beta row whose INDEX matches, or null when none does. The
     * index is written into the SQL as a quoted literal.
     */
    public String getKdFileForBeta(int index) {

        database = this.getReadableDatabase();
        String query = "Select " + COLUMN_BETA_FILENAME + " FROM " + TABLE_BETA + " WHERE \"INDEX\" ='" + index + "'";
        String filename = null;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {

            filename = cursor.getString(0);
        }
        cursor.close();
        database.close();

        return filename;
    }

    /**
     * Builds the full record of one vehicle from its first Irke row and returns null when the
     * vehicle has no row.
     */
    public KeyAllDataModel getKey(int keyId) {

        KeyAllDataModel k = null;
        database = this.getReadableDatabase();
        String query = "Select * FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + keyId + "'";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {

            // Collects button functions from BUTTON_FUNCTION1 to BUTTON_FUNCTION4, skipping empty
            // ones. Example: values 3, empty, 5, empty give [3, 5]. A NULL column throws, because
            // getString returns null before equals is called.
            ArrayList<Integer> buttonsFunction = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                if (!cursor.getString(mapNameColumnId.get("BUTTON_FUNCTION" + i)).equals(""))
                    buttonsFunction.add(cursor.getInt(mapNameColumnId.get("BUTTON_FUNCTION" + i)));
            }

            // Brand setting 0 builds a RadiocomandoBradavel. Any other value builds a
            // RadiocomandoIlco, which also reads the ILCO-specific columns.
            if (App.getInstance().getBrand() == Constants.BRAND_BRADAVEL) {
                // Arguments are positional and must follow the constructor's parameter order. Both
                // variants share their first fifteen values in the same order, up to
                // NUM_BTN_SILCAREMOTEREF_PCB.
                k = new RadiocomandoBradavel(
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                        cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_CUSTOM1)),
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                        buttonsFunction,
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_RW4)),
                        cursor.getString(mapNameColumnId.get("OBPPROC")),
                        cursor.getString(mapNameColumnId.get("PCBTYPE")),
                        cursor.getInt(mapNameColumnId.get("NUM_BTN_SILCAREMOTEREF_PCB")),
                        cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FLIP_KEY)),
                        cursor.getString(mapNameColumnId.get("VEHICLE_NOTE_BASE")),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_CH_KEY)),
                        cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF"))
                );
            } else {
                k = new RadiocomandoIlco(
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                        cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_CUSTOM1)),
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                        buttonsFunction,
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_RW4)),
                        cursor.getString(mapNameColumnId.get("OBPPROC")),
                        cursor.getString(mapNameColumnId.get("PCBTYPE")),
                        cursor.getInt(mapNameColumnId.get("NUM_BTN_SILCAREMOTEREF_PCB")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTE_WTRP")),
                        cursor.getString(mapNameColumnId.get("FLIP_KEY_ILCO")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTE_MOD")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTE_MOD_WTRP")),
                        cursor.getString(mapNameColumnId.get("MODULAR_KEY")),
                        cursor.getString(mapNameColumnId.get("VEHICLE_NOTE_BASE")),
                        cursor.getString(mapNameColumnId.get("SBB_TKO_REMOTE_PROG")),
                        cursor.getString(mapNameColumnId.get("SBB_TKO_TRP_PROG")),
                        cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FLIP_KEY)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_CH_KEY)),
                        cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF"))
                );
            }

        }
        cursor.close();
        database.close();
        return k;
    }

    /**
     * Builds a WHERE clause from the non-empty fields of the search model, binding each value
     * through a placeholder, then lists matching vehicles sorted by brand, model and start year.
     * An empty string means no filter for every field except the years, where x means no filter.
     * Example: brand B1 and start year 2010, with everything else empty or x and unofficial models
     * off, give DSC_MARCA_VEICOLO = ? AND START_YEAR = ? AND the ID_FASE 3-or-4 clause, with args
     * [B1, 2010].
     */
    public ArrayList<KeyModel> getKeyFromFullSearch(QueryFullSearchModel query) {

        ArrayList<KeyModel> keys = new ArrayList<>();
        String queryText = "";
        // values bound to the "?" placeholders, in order
        ArrayList<String> args = new ArrayList<>();

        if (!query.getBrand().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_BRAND + " = ?";
            args.add(query.getBrand());
        }
        if (!query.getModel().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_MODEL + " = ?";
            args.add(query.getModel());
        }
        if (!query.getStartYear().equals("x")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_START_YEAR + " = ?";
            args.add(query.getStartYear());
        }
        if (!query.getEndYear().equals("x")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_END_YEAR + " = ?";
            args.add(query.getEndYear());
        }
        if (!query.getRegion().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_REGION + " = ?";
            args.add(query.getRegion());
        }
        if (!query.getSubmodel().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_CUSTOM1 + " = ?";
            args.add(query.getSubmodel());
        }
        if (!query.getFcc().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_FCC + " = ?";
            args.add(query.getFcc());
        }
        if (!query.getPartnumber().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_PARTNUMBER + " = ?";
            args.add(query.getPartnumber());
        }
        // The number of buttons is bound as text through String.valueOf, like every other
        // argument.
        if (!query.getNumBtn().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_NUM_BUTTON + " = ?";
            args.add(String.valueOf(query.getNumBtn()));
        }
        if (!query.getRw4().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_RW4 + " = ?";
            args.add(query.getRw4());
        }
        if (!query.getFrequency().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_NMB_FREQUENCY + " = ?";
            args.add(query.getFrequency());
        }
        if (!query.getModulation().equals("")) {
            queryText = beforeConcat(queryText);
            queryText = queryText + COLUMN_AUTO_IRKE_MODULATION + " = ?";
            args.add(query.getModulation());
        }
        // The same flip-key value filters FLIP_KEY when the Bluetooth type is selected and CH_KEY
        // otherwise.
        if (App.getInstance().isBluetoothTypeSelected()) {
            if (!query.getFlipKey().equals("")) {
                queryText = beforeConcat(queryText) + COLUMN_AUTO_IRKE_FLIP_KEY + " = ?";
                args.add(query.getFlipKey());
            }
        } else {
            if (!query.getFlipKey().equals("")) {
                queryText = beforeConcat(queryText) + COLUMN_AUTO_IRKE_CH_KEY + " = ?";
                args.add(query.getFlipKey());
            }
        }
        // The ID_FASE clause is appended in every case, so the WHERE clause is never empty even
        // when no field is set.
        boolean unofficial = App.getInstance().useUnofficialModels();
        String unofficialModels = unofficial ? "(CAST(" + COLUMN_AUTO_ID_FASE + " as INTEGER) = 3 OR CAST(" + COLUMN_AUTO_ID_FASE + " as INTEGER) = 4 OR CAST(" + COLUMN_AUTO_ID_FASE + " as INTEGER) = 6 )" : "(CAST(" + COLUMN_AUTO_ID_FASE + " as INTEGER) = 3 OR CAST(" + COLUMN_AUTO_ID_FASE + " as INTEGER) = 4)";
        queryText = beforeConcat(queryText) + unofficialModels;

        database = this.getReadableDatabase();
        // ORDER BY decides which row of a vehicle comes first, and so which row stands for that
        // vehicle in the results.
        queryText = "Select * FROM " + TABLE_IRKE + " WHERE " + queryText + " ORDER BY " + COLUMN_AUTO_BRAND + ", " + COLUMN_AUTO_MODEL + ", " + COLUMN_AUTO_START_YEAR;
        Cursor cursor = database.rawQuery(queryText, args.toArray(new String[0]));
        if (cursor != null && cursor.moveToFirst()) {

            // Vehicle ids already added. Later rows of the same vehicle are skipped, so each
            // vehicle appears at most once.
            ArrayList<Integer> listOfKeys = new ArrayList<>();

            do {
                // 1 marks an unofficial model (ID_FASE 6)
                int newModel = cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_ID_FASE)) == 6 ? 1 : 0;

                if (!listOfKeys.contains(cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)))) {

                    // With the programmable filter, a row is kept only if PCBTYPE is T or NT and
                    // OBPPROC is non-empty and not S-DIAGN. An NT row that has an RW4PLUS_ID also
                    // needs a non-empty TRPCOPY1. Any other PCBTYPE rejects the row.
                    if (query.isOnlyProgrammable()) {
                        //verifico se sono vuoti i campi necessari alla programmazione
                        boolean res;
                        if (cursor.getString(mapNameColumnId.get("PCBTYPE")).equals("T")) {
                            res = !cursor.getString(mapNameColumnId.get("OBPPROC")).equals("") && !cursor.getString(mapNameColumnId.get("OBPPROC")).equals("S-DIAGN");
                        } else if (cursor.getString(mapNameColumnId.get("PCBTYPE")).equals("NT")) {
                            if (cursor.getString(mapNameColumnId.get("RW4PLUS_ID")).equals("")) {
                                res = !cursor.getString(mapNameColumnId.get("OBPPROC")).equals("") && !cursor.getString(mapNameColumnId.get("OBPPROC")).equals("S-DIAGN");
                            } else {
                                res = !cursor.getString(mapNameColumnId.get("TRPCOPY1")).equals("") && !cursor.getString(mapNameColumnId.get("OBPPROC")).equals("") && !cursor.getString(mapNameColumnId.get("OBPPROC")).equals("S-DIAGN");
                            }
                        } else
                            res = false;

                        // The id is recorded only when the row passes, so a later row of the same
                        // vehicle can still qualify when this one did not.
                        if (res) {
                            // Passes -1 and the unofficial flag where the history lists pass the
                            // LogsStatsHelper map value.
                            keys.add(new KeyModel(
                                    cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                                    cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                                    cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)) + " (" + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)) + " - " + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)) + " )",
                                    cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                                    cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                                    cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                                    cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                                    cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                                    cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                                    cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF")),
                                    -1,
                                    newModel
                            ));

                            listOfKeys.add(cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)));
                        }
                    } else {
                        //senza filtro
                        keys.add(new KeyModel(
                                cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                                cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                                cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)) + " (" + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)) + " - " + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)) + " )",
                                cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                                cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                                cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                                cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                                cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                                cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                                cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF")),
                                -1,
                                newModel
                        ));
                        listOfKeys.add(cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)));
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return keys;
    }

    /**
     * Maps the first Beta row whose quoted INDEX matches, or returns null. Columns are read by
     * position, skipping 4 and 14 and reading 13 as an int, so the mapping depends on the Beta
     * table's column order. The three Beta list methods below use the same positions.
     */
    public BetaKeyModel getKeyFromIndex(int index) {

        BetaKeyModel key = null;
        database = this.getReadableDatabase();
        String query = "Select * FROM " + TABLE_BETA + " WHERE \"INDEX\" ='" + index + "'";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            key = new BetaKeyModel(cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(12),
                    cursor.getInt(13),
                    cursor.getString(15)
            );
        }
        cursor.close();
        database.close();
        return key;
    }

    /**
     * Lists at most ten vehicles, newest TIME_AGGIOR first. GROUP BY collapses each vehicle to one
     * row, and SQLite takes the other columns, including the TIME_AGGIOR used for sorting, from
     * one row of that group.
     */
    public ArrayList<KeyModel> getLastReplacementKeys() {

        ArrayList<KeyModel> keys = new ArrayList<>();
        KeyModel k;
        database = this.getReadableDatabase();
        String query = "Select * FROM " + TABLE_IRKE + " GROUP BY IRKE_VEHICLE ORDER BY TIME_AGGIOR DESC LIMIT 10";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                k = new KeyModel(
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_BRAND)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_MODEL)) + " (" + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_START_YEAR)) + " - " + cursor.getString(mapNameColumnId.get(COLUMN_AUTO_END_YEAR)) + " )",
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_REGION)),
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                        cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                        cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF")),
                        -1
                );
                keys.add(k);

            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return keys;
    }

    /**
     * Distinct Irke brands in sorted order, with no ID_FASE filter. Brands whose rows all fall
     * outside the model-picker filter are listed as well.
     */
    public ArrayList<String> getListOfBrands() {

        ArrayList<String> brand = new ArrayList<>();
        database = this.getReadableDatabase();
        String query = "Select DISTINCT " + COLUMN_AUTO_BRAND + " FROM " + TABLE_IRKE + " ORDER BY " + COLUMN_AUTO_BRAND;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                brand.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return brand;
    }

    /**
     * Empty brands are excluded by != ''. NULL brands drop out too, since the comparison is not
     * true for NULL.
     */
    public ArrayList<String> getListOfBrandsForBeta() {

        ArrayList<String> brand = new ArrayList<>();
        database = this.getReadableDatabase();
        String query = "Select DISTINCT " + COLUMN_BETA_BRAND + " FROM " + TABLE_BETA + " WHERE " + COLUMN_BETA_BRAND + " !='' ORDER BY " + COLUMN_BETA_BRAND;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                brand.add(cursor.getString(0));
            } while (cursor.moveToNext());

        }
        cursor.close();
        database.close();
        return brand;
    }

    /**
     * Feeds the frequency filter of full search, which matches on the same NMB_FREQUENCY column.
     */
    public ArrayList<String> getListOfFrequencies() {

        ArrayList<String> frequency = new ArrayList<>();
        database = this.getReadableDatabase();
        String query = "Select DISTINCT " + COLUMN_AUTO_IRKE_NMB_FREQUENCY + " FROM " + TABLE_IRKE + " ORDER BY " + COLUMN_AUTO_IRKE_NMB_FREQUENCY;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                frequency.add(cursor.getString(0));
            } while (cursor.moveToNext());

        }
        cursor.close();
        database.close();
        return frequency;
    }

    /**
     * The model argument is bound in the query, while brand, modelLabel and region are copied into
     * every KeyModel as given. Only the id, frequency, button count and references come from the
     * row. GROUP BY IRKE_VEHICLE yields one entry per vehicle.
     */
    public ArrayList<KeyModel> getListOfKeyFromCatalogue(String brand, String modelLabel, String region, String model, String year_start, String year_end) {

        ArrayList<KeyModel> keys = new ArrayList<>();

        database = this.getReadableDatabase();
        StringBuilder querybuild = new StringBuilder();
        querybuild.append("Select * FROM ").append(TABLE_IRKE)
                .append(" WHERE ").append(COLUMN_AUTO_BRAND).append(" = ? AND ")
                .append(COLUMN_AUTO_MODEL).append(" = ? AND ")
                .append(COLUMN_AUTO_REGION).append(" = ? AND ")
                .append(COLUMN_AUTO_START_YEAR).append(" = ? AND ")
                .append(COLUMN_AUTO_END_YEAR).append(" = ? GROUP BY ");

        String query = querybuild.append(COLUMN_AUTO_IRKE_ID).toString();

        // Arguments follow the placeholder order brand, model, region, start year, end year.
        // String.valueOf turns a null argument into the text null instead of throwing.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(brand), String.valueOf(model),
                String.valueOf(region), String.valueOf(year_start), String.valueOf(year_end)});

        if (cursor != null && cursor.moveToFirst()) {

            do {
                KeyModel k = new KeyModel(
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_VEHICLE)),
                        brand,
                        modelLabel,
                        region,
                        cursor.getString(mapNameColumnId.get(COLUMN_AUTO_IRKE_FREQUENCY)),
                        cursor.getInt(mapNameColumnId.get(COLUMN_AUTO_IRKE_NUM_BUTTON)),
                        cursor.getString(mapNameColumnId.get("BRADAVEL_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("DSC_ILCO_REMOTEREF")),
                        cursor.getString(mapNameColumnId.get("KD_FILENAME")),
                        cursor.getString(mapNameColumnId.get("MINI_KD_SILCAREMOTEREF")),
                        -1
                );
                keys.add(k);

            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return keys;
    }

    /**
     * Returns all Beta rows with exactly this brand, mapped by the same column positions as
     * getKeyFromIndex.
     */
    public ArrayList<BetaKeyModel> getListOfKeysForBeta(String brand) {

        ArrayList<BetaKeyModel> key = new ArrayList<>();

        database = this.getReadableDatabase();
        String query = "Select * FROM " + TABLE_BETA + " WHERE " + COLUMN_BETA_BRAND + " = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(brand)});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                BetaKeyModel k = new BetaKeyModel(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getInt(13),
                        cursor.getString(15)
                );

                key.add(k);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return key;
    }

    /**
     * Case-insensitive substring search over five Beta columns: the query is wrapped as %query%
     * and bound to each LIKE. Example: query 433 becomes %433% and matches a row whose FREQUENCY
     * or DESCRIPTION contains 433. A % or _ in the query acts as a wildcard.
     */
    public ArrayList<BetaKeyModel> getListOfKeysFromBetaSearch(String query) {

        ArrayList<BetaKeyModel> key = new ArrayList<>();

        database = this.getReadableDatabase();
        StringBuilder builderQuery = new StringBuilder();
        builderQuery.append("Select * FROM ").append(TABLE_BETA).append(" WHERE ")
                .append(COLUMN_BETA_BRADAVEL_SYS_NAME).append(" LIKE ? OR ")
                .append(COLUMN_BETA_BRAND).append(" LIKE ? OR ");
        builderQuery.append(COLUMN_BETA_FREQUENCY).append(" LIKE ? OR ");
        builderQuery.append(COLUMN_BETA_FCCID).append(" LIKE ? OR ");
        builderQuery.append(COLUMN_BETA_DESCRIPTION).append(" LIKE ?");
        String pattern = "%" + query + "%";
        // The parameter is reused for the SQL text once the pattern has been built from it.
        query = builderQuery.toString();

        Cursor cursor = database.rawQuery(query, new String[]{pattern, pattern, pattern, pattern, pattern});

        if (cursor != null && cursor.moveToFirst()) {

            do {
                BetaKeyModel k = new BetaKeyModel(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getInt(13),
                        cursor.getString(15)
                );
                key.add(k);

            } while (cursor.moveToNext());

        }
        cursor.close();
        database.close();
        return key;
    }

    /**
     * Exact match on BRADAVEL_IMG; every Beta row sharing the image is returned.
     */
    public ArrayList<BetaKeyModel> getListOfKeysWithSimilarImage(String image) {

        ArrayList<BetaKeyModel> key = new ArrayList<>();

        database = this.getReadableDatabase();

        String query = "Select * FROM " + TABLE_BETA + " WHERE " + COLUMN_BETA_IMAGE + " = ?";

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(image)});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                BetaKeyModel k = new BetaKeyModel(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getInt(13),
                        cursor.getString(15));
                key.add(k);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return key;
    }

    /**
     * Returns picker labels of the form model (start - end) for a brand and region, sorted by
     * model and years. With unofficial set, ID_FASE 6 rows are included and ID_FASE is selected as
     * well, so DISTINCT keeps rows that differ only in ID_FASE.
     */
    public ArrayList<String> getListOfModels(String brand, String region, boolean unofficial) {

        ArrayList<String> model = new ArrayList<>();
        database = this.getReadableDatabase();
        StringBuilder builderQuery = new StringBuilder();
        String query;
        if (unofficial) {
            builderQuery.append("Select DISTINCT ").append(COLUMN_AUTO_MODEL).append(", ").append(COLUMN_AUTO_START_YEAR).append(", ").append(COLUMN_AUTO_END_YEAR).append(", ").append(COLUMN_AUTO_ID_FASE).append(" FROM ").append(TABLE_IRKE).append(" WHERE ");
            builderQuery.append(COLUMN_AUTO_BRAND).append(" = ? AND ");
            builderQuery.append(COLUMN_AUTO_REGION).append(" = ? AND (CAST(");
            builderQuery.append(COLUMN_AUTO_ID_FASE).append(" as INTEGER) = 3 OR CAST(").append(COLUMN_AUTO_ID_FASE).append(" as INTEGER) = 4 OR CAST(").append(COLUMN_AUTO_ID_FASE);
            builderQuery.append(" as INTEGER) = 6 ) ORDER BY ").append(COLUMN_AUTO_MODEL).append(", ").append(COLUMN_AUTO_START_YEAR);
            query = builderQuery.append(", ").append(COLUMN_AUTO_END_YEAR).toString();
        } else {
            builderQuery.append("Select DISTINCT ").append(COLUMN_AUTO_MODEL).append(", ").append(COLUMN_AUTO_START_YEAR).append(", ").append(COLUMN_AUTO_END_YEAR).append(" FROM ").append(TABLE_IRKE).append(" WHERE ");
            builderQuery.append(COLUMN_AUTO_BRAND).append(" = ? AND ");
            builderQuery.append(COLUMN_AUTO_REGION).append(" = ? AND (CAST(");
            builderQuery.append(COLUMN_AUTO_ID_FASE).append(" as INTEGER) = 3 OR CAST(").append(COLUMN_AUTO_ID_FASE);
            builderQuery.append(" as INTEGER) = 4 ) ORDER BY ").append(COLUMN_AUTO_MODEL).append(", ").append(COLUMN_AUTO_START_YEAR);
            query = builderQuery.append(", ").append(COLUMN_AUTO_END_YEAR).toString();
        }

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(brand), String.valueOf(region)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                StringBuilder builder;
                String postFix;
                if (unofficial) {
                    // Example: M1, 2010 and 2015 give M1 (2010 - 2015) in every branch. For
                    // ID_FASE 6 the label_model_unofficial text follows the closing parenthesis
                    // directly, with no space added.
                    if (cursor.getInt(3) == 6) {
                        builder = new StringBuilder();
                        builder.append(cursor.getString(0)).append(" (");
                        builder.append(cursor.getString(1)).append(" - ");
                        builder.append(cursor.getString(2)).append(")");
                        postFix = App.getInstance().getResources().getString(R.string.label_model_unofficial);
                    } else {
                        builder = new StringBuilder();
                        builder.append(cursor.getString(0)).append(" (");
                        builder.append(cursor.getString(1)).append(" - ");
                        builder.append(cursor.getString(2));
                        postFix = ")";
                    }
                } else {
                    builder = new StringBuilder();
                    builder.append(cursor.getString(0)).append(" (");
                    builder.append(cursor.getString(1)).append(" - ");
                    builder.append(cursor.getString(2));
                    postFix = ")";
                }
                model.add(builder.append(postFix).toString());
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return model;
    }

    /**
     * Distinct model names for a brand and region, without years and without the ID_FASE filter,
     * for the full-search form.
     */
    public ArrayList<String> getListOfModelsFullSearch(String brand, String region) {

        ArrayList<String> model = new ArrayList<>();

        database = this.getReadableDatabase();
        String query = "Select DISTINCT " + COLUMN_AUTO_MODEL + " FROM " + TABLE_IRKE + " WHERE " + COLUMN_AUTO_BRAND + " = ? AND " + COLUMN_AUTO_REGION + " = ? ORDER BY " + COLUMN_AUTO_MODEL;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(brand), String.valueOf(region)});
        if (cursor != null && cursor.moveToFirst()) {

            do {
                model.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return model;
    }

    /**
     * Distinct MODULATION values for the full-search modulation filter, which matches on the same
     * column.
     */
    public ArrayList<String> getListOfModulations() {

        ArrayList<String> modulation = new ArrayList<>();
        database = this.getReadableDatabase();
        String query = "Select DISTINCT " + COLUMN_AUTO_IRKE_MODULATION + " FROM " + TABLE_IRKE + " ORDER BY " + COLUMN_AUTO_IRKE_MODULATION;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                modulation.add(cursor.getString(0));

            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return modulation;
    }

    /**
     * Distinct regions of one brand, sorted, also without the ID_FASE filter.
     */
    public ArrayList<String> getListOfRegions(String brand) {

        ArrayList<String> region = new ArrayList<>();
        database = this.getReadableDatabase();
        String query = "Select DISTINCT " + COLUMN_AUTO_REGION + " FROM " + TABLE_IRKE + " WHERE " + COLUMN_AUTO_BRAND + " = ? ORDER BY " + COLUMN_AUTO_REGION;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(brand)});

        if (cursor != null && cursor.moveToFirst()) {

            do {
                region.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return region;
    }

    /**
     * Returns the value of the table's first column for every Irke row with ID_FASE 6, one entry
     * per row, so a value repeats when several rows share it.
     */
    public ArrayList<Integer> getListOfUnofficialKeys() {

        ArrayList<Integer> listOfUnofficial = new ArrayList<>();
        database = this.getReadableDatabase();
        String query = "Select * FROM " + TABLE_IRKE + " WHERE CAST(" + COLUMN_AUTO_ID_FASE + " as INTEGER) = 6";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                listOfUnofficial.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return listOfUnofficial;
    }

    /**
     * Returns distinct start - end pairs as text, such as 2010 - 2015. They are sorted by start
     * year only, so pairs with the same start have no defined order among themselves.
     */
    public ArrayList<String> getListOfYears(String brand, String model, String region) {

        ArrayList<String> year = new ArrayList<>();
        database = this.getReadableDatabase();
        StringBuilder builderQuery = new StringBuilder();
        builderQuery.append("Select DISTINCT ").append(COLUMN_AUTO_START_YEAR).append(", ").append(COLUMN_AUTO_END_YEAR).append(" FROM ").append(TABLE_IRKE)
                .append(" WHERE ").append(COLUMN_AUTO_BRAND).append(" = ? AND ").append(COLUMN_AUTO_MODEL).append(" = ? AND ");

        builderQuery.append(COLUMN_AUTO_REGION).append(" = ?");
        String query = builderQuery.append(" ORDER BY ").append(COLUMN_AUTO_START_YEAR).toString();

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(brand), String.valueOf(model), String.valueOf(region)});

        if (cursor != null && cursor.moveToFirst()) {

            do {
                year.add(cursor.getString(0) + " - " + cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return year;
    }

    /**
     * Reads every News row, newest date first. A SQLiteException, such as one from a missing News
     * table, is swallowed, and whatever was collected before it is returned.
     */
    public ArrayList<NewsModel> getNews() {

        ArrayList<NewsModel> listNews = new ArrayList<>();

        database = this.getReadableDatabase();
        String query = "Select * from " + TABLE_NEWS + " ORDER BY " + COLUMN_NEWS_DATE + " desc";

        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listNews.add(new NewsModel(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2)
                    ));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ignored) {
        }
        database.close();
        return listNews;
    }

    /**
     * Joins the TRPCOPY1 and TRPCOPY2 values of the vehicle's CLONING rows with slashes, dropping
     * MH and empty entries. DISTINCT works on pairs, not single values. Example: rows (A, MH) and
     * (B, A) give A/B/A. No usable value gives an empty string.
     */
    public String getTransponderClonation(int idAuto) {

        ArrayList<String> trp = new ArrayList<>();

        database = this.getReadableDatabase();
        String query = "Select DISTINCT TRPCOPY1, TRPCOPY2 FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + idAuto + "' AND IRKE_DSC_KEYTYPE = 'CLONING'";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {

            do {
                // Each column is tested on its own, so a row adds zero, one or two values. A NULL
                // value throws on equals.
                if (!cursor.getString(0).equals("MH") && !cursor.getString(0).equals(""))
                    trp.add(cursor.getString(0));
                if (!cursor.getString(1).equals("MH") && !cursor.getString(1).equals(""))
                    trp.add(cursor.getString(1));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return Joiner.on("/").join(trp);
    }

    /**
     * Same as getTransponderClonation, but for PROGRAMMING rows over TRPADD1 and TRPADD2, and only
     * empty values are dropped, so MH is kept here.
     */
    public String getTransponderProgrammation(int idAuto) {

        ArrayList<String> trp = new ArrayList<>();

        database = this.getReadableDatabase();
        String query = "Select DISTINCT TRPADD1, TRPADD2 FROM " + TABLE_IRKE + " WHERE IRKE_VEHICLE = '" + idAuto + "' AND IRKE_DSC_KEYTYPE = 'PROGRAMMING'";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (!cursor.getString(0).equals(""))
                    trp.add(cursor.getString(0));
                if (!cursor.getString(1).equals(""))
                    trp.add(cursor.getString(1));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return Joiner.on("/").join(trp);
    }
}
