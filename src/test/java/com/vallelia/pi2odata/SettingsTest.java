/*
 * Tests the Settings screen's jobs and the background upload, each starting from a login at site
 * 1003 as STOCK5 and some counting in LBS 51. The helpers build that state in order: lbsOpened
 * reaches DetailEntry with the LBS open, counted scans codes there and returns to Home, and
 * Settings is opened from that Home. The counts helper renders the counted-item table as a string
 * so one assertion can compare quantities and upload flags. Settings' actions are driven through
 * their dialogs, with confirm and dismiss tapping the buttons and returning messages. The last
 * test fires the alarm Home schedules and checks what the backend server recorded.
 */
package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.vallelia.pi2odata.home.Home;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import unnamed.AppState;
import unnamed.ProviderContract.Uris;

/** Settings' jobs and the background upload, from Login, against the backend stand-in. */
public class SettingsTest extends AppTestBase {

    // EANs of 100001 and 100002, both on LBS 51 of site 1003
    static final String ESPRESSO = "4006381333931", TEA = "5000112548167";

    // STOCK5 at site 1003 (LBS 51 and 52 his, 53 STOCK1's), downloaded, Next, and LBS 51 opened in
    // DetailEntry; Home counts in "one" mode
    static DetailEntry lbsOpened() throws InterruptedException {
        // Login, download and Next are done by the DetailEntry test helpers; scanning the LBS code
        // opens it.
        DetailEntry entry = DetailEntryTest.next(DetailEntryTest.home());
        scan(entry, DetailEntryTest.LBS_51);
        return entry;
    }

    // Each code scanned in LBS 51 (+1 a scan); then back on Home
    static Home counted(String... codes) throws InterruptedException {
        DetailEntry entry = lbsOpened();
        // Each scan adds 1 to the code's counted quantity, so a code passed twice counts 2.
        for (String code : codes) {
            scan(entry, code);
        }
        // Going back stores the counts and returns the Home that Settings is opened from.
        return back(entry);
    }

