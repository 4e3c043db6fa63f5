/*
 * Exposes the encrypted table_fixture table as a ContentProvider, so callers read and change
 * fixture rows by URI. Each method first runs the URI through the shared uriMatcher. Code 1 means
 * the whole table, code 2 means one row whose _id is the last path segment, and code 99 is
 * accepted by query only. Every operation opens the database through dbHelper with the passphrase
 * field, so onCreate must have built the helper first. bulkInsert is the batch path: one compiled
 * statement is reused for every row inside a single transaction.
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

public class BulkInsertTestProvider_FIXTURE extends ContentProvider {
    /**
     * Shared by all instances and methods. match gives 1, 2 or 99, and NO_MATCH (-1) for any other
     * URI, which the methods reject. The # pattern only matches a numeric segment, so
     * table_fixture/abc falls through to the unknown-URI branch.
     */
    public static final UriMatcher uriMatcher;
    public PiDatabaseHelper dbHelper;
    /**
     * Handed to every getWritableDatabase and getReadableDatabase call, so each operation opens
     * the database with this same key.
     */
    public String passphrase = "PI1";

    /**
     * Identity map of every column a caller may name; query installs it only for whole-table
     * requests made without a projection.
     */
    public static HashMap<String, String> projectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ProviderContract.fixtureAuthority, "table_fixture", 1); //returns all fixtures
        uriMatcher.addURI(ProviderContract.fixtureAuthority, "table_fixture/#", 2); //returns a particular fixture
        uriMatcher.addURI(ProviderContract.fixtureAuthority, "customquery", 99); //runs the raw SQL passed as selection

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("PIEVNTNO", "PIEVNTNO");
        projectionMap.put("FIXID", "FIXID");
        projectionMap.put("SERNO", "SERNO");
        projectionMap.put("COUNTTYPE", "COUNTTYPE");
        projectionMap.put("PIUSER", "PIUSER");
        projectionMap.put("RECOUNTFG", "RECOUNTFG");
        projectionMap.put("BALCNFG", "BALCNFG");
        projectionMap.put("DEFAULT1", "DEFAULT1");
        projectionMap.put("DEFAULT2", "DEFAULT2");
        projectionMap.put("DEFAULT3", "DEFAULT3");
    }

    /**
     * Writes every ContentValues with one precompiled statement instead of reparsing SQL per row.
     * The ten placeholders are bound in the order of the column list, so changing one list means
     * changing the other. A key missing from a ContentValues reads as null through getAsString
     * before it reaches bindOrNull. The count returned is the array length, so three values give
     * 3.
     */
    @Override
    public int bulkInsert(Uri URI, ContentValues[] InsertValues)
    {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase(passphrase);
        // Everything up to endTransaction is one unit: if any execute throws,
        // setTransactionSuccessful is skipped and all rows written so far are rolled back.
        db.beginTransaction();
        try {
            switch (uriMatcher.match(URI)) {
                case 1:
                    SQLiteStatement insert = db.compileStatement(
                            "insert into table_fixture("
                                    + "PIEVNTNO,"
                                    + "FIXID,"
                                    + "SERNO,"
                                    + "COUNTTYPE,"
                                    + "PIUSER,"
                                    + "RECOUNTFG,"
                                    + "BALCNFG,"
                                    + "DEFAULT1,"
                                    + "DEFAULT2,"
                                    + "DEFAULT3) " +
                                    "values (?,?,?,?,?,?,?,?,?,?)"
                    );
                    for (ContentValues values : InsertValues) {
                        PiDatabaseHelper.bindOrNull(insert, 1, values.getAsString("PIEVNTNO"));
                        PiDatabaseHelper.bindOrNull(insert, 2, values.getAsString("FIXID"));
                        PiDatabaseHelper.bindOrNull(insert, 3, values.getAsString("SERNO"));
                        PiDatabaseHelper.bindOrNull(insert, 4, values.getAsString("COUNTTYPE"));
                        PiDatabaseHelper.bindOrNull(insert, 5, values.getAsString("PIUSER"));
                        PiDatabaseHelper.bindOrNull(insert, 6, values.getAsString("RECOUNTFG"));
                        PiDatabaseHelper.bindOrNull(insert, 7, values.getAsString("BALCNFG"));
                        PiDatabaseHelper.bindOrNull(insert, 8, values.getAsString("DEFAULT1"));
                        PiDatabaseHelper.bindOrNull(insert, 9, values.getAsString("DEFAULT2"));
                        PiDatabaseHelper.bindOrNull(insert, 10, values.getAsString("DEFAULT3"));
                        insert.execute();
                    }
                    break;
            }
            // Only marks the batch for commit; the commit happens when endTransaction runs in the
            // finally block.
            db.setTransactionSuccessful();
            // Observers registered on this URI are told that the table changed.
            getContext().getContentResolver().notifyChange(URI, null);
            return InsertValues.length;
        } finally {
            // Runs on success and on exception alike, so the transaction is always closed; without
            // the success mark it rolls back.
            db.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed. For code 1 the caller's selection and args are used
     * unchanged, and a null selection removes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase(passphrase);
        int deleteCount;
        switch (uriMatcher.match(uri)){
            case 1: //Operation is assumed to be on all fixtures, must be called on entire table rather than individual entries.
                break;
            case 2: //Operation is on an individual fixture, row id taken from the path
                // Discards any caller selection: for .../table_fixture/42 the segments are
                // table_fixture and 42, giving _id=42.
                selection = "_id=" + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        deleteCount = db.delete("table_fixture", selection, selectionArgs);
        return deleteCount;
    }

    /**
     * Gives the directory type for the whole table and the item type for one row; any other URI
     * throws.
     */
    @Override
    public String getType(Uri uri) {
        switch(uriMatcher.match(uri)){
            case 1:
                return "vnd.android.cursor.dir/vnd.pi_odata.table_fixture";

            case 2:
                return "vnd.android.cursor.item/vnd.pi_odata.table_fixture";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only the whole-table URI takes single inserts. On success the new row id is appended to the
     * fixture URI, so row 7 yields that URI ending in /7.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase(passphrase);
        Uri _uri = null;
        long row = -1;

        switch (uriMatcher.match(uri)){
            case 1: //Insertion requires appending to the table.
                row = db.insert("table_fixture", null, values);
                // insert returns -1 when the row could not be written, and null is then returned
                // to the caller.
                if (row > 0){ //Insertion was successful
                    _uri = ContentUris.withAppendedId(ProviderContract.Uris.fixtureUri, row); //Append the rowId to the fixture URI and use that to query the inserted item (optional)
                }
                break;
            default:
                // Single-row and customquery URIs end here too, not only unknown ones.
                throw new SQLException("Failed to insert row into " + uri);
        }
        return _uri;
    }

    /**
     * Only builds the helper; no database is opened until the first operation asks for one.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new PiDatabaseHelper(getContext());
        return true;
    }

    /**
     * Codes 1 and 2 build the query with SQLiteQueryBuilder against a readable database, while
     * code 99 returns its own cursor early.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor rowCursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("table_fixture");
                if(projection==null) //No specific projection has been provided, the have to return everything (Use carefully)
                    qb.setProjectionMap(projectionMap);
                break;

            // No projection map is set here, so the projection passes through as given, and a null
            // projection selects *.
            case 2:
                qb.setTables("table_fixture");
                selection = "_id=" + uri.getPathSegments().get(1); //Return a particular fixture by datastore RowId
                break;

            case 99:
                SQLiteDatabase db;
                db = dbHelper.getReadableDatabase(passphrase);
                // The selection string is the whole statement; projection, selectionArgs and
                // sortOrder are not used on this path.
                rowCursor = db.rawQuery(selection, null);
                return rowCursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db;
        db = dbHelper.getReadableDatabase(passphrase);

        // GROUP BY and HAVING are always null. With a null projection and the map installed, the
        // builder selects every mapped column.
        rowCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return rowCursor;
    }

    /**
     * Uses the same URI rules as delete and returns the number of rows changed. Code 1 updates
     * whatever the caller's selection matches, or every row when that selection is null.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                        String[] selectionArgs) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase(passphrase);
        int rowCount;
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                // The path id replaces the caller's selection, so .../table_fixture/5 updates only
                // _id=5.
                selection = "_id=" + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        rowCount = db.update("table_fixture", values, selection, selectionArgs);
        return rowCount;
    }
}
