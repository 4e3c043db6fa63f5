/*
 * Sends the typed name and password, with the site saved on this device, to AuthApi.login, then
 * parses the reply body into BasicSettings. The first auth check decides whether the login passes,
 * and the settings list fills AppSettings and AppState.basicSettings. The credentials are stored
 * by saveCredentials, DetailEntry's LBS fields are read back from the MyPIPref prefs, and whether
 * savedValue finds a SiteCode picks the next screen. AppState.currentUser and password are set
 * before the request goes out, so later ODataClient calls carry them, and the activity finishes
 * once the next screen starts.
 */
package com.vallelia.pi2odata;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.sybase.persistence.PrivateDataVault;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.home.Home;

import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.AuthApi;
import unnamed.BaseActivity;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;

/**
 * The launcher: the backend checks the user's name and password and answers his settings. A first
 * start goes on to ChangePassword and SiteDetails, a later one to Home.
 */
public class Login extends BaseActivity {
    // "login" while the first-run screens (ChangePassword, SiteDetails) follow this one
    public static String lastScreen = "";

    public EditText userNameInput;
    public EditText passwordInput;
    /**
     * Created anew for each login attempt; both callback branches dismiss it before doing anything
     * else, so it never stays up after an answer.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        userNameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        Button loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(v -> login());
    }

    /**
     * Empty fields stop here with a toast and send no request; the name is trimmed and then
     * upper-cased, and the password is kept as typed, so "  ab " logs in as "AB".
     */
    public void login() {
        String userName = userNameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (userName.length() == 0 || password.length() == 0) {
            showToast("Please enter user name and password");
            return;
        }
        AppState.currentUser = userName.toUpperCase();
        AppState.password = password;
        // The dialog from createProgressDialog cannot be cancelled by the user, so only the
        // dismiss calls in the callback close it.
        progressDialog = AppState.createProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        // The saved site is asked for; the answer carries the site the user may use
        AuthApi.Companion.getInstance().login(AppState.currentUser, password, savedValue("SiteCode"),
                new ResponseCallback<String>() {
                    @Override
                    public void onResponse(int statusCode, String message, ApiResponse<String> response,
                                           ResponseHeaders headers) {
                        // Runs on the main thread: login is started from a click, so
                        // ODataClient.request posts the callback back through the main looper,
                        // where dismissing the dialog and showing toasts is allowed.
                        progressDialog.dismiss();
                        // Every reply that carries a status goes to onLoginAnswer, success or not,
                        // because the server's message is read from the body in both cases.
                        onLoginAnswer(response);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        // Reached only when no reply arrived (ODataClient's NETWORK_ERROR); the
                        // user stays on this screen and may tap again.
                        progressDialog.dismiss();
                        showToast("Please check your Network and Try Again. Contact Helpdesk if problem persists.");
                    }
                });
    }

