/*
 * Starts the app in Robolectric as a launcher would and prints the view tree of the first screen
 * to standard output. It makes no assertions and fails only if startup throws. The backend listens
 * on the port parsed from service_root, so the app's first requests reach it. It is stopped in
 * finally even when the activity fails to start, which frees the port for the next run.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import com.vallelia.pi2odata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the backend stand-in at the address of the service_root setting, then the app
 * as Android starts it (Robolectric has made the manifest's Application, PI2OdataApp), its launcher
 * activity from the manifest, and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer.start(Uri.parse(app.getString(R.string.service_root)).getPort());
        try {
            // getLaunchIntentForPackage returns null when the manifest declares no launcher
            // activity, and the next line would then throw.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() drives create, start, resume and visible, so the layout is inflated and
            // attached before the tree is walked.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            BackendServer.stop();
        }
    }

    // Each visible view with an id: its id name, type and text
    public static void print(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, even if its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // the app's own ids (package 0x7f), not the framework's
        if (view.getId() >>> 24 == 0x7f) {
            // Only TextView and its subclasses, such as Button and EditText, get their text
            // printed; every other view prints just its id name and class.
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ("
                    + view.getClass().getSimpleName() + ")" + text);
        }
        // Recurses depth first in child order, so the output follows the layout from top to
        // bottom.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
