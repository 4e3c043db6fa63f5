/*
 * Lets the user replace the current site code with a new one typed on this screen, after checking
 * connectivity and, when a site is already set, confirming that its local data will be deleted. A
 * button click validates the input and starts SiteCodeUpdateTask. The task builds a JSON request
 * from AppState and the new code, passes it to ODataClient.fetch, and spins until
 * AppState.responseReceived is true. On the main thread it parses AppState.responseBody into
 * AuthReturn, rebuilds AppState.basicSettings and, when the first check entry has type "S",
 * applies the settings to AppSettings, clearing local tables first unless Login.lastScreen is
 * "login". Results are posted as numbered messages to messageHandler, which shows dialogs and can
 * reopen Home; static fields of AppSettings, AppState, Login, DetailEntry and ImportSync are
 * shared with other screens.
 */
package com.vallelia.pi2odata;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.AuthReturn;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.home.Home;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.DeviceIdProvider;
import unnamed.ImportSync;
import com.google.gson.Gson;
import unnamed.ODataClient;
import unnamed.PiDatabaseHelper;
import unnamed.AppState;

public class SiteDetails extends BaseActivity {
    /**
     * Shows the current site code; updateSiteCode also reads its text to decide whether a delete
     * confirmation is needed.
     */
    public TextView currentSiteView;

    public ProgressDialog progressDialog;

    public AppSettings siteSettings;

    public EditText newSiteCodeInput;

    /**
     * Trimmed input from updateSiteCode, read later by buildSiteRequest on the background thread,
     * so it must be set before the task starts.
     */
    public String newSiteCode;

    public Login login;

    /**
     * Holds the "Sitechanged" extra and is forwarded to Settings on back press; if extras exist
     * without that key, Bundle.getString gives null and null is forwarded.
     */
    public String siteChanged = "";

    public Application application;

    /**
     * Starts empty and is replaced by setAuthReturns with AppState.authChecks after each parsed
     * response; message 200 reads its first entry.
     */
    public List<AuthReturn.AuthReturns> authReturns = new ArrayList<AuthReturn.AuthReturns>();

