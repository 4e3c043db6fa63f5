/*
 * Robolectric tests that drive the login, site, change-password, date-picker and two list screens
 * through their views, and check the toasts, dialogs, started intents, shared preferences,
 * provider rows and static app state that result. Most tests first reach Home through the shared
 * login walk, then open the next screen from the intent the previous one started, so each screen
 * runs with the state its real caller leaves. The small static helpers wrap the inherited typing,
 * clicking and waiting calls into the steps the tests repeat: answering the site question, reading
 * a toast, counting fixture rows. One test stops and restarts the backend server to reach the
 * screen's failure replies.
 */
package com.vallelia.pi2odata;

import static com.vallelia.pi2odata.AppWalkTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.sybase.persistence.PrivateDataVault;
import com.vallelia.pi2odata.home.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ProviderContract;

/** Login, SiteDetails, ChangePassword and the small screens, driven against the stand-in. */
public class LoginScreensTest extends AppTestBase {

    /**
     * Application context through which the tests reach the content resolver and the shared
     * preferences the screens use.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void awaitToast(String text) throws InterruptedException {
        // The lambda yields null until the latest toast text equals the expected text, and the
        // text itself once it does, so await ends only on that toast.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    static void addFixture() {
        // A single fixture row lets a test tell a site change that keeps the local tables from one
        // that wipes them.
        ContentValues fixture = new ContentValues();
        fixture.put("FIXID", "42");
        app().getContentResolver().insert(ProviderContract.Uris.fixtureUri, fixture);
    }

    static int fixtureRows() {
        // No selection, so every row of the fixture table is counted; try-with-resources closes
        // the cursor even if getCount throws.
        try (Cursor c = app().getContentResolver().query(ProviderContract.Uris.fixtureUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    // Asks for the new plant on the site screen (confirming the wipe when a site is shown) and
    // returns the answer shown
    static AlertDialog askSite(SiteDetails site, String plant) throws InterruptedException {
        type(site, R.id.et_newSiteCodeValue, plant);
        click(site.findViewById(R.id.btn_update));
        // The wipe question is asked only when a current site is shown; on first run that field is
        // empty and the answer alert comes straight away.
        if (!text(site, R.id.tv_currentSiteValue).isEmpty()) {
            alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return alert();
    }

    // Changes to the plant and returns the Home the site screen starts
    static Intent changeSite(SiteDetails site, String plant) throws InterruptedException {
        AlertDialog done = askSite(site, plant);
        // The success message must be shown before the neutral button, whose click makes the site
        // screen start its next activity.
        assertEquals("Site code changed Successfully", message(done));
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return nextStarted(site);
    }

    @Test
    public void loginRefusesEmptyFieldWrongPasswordAndLockedUser() throws Exception {
        // setup() takes the activity through create, start and resume so its views are ready to
        // type into.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.username, "stock1");
        // Only the user name is filled, so the empty-field check fires before any request is made.
        click(login.findViewById(R.id.btn_login));
        awaitToast("Please enter user name and password");
        // Both fields are now filled but the password is not the one the backend expects for
        // stock1.
        type(login, R.id.password, "count2");
        click(login.findViewById(R.id.btn_login));
        awaitToast("User name or password is not correct");
        // the stand-in's AuthChecks refuse a locked user
        type(login, R.id.username, "stock3");
        type(login, R.id.password, "count3");
        click(login.findViewById(R.id.btn_login));
        // The user name is upper-cased in the message: stock3 shows as STOCK3.
        awaitToast("User STOCK3 is locked");
        // None of the three refusals may leave the login screen or start another one.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void laterLoginGoesToHomeWithSavedSiteAndOpenLbs() throws Exception {
        // A first login has run, so the login below is a repeat with a saved site.
        home();
        // what logout leaves in the prefs
        app().getSharedPreferences("MyPIPref", Context.MODE_PRIVATE).edit()
                .putBoolean("isLBSOpen", true).putString("CurrentLBS", "42").commit();
        // Cleared here so that the assertion below proves the login itself reopened the LBS from
        // the preferences.
        DetailEntry.lbsOpen = false;
        Intent later = login("stock1", "count1new");
        assertEquals(Home.class.getName(), later.getComponent().getClassName());
        // The saved site's code and description travel as extras, and "No" marks that the site was
        // not changed on this login.
        assertEquals("1002", later.getStringExtra("codeChanged"));
        assertEquals("Vallelia North", later.getStringExtra("descrChanged"));
        assertEquals("No", later.getStringExtra("Sitechanged"));
        assertTrue(DetailEntry.lbsOpen);
        assertEquals("42", DetailEntry.fixId);
        // The user name is stored upper-cased in the preferences.
        assertEquals("STOCK1", app().getSharedPreferences("MyPIPref", Context.MODE_PRIVATE).getString("UNAME", null));
        // Opening Home with the intent checks that it starts with those extras.
        open(Home.class, later);
    }

    @Test
    public void firstRunRefusesPlantThenTakesDefaultSiteAndKeepsTables() throws Exception {
        SiteDetails site = AppWalkTest.firstRunSite("stock2", "count2");
        // Added before the site change so the row count below shows whether the first-run change
        // keeps the tables.
        addFixture();
        // On first run a site must be chosen, so back is refused with a toast and the screen
        // stays.
        site.onBackPressed();
        awaitToast("Please Change the site before going back");
        assertFalse(site.isFinishing());

        // The user is upper-cased in the refusal, and the screen stays for another plant.
        AlertDialog refused = askSite(site, "2001");
        assertEquals("User STOCK2 is not authorised for site 2001", message(refused));
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // his only site, also his default
        Intent toHome = changeSite(site, "1001");
        // Unlike a plain login, a site change reports "Yes".
        assertEquals("Yes", toHome.getStringExtra("Sitechanged"));
        // The first-run change keeps the fixture row, where the change from Settings below leaves
        // zero.
        assertEquals(1, fixtureRows());
        Home home = open(Home.class, toHome);
        // The store field may still be empty right after the screen opens, so wait until it shows
        // text before reading it.
        await(() -> text(home, R.id.storeid).isEmpty() ? null : home);
        assertEquals("1001", text(home, R.id.storeid));
    }

    @Test
    public void siteChangeFromSettingsWipesTablesAndAppliesSettings() throws Exception {
        Settings settings = settings(home());
        addFixture();
        click(settings.findViewById(R.id.btn_ChangeSite));
        Intent toSite = nextStarted(settings);
        SiteDetails leaving = open(SiteDetails.class, toSite);
        // Back is allowed here because a site already exists, and it returns to Settings rather
        // than being refused.
        leaving.onBackPressed();
        assertEquals(Settings.class.getName(), nextStarted(leaving).getComponent().getClassName());

        // A new site screen is opened from the same intent because the first one was left by
        // pressing back.
        assertEquals(Home.class.getName(), changeSite(open(SiteDetails.class, toSite), "1001").getComponent().getClassName());
        // Changing the site from Settings wipes the fixture table.
        assertEquals(0, fixtureRows());
        // The site's settings are applied to the static state: code, description, default storage
        // location and a list of two locations.
        assertEquals("1001", AppSettings.siteCode);
        assertEquals("Vallelia Centre", AppSettings.siteDescription);
        assertEquals("0001", AppSettings.slocCode);
        assertEquals(2, AppState.slocSettings.size());
        assertEquals("0002", AppState.slocSettings.get(1).getCode());
    }

    /**
     * Fills all three fields and taps change without waiting, so each caller waits for the toast
     * or alert its case produces.
     */
    static void passwords(ChangePassword screen, String old, String fresh, String repeat) {
        type(screen, R.id.et_oldPassword, old);
        type(screen, R.id.et_NewPassword, fresh);
        type(screen, R.id.et_repeatNewPassword, repeat);
        click(screen.findViewById(R.id.btn_changePassword));
    }

