/*
 * Opens and lays out an SQLCipher-backed local database file, "pi_odata.db", at schema version 2.
 * The constructor records the file's path in a static field. onCreate builds the fixed tables and
 * indexes of a new file, and onUpgrade adds two indexes when an existing file is opened at a
 * higher version. createItemTable, createCountTable and createEanTable repeat the item, count and
 * EAN layouts under a caller-chosen table name. bindOrNull lets bulk inserts bind absent text
 * columns as SQL NULL.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class PiDatabaseHelper extends SQLiteOpenHelper {

    // All Static variables
    public static String databasePath = "";
    // Database Version

    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "pi_odata.db";

    /**
     * Within this class it is assigned only in onUpgrade, so it stays null when no upgrade has
     * run.
     */
    public SQLiteDatabase database;
    public Context mContext;

    public PiDatabaseHelper(Context context) {
        // A null factory selects the default cursor factory. Version 2 is compared with the
        // version stored in the file to decide between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        databasePath = mContext.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Binds value at index, or NULL where the value is missing: bindString rejects null, which
     * would abort a whole bulk insert for one absent column.
     */
    public static void bindOrNull(SQLiteStatement statement, int index, String value) {
        // SQLite parameter indexes start at 1.
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    public final void createItemTable(String tableName, SQLiteDatabase db) {
        // tableName is spliced into the statement text rather than bound, so it must be a valid
        // SQL identifier. IF NOT EXISTS makes a repeat call a no-op, and it never changes the
        // columns of an existing table. ON CONFLICT REPLACE keeps one row per (MATNR, LIFNR):
        // inserting (A, V1) twice leaves only the later row, with a new _id. SQLite treats NULLs
        // as distinct in UNIQUE, so two rows (A, NULL) both stay.
        String CREATE_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "IBLNR text, " +
                "EVENTNO text, " +
                "GJAHR text, " +
                "ZEILI text, " +
                "SRNO text, " +
                "COUNT_TYPE text, " +
                "SITECODE text, " +
                "SLOCCODE text, " +
                "MATNR text, " +
                "MAKTX text COLLATE NOCASE, " +
                "BATCH_FG text," +
                "CHARG text, " +
                "FIX_ID text, " +
                "MENGE text, " +
                "MEINS text, " +
                "ERFMG real," +
                "ERFME text, " +
                "XNULL text, " +
                "BSTAR text, " +
                "SOBKZ text, " +
                "LIFNR text," +
                "REF_IBLNR text, " +
                "REF_ZEILI text, " +
                "WSTI_ENTERDATE text, " +
                "WSTI_ENTERTIME text, " +
                "DATA_ACTION text," +
                "DEFAULT_1 text, " +
                "DEFAULT_2 text, " +
                "DEFAULT_3 text, " +
                "UPDATED text, " +
                "MANUALLY_ADDED text, UNIQUE (MATNR,LIFNR) ON CONFLICT REPLACE" +
                " );";
        db.execSQL(CREATE_ITEM_TABLE);
    }

    public final void createCountTable(String tableName, SQLiteDatabase db) {
        // Same columns as the item layout plus SCANNED, but with no UNIQUE constraint, so repeated
        // MATNR and LIFNR pairs are kept as separate rows.
        String CREATE_COUNT_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "IBLNR text, " +
                "EVENTNO text, " +
                "GJAHR text, " +
                "ZEILI text, " +
                "SRNO text, " +
                "COUNT_TYPE text, " +
                "SITECODE text, " +
                "SLOCCODE text, " +
                "MATNR text, " +
                "MAKTX text COLLATE NOCASE, " +
                "BATCH_FG text," +
                "CHARG text, " +
                "FIX_ID text, " +
                "MENGE text, " +
                "MEINS text, " +
                "ERFMG real," +
                "ERFME text, " +
                "XNULL text, " +
                "BSTAR text, " +
                "SOBKZ text, " +
                "LIFNR text," +
                "REF_IBLNR text, " +
                "REF_ZEILI text, " +
                "WSTI_ENTERDATE text, " +
                "WSTI_ENTERTIME text, " +
                "DATA_ACTION text," +
                "DEFAULT_1 text, " +
                "DEFAULT_2 text, " +
                "DEFAULT_3 text, " +
                "UPDATED text, " +
                "SCANNED text, " +
                "MANUALLY_ADDED text" +
                " );";
        db.execSQL(CREATE_COUNT_TABLE);
    }

    public final void createEanTable(String tableName, SQLiteDatabase db) {
        // One row per EAN11 value. A later insert with the same EAN11 replaces the earlier row
        // even when MATNR differs.
        String CREATE_EAN_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "MATNR text, " +
                "EVENTNO text, " +
                "MEINH text, " +
                "EAN11 text, UNIQUE (EAN11) ON CONFLICT REPLACE" +
                " );";
        db.execSQL(CREATE_EAN_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("db checked ", "bd call oncreate");
        // onCreate runs only for a file with no stored version, so every statement here builds a
        // fresh schema. This statement matches the createItemTable layout, including MAKTX
        // compared case-insensitively for ASCII letters.
        String CREATE_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS table_item (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "IBLNR text, " +
                "EVENTNO text, " +
                "GJAHR text, " +
                "ZEILI text, " +
                "SRNO text, " +
                "COUNT_TYPE text, " +
                "SITECODE text, " +
                "SLOCCODE text, " +
                "MATNR text, " +
                "MAKTX text COLLATE NOCASE, " +
                "BATCH_FG text," +
                "CHARG text, " +
                "FIX_ID text, " +
                "MENGE text, " +
                "MEINS text, " +
                "ERFMG real," +
                "ERFME text, " +
                "XNULL text, " +
                "BSTAR text, " +
                "SOBKZ text, " +
                "LIFNR text," +
                "REF_IBLNR text, " +
                "REF_ZEILI text, " +
                "WSTI_ENTERDATE text, " +
                "WSTI_ENTERTIME text, " +
                "DATA_ACTION text," +
                "DEFAULT_1 text, " +
                "DEFAULT_2 text, " +
                "DEFAULT_3 text, " +
                "UPDATED text, "+
                "MANUALLY_ADDED text, UNIQUE (MATNR,LIFNR) ON CONFLICT REPLACE" +

                " );";
        db.execSQL(CREATE_ITEM_TABLE);

        // Uses the createCountTable layout, with SCANNED and no uniqueness, under a fixed name.
        String CREATE_ITEM_TABLE_NEW = "CREATE TABLE IF NOT EXISTS table_item_new (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "IBLNR text, " +
                "EVENTNO text, " +
                "GJAHR text, " +
                "ZEILI text, " +
                "SRNO text, " +
                "COUNT_TYPE text, " +
                "SITECODE text, " +
                "SLOCCODE text, " +
                "MATNR text, " +
                "MAKTX text COLLATE NOCASE, " +
                "BATCH_FG text," +
                "CHARG text, " +
                "FIX_ID text, " +
                "MENGE text, " +
                "MEINS text, " +
                "ERFMG real," +
                "ERFME text, " +
                "XNULL text, " +
                "BSTAR text, " +
                "SOBKZ text, " +
                "LIFNR text," +
                "REF_IBLNR text, " +
                "REF_ZEILI text, " +
                "WSTI_ENTERDATE text, " +
                "WSTI_ENTERTIME text, " +
                "DATA_ACTION text," +
                "DEFAULT_1 text, " +
                "DEFAULT_2 text, " +
                "DEFAULT_3 text, " +
                "UPDATED text, "+
                "SCANNED text, " +
                "MANUALLY_ADDED text" +
                " );";
        db.execSQL(CREATE_ITEM_TABLE_NEW);

        // ON CONFLICT REPLACE keeps one row per (MATNR, MEINH) pair.
        String CREATE_UOM_TABLE = "CREATE TABLE IF NOT EXISTS table_uom (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "MATNR text, " +
                "EVENTNO text, " +
                "MEINH text, " +
                "MSEHL text, " +
                "UMREZ text, " +
                "UMREN text," +
                "BUOM text, " +
                "MSEH3 text, " +
                "ISOCODE text, " +
                "UNIQUE(MATNR,MEINH) ON CONFLICT REPLACE" +
                " );";
        db.execSQL(CREATE_UOM_TABLE);

        createEanTable("table_ean", db);

        // Indexes must follow their tables. This composite index serves lookups on MATNR alone or
        // on MATNR together with MAKTX.
        String INDEX_ITEM = "CREATE INDEX INDEX_ITEM ON table_item (MATNR,MAKTX);";
        db.execSQL(INDEX_ITEM);

        String INDEX_ITEM_CATEGORY = "CREATE INDEX INDEX_ITEM_CATEGORY ON table_item (DEFAULT_1);";
        db.execSQL(INDEX_ITEM_CATEGORY);

        String INDEX_ITEM_NEW = "CREATE INDEX INDEX_ITEM_NEW ON table_item_new (MATNR,MAKTX);";
        db.execSQL(INDEX_ITEM_NEW);

        String INDEX_EAN = "CREATE INDEX INDEX_EAN ON table_ean (EAN11);";
        db.execSQL(INDEX_EAN);

        String INDEX_EAN_MATNR = "CREATE INDEX INDEX_EAN_MATNR ON table_ean (MATNR);";
        db.execSQL(INDEX_EAN_MATNR);

        // These later tables have only _id as a key, so every insert adds a row.
        String CREATE_EXPORT_TABLE = "CREATE TABLE IF NOT EXISTS table_export (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "CTRL_NO text, " +
                "ADD_NEWFG text, " +
                "SITECODE text, " +
                "SLOCCODE text"+
                " );";
        db.execSQL(CREATE_EXPORT_TABLE);

        String CREATE_TC_TABLE = "CREATE TABLE IF NOT EXISTS table_tc (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "TOTALCOUNT text," +
                "TABLENAME text"+
                " );";
        db.execSQL(CREATE_TC_TABLE);

        String CREATE_CTIME_TABLE = "CREATE TABLE IF NOT EXISTS table_ctime (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "PIEVNTNO text," +
                "FIXID text,"+
                "COUNTTYPE text,"+
                "COUNTSTDT text,"+
                "COUNTSTTM text,"+
                "COUNTENDT text,"+
                "COUNTENTM text,"+
                "UPDATEDFLAG text,"+
                "DEFAULT1 text," +
                "DEFAULT2 text," +
                "DEFAULT3 text"+
                " );";
        db.execSQL(CREATE_CTIME_TABLE);

        String CREATE_FIXTURE_TABLE = "CREATE TABLE IF NOT EXISTS table_fixture (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "PIEVNTNO text,"+
                "FIXID text,"+
                "SERNO text,"+
                "COUNTTYPE text,"+
                "PIUSER text,"+
                "RECOUNTFG text,"+
                "BALCNFG text,"+
                "DEFAULT1 text," +
                "DEFAULT2 text," +
                "DEFAULT3 text"+
                " );";
        db.execSQL(CREATE_FIXTURE_TABLE);

        String CREATE_DETAILS_TABLE = "CREATE TABLE IF NOT EXISTS table_details (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USERID text,"+
                "FIXID text,"+
                "ARTCOUNT text,"+
                "STATUS text"+
                " );";
        db.execSQL(CREATE_DETAILS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("db checked ", "bd call onupgrade");
        database = db;
        // The index step runs only when moving to a higher version. An older file receives here
        // the same two indexes that onCreate builds for a new one.
        if (newVersion > oldVersion) {
            String INDEX_EAN_MATNR = "CREATE INDEX INDEX_EAN_MATNR ON table_ean (MATNR);";
            database.execSQL(INDEX_EAN_MATNR);

            String INDEX_ITEM_CATEGORY = "CREATE INDEX INDEX_ITEM_CATEGORY ON table_item (DEFAULT_1);";
            database.execSQL(INDEX_ITEM_CATEGORY);

            // Writes newVersion into the file's stored version, which the helper compares with
            // DATABASE_VERSION the next time it opens the file.
            database.setVersion(newVersion);
        }
    }
}
