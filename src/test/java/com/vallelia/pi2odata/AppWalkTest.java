/*
 * Drives the app with Robolectric from a first login to the counting screen, using the helpers
 * inherited from AppTestBase. The static home() and firstRunSite() chains are reused by
 * DetailEntryTest and HomeTest to reach a loaded Home, and each step asserts which activity the
 * previous one started, so a wrong route fails where it turns off. The test then downloads, checks
 * the row counts of each provider table and checks the extras Home hands to DetailEntry.
 */
package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.vallelia.pi2odata.home.Home;

import org.junit.Test;

import unnamed.ProviderContract.Uris;

/** The app's walk: Login, ChangePassword, SiteDetails, Home, download, Next, DetailEntry. */
public class AppWalkTest extends AppTestBase {

    // A first run as STOCK1: Login, ChangePassword, site 1002 (one sloc, 0001) on SiteDetails, then
    // Home once its sloc spinner is filled
    static Home home() throws InterruptedException {
        // Uses the first-run user, his original password and site 1002.
        return home("stock1", "count1", "1002");
    }

    /**
     * Chains firstRunSite, the site change on SiteDetails and the opening of Home, so the caller
     * gets a Home already bound to siteCode.
     */
    static Home home(String user, String password, String siteCode) throws InterruptedException {
        Intent toHome = LoginScreensTest.changeSite(firstRunSite(user, password), siteCode);
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        Home home = open(Home.class, toHome);
        // The lambda returns null while storeid is empty, so await keeps waiting until Home's
        // asynchronous load fills the site; returning earlier would let callers read empty views.
        await(() -> text(home, R.id.storeid).isEmpty() ? null : home);
        return home;
    }

    // Login on a device with no site: the password changes (to the old one + "new"), then the
    // SiteDetails it starts, which shows no current site
    static SiteDetails firstRunSite(String user, String password) throws InterruptedException {
        Intent toPassword = login(user, password);
        assertEquals(ChangePassword.class.getName(), toPassword.getComponent().getClassName());
        ChangePassword change = open(ChangePassword.class, toPassword);
        // The new password and its confirmation match, so the change is accepted and the user's
        // password is now the old one plus "new".
        LoginScreensTest.passwords(change, password, password + "new", password + "new");
        // The alert after the change must be dismissed before the started activity is read.
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent toSite = nextStarted(change);
        assertEquals(SiteDetails.class.getName(), toSite.getComponent().getClassName());
        SiteDetails site = open(SiteDetails.class, toSite);
        // An empty current site proves that no site was stored on the device, which is the
        // first-run case the rest of the chain depends on.
        assertEquals("", text(site, R.id.tv_currentSiteValue));
        return site;
    }

    @Test
    public void firstLoginChoosesSiteDownloadsAndReachesDetailEntry() throws Exception {
        Home home = home();
        assertEquals("1002", text(home, R.id.storeid));
        assertEquals("0001", text(home, R.id.storeName));
        assertEquals("Welcome STOCK1", text(home, R.id.homeHeader));
        // Next stays disabled until a download puts documents on the device.
        assertEquals(false, home.findViewById(R.id.next).isEnabled());

        click(home.findViewById(R.id.download));
        assertEquals("PI Documents downloaded successfully", message(alert()));
        // 1002/0001: two lines, four UOMs and three EANs of its two articles, one LBS, the export row
        assertEquals(2, rows(Uris.itemUri));
        assertEquals(4, rows(Uris.uomUri));
        assertEquals(3, rows(Uris.eanUri));
        assertEquals(1, rows(Uris.fixtureUri));
        assertEquals(1, rows(Uris.exportUri));
        // The successful download is what enables Next.
        assertTrue(home.findViewById(R.id.next).isEnabled());

        click(home.findViewById(R.id.next));
        Intent toDetail = nextStarted(home);
        assertEquals(DetailEntry.class.getName(), toDetail.getComponent().getClassName());
        // The extras carry the sloc from Home, the posting date Home shows, Add_item true and
        // fetch type "F".
        assertEquals("0001", toDetail.getStringExtra("Sloccode"));
        assertEquals(text(home, R.id.postingdate), toDetail.getStringExtra("countDate"));
        assertTrue(toDetail.getBooleanExtra("Add_item", false));
        assertEquals("F", toDetail.getStringExtra("Fetchtype"));
        // Home finishes itself when it starts DetailEntry, so this Home instance is not resumed
        // later.
        assertTrue(home.isFinishing());
        DetailEntry detail = open(DetailEntry.class, toDetail);
        assertEquals("500002", text(detail, R.id.tv_PIDocNOValue));
    }
}
