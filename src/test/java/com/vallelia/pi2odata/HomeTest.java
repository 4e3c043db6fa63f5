/*
 * Tests Home's download, delta, recount, logout and site handling against BackendServer running
 * locally. value() reads one column of the first matching row, and download() and press() return
 * the alert that ends each step, so tests chain their answers to dialogs. Some tests stop and
 * restart the server or drop the network through the ConnectivityManager shadow; a restart reuses
 * the port in AppState.serviceRoot so the app's URLs still reach it. Static state in AppState and
 * AppSettings, such as the password and site code, is read and sometimes set directly.
 */
package com.vallelia.pi2odata;

import static com.vallelia.pi2odata.AppWalkTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.sybase.persistence.PrivateDataVault;
import com.vallelia.pi2odata.home.Home;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ProviderContract.Uris;

/** Home's jobs, from Login, against the backend stand-in. */
public class HomeTest extends AppTestBase {

    static String value(Uri table, String where, String column) {
        // Queries every column; the result is null when no row matches, and the cursor is closed
        // either way.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, where, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }

    // Taps download and returns the alert that ends it (or asks first)
    static AlertDialog download(Home home) throws InterruptedException {
        click(home.findViewById(R.id.download));
        return alert();
    }

    // Answers the dialog and returns the next alert
    static AlertDialog press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        return alert();
    }

