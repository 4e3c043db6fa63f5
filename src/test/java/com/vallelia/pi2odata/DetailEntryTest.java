/*
 * Tests DetailEntry, the counting screen, end to end: each test logs STOCK5 in at site 1003,
 * downloads through Home and opens DetailEntry in a chosen count mode. next() picks the mode by
 * clicking toggles and waits for the load, enter() types a quantity and fires done, save()
 * confirms the upload and returns its outcome, and uploaded() searches what BackendServer
 * received. The assertions read screen text, provider rows through SQL where clauses, static
 * AppState and DetailEntry fields, and the uploaded JSON. DetailEntry.fixId and
 * DetailEntry.lbsOpen are static and so outlive a screen instance, which is why one test clears
 * them by hand.
 */
package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vallelia.pi2odata.home.Home;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppState;
import unnamed.ProviderContract.Uris;
import java.util.ArrayList;
import java.util.List;

/** DetailEntry's jobs, reached from Login -> Home (after a download from the stand-in) -> Next. */
public class DetailEntryTest extends AppTestBase {

    /**
     * The code that opens and closes LBS 51; the invalid codes in the refusal test each differ
     * from it in a single digit.
     */
    static final String LBS_51 = "LLBS1100300051";

    // STOCK5 at site 1003 (LBS 51 and 52 his, 53 STOCK1's), downloaded; Home counts in "one" mode
    static Home home() throws InterruptedException {
        // Each test starts from a fresh first-run login, site change and download, so no test
        // depends on rows left by another.
        Home home = AppWalkTest.home("stock5", "count5", "1003");
        // The download's final alert confirms that data is on the device before DetailEntry reads
        // it.
        assertEquals("PI Documents downloaded successfully", message(HomeTest.download(home)));
        return home;
    }

    // Home's Next, after the count type toggles given (var, default, one)
    static DetailEntry next(Home home, int... toggles) throws InterruptedException {
        // Toggles are clicked in the order given: none leaves one mode, varqty alone gives var
        // mode, and varqty then defaultvar gives default mode, as the tests use them.
        for (int toggle : toggles) {
            click(home.findViewById(toggle));
        }
        click(home.findViewById(R.id.next));
        DetailEntry screen = open(DetailEntry.class, nextStarted(home));
        // The lambda returns the screen once its progress dialog was never created or is hidden,
        // so scans never run against a screen that is still loading.
        await(() -> screen.progressDialog == null || !screen.progressDialog.isShowing() ? screen : null);
        return screen;
    }

    // Back, then Next again
    static DetailEntry backAndNext(DetailEntry screen, int... toggles) throws InterruptedException {
        // A new DetailEntry is created each time, which is how a test switches count mode while
        // keeping the rows and the open LBS already stored.
        return next(back(screen), toggles);
    }

