/*
 * Lets the signed-in user change their password: a tap on the change button checks three text
 * fields against each other and against the password read from the encrypted vault, then posts the
 * old and new password to the change-password endpoint. The response callback only parses the
 * reply and posts a numeric code to a main-looper handler. The handler shows the matching dialog,
 * and after a success it writes the new password back to the vault and AppState before moving on
 * to site setup or Home. loadStoredPassword must run before the old-password check, because
 * storedPassword stays null until the vault has been unlocked and read.
 */
package com.vallelia.pi2odata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.ChangeUser;
import com.vallelia.pi2odata.home.Home;
import com.sybase.persistence.PrivateDataVault;

import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.BaseActivity;
import unnamed.ODataClient;
import unnamed.DeviceIdProvider;
import com.google.gson.Gson;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;

public class ChangePassword extends BaseActivity {

    // Variables
    public EditText newPasswordField;
    public EditText repeatPasswordField;
    public EditText oldPasswordField;
    public Button changeButton;
    public PrivateDataVault passwordVault;
    /**
     * Filled only by loadStoredPassword. It stays null if the vault does not exist or will not
     * unlock, and then no typed old password can match it.
     */
    public String storedPassword;
    public String newPassword;
    public String repeatPassword;
    public String oldPassword;
    /**
     * The last parsed server reply. The handler's error case reads its message, so it is always
     * set before code 200 is posted.
     */
    public ChangeUser changeUser;
    public ProgressDialog progressDialog;
    public String deviceId;
    /**
     * The vault keys are shared by the load and save methods. Changing either one stops the code
     * from reading values already stored under the old key.
     */
    public final String userIdKey = "userid";
    public final String passwordKey = "password";
    /**
     * Holds the Sitechanged extra, which is passed on to Settings when the user backs out of this
     * screen.
     */
    public String siteChanged;

