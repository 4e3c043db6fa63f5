/*
 * Base for Robolectric tests: before each test it starts a BackendServer on a free local port and
 * points AppState at it, and it stops the server afterwards. The static helpers build activities,
 * type into fields, tap after idling the main looper, and use await to poll for results that
 * arrive from real HTTP threads, such as the next started activity, a showing alert or the toast a
 * scan leaves. login and back chain these helpers into whole user paths.
 */
package com.vallelia.pi2odata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.vallelia.pi2odata.home.Home;

import unnamed.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.Supplier;

/** Drives the app's activities against the backend stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    // The stand-in runs on a free port (test runs may overlap); the app is pointed at it
    @Before
    public void startBackend() throws Exception {
        int port;
        // Port 0 asks the system for a free port; the socket is closed before BackendServer binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BackendServer.start(port);
        // The trailing slash is needed because AppState.setServiceRoot appends entity names
        // directly.
        AppState.setServiceRoot("http://127.0.0.1:" + port + "/pi2odata/");
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    // Runs the main looper until the value is there (tasks and HTTP run on real threads)
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 1000 times with 20 ms sleeps, about 20 s plus idle time before failing; each
        // round first runs pending main-looper tasks, so that posted callbacks can produce the
        // value.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // A null result means not yet; a condition is written as a supplier returning null or
            // any non-null value, as scan does with true.
            if (v != null) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    static <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so views are laid out and
        // listeners are set before the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The alert (not a progress dialog) showing now
    static AlertDialog alert() throws InterruptedException {
        return await(() -> {
            // getLatestDialog can return a ProgressDialog, which is itself an AlertDialog, so it
            // is skipped, as is a dialog that has been dismissed.
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
        });
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    // A tap after the screens' double-tap guard (3 s) has passed
    static void click(View view) {
        // Advancing the looper clock by 4 s also runs any tasks scheduled within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        view.performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int rows(Uri table) {
        return rows(table, null);
    }

    static int rows(Uri table, String where) {
        // Counts whatever the provider returns for the where text through the app's content
        // resolver; try-with-resources closes the cursor.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, where, null, null)) {
            return cursor.getCount();
        }
    }

    static Settings settings(Home home) throws InterruptedException {
        // Taps Home's settings button and opens Settings from the intent Home started.
        click(home.findViewById(R.id.settings));
        return open(Settings.class, nextStarted(home));
    }

    // Types the code in DetailEntry's scan field and sends the search action; returns the toast it left
    static String scan(DetailEntry screen, String code) throws InterruptedException {
        // Reset first so that an older toast is not taken for this scan's toast.
        ShadowToast.reset();
        EditText field = screen.findViewById(R.id.et_search);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until DetailEntry's progress dialog is no longer showing, then idles once more to
        // run tasks posted when it was dismissed.
        await(() -> screen.progressDialog.isShowing() ? null : true);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    // DetailEntry's Back: the Home it starts
    static Home back(DetailEntry screen) throws InterruptedException {
        // Sends only an ACTION_DOWN event, which is the event onKeyDown receives.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent toHome = nextStarted(screen);
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        return open(Home.class, toHome);
    }

    // Logs in and returns the screen Login starts
    static Intent login(String user, String password) throws InterruptedException {
        // Uses a fresh Login each time; the tap goes through click's 4 s idle, and the result is
        // the intent for ChangePassword or Home, as Login chooses.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login.findViewById(R.id.btn_login));
        return nextStarted(login);
    }
}
