/*
 * Serves the encrypted table_item table through the ContentProvider interface, so components read
 * and write item rows by URI rather than SQL. Every call starts by matching the URI against the
 * shared uriMatcher. Code 1 means all rows, code 2 means the single row named by the numeric last
 * segment, and code 99 (query only) runs SQL passed in selection. Each operation opens the
 * database through dbHelper with the passphrase field, which relies on onCreate having built the
 * helper. bulkInsert loads many rows at once by binding a single compiled 31-column statement per
 * row inside one transaction.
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

public class BulkInsertTestProvider_ITEM extends ContentProvider {
    /**
     * Static and shared across instances. match yields 1, 2 or 99, and NO_MATCH (-1) otherwise,
     * which every method turns into an exception. # accepts only digits, so table_item/x is
     * treated as unknown.
     */
    public static final UriMatcher uriMatcher;
    public PiDatabaseHelper dbHelper;
    /**
     * Passed to each getWritableDatabase and getReadableDatabase call, so all reads and writes
     * open the database with this key.
     */
    public String passphrase = "PI1";

    /**
     * Maps each of the 32 exposed column names, _id included, to itself. It is only applied in
     * query, for whole-table requests that give no projection.
     */
    public static HashMap<String, String> projectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ProviderContract.itemAuthority, "table_item", 1); //returns all items
        uriMatcher.addURI(ProviderContract.itemAuthority, "table_item/#", 2); //returns a particular item
        uriMatcher.addURI(ProviderContract.itemAuthority, "customquery", 99); //runs the raw SQL passed as selection

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("IBLNR", "IBLNR");
        projectionMap.put("EVENTNO", "EVENTNO");
        projectionMap.put("GJAHR", "GJAHR");
        projectionMap.put("ZEILI", "ZEILI");
        projectionMap.put("SRNO", "SRNO");
        projectionMap.put("COUNT_TYPE", "COUNT_TYPE");
        projectionMap.put("SITECODE", "SITECODE");
        projectionMap.put("SLOCCODE", "SLOCCODE");
        projectionMap.put("MATNR", "MATNR");
        projectionMap.put("MAKTX", "MAKTX");
        projectionMap.put("BATCH_FG", "BATCH_FG");
        projectionMap.put("CHARG", "CHARG");
        projectionMap.put("FIX_ID", "FIX_ID");
        projectionMap.put("MENGE", "MENGE");
        projectionMap.put("MEINS", "MEINS");
        projectionMap.put("ERFMG", "ERFMG");
        projectionMap.put("ERFME", "ERFME");
        projectionMap.put("XNULL", "XNULL");
        projectionMap.put("BSTAR", "BSTAR");
        projectionMap.put("SOBKZ", "SOBKZ");
        projectionMap.put("LIFNR", "LIFNR");
        projectionMap.put("REF_IBLNR", "REF_IBLNR");
        projectionMap.put("REF_ZEILI", "REF_ZEILI");
        projectionMap.put("WSTI_ENTERDATE", "WSTI_ENTERDATE");
        projectionMap.put("WSTI_ENTERTIME", "WSTI_ENTERTIME");
        projectionMap.put("DATA_ACTION", "DATA_ACTION");
        projectionMap.put("DEFAULT_1", "DEFAULT_1");
        projectionMap.put("DEFAULT_2", "DEFAULT_2");
        projectionMap.put("DEFAULT_3", "DEFAULT_3");
        projectionMap.put("UPDATED", "UPDATED");
        projectionMap.put("MANUALLY_ADDED", "MANUALLY_ADDED");
    }

    /**
     * Loads all rows through one precompiled insert, avoiding parsing the SQL once per row.
     * Placeholder n is bound to the nth column in the list, so IBLNR is 1 and MANUALLY_ADDED is
     * 31, and the two lists must change together. Each value is read with getAsString, so a number
     * stored in ContentValues is bound as its text form and a missing key reads as null.
     */
    @Override
    public int bulkInsert(Uri URI, ContentValues[] InsertValues)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase(passphrase);

        // Begins the unit that the finally block ends: rows become visible together, or none do if
        // an exception escapes.
        db.beginTransaction();
        try{
            switch (uriMatcher.match(URI)) {
                case 1:
                    SQLiteStatement insert = db.compileStatement(
                            "insert into table_item("
                                +"IBLNR,"
                                +"EVENTNO,"
                                +"GJAHR,"
                                +"ZEILI,"
                                +"SRNO,"
                                +"COUNT_TYPE,"
                                +"SITECODE,"
                                +"SLOCCODE,"
                                +"MATNR,"
                                +"MAKTX,"
                                +"BATCH_FG,"
                                +"CHARG,"
                                +"FIX_ID,"
                                +"MENGE,"
                                +"MEINS,"
                                +"ERFMG,"
                                +"ERFME,"
                                +"XNULL,"
                                +"BSTAR,"
                                +"SOBKZ,"
                                +"LIFNR,"
                                +"REF_IBLNR,"
                                +"REF_ZEILI,"
                                +"WSTI_ENTERDATE,"
                                +"WSTI_ENTERTIME,"
                                +"DATA_ACTION,"
                                +"DEFAULT_1,"
                                +"DEFAULT_2,"
                                +"DEFAULT_3,"
                                +"UPDATED,"
                                +"MANUALLY_ADDED) " +
                            "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                    );
                    for (ContentValues values:InsertValues) {
                        PiDatabaseHelper.bindOrNull(insert, 1, values.getAsString("IBLNR"));
                        PiDatabaseHelper.bindOrNull(insert, 2, values.getAsString("EVENTNO"));
                        PiDatabaseHelper.bindOrNull(insert, 3, values.getAsString("GJAHR"));
                        PiDatabaseHelper.bindOrNull(insert, 4, values.getAsString("ZEILI"));
                        PiDatabaseHelper.bindOrNull(insert, 5, values.getAsString("SRNO"));
                        PiDatabaseHelper.bindOrNull(insert, 6, values.getAsString("COUNT_TYPE"));
                        PiDatabaseHelper.bindOrNull(insert, 7, values.getAsString("SITECODE"));
                        PiDatabaseHelper.bindOrNull(insert, 8, values.getAsString("SLOCCODE"));
                        PiDatabaseHelper.bindOrNull(insert, 9, values.getAsString("MATNR"));
                        PiDatabaseHelper.bindOrNull(insert, 10, values.getAsString("MAKTX"));
                        PiDatabaseHelper.bindOrNull(insert, 11, values.getAsString("BATCH_FG"));
                        PiDatabaseHelper.bindOrNull(insert, 12, values.getAsString("CHARG"));
                        PiDatabaseHelper.bindOrNull(insert, 13, values.getAsString("FIX_ID"));
                        PiDatabaseHelper.bindOrNull(insert, 14, values.getAsString("MENGE"));
                        PiDatabaseHelper.bindOrNull(insert, 15, values.getAsString("MEINS"));
                        PiDatabaseHelper.bindOrNull(insert, 16, values.getAsString("ERFMG"));
                        PiDatabaseHelper.bindOrNull(insert, 17, values.getAsString("ERFME"));
                        PiDatabaseHelper.bindOrNull(insert, 18, values.getAsString("XNULL"));
                        PiDatabaseHelper.bindOrNull(insert, 19, values.getAsString("BSTAR"));
                        PiDatabaseHelper.bindOrNull(insert, 20, values.getAsString("SOBKZ"));
                        PiDatabaseHelper.bindOrNull(insert, 21, values.getAsString("LIFNR"));
                        PiDatabaseHelper.bindOrNull(insert, 22, values.getAsString("REF_IBLNR"));
                        PiDatabaseHelper.bindOrNull(insert, 23, values.getAsString("REF_ZEILI"));
                        PiDatabaseHelper.bindOrNull(insert, 24, values.getAsString("WSTI_ENTERDATE"));
                        PiDatabaseHelper.bindOrNull(insert, 25, values.getAsString("WSTI_ENTERTIME"));
                        PiDatabaseHelper.bindOrNull(insert, 26, values.getAsString("DATA_ACTION"));
                        PiDatabaseHelper.bindOrNull(insert, 27, values.getAsString("DEFAULT_1"));
                        PiDatabaseHelper.bindOrNull(insert, 28, values.getAsString("DEFAULT_2"));
                        PiDatabaseHelper.bindOrNull(insert, 29, values.getAsString("DEFAULT_3"));
                        PiDatabaseHelper.bindOrNull(insert, 30, values.getAsString("UPDATED"));
                        PiDatabaseHelper.bindOrNull(insert, 31, values.getAsString("MANUALLY_ADDED"));
                        // Runs the insert with the values bound so far; an exception here skips
                        // setTransactionSuccessful and rolls back every earlier row of the batch.
                        insert.execute();
                        // Resets all parameters after each row so the next row starts from empty
                        // bindings.
                        insert.clearBindings();
                    }
                    break;
            }
            // Marks the work as good; the commit itself only happens inside endTransaction.
            db.setTransactionSuccessful();
            // Notifies observers registered for this URI that the table contents changed.
            getContext().getContentResolver().notifyChange(URI, null);
        } finally {
            // Always closes the transaction, committing when it was marked successful and rolling
            // back otherwise.
            db.endTransaction();
        }
        // Reached only when no exception escaped. The value is the array length, so a batch of 500
        // values returns 500.
        return InsertValues.length;
    }

    /**
     * Returns how many rows were deleted. For code 1 the caller's selection and args go to SQLite
     * unchanged, so a null selection empties the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase(passphrase);
        int deleteCount;
        switch (uriMatcher.match(uri)){
            case 1: //Operation is assumed to be on all items, must be called on entire table rather than individual entries.
                break;
            case 2: //Operation is on individual items, row id taken from the path
                // The caller's selection is overwritten with the id segment: .../table_item/42
                // splits into table_item and 42, giving _id=42.
                selection = "_id=" + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Any selectionArgs are still passed for code 2 even though the built selection has no
        // placeholders.
        deleteCount = db.delete("table_item", selection, selectionArgs);
        return deleteCount;
    }

    /**
     * Returns the directory MIME type for the table URI and the item type for a row URI; anything
     * else throws.
     */
    @Override
    public String getType(Uri uri) {
        switch(uriMatcher.match(uri)){
            case 1:
                return "vnd.android.cursor.dir/vnd.pi_odata.table_item";
        case 2:
            return "vnd.android.cursor.item/vnd.pi_odata.table_item";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only the whole-table URI and returns a row URI for the new item, or null when
     * nothing was written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase(passphrase);
        Uri _uri = null;
        long row = -1;

        switch (uriMatcher.match(uri)){
            case 1: //Insertion requires appending to the table.
                row = db.insert("table_item", null, values);
                // insert returns -1 when the row was not written, and _uri then stays null.
                if (row > 0){ //Insertion was successful
                    // For row 12 this yields the item URI with /12 appended, which query's code 2
                    // branch can read back.
                    _uri = ContentUris.withAppendedId(ProviderContract.Uris.itemUri, row); //Append the rowId to the item URI and use that to query the inserted item (optional)
                }
                break;
            default:
                // Row URIs and customquery also reach this throw, as only code 1 is handled.
                throw new SQLException("Failed to insert row into " + uri);
        }
        return _uri;
    }

    /**
     * Only constructs the helper; the database itself is first opened by whichever operation runs
     * next.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new PiDatabaseHelper(getContext());
        return true;
    }

    /**
     * Codes 1 and 2 configure a SQLiteQueryBuilder and run it on a readable database after the
     * switch, while code 99 returns its own cursor from inside the switch.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor rowCursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("table_item");
                if(projection==null) //No specific projection has been provided, the have to return everything (Use carefully)
                    qb.setProjectionMap(projectionMap);
                break;

            // The projection map is not installed for a single row, so a null projection becomes *
            // and the given projection passes through.
            case 2:
                qb.setTables("table_item");
                selection = "_id=" + uri.getPathSegments().get(1); //Return a particular item by datastore RowId
                break;
            case 99:
                SQLiteDatabase db;

                db = dbHelper.getReadableDatabase(passphrase);
                // The caller's selection string is executed as the complete SQL statement;
                // projection, selectionArgs and sortOrder are ignored on this path.
                rowCursor = db.rawQuery(selection, null);
                return rowCursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db;
        db = dbHelper.getReadableDatabase(passphrase);

        // GROUP BY and HAVING are always null. With the map installed and a null projection, the
        // builder lists every mapped column.
        rowCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return rowCursor;
    }

    /**
     * Follows the same URI rules as delete and returns the number of rows changed. For code 1 the
     * caller's selection limits the rows, and null updates every row.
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
                // Replaces the caller's selection with the row id, so .../table_item/7 changes
                // only _id=7.
                selection = "_id=" + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Only the keys present in values are written; other columns keep their stored contents.
        rowCount = db.update("table_item", values, selection, selectionArgs);
        return rowCount;
    }
}
