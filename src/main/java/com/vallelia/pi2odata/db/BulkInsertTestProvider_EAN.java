/*
 * Gives content provider access to the encrypted table_ean. URIs are classified by a shared static
 * uriMatcher as the whole table, one row by numeric _id, or customquery. Each operation derives
 * its where clause from that code and runs it on the SQLCipher database obtained from dbHelper
 * with passphrase. dbHelper exists only after onCreate. bulkInsert inserts a batch through one
 * reused statement under a single transaction, clears its bindings after every row, and is the
 * only operation that notifies observers.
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

public class BulkInsertTestProvider_EAN extends ContentProvider {

    /**
     * A URI matching no pattern gives NO_MATCH, which makes every method except bulkInsert throw.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Maps each column to itself. A whole-table query with a null projection uses it and so
     * returns these five columns, EVENTNO included.
     */
    public static HashMap<String, String> projectionMap;
    /**
     * Built in onCreate; every other method relies on it being set.
     */
    public PiDatabaseHelper dbHelper;
    // Passphrase of the encrypted database
    public String passphrase = "DB_PASSPHRASE_PLACEHOLDER";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 1: whole table, 2: single row by _id, 99: raw custom query
        uriMatcher.addURI(ProviderContract.eanAuthority,
                "table_ean", 1);
        // # matches digits only: table_ean/15 is code 2, while non-numeric ids fall through to
        // NO_MATCH.
        uriMatcher.addURI(ProviderContract.eanAuthority,
                "table_ean/#", 2);
        // Only query serves this code; getType, insert, update and delete throw for it.
        uriMatcher.addURI(ProviderContract.eanAuthority,
                "customquery", 99);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("MATNR", "MATNR");
        projectionMap.put("EVENTNO", "EVENTNO");
        projectionMap.put("MEINH", "MEINH");
        projectionMap.put("EAN11", "EAN11");
    }

    /**
     * The whole batch commits or rolls back together. An exception from execute bypasses
     * setTransactionSuccessful, so endTransaction in finally discards all rows. For a URI other
     * than code 1 nothing is inserted, but the empty transaction commits, observers are notified
     * and values.length is returned.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    // EVENTNO and _id are not in this list, so they are never read from the
                    // ContentValues. Bind indexes 1 to 3 follow MATNR, MEINH, EAN11 in that order.
                    String SQL = "insert into table_ean(" +
                            "MATNR," + "MEINH," +
                            "EAN11" +
                    ") values (?,?,?)";
                    // One compiled statement serves every row of the batch.
                    SQLiteStatement mSqLiteStatement = db.compileStatement(SQL);
                    for (ContentValues value : values) {
                        // getAsString returns null for a missing key and converts non-string
                        // values to text.
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 1, value.getAsString("MATNR"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 2, value.getAsString("MEINH"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 3, value.getAsString("EAN11"));
                        mSqLiteStatement.execute();
                        // Resets every parameter after each execute, so the next row starts from
                        // empty bindings.
                        mSqLiteStatement.clearBindings();
                    }
                    break;
                default:
                    break;

            }
            // Marks the transaction for commit. It must precede endTransaction in the finally
            // block.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the number of rows supplied, which is 0 for an empty array.
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the number of deleted rows. With code 1 and a null selection, the whole table is
     * emptied.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        String finalSelection;
        switch (uriMatcher.match(uri)) {
            case 1:
                finalSelection = selection;
                break;
            // table_ean/15 has segments table_ean and 15, so the clause becomes _id=15; the
            // caller's selection is dropped.
            case 2:
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.delete("table_ean", finalSelection, selectionArgs);
        return count;
    }

    /**
     * The dir type marks the whole table and the item type a single id row; any other code throws.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.pi_odata.table_ean";
            case 2:
                return "vnd.android.cursor.item/vnd.pi_odata.table_ean";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row, but only for the whole-table URI. db.insert returns -1 on failure, which
     * fails the rowId > 0 test and returns null; row id 2 returns ProviderContract.Uris.eanUri
     * with 2 appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        switch (uriMatcher.match(uri)) {

            case 1:
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        long rowId = db.insert("table_ean", null, values);

        // Create a URI that we return as a success, else return null (invalid)
        if (rowId > 0) {
            Uri eanUri = ContentUris.withAppendedId(ProviderContract.
                    Uris.eanUri, rowId);
            return eanUri;
        } else {
            return null;
        }
    }

    /**
     * Creates only the helper. Opening with passphrase happens inside each operation.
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
                 qb.setTables("table_ean");
                // An explicit projection bypasses the map and reaches SQL as given.
                if (projection == null) {
                    qb.setProjectionMap(projectionMap);
                }
                finalSelection = selection;
                break;
            // The path id replaces the caller's selection. Without a map, a null projection
            // selects all columns.
            case 2:
                qb.setTables("table_ean");
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            case 99:
                // Executes selection as the complete SQL text with no bound arguments; projection
                // and sortOrder do not apply.
                SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
                return db.rawQuery(selection, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
        // No grouping or having clause is ever added.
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
     * Returns how many rows took the new values. Code 2 restricts the update to the path's _id, as
     * in delete.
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
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        count = db.update("table_ean", values, finalSelection, selectionArgs);
        return count;
    }

}
