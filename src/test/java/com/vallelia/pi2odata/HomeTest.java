package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.vallelia.pi2odata.home.Home;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.ProviderContract.Uris;

/** Home's jobs, from Login, against the backend stand-in. */
public class HomeTest extends AppTestBase {

    // Login, SiteDetails (site 1002, sloc 0001), then Home once its spinner is filled
    static Home home() throws InterruptedException {
        return home("stock1", "count1", "1002");
    }

    static Home home(String user, String password, String siteCode) throws InterruptedException {
        SiteDetails site = open(SiteDetails.class, login(user, password));
        type(site, R.id.et_newSiteCodeValue, siteCode);
        click(site.findViewById(R.id.btn_update));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Home home = open(Home.class, nextStarted(site));
        await(() -> text(home, R.id.storeid).isEmpty() ? null : home);
        return home;
    }

    static String text(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static int rows(Uri table) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    // Taps download and returns the alert that ends it
    static String download(Home home) throws InterruptedException {
        click(home.findViewById(R.id.download));
        return message(alert());
    }

    @Test
    public void fullDownloadFillsTablesAndEnablesNext() throws Exception {
        Home home = home();
        assertEquals("1002", text(home, R.id.storeid));
        assertEquals("0001", text(home, R.id.storeName));
        assertEquals("Welcome STOCK1", text(home, R.id.homeHeader));
        assertEquals(false, home.findViewById(R.id.next).isEnabled());

        assertEquals("PI Documents downloaded successfully", download(home));
        // 1002/0001: two lines, four UOMs and three EANs of its two articles, one LBS, the export row
        assertEquals(2, rows(Uris.itemUri));
        assertEquals(4, rows(Uris.uomUri));
        assertEquals(3, rows(Uris.eanUri));
        assertEquals(1, rows(Uris.fixtureUri));
        assertEquals(1, rows(Uris.exportUri));
        assertTrue(home.findViewById(R.id.next).isEnabled());
    }
}
