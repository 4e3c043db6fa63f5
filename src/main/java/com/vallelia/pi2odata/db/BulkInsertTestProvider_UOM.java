/*
 * Exposes the table_uom table of an SQLCipher-encrypted database through Android's ContentProvider
 * interface. It offers one URI for the whole table, one for a single row by numeric id, and one
 * that runs SQL supplied by the caller. Every operation first routes the URI through the shared
 * static URI_MATCHER, then opens the database through dbHelper using the passphrase field, so
 * onCreate must have run before any call. bulkInsert reuses one compiled statement inside a single
 * transaction, while insert, update and delete each work on their own and send no change
 * notification.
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

public class BulkInsertTestProvider_UOM extends ContentProvider {

    /**
     * Assigned in onCreate and dereferenced by every operation, so it stays null until the
     * framework has created the provider.
     */
    public PiDatabaseHelper dbHelper;
    /**
     * Sent with every getWritableDatabase and getReadableDatabase call as the key that opens the
     * encrypted database, so it must match the key the database file was created with.
     */
    public String passphrase = "PI1";

    /**
     * The root code is NO_MATCH (-1), so any URI not added below lands in the default branch of
     * delete, getType, query and update.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int TABLE_UOM = 1;
    private static final int TABLE_UOM_ID = 2;
    /**
     * Only query handles this code; delete, update and getType throw for it, insert throws
     * SQLException, and bulkInsert writes nothing.
     */
    private static final int CUSTOM_QUERY = 99;

    /**
     * Maps each column name to itself and is used only when query gets a null projection, in which
     * case the builder selects every column listed here.
     */
    public static HashMap<String, String> PROJECTION_MAP;

    static {// Create and initialize URI matcher.
        URI_MATCHER.addURI(ProviderContract.UOM_AUTHORITY, "table_uom", TABLE_UOM);
        // The # wildcard matches one segment of digits, so table_uom/42 yields TABLE_UOM_ID while
        // table_uom/abc matches nothing.
        URI_MATCHER.addURI(ProviderContract.UOM_AUTHORITY, "table_uom/#", TABLE_UOM_ID);
        URI_MATCHER.addURI(ProviderContract.UOM_AUTHORITY, "customquery", CUSTOM_QUERY);
    }

    static {// Create and initialize projection map for all columns.
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put("_id", "_id");
        PROJECTION_MAP.put("MATNR", "MATNR");
        PROJECTION_MAP.put("EVENTNO", "EVENTNO");
        PROJECTION_MAP.put("MEINH", "MEINH");
        PROJECTION_MAP.put("MSEHL", "MSEHL");
        PROJECTION_MAP.put("UMREZ", "UMREZ");
        PROJECTION_MAP.put("UMREN", "UMREN");
        PROJECTION_MAP.put("BUOM", "BUOM");
        PROJECTION_MAP.put("MSEH3", "MSEH3");
        PROJECTION_MAP.put("ISOCODE", "ISOCODE");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // All rows share one transaction: each execute stays uncommitted until
        // setTransactionSuccessful, and an exception on any row lets endTransaction in the finally
        // block roll back the earlier rows as well.
        final SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        SQLiteStatement statement;
        db.beginTransaction();

        try {
            switch (URI_MATCHER.match(uri)) {

                case TABLE_UOM:
                    // The eight placeholders are bound by position in the column order written
                    // here; _id and EVENTNO are not listed, so this statement never sets them.
                    String Table1_Sql = "insert into table_uom(MATNR,MEINH,MSEHL,UMREZ,UMREN,BUOM,MSEH3,ISOCODE) values (?,?,?,?,?,?,?,?)";
                    // Compiled once and reused for every row, rather than parsing the SQL again
                    // for each ContentValues.
                    statement = db.compileStatement(Table1_Sql);

                    for (ContentValues cv : values) {

                        // Every column is read with getAsString, so numeric entries such as UMREZ
                        // reach the statement as text, and a key absent from cv passes null to
                        // bindOrNull.
                        PiDatabaseHelper.bindOrNull(statement, 1, cv.getAsString("MATNR") );
                        PiDatabaseHelper.bindOrNull(statement, 2, cv.getAsString("MEINH"));
                        PiDatabaseHelper.bindOrNull(statement, 3, cv.getAsString("MSEHL"));
                        PiDatabaseHelper.bindOrNull(statement, 4, cv.getAsString("UMREZ") );
                        PiDatabaseHelper.bindOrNull(statement, 5, cv.getAsString("UMREN") );
                        PiDatabaseHelper.bindOrNull(statement, 6, cv.getAsString("BUOM"));
                        PiDatabaseHelper.bindOrNull(statement, 7, cv.getAsString("MSEH3") );
                        PiDatabaseHelper.bindOrNull(statement, 8, cv.getAsString("ISOCODE") );

                        statement.execute();

                        // Resets all eight parameters so that no value from this row carries into
                        // the next one.
                        statement.clearBindings();
                    }
                    break;

            }

            // Reached only after every row has executed; it marks the transaction for commit when
            // endTransaction runs in the finally block.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the number of ContentValues passed in, not a count read back from the
            // database; an empty array commits an empty transaction and returns 0.
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        String finalWhere;

        // If the incoming URI matches the table pattern, deletes based on the incoming selection.
        int count;

        String tableName;

        switch (URI_MATCHER.match(uri)) {

            case TABLE_UOM:

                tableName = "table_uom";

                // A null selection here makes db.delete remove every row of table_uom.
                finalWhere = selection;

                break;

            case TABLE_UOM_ID:

                tableName = "table_uom";

                // For table_uom/42 the path segments are [table_uom, 42], giving _id=42; the
                // caller's selection is replaced, but selectionArgs are still passed on.
                finalWhere = "_id" + "=" + uri.getPathSegments().get(1);

                break;

            default:

                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Performs the delete.
        count = db.delete(tableName, finalWhere, selectionArgs);

        // Returns the number of rows deleted.
        return count;
    }

    @Override
    public String getType(Uri uri) {

        // Chooses the MIME type based on the incoming URI pattern
        switch (URI_MATCHER.match(uri)) {

            case TABLE_UOM:

                // A dir MIME type for the whole-table URI and an item type for a single row, each
                // carrying the table name.
                return "vnd.android.cursor.dir/vnd.pi_odata.table_uom";

            case TABLE_UOM_ID:

                return "vnd.android.cursor.item/vnd.pi_odata.table_uom";

            default:

                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);

        // Validates the incoming URI. Only the full provider URI is allowed for inserts.
        if (URI_MATCHER.match(uri) != TABLE_UOM) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // db.insert reports failure as -1 instead of throwing, and the check below turns that into
        // a null return.
        long rowId = db.insert("table_uom", null, values);

        if (rowId > 0) {

            // Appends the new row id to ProviderContract.Uris.uomUri, so row 7 gives that base URI
            // followed by /7.
            Uri tableUri = ContentUris.withAppendedId(ProviderContract.Uris.uomUri, rowId);
            return tableUri;

        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // No database is opened here; each operation opens it on demand through this helper.
        dbHelper = new PiDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {

            case CUSTOM_QUERY:

                // Runs the selection as raw SQL.
                SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
                // The selection string is run as the whole SQL text with no bind arguments;
                // projection, selectionArgs and sortOrder are ignored, and the SQL is not limited
                // to table_uom.
                Cursor c = db.rawQuery(selection , null);
                return c;


            case TABLE_UOM:

                // When the caller gives a projection and no map is set, the listed column names go
                // into the SQL unchanged.
                qb.setTables("table_uom");

                // If no projection is specified, use the full column map
                if (projection == null) {
                    qb.setProjectionMap(PROJECTION_MAP);
                }
                break;

            case TABLE_UOM_ID:

                qb.setTables("table_uom");
                // If the incoming URI is for a single row, selects that row ID
                selection = "_id" + "=" + uri.getPathSegments().get(1);
                break;

            default:

                // If the URI pattern doesn't match any permitted patterns, throws an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Does the query against the database
        SQLiteDatabase db = dbHelper.getReadableDatabase(passphrase);
        // Passes null for groupBy and having; for the single-row URI, selection already holds the
        // _id filter built above.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Updates sqlite table.
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);
        String finalWhere;

        // If the incoming URI matches the table pattern, updates based on the incoming selection.
        int count;

        String tableName;

        switch (URI_MATCHER.match(uri)) {

            case TABLE_UOM:

                tableName = "table_uom";

                // A null selection updates every row of table_uom.
                finalWhere = selection;

                break;

            case TABLE_UOM_ID:

                tableName = "table_uom";

                // The same _id filter as in delete: table_uom/42 updates only the row with _id=42.
                finalWhere = "_id" + "=" + uri.getPathSegments().get(1);

                break;

            default:

                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Performs the update.
        count = db.update(tableName, values, finalWhere, selectionArgs);

        return count;
    }
}