    @Test
    public void changePasswordChecksAndChangesVaultAndBackend() throws Exception {
        Settings settings = settings(home());
        click(settings.findViewById(R.id.btn_ChangePWD));
        ChangePassword screen = open(ChangePassword.class, nextStarted(settings));
        // Wrong old password is caught first, before the new passwords are compared.
        passwords(screen, "count2", "newpass1", "newpass1");
        awaitToast("Enter correct old Password");
        // Correct old password, but the repeat differs from the new one.
        passwords(screen, "count1new", "newpass1", "newpass2");
        awaitToast("Password does not match!");
        // Matching but only 3 characters, under the 6 the message asks for; this check answers
        // with an alert instead of a toast.
        passwords(screen, "count1new", "abc", "abc");
        AlertDialog refused = alert();
        assertEquals("The new password must have at least 6 characters", message(refused));
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        passwords(screen, "count1new", "newpass1", "newpass1");
        AlertDialog done = alert();
        assertEquals("Password changed Successfully", message(done));
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent next = nextStarted(screen);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // Returning to Home after a password change keeps the site, hence "No".
        assertEquals("No", next.getStringExtra("Sitechanged"));
        // The vault is opened with the app's vault password and that password plus "Salt", and
        // must now hold the new password.
        PrivateDataVault.init(app());
        PrivateDataVault vault = PrivateDataVault.getVault(AppState.vaultName);
        vault.unlock(AppState.vaultPassword, AppState.vaultPassword + "Salt");
        assertEquals("newpass1", vault.getString("password"));
        // Logging in with the new password proves the backend accepted the change too.
        assertEquals(Home.class.getName(), login("stock1", "newpass1").getComponent().getClassName());
    }

