/*
 * Tests the app's content providers through the ContentResolver, the way the screens call them, on
 * the database the Robolectric runner gives each test. The two item tables are checked for insert,
 * bulkInsert, query, update and delete, for reaching the right table only, for raw SQL through the
 * customquery Uri, for a new row replacing one with the same MATNR and LIFNR, and for deletion
 * through a row Uri. Then every table is checked for bulkInsert leaving unbound columns NULL, for
 * cursors opened earlier staying readable, and for insert returning the row's Uri.
 */
package com.vallelia.pi2odata.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ProviderContract;

/** The nine providers, called through the ContentResolver as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    // The columns the item providers' bulkInsert binds.
    private static final String[] ITEM_COLUMNS = ("IBLNR,EVENTNO,GJAHR,ZEILI,SRNO,COUNT_TYPE,SITECODE,"
            + "SLOCCODE,MATNR,MAKTX,BATCH_FG,CHARG,FIX_ID,MENGE,MEINS,ERFMG,ERFME,XNULL,BSTAR,SOBKZ,LIFNR,"
            + "REF_IBLNR,REF_ZEILI,WSTI_ENTERDATE,WSTI_ENTERTIME,DATA_ACTION,DEFAULT_1,DEFAULT_2,DEFAULT_3,"
            + "UPDATED,MANUALLY_ADDED").split(",");

    /**
     * Set fresh before each test, since the runner creates a new application for every test.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every bound column is first set to an empty string so that only the fields the caller passes
     * differ between rows.
     */
    private static ContentValues item(String matnr, String lifnr, String fixId, String maktx) {
        ContentValues v = new ContentValues();
        for (String column : ITEM_COLUMNS) {
            v.put(column, "");
        }
        // Fixed site and storage location; the raw SQL test selects on SITECODE 'S001'.
        v.put("SITECODE", "S001");
        v.put("SLOCCODE", "0001");
        v.put("MATNR", matnr);
        v.put("LIFNR", lifnr);
        v.put("FIX_ID", fixId);
        v.put("MAKTX", maktx);
        return v;
    }

    /** Reads one column of every row, then closes the cursor. */
    private static String column(Cursor c, String name) {
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) {
            // getColumnIndexOrThrow makes a missing column fail the test instead of reading from
            // index -1.
            values.append(values.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndexOrThrow(name)));
        }
        // Closes the cursor it was passed, so callers hand over cursors inline.
        c.close();
        return values.toString();
    }

    private String select(Uri uri, String selection, String... args) {
        // Ordered by MATNR so the joined string is stable, for example "100,200".
        return column(resolver.query(uri, null, selection, args, "MATNR"), "MATNR");
    }

    private void insertBulkUpdateDelete(Uri uri) {
        Uri inserted = resolver.insert(uri, item("100", "V1", "7", "Apple"));
        // Insert returns the table Uri with the new row id appended, so stripping the trailing
        // "/digits" leaves the table Uri.
        assertEquals(uri.toString(), inserted.toString().replaceFirst("/\\d+$", ""));
        // bulkInsert returns how many rows it stored: 2 here.
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[] {
                item("200", "", "7", "Pear"), item("300", "", "8", "Plum") }));
        // FIX_ID 7 matches 100 and 200 but not 300, whose fixture is 8.
        assertEquals("100,200", select(uri, "FIX_ID=?", "7"));

        ContentValues counted = new ContentValues();
        counted.put("ERFMG", "5.0");
        counted.put("UPDATED", "X");
        // Only the row with both MATNR 200 and FIX_ID 7 is updated.
        assertEquals(1, resolver.update(uri, counted, "MATNR=? AND FIX_ID=?", new String[] { "200", "7" }));
        assertEquals("200", select(uri, "UPDATED='X'"));

        // Deleting 300 leaves the two rows of fixture 7.
        assertEquals(1, resolver.delete(uri, "MATNR=?", new String[] { "300" }));
        assertEquals("100,200", select(uri, null));
    }

    private String customQuery(String sql) {
        // On this Uri the selection is run as a whole SQL statement, so a test can query either
        // table by name.
        Uri u = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
        return column(resolver.query(u, null, sql, null, null), "MATNR");
    }

    @Test
    public void itemNewRowsAreInsertedQueriedUpdatedDeletedAndQueriedBySql() {
        insertBulkUpdateDelete(ProviderContract.Uris.itemNewUri);
        // Only 200 was flagged, and the rows went to table_item_new alone, leaving the item table
        // empty.
        assertEquals("200", customQuery("select * from table_item_new where SITECODE='S001' AND UPDATED='X'"));
        assertEquals("", select(ProviderContract.Uris.itemUri, null));
    }

    @Test
    public void itemRowsAreInsertedQueriedUpdatedDeletedAndQueriedBySql() {
        insertBulkUpdateDelete(ProviderContract.Uris.itemUri);
        // The rows went to table_item alone, leaving the new-item table empty.
        assertEquals("100,200", customQuery("select * from table_item order by MATNR"));
        assertEquals("", select(ProviderContract.Uris.itemNewUri, null));
    }

    @Test
    public void itemRowWithTheSameMatnrAndLifnrReplacesTheOldOne() {
        Uri uri = ProviderContract.Uris.itemUri;
        resolver.insert(uri, item("100", "V1", "7", "Apple"));
        resolver.insert(uri, item("100", "V2", "7", "Apple"));
        resolver.insert(uri, item("100", "V1", "9", "Green apple"));

        // The third insert has the first one's MATNR and LIFNR, so it replaces that row: two rows
        // remain, and by _id V2 comes before the new V1 row.
        assertEquals("V2,V1", column(resolver.query(uri, null, "MATNR=?", new String[] { "100" }, "_id"), "LIFNR"));
        // The V1 row left is the replacement, with its new description.
        assertEquals("Green apple", column(resolver.query(uri, null, "LIFNR=?", new String[] { "V1" }, null), "MAKTX"));
    }

    // The tables besides the two item tables: Uri, a column, and another column their bulkInsert binds.
    private static final Object[][] TABLES = {
            { ProviderContract.Uris.uomUri, "MEINH", "ISOCODE" },
            { ProviderContract.Uris.eanUri, "EAN11", "MATNR" },
            { ProviderContract.Uris.exportUri, "CTRL_NO", "SITECODE" },
            { ProviderContract.Uris.fixtureUri, "FIXID", "DEFAULT1" },
            { ProviderContract.Uris.ctimeUri, "COUNTTYPE", "DEFAULT1" },
            { ProviderContract.Uris.totalCountUri, "TOTALCOUNT", "TABLENAME" },
            { ProviderContract.Uris.detailsUri, "STATUS", "USERID" } };

    @Test
    public void itemRowIsDeletedThroughItsRowUri() {
        for (Uri uri : new Uri[] { ProviderContract.Uris.itemUri, ProviderContract.Uris.itemNewUri }) {
            // The row Uri returned by insert is kept for the delete below.
            Uri first = resolver.insert(uri, item("2", "V1", "7", "Apple"));
            resolver.insert(uri, item("1", "V1", "7", "Pear"));
            // Deleting through the row Uri removes only that row, leaving MATNR 1.
            assertEquals(uri.toString(), 1, resolver.delete(first, null, null));
            assertEquals(uri.toString(), "1", select(uri, null));
        }
    }

    /** A delete or bulk insert leaves the database that the provider's earlier cursors read open. */
    @Test
    public void eachTablesBulkInsertStoresMissingColumnsAsNullAndLeavesOpenCursorsReadable() {
        // The two item tables are added to the list, with DEFAULT_1 as their second column.
        Object[][] tables = Arrays.copyOf(TABLES, TABLES.length + 2);
        tables[TABLES.length] = new Object[] { ProviderContract.Uris.itemUri, "MATNR", "DEFAULT_1" };
        tables[TABLES.length + 1] = new Object[] { ProviderContract.Uris.itemNewUri, "MATNR", "DEFAULT_1" };
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String name = (String) table[1];
            ContentValues v = new ContentValues();
            v.put(name, "42");
            // The inserted row sets only the first column.
            resolver.insert(uri, v);
            String[] is42 = { "42" };
            // Opened before the delete and kept open across it, to be read only after the bulk
            // insert.
            Cursor beforeDelete = resolver.query(uri, null, name + "=?", is42, null);
            // No row has 43 yet, so the delete removes nothing and returns 0.
            assertEquals(0, resolver.delete(uri, name + "=?", new String[] { "43" }));
            Cursor beforeBulkInsert = resolver.query(uri, null, name + "=?", is42, null);
            v.put(name, "43");
            assertEquals(uri.toString(), 1, resolver.bulkInsert(uri, new ContentValues[] { v }));
            // Both earlier cursors still read the row with 42 after the delete and the bulk
            // insert.
            assertEquals(uri.toString(), "42", column(beforeDelete, name));
            assertEquals(uri.toString(), "42", column(beforeBulkInsert, name));
            // The bulk-inserted row set only the first column, so the second must be NULL rather
            // than an empty string.
            assertEquals(uri.toString(), "43", column(resolver.query(uri, null,
                    name + "=? AND " + table[2] + " IS NULL", new String[] { "43" }, null), name));
        }
    }

    @Test
    public void eachOtherTableReturnsTheRowInsertedThroughItsUri() {
        for (Object[] table : TABLES) {
            Uri uri = (Uri) table[0];
            String name = (String) table[1];
            ContentValues v = new ContentValues();
            v.put(name, "42");
            // Every test starts from an empty database, so each table's first row gets id 1 and
            // its Uri ends in "/1".
            assertEquals(uri + "/1", resolver.insert(uri, v).toString());
            assertEquals(uri.toString(), "42", column(resolver.query(uri, null, name + "=?", new String[] { "42" }, null), name));
        }
    }
}