    // MATNR:ERFMG:UPDATED of each counted row
    static String counts() {
        StringBuilder rows = new StringBuilder();
        // Sorted by MATNR so the string is stable; two espresso scans and one tea give
        // "100001:2.0:X 100002:1.0:X", ERFMG being read as a double.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uris.itemNewUri, null, null, null, "MATNR")) {
            while (c.moveToNext()) {
                rows.append(rows.length() == 0 ? "" : " ").append(c.getString(c.getColumnIndex("MATNR"))).append(':')
                        .append(c.getDouble(c.getColumnIndex("ERFMG"))).append(':').append(c.getString(c.getColumnIndex("UPDATED")));
            }
        }
        return rows.toString();
    }

    static int totalCount() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uris.totalCountUri, null, null, null, null)) {
            // The last row's TOTALCOUNT is taken and parsed as a whole number.
            c.moveToLast();
            return Integer.parseInt(c.getString(c.getColumnIndex("TOTALCOUNT")));
        }
    }

    // Taps Ok on the question showing and returns the message of the alert that follows
    static String confirm() throws InterruptedException {
        AlertDialog question = alert();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog that is not the question, is showing and is not a progress dialog, so
        // the result alert is read and not the spinner.
        return message(await(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d != question && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
        }));
    }

    // The reset dialog (opened when null) with the LBS and article typed and Ok tapped
    static Dialog reset(Settings settings, Dialog dialog, String lbs, String article) {
        // A null dialog means the reset dialog is opened from its button; otherwise the one kept
        // open after a refusal is typed into again.
        if (dialog == null) {
            click(settings.findViewById(R.id.btn_resetData));
            dialog = ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.edt_lbs_dialog_resetData)).setText(lbs);
        ((EditText) dialog.findViewById(R.id.edt_article_dialog_resetData)).setText(article);
        dialog.findViewById(R.id.btn_ok_dialog_resetData).performClick();
        return dialog;
    }

    // The message of the alert showing, which is then closed
    static String dismiss(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The message is read from the dialog after the click that closes it.
        return message(dialog);
    }

    @Test
    public void backFromChangePasswordComesBackToSettings() throws Exception {
        Settings settings = settings(AppWalkTest.home("stock5", "count5", "1003"));
        click(settings.findViewById(R.id.btn_ChangePWD));
        ChangePassword password = open(ChangePassword.class, nextStarted(settings));
        // Back from the password screen starts Settings again.
        password.onBackPressed();
        assertEquals(Settings.class.getName(), nextStarted(password).getComponent().getClassName());
    }

    @Test
    public void resetByLbsAndArticleThenByLbsOnlyForTheUsersLbs() throws Exception {
        Settings settings = settings(counted(ESPRESSO, ESPRESSO, TEA));
        // Both rows are counted and flagged X for upload.
        assertEquals("100001:2.0:X 100002:1.0:X", counts());

        // Refused: an LBS that doesn't exist, another user's LBS; the dialog stays for correction
        Dialog dialog = reset(settings, null, "0099", "");
        // The same dialog is kept so the next reset reuses it.
        assertEquals("Please enter valid LBS and try again.", dismiss(alert()));
        reset(settings, dialog, "0053", "");
        assertEquals("User STOCK5 not assigned to LBS 53", dismiss(alert()));

        // Typed with leading zeros, compared as stored; the reset row is flagged for upload
        reset(settings, dialog, "0051", "000100002");
        assertEquals("The article reset succefully w.r.t LBS!", dismiss(alert()));
        // Only that article's quantity goes to 0.0, and its row stays flagged for upload.
        assertEquals("100001:2.0:X 100002:0.0:X", counts());

        // An empty article resets the whole LBS, which first asks for confirmation; "051" also
        // matches LBS 51.
        reset(settings, null, "051", "");
        assertEquals("All the articles reset succefully w.r.t LBS!", confirm());
        assertEquals("100001:0.0:X 100002:0.0:X", counts());
    }

    @Test
    public void resetAllThenClearLocalDatabase() throws Exception {
        Settings settings = settings(counted(ESPRESSO));
        click(settings.findViewById(R.id.btn_resetAll));
        // Reset all asks first, then zeros every counted row while keeping the upload flag.
        assertEquals("All the articles reset successfully!", confirm());
        assertEquals("100001:0.0:X", counts());
        dismiss(alert());

        click(settings.findViewById(R.id.btn_clearLocalDB));
        assertEquals("Cleared Local Database Successfully!!!", confirm());
        // The database file is opened directly to check tables that the providers don't expose,
        // such as sqlite_sequence.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("pi_odata.db").getPath(), null, 0);
        StringBuilder left = new StringBuilder();
        for (String table : new String[]{"table_item", "table_item_new", "table_uom", "table_ean", "table_export",
                "table_fixture", "table_ctime", "table_tc", "table_details", "sqlite_sequence"}) {
            // Table names come only from the fixed list above, so the concatenated SQL holds no
            // outside text.
            try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
                c.moveToFirst();
                // Non-empty tables are collected by name so a failure shows which ones were left.
                left.append(c.getInt(0) == 0 ? "" : table + " ");
            }
        }
        db.close();
        assertEquals("", left.toString());
        dismiss(alert());
        // After clearing, Settings goes back to Home.
        assertEquals(Home.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void deleteManualArticlesLowersTheTotalCount() throws Exception {
        // 100004 is in no document: DetailEntry offers to add it by hand, and Ok adds it
        DetailEntry entry = lbsOpened();
        // 100004 is in no document, so the scan asks whether to add it by hand.
        scan(entry, "100004");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Settings settings = settings(back(entry));
        assertEquals("100004:1.0:X", counts());
        // Taken before the delete so the drop can be measured.
        int total = totalCount();

        click(settings.findViewById(R.id.btn_deleteAll));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the toast posted by the delete show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All the articles deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("", counts());
        // The total falls by exactly one, the article added by hand.
        assertEquals(total - 1, totalCount());
    }

    @Test
    public void alarmScheduledByHomeUploadsCountedRows() throws Exception {
        counted(ESPRESSO);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Home scheduled exactly one alarm after the counting.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The receiver starts the upload 20 s after the alarm
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A successful upload clears UPDATED, so the row reads "100001:1.0:" with the quantity
        // kept.
        await(() -> counts().equals("100001:1.0:") ? true : null);

        // The backend server recorded exactly one upload.
        List<JsonObject> uploads = BackendServer.uploads();
        assertEquals(1, uploads.size());
        JsonObject line = uploads.get(0).getAsJsonArray("FPImportToItems").get(0).getAsJsonObject();
        // Its first line carries the document, line, article and quantity counted, joined by "/".
        assertEquals("0100000003/001/100001/1.0", line.get("Iblnr").getAsString() + "/" + line.get("Zeili").getAsString()
                + "/" + line.get("Matnr").getAsString() + "/" + line.get("Erfmg").getAsString());
        // The upload's control number is the one the app holds in its state.
        assertEquals(AppState.controlNumber, uploads.get(0).get("Ctrlno").getAsString());
    }
}