    @Test
    public void downloadWithBackendStoppedShowsNetworkAlertAndWorksOnceBack() throws Exception {
        Home home = home();
        // Stopping the server before the tap makes the download's request fail.
        BackendServer.stop();
        AlertDialog failed = download(home);
        assertEquals("Synchronization failed!", message(failed));
        // the client's failure (code 8888) showed its alert first
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The shown dialogs are in order, so the network alert is second to last, behind the final
        // failure alert.
        assertEquals("Please check your Network and Try Again. Contact Helpdesk if problem persists.",
                message((AlertDialog) shown.get(shown.size() - 2)));
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dismissing the failure closes the progress dialog and leaves Next disabled.
        assertFalse(home.progressDialog.isShowing());
        assertFalse(home.findViewById(R.id.next).isEnabled());

        // the stand-in is back, read afresh from its data file, where the password is the first one
        BackendServer.start(new URL(AppState.serviceRoot).getPort());
        // AppState.password is reset so the next request authenticates with the restored password.
        AppState.password = "count1";
        assertEquals("PI Documents downloaded successfully", message(download(home)));
        assertTrue(home.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void recountWhoseFetchFailsReportsOnlyTheFailure() throws Exception {
        Home home = home();
        // the connection is lost after the control number: the recount's fetch gets no reply
        BackendServer.stop();
        // FetchTask is built directly with its own progress dialog while the server is stopped, so
        // only its fetch is exercised.
        Home.FetchTask recount = home.new FetchTask(new ProgressDialog(home));
        recount.execute();
        // Waits until the task has finished before reading its alert.
        await(() -> recount.getStatus() == AsyncTask.Status.FINISHED ? true : null);
        // 100 only: no 200 "PI Documents downloaded successfully" after it
        assertEquals("Synchronization failed!", message(alert()));
        // The server is started again so that it is running after this test.
        BackendServer.start(new URL(AppState.serviceRoot).getPort());
    }

    @Test
    public void deltaAfterAnotherDevicesUploadAddsItsNewLine() throws Exception {
        Home home = home();
        assertEquals("PI Documents downloaded successfully", message(download(home)));
        // Another device books article 100003 on LBS 8, a line the event did not have
        String json = "{\"d\":{\"Pievntno\":\"500002\",\"Werks\":\"1002\",\"Lgort\":\"0001\",\"Ctrlno\":\"\","
                + "\"Deviceid\":\"other\",\"FPImportToItems\":[{\"Iblnr\":\"9999999999\",\"Zeili\":\"001\","
                + "\"Matnr\":\"100003\",\"FixId\":\"8\",\"Erfmg\":\"2.0\",\"Erfme\":\"EA\",\"Xnull\":\"\","
                + "\"WstiEnterdate\":\"\",\"WstiEntertime\":\"\"}]}}";
        HttpURLConnection post = (HttpURLConnection) new URL(AppState.postImportUrl).openConnection();
        post.setDoOutput(true);
        // Authenticates with STOCK1's changed password, count1 plus "new" from firstRunSite.
        post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("stock1:count1new".getBytes()));
        try (OutputStream out = post.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A 200 shows the backend accepted the line, so the next download has a delta.
        assertEquals(200, post.getResponseCode());

        // With data already on the device, download asks for a delta instead of starting.
        AlertDialog ask = download(home);
        assertEquals("Are you sure you want to download delta PI documents?", message(ask));
        assertEquals("PI Documents downloaded successfully", message(press(ask, AlertDialog.BUTTON_POSITIVE)));
        // table_item holds one row per article: the new line now stands for 100003
        assertEquals(2, rows(Uris.itemUri));
        assertEquals("003", value(Uris.itemUri, "MATNR='100003'", "ZEILI"));
        assertTrue(home.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void recountDownloadsOnlyIntoEmptyTables() throws Exception {
        Home home = home();
        ((CheckBox) home.findViewById(R.id.reCountData)).setChecked(true);
        AlertDialog ask = download(home);
        assertEquals("Are you sure that you want to download Recount data?", message(ask));
        assertEquals("PI Documents downloaded successfully", message(press(ask, AlertDialog.BUTTON_POSITIVE)));
        // LBS 7 is the recount LBS of 1002/0001, with both lines
        assertEquals("7", value(Uris.fixtureUri, null, "FIXID"));
        assertEquals(2, rows(Uris.itemUri));
        assertTrue(home.findViewById(R.id.next).isEnabled());

        // With data on the device a recount is refused
        download(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please Clear local Database.", await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void offlineDownloadAndLogoutAreRefused() throws Exception {
        Home home = home();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, which download and logout both check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AlertDialog offline = download(home);
        assertEquals("No Network Connection!", message(offline));
        offline.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        click(home.findViewById(R.id.btn_logout));
        AlertDialog again = alert();
        // assertNotSame proves that logout showed its own alert rather than leaving the download's
        // one up.
        assertNotSame(offline, again);
        assertEquals("No Network Connection!", message(again));
        // No item rows exist, since no download ran.
        assertEquals(0, rows(Uris.itemUri));
    }

    @Test
    public void logoutUploadsTheCountedRowAndReturnsToLogin() throws Exception {
        Home home = home();
        download(home);
        DetailEntry detail = DetailEntryTest.next(home);
        // LBS 7 opened and 5 pieces of line 001 (article 100001) counted in default mode, not yet
        // saved (UPDATED X); LBS 7 left open
        scan(detail, "LLBS1100100007");
        scan(detail, "4006381333931");
        DetailEntryTest.enter(detail, "5");
        Home back = back(detail);
        // Waits for the returned Home to finish loading before logout.
        await(() -> text(back, R.id.storeid).isEmpty() ? null : back);

        click(back.findViewById(R.id.btn_logout));
        AlertDialog ask = alert();
        // Rows still flagged for upload make logout ask first.
        assertEquals("Data not yet saved, Are you sure you want to logout?", message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the upload, logout starts Login.
        Intent toLogin = nextStarted(back);
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

        // with the control number of the download, kept encrypted in the prefs
        JsonObject upload = BackendServer.uploads().get(0);
        assertEquals("0000000001", upload.get("Ctrlno").getAsString());
        JsonObject line = upload.getAsJsonArray("FPImportToItems").get(0).getAsJsonObject();
        assertEquals(Arrays.asList("0100000002", "001", "5.0"), Arrays.asList(line.get("Iblnr").getAsString(),
                line.get("Zeili").getAsString(), line.get("Erfmg").getAsString()));
        // The upload clears the row's UPDATED flag to empty.
        assertEquals("", value(Uris.itemNewUri, null, "UPDATED"));
        PrivateDataVault.init(back);
        // Logout removes the vault and the UNAME preference but keeps the open LBS: isLBSOpen
        // stays true and CurrentLBS is still 7.
        assertFalse(PrivateDataVault.vaultExists(AppState.vaultName));
        SharedPreferences prefs = back.getSharedPreferences("MyPIPref", 0);
        assertNull(prefs.getString("UNAME", null));
        assertTrue(prefs.getBoolean("isLBSOpen", false));
        assertEquals("7", prefs.getString("CurrentLBS", null));
    }

    @Test
    public void slocWithoutDocumentsShowsTheServerMessageInReturnList() throws Exception {
        // Settings -> change site to 1001, whose slocs are 0001 (a PI event) and 0002 (none)
        Home first = home();
        Settings settings = settings(first);
        click(settings.findViewById(R.id.btn_ChangeSite));
        SiteDetails site = open(SiteDetails.class, nextStarted(settings));
        type(site, R.id.et_newSiteCodeValue, "1001");
        click(site.findViewById(R.id.btn_update));
        // The positive answer confirms the change, and the neutral button dismisses the alert that
        // follows.
        press(alert(), AlertDialog.BUTTON_POSITIVE).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Home home = open(Home.class, nextStarted(site));
        // Waits until Home shows the new site 1001.
        await(() -> text(home, R.id.storeid).equals("1001") ? home : null);
        Spinner slocs = home.findViewById(R.id.sloc_val);
        assertEquals(Arrays.asList("0001(Sales floor)", "0002(Back store)"),
                Arrays.asList(slocs.getAdapter().getItem(0), slocs.getAdapter().getItem(1)));
        assertEquals("PI Documents downloaded successfully", message(download(home)));

        // Next follows the items of the sloc picked
        slocs.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting 0002 disables Next, since the downloaded items belong to 0001.
        assertFalse(home.findViewById(R.id.next).isEnabled());
        AlertDialog ask = download(home);
        assertEquals("Data for Store 1001, Sloc 0001 already downloaded. Overwrite?", message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent toList = nextStarted(home);
        assertEquals(ReturnList.class.getName(), toList.getComponent().getClassName());
        // The server's message comes back in the returnList extra of the started ReturnList.
        assertEquals(Arrays.asList("No PI document exists for Site 1001 and SLoc 0002"),
                toList.getStringArrayListExtra("returnList"));

        ReturnList list = open(ReturnList.class, toList);
        click(list.findViewById(R.id.btn_ok));
        // The result is handed back by hand; Next stays disabled and the item table is empty, so
        // the overwrite cleared 0001's rows.
        shadowOf(home).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertFalse(home.findViewById(R.id.next).isEnabled());
        assertEquals(0, rows(Uris.itemUri));

        // Back on 0001 after Home saved 0002 (Settings and back): the overwrite download
        Settings back = settings(home);
        // Back from Settings opens a new Home, which restores the saved sloc.
        back.onBackPressed();
        Home again = open(Home.class, nextStarted(back));
        await(() -> text(again, R.id.storeid).isEmpty() ? null : again);
        ((Spinner) again.findViewById(R.id.sloc_val)).setSelection(0);
        ask = download(again);
        // The overwrite prompt names 0002, the sloc last downloaded.
        assertEquals("Data for Store 1001, Sloc 0002 already downloaded. Overwrite?", message(ask));
        assertEquals("PI Documents downloaded successfully", message(press(ask, AlertDialog.BUTTON_POSITIVE)));
        // 0001 of site 1001 has four items.
        assertEquals(4, rows(Uris.itemUri));
        assertTrue(again.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void anotherUsersDefaultSiteIsTakenOnNo() throws Exception {
        // The first-run walk leaves site 1002 stored on the device.
        home();
        // The device's site is 1002; STOCK4 may use only his default site 1001
        Home home = open(Home.class, login("stock4", "count4"));
        await(() -> text(home, R.id.storeid).isEmpty() ? null : home);
        // shown before PopulateTask's progress dialog
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(ShadowAlertDialog.getShownDialogs().size() - 2);
        assertEquals("Your default site 1001 does not match with site 1002 on device. Do you want to switch to device site?", message(ask));
        // Answering No switches AppSettings to the user's default site 1001, its description and
        // sloc 0001, and Home shows 1001.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1001", "Vallelia Centre", "0001"),
                Arrays.asList(AppSettings.siteCode, AppSettings.siteDescription, AppSettings.slocCode));
        assertEquals("1001", text(home, R.id.storeid));
    }
}