    @Test
    public void changePasswordTellsOfFailedRequestAndRefusedReply() throws Exception {
        Settings settings = settings(home());
        click(settings.findViewById(R.id.btn_ChangePWD));
        ChangePassword screen = open(ChangePassword.class, nextStarted(settings));
        // With the server down the request fails, which the screen reports as a missing network.
        BackendServer.stop();
        passwords(screen, "count1new", "newpass1", "newpass1");
        AlertDialog failed = alert();
        assertEquals("No network connection!", message(failed));
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The progress dialog must be closed after a failure so the screen can be used again.
        assertFalse(screen.progressDialog.isShowing());

        // the stand-in is back with the first password, so it refuses the vault's (401)
        BackendServer.start(new URL(AppState.serviceRoot).getPort());
        passwords(screen, "count1new", "newpass1", "newpass1");
        // A refused reply gets a different message from a failed request, and also closes the
        // progress dialog.
        assertEquals("Please try again later!", message(alert()));
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void datePickerRefusesFutureAndReturnsDateHomeShows() throws Exception {
        Home home = home();
        click(home.dateButton);
        // The date button starts the picker for a result, which the shadow records.
        ShadowActivity.IntentForResult request = await(() -> shadowOf(home).getNextStartedActivityForResult());
        String[] shown = home.dateButton.getText().toString().split("-");
        // The button shows day-month-year and the picker is handed year-month-day, so the three
        // parts are reversed.
        assertEquals(shown[2] + "-" + shown[1] + "-" + shown[0], request.intent.getStringExtra("Date"));
        DatePickerActivity picker = open(DatePickerActivity.class, request.intent);
        // The first day of next year is always in the future, whatever day the test runs.
        picker.datePicker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        click(picker.findViewById(R.id.btnset));
        awaitToast("You can not set future date");
        // DatePicker months count from zero, so month 2 is the third month and comes back as "03".
        picker.datePicker.updateDate(2024, 2, 7);
        click(picker.findViewById(R.id.btnset));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("2024-03-07", result.getStringExtra("DATE"));
        // Delivering the picker's result to Home makes it reformat the date for its button.
        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);
        assertEquals("07-03-2024", home.dateButton.getText().toString());
        // started with no extras, it shows today
        DatePickerActivity bare = open(DatePickerActivity.class, new Intent(app(), DatePickerActivity.class));
        // Without a Date extra the picker opens on today, checked by the day of the month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), bare.datePicker.getDayOfMonth());
    }

    @Test
    public void returnListShowsMessagesAndReturnsCancel() throws Exception {
        // A non-empty overwrite extra makes the screen offer Cancel as well as Ok.
        Intent intent = new Intent(app(), ReturnList.class)
                .putStringArrayListExtra("returnList", new ArrayList<>(Arrays.asList("Document 0100000001 is counted", "Overwrite it?")))
                .putExtra("source", "home").putExtra("overwrite", "x");
        ReturnList cancel = open(ReturnList.class, intent);
        // The list shows the messages in the order passed, so item 1 is the second message.
        assertEquals("Overwrite it?", ((ListView) cancel.findViewById(R.id.lv_returntable)).getAdapter().getItem(1));
        click(cancel.findViewById(R.id.btn_cancel));
        // Cancel answers "yes" in the result.
        assertEquals("yes", shadowOf(cancel).getResultIntent().getStringExtra("Cancel"));

        // An empty overwrite extra hides Cancel, leaving only Ok.
        ReturnList ok = open(ReturnList.class, intent.putExtra("overwrite", ""));
        assertEquals(View.GONE, ok.findViewById(R.id.btn_cancel).getVisibility());
        click(ok.findViewById(R.id.btn_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals("no", shadowOf(ok).getResultIntent().getStringExtra("Cancel"));
    }

    @Test
    public void notificationListShowsSearchResultsAndReturnsPick() throws Exception {
        AppState.searchResults.clear();
        // The first two entries differ only by leading zeros in the article number.
        AppState.searchResults.addAll(Arrays.asList("000100001~Espresso beans 1kg~70001",
                "100001~Espresso beans 1kg~70001", "100003~Oat milk 1l~70003"));
        NotificationList list = open(NotificationList.class, new Intent(app(), NotificationList.class));
        ListView view = list.findViewById(R.id.listView1);
        // Three entries give two rows, because those two are shown as one.
        assertEquals(2, view.getAdapter().getCount());
        shadowOf(view).performItemClick(1);
        // The picked row's full entry and its position come back as strings.
        assertEquals("100003~Oat milk 1l~70003", shadowOf(list).getResultIntent().getStringExtra("Product"));
        assertEquals("1", shadowOf(list).getResultIntent().getStringExtra("Position"));
        // Picking empties the shared search results.
        assertTrue(AppState.searchResults.isEmpty());
    }
}
