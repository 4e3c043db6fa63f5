/*
 * Serves the encrypted table_details to other components as a content provider. The static
 * uriMatcher maps each URI to one of three codes: the whole table, a single row addressed by a
 * numeric _id path segment, or customquery. Every operation converts that code into a where clause
 * before calling the SQLCipher database. dbHelper is created in onCreate and opened with
 * passphrase inside each operation. bulkInsert fills rows through one compiled statement inside a
 * single transaction, and it alone sends a change notification.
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

public class BulkInsertTestProvider_DETAILS extends ContentProvider {

    /**
     * Static and shared. Unmatched URIs give NO_MATCH, which every method except bulkInsert turns
     * into an exception.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Identity mapping of the exposed columns. It is used only when a whole-table query passes a
     * null projection, which then selects exactly these five columns.
     */
    public static HashMap<String, String> projectionMap;
    /**
     * Created in onCreate; all other methods dereference it.
     */
    public PiDatabaseHelper dbHelper;
    // Passphrase of the encrypted database
    public String passphrase = "DB_PASSPHRASE_PLACEHOLDER";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 1: whole table, 2: single row by _id, 99: raw custom query
        uriMatcher.addURI(ProviderContract.detailsAuthority,
                "table_details", 1);
        // The # wildcard requires digits, so table_details/3 is code 2 and table_details/x is not
        // matched at all.
        uriMatcher.addURI(ProviderContract.detailsAuthority,
                "table_details/#", 2);
        // Answered only by query. The other methods reject it or, in bulkInsert, insert nothing.
        uriMatcher.addURI(ProviderContract.detailsAuthority,
                "customquery", 99);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("USERID", "USERID");
        projectionMap.put("STATUS", "STATUS");
        projectionMap.put("FIXID", "FIXID");
        projectionMap.put("ARTCOUNT", "ARTCOUNT");
    }

    /**
     * The transaction makes the batch all-or-nothing: an exception from execute skips
     * setTransactionSuccessful, and the finally block's endTransaction rolls everything back. A
     * URI other than code 1 still commits an empty transaction, notifies observers and returns
     * values.length.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    // Only USERID, STATUS and FIXID are written. ARTCOUNT and _id are never taken
                    // from the ContentValues, and bind indexes 1 to 3 follow this column order.
                    String SQL = "insert into table_details(" +
                            "USERID," + "STATUS," +
                            "FIXID" +
                    ") values (?,?,?)";
                    // Compiled once per call and re-executed for each row with new bindings.
                    SQLiteStatement mSqLiteStatement = db.compileStatement(SQL);
                    for (ContentValues value : values) {
                        // getAsString yields null for an absent key and the text form of any other
                        // stored type.
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 1, value.getAsString("USERID"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 2, value.getAsString("STATUS"));
                        PiDatabaseHelper.bindOrNull(mSqLiteStatement, 3, value.getAsString("FIXID"));
                        mSqLiteStatement.execute();
                    }
                    break;
                default:
                    break;

            }
            // Without this call, endTransaction in the finally block would roll back every
            // inserted row.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned count is the input array length, so an empty array gives 0.
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes matching rows and returns how many were deleted. A null selection with code 1
     * deletes the whole table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        String finalSelection;
        switch (uriMatcher.match(uri)) {
            case 1:
                finalSelection = selection;
                break;
            // table_details/9 has segments table_details and 9, so the clause is _id=9 and any
            // caller selection is ignored.
            case 2:
                // Appending _id to Query
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.delete("table_details", finalSelection, selectionArgs);
        return count;
    }

    /**
     * Returns the dir type for the table URI and the item type for an id URI. customquery and
     * unmatched URIs throw.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.pi_odata.table_details";
            case 2:
                return "vnd.android.cursor.item/vnd.pi_odata.table_details";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only the whole-table URI is accepted. A failed insert returns -1 from db.insert, which fails
     * the rowId > 0 test and yields null. Row id 4 yields ProviderContract.Uris.detailsUri with 4
     * appended.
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

        long rowId = db.insert("table_details", null, values);

        // Create a URI that we return as a success, else return null (invalid)
        if (rowId > 0) {
            Uri detailsUri = ContentUris.withAppendedId(ProviderContract.
                    Uris.detailsUri, rowId);
            return detailsUri;
        } else {
            return null;
        }
    }

    /**
     * The database is not opened here; each operation opens it with passphrase.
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
                qb.setTables("table_details");
                // When the caller names columns, the map is skipped and those names go to SQL as
                // given.
                if (projection == null) {
                    qb.setProjectionMap(projectionMap);
                }
                finalSelection = selection;
                break;
            // The id path replaces the caller's selection. With no map set, a null projection
            // selects all columns.
            case 2:
                qb.setTables("table_details");
                finalSelection = "_id="
                        + uri.getPathSegments().get(1);
                break;
            case 99:
                // The selection string is executed as a whole SQL statement with no arguments;
                // projection and sortOrder are ignored.
                SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
                return db.rawQuery(selection, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
        // groupBy and having are fixed to null.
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
     * Changes the matched rows to the given ContentValues and returns how many changed. Code 2
     * limits the change to the single _id from the path.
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
        count = db.update("table_details", values, finalSelection, selectionArgs);
        return count;
    }

}
