package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.vallelia.pi2odata.home.Home;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import unnamed.AppState;
import unnamed.ProviderContract.Uris;

/** Settings' jobs and the background upload, from Login, against the backend stand-in. */
public class SettingsTest extends AppTestBase {

    static final String OAT_MILK = "7394376616037", ESPRESSO = "4006381333931";

    // Home (site 1002, sloc 0001) after a download; in DetailEntry LBS 7 is opened and each EAN
    // counted with the quantity after it; then back on Home
    static Home counted(String... eanAndQuantity) throws Exception {
        Home home = HomeTest.home();
        HomeTest.download(home);
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        click(home.findViewById(R.id.next));
        DetailEntry entry = open(DetailEntry.class, nextStarted(home));
        enter(entry, R.id.et_search, "LLBS110017", EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < eanAndQuantity.length; i += 2) {
            enter(entry, R.id.et_search, eanAndQuantity[i], EditorInfo.IME_ACTION_SEARCH);
            enter(entry, R.id.et_quantity, eanAndQuantity[i + 1], EditorInfo.IME_ACTION_DONE);
        }
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return open(Home.class, nextStarted(entry));
    }

    // Types the text, sends the editor action and waits until the screen's progress dialog is gone
    static void enter(DetailEntry entry, int id, String text, int action) throws InterruptedException {
        EditText field = entry.findViewById(id);
        field.setText(text);
        field.onEditorAction(action);
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() ? true : null);
    }

    static Settings settings(Home home) throws InterruptedException {
        click(home.findViewById(R.id.settings));
        return open(Settings.class, nextStarted(home));
    }

    // MATNR:ERFMG:UPDATED of each counted row
    static String counts() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uris.itemNewUri, null, null, null, "MATNR")) {
            while (c.moveToNext()) {
                rows.append(rows.length() == 0 ? "" : " ").append(c.getString(c.getColumnIndex("MATNR"))).append(':')
                        .append(c.getDouble(c.getColumnIndex("ERFMG"))).append(':').append(c.getString(c.getColumnIndex("UPDATED")));
            }
        }
        return rows.toString();
    }

    // Taps Ok on the alert showing and returns the next alert's message
    static String confirm() throws InterruptedException {
        AlertDialog question = alert();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message(await(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d != question && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
        }));
    }

    // The reset dialog with the LBS and article typed, Ok tapped; returns the dialog
    static Dialog reset(Settings settings, Dialog dialog, String lbs, String article) {
        if (dialog == null) {
            click(settings.findViewById(R.id.btn_resetData));
            dialog = ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.edt_lbs_dialog_resetData)).setText(lbs);
        ((EditText) dialog.findViewById(R.id.edt_article_dialog_resetData)).setText(article);
        dialog.findViewById(R.id.btn_ok_dialog_resetData).performClick();
        return dialog;
    }

    static void dismiss(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void changePasswordAndChangeSiteComeBackToSettings() throws Exception {
        Settings settings = settings(HomeTest.home());
        click(settings.findViewById(R.id.btn_ChangePWD));
        ChangePassword password = open(ChangePassword.class, nextStarted(settings));
        password.onBackPressed();
        settings = open(Settings.class, nextStarted(password));
        click(settings.findViewById(R.id.btn_ChangeSite));
        SiteDetails site = open(SiteDetails.class, nextStarted(settings));
        site.onBackPressed();
        assertEquals(Settings.class.getName(), nextStarted(site).getComponent().getClassName());
    }

    @Test
    public void resetByLbsAndArticleThenByLbs() throws Exception {
        Settings settings = settings(counted(OAT_MILK, "4", ESPRESSO, "6"));
        assertEquals("100001:6.0:X 100003:4.0:X", counts());

        // An LBS that doesn't exist is refused; the dialog stays for correction
        Dialog dialog = reset(settings, null, "0099", "");
        AlertDialog refused = alert();
        assertEquals("Please enter valid LBS and try again.", message(refused));
        dismiss(refused);

        // Typed with leading zeros, compared as stored; the reset row is flagged for upload
        reset(settings, dialog, "0007", "000100003");
        AlertDialog done = alert();
        assertEquals("The article reset succefully w.r.t LBS!", message(done));
        assertEquals("100001:6.0:X 100003:0.0:X", counts());
        dismiss(done);

        reset(settings, null, "07", "");
        assertEquals("All the articles reset succefully w.r.t LBS!", confirm());
        assertEquals("100001:0.0:X 100003:0.0:X", counts());
    }

    @Test
    public void resetAllThenClearLocalDatabase() throws Exception {
        Settings settings = settings(counted(ESPRESSO, "6"));
        click(settings.findViewById(R.id.btn_resetAll));
        assertEquals("All the articles reset successfully!", confirm());
        assertEquals("100001:0.0:X", counts());
        dismiss(alert());

        click(settings.findViewById(R.id.btn_clearLocalDB));
        assertEquals("Cleared Local Database Successfully!!!", confirm());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("pi_odata.db").getPath(), null, 0);
        StringBuilder left = new StringBuilder();
        for (String table : new String[]{"table_item", "table_item_new", "table_uom", "table_ean", "table_export",
                "table_fixture", "table_ctime", "table_tc", "table_details", "sqlite_sequence"}) {
            try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
                c.moveToFirst();
                left.append(c.getInt(0) == 0 ? "" : table + " ");
            }
        }
        db.close();
        assertEquals("", left.toString());
        dismiss(alert());
        assertEquals(Home.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void alarmScheduledByHomeUploadsCountedRows() throws Exception {
        counted(ESPRESSO, "6");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The receiver starts the upload 20 s after the alarm
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> counts().equals("100001:6.0:") ? true : null);

        List<JsonObject> uploads = BackendServer.uploads();
        assertEquals(1, uploads.size());
        JsonObject line = uploads.get(0).getAsJsonArray("FPImportToItems").get(0).getAsJsonObject();
        assertEquals("0100000002/001/100001/6.0", line.get("Iblnr").getAsString() + "/" + line.get("Zeili").getAsString()
                + "/" + line.get("Matnr").getAsString() + "/" + line.get("Erfmg").getAsString());
        assertEquals(AppState.controlNumber, uploads.get(0).get("Ctrlno").getAsString());
    }
}