    public String deviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.site_details);

        login = new Login();
        application = getApplication();

        currentSiteView = (TextView) findViewById(R.id.tv_currentSiteValue);
        TextView siteDescView = (TextView) findViewById(R.id.tv_siteDescriptionValue);
        newSiteCodeInput = (EditText) findViewById(R.id.et_newSiteCodeValue);

        siteSettings = new AppSettings();

        if(getIntent().getExtras() != null) {
            siteChanged = getIntent().getExtras().getString("Sitechanged");
        }

        // Shows the static site values as they stand when the screen opens; they change only after
        // applySiteSettings runs.
        siteDescView.setText(AppSettings.siteDescription);
        currentSiteView.setText(AppSettings.siteCode);

        ImageView deviceidImage = (ImageView) findViewById(R.id.iv_deviceidsite);
        final DeviceIdProvider deviceIdProvider = new DeviceIdProvider(this);
        // Read once here so the dialog opened from the image shows it without looking it up again.
        deviceId = deviceIdProvider.getDeviceId();
        deviceidImage.setOnClickListener(view -> showDeviceIdDialog(view));

        Button update = (Button) findViewById(R.id.btn_update);
        update.setOnClickListener(view -> updateSiteCode(view));
    }

    /**
     * Shows the device id in a dialog that can only be closed with its Ok button.
     */
    private void showDeviceIdDialog(View view) {
        new AlertDialog.Builder(this)
                .setTitle("DeviceID").setCancelable(false).setMessage(deviceId)
                .setNeutralButton("Ok", (dialog, which) -> {
                })
                .show();
    }

    /**
     * Checks run in order: connectivity, empty input, same code, then whether a site is shown.
     * Example: current "A100" and input " a100 " trims to "a100", matches ignoring case, and only
     * a toast appears.
     */
    private void updateSiteCode(View view) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            newSiteCode = newSiteCodeInput.getText().toString().trim();

            if (newSiteCode.length() == 0) {
                Toast.makeText(getApplicationContext(), "Enter new site code", Toast.LENGTH_LONG).show();
            } else if(AppSettings.siteCode.equalsIgnoreCase(newSiteCode)) {
                Toast.makeText(getApplicationContext(), "Old Sitecode is same as new Sitecode!", Toast.LENGTH_LONG).show();
            } else if(!currentSiteView.getText().toString().equalsIgnoreCase("")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle("Info");
                builder.setMessage("The data for Site " + currentSiteView.getText().toString() + " will be deleted. Do you want to continue?");
                builder.setInverseBackgroundForced(true);
                builder.setPositiveButton("Ok", (dialog, which) -> {
                    dialog.dismiss();
                    // The field is replaced for each run; the task keeps its own reference, which
                    // its callbacks use.
                    progressDialog = new ProgressDialog(SiteDetails.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    new SiteCodeUpdateTask(progressDialog).execute();
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                progressDialog = new ProgressDialog(SiteDetails.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                new SiteCodeUpdateTask(progressDialog).execute();
            }
        } else {
            // Code 1 makes messageHandler show the "No Network Connection!" dialog.
            Message message = new Message();
            message.what = 1;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * AsyncTask runs onPreExecute (show dialog), then doInBackground off the main thread, then
     * onPostExecute on the main thread; onProgressUpdate receives publishProgress text.
     */
    public class SiteCodeUpdateTask extends AsyncTask<Void, String, Void> {
        public ProgressDialog progressDialog;
        public SiteCodeUpdateTask(ProgressDialog progressDialog) {
            super();
            this.progressDialog = progressDialog;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Delivered to onProgressUpdate on the main thread, which sets it as the dialog
                // message.
                publishProgress("Please wait changing site code");
                ODataClient client = new ODataClient();
                // The shared flags are reset before the request; fetch sets responseReceived
                // before it returns.
                ImportSync.hasError = false;
                AppState.responseReceived = false;
                String siteRequest = buildSiteRequest();
                // An empty request skips fetch and marks the response as received with no error.
                if(siteRequest.equalsIgnoreCase("")) {
                    AppState.responseReceived = true;
                    ImportSync.hasError = false;
                } else {
                    AppState.responseReceived = false;
                    client.fetch("DefaultSites", siteRequest, true);
                    // fetch is synchronous: responseReceived is already true here
                    while(!AppState.responseReceived) {

                    }
                }
            } catch (Exception e) {
                // Any exception here posts code 300; onPostExecute still runs afterwards because
                // the exception is caught.
                Message message = new Message();
                message.what = 300;
                getMessageHandler(SiteDetails.this).sendMessage(message);
                e.getMessage();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            try {
                if (AppState.responseBody != null) {
                    // Gson maps the JSON onto AuthReturn; a missing nested object makes a getter
                    // return null, and the resulting exception is caught below and reported as
                    // code 300.
                    AuthReturn ar = new Gson().fromJson(AppState.responseBody, AuthReturn.class);
                    AppState.basicSettings.clear();
                    // Rebuilds AppState.basicSettings from scratch, so settings of the previous
                    // site do not survive. The later loop indexes this same list through the
                    // setting alias.
                    for(int i=0;i < ar.getData().getD().getDefaultSiteSettings().getResults().size();i++) {
                        BasicSettings.BasicSetting basicSetting = new BasicSettings.BasicSetting();
                        basicSetting.setAppl(ar.getData().getD().getDefaultSiteSettings().getResults().get(i).getAppl());
                        basicSetting.setCode(ar.getData().getD().getDefaultSiteSettings().getResults().get(i).getCode());
                        basicSetting.setIdentifier(ar.getData().getD().getDefaultSiteSettings().getResults().get(i).getIdentifier());
                        basicSetting.setValueDesc(ar.getData().getD().getDefaultSiteSettings().getResults().get(i).getValueDesc());
                        AppState.basicSettings.add(basicSetting);
                    }
                    // The first AuthReturns entry is the server's verdict for the whole request.
                    // It is stored both in AppState and on this activity so the message handler
                    // can read it later.
                    AppState.authChecks = (ArrayList) ar.getData().getD().getDefaultSiteCheck().getResults();
                    setAuthReturns(SiteDetails.this, AppState.authChecks);
                    List<BasicSettings.BasicSetting> setting = AppState.basicSettings;
                    // Local data is cleared only when the server answers "S" and the user did not
                    // arrive from the login screen, compared ignoring case.
                    if (getAuthReturns(SiteDetails.this).size() != 0) {
                        if (((AuthReturn.AuthReturns) getAuthReturns(SiteDetails.this).get(0)).getType().equalsIgnoreCase("S") && !Login.lastScreen.equalsIgnoreCase("login")) {
                            DetailEntry.lbsOpen = false;
                            DetailEntry.fixId = "";
                            AppState.entryCount = 0;
                            // The new site invalidates all locally stored data
                            PiDatabaseHelper dbHelper = new PiDatabaseHelper(SiteDetails.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase("PI1");
                            db.execSQL("DELETE FROM table_item");
                            db.execSQL("DELETE FROM table_item_new");
                            db.execSQL("DELETE FROM table_uom");
                            db.execSQL("DELETE FROM table_ean");
                            db.execSQL("DELETE FROM table_export");
                            db.execSQL("DELETE FROM table_fixture");
                            db.execSQL("DELETE FROM table_ctime");
                            db.execSQL("DELETE FROM table_tc");
                            db.execSQL("DELETE FROM table_details");
                            db.close();
                        }
                    }
                    // If the check list is empty, no message is posted, so no result dialog
                    // follows the closed progress dialog.
                    if (getAuthReturns(SiteDetails.this).size() != 0) {
                        if (((AuthReturn.AuthReturns) getAuthReturns(SiteDetails.this).get(0)).getType().equalsIgnoreCase("S")) {
                            // Settings are applied before message 100 so Home, opened from the
                            // success dialog, sees the new AppSettings values.
                            applySiteSettings(setting);

                            Message message = new Message();
                            message.what = 100;
                            getMessageHandler(SiteDetails.this).sendMessage(message);
                        } else {
                            Message message = new Message();
                            // Code 200 shows the message text of the first check entry as the
                            // error.
                            message.what = 200;
                            getMessageHandler(SiteDetails.this).sendMessage(message);
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    Message message = new Message();
                    message.what = 300;
                    getMessageHandler(SiteDetails.this).sendMessage(message);
                }
            } catch (Exception e) {
                progressDialog.dismiss();
                Message message = new Message();
                message.what = 300;
                getMessageHandler(SiteDetails.this).sendMessage(message);
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is visible while the
            // request runs.
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... message) {
            // Only the first string passed to publishProgress is shown.
            progressDialog.setMessage(message[0]);
        }
    }

    /**
     * Bound to the main looper so messages sent from the background thread still show dialogs on
     * the UI thread; codes other than 1, 8888, 100, 200, 400 and 300 are ignored.
     */
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case 1:
                    new AlertDialog.Builder(SiteDetails.this)
                            .setTitle("Error").setMessage("No Network Connection!").setCancelable(false)
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                    break;
                case 8888:
                    progressDialog.dismiss();

                    new AlertDialog.Builder(SiteDetails.this)
                            .setCancelable(false)
                            .setTitle("Error").setMessage("Please check your Network and Try Again. Contact Helpdesk if problem persists.")
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                    break;
                case 100:

                    new AlertDialog.Builder(SiteDetails.this)
                            .setTitle("Success").setCancelable(false).setMessage("Site code changed Successfully")
                            .setNeutralButton("Ok", (dialog, which) -> restartHome(dialog, which))
                            .show();
                    break;
                case 200:
                    // Relies on setAuthReturns having run in onPostExecute before code 200 was
                    // posted.
                    new AlertDialog.Builder(SiteDetails.this)
                            .setCancelable(false)
                            .setTitle("Error").setMessage(((AuthReturn.AuthReturns) getAuthReturns(SiteDetails.this).get(0)).getMessage())
                            .setNeutralButton("Ok", (dialog, which) -> {

                            })
                            .show();
                    break;
                case 400:
                    new AlertDialog.Builder(SiteDetails.this)
                            .setCancelable(false)
                            .setTitle("Error").setMessage("Unable to connect. Check your network connection.")
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                    break;
                case 300:
                    new AlertDialog.Builder(SiteDetails.this)
                            .setCancelable(false)
                            .setTitle("Error").setMessage("Please try again later!")
                            .setNeutralButton("Ok", (dialog, which) -> {
                                // After the generic error the user is sent to Home and this screen
                                // is finished.
                                goHome(dialog, which);
                            })
                            .show();
                    break;
            }
        }
        // Resets shared entry state and Login.lastScreen to "", so a later visit lets back
        // navigation reach Settings, then starts Home with "Sitechanged" = "Yes" and finishes this
        // screen.
        private void restartHome(DialogInterface dialog, int which) {
            try {
                DetailEntry.lbsOpen = false;
                DetailEntry.fixId = "";
                AppState.entryCount = 0;
                Login.lastScreen = "";
                Intent sitechangeIntent = new Intent(SiteDetails.this, Home.class);
                sitechangeIntent.putExtra("Sitechanged", "Yes");
                startActivity(sitechangeIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Opens Home without the site-changed extra and closes this screen.
        private void goHome(DialogInterface dialog, int which) {
            Intent homeIntent = new Intent(SiteDetails.this, Home.class);
            startActivity(homeIntent);
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Applies the site's settings rows (DEFSITE, SYSDATE, DEFSLOC, DEFSCANOPT, ALLSCANOPT, SLOC),
     * where setting is AppState.basicSettings. Login applies its settings the same way.
     */
    public static void applySiteSettings(List<BasicSettings.BasicSetting> setting) {
        // Cleared first so slocSettings holds only the SLOC rows of this call.
        AppState.slocSettings.clear();
        // Rows are applied in list order, so a later row overrides an earlier one. Example:
        // ALLSCANOPT "2" sets scanOption to "one", but a later DEFSCANOPT "1" sets it back to
        // "default"; ALLSCANOPT "3" leaves scanOption unchanged and sets allScanOption to "both".
        for (int i = 0; i < setting.size(); i++) {
            if (setting.get(i).getIdentifier().equalsIgnoreCase("DEFSITE")) {
                AppSettings.siteCode = setting.get(i).getCode();
                AppSettings.siteDescription = setting.get(i).getValueDesc();
            } else if (setting.get(i).getIdentifier().equalsIgnoreCase("SYSDATE")) {
                AppSettings.sysDate = setting.get(i).getValueDesc();
            } else if (setting.get(i).getIdentifier().equalsIgnoreCase("DEFSLOC")) {
                AppSettings.slocCode = setting.get(i).getCode();
            } else if (setting.get(i).getIdentifier().equalsIgnoreCase("DEFSCANOPT")) {
                // Only "1", compared ignoring case, maps to "default"; any other value, including
                // "0" or "", maps to "one".
                if (setting.get(i).getValueDesc().equalsIgnoreCase("1")) {
                    AppSettings.scanOption = "default";
                } else {
                    AppSettings.scanOption = "one";
                }
            } else if (setting.get(i).getIdentifier().equalsIgnoreCase("ALLSCANOPT")) {
                if (setting.get(i).getValueDesc().equalsIgnoreCase("1")) {
                    AppSettings.allScanOption = "default";
                    AppSettings.scanOption = "default";
                } else if (setting.get(i).getValueDesc().equalsIgnoreCase("2")) {
                    AppSettings.allScanOption = "one";
                    AppSettings.scanOption = "one";
                } else {
                    AppSettings.allScanOption = "both";
                }
            } else if (setting.get(i).getIdentifier().equalsIgnoreCase("SLOC")) {
                // Both lists index the same entries, because setting is the
                // same list as AppState.basicSettings.
                AppState.slocSettings.add(AppState.basicSettings.get(i));
            }
        }
    }

    /**
     * Builds the body by concatenation with escaped values. Example: system "S1", user "U1", site
     * "P01" gives {"System": "S1","UserName": "U1","Plant": "P01","Appl": "PI","DefaultSiteCheck":
     * [],"DefaultSiteSettings": []}; a null value becomes the text null inside its quotes.
     */
    public String buildSiteRequest() {
        String siteRequest = "";

        siteRequest = "{" +
                "\"System\": \"" + jsonEscape(AppState.systemId) + "\"," +
                "\"UserName\": \"" + jsonEscape(AppState.currentUser) + "\"," +
                "\"Plant\": \"" + jsonEscape(newSiteCode) + "\"," +
                "\"Appl\": \"PI\"," +
                "\"DefaultSiteCheck\": []," +
                "\"DefaultSiteSettings\": []" +
                "}";

        return siteRequest;
    }

    // Escapes backslashes and quotes so values cannot break out of a JSON string
    private static String jsonEscape(String value) {
        // Null passes through unchanged, and string concatenation in buildSiteRequest turns it
        // into null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again: a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void onBackPressed() {
        if (Login.lastScreen.equalsIgnoreCase("")) {
            Intent intent = new Intent(this, Settings.class);
            intent.putExtra("Sitechanged", siteChanged);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "Please Change the site before going back", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static accessors take the activity explicitly; the inner task and handler use them to share
     * authReturns as a raw List.
     */
    public static List getAuthReturns(SiteDetails siteDetails) {
        return siteDetails.authReturns;
    }

    /**
     * Returns the list it stored so a caller can use the value in the same expression.
     */
    public static List setAuthReturns(SiteDetails siteDetails, List r) {
        siteDetails.authReturns = r;
        return r;
    }

    /**
     * Gives the task access to the handler bound to the main looper.
     */
    public static Handler getMessageHandler(SiteDetails siteDetails) {
        return siteDetails.messageHandler;
    }
}