    // default: types the count and sends the done action
    static void enter(DetailEntry screen, String count) {
        EditText quantity = screen.findViewById(R.id.et_quantity);
        quantity.setText(count);
        // The count is taken on the done action; typing alone stores nothing, and the refusal test
        // shows that an empty text adds no row.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static JsonObject uploaded(String section, String key, String value) {
        // Searches every recorded upload in order and returns the first row of the section whose
        // key equals value; getAsString assumes every row has that key.
        for (JsonObject upload : BackendServer.uploads()) {
            for (JsonElement row : upload.getAsJsonArray(section)) {
                if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                    return row.getAsJsonObject();
                }
            }
        }
        // With no match the result is null, so a caller that chains get() fails with a
        // NullPointerException rather than with an assertion.
        return null;
    }

    static String save(DetailEntry screen) throws InterruptedException {
        // Save first asks for confirmation; after the positive answer the next alert carries the
        // outcome, whether success, a backend refusal or a network error.
        click(screen.findViewById(R.id.btn_savetobackend));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message(alert());
    }

    @Test
    public void countsByEanInOneAndDefaultModeThenClosesTheLbsAndSaves() throws Exception {
        DetailEntry screen = next(home());
        // scan returns the message the screen reports for the code.
        assertEquals("Opening the LBS >>>>51", scan(screen, LBS_51));
        // the scan ran after the screen's load, which cached the EANs of every article of the documents
        List<String> eans = new ArrayList<>();
        AppState.cachedEans.forEach(ean -> eans.add(ean.getEAN11()));
        assertTrue(eans.containsAll(List.of("4006381333931", "5000112548167", "7394376616037")));
        assertEquals("51", text(screen, R.id.tv_currentLBS));
        // Opening writes a count-time row for LBS 51 flagged for upload with no end time yet;
        // closing fills that end time, which the final upload carries as Countendt.
        assertEquals(1, rows(Uris.ctimeUri, "FIXID='51' AND UPDATEDFLAG='X' AND COUNTENDT IS NULL"));

        // one: each scan of the EAN adds 1 to the article's one row
        scan(screen, "5000112548167");
        // The EAN resolves to article 100002 and its description.
        assertEquals("100002", text(screen, R.id.tv_eanarticlevalue));
        assertEquals("Green tea 100 bags", text(screen, R.id.tv_descriptionvalue));
        scan(screen, "5000112548167");
        // Two scans in one mode give 1 + 1 = 2.0.
        assertEquals("2.0", text(screen, R.id.tv_dispQuantityValue));

        // default: the typed quantity is added
        screen = backAndNext(screen, R.id.varqty, R.id.defaultvar);
        assertEquals("51", text(screen, R.id.tv_currentLBS));
        scan(screen, "5000112548167");
        enter(screen, "5");
        // The typed 5 is added to the stored 2, giving 7.0 on the same row, which stays flagged
        // for upload.
        assertEquals("7.0", text(screen, R.id.tv_dispQuantityValue));
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100002' AND FIX_ID='51' AND ERFMG=7 AND UPDATED='X'"));
        // an article code, counted in the unit chosen
        scan(screen, "100001");
        android.widget.Spinner unit = screen.findViewById(R.id.et_uom);
        // The unit is chosen by its position in the spinner's adapter, and idling the main looper
        // runs the selection listener before the unit label is read.
        unit.setSelection(((android.widget.ArrayAdapter<String>) unit.getAdapter()).getPosition("CS"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("CS", text(screen, R.id.tv_uomValue));
        enter(screen, "2");
        // Article 100001 is stored in the chosen unit CS with the quantity 2.
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100001' AND FIX_ID='51' AND ERFME='CS' AND ERFMG=2"));

        // the LBS scanned again closes it
        assertEquals("Closing the current LBS >>>>51", scan(screen, LBS_51));
        assertEquals("", text(screen, R.id.tv_currentLBS));
        // Closing writes a details row for LBS 51 with status C and ARTCOUNT 2, the two articles
        // counted there (100002 and 100001).
        assertEquals(1, rows(Uris.detailsUri, "FIXID='51' AND STATUS='C' AND ARTCOUNT='2'"));

        assertEquals("All data is saved to backend.", save(screen));
        assertEquals("7.0", uploaded("FPImportToItems", "Matnr", "100002").get("Erfmg").getAsString());
        // Countendt is sent in the OData JSON form "/Date(...)/".
        assertTrue(uploaded("FPImportToCTIME", "FixId", "51").get("Countendt").getAsString().startsWith("/Date("));
        // A successful save clears the upload flag of every item and count-time row.
        assertEquals(0, rows(Uris.itemNewUri, "UPDATED='X'"));
        assertEquals(0, rows(Uris.ctimeUri, "UPDATEDFLAG='X'"));
    }

    @Test
    public void refusesShortCodesMisprintedOrForeignLbsOtherLbsUnknownArticlesAndLongOrEmptyQuantities() throws Exception {
        DetailEntry screen = next(home(), R.id.varqty, R.id.defaultvar);
        // Articles can only be counted while an LBS is open.
        assertEquals("LBS not opened.", scan(screen, "5000112548167"));
        // Two characters fall below the three-character minimum.
        assertEquals("Enter at least 3 characters.", scan(screen, "ab"));
        assertEquals("Invalid LBS code.", scan(screen, "LLBS2100300051"));
        assertEquals("Invalid LBS code.", scan(screen, "LLBS1100200051"));
        // A valid LBS assigned to another user is refused, and no LBS is opened.
        assertEquals("This LBS is not assigned to you.", scan(screen, "LLBS1100300053"));
        assertEquals("", text(screen, R.id.tv_currentLBS));

        scan(screen, LBS_51);
        // While 51 is open, another of his own LBS codes is refused until 51 is closed, but 53
        // still gets the assignment message, so ownership is checked before the open LBS.
        assertEquals("Please close the current LBS.", scan(screen, "LLBS1100300052"));
        assertEquals("This LBS is not assigned to you.", scan(screen, "LLBS1100300053"));
        assertEquals("51", text(screen, R.id.tv_currentLBS));

        scan(screen, "999999");
        AlertDialog offer = alert();
        assertEquals("Item does not exist in the Document, do you want to add?", message(offer));
        // The add offer for an unknown code is declined, and idling lets the dismissal finish
        // before the next scan.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        scan(screen, "5000112548167");
        ShadowToast.reset();
        // An eight-digit quantity is refused with a toast.
        enter(screen, "12345678");
        assertEquals("Check entered Quantity", ShadowToast.getTextOfLatestToast());
        enter(screen, "");
        // Neither the long nor the empty quantity wrote a row; the null where clause counts every
        // row.
        assertEquals(0, rows(Uris.itemNewUri, null));
    }

    @Test
    public void aSearchWithSeveralHitsOpensTheListAndCountsThePick() throws Exception {
        DetailEntry screen = next(home());
        scan(screen, LBS_51);
        // "1000" matches several articles, so instead of counting, the screen starts
        // NotificationList for a result with request code 3000.
        scan(screen, "1000");
        org.robolectric.shadows.ShadowActivity.IntentForResult list = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NotificationList.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(3000, list.requestCode);

        NotificationList picker = open(NotificationList.class, list.intent);
        android.widget.ListView hits = picker.findViewById(R.id.listView1);
        assertEquals(3, hits.getCount());
        int tea = 0;
        // Each hit's text starts with the article code and "~"; the loop finds the row of 100002
        // and assumes it is present.
        while (!hits.getItemAtPosition(tea).toString().startsWith("100002~")) {
            tea++;
        }
        hits.performItemClick(null, tea, tea);
        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the screen by hand.
        shadowOf(screen).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // In one mode the pick counts once, so the test waits until the quantity shows 1.0.
        await(() -> text(screen, R.id.tv_dispQuantityValue).equals("1.0") ? true : null);
        assertEquals("100002", text(screen, R.id.tv_eanarticlevalue));
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100002' AND FIX_ID='51' AND ERFMG=1 AND UPDATED='X'"));
    }

    // an unknown code, which has no unit rows, is added and counted; the backend refuses it, and no 900 follows
    @Test
    public void anUnknownCodeAddedAndCountedIsRefusedByTheBackend() throws Exception {
        DetailEntry screen = next(home(), R.id.varqty, R.id.defaultvar);
        scan(screen, LBS_51);
        scan(screen, "999999");
        // The positive answer adds the unknown code to the document.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        enter(screen, "3");
        // The row is stored as manually added with the typed 3.
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='999999' AND MANUALLY_ADDED='X' AND ERFMG=3"));

        // The save's outcome alert carries the backend's refusal text.
        assertEquals("Article 999999 is not carried in Site 1003 and SLoc 0001", save(screen));
        // Waits until AppState.syncInProgress clears; the same message is then the latest alert.
        await(() -> AppState.syncInProgress ? null : true);
        assertEquals("Article 999999 is not carried in Site 1003 and SLoc 0001", message(alert()));
        // The refused row keeps its upload flag, so it is sent again at the next save.
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='999999' AND UPDATED='X'"));
    }

    // var: the scan starts QuantityActivity (request 1) and the count it returns is saved
    static void countInQuantityActivity(DetailEntry screen, String code, String count) throws InterruptedException {
        // await polls until the screen has started an activity for a result; request code 1 marks
        // the quantity request.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = await(() -> shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(1, asked.requestCode);
        unnamed.QuantityActivity quantity = open(unnamed.QuantityActivity.class, asked.intent);
        type(quantity, R.id.et_quantityValue, count);
        quantity.findViewById(R.id.btn_quantityOk).performClick();
        // The result is handed back by hand, and idling runs the screen's handling of it before
        // the caller checks rows.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(quantity).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void varModeCountsThroughQuantityActivityAndAManualArticleIsBookedByTheBackend() throws Exception {
        DetailEntry screen = next(home(), R.id.varqty);
        scan(screen, LBS_51);
        scan(screen, "5000112548167");
        countInQuantityActivity(screen, "5000112548167", "4");
        // In var mode the count from QuantityActivity, 4, is stored on 100002's row.
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100002' AND ERFMG=4 AND UPDATED='X'"));

        scan(screen, "100004");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        countInQuantityActivity(screen, "100004", "2");
        assertEquals("Article added successfully!", ShadowToast.getTextOfLatestToast());
        // The positive answer adds 100004, and its row gets document number 9999999999, the manual
        // flag and the count 2.
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100004' AND IBLNR='9999999999' AND MANUALLY_ADDED='X' AND ERFMG=2"));

        scan(screen, "5000112548167");
        countInQuantityActivity(screen, "5000112548167", "6");
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100002' AND ERFMG=6"));
        // The second count of 100002 is stored as 6, and still only one row has the manual
        // document number, so counting a known article added no manual row.
        assertEquals(1, rows(Uris.itemNewUri, "IBLNR='9999999999'"));

        // the backend puts the manual article on a new line of the document: that line replaces it
        assertEquals("All data is saved to backend.", save(screen));
        // The upload sends the manual article under 9999999999.
        assertEquals("9999999999", uploaded("FPImportToItems", "Matnr", "100004").get("Iblnr").getAsString());
        assertEquals(0, rows(Uris.itemNewUri, "IBLNR='9999999999'"));
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100004' AND IBLNR='0100000003' AND ZEILI='004' AND ERFMG=2"));
        assertEquals(1, rows(Uris.itemUri, "MATNR='100004' AND IBLNR='0100000003'"));
    }

    @Test
    public void oneModeCountsAManualArticleOnItsRowDeletesItAndKeepsTheZeroFlagRules() throws Exception {
        DetailEntry screen = next(home());
        scan(screen, LBS_51);
        scan(screen, "100004");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // In one mode, adding the manual article counts it once, so the test waits for the row to
        // hold 1.
        await(() -> rows(Uris.itemNewUri, "MATNR='100004' AND MANUALLY_ADDED='X' AND ERFMG=1") == 1 ? true : null);
        // scanned again after an unknown code, the manual article's own row is counted
        scan(screen, "999998");
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        scan(screen, "100004");
        // A count of 2.0 and a single row show that the scan found the manual row instead of
        // adding another.
        assertEquals("2.0", text(screen, R.id.tv_dispQuantityValue));
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100004'"));
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100004' AND ERFMG=2"));

        click(screen.findViewById(R.id.btn_delete));
        // After confirming the delete, the test waits until the row is removed.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rows(Uris.itemNewUri, "MATNR='100004'") == 0 ? true : null);
        assertEquals("This article deleted successfully!", ShadowToast.getTextOfLatestToast());

        // the zero flag takes only a zero count, and a zero-flagged count is not raised
        android.widget.CheckBox zero = screen.findViewById(R.id.chk_zero);
        scan(screen, "5000112548167");
        zero.performClick();
        // The zero flag is refused while the count is above 0, and dismissing the alert leaves it
        // unchecked.
        assertEquals("Entered Quantity is greater than 0. Reset to 0.", message(alert()));
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(false, zero.isChecked());
        screen.findViewById(R.id.iv_add).performClick();
        scan(screen, "5000112548167");
        // After iv_add, the next scan shows 0.0, so the flag can now be set.
        assertEquals("0.0", text(screen, R.id.tv_dispQuantityValue));
        zero.performClick();
        // With the flag set, the row stores XNULL X and the count 0.
        assertEquals(1, rows(Uris.itemNewUri, "MATNR='100002' AND XNULL='X' AND ERFMG=0"));
        scan(screen, "5000112548167");
        // A one-mode scan, which would add 1, is refused while the flag is set, and the count
        // stays at 0.0.
        assertEquals("Uncheck 0-Flag.", message(alert()));
        assertEquals("0.0", text(screen, R.id.tv_dispQuantityValue));
    }

    @Test
    public void lbsListStepsWifiDeviceIdOfflineSaveAndTheOpenLbsReadBackAtTheNextStart() throws Exception {
        // A known ANDROID_ID lets the device-ID alert be checked by its text.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-7");
        DetailEntry screen = next(home());

        click(screen.findViewById(R.id.btn_LBSDetails));
        android.widget.ListView lbs = (android.widget.ListView) shadowOf(alert()).getView();
        // The LBS dialog lists STOCK5's two fixtures, 51 first, and the back key closes it.
        assertEquals(2, lbs.getAdapter().getCount());
        assertEquals("51", ((com.vallelia.pi2odata.entitytypes.FixtureList) lbs.getAdapter().getItem(0)).getFixId());
        alert().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        click(screen.findViewById(R.id.tv_nextLBS));
        // With no LBS open, next and back step through that list.
        assertEquals("52", text(screen, R.id.tv_currentLBS));
        click(screen.findViewById(R.id.tv_backLBS));
        assertEquals("51", text(screen, R.id.tv_currentLBS));

        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) screen.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        boolean on = wifi.isWifiEnabled();
        click(screen.findViewById(R.id.iv_wifi));
        // The wifi icon flips the adapter's enabled state, whichever it started in.
        assertEquals(!on, wifi.isWifiEnabled());

        click(screen.findViewById(R.id.iv_deviceIDdet));
        assertEquals("device-7", message(alert()));
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        scan(screen, LBS_51);
        click(screen.findViewById(R.id.tv_nextLBS));
        // Stepping is refused while an LBS is open, and 51 stays current.
        assertEquals("Please close the current LBS.", ShadowToast.getTextOfLatestToast());
        assertEquals("51", text(screen, R.id.tv_currentLBS));

        // the open LBS is kept encrypted in the prefs and read back at the next start
        String kept = screen.getSharedPreferences("MyPIPref", 0).getString("LBS", "");
        // The value stored under "LBS" is not empty and does not hold "51" as plain text.
        assertTrue(!kept.isEmpty() && !kept.contains("51"));
        DetailEntry.fixId = "";
        // Clearing the static fields leaves the stored preference as the only source from which
        // the next screen can recover 51.
        DetailEntry.lbsOpen = false;
        screen = backAndNext(screen);
        assertEquals("51", DetailEntry.fixId);
        assertEquals("Search Article code, EAN, Description", ((EditText) screen.findViewById(R.id.et_search)).getHint().toString());

        shadowOf((android.net.ConnectivityManager) screen.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // A save with no active network is refused before anything is uploaded.
        assertEquals("No network connection!", save(screen));
    }

    // the screen keeps its wake lock from create to destroy
    @Test
    public void releasesItsWakeLockWhenDestroyed() throws Exception {
        Home home = home();
        click(home.findViewById(R.id.next));
        // An ActivityController is built directly so that the test can drive pause, stop and
        // destroy itself.
        ActivityController<DetailEntry> screen = Robolectric.buildActivity(DetailEntry.class, nextStarted(home)).setup();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.pause().stop().destroy();
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void closingAnLbsThatAsksForABalanceTakesTheBalanceAndTheBackendBooksIt() throws Exception {
        DetailEntry screen = next(home(), R.id.varqty, R.id.defaultvar);
        // In default mode LBS 52 is opened and article 7394376616037 is counted as 3.
        scan(screen, "LLBS1100300052");
        scan(screen, "7394376616037");
        enter(screen, "3");
        scan(screen, "LLBS1100300052");
        android.app.Dialog balance = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Scanning 52 again to close it opens a balance dialog that shows the LBS number.
        assertEquals("52", ((TextView) balance.findViewById(R.id.tv_lbs_dialog_balCount)).getText().toString());
        ((EditText) balance.findViewById(R.id.edt_lbs_dialog_balCount)).setText("9");
        balance.findViewById(R.id.btn_ok_dialog_balcount).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", text(screen, R.id.tv_currentLBS));
        // The balance of 9 closes the LBS and is stored as a row with document number 8888888888,
        // count type B, LBS 52 and quantity 9.
        assertEquals(1, rows(Uris.itemNewUri, "IBLNR='8888888888' AND COUNT_TYPE='B' AND FIX_ID='52' AND ERFMG=9"));

        assertEquals("All data is saved to backend.", save(screen));
        // The upload carries the balance row as 9.0, and afterwards no row is still flagged.
        assertEquals("9.0", uploaded("FPImportToItems", "Iblnr", "8888888888").get("Erfmg").getAsString());
        assertEquals(0, rows(Uris.itemNewUri, "UPDATED='X'"));
    }
}
