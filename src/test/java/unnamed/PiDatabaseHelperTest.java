/*
 * Lists table and index names from sqlite_master to check the schema PiDatabaseHelper creates in
 * its SQLCipher database opened with the key PI1. It also checks that an upgrade from version 1
 * recreates two indexes. Every query opens the database through a new helper, so it sees the file
 * as a later app start would.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PiDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Set<String> names(String type) {
        Set<String> names = new HashSet<>();
        // A fresh helper on each call means that in the upgrade test it opens a file stamped with
        // version 1, which is what makes the helper run its upgrade.
        Cursor c = new PiDatabaseHelper(context).getReadableDatabase("PI1")
                .rawQuery("select name from sqlite_master where type=?", new String[]{type});
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void createsAllTablesAndIndexes() {
        Set<String> tables = names("table");
        for (String t : new String[]{"table_item", "table_item_new", "table_uom", "table_ean", "table_export",
                "table_tc", "table_ctime", "table_fixture", "table_details"}) {
            assertTrue(t, tables.contains(t));
        }
        Set<String> indexes = names("index");
        for (String i : new String[]{"INDEX_ITEM", "INDEX_ITEM_CATEGORY", "INDEX_ITEM_NEW", "INDEX_EAN",
                "INDEX_EAN_MATNR"}) {
            assertTrue(i, indexes.contains(i));
        }
    }

    @Test
    public void upgradeFromVersionOneAddsItsTwoIndexes() {
        PiDatabaseHelper helper = new PiDatabaseHelper(context);
        net.sqlcipher.database.SQLiteDatabase db = helper.getWritableDatabase("PI1");
        db.execSQL("DROP INDEX INDEX_EAN_MATNR");
        db.execSQL("DROP INDEX INDEX_ITEM_CATEGORY");
        // Dropping the two indexes and stamping version 1 turns the file into one written before
        // those indexes existed.
        db.setVersion(1);
        // Closing the helper forces the next open to compare versions again instead of reusing
        // this connection.
        helper.close();

        // containsAll passes only if the upgrade path recreated both dropped indexes.
        assertTrue(names("index").containsAll(Set.of("INDEX_EAN_MATNR", "INDEX_ITEM_CATEGORY")));
    }
}