    /**
     * Passes only a 2xx reply whose parsed data is present and whose first auth check has Type "S"
     * in any case; every other answer shows the server's message and leaves the user on this
     * screen.
     */
    public void onLoginAnswer(ApiResponse<String> response) {
        BasicSettings settings = new Gson().fromJson(response.getBody(), BasicSettings.class);
        if (!response.isSuccessful() || settings.getData() == null) {
            showToast(settings.getMessage());
            return;
        }
        BasicSettings.D d = settings.getData().getD();
        // The first check is the backend's verdict on the user
        Map check = (Map) ((List) ((Map) d.getAuthChecks()).get("results")).get(0);
        // A lower-case "s" passes as well; a missing Type fails, because equalsIgnoreCase returns
        // false for null.
        if (!"S".equalsIgnoreCase((String) check.get("Type"))) {
            showToast((String) check.get("Message"));
            return;
        }
        // Cleared first so that a second login in the same process does not keep the previous
        // user's settings.
        AppState.basicSettings.clear();
        AppState.basicSettings.addAll(d.getAuthSettings().getResults());
        // Identifiers not named here are ignored, and for a repeated identifier the last entry
        // wins; the two barcode entries take the code, the others the value description.
        for (BasicSettings.BasicSetting setting : AppState.basicSettings) {
            switch (setting.getIdentifier()) {
                case "POSTTIMER":
                    AppSettings.postTimer = setting.getValueDesc();
                    break;
                case "AUTHFLAG":
                    AppSettings.authFlag = setting.getValueDesc();
                    break;
                case "SITECHANGE":
                    AppSettings.siteChangeFlag = setting.getValueDesc();
                    break;
                case "UOMCHANGE":
                    AppSettings.uomChangeFlag = setting.getValueDesc();
                    break;
                case "BARTYPE":
                    AppSettings.barcodeTypeCode = setting.getCode();
                    break;
                case "BARSITE":
                    AppSettings.barcodeSiteCode = setting.getCode();
                    break;
            }
        }
        SiteDetails.applySiteSettings(AppState.basicSettings);
        // Runs only after the auth check has passed, so a refused login never overwrites the
        // stored credentials.
        saveCredentials(AppState.currentUser, AppState.password);

        SharedPreferences prefs = getSharedPreferences("MyPIPref", MODE_PRIVATE);
        // The LBS that was open at logout is open again
        DetailEntry.lbsOpen = prefs.getBoolean("isLBSOpen", false);
        DetailEntry.fixId = prefs.getString("CurrentLBS", "");
        Intent intent;
        // savedValue returns "" both when SiteCode was never saved and when it cannot be
        // decrypted, so either case is treated as a first run.
        if (savedValue("SiteCode").length() == 0) {
            // A first run: the password is changed, then SiteDetails sets the device's site
            AppSettings.siteCode = "";
            AppSettings.siteDescription = "";
            lastScreen = "login";
            intent = new Intent(this, ChangePassword.class);
        } else {
            // Cleared on a normal login so that a "login" left from an earlier first run does not
            // carry over.
            lastScreen = "";
            intent = new Intent(this, Home.class);
            // ExistingUser is read through the same decryption as SiteCode; it is "" when absent.
            intent.putExtra("prevUsername", savedValue("ExistingUser"));
            // The site the backend answered for the user; Home compares it with the device's
            intent.putExtra("codeChanged", AppSettings.siteCode);
            intent.putExtra("descrChanged", AppSettings.siteDescription);
            intent.putExtra("Sitechanged", "No");
            // Must stay after the putExtra calls, because it replaces the backend's site with the
            // one saved on this device; moved earlier, the extras would carry the saved site as
            // well.
            AppSettings.siteCode = savedValue("SiteCode");
        }
        startActivity(intent);
        // Finishing removes Login from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    // The user's name and password go to the vault and the prefs
    public void saveCredentials(String userName, String password) {
        // Opens the vault if it exists and creates it otherwise; both branches use vaultPassword
        // and the same derived salt (vaultPassword plus "Salt"), so an existing vault only unlocks
        // while these two stay identical.
        AppState.vaultName = "PI2ODataVault";
        PrivateDataVault.init(getApplicationContext());
        PrivateDataVault vault;
        if (PrivateDataVault.vaultExists(AppState.vaultName)) {
            vault = PrivateDataVault.getVault(AppState.vaultName);
            vault.unlock(AppState.vaultPassword, AppState.vaultPassword + "Salt");
        } else {
            vault = PrivateDataVault.createVault(AppState.vaultName, AppState.vaultPassword,
                    AppState.vaultPassword + "Salt");
        }
        vault.setString("userid", userName);
        vault.setString("password", password);
        // The vault is locked again right after the two writes; apply then stores the prefs copy
        // asynchronously.
        vault.lock();
        getSharedPreferences("MyPIPref", MODE_PRIVATE).edit()
                .putString("UNAME", userName).putString("PWD", password).apply();
    }

    // A value that Home saved encrypted in the prefs, read back with Home's ciphers; "" when none
    public String savedValue(String key) {
        // The stored default "null" stands for a missing key, so a value that is literally the
        // text "null" also reads as absent.
        String encoded = getSharedPreferences("MyPIPref", MODE_PRIVATE).getString(key, "null");
        if (encoded.equals("null")) {
            return "";
        }
        try {
            // A Home instance is built only to hold the three AES ciphers that initCiphers sets up
            // from a fixed key text; the stored text is Base64 without line wraps of CBC
            // ciphertext, and the decrypted bytes are read as UTF-8.
            Home home = new Home();
            home.cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            home.cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            home.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            home.initCiphers("1234");
            return new String(Home.runCipher(home.cbcDecryptCipher, Base64.decode(encoded, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
