/*
 * Exposes the encrypted table_ctime through the Android content provider interface. The static
 * uriMatcher sorts each URI into one of three cases: the whole table, a single row whose numeric
 * _id is the last path segment, or the customquery path. Each operation turns that code into a
 * table name and a where clause, then calls the SQLCipher database that dbHelper opens with
 * passphrase. onCreate must run first because it builds dbHelper, and every other method opens the
 * database on each call. bulkInsert writes many rows in one transaction through one compiled
 * statement, and it is the only method that notifies observers.
 */
package com.vallelia.pi2odata.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;
import net.sqlcipher.database.SQLiteStatement;

import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;

public class BulkInsertTestProvider_CTIME extends ContentProvider {

    /**
     * Shared by every method. A URI matching none of the patterns yields NO_MATCH; getType,
     * insert, update, delete and query then throw, while bulkInsert falls to its empty default.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Maps each exposed column to itself. query installs it only for whole-table reads with a null
     * projection, so that case selects exactly these columns.
     */
    public static HashMap<String, String> projectionMap;
    /**
     * Assigned in onCreate and dereferenced by every other method, so none of them can run before
     * it.
     */
    public PiDatabaseHelper dbHelper;
    // Passphrase of the encrypted database
    public String passphrase = "DB_PASSPHRASE_PLACEHOLDER";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 1: whole table, 2: single row by _id, 99: raw custom query
        uriMatcher.addURI(ProviderContract.ctimeAuthority,
                "table_ctime", 1);
        // The # only matches a numeric segment, so table_ctime/12 gives code 2 while
        // table_ctime/abc gives NO_MATCH.
        uriMatcher.addURI(ProviderContract.ctimeAuthority,
                "table_ctime/#", 2);
        // Only query handles code 99. getType, insert, update and delete throw for it, and
        // bulkInsert inserts nothing.
        uriMatcher.addURI(ProviderContract.ctimeAuthority,
                "customquery", 99);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("PIEVNTNO", "PIEVNTNO");
        projectionMap.put("FIXID", "FIXID");
        projectionMap.put("COUNTTYPE", "COUNTTYPE");
        projectionMap.put("COUNTSTDT", "COUNTSTDT");
        projectionMap.put("COUNTSTTM", "COUNTSTTM");
        projectionMap.put("UPDATEDFLAG", "UPDATEDFLAG");
        projectionMap.put("COUNTENDT", "COUNTENDT");
        projectionMap.put("COUNTENTM", "COUNTENTM");
        projectionMap.put("DEFAULT1", "DEFAULT1");
        projectionMap.put("DEFAULT2", "DEFAULT2");
        projectionMap.put("DEFAULT3", "DEFAULT3");
    }

    /**
     * All rows go in under one transaction. If any execute throws, endTransaction in the finally
     * block runs without setTransactionSuccessful, and the whole batch is rolled back. For URIs
     * other than code 1 the switch does nothing, yet the empty transaction commits, observers are
     * notified and values.length is returned. An empty array returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    // _id is not in the column list, so it is never read from the ContentValues.
                    // Placeholders are filled by position, so bind index n must match the n-th
                    // column here: index 8 is UPDATEDFLAG, not the projection map's order.
                    String SQL = "insert into table_ctime("
                            + "PIEVNTNO,FIXID,"
                            + "COUNTTYPE,COUNTSTDT,"
                            + "COUNTSTTM,COUNTENDT,"
                            + "COUNTENTM,UPDATEDFLAG,"
                            + "DEFAULT1,DEFAULT2,"
                            + "DEFAULT3) values (?,?,?,?,?,?,?,?,?,?,?)";
                    // Compiled once and reused for every row, so only the bindings change per
                    // iteration.
                    SQLiteStatement mSqLiteStatement = db.compileStatement(SQL);
                    for (ContentValues value : values) {
                        // getAsString returns null for a missing key and the string form of a
                        // non-string value.
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 1, value.getAsString("PIEVNTNO"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 2, value.getAsString("FIXID"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 3, value.getAsString("COUNTTYPE"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 4, value.getAsString("COUNTSTDT"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 5, value.getAsString("COUNTSTTM"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 6, value.getAsString("COUNTENDT"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 7, value.getAsString("COUNTENTM"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 8, value.getAsString("UPDATEDFLAG"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 9, value.getAsString("DEFAULT1"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 10, value.getAsString("DEFAULT2"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 11, value.getAsString("DEFAULT3"));
                        mSqLiteStatement.execute();
                    }
                    break;
                default:
                    break;

            }
            // Must run before endTransaction for the batch to commit rather than roll back.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // Reports the size of the array passed in, not a count returned by the database.
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed. For code 1 the caller's selection and arguments pass
     * straight through, and a null selection removes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        String finalSelection;
        switch (uriMatcher.match(uri)) {
            case 1:
                finalSelection = selection;
                break;
            // For table_ctime/5 the path segments are table_ctime and 5, so get(1) yields 5 and
            // the clause becomes _id=5. The caller's selection is discarded.
            case 2:
                // Appending _id to Query
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.delete("table_ctime", finalSelection, selectionArgs);
        return count;
    }

    /**
     * Reports a row-set (dir) type for the table and a single-row (item) type for an id path.
     * customquery has no type and throws.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.pi_odata.table_ctime";
            case 2:
                return "vnd.android.cursor.item/vnd.pi_odata.table_ctime";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only the whole-table URI. db.insert returns -1 when the row cannot be written, and
     * the rowId > 0 test turns that into a null result. A new row id of 7 returns
     * ProviderContract.Uris.ctimeUri with 7 appended as its last segment.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        switch (uriMatcher.match(uri)) {

            case 1:
                // Good. Do nothing
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        long rowId = db.insert("table_ctime", null, values);

        // Create a URI that we return as a success, else return null (invalid)
        if (rowId > 0) {
            Uri CTimeUri = ContentUris.withAppendedId(ProviderContract.
                    Uris.ctimeUri, rowId);
            return CTimeUri;
        } else {
            return null;
        }
    }

    /**
     * Only builds the helper. The database itself is opened later, inside each operation, with
     * passphrase.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new PiDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String finalSelection = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("table_ctime");
                // A caller-supplied projection is passed on without the map, so its column names
                // are used as given.
                if (projection == null) {
                    qb.setProjectionMap(projectionMap);
                }
                finalSelection = selection;
                break;
            // The path id replaces the caller's selection. No projection map is set here, so a
            // null projection selects all columns.
            case 2:
                qb.setTables("table_ctime");
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            case 99:
                // selection is run as the complete SQL statement; projection, selectionArgs and
                // sortOrder are not used.
                SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
                return db.rawQuery(selection, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
        // groupBy and having are always null, so callers can only filter, choose columns and sort.
        Cursor c = qb.query(
                db,            /* SQLiteDatabase db */
                projection,   /* String[] columns */
                finalSelection,    /* String selection */
                selectionArgs,   /* string[] selectionArgs */
                null,    /* String groupBy */
                null, /* String having */
                sortOrder);   /* sortOrder */
        return c;
    }

    /**
     * Returns the number of rows changed. The where clause is chosen as in delete: the caller's
     * selection for code 1, or _id from the path for code 2.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        int count = 0;
        String finalSelection;
        switch (uriMatcher.match(uri)) {
            case 1:
                finalSelection = selection;
                break;
            case 2:
                // Set URI as selection. _id will be taken from the URI
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        count = db.update("table_ctime", values, finalSelection, selectionArgs);
        return count;
    }

}