    public ChangePassword() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_change_pwd);

        Bundle bundle = getIntent().getExtras();
        if (bundle!= null) {
            siteChanged = getIntent().getExtras().getString("Sitechanged");
        }
        // Loading the stored password
        loadStoredPassword();

        // Instances and OnClickListeners
        newPasswordField = (EditText) findViewById(R.id.et_NewPassword);
        repeatPasswordField = (EditText) findViewById(R.id.et_repeatNewPassword);
        oldPasswordField = (EditText) findViewById(R.id.et_oldPassword);
        ImageView deviceIdIcon = (ImageView) findViewById(R.id.iv_deviceidpwd);

        DeviceIdProvider provider = new DeviceIdProvider(this);
        // The device id is read once here and is shown later when the user taps the icon.
        deviceId = provider.getDeviceId();

        deviceIdIcon.setOnClickListener(w -> showDeviceId(w));

        changeButton = (Button) findViewById(R.id.btn_changePassword);
        changeButton.setOnClickListener(view -> submitPassword(view));
    }

    // Handler
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The codes are 100 for success, 200 for an error reported by the server, 300 for an
            // unusable reply and 1000 for a network failure. Every dialog is non-cancelable, so
            // the user must press Ok.
            switch (msg.what) {
                case 100:
                    progressDialog.dismiss();
                    // Pressing Ok runs onSuccessOk, which saves the new password and leaves this
                    // screen.
                    new AlertDialog.Builder(ChangePassword.this)
                            .setCancelable(false)
                            .setTitle("Success")
                            .setMessage("Password changed Successfully")
                            .setNeutralButton("Ok", (d, w) -> onSuccessOk(d, w))
                            .show();
                    break;

                case 200:
                    progressDialog.dismiss();
                    // Shows the error text parsed in sendChangeRequest. Ok does nothing else, so
                    // the user stays on this screen and can try again.
                    new AlertDialog.Builder(ChangePassword.this)
                            .setCancelable(false)
                            .setTitle("Error")
                            .setMessage(changeUser.getData().getD().getERRORMESSAGE())
                            .setNeutralButton("Ok", (d, w) -> {
                            })
                            .show();
                    break;

                case 300:
                    progressDialog.dismiss();
                    // Here Ok gives up on the change and opens Home.
                    new AlertDialog.Builder(ChangePassword.this)
                            .setCancelable(false)
                            .setTitle("Error")
                            .setMessage("Please try again later!")
                            .setNeutralButton("Ok", (d, w) -> returnHome(d, w))
                            .show();
                    break;

                // No network, or the request failed on it: no progress dialog is showing on
                // this path, so unlike the other cases there is nothing to dismiss.
                case 1000:
                    new AlertDialog.Builder(ChangePassword.this)
                            .setTitle("Error")
                            .setMessage("No network connection!")
                            .setCancelable(false)
                            .setNeutralButton("Ok", (d, w) -> {
                            })
                            .show();
                    break;
            }
        }
    };

    /** Starting Home Page **/
    private void returnHome(DialogInterface d, int w) {
        Intent intent = new Intent(ChangePassword.this, Home.class);
        startActivity(intent);
        finish();
    }

    /** Show Device ID **/
    private void showDeviceId(View view) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("DeviceID")
                .setMessage(deviceId)
                .setNeutralButton("Ok", (d, w) -> {
                })
                .show();
    }

    /** When change password button clicked **/
    private void submitPassword(View view) {
        // Reloads the vault on every tap, so the old-password check uses the vault's current value
        // rather than the one read in onCreate.
        loadStoredPassword();
        newPassword = newPasswordField.getText().toString().trim();
        repeatPassword = repeatPasswordField.getText().toString().trim();
        oldPassword = oldPasswordField.getText().toString().trim();
        // Each field is trimmed first, so "abc " equals "abc" and a field holding only spaces
        // counts as empty. The checks run in this order and stop at the first failure, each with
        // its own toast.
        if (oldPassword.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter old Password", Toast.LENGTH_LONG).show();
        } else if (newPassword.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter new Password", Toast.LENGTH_LONG).show();
        } else if (repeatPassword.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter Repeat Password", Toast.LENGTH_LONG).show();
        } else if (newPassword.equals(repeatPassword)) {
            if (oldPassword.equals(newPassword)) {
                Toast.makeText(getApplicationContext(), "Old Password is same as new Password", Toast.LENGTH_LONG).show();
            } else {
                // The request is sent only if the typed old password equals the vault copy and the
                // network is available.
                if (oldPassword.equals(storedPassword)) {
                    if (AppState.isNetworkAvailable(this)) {
                        progressDialog = AppState.createProgressDialog(this);
                        sendChangeRequest(progressDialog);
                    } else {
                        // With no network, code 1000 goes to the handler and no progress dialog is
                        // created.
                        Message msg = new Message();
                        msg.what = 1000;
                        handler.sendMessage(msg);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Enter correct old Password", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Password does not match!", Toast.LENGTH_LONG).show();
        }
    }

    /** Send Request For Change Password **/
    public final void sendChangeRequest(ProgressDialog progressDialog) {
        // The dialog stays up until the callback dismisses it.
        progressDialog.setMessage("Please wait, changing password...");
        progressDialog.show();

        // The request body is built from the fields that submitPassword has just filled in.
        ODataClient.Companion.getInstance().post(AppState.changePasswordUrl, buildRequestBody(), "application/json",
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(int statusCode, String message, ApiResponse<String> response, ResponseHeaders headers) {
                        progressDialog.dismiss();
                        if (response.isSuccessful()) {
                            try {
                                if (response.getBody() != null) {
                                    Gson mapper = new Gson();
                                    changeUser = mapper.fromJson(response.getBody(), ChangeUser.class);
                                    Message msg = new Message();
                                    // An empty ERRORMESSAGE means success (100). Any other text is
                                    // treated as a server error (200) and is shown to the user.
                                    if ((changeUser.getData().getD().getERRORMESSAGE()).equalsIgnoreCase("")) {
                                        msg.what = 100;
                                    } else {
                                        msg.what = 200;
                                    }
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 300;
                                    handler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = 300;
                                handler.sendMessage(msg);
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = 300;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        progressDialog.dismiss();
                        Message msg = new Message();
                        msg.what = 1000;
                        handler.sendMessage(msg);
                    }
                });
    }

    public String buildRequestBody() {
        // JSONObject.quote adds the surrounding quotes and escapes the content, so a password such
        // as a"b is sent as "a\"b". The systemId is placed between plain quotes without escaping.
        return "{\"PASSWORD\": " + JSONObject.quote(oldPassword) + "," +
                "\"NEW_PASSWORD\": " + JSONObject.quote(newPassword) + "," +
                "\"System\": \"" + AppState.systemId + "\"}";
    }


    /**
     * Load the stored password from the vault
     */
    public final void loadStoredPassword() {
        try {
            // The vault is initialised before vaultExists and getVault are called. saveNewPassword
            // repeats the same sequence.
            PrivateDataVault.init(getApplicationContext());
            if (PrivateDataVault
                    .vaultExists(AppState.vaultName)) {
                passwordVault = PrivateDataVault.getVault(AppState.vaultName);
                // Unlocks with the vault password and the same value plus "Salt". saveNewPassword
                // uses the same pair.
                passwordVault.unlock(AppState.vaultPassword,
                        AppState.vaultPassword + "Salt");
                // Values are read only if the unlock succeeded, and the vault is locked again
                // straight after.
                if (!passwordVault.isLocked()) {
                    // Also refreshes the user id and password held in AppState.
                    AppState.currentUser= passwordVault.getString(userIdKey);
                    AppState.password= passwordVault.getString(passwordKey);
                    storedPassword = passwordVault.getString(passwordKey);
                    passwordVault.lock();
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so storedPassword keeps whatever value it had before.
            e.printStackTrace();
        }
    }

    /**
     * Save the new password to the vault
     */
    public void saveNewPassword() {
        try {
            PrivateDataVault.init(ChangePassword.this);
            if (PrivateDataVault
                    .vaultExists(AppState.vaultName)) {
                passwordVault = PrivateDataVault.getVault(AppState.vaultName);
                passwordVault.unlock(AppState.vaultPassword,
                        AppState.vaultPassword + "Salt");
                {
                    // Updates AppState.password first, then writes that same value under the
                    // password key.
                    AppState.password = newPassword;
                    passwordVault.setString(passwordKey,
                            AppState.password);
                    passwordVault.lock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Ok button
     */
    private void onSuccessOk(DialogInterface d, int w) {
        try {
            // The new password is saved to the vault before the screen changes.
            saveNewPassword();
            AppState.password = getNewPassword(ChangePassword.this);
            // If no site code is set the user goes to SiteDetails; otherwise the user goes to
            // Home.
            if (AppSettings.siteCode.length() == 0) {
                Intent intent = new Intent(ChangePassword.this,
                        SiteDetails.class);
                startActivity(intent);
            } else {
                // Clearing Login.lastScreen means a later back press on this screen goes to
                // Settings instead of being blocked.
                Login.lastScreen = "";
                Intent intent = new Intent(ChangePassword.this,
                        Home.class);
                intent.putExtra("Sitechanged", "No");
                startActivity(intent);

            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessors that return the instance's newPassword field and handler.
     */
    public static String getNewPassword(ChangePassword changePassword) {
        return changePassword.newPassword;
    }

    public static Handler getHandler(ChangePassword changePassword) {
        return changePassword.handler;
    }

    @Override
    public void onBackPressed() {
        // Back is allowed only when Login.lastScreen is empty. In that case it opens Settings and
        // passes siteChanged along; otherwise a toast tells the user to change the password first.
        if (Login.lastScreen.equalsIgnoreCase("")) {
            Intent intent = new Intent(this, Settings.class);
            intent.putExtra("Sitechanged",siteChanged);
            startActivity(intent);
            this.finish();
        } else {
            Toast.makeText(this,
                    "Please Change the password before going back",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
