/*
 * Gives every screen a long toast shown through the application context, so the toast stays
 * visible after the activity finishes.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
