/*
 * Feeds ImportSync replies it cannot store and checks the static hasError flag. That flag is
 * shared by every instance, so it is reset before each check. After the failed UOM reply, a valid
 * EAN reply must still be written, which shows the failure left no transaction open.
 * parseControlNumber with an empty export list and no return rows must also raise the flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImportSync with replies it cannot store. */
@RunWith(RobolectricTestRunner.class)
public class ImportSyncTest {

    @Test
    public void unusableRepliesSetHasErrorAndLeaveNoTransactionOpen() {
        ImportSync sync = new ImportSync(RuntimeEnvironment.getApplication());
        ImportSync.hasError = false;
        // a UOM row without Isocode
        sync.importData("{\"data\":{\"d\":{\"results\":[{\"FPImportToUOM\":{\"results\":[{\"Matnr\":\"100001\","
                + "\"Meinh\":\"EA\",\"Msehl\":\"each\",\"Umrez\":\"1\",\"Umren\":\"1\",\"Buom\":\"EA\",\"Mseh3\":\"EA\"}]}}]}}}");
        assertTrue(ImportSync.hasError);
        // the next reply is stored
        sync.importData("{\"data\":{\"d\":{\"results\":[{\"FPImportToEAN\":{\"results\":[{\"Matnr\":\"100001\","
                + "\"Meinh\":\"EA\",\"Ean11\":\"4000000000017\"}]}}]}}}");
        // Opens table_ean through a new helper with the same PI1 key; exactly one row means the
        // EAN reply was committed.
        try (Cursor c = new PiDatabaseHelper(sync.context).getReadableDatabase("PI1").rawQuery("select * from table_ean", null)) {
            assertEquals(1, c.getCount());
        }

        ImportSync.hasError = false;
        // no control number and no return message
        sync.parseControlNumber("{\"d\":{\"FPImportToExport\":{\"results\":[]}}}");
        assertTrue(ImportSync.hasError);
    }
}
