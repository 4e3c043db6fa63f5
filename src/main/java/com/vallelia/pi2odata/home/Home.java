/*
 * Drives the start screen of a count session. It lists storage locations in a spinner built from
 * cached setting rows, checks the local item table to enable or disable the Next button, and
 * starts downloads from or uploads to an OData service. A download is a chain of AsyncTasks:
 * ControlNumberTask first asks for a control number, then its onPostExecute starts
 * ArticleFetchTask, FetchTask or ImportTask according to autoSelectFlag, and each of these pages
 * through the server sets with Top and Skip. Every page comes back through onResponse, which picks
 * a JSON parser by AppState.requestType, writes rows into the local SQLCipher tables and then
 * notifies ODataClient.lock. An upload posts the rows flagged UPDATED='X' together with the
 * count-time rows, writes the returned rows back, and on success unregisters the user and returns
 * to Login, while background outcomes reach the UI as integer codes through the main-looper
 * handler.
 */
package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sybase.persistence.PrivateDataVault;
import com.vallelia.pi2odata.DatePickerActivity;
import com.vallelia.pi2odata.DetailEntry;
import com.vallelia.pi2odata.Login;
import com.vallelia.pi2odata.PI2OdataApp;
import com.vallelia.pi2odata.R;
import com.vallelia.pi2odata.ReturnList;
import com.vallelia.pi2odata.Settings;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ExportList;
import com.vallelia.pi2odata.entitytypes.FetchPostImportSet;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToEAN;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToItems;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToReturn;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToUOM;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.entitytypes.UomList;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.AuthApi;
import unnamed.DeviceIdProvider;
import unnamed.ImportSync;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;
import unnamed.ReturnEntry;

/**
 * Start screen for a count session: picks the site and storage location (PopulateTask fills the
 * site spinner), count type and date; FetchTask downloads the documents for them; opens
 * DetailEntry, saves entries to the backend and unregisters the user. The restore flag, load state and
 * click time are kept on the instance. Outcomes reach the UI through the message handler with
 * these codes: 100 for a failed fetch, 200 for a finished fetch, 0 for a failed populate, and 405
 * when there are no setting rows.
 */
public class Home extends Activity implements View.OnClickListener, MessageListener {
    /**
     * Shared progress dialog. Every task constructor except PopulateTask's, and also
     * unregisterUser, overwrite it, so handler code 8888 dismisses whichever dialog it holds at
     * that moment.
     */
    public ProgressDialog progressDialog;
    /**
     * Storage-location spinner. Its item texts have the form code(description) and are built in
     * PopulateTask.onPostExecute; the selection listener keeps only the part before the first "(".
     */
    public Spinner spinner;
    /**
     * When checked at download time, the download click asks to fetch recount data instead of
     * comparing sites, and the chain then runs with autoSelectFlag "R".
     */
    public CheckBox checkBox;
    public TextView siteTextView;
    public TextView slocTextView;
    public TextView headerTextView;
    /**
     * The Next button is meant to follow hasSiteData. Each path that changes it sets the enabled
     * state and the drawable together (next or next_inactive), so both must be kept in step when
     * another path is added.
     */
    public Button nextButton;
    /**
     * Holds the posting date as dd-MM-yyyy text. openDatePicker, buildSyncPayload and the download
     * tasks split this text on "-" and read parts 0 to 2, so the format must stay exactly three
     * dash-separated parts.
     */
    public Button dateButton;
    /**
     * Set in onCreate from DeviceIdProvider; sent as Deviceid in every fetch filter and every
     * upload body, and shown by the bottom image.
     */
    public String deviceId;
    /**
     * Spinner text code(description) of the setting row whose code equals AppSettings.slocCode.
     * PopulateTask fills it while building the entries and selects that entry after setting the
     * adapter.
     */
    public String slocEntry;
    /**
     * Either "x", when any return entry of a download has number 035, or empty. It is passed to
     * ReturnList as the overwrite extra; it keeps its last value between downloads until a task
     * resets it.
     */
    public String overwriteFlag;
    /**
     * Replaced by a new helper every time a write method opens the database. No method keeps the
     * opened database, so each write closes its own connection.
     */
    public PiDatabaseHelper databaseHelper;
    public String selectedValue;
    /**
     * Request code for DatePickerActivity. onActivityResult compares against this field and
     * reverses the returned DATE parts back into dd-MM-yyyy.
     */
    public final int dateRequestCode = 1;
    /**
     * Value 2, the same number the download tasks pass when they start ReturnList.
     * onActivityResult tests the literal 2 for that branch.
     */
    public final int detailRequestCode = 2;
    /**
     * Setting rows copied from AppState.slocSettings when the Sitechanged extra is "yes".
     * PopulateTask sorts them by code, turns them into spinner texts and then clears the list.
     */
    public final List<BasicSettings.BasicSetting> basicSettings = new ArrayList<>();
    /**
     * The item, UOM and EAN lists below are cleared at the start of a full download or import,
     * together with the local tables they mirror.
     */
    public final List<ItemList> itemList = new ArrayList<>();
    public final List<UomList> uomList = new ArrayList<>();
    public final List<EanList> eanList = new ArrayList<>();
    /**
     * Return entries parsed from the current response only. Both parsers clear it first, fill it,
     * and then append it to AppState.returnEntries, which grows over all pages of one download.
     */
    public final ArrayList<ReturnEntry> returnEntries = new ArrayList<>();
    /**
     * Holds the UOM rows of one delta page until flushUomList writes them in a single transaction;
     * saveUoms clears it again after the commit.
     */
    public final ArrayList<UomList> uomBuffer = new ArrayList<>();
    /**
     * Holds the EAN rows of one delta page until flushEanList writes them; saveEans clears it
     * after the commit.
     */
    public final ArrayList<EanList> eanBuffer = new ArrayList<>();
    /**
     * Cleared before and after each parse. The parsers build their item rows in local lists or
     * write them straight to the database instead of keeping them here.
     */
    public final ArrayList<ItemList> itemList2 = new ArrayList<>();
    /**
     * Messages handed to ReturnList as the returnList extra. The tasks clear it before refilling
     * it, while ImportTask.onPostExecute appends its no-data message without clearing.
     */
    public final ArrayList<String> pendingNames = new ArrayList<>();
    /**
     * A LinkedHashSet keeps insertion order and drops a repeated text. Because the rows are sorted
     * before they are added, the spinner shows the entries in code order, each text once.
     */
    public final Set<String> slocEntries = new LinkedHashSet<>();
    public final String cbcTransformation = "AES/CBC/PKCS5Padding";
    public final String ecbTransformation = "AES/ECB/PKCS5Padding";
    public final String charsetName = "UTF-8";
    /**
     * Return entries a download reports to the user. The fetch tasks fill it from
     * AppState.returnEntries, and onActivityResult scans it for number 035 after ReturnList
     * closes.
     */
    public List<ReturnEntry> returnList = new ArrayList<>();
    public String userText = "";
    public String passwordText = "";
    public String pinText = "";
    public String siteText = "";
    public String slocText = "";
    public String docText = "";
    public String dateText = "";
    /**
     * Result of splitting the chosen spinner text on "("; element 0 becomes AppSettings.slocCode.
     * For "0001(Main store)" the code is "0001".
     */
    public String[] selectionArray = null;
    /**
     * Setting rows used when Sitechanged is empty or is not "yes". PopulateTask fills it from
     * AppState.slocSettings, builds the entries from it and clears it after each run.
     */
    public ArrayList<BasicSettings.BasicSetting> basicSettingRows = new ArrayList<>();
    // Download mode sent with the download task: "F", "R", "O" or "D"
    public String autoSelectFlag = "F";
    // Shows an alert for each status code posted by the background tasks
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so background tasks can post a code here to show a dialog.
        // Codes 300, 800, 2, 8888, 1111 and 555 are not posted by code in this class; they can
        // arrive through onError or the unregister failure callback, which post a numeric code
        // parsed from text. Any other code, including 0, 900 and 1001 posted in this class, falls
        // to the last branch.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 100: a download or import failed, or the control-number call failed without a server
            // message.
            if (msg.what == 100) {
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("Synchronization failed!")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 200) {
                // 200: a download finished and its data was stored.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage("PI Documents downloaded successfully")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 300) {
                // 300 shows the same text as 200.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage("PI Documents downloaded successfully")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 800) {
                new AlertDialog.Builder(Home.this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage("No data for this Site Code and Sloc")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 405) {
                // 405: PopulateTask found no setting rows to build the spinner from.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage("No data found for SLOC!!!")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 1) {
                // 1: no connected network when the download or logout button was clicked, or an
                // unregister call answered with a status other than 200.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("No Network Connection!")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 2) {
                // This alert and the 8888 alert keep the builder's default cancelable setting, so
                // back can close them; the other alerts here cannot be closed that way.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setMessage("Unable to unregister previous user. Please try again.")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 8888) {
                // 8888 first closes the shared progressDialog, so whatever step was showing it
                // ends before the alert appears.
                progressDialog.dismiss();
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setMessage("Please check your Network and Try Again. Contact Helpdesk if problem persists.")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 1000) {
                // 1000: AppState.isNetworkAvailable reported no network, so the requested task was
                // never started.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setMessage("No network connection!")
                        .setCancelable(false)
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 1111) {
                // 1111 picks its text from the current autoSelectFlag, so the flag must still hold
                // the mode of the download that failed when this code is handled.
                if (autoSelectFlag.equalsIgnoreCase("D")) {
                    new AlertDialog.Builder(Home.this)
                            .setTitle("Error")
                            .setMessage("No Delta PI data exists for Site " + AppSettings.siteCode + " and SLoc " + AppSettings.slocCode)
                            .setCancelable(false)
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(Home.this)
                            .setTitle("Error")
                            .setCancelable(false)
                            .setMessage("Data not downloaded to NGD server for Site " + AppSettings.siteCode + " and SLoc " + AppSettings.slocCode)
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                }
            } else if (msg.what == 555) {
                // 555 shows AppState.errorMessage, so that field must be set before the code is
                // posted.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage(AppState.errorMessage)
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else {
                // Fallback for every code not matched above.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("Uncaught exception...")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            }
        }
    };
    /**
     * Rows flagged UPDATED='X' read by uploadUpdatedItems. The response callbacks walk this same
     * list in clearUpdatedItems and markItemsUpdated, so it must not be replaced while a post is
     * still waiting for its answer.
     */
    public ArrayList<ItemList> itemBuffer = new ArrayList<>();
    /**
     * Server messages collected over all batch responses of one save; saveToBackend clears it
     * before the first batch is posted.
     */
    public ArrayList<String> errorMessages = new ArrayList<>();
    /**
     * Set true by saveToBackend and turned false when any returned entry has type e during an item
     * upload. A successful response only unregisters the user while it is still true.
     */
    public boolean dataReady = true;
    /**
     * Guards the download click against re-entry. It is set true at the start of the click and
     * reset to false in every branch before a dialog or task starts.
     */
    public boolean downloading = false;
    /**
     * Site and sloc decrypted from preferences by loadSiteSettings. When nothing was stored the
     * site holds the text "null", which the download click treats like a match.
     */
    public String previousSiteCode = "";
    public String previousSloc = "";
    /**
     * Sitechanged extra of the starting intent. It is passed on to the date picker, DetailEntry
     * and Settings; "yes" makes PopulateTask use basicSettings instead of basicSettingRows.
     */
    public String siteChanged = "";
    /**
     * True when the item table has rows for the current site and sloc. It drives the Next button
     * and decides whether a download wipes all tables and fetches everything or fetches only
     * deltas.
     */
    public boolean hasSiteData = false;
    /**
     * Set just before PopulateTask selects the saved entry, so the selection listener can tell
     * that change apart from a user choice.
     */
    public boolean restoringSelection = false;
    /**
     * Skip offset for the paged fetches. Each paging loop resets it to 0 per table and adds
     * pageSize after every page.
     */
    public int skipCount = 0;
    /**
     * Page size sent as Top. Every task sets its own value per table before paging, so the start
     * value is overwritten.
     */
    public int pageSize = 2000;
    /**
     * Reset to 0 at the start of each full download or import.
     */
    public int progressCount = 0;
    /**
     * elapsedRealtime of the last accepted click. onClick drops any click that comes less than
     * 3000 ms later, for every button it handles.
     */
    public long lastClickTime = 0L;
    /**
     * The three scan-option labels; clicks switch AppSettings.scanOption between default, one and
     * var and swap their blue and gray backgrounds.
     */
    public TextView varTextView;
    public TextView oneTextView;
    public TextView defaultTextView;
    public Button downloadButton;
    public Button settingsButton;
    public ImageView logoutImage;
    public ImageView bottomImageView;
    public String slocCode2;
    // Ciphers used to encrypt values kept in the preferences
    public Cipher cbcEncryptCipher, cbcDecryptCipher, ecbCipher;
    /**
     * OData date literal /Date(millis)/ set by initTimestamps; stamped on the edited rows written
     * back after a save.
     */
    public String enterDate;
    /**
     * Time of day as an ISO-8601 duration set by initTimestamps; stamped together with enterDate
     * on rows written back after a save.
     */
    public String enterTime;
    public int errorCount;
    /**
     * Decrypted Ctrlno from preferences, read by loadControlNumber just before a payload is built;
     * it holds the text "null" when nothing was stored.
     */
    public String controlNumber;
    /**
     * Today as dd-MM-yyyy, set by initTimestamps.
     */
    public String currentDate;
    public String enterClockTime;
    public boolean fetchFlag;
    public String slocValue;
    public String siteName;
    public String slocControl;
    /**
     * Passed unchanged to DetailEntry as the doneCount extra.
     */
    public int doneCount;
    /**
     * Extras prevUsername, codeChanged and descrChanged read in onCreate to decide whether the
     * site must switch for a different user.
     */
    public String previousUsername, changedSiteCode, changedDescription;
    public String selectedText;
    public String description;
    public int count;

    /**
     * The static accessors below let the inner tasks and callbacks reach instance fields through a
     * Home reference; each setter returns the value it assigned.
     */
    public static Cipher setEncryptCipher(Home home, Cipher cipherInstance) {
        return home.cbcEncryptCipher = cipherInstance;
    }

    public static Cipher setDecryptCipher(Home home, Cipher cipherInstance) {
        return home.cbcDecryptCipher = cipherInstance;
    }

    /**
     * Logout confirmation. The list holds the unsaved rows found when logout was clicked: with
     * any, they are saved first and a successful save response then unregisters the user; with
     * none, the user is unregistered straight away.
     */
    private void onSaveConfirmed(ArrayList list, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (list.size() > 0) {
            try {
                (progressDialog = new ProgressDialog(this)).setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // saveToBackend shows this dialog; the response callbacks of the upload dismiss
                // it.
                saveToBackend(progressDialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // fetchIfOnline unregisters the user when a network is present, else posts code 1000.
            fetchIfOnline();
        }
    }

    public static Set getSlocEntries(Home home) {
        return home.slocEntries;
    }

    public static String getLastSiteChanged(Home homeInstance) {
        return homeInstance.siteChanged;
    }

    /**
     * Recount path, reached from the download click when the recount box is checked.
     */
    private void onRefreshConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // The mode must be set before the task starts, because the task and the 1111 alert read
        // autoSelectFlag. The same order holds in the full and online variants.
        autoSelectFlag = "R";
        // This dialog goes to ControlNumberTask, which shows it in onPreExecute and dismisses it
        // in onPostExecute.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Without network no task starts and code 1000 shows its alert.
        if (AppState.isNetworkAvailable(this)) {
            // In mode R ControlNumberTask sends Rflag='X', and on success its onPostExecute starts
            // FetchTask.
            new ControlNumberTask(dialog).execute(new Void[0]);
        } else {
            Message message = new Message();
            message.what = 1000;
            handler.sendMessage(message);
        }
    }

    public static List getBasicSettings(Home home) {
        return home.basicSettings;
    }

    public static void callSortSettingsList(Home homeInstance, List list) {
        homeInstance.sortSettingsList(list);
    }

    public static String getSlocEntry(Home homeInstance) {
        return homeInstance.slocEntry;
    }

    /**
     * Mode F. The download click shows this question only when site data exists, so
     * ArticleFetchTask will take its delta branch unless hasSiteData changes before it runs.
     */
    private void onFullDownloadConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        autoSelectFlag = "F";
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (AppState.isNetworkAvailable(this)) {
            new ControlNumberTask(dialog).execute(new Void[0]);
        } else {
            Message message = new Message();
            message.what = 1000;
            handler.sendMessage(message);
        }
    }

    public static String setSlocEntry(Home home, String slocEntry) {
        return home.slocEntry = slocEntry;
    }

    /**
     * Opens the date picker with the date parts reversed, so dd-MM-yyyy on the button becomes
     * yyyy-MM-dd for the picker; text that does not split into three parts throws on parts[2].
     */
    private void openDatePicker(View view) {
        String dateText = dateButton.getText().toString().trim();
        String[] parts = dateText.split("-");

        String swappedDate = parts[2] + "-" + parts[1] + "-" + parts[0];

        Intent intent = new Intent(getApplicationContext(), DatePickerActivity.class);
        intent.putExtra("Date", swappedDate);
        intent.putExtra("Sitechanged", siteChanged);
        // The picked date returns to onActivityResult under dateRequestCode, which reverses the
        // parts back for the button.
        startActivityForResult(intent, dateRequestCode);
    }

    public static Button getNextButton(Home home) {
        return home.nextButton;
    }

    public static TextView getSiteTextView(Home homeInstance) {
        return homeInstance.siteTextView;
    }

    public static TextView getSlocTextView(Home homeInstance) {
        return homeInstance.slocTextView;
    }

    /**
     * Shows the id from DeviceIdProvider in a non-cancelable alert; bound to the bottom image in
     * onCreate.
     */
    private void showDeviceId(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("DeviceID")
                .setCancelable(false)
                .setMessage(deviceId)
                .setNeutralButton("Ok", (dialogInterface, which) -> {})
                .show();
    }

    public static TextView getHeaderTextView(Home homeInstance) {
        return homeInstance.headerTextView;
    }

    public static Handler getMessageHandler(Home homeInstance) {
        return homeInstance.handler;
    }

    public static void callInitTimestamps(Home homeInstance) {
        homeInstance.initTimestamps();
    }

    /**
     * The chosen site and its description (the caller's codeChanged and descrChanged) are stored
     * first, because the labels and the query below read them from there.
     */
    private void onSiteSlocSelected(String site, String description, DialogInterface dialogInterface, int which) {
        AppSettings.siteCode = site;
        AppSettings.siteDescription = description;
        siteTextView.setText(AppSettings.siteCode);
        slocTextView.setText(AppSettings.slocCode);
        // The whole SELECT text is passed as the selection argument of the query for the
        // customquery path.
        Uri uri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
        // Quotes are doubled so the codes stay SQL string literals
        String query = "select * from table_item where SITECODE='"
                + String.valueOf(AppSettings.siteCode).replace("'", "''") + "' AND SLOCCODE='"
                + String.valueOf(AppSettings.slocCode).replace("'", "''") + "'";
        // The cursor is closed right after its row count is read; only the count is used.
        Cursor cursor = getContentResolver().query(uri, null, query, null, null);
        // The Next button is enabled only when at least one item row exists for this site and
        // sloc. With no rows, the saved LBS value is blanked as well.
        hasSiteData = cursor.getCount() > 0;
        cursor.close();
        if (hasSiteData) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(com.vallelia.pi2odata.R.drawable.next);
        } else {
            saveLbsValue("");
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(com.vallelia.pi2odata.R.drawable.next_inactive);
        }
        dialogInterface.dismiss();
    }

    public static void callUnregisterUser(Home homeInstance, ProgressDialog progressDialog) {
        homeInstance.unregisterUser(progressDialog);
    }

    public static void showAlertFor(Home homeInstance, String message) {
        homeInstance.showAlert(message);
    }

    public static List getItemList(Home home) {
        return home.itemList;
    }

    public static List getUomList(Home home) {
        return home.uomList;
    }

    /**
     * Runs doFinal once. When it throws, the input bytes come back unchanged, so a failed
     * encryption stores the plain bytes Base64-encoded and a failed decryption returns the stored
     * bytes.
     */
    public static byte[] runCipher(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    public static Spinner getSpinner(Home home) {
        return home.spinner;
    }

    public static boolean isRestoringSelection(Home homeInstance) {
        return homeInstance.restoringSelection;
    }

    public static List getEanList(Home home) {
        return home.eanList;
    }

    public static boolean setRestoringSelection(Home homeInstance, boolean pending) {
        return homeInstance.restoringSelection = pending;
    }

    public static int setProgressCount(Home homeInstance, int count) {
        return homeInstance.progressCount = count;
    }

    public static Button getDateButton(Home homeInstance) {
        return homeInstance.dateButton;
    }

    public static int getSkipCount(Home homeInstance) {
        return homeInstance.skipCount;
    }

    public static int setSkipCount(Home homeInstance, int count) {
        return homeInstance.skipCount = count;
    }

    public static int getPageSize(Home homeInstance) {
        return homeInstance.pageSize;
    }

    public static int setPageSize(Home homeInstance, int size) {
        return homeInstance.pageSize = size;
    }

    public static String getDeviceId(Home homeInstance) {
        return homeInstance.deviceId;
    }

    public static String getOverwriteFlag(Home homeInstance) {
        return homeInstance.overwriteFlag;
    }

    public static String setOverwriteFlag(Home home, String overwriteFlag) {
        return home.overwriteFlag = overwriteFlag;
    }

    public static ArrayList getPendingNames(Home homeInstance) {
        return homeInstance.pendingNames;
    }

    public static String getPreviousSiteCode(Home homeInstance) {
        return homeInstance.previousSiteCode;
    }

    public static String getPreviousSloc(Home homeInstance) {
        return homeInstance.previousSloc;
    }

    public static boolean hasSiteData(Home home) {
        return home.hasSiteData;
    }

    public static Cipher getEcbCipher(Home home) {
        return home.ecbCipher;
    }

    public static Cipher setEcbCipher(Home home, Cipher cipherInstance) {
        return home.ecbCipher = cipherInstance;
    }

    /**
     * Mode O. The download click asks this when the stored site or sloc differs from the current
     * one; ControlNumberTask then starts ImportTask, which empties all tables and fetches
     * everything again.
     */
    private void onOnlineDownloadConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        autoSelectFlag = "O";
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (AppState.isNetworkAvailable(this)) {
            new ControlNumberTask(dialog).execute(new Void[0]);
        } else {
            Message message = new Message();
            message.what = 1000;
            handler.sendMessage(message);
        }
    }

    public static boolean setHasSiteData(Home home, boolean hasData) {
        return home.hasSiteData = hasData;
    }

    /**
     * Unregisters the user through AuthApi. Only an HTTP 200 answer deletes the vault, clears the
     * session fields and stored credentials, and goes to Login; every other outcome stays on this
     * screen with an alert.
     */
    public final void unregisterUser(final ProgressDialog dialog) {
        progressDialog = dialog;
        dialog.setMessage("Please wait, Unregistering the user...");
        dialog.show();
        AuthApi.Companion.getInstance().unregister(new ResponseCallback<String>() {
            @Override
            public void onFailure(ApiError error) {
                dialog.dismiss();
                Message message = new Message();
                // The error code text must parse as an int or parseInt throws inside the callback;
                // the parsed value selects the handler branch.
                message.what = Integer.parseInt(error.getCode());
                Home.getMessageHandler(Home.this).sendMessage(message);
            }

            @Override
            public void onResponse(
                    int status, String response, ApiResponse<String> apiResponse, ResponseHeaders headers
            ) {
                dialog.dismiss();
                // The vault, session values and stored credentials are cleared only after the
                // server confirmed the unregister.
                if (status == 200) {
                    PrivateDataVault.init(Home.this.getApplicationContext());
                    PrivateDataVault.deleteVault(AppState.vaultName);

                    AppState.connectionId = "";
                    AppState.currentUser = "";
                    AppState.password = "";
                    AppState.sessionValues.clear();

                    // Putting a null string removes those keys from the preferences.
                    SharedPreferences.Editor editor = Home.this.getSharedPreferences("MyPIPref", Context.MODE_PRIVATE).edit();

                    editor.putString("UNAME", null);
                    editor.putString("PWD", null);
                    editor.putString("PIN", null);
                    editor.putString("confirmPIN", null);
                    // The LBS open state and the current FIX_ID from DetailEntry are stored so
                    // they outlive the cleared session.
                    editor.putBoolean("isLBSOpen", DetailEntry.lbsOpen);
                    editor.putString("CurrentLBS", DetailEntry.fixId);
                    editor.apply();

                    Intent intent = new Intent(Home.this.getApplicationContext(), Login.class);
                    Home.this.startActivity(intent);
                    // Finishing Home after starting Login keeps back from returning to this
                    // screen.
                    Home.this.finish();
                } else {
                    Message message = new Message();
                    message.what = 1;
                    Home.getMessageHandler(Home.this).sendMessage(message);
                }
            }
        });
    }

    /**
     * Starts a save to the backend. The error list and dataReady are reset here because the
     * response callbacks of uploadUpdatedItems only add to them.
     */
    public final void saveToBackend(ProgressDialog dialog) {
        dialog.setMessage("Please wait, saving data to backend ... ");
        dialog.show();
        errorMessages.clear();
        dataReady = true;
        uploadUpdatedItems(dialog);
    }

    public static Cipher getEncryptCipher(Home home) {
        return home.cbcEncryptCipher;
    }

    /**
     * Plain modal alert with a single OK button; used for the error texts of a failed save.
     */
    public final void showAlert(String allItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle("Alert!");
        builder.setMessage(allItem);
        builder.setNeutralButton("OK", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    // Posts the updated items (or, when there are none, the updated counts) to the server
    // and writes the returned rows back into the local tables.
    public void uploadUpdatedItems(final ProgressDialog dialog) {

        // The limit of 10000 caps the rows read; the rows are then posted in batches of 1000.
        Uri u = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
        String q = "select * from table_item_new where SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND UPDATED='X' COLLATE NOCASE limit 10000";
        String[] qryString = {q};
        Cursor cursor = getContentResolver().query(u, null, qryString[0], null, null);
        final ArrayList<ItemList> batchItems = new ArrayList<>();


        // itemBuffer is replaced here and read again in the response callbacks by
        // clearUpdatedItems and markItemsUpdated.
        itemBuffer = cursorToItemList(cursor);
        // Number of flagged rows read. When it is 0 the loop does not run and only count-time data
        // can be posted, in the block after the loop.
        int count = itemBuffer.size();


        // send the item lists in batches of 1000
        for (int i = 0; i < itemBuffer.size(); i += 1000) {

            // One list is reused for every batch. The payload text is built from it before the
            // post is started, and the callbacks do not read the list.
            batchItems.clear();

            // The last batch may be shorter: 2300 rows are sent as rows 0 to 999, 1000 to 1999 and
            // 2000 to 2299.
            if (itemBuffer.size() < i + 1000) {
                for (int j = i; j < itemBuffer.size(); j++) {
                    batchItems.add(itemBuffer.get(j));
                }
            } else {
                for (int j = i; j < i + 1000; j++) {
                    batchItems.add(itemBuffer.get(j));
                }

            }

            ImportSync.hasError = false;

            // buildSyncPayload also adds every count-time row of the event, so each batch request
            // carries the full count-time list along with its items.
            String json_string = buildSyncPayload(batchItems);
            AppState.nothingToSync = false;
            //api call
            if (!json_string.equalsIgnoreCase("")) {


                // Each batch has its own callback. A successful response dismisses the dialog,
                // writes the returned data back and then either unregisters or shows the errors.
                ODataClient.Companion.getInstance().post(AppState.postImportUrl, json_string, "application/json", new ResponseCallback<String>() {
                    @Override
                    public void onResponse(int statusCode, String rawJson, final ApiResponse<String> response, ResponseHeaders headers) {

                        if (response.isSuccessful()) {
                            dialog.dismiss();
                            // The body is kept in AppState.importResponse and parsed with Gson
                            // into FetchPostImportSet; the data.d object carries all returned
                            // sections.
                            AppState.importResponse = response.getBody();

                            if (AppState.importResponse != null) {
                                Gson mapper = new Gson();
                                FetchPostImportSet importSet = mapper.fromJson(AppState.importResponse, FetchPostImportSet.class);
                                FetchPostImportSet.Data.D data = importSet.getData().getD();


                                // The return section must be present in every successful response;
                                // it is read without the null check used for the EAN, UOM and item
                                // sections.
                                List<FetchPostImportToReturn> fetchPostImportToReturns = data.getFPImportToReturn().getResults();


                                StringBuilder errors = new StringBuilder();


                                // UPDATED is cleared on every row of itemBuffer first, so that the
                                // error entries below can set it again on just the rows that must
                                // be resent.
                                clearUpdatedItems();


                                // The event number from the response is stamped on every row
                                // written back below.
                                String eventNo = data.getPievntno();

                                if (data.getFPImportToEAN() != null) {
                                    List<FetchPostImportToEAN> fPImportToEANs = data.getFPImportToEAN().getResults();
                                    for (int i = 0; i < fPImportToEANs.size(); i++) {
                                        ContentValues eanValues = new ContentValues();
                                        // Leading zeros are stripped from material numbers to
                                        // match the local keys; the lookahead keeps the last zero,
                                        // so 000123 becomes 123 and 000 becomes 0.
                                        eanValues.put("MATNR", fPImportToEANs.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                        eanValues.put("MEINH", fPImportToEANs.get(i).getMeinh());
                                        eanValues.put("EAN11", fPImportToEANs.get(i).getEan11());
                                        getContentResolver().insert(ProviderContract.Uris.eanUri, eanValues);
                                    }
                                }

                                if (data.getFPImportToUOM() != null) {
                                    List<FetchPostImportToUOM> fetchPostImportToUOMS = data.getFPImportToUOM().getResults();
                                    for (int i = 0; i < fetchPostImportToUOMS.size(); i++) {
                                        ContentValues uomValues = new ContentValues();
                                        uomValues.put("MATNR", fetchPostImportToUOMS.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                        uomValues.put("MEINH", fetchPostImportToUOMS.get(i).getMeinh());
                                        uomValues.put("MSEHL", fetchPostImportToUOMS.get(i).getMsehl());
                                        uomValues.put("UMREZ", fetchPostImportToUOMS.get(i).getUmrez());
                                        uomValues.put("UMREN", fetchPostImportToUOMS.get(i).getUmren());
                                        uomValues.put("BUOM", fetchPostImportToUOMS.get(i).getBuom());
                                        uomValues.put("MSEH3", fetchPostImportToUOMS.get(i).getMseh3());
                                        uomValues.put("ISOCODE", fetchPostImportToUOMS.get(i).getIsocode());
                                        getContentResolver().insert(ProviderContract.Uris.uomUri, uomValues);
                                    }
                                }


                                if (data.getFPImportToItems() != null) {

                                    List<FetchPostImportToItems> fetchPostImportToItems = data.getFPImportToItems().getResults();


                                    // For each returned item, the manually added local row it
                                    // refers to (site, sloc and its REF_IBLNR and REF_ZEILI) is
                                    // deleted first; an EDT entry then inserts the server's
                                    // version in its place.
                                    for (int i = 0; i < fetchPostImportToItems.size(); i++) {

                                        String qry = "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=? AND MANUALLY_ADDED='X'  COLLATE NOCASE";
                                        qryString[0] = qry;
                                        String[] deleteArgs = {String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(fetchPostImportToItems.get(i).getRefIblnr()), String.valueOf(fetchPostImportToItems.get(i).getRefZeili())};
                                        // This delete runs for every returned item, so an entry
                                        // with another action only removes the manual row.
                                        getContentResolver().delete(ProviderContract.Uris.itemNewUri, qryString[0], deleteArgs);
                                        String action = fetchPostImportToItems.get(i).getDataAction();
                                        // Only EDT entries are written back to the local tables.
                                        if ((action.equalsIgnoreCase("EDT"))) {

                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("EVENTNO", eventNo);
                                            contentValues.put("IBLNR", fetchPostImportToItems.get(i).getIblnr());
                                            contentValues.put("GJAHR", fetchPostImportToItems.get(i).getGjahr());
                                            contentValues.put("ZEILI", fetchPostImportToItems.get(i).getZeili());
                                            contentValues.put("SRNO", fetchPostImportToItems.get(i).getSrno());
                                            contentValues.put("COUNT_TYPE", fetchPostImportToItems.get(i).getCountType());
                                            contentValues.put("SITECODE", fetchPostImportToItems.get(i).getSitecode());
                                            contentValues.put("SLOCCODE", fetchPostImportToItems.get(i).getSloccode());
                                            contentValues.put("MATNR", fetchPostImportToItems.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                            contentValues.put("MAKTX", fetchPostImportToItems.get(i).getMaktx());
                                            if (fetchPostImportToItems.get(i).getBatchFg() == null)
                                                contentValues.put("BATCH_FG", "");
                                            else
                                                contentValues.put("BATCH_FG", fetchPostImportToItems.get(i).getBatchFg());
                                            if (fetchPostImportToItems.get(i).getCharg() == null)
                                                contentValues.put("CHARG", "");
                                            else
                                                contentValues.put("CHARG", fetchPostImportToItems.get(i).getCharg());
                                            contentValues.put("FIX_ID", fetchPostImportToItems.get(i).getFixId().replaceFirst("^0+(?!$)", ""));
                                            contentValues.put("MENGE", fetchPostImportToItems.get(i).getMenge());
                                            contentValues.put("MEINS", fetchPostImportToItems.get(i).getMeins());
                                            contentValues.put("ERFMG", fetchPostImportToItems.get(i).getErfmg());
                                            contentValues.put("ERFME", fetchPostImportToItems.get(i).getErfme());
                                            if (fetchPostImportToItems.get(i).getXnull() == null)
                                                contentValues.put("XNULL", "");
                                            else
                                                contentValues.put("XNULL", fetchPostImportToItems.get(i).getXnull());
                                            contentValues.put("BSTAR", fetchPostImportToItems.get(i).getBstar());
                                            if (fetchPostImportToItems.get(i).getSobkz() == null)
                                                contentValues.put("SOBKZ", "");
                                            else
                                                contentValues.put("SOBKZ", fetchPostImportToItems.get(i).getSobkz());
                                            if (fetchPostImportToItems.get(i).getLifnr() == null)
                                                contentValues.put("LIFNR", "");
                                            else
                                                contentValues.put("LIFNR", fetchPostImportToItems.get(i).getLifnr());
                                            contentValues.put("REF_IBLNR", fetchPostImportToItems.get(i).getRefIblnr());
                                            contentValues.put("REF_ZEILI", fetchPostImportToItems.get(i).getRefZeili());
                                            // Refreshes enterDate and enterTime, so the inserted
                                            // row carries the time it was written back.
                                            Home.callInitTimestamps(Home.this);
                                            contentValues.put("WSTI_ENTERDATE", "" + enterDate);
                                            contentValues.put("WSTI_ENTERTIME", "" + enterTime);
                                            contentValues.put("DATA_ACTION", fetchPostImportToItems.get(i).getDataAction());
                                            contentValues.put("DEFAULT_1", fetchPostImportToItems.get(i).getDefault1());
                                            contentValues.put("DEFAULT_2", fetchPostImportToItems.get(i).getDefault2());
                                            contentValues.put("DEFAULT_3", fetchPostImportToItems.get(i).getDefault3());
                                            // MANUALLY_ADDED is cleared, so a later write-back no
                                            // longer matches this row in the MANUALLY_ADDED='X'
                                            // delete above.
                                            contentValues.put("MANUALLY_ADDED", "");

                                            // qryString[0] is reused as scratch for each where
                                            // clause; this lookup uses the reference document and
                                            // line.
                                            qry = "IBLNR=? AND ZEILI=?";
                                            qryString[0] = qry;
                                            String[] checkArgs = {String.valueOf(fetchPostImportToItems.get(i).getRefIblnr()), String.valueOf(fetchPostImportToItems.get(i).getRefZeili())};

                                            // The server row is added to the new-item table before
                                            // the item table is checked.
                                            getContentResolver().insert(ProviderContract.Uris.itemNewUri, contentValues);
                                            // store the server row in the check table when no matching row is there yet
                                            Cursor cursorCheckItem = getContentResolver().query(ProviderContract.Uris.itemUri, null, qryString[0], checkArgs, null);
                                            if (cursorCheckItem.getCount() == 0) {
                                                ContentValues contentValues1 = new ContentValues();
                                                contentValues1.put("EVENTNO", eventNo);
                                                contentValues1.put("IBLNR", fetchPostImportToItems.get(i).getIblnr());
                                                contentValues1.put("GJAHR", fetchPostImportToItems.get(i).getGjahr());
                                                contentValues1.put("ZEILI", fetchPostImportToItems.get(i).getZeili());
                                                contentValues1.put("SRNO", fetchPostImportToItems.get(i).getSrno());
                                                contentValues1.put("COUNT_TYPE", fetchPostImportToItems.get(i).getCountType());
                                                contentValues1.put("SITECODE", fetchPostImportToItems.get(i).getSitecode());
                                                contentValues1.put("SLOCCODE", fetchPostImportToItems.get(i).getSloccode());
                                                contentValues1.put("MATNR", fetchPostImportToItems.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                                contentValues1.put("MAKTX", fetchPostImportToItems.get(i).getMaktx());
                                                if (fetchPostImportToItems.get(i).getBatchFg() == null)
                                                    contentValues1.put("BATCH_FG", "");
                                                else
                                                    contentValues1.put("BATCH_FG", fetchPostImportToItems.get(i).getBatchFg());
                                                if (fetchPostImportToItems.get(i).getCharg() == null)
                                                    contentValues1.put("CHARG", "");
                                                else
                                                    contentValues1.put("CHARG", fetchPostImportToItems.get(i).getCharg());
                                                contentValues1.put("FIX_ID", fetchPostImportToItems.get(i).getFixId().replaceFirst("^0+(?!$)", ""));
                                                contentValues1.put("MENGE", fetchPostImportToItems.get(i).getMenge());
                                                contentValues1.put("MEINS", fetchPostImportToItems.get(i).getMeins());
                                                contentValues1.put("ERFMG", fetchPostImportToItems.get(i).getErfmg());
                                                contentValues1.put("ERFME", fetchPostImportToItems.get(i).getErfme());
                                                if (fetchPostImportToItems.get(i).getXnull() == null)
                                                    contentValues1.put("XNULL", "");
                                                else
                                                    contentValues1.put("XNULL", fetchPostImportToItems.get(i).getXnull());
                                                contentValues1.put("BSTAR", fetchPostImportToItems.get(i).getBstar());
                                                if (fetchPostImportToItems.get(i).getSobkz() == null)
                                                    contentValues1.put("SOBKZ", "");
                                                else
                                                    contentValues1.put("SOBKZ", fetchPostImportToItems.get(i).getSobkz());
                                                if (fetchPostImportToItems.get(i).getLifnr() == null)
                                                    contentValues1.put("LIFNR", "");
                                                else
                                                    contentValues1.put("LIFNR", fetchPostImportToItems.get(i).getLifnr());
                                                contentValues1.put("REF_IBLNR", fetchPostImportToItems.get(i).getRefIblnr());
                                                contentValues1.put("REF_ZEILI", fetchPostImportToItems.get(i).getRefZeili());
                                                contentValues1.put("MANUALLY_ADDED", "");
                                                contentValues1.put("DATA_ACTION", fetchPostImportToItems.get(i).getDataAction());
                                                contentValues1.put("DEFAULT_1", fetchPostImportToItems.get(i).getDefault1());
                                                contentValues1.put("DEFAULT_2", fetchPostImportToItems.get(i).getDefault2());
                                                contentValues1.put("DEFAULT_3", fetchPostImportToItems.get(i).getDefault3());
                                                getContentResolver().insert(ProviderContract.Uris.itemUri, contentValues1);
                                            }
                                            cursorCheckItem.close();
                                        }
                                    }
                                }


                                // Every returned message is numbered and collected; only type e
                                // marks the save as not ready.
                                for (int i = 0; i < fetchPostImportToReturns.size(); i++) {
                                    errors.append(i + 1).append(")").append(fetchPostImportToReturns.get(i).getErrmsg()).append("\n");
                                    errorMessages.add(fetchPostImportToReturns.get(i).getErrmsg());
                                    if (fetchPostImportToReturns.get(i).getType().equalsIgnoreCase("e")) {

                                        dataReady = false;
                                        // An error without Iblnr flags every row in itemBuffer as
                                        // updated again so all are resent. With an Iblnr only that
                                        // line is flagged: its Linno has leading zeros stripped
                                        // and markCountUpdated pads it back to three digits, so
                                        // 0005 becomes 5 and then 005.
                                        if (fetchPostImportToReturns.get(i).getIblnr() == null)
                                            markItemsUpdated();
                                        else if (fetchPostImportToReturns.get(i).getIblnr() != null && !fetchPostImportToReturns.get(i).getIblnr().equalsIgnoreCase("")) {
                                            markCountUpdated(fetchPostImportToReturns.get(i).getIblnr(), fetchPostImportToReturns.get(i).getLinno().replaceFirst("^0+(?!$)", ""));
                                        }

                                    }

                                }

                            }

                            // A successful response unregisters the user when no error entry has
                            // been seen so far in this save.
                            if (dataReady) {

                                try {

                                    if (AppState.isNetworkAvailable(Home.this)) {
                                        // AppState supplies a new progress dialog for the
                                        // unregister step.
                                        Home.callUnregisterUser(Home.this,  AppState.createProgressDialog(Home.this));
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 1000;
                                        getMessageHandler(Home.this).sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } else {

                                // The alert lists every message collected so far, one per line, or
                                // a generic text when the server sent none.
                                StringBuilder allErrors = new StringBuilder();

                                for (int i = 0; i < errorMessages.size(); i++) {
                                    allErrors.append(errorMessages.get(i)).append("\n");
                                }

                                if (errorMessages.size() != 0) {
                                    Home.showAlertFor(Home.this, allErrors.toString());
                                } else {
                                    Home.showAlertFor(Home.this, "Error occurred while posting");
                                }

                            }


                        }

                    }

                    // A failed post only closes the dialog. The UPDATED flags stay set, so the
                    // rows are read again by the next save.
                    @Override
                    public void onFailure(ApiError apiError) {
                        dialog.dismiss();
                    }
                });
            } else {
                // An empty payload means buildSyncPayload found nothing to send and has already
                // posted code 900.
                AppState.nothingToSync = true;
                ImportSync.hasError = false;
            }

        }
        // With no flagged item rows only count times can be posted, and only when at least one
        // count-time row of this event and count type has UPDATEDFLAG X.
        if(count==0){
            q="PIEVNTNO='"+AppState.currentEventNo+"' AND COUNTTYPE='"+AppState.sessionCountType+"'";
            qryString[0]=q;

            // stays true unless a count line is flagged as updated
            boolean illegalPostData=true;

            // The count-time table is queried by event number and count type from AppState.
            Cursor ctimeCursor=getContentResolver().query(ProviderContract.Uris.ctimeUri,null,qryString[0],null,null);

            try {
                ArrayList<CtimeList> ctimeLists=cursorToCtimeList(ctimeCursor);
                if(ctimeLists.size()>0){
                    for(CtimeList ctimeList:ctimeLists) {
                        if(ctimeList.getUPDATEDFLAG() != null) {
                            if (ctimeList.getUPDATEDFLAG().equalsIgnoreCase("X")) {
                                illegalPostData = false;
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex){
                // A failed read is treated as nothing to post.
                illegalPostData=true;
                ex.printStackTrace();
            }

            // Code 900 reaches the handler's fallback alert.
            if(illegalPostData){
                Message msg=new Message();
                msg.what=900;
                handler.sendMessage(msg);
            }else{
                ImportSync.hasError = false;

                try {
                    // batchItems is empty here because the batch loop never ran, so the payload
                    // carries only count-time rows.
                    String json_string= buildSyncPayload(batchItems);
                    AppState.nothingToSync=false;
                    //api call
                    if(!json_string.equalsIgnoreCase("")){

                        ODataClient.Companion.getInstance().post(AppState.postImportUrl, json_string, "application/json", new ResponseCallback<String>() {
                            @Override
                            public void onResponse(int statusCode, String rawJson, final ApiResponse<String> response, ResponseHeaders headers) {

                                if (response.isSuccessful()) {

                                    dialog.dismiss();
                                    AppState.importResponse = response.getBody();

                                    if (AppState.importResponse != null) {

                                        Gson mapper = new Gson();
                                        FetchPostImportSet importSet = mapper.fromJson(AppState.importResponse, FetchPostImportSet.class);
                                        FetchPostImportSet.Data.D data = importSet.getData().getD();


                                        List<FetchPostImportToReturn> fetchPostImportToReturns = data.getFPImportToReturn().getResults();


                                        StringBuilder errors = new StringBuilder();


                                        // UPDATEDFLAG is cleared on all count-time rows of the
                                        // event first, so that an error entry below can set it
                                        // again.
                                        clearUpdatedFlags();


                                        for (int i = 0; i < fetchPostImportToReturns.size(); i++) {
                                            errors.append(" ").append(fetchPostImportToReturns.get(i).getErrmsg()).append("\n");
                                            errorMessages.add(fetchPostImportToReturns.get(i).getErrmsg());
                                            if (fetchPostImportToReturns.get(i).getType().equalsIgnoreCase("e")) {
                                                // Any type e entry flags all count-time rows of the
                                                // event again so they are resent; dataReady is left
                                                // as it is in this path.
                                                markCountTimesUpdated();
                                            }

                                        }

                                    }

                                    if (dataReady) {

                                        try {

                                            if (AppState.isNetworkAvailable(Home.this)) {
                                                Home.callUnregisterUser(Home.this, AppState.createProgressDialog(Home.this));
                                            } else {
                                                Message msg = new Message();
                                                msg.what = 1000;
                                                getMessageHandler(Home.this).sendMessage(msg);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    } else {

                                        StringBuilder allErrors = new StringBuilder();

                                        for (int i = 0; i < errorMessages.size(); i++) {
                                            allErrors.append(errorMessages.get(i)).append("\n");
                                        }

                                        if (errorMessages.size() != 0) {
                                            Home.showAlertFor(Home.this, allErrors.toString());
                                        } else {
                                            Home.showAlertFor(Home.this, "Error occurred while posting");
                                        }
                                    }
                                }

                            }

                            @Override
                            public void onFailure(ApiError apiError) {
                                dialog.dismiss();

                            }
                        });
                    } else {
                        AppState.nothingToSync = true;
                        ImportSync.hasError = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        // hasError is checked once, after the posts have been started; code 1001 reaches the
        // handler's fallback alert.
        if (ImportSync.hasError) {
            Message msg = new Message();
            msg.what = 1001;
            handler.sendMessage(msg);
        }
    }


    // Stores the site and storage location codes encrypted in the shared preferences.
    public void saveSiteSettings(String siteCode, String slocCode) {
        // The three Cipher objects are created and initialised again on every call; each method
        // here that encrypts or decrypts rebuilds them before use.
        try {
            this.cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // initCiphers rebuilds the same key and IV from the same password each time, which is
            // what lets loadSiteSettings decrypt the values written here.
            this.initCiphers("1234");
            // Base64 with NO_WRAP keeps each value as a single line in the preference string.
            String encryptedSiteCode = android.util.Base64.encodeToString(Home.runCipher(this.cbcEncryptCipher, siteCode.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            String encryptedSlocCode = android.util.Base64.encodeToString(Home.runCipher(this.cbcEncryptCipher, slocCode.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            SharedPreferences.Editor editor = getSharedPreferences("MyPIPref", MODE_PRIVATE).edit();
            editor.putString("SiteCode", encryptedSiteCode);
            editor.putString("SlocCode", encryptedSlocCode);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears UPDATEDFLAG on all count-time rows of the current event and count type; called when a
     * count-only post succeeds.
     */
    public void clearUpdatedFlags() {
        try {
            String where = "PIEVNTNO='" + AppState.currentEventNo + "' AND COUNTTYPE='" + AppState.sessionCountType + "'";
            ContentValues cv = new ContentValues();
            cv.put("UPDATEDFLAG", "");
            getContentResolver().update(ProviderContract.Uris.ctimeUri, cv, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current user encrypted under ExistingUser; called before DetailEntry opens and at
     * the start of ControlNumberTask.
     */
    public void saveExistingUser(String uName) {
        try {
            cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            initCiphers("1234");

            // Encrypt the text
            String textEncrypt = Base64.encodeToString(
                    runCipher(cbcEncryptCipher, uName.getBytes("UTF-8")),
                    Base64.NO_WRAP
            );
            // apply() writes to disk in the background and reports no failure; the value is
            // readable from this preferences object at once.
            SharedPreferences mpref = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mpref.edit();
            editor.putString("ExistingUser", textEncrypt);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are matched by site, sloc, FIX_ID and material, plus LIFNR when the row has one.
     * Without LIFNR the update reaches every row with that FIX_ID and material.
     */
    public void clearUpdatedItems() {
        try {
            for (int a = 0; a < itemBuffer.size(); a++) {
                if (itemBuffer.get(a).getLifnr() != null && !itemBuffer.get(a).getLifnr().equalsIgnoreCase("")) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "' AND LIFNR='" + itemBuffer.get(a).getLifnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemNewUri, updateValues, where, null);
                } else {

                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemNewUri, updateValues, where, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the LBS value encrypted; callers pass an empty text whenever no item rows exist for
     * the current site and sloc.
     */
    public void saveLbsValue(String enabled) {
        try {
            cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            initCiphers("1234");

            // Encrypt the text
            String textEncrypt = Base64.encodeToString(runCipher(cbcEncryptCipher, enabled.getBytes("UTF-8")), Base64.NO_WRAP);

            SharedPreferences mpref = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mpref.edit();
            editor.putString("LBS", textEncrypt);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same matching as clearUpdatedItems but sets UPDATED back to X on every buffered
     * row, so the whole set goes out again on the next save.
     */
    public void markItemsUpdated() {
        try {
            for (int a = 0; a < itemBuffer.size(); a++) {
                if (itemBuffer.get(a).getLifnr() != null && !itemBuffer.get(a).getLifnr().equalsIgnoreCase("")) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "X");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "' AND LIFNR='" + itemBuffer.get(a).getLifnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemNewUri, updateValues, where, null);
                } else {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "X");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemNewUri, updateValues, where, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the OData JSON payload of counted items and count times; when there is
    // nothing to send, signals message 900 and returns an empty string.
    public final String buildSyncPayload(ArrayList<ItemList> selectedBuffer) {
        // urlString becomes the returned JSON body; it stays empty when neither items nor count
        // times are found.
        String urlString = "", itemString = "", ctimeString = "";
        String rflag = "";

        String dateTime = "/Date(";
        // Rflag is X when any fixture row has RECOUNTFG X, else empty.
        Cursor recountFlags = getContentResolver().query(ProviderContract.Uris.fixtureUri, null, "RECOUNTFG='X'", null, null);
        if (recountFlags.getCount() > 0) {
            rflag = "X";
        } else {
            rflag = "";
        }
        // Zldat is the posting date on the button turned into an OData /Date(millis)/ literal.
        String[] dateParts = dateButton.getText().toString().split("\\-");
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, so dd-MM-yyyy parts D, M and Y become set(Y, M-1, D). set
        // keeps the current time of day, so the millis are not midnight.
        calendar.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));
        dateTime += calendar.getTimeInMillis();
        dateTime += ")/";
        // Only counted lines are sent: those marked zero-count (XNULL X) or with a non-zero
        // entered quantity ERFMG.
        for (int a = 0; a < selectedBuffer.size(); a++) {
            // getXnull must not be null here, or equalsIgnoreCase throws.
            if (selectedBuffer.get(a).getXnull().equalsIgnoreCase("X") || (selectedBuffer.get(a).getErfmg() != null && selectedBuffer.get(a).getErfmg() != 0)) {
                // The first object is written without a leading comma and every later one begins
                // with ", {", so the array text stays valid JSON.
                if (itemString.trim().length() == 0) {
                    itemString += " {";
                    itemString += "\"EventNo\": \"" + selectedBuffer.get(a).getEventNo() + "\",";
                    itemString += "\"DataType\": \"\",";
                    // Mandt carries the row's MANUALLY_ADDED value.
                    itemString += "\"Mandt\": \"" + selectedBuffer.get(a).getManuallyAdded() + "\",";
                    itemString += "\"Iblnr\": \"" + selectedBuffer.get(a).getIblnr() + "\",";
                    itemString += "\"Gjahr\": \"" + selectedBuffer.get(a).getGjahr() + "\",";
                    itemString += "\"Zeili\": \"" + selectedBuffer.get(a).getZeili() + "\",";
                    itemString += "\"Srno\": \"" + selectedBuffer.get(a).getSrno() + "\",";
                    itemString += "\"CountType\": \"" + selectedBuffer.get(a).getCountType() + "\",";
                    itemString += "\"Sitecode\": \"" + selectedBuffer.get(a).getSitecode() + "\",";
                    itemString += "\"Sloccode\": \"" + selectedBuffer.get(a).getSloccode() + "\",";
                    itemString += "\"Matnr\": \"" + selectedBuffer.get(a).getMatnr() + "\",";
                    // Only Maktx has its double quotes escaped; every other value is inserted as
                    // it is.
                    itemString += "\"Maktx\": \"" + selectedBuffer.get(a).getMaktx().replace("\"", "\\\"") + "\",";
                    itemString += "\"BatchFg\": \"" + selectedBuffer.get(a).getBatchFg() + "\",";
                    itemString += "\"Charg\": \"" + selectedBuffer.get(a).getCharg() + "\",";
                    itemString += "\"FixId\": \"" + selectedBuffer.get(a).getFixId() + "\",";
                    itemString += "\"Menge\": \"" + selectedBuffer.get(a).getMenge() + "\",";
                    itemString += "\"Meins\": \"" + selectedBuffer.get(a).getMeins() + "\",";
                    // Erfmg is a Double, so it is written as its Java text inside quotes, for
                    // example 5.0.
                    itemString += "\"Erfmg\": \"" + selectedBuffer.get(a).getErfmg() + "\",";
                    itemString += "\"Erfme\": \"" + selectedBuffer.get(a).getErfme() + "\",";
                    itemString += "\"Xnull\": \"" + selectedBuffer.get(a).getXnull() + "\",";
                    itemString += "\"Bstar\": \"" + selectedBuffer.get(a).getBstar() + "\",";
                    itemString += "\"Sobkz\": \"" + selectedBuffer.get(a).getSobkz() + "\",";
                    itemString += "\"Lifnr\": \"" + selectedBuffer.get(a).getLifnr() + "\",";
                    itemString += "\"RefIblnr\": \"" + selectedBuffer.get(a).getRefIblnr() + "\",";
                    itemString += "\"RefZeili\": \"" + selectedBuffer.get(a).getRefZeili() + "\",";
                    itemString += "\"WstiEnterdate\": \"" + selectedBuffer.get(a).getWstiEnterdate() + "\",";
                    itemString += "\"WstiEntertime\": \"" + selectedBuffer.get(a).getWstiEntertime() + "\",";
                    itemString += "\"DataAction\": \"" + selectedBuffer.get(a).getDataAction() + "\",";
                    itemString += "\"Default1\": \"" + selectedBuffer.get(a).getDefault1() + "\",";
                    itemString += "\"Default2\": \"" + selectedBuffer.get(a).getDefault2() + "\",";
                    itemString += "\"Default3\": \"" + selectedBuffer.get(a).getDefault3() + "\"}";

                } else {
                    itemString += ", {";
                    itemString += "\"EventNo\": \"" + selectedBuffer.get(a).getEventNo() + "\",";
                    itemString += "\"DataType\": \"\",";
                    itemString += "\"Mandt\": \"" + selectedBuffer.get(a).getManuallyAdded() + "\",";
                    itemString += "\"Iblnr\": \"" + selectedBuffer.get(a).getIblnr() + "\",";
                    itemString += "\"Gjahr\": \"" + selectedBuffer.get(a).getGjahr() + "\",";
                    itemString += "\"Zeili\": \"" + selectedBuffer.get(a).getZeili() + "\",";
                    itemString += "\"Srno\": \"" + selectedBuffer.get(a).getSrno() + "\",";
                    itemString += "\"CountType\": \"" + selectedBuffer.get(a).getCountType() + "\",";
                    itemString += "\"Sitecode\": \"" + selectedBuffer.get(a).getSitecode() + "\",";
                    itemString += "\"Sloccode\": \"" + selectedBuffer.get(a).getSloccode() + "\",";
                    itemString += "\"Matnr\": \"" + selectedBuffer.get(a).getMatnr() + "\",";
                    itemString += "\"Maktx\": \"" + selectedBuffer.get(a).getMaktx().replace("\"", "\\\"") + "\",";
                    itemString += "\"BatchFg\": \"" + selectedBuffer.get(a).getBatchFg() + "\",";
                    itemString += "\"Charg\": \"" + selectedBuffer.get(a).getCharg() + "\",";
                    itemString += "\"FixId\": \"" + selectedBuffer.get(a).getFixId() + "\",";
                    itemString += "\"Menge\": \"" + selectedBuffer.get(a).getMenge() + "\",";
                    itemString += "\"Meins\": \"" + selectedBuffer.get(a).getMeins() + "\",";
                    itemString += "\"Erfmg\": \"" + selectedBuffer.get(a).getErfmg() + "\",";
                    itemString += "\"Erfme\": \"" + selectedBuffer.get(a).getErfme() + "\",";
                    itemString += "\"Xnull\": \"" + selectedBuffer.get(a).getXnull() + "\",";
                    itemString += "\"Bstar\": \"" + selectedBuffer.get(a).getBstar() + "\",";
                    itemString += "\"Sobkz\": \"" + selectedBuffer.get(a).getSobkz() + "\",";
                    itemString += "\"Lifnr\": \"" + selectedBuffer.get(a).getLifnr() + "\",";
                    itemString += "\"RefIblnr\": \"" + selectedBuffer.get(a).getRefIblnr() + "\",";
                    itemString += "\"RefZeili\": \"" + selectedBuffer.get(a).getRefZeili() + "\",";
                    itemString += "\"WstiEnterdate\": \"" + selectedBuffer.get(a).getWstiEnterdate() + "\",";
                    itemString += "\"WstiEntertime\": \"" + selectedBuffer.get(a).getWstiEntertime() + "\",";
                    itemString += "\"DataAction\": \"" + selectedBuffer.get(a).getDataAction() + "\",";
                    itemString += "\"Default1\": \"" + selectedBuffer.get(a).getDefault1() + "\",";
                    itemString += "\"Default2\": \"" + selectedBuffer.get(a).getDefault2() + "\",";
                    itemString += "\"Default3\": \"" + selectedBuffer.get(a).getDefault3() + "\"}";
                }
            }
        }

        // Every count-time row of the current event and count type is added, whatever its
        // UPDATEDFLAG.
        String whereCount = "PIEVNTNO='" + AppState.currentEventNo + "' AND COUNTTYPE='" + AppState.sessionCountType + "'";

        Cursor ctimeCursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, whereCount, null, null);
        try {
            ArrayList<CtimeList> ctimeBuffer = cursorToCtimeList(ctimeCursor);
            for (int a = 0; a < ctimeBuffer.size(); a++) {
                boolean isEmpty = false;
                if (ctimeString.trim().length() == 0) {
                    isEmpty = true;
                }
                // Rows without an end date send Countendt and Countentm as JSON null; rows with
                // one send both as quoted text.
                if (ctimeBuffer.get(a).getCountendt() == null) {
                    if (isEmpty) {
                        ctimeString += "{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : " + null + ",";
                        ctimeString += "\"Countentm\" : " + null + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    } else {
                        ctimeString += ",{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : " + null + ",";
                        ctimeString += "\"Countentm\" :" + null + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    }

                } else {
                    if (isEmpty) {
                        ctimeString += "{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : \"" + ctimeBuffer.get(a).getCountendt() + "\"" + ",";
                        ctimeString += "\"Countentm\" : \"" + ctimeBuffer.get(a).getCountentm() + "\"" + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    } else {
                        ctimeString += ",{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : \"" + ctimeBuffer.get(a).getCountendt() + "\"" + ",";
                        ctimeString += "\"Countentm\" :\"" + ctimeBuffer.get(a).getCountentm() + "\"" + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With neither items nor count times, code 900 is posted and the empty string is returned;
        // the callers treat that as nothing to send.
        if (itemString.trim().length() == 0) {
            if (ctimeString.trim().length() == 0) {
                Message message = new Message();
                message.what = 900;
                handler.sendMessage(message);
            } else {
                // The stored control number is loaded right before it is written into the body.
                loadControlNumber();
                // Top and Skip are 0 and Action is U in an upload body; the EAN, UOM and return
                // arrays are sent empty.
                urlString = "{\"d\": {\"Pievntno\": \"" + AppState.currentEventNo + "\"," +
                        "\"Rflag\": \"" + rflag + "\"," +
                        "\"Ctrlno\": \"" + controlNumber + "\"," +
                        "\"TotalCount\": 0," +
                        "\"Validindi\": \"\"," +
                        "\"Top\": 0," +
                        "\"Skip\": 0," +
                        "\"Werks\": \"" + AppSettings.siteCode + "\"," +
                        "\"Lgort\": \"" + AppSettings.slocCode + "\"," +
                        "\"Sobkz\": \"\"," +
                        "\"Zldat\": \"" + dateTime + "\"," +
                        "\"Source\": \"" + "ODATA" + "\"," +
                        "\"Action\": \"" + "U" + "\"," +
                        "\"Deviceid\": \"" + deviceId + "\"," +
                        "\"Import1\": \"\"," +
                        "\"Import2\": \"\"," +
                        "\"System\": \"" + AppState.systemId + "\"," +
                        "\"FPImportToItems\": [" + itemString + "]," +
                        "\"FPImportToEAN\": []," +
                        "\"FPImportToUOM\": []," +
                        "\"FPImportToReturn\": []," +
                        "\"FPImportToCTIME\": [" + ctimeString + "]}}";
            }
        } else {
            loadControlNumber();
            // Same body as the count-only case, with the items array filled.
            urlString = "{\"d\": {\"Pievntno\": \"" + AppState.currentEventNo + "\"," +
                    "\"Rflag\": \"" + rflag + "\"," +
                    "\"Ctrlno\": \"" + controlNumber + "\"," +
                    "\"TotalCount\": 0," +
                    "\"Validindi\": \"\"," +
                    "\"Top\": 0," +
                    "\"Skip\": 0," +
                    "\"Werks\": \"" + AppSettings.siteCode + "\"," +
                    "\"Lgort\": \"" + AppSettings.slocCode + "\"," +
                    "\"Sobkz\": \"\"," +
                    "\"Zldat\": \"" + dateTime + "\"," +
                    "\"Source\": \"" + "ODATA" + "\"," +
                    "\"Action\": \"" + "U" + "\"," +
                    "\"Deviceid\": \"" + deviceId + "\"," +
                    "\"Import1\": \"\"," +
                    "\"Import2\": \"\"," +
                    "\"System\": \"" + AppState.systemId + "\"," +
                    "\"FPImportToItems\": [" + itemString + "]," +
                    "\"FPImportToEAN\": []," +
                    "\"FPImportToUOM\": []," +
                    "\"FPImportToReturn\": []," +
                    "\"FPImportToCTIME\": [" + ctimeString + "]}}";
        }
        return urlString;
    }

    /**
     * Flags one line as updated again. zeili is padded to three digits, so "5" matches ZEILI
     * "005".
     */
    public void markCountUpdated(String iblnr, String zeili) {
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("UPDATED", "X");
            String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND IBLNR='" + iblnr + "' AND ZEILI='" + padWithZeros(zeili, 3) + "'";
            getContentResolver().update(ProviderContract.Uris.itemNewUri, updateValues, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 bytes; createSecretKey uses it as the AES
     * key, which makes a 256-bit key.
     */
    public byte[] hashSha256(String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        return md.digest(value.getBytes("UTF-8"));
    }

	/**
	 * Sorts in place by code using String.compareTo, which compares text, so "10" sorts before
	 * "9". An empty list is left as it is.
	 */
	public final void sortSettingsList(List<BasicSettings.BasicSetting> list) {
		if (list.size() != 0) {
			Collections.sort(list, (first, second) -> {
				return first.getCode().compareTo(second.getCode());
			});
		}
	}

	/**
	 * Sets UPDATEDFLAG X on all count-time rows of the current event and count type.
	 */
	public void markCountTimesUpdated() {
		try {
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("UPDATEDFLAG", "X");
			String where = "PIEVNTNO='" + AppState.currentEventNo + "' AND COUNTTYPE='" + AppState.sessionCountType + "'";
			getContentResolver().update(ProviderContract.Uris.ctimeUri, contentvalues, where, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters the user when a network is present; otherwise posts 1000.
	 */
	public final void fetchIfOnline() {

		try {
			if (AppState.isNetworkAvailable(this)) {
				ProgressDialog dialog = AppState.createProgressDialog(this);
				unregisterUser(dialog);
			} else {
				Message message = new Message();
				message.what = 1000;
				handler.sendMessage(message);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Yes keeps the device site and only closes the dialog; No switches to the given site through
	 * onSiteSlocSelected.
	 */
	public void showSiteMismatchDialog(final String site, final String siteValue) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("Info");
		alert.setMessage("Your default site " + site + " does not match with site " + AppSettings.siteCode + " on device. Do you want to switch to device site?");
		alert.setInverseBackgroundForced(true);

		// On pressing the positive button
		alert.setPositiveButton("Yes", (dialog, which) -> {
			dialog.dismiss();

		});

		// On pressing the negative button
		alert.setNegativeButton("No", (dialog, which) -> {
			onSiteSlocSelected(site, siteValue, dialog, which);
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * Reads every row into ItemList objects and closes the cursor. On any error it returns the
	 * rows read so far; a column missing from the cursor gives index -1 and ends the read.
	 */
	public final ArrayList<ItemList> cursorToItemList(final Cursor cursor) {
		final ArrayList<ItemList> array_list = new ArrayList<ItemList>();
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					final ItemList itemList2 = new ItemList();
					itemList2.setID(cursor.getInt(cursor.getColumnIndex("_id")));
					itemList2.setEventNo((cursor.getString(cursor.getColumnIndex("EVENTNO"))));
					itemList2.setIblnr((cursor.getString(cursor.getColumnIndex("IBLNR"))));
					itemList2.setGjahr((cursor.getString(cursor.getColumnIndex("GJAHR"))));
					itemList2.setZeili((cursor.getString(cursor.getColumnIndex("ZEILI"))));
					itemList2.setEventNo(cursor.getString(cursor.getColumnIndex("EVENTNO")));
					itemList2.setSrno(cursor.getString(cursor.getColumnIndex("SRNO")));
					itemList2.setCountType(cursor.getString(cursor.getColumnIndex("COUNT_TYPE")));
					itemList2.setSitecode(cursor.getString(cursor.getColumnIndex("SITECODE")));
					itemList2.setSloccode((cursor.getString(cursor.getColumnIndex("SLOCCODE"))));
					itemList2.setMatnr((cursor.getString(cursor.getColumnIndex("MATNR"))));
					itemList2.setMaktx((cursor.getString(cursor.getColumnIndex("MAKTX"))));
					itemList2.setBatchFg((cursor.getString(cursor.getColumnIndex("BATCH_FG"))));
					itemList2.setCharg((cursor.getString(cursor.getColumnIndex("CHARG"))));
					itemList2.setFixId(cursor.getString(cursor.getColumnIndex("FIX_ID")));
					itemList2.setMenge((cursor.getString(cursor.getColumnIndex("MENGE"))));
					itemList2.setMeins(cursor.getString(cursor.getColumnIndex("MEINS")));
					itemList2.setErfmg(cursor.getDouble(cursor.getColumnIndex("ERFMG")));
					itemList2.setErfme(cursor.getString(cursor.getColumnIndex("ERFME")));
					itemList2.setXnull(cursor.getString(cursor.getColumnIndex("XNULL")));
					itemList2.setBstar(cursor.getString(cursor.getColumnIndex("BSTAR")));
					itemList2.setSobkz(cursor.getString(cursor.getColumnIndex("SOBKZ")));
					itemList2.setLifnr(cursor.getString(cursor.getColumnIndex("LIFNR")));
					itemList2.setRefIblnr(cursor.getString(cursor.getColumnIndex("REF_IBLNR")));
					itemList2.setRefZeili(cursor.getString(cursor.getColumnIndex("REF_ZEILI")));
					itemList2.setWstiEnterdate(cursor.getString(cursor.getColumnIndex("WSTI_ENTERDATE")));
					itemList2.setWstiEntertime(cursor.getString(cursor.getColumnIndex("WSTI_ENTERTIME")));
					itemList2.setDataAction(cursor.getString(cursor.getColumnIndex("DATA_ACTION")));
					itemList2.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT_1")));
					itemList2.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT_2")));
					itemList2.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT_3")));
					itemList2.setManuallyAdded(cursor.getString(cursor.getColumnIndex("MANUALLY_ADDED")));
					itemList2.setUpdatedflag((cursor.getString(cursor.getColumnIndex("UPDATED"))));
					array_list.add(itemList2);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array_list;
	}

	/**
	 * Writes the buffered EAN rows and then clears the list passed in. If saveEans throws, the
	 * clear is skipped and the rows stay buffered.
	 */
	public final void flushEanList(final ArrayList<EanList> eanList) {
		try {
			saveEans(eanList);
			eanList.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same column mapping as cursorToItemList, filling ItemList_New objects; the logout click uses
	 * the result only to count unsaved rows.
	 */
	public final ArrayList<ItemList_New> cursorToItemListNew(final Cursor cursor) {
		final ArrayList<ItemList_New> array_list = new ArrayList<ItemList_New>();
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					final ItemList_New itemList2 = new ItemList_New();
					itemList2.setID(cursor.getInt(cursor.getColumnIndex("_id")));
					itemList2.setEventNo(cursor.getString(cursor.getColumnIndex("EVENTNO")));
					itemList2.setIblnr(cursor.getString(cursor.getColumnIndex("IBLNR")));
					itemList2.setGjahr(cursor.getString(cursor.getColumnIndex("GJAHR")));
					itemList2.setZeili(cursor.getString(cursor.getColumnIndex("ZEILI")));
					itemList2.setSrno(cursor.getString(cursor.getColumnIndex("SRNO")));
					itemList2.setCountType(cursor.getString(cursor.getColumnIndex("COUNT_TYPE")));
					itemList2.setSitecode(cursor.getString(cursor.getColumnIndex("SITECODE")));
					itemList2.setSloccode((cursor.getString(cursor.getColumnIndex("SLOCCODE"))));
					itemList2.setMatnr(cursor.getString(cursor.getColumnIndex("MATNR")));
					itemList2.setMaktx(cursor.getString(cursor.getColumnIndex("MAKTX")));
					itemList2.setBatchFg(cursor.getString(cursor.getColumnIndex("BATCH_FG")));
					itemList2.setCharg(cursor.getString(cursor.getColumnIndex("CHARG")));
					itemList2.setFixId(cursor.getString(cursor.getColumnIndex("FIX_ID")));
					itemList2.setMenge(cursor.getString(cursor.getColumnIndex("MENGE")));
					itemList2.setMeins(cursor.getString(cursor.getColumnIndex("MEINS")));
					itemList2.setErfmg(cursor.getDouble(cursor.getColumnIndex("ERFMG")));
					itemList2.setErfme(cursor.getString(cursor.getColumnIndex("ERFME")));
					itemList2.setXnull(cursor.getString(cursor.getColumnIndex("XNULL")));
					itemList2.setBstar(cursor.getString(cursor.getColumnIndex("BSTAR")));
					itemList2.setSobkz(cursor.getString(cursor.getColumnIndex("SOBKZ")));
					itemList2.setLifnr(cursor.getString(cursor.getColumnIndex("LIFNR")));
					itemList2.setRefIblnr(cursor.getString(cursor.getColumnIndex("REF_IBLNR")));
					itemList2.setRefZeili(cursor.getString(cursor.getColumnIndex("REF_ZEILI")));
					itemList2.setWstiEnterdate(cursor.getString(cursor.getColumnIndex("WSTI_ENTERDATE")));
					itemList2.setWstiEntertime(cursor.getString(cursor.getColumnIndex("WSTI_ENTERTIME")));
					itemList2.setDataAction(cursor.getString(cursor.getColumnIndex("DATA_ACTION")));
					itemList2.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT_1")));
					itemList2.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT_2")));
					itemList2.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT_3")));
					itemList2.setManuallyAdded(cursor.getString(cursor.getColumnIndex("MANUALLY_ADDED")));
					itemList2.setUpdatedflag((cursor.getString(cursor.getColumnIndex("UPDATED"))));
					array_list.add(itemList2);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array_list;
	}

	/**
	 * Writes the buffered UOM rows and then clears the list passed in; if saveUoms throws, the
	 * rows stay buffered.
	 */
	public final void flushUomList(final ArrayList<UomList> uomList) {
		try {
			saveUoms(uomList);
			uomList.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The count-time table names its columns FIXID, COUNTTYPE and DEFAULT1 to DEFAULT3, without
	 * the underscores used in the item tables.
	 */
	public final ArrayList<CtimeList> cursorToCtimeList(final Cursor cursor) {
		ArrayList<CtimeList> array_list = new ArrayList<CtimeList>();
		try {

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					CtimeList ctimelist = new CtimeList();
					ctimelist.setID(cursor.getInt(cursor.getColumnIndex("_id")));
					ctimelist.setPievntno((cursor.getString(cursor.getColumnIndex("PIEVNTNO"))));
					ctimelist.setCountstdt((cursor.getString(cursor.getColumnIndex("COUNTSTDT"))));
					ctimelist.setFixId(cursor.getString(cursor.getColumnIndex("FIXID")));
					ctimelist.setCountType((cursor.getString(cursor.getColumnIndex("COUNTTYPE"))));
					ctimelist.setCountsttm((cursor.getString(cursor.getColumnIndex("COUNTSTTM"))));
					ctimelist.setCountendt((cursor.getString(cursor.getColumnIndex("COUNTENDT"))));
					ctimelist.setCountentm((cursor.getString(cursor.getColumnIndex("COUNTENTM"))));
					ctimelist.setUPDATEDFLAG((cursor.getString(cursor.getColumnIndex("UPDATEDFLAG"))));
					ctimelist.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT1")));
					ctimelist.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT2")));
					ctimelist.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT3")));
					array_list.add(ctimelist);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array_list;
	}

	/**
	 * Listener callback for ODataClient.fetch. AppState.requestType picks the parser, and the lock
	 * is notified after parsing, on both the success and the error path.
	 */
	@Override
	public void onResponse(String response) {
		if (response != null) {
			try {
				// "data" pages go to saveImportData, "DeltaFetch" pages to parseFetchResults and
				// "ControlNumber" to parseExportResponse; responseReceived is set only after a
				// parse returns.
				if (AppState.requestType.equalsIgnoreCase("data")) {
					saveImportData(response);
					AppState.responseReceived = true;
				} else if (AppState.requestType.equalsIgnoreCase("DeltaFetch")) {
					parseFetchResults(response);
					itemList2.clear();
					uomBuffer.clear();
					eanBuffer.clear();
					AppState.responseReceived = true;
				} else if (AppState.requestType.equalsIgnoreCase("ControlNumber")) {
					parseExportResponse(response);
					AppState.responseReceived = true;
				}


				// Notifies a thread waiting on ODataClient.lock after the parse has updated
				// AppState values such as totalCount.
				synchronized (ODataClient.lock) {
					ODataClient.lock.notify();
				}
			} catch (Exception e) {
				// An exception here sets hasError, which every paging loop checks to stop, and
				// still notifies the lock.
				e.printStackTrace();
				ImportSync.hasError = true;
				synchronized (ODataClient.lock) {
					ODataClient.lock.notify();
				}
			}
		}
	}

	/**
	 * Returns TOTALCOUNT of the last row in the total-count table, or 0 when the table is empty;
	 * the stored value must parse as an int.
	 */
	public final int getTotalCount() {
		int count = 0;
		Cursor cursor = getContentResolver().query(ProviderContract.Uris.totalCountUri, null, null, null, null);

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("TOTALCOUNT")));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();


		return count;
	}

	/**
	 * Must run after setContentView, since findViewById searches the inflated layout.
	 */
	public final void bindViews() {
		defaultTextView = findViewById(R.id.defaultvar);
		oneTextView = findViewById(R.id.oneqty);
		varTextView = findViewById(R.id.varqty);
		siteTextView = findViewById(R.id.storeid);
		slocTextView = findViewById(R.id.storeName);
		headerTextView = findViewById(R.id.homeHeader);
		nextButton = findViewById(R.id.next);
		downloadButton = findViewById(R.id.download);
		settingsButton = findViewById(R.id.settings);
		dateButton = findViewById(R.id.postingdate);
		logoutImage = findViewById(R.id.btn_logout);
		bottomImageView = findViewById(R.id.iv_deviceid);
		spinner = findViewById(R.id.sloc_val);
		checkBox = findViewById(R.id.reCountData);
	}

	/**
	 * Fills currentDate, enterDate, enterClockTime and enterTime from the current time.
	 */
	public final void initTimestamps() {
		final Calendar calendar = Calendar.getInstance();
		currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime());
		enterDate = "/Date(" + Calendar.getInstance().getTimeInMillis() + ")/";
		enterClockTime = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
		// The hour, minute and second are not zero-padded: 9:05:07 becomes PT9H5M7S.
		enterTime = "PT" + calendar.get(Calendar.HOUR_OF_DAY) + "H" + calendar.get(Calendar.MINUTE) + "M" + calendar.get(Calendar.SECOND) + "S";
	}

	/**
	 * Decrypts the stored site and sloc into previousSiteCode and previousSloc. When SiteCode is
	 * missing, previousSiteCode becomes "null" and previousSloc keeps its value; SlocCode is
	 * expected whenever SiteCode exists.
	 */
	public final void loadSiteSettings() {
		try {


			final SharedPreferences sharedPreferences = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
			String encodedSiteCode = sharedPreferences.getString("SiteCode", "null");
			String encodedSlocCode = sharedPreferences.getString("SlocCode", "null");
			if ((encodedSiteCode.equals("null"))) {
				previousSiteCode = "null";
			} else {
				cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				this.initCiphers("1234");
				byte[] encrypted = Base64.decode(encodedSiteCode, Base64.NO_WRAP);
				// A failed decryption returns the Base64-decoded bytes, so previousSiteCode would
				// then hold that text instead of an exception being raised.
				byte[] decrypted = runCipher(cbcDecryptCipher, encrypted);
				previousSiteCode = new String(decrypted, "UTF-8");
				byte[] encrypted1 = Base64.decode(encodedSlocCode, Base64.NO_WRAP);
				byte[] decrypted1 = runCipher(cbcDecryptCipher, encrypted1);
				previousSloc = new String(decrypted1, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decrypts the stored Ctrlno into controlNumber; a missing value gives the text "null", which
	 * is then sent as Ctrlno.
	 */
	public final void loadControlNumber() {
		try{

			final SharedPreferences sharedPreferences = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
			String encodedControlNumber = sharedPreferences.getString("Ctrlno", "null");
			if ((encodedControlNumber.equals("null"))) {
				controlNumber = "null";
			} else {
				cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				this.initCiphers("1234");
				byte[] encrypted = Base64.decode(encodedControlNumber, Base64.NO_WRAP);
				byte[] decrypted = runCipher(cbcDecryptCipher, encrypted);
				controlNumber = new String(decrypted, "UTF-8");
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The IV is the first block-size bytes of a fixed string, taken in the platform's default
	 * charset, so every call yields the same IV.
	 */
	public IvParameterSpec createIv() {
		byte[] iv = new byte[cbcEncryptCipher.getBlockSize()];
		String ivData = "fldsjfodasjifudslfjdsaofshaufihadsf";
		System.arraycopy(ivData.getBytes(), 0, iv, 0, cbcEncryptCipher.getBlockSize());
		return new IvParameterSpec(iv);
	}

	/**
	 * The key bytes are the SHA-256 digest of the password.
	 */
	public SecretKeySpec createSecretKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] passwd = hashSha256(password);
		SecretKeySpec keySpec = new SecretKeySpec(passwd, "AES/CBC/PKCS5Padding");
		return keySpec;
	}

	/**
	 * All three Cipher fields must be created before this call. The CBC pair share key and IV so
	 * decryption reverses encryption; the ECB cipher takes only the key.
	 */
	public void initCiphers(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec ivParameterSpec = createIv();
		SecretKeySpec secretKey = createSecretKey(password);
		cbcEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
		cbcDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);
	}

	/**
	 * The code text must parse as an int; it becomes the handler code.
	 */
	@Override
	public void onError(String message, String code) {
		Message handlerMessage = new Message();
		handlerMessage.what = Integer.parseInt(code);
		handler.sendMessage(handlerMessage);
	}

	/**
	 * Applies one delta page: materials in deletedItems are removed from the item, new-item, UOM
	 * and EAN tables, then the ADD rows are inserted, and finally a new total row is written.
	 */
	public final void updateItemTables(ArrayList<String> deletedItems, ArrayList<ItemList> itemArrayList) {
		if(deletedItems.size()>0){
			int rowsDel = deletedItems.size();
			// Deletes go out with at most 75 ids in each IN list.
			int queryLimit = 75;
			// processedCount grows by the number of deleted and added rows; ArticleFetchTask
			// reports no delta while it stays 0.
			AppState.processedCount = AppState.processedCount + rowsDel;
			ArrayList<String> dummyList = new ArrayList<>();
			databaseHelper = new PiDatabaseHelper(this);
			SQLiteDatabase db = databaseHelper.getWritableDatabase("PI1");
			Log.i("in the delete ","true"+rowsDel);
			// Example with 200 ids: groups 0 to 74 and 75 to 149 are deleted in the loop; when
			// endIndex reaches 225 the last group 150 to 199 is deleted, endIndex becomes 200 and
			// the loop ends. With 75 or fewer ids one group is deleted below.
			if(queryLimit<rowsDel){
				// delete in batches of queryLimit; the last, shorter batch is handled separately
				int startIndex=0;
				int endIndex=queryLimit;
				while(endIndex<rowsDel){
					dummyList.clear();
					int index=0;
					for(index=startIndex;index<endIndex;index++){
						dummyList.add(deletedItems.get(index));
					}
					startIndex=index;
					String[] batches = dummyList.toArray(new String[dummyList.size()]);
					try{
						// The placeholder list is n-1 copies of "?," followed by "?", so 3 ids
						// give IN (?,?,?). A batch must not be empty, or the array size of -1
						// throws.
						db.delete("table_item","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
										"?)",batches);
						db.delete("table_item_new","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
								"?)",batches);
						db.delete("table_uom","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
										"?)",batches);
						db.delete("table_ean","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
										"?)",batches);
					}catch(Exception e){
						e.printStackTrace();
					}
					endIndex=endIndex+queryLimit;
					if(endIndex>=rowsDel){
						dummyList.clear();
						for(index=startIndex;index<rowsDel;index++){
							dummyList.add(deletedItems.get(index));
						}
						endIndex=rowsDel;
						batches = dummyList.toArray(new String[dummyList.size()]);
						try{
							db.delete("table_item","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
											"?)",batches);
							db.delete("table_item_new","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
							db.delete("table_uom","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
											"?)",batches);
							db.delete("table_ean","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
											"?)",batches);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}else{
				String[] batches = deletedItems.toArray(new String[deletedItems.size()]);
				try{
					db.delete("table_item","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
					db.delete("table_item_new","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
							"?)",batches);
					db.delete("table_uom","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
					db.delete("table_ean","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// ADD rows are inserted in one transaction with a compiled statement. A row that fails is
		// skipped by its catch and the remaining rows still commit.
		if(itemArrayList.size()>0){
			int itemsSize = itemArrayList.size();
			AppState.processedCount = AppState.processedCount + itemsSize;
			databaseHelper = new PiDatabaseHelper(this);
			SQLiteDatabase db = databaseHelper.getWritableDatabase("PI1");
			db.beginTransaction();
			String sql = "insert into table_item(IBLNR,EVENTNO,GJAHR,ZEILI,SRNO,COUNT_TYPE,SITECODE,SLOCCODE,MATNR,MAKTX,BATCH_FG,CHARG," +
					"FIX_ID,MENGE,MEINS,ERFMG,ERFME,XNULL,BSTAR,SOBKZ,LIFNR,REF_IBLNR,REF_ZEILI,WSTI_ENTERDATE,WSTI_ENTERTIME,"+
					"DATA_ACTION,DEFAULT_1,DEFAULT_2,DEFAULT_3,UPDATED,MANUALLY_ADDED) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			SQLiteStatement statement = db.compileStatement(sql);

			for (int index = 0; index < itemsSize; index++) {
				ItemList item = itemArrayList.get(index);
				try{
					statement.bindString(1, item.getIblnr());
					statement.bindString(2, item.getEventNo());
					statement.bindString(3, item.getGjahr());
					statement.bindString(4, item.getZeili());
					// In delta rows SRNO, BATCH_FG, CHARG, FIX_ID, BSTAR, SOBKZ, the entry date
					// and time, DEFAULT_2, DEFAULT_3, UPDATED and MANUALLY_ADDED are stored empty.
					statement.bindString(5, "");
					statement.bindString(6, item.getCountType());
					statement.bindString(7, item.getSitecode());
					statement.bindString(8, item.getSloccode());
					statement.bindString(9, item.getMatnr().replaceFirst("^0+(?!$)", ""));
					statement.bindString(10, item.getMaktx());
					statement.bindString(11, "");
					statement.bindString(12, "");
					statement.bindString(13, "");
					statement.bindString(14, item.getMenge());
					statement.bindString(15, item.getMeins());
					// The Double is stored as its text, for example 5.0.
					statement.bindString(16, item.getErfmg() + "");
					statement.bindString(17, item.getErfme());
					statement.bindString(18, item.getXnull());
					statement.bindString(19, "");
					statement.bindString(20, "");
					statement.bindString(21, item.getLifnr());
					statement.bindString(22, item.getRefIblnr());
					statement.bindString(23, item.getRefZeili());
					statement.bindString(24, "");
					statement.bindString(25, "");

					statement.bindString(26, item.getDataAction());
					statement.bindString(27, item.getDefault1());
					statement.bindString(28, "");
					statement.bindString(29, "");
					statement.bindString(30, "");
					
					statement.bindString(31, "");

					statement.execute();
					statement.clearBindings();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			itemList2.clear();
		}
		// Reads the last stored total and inserts a new row with that value minus 1; getTotalCount
		// reads the last row, so each delta page lowers the reading by one.
		int totalCount = getTotalCount();
		updateTotalCount(totalCount-1);
	}

	/**
	 * Inserts the EAN rows in one transaction with a compiled statement. Stripping leading zeros
	 * keeps material numbers the same as in the item tables.
	 */
	public final void saveEans(ArrayList<EanList> eanList) {

		databaseHelper = new PiDatabaseHelper(this);
		SQLiteDatabase db = databaseHelper.getWritableDatabase("PI1");
		db.beginTransaction();
		String sql = "insert into table_ean(MATNR,MEINH,EAN11) values (?,?,?)";
		SQLiteStatement statement = db.compileStatement(sql);
		for(EanList eanL:eanList){
			statement.bindString(1,eanL.getMATNR().replaceFirst("^0+(?!$)", ""));
			statement.bindString(2, eanL.getMEINH());
			statement.bindString(3, eanL.getEAN11());

			statement.execute();
			statement.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		// Clears the eanBuffer field, which is also the list flushEanList passes in.
		eanBuffer.clear();
	}

	/**
	 * Inserts a single row with the given TOTALCOUNT through the provider's bulkInsert; a failure
	 * is only logged.
	 */
	public final void updateTotalCount(int count) {
		ArrayList<ContentValues> valuesList = new ArrayList<>();
		ContentValues values = new ContentValues();
		values.put("TOTALCOUNT", count);
		valuesList.add(values);
		ContentValues[] contentValues = new ContentValues[valuesList.size()];
		valuesList.toArray(contentValues);
		try {
			getContentResolver().bulkInsert(ProviderContract.Uris.totalCountUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		valuesList.clear();
	}

	/**
	 * Handles the date picker (request 1) and ReturnList (request 2). A null data intent throws on
	 * the first read and is caught, so such a result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String date;
		try {
			date = data.getStringExtra("DATE");
			String cancel =  data.getStringExtra("Cancel");

			if (resultCode == RESULT_OK) {

				if (requestCode == dateRequestCode) {

					String[] split = date.split("-");

					// The picker returns yyyy-MM-dd; reversing the parts gives dd-MM-yyyy for the
					// button.
					dateButton.setText(split[2] + "-" + split[1] + "-" + split[0]);


				}else if(requestCode == 2){
					// The Cancel extra "yes" disables Next. Otherwise each entry with number 035
					// restarts the chain in mode O, which empties and reimports all tables.
					if(!cancel.equalsIgnoreCase("yes")){
						for(int i=0;i<returnList.size();i++){
							if(returnList.get(i).getNumber().equals("035")){
								autoSelectFlag = "O";
								ProgressDialog pd = new ProgressDialog(Home.this);
								pd.setCancelable(false);
								pd.setCanceledOnTouchOutside(false);
								if(AppState.isNetworkAvailable(Home.this)){
									ControlNumberTask controlNumberTask = new ControlNumberTask(pd);
									controlNumberTask.execute();
								}
								else {
									Message msg=new Message();
									msg.what=1000;
									handler.sendMessage(msg);
								}
							}	
							// An entry with an empty Iblnr also disables Next.
							if(returnList.get(i).getIblnr().equals("")){
								nextButton.setEnabled(false);
								nextButton.setBackgroundResource(R.drawable.next_inactive);
							}
						}
					}else{
						nextButton.setEnabled(false);
						nextButton.setBackgroundResource(R.drawable.next_inactive);
					}	
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	
	/**
	 * Dispatches on the clicked view. The checks are separate ifs, not else-ifs, but a view
	 * matches at most one of them.
	 */
	@Override
	public void onClick(View v) {
		// ignore clicks that come within 3 seconds of the previous one
		if (SystemClock.elapsedRealtime() - this.lastClickTime < 3000) {
			return;
		}
		this.lastClickTime = SystemClock.elapsedRealtime();
		// Next: the last export row for this site and sloc decides, through its ADD_NEWFG, whether
		// DetailEntry allows adding items.
		if (v == nextButton) {

			saveExistingUser(AppState.currentUser);
			String sloc = "";
			boolean additem = false;
			try {
				String where = "SITECODE='" + AppSettings.siteCode + "'"
						+ " AND SLOCCODE='" + AppSettings.slocCode + "'";
				Cursor cursor = Home.this.getContentResolver().query(
						ProviderContract.Uris.exportUri, null, where,
						null, null);


				if(cursor.getCount() > 0){

					while (cursor.moveToNext()){
						sloc = cursor.getString(cursor.getColumnIndex("ADD_NEWFG"));
					}
				}
				cursor.close();

				if(sloc.equalsIgnoreCase("X")){
					additem = true;
				}else{
					additem = false;
				}

				android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}
				// DetailEntry gets the sloc, date, add-item permission, Sitechanged, device id,
				// doneCount and the current download mode.
				Intent intent = new Intent(Home.this,DetailEntry.class);
				intent.putExtra("Sloccode", AppSettings.slocCode);
				intent.putExtra("countDate", dateButton.getText().toString());
				intent.putExtra("Add_item", additem);
				intent.putExtra("Sitechanged", siteChanged);
				intent.putExtra("DeviceID", deviceId);
				intent.putExtra("doneCount", doneCount);

				intent.putExtra("Fetchtype", autoSelectFlag);
				startActivity(intent);
				// Home finishes, so DetailEntry replaces it on the back stack.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		// Download has three cases. A checked recount box asks for recount data (mode R). A stored
		// site and sloc equal to the current ones, or nothing stored, asks for a delta when data
		// exists and otherwise starts a full fetch (mode F) directly. Any other stored site asks
		// to overwrite (mode O).
		if (v == downloadButton) {
			if (downloading){
				return;}
			downloading = true;
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				// Refreshes previousSiteCode and previousSloc from preferences for the comparison
				// below.
				loadSiteSettings();

				if(checkBox.isChecked()){
					downloading = false;
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle("Info");
					alertDialogBuilder.setMessage("Are you sure that you want to download Recount data?");
					alertDialogBuilder.setInverseBackgroundForced(true);
					alertDialogBuilder.setPositiveButton("YES", (dialogInterface, i) -> onRefreshConfirmed(dialogInterface,i));
					alertDialogBuilder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
					alertDialogBuilder.create().show();
				}else if((previousSiteCode.equalsIgnoreCase(AppSettings.siteCode) && previousSloc.equalsIgnoreCase(AppSettings.slocCode)) || previousSiteCode.equals("null")) {
					if(hasSiteData){
						downloading = false;
						final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
						alertDialogBuilder2.setCancelable(false);
						alertDialogBuilder2.setTitle("Info");
						alertDialogBuilder2.setMessage("Are you sure you want to download delta PI documents?");
						alertDialogBuilder2.setInverseBackgroundForced(true);
						alertDialogBuilder2.setPositiveButton("Ok", (dialog, which) -> onFullDownloadConfirmed(dialog,which));
						alertDialogBuilder2.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
						alertDialogBuilder2.create().show();
					}else{
						downloading = false;
						autoSelectFlag = "F";
						ProgressDialog pd = new ProgressDialog(Home.this);
						pd.setCancelable(false);
						pd.setCanceledOnTouchOutside(false);
						if(AppState.isNetworkAvailable(Home.this)){
							ControlNumberTask controlNumberTask = new ControlNumberTask(pd);
							controlNumberTask.execute();
						}
						else {
							Message msg=new Message();
							msg.what=1000;
							handler.sendMessage(msg);
						}
					}
				}else{
					downloading = false;
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle("Info");
					alertDialogBuilder.setMessage("Data for Store " + previousSiteCode + ", Sloc " + previousSloc + " already downloaded. Overwrite?");
					alertDialogBuilder.setInverseBackgroundForced(true);
					alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> onOnlineDownloadConfirmed(dialog,which));
					alertDialogBuilder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
					alertDialogBuilder.create().show();
				}
			}else {
				downloading = false;
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			// This check runs when the click is handled, before any started task has finished; the
			// task's onPostExecute sets the button again when the download ends.
			String where = "SITECODE='" + AppSettings.siteCode + "'"
					+ " AND SLOCCODE='"+AppSettings.slocCode+"'";
			Cursor cursor = this.getContentResolver().query(
					ProviderContract.Uris.itemUri, null, where,
					null, null);

			if (cursor.getCount() > 0) {
				hasSiteData = true;
			}else{
				hasSiteData = false;
			}

			if(hasSiteData){
				nextButton.setEnabled(true);
				nextButton.setBackgroundResource(R.drawable.next);
			}else{
				nextButton.setEnabled(false);
				nextButton.setBackgroundResource(R.drawable.next_inactive);
			}

		}
		// Opens Settings with Sitechanged and finishes Home.
		if (v == settingsButton) {

			Intent intent = new Intent(Home.this, Settings.class);
			intent.putExtra("Sitechanged",siteChanged);

			startActivity(intent);

			finish();
		}

		// Logout counts unsaved rows (UPDATED X) for this site and sloc only to word the question;
		// onSaveConfirmed then saves them first or unregisters straight away.
		if(v == logoutImage) {

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				String where =  "UPDATED='" + "X" + "'"
						+ " AND SITECODE='" + AppSettings.siteCode + "'"
						+ " AND SLOCCODE='" + AppSettings.slocCode + "'";
				Cursor cursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, where,
						null, null);
				ArrayList updatedItemListNew = cursorToItemListNew(cursor);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Home.this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle("Info");
				if (updatedItemListNew.size() > 0) {
					alertDialogBuilder.setMessage("Data not yet saved, Are you sure you want to logout?");
				}
				else {
					alertDialogBuilder.setMessage("Are you sure you want to logout?");
				}

				alertDialogBuilder.setInverseBackgroundForced(true);
				alertDialogBuilder.setPositiveButton("Ok", (dialog, which) -> onSaveConfirmed(updatedItemListNew,dialog,which));
				alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
				alertDialogBuilder.create().show();
			}else {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
		// Default can be chosen only when the current option is not one, and one only when it is
		// not default. Var can always be chosen, so moving between default and one goes through
		// var.
		if (v == defaultTextView) {
			if(!AppSettings.scanOption.equalsIgnoreCase("one")){
				defaultTextView.setBackgroundResource(R.drawable.default_blue);
				oneTextView.setBackgroundResource(R.drawable.one_gray);
				varTextView.setBackgroundResource(R.drawable.var_gray);

				AppSettings.scanOption = "default";

			}
		}

		if (v == oneTextView) {
			if(!AppSettings.scanOption.equalsIgnoreCase("default")) {

				oneTextView.setBackgroundResource(R.drawable.one_blue);
				defaultTextView.setBackgroundResource(R.drawable.default_gray);
				varTextView.setBackgroundResource(R.drawable.var_gray);

				AppSettings.scanOption = "one";
			}
		}
		if (v == varTextView) {
			varTextView.setBackgroundResource(R.drawable.var_blue);
			oneTextView.setBackgroundResource(R.drawable.one_gray);
			defaultTextView.setBackgroundResource(R.drawable.default_gray);

			AppSettings.scanOption = "var";
		}

	}

	/**
	 * Sets up the screen: applies a site change for a different user, records the current site and
	 * sloc, wires the listeners and starts PopulateTask to fill the sloc spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		PI2OdataApp app = (PI2OdataApp) getApplication();
		app.scheduleTimer();

		bindViews();

		if (getIntent().getExtras() != null) {
			siteChanged = getIntent().getExtras().getString("Sitechanged");

			try {
				previousUsername = getIntent().getExtras().getString("prevUsername");
				changedSiteCode = getIntent().getExtras().getString("codeChanged");
				changedDescription = getIntent().getExtras().getString("descrChanged");

				// A site change is considered only when a previous user is named and differs from
				// the current one.
				if (previousUsername != null && !previousUsername.equalsIgnoreCase("null")) {
					if (!AppState.currentUser.equalsIgnoreCase(previousUsername)) {
						// With siteChangeFlag Y and a different site the user is asked which to
						// keep; in every other case the passed site and description are taken over
						// at once.
						if (AppSettings.siteChangeFlag.equalsIgnoreCase("Y")) {

							if (!AppSettings.siteCode.equalsIgnoreCase(changedSiteCode)) {
								showSiteMismatchDialog(changedSiteCode, changedDescription);
							} else {
								AppSettings.siteCode = changedSiteCode;
								AppSettings.siteDescription = changedDescription;
							}
						} else {
							AppSettings.siteCode = changedSiteCode;
							AppSettings.siteDescription = changedDescription;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		DeviceIdProvider deviceIdProvider = new DeviceIdProvider(this);
		deviceId = deviceIdProvider.getDeviceId();

		defaultTextView.setOnClickListener(this);
		oneTextView.setOnClickListener(this);
		varTextView.setOnClickListener(this);

		// allScanOption disables the option that is not allowed: "default" disables one and "one"
		// disables default.
		if (AppSettings.allScanOption.equals("default")) {
			oneTextView.setBackgroundResource(R.drawable.one_gray);
			oneTextView.setEnabled(false);
		} else if (AppSettings.allScanOption.equals("one")) {
			defaultTextView.setBackgroundResource(R.drawable.default_gray);
			defaultTextView.setEnabled(false);
		}

		// These backgrounds override any set just above. For example, primary "one" sets
		// defaultTextView to default_gray, then secondary "default" turns it default_blue while it
		// stays disabled.
		if (AppSettings.scanOption.equals("default")) {
			defaultTextView.setBackgroundResource(R.drawable.default_blue);
			oneTextView.setBackgroundResource(R.drawable.one_gray);
			varTextView.setBackgroundResource(R.drawable.var_gray);
		} else if (AppSettings.scanOption.equals("one")) {
			defaultTextView.setBackgroundResource(R.drawable.default_gray);
			oneTextView.setBackgroundResource(R.drawable.one_blue);
			varTextView.setBackgroundResource(R.drawable.var_gray);
		}

		// Records the site and sloc in effect when the screen opens; the download click later
		// compares the current choice with these stored values.
		saveSiteSettings(AppSettings.siteCode, AppSettings.slocCode);

		nextButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		// A view holds a single click listener, so this one is replaced by the date-picker
		// listener set further down.
		dateButton.setOnClickListener(this);
		logoutImage.setOnClickListener(this);

		// Each selection sets AppSettings.slocCode and, unless it is the restored selection,
		// checks the item table to set hasSiteData and the Next button.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String code = Home.getSpinner(Home.this).getSelectedItem().toString();
				// The text before the first "(" becomes the sloc code. If there is no "(", the
				// whole item text is used.
				selectionArray = code.split("\\(");

				AppSettings.slocCode = selectionArray[0];

				// While isRestoringSelection reports true, the item lookup and the Next button update are
				// skipped. The flag is reset after every selection, so only one selection is
				// skipped.
				if (!Home.isRestoringSelection(Home.this)) {
					Home.setHasSiteData(Home.this, false);
					String query = "SITECODE=? AND SLOCCODE=?";
					String[] queryArgs = new String[] { AppSettings.siteCode, AppSettings.slocCode };

					Cursor cursor = getContentResolver().query(ProviderContract.Uris.itemUri, null, query, queryArgs, null);

					if (cursor.getCount() > 0) {
						Home.setHasSiteData(Home.this, true);
					}

					cursor.close();

					if (Home.hasSiteData(Home.this)) {
						Home.getNextButton(Home.this).setEnabled(true);
						Home.getNextButton(Home.this).setBackgroundResource(R.drawable.next);
					} else {
						Home.getNextButton(Home.this).setEnabled(false);
						Home.getNextButton(Home.this).setBackgroundResource(R.drawable.next_inactive);
					}

					cursor.close();

				}

				Home.setRestoringSelection(Home.this, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		try {
			// sysDate must have at least 8 characters; otherwise substring throws and the button
			// keeps its layout text.
			String fetchCreate = AppSettings.sysDate;

			// Stored as yyyyMMdd, shown as dd-MM-yyyy
			String year = fetchCreate.substring(0, 4);
			String month = fetchCreate.substring(4, 6);
			String days = fetchCreate.substring(6, 8);

			String creparse = days + "-" + month + "-" + year;
			dateButton.setText(creparse);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This listener replaces the one set above, so a click on the date opens the picker
		// instead of reaching onClick.
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDatePicker(v);
			}
		});

		bottomImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceId(v);
			}
		});

		// PopulateTask gets its own dialog, shown in onPreExecute and dismissed in onPostExecute.
		ProgressDialog pDialog = new ProgressDialog(Home.this);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);

		PopulateTask task = new PopulateTask(pDialog);
		task.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Inserts the UOM rows in one transaction, stripping leading zeros from the material number,
	 * then clears uomBuffer.
	 */
	public final void saveUoms(ArrayList<UomList> uoms) {
		databaseHelper = new PiDatabaseHelper(Home.this);

		// Create or open the database

		SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
		db.beginTransaction();

		SQLiteStatement stmt = db.compileStatement(
				"insert into table_uom" + "(MATNR,MEINH,MSEHL,UMREZ,UMREN," + "BUOM,MSEH3,ISOCODE) "
						+ "values (?,?,?,?,?,?,?,?)");

		for (UomList uomList : uoms) {

			stmt.bindString(1, uomList.getMATNR().replaceFirst("^0+(?!$)", ""));
			stmt.bindString(2, uomList.getMEINH());
			stmt.bindString(3, uomList.getMSEHL());
			stmt.bindString(4, uomList.getUMREZ());
			stmt.bindString(5, uomList.getUMREN());
			stmt.bindString(6, uomList.getBUOM());
			stmt.bindString(7, uomList.getMSEH3());
			stmt.bindString(8, uomList.getISOCODE());

			stmt.execute();
			stmt.clearBindings();

		}

		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();

		uomBuffer.clear();

	}

	/**
	 * Left-pads with zeros up to needLength; a longer string comes back unchanged. ("5", 3) gives
	 * "005" and ("1234", 3) stays "1234".
	 */
	public String padWithZeros(String str, int needLength) {

		while (str.length() < needLength) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Parses one page of a full download. All records are scanned first, keeping the last section
	 * of each kind and its size; then the return entries are stored and exactly one table is
	 * written: items, else UOM, else EAN, else fixtures, else export.
	 */
	public final void saveImportData(String in) {
		itemList2.clear();
		uomBuffer.clear();
		eanBuffer.clear();
		returnEntries.clear();

		try {

			JSONObject root = new JSONObject(in);
			JSONObject data = root.getJSONObject("data");
			JSONObject jsonObject = data.getJSONObject("d");
			JSONArray itemObject = null;

			int count = 0;
			int itemCount = 0;
			int uomCount = 0;
			int eanCount = 0;
			int cntFixtures = 0;
			int cntExport = 0;

			JSONArray records = jsonObject.getJSONArray("results");
			int k = 0;

			JSONArray uomObject = null;
			JSONArray eanObject = null;
			JSONArray FixtureObject = null;
			JSONArray exportObject = null;
			JSONArray returnObject = null;

			while (k < records.length()) {
				JSONObject record = records.getJSONObject(k);

				try {
					// A TotalCount of 0 leaves the previous total in place, so the paging bound
					// changes only when the server reports a count; a missing TotalCount is caught
					// and skipped.
					if (record.getInt("TotalCount") != 0) {
						AppState.totalCount = record.getInt("TotalCount");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A later record with the same section replaces the array kept from an earlier
				// record.
				if (record.has("FPImportToEAN")) {
					JSONObject section = record.getJSONObject("FPImportToEAN");
					eanObject = section.getJSONArray("results");
					eanCount = eanObject.length();
				}

				if (record.has("FPImportToItems")) {
					JSONObject section = record.getJSONObject("FPImportToItems");
					itemObject = section.getJSONArray("results");
					itemCount = itemObject.length();
				}

				if (record.has("FPImportToUOM")) {
					JSONObject section = record.getJSONObject("FPImportToUOM");
					uomObject = section.getJSONArray("results");
					uomCount = uomObject.length();
				}
				if (record.has("FPImportToFixtures")) {
					JSONObject section = record.getJSONObject("FPImportToFixtures");
					FixtureObject = section.getJSONArray("results");
					cntFixtures = FixtureObject.length();
				}

				if (record.has("FPImportToExport")) {
					JSONObject section = record.getJSONObject("FPImportToExport");
					exportObject = section.getJSONArray("results");
					cntExport = exportObject.length();
				}

				if (record.has("FPImportToReturn")) {
					JSONObject section = record.getJSONObject("FPImportToReturn");
					returnObject = section.getJSONArray("results");
					count = returnObject.length();
				}
				k++;
			}

			// returnEntries was cleared at the start, so only this response's return entries are
			// appended. AppState.returnEntries is never cleared here, so entries build up across
			// calls.
			if (count > 0) {

				for (int i = 0; i < count; i++) {

					JSONObject row = returnObject.getJSONObject(i);

					ReturnEntry entry = new ReturnEntry();
					entry.setType(row.getString("Type"));
					entry.setId(row.getString("Id"));
					entry.setNumber(row.getString("Number"));
					entry.setIblnr(row.getString("Iblnr"));
					entry.setGjahr(row.getString("Gjahr"));
					entry.setLinno(row.getString("Linno"));
					entry.setErrmsg(row.getString("Errmsg"));

					returnEntries.add(entry);

				}

				if (returnEntries.size() > 0) {
					AppState.returnEntries.addAll(returnEntries);

				}

			}

			// The else-if chain writes only one kind of table per page; each request asks for a
			// single Validindi, so one page carries one kind of data.
			if (itemCount > 0) {

				// processedCount is set to this page's item count, so after paging it holds only
				// the last item page's count; the tasks compare it against 0.
				AppState.processedCount = itemCount;

				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_item(IBLNR,EVENTNO," + "GJAHR,ZEILI,SRNO,COUNT_TYPE,SITECODE,SLOCCODE,MATNR,MAKTX,BATCH_FG,CHARG,"
								+ "FIX_ID,MENGE,MEINS,ERFMG,ERFME," + "XNULL,BSTAR,SOBKZ,LIFNR,REF_IBLNR,REF_ZEILI,WSTI_ENTERDATE,WSTI_ENTERTIME,DATA_ACTION,"
								+ "DEFAULT_1,DEFAULT_2,DEFAULT_3,UPDATED,MANUALLY_ADDED) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				for (int i = 0; i < itemCount; i++) {

					JSONObject row = itemObject.getJSONObject(i);

					try {
						stmt.bindString(1, row.getString("Iblnr"));// IBLNR
						stmt.bindString(2, row.getString("EventNo"));// EVENTNO
						stmt.bindString(3, row.getString("Gjahr"));// GJAHR
						stmt.bindString(4, row.getString("Zeili"));// ZEILI
						stmt.bindString(5, "");// SRNO
						stmt.bindString(6, row.getString("CountType"));// COUNT_TYPE
						stmt.bindString(7, row.getString("Sitecode"));// SITECODE
						stmt.bindString(8, row.getString("Sloccode"));// SLOCCODE
						stmt.bindString(9, row.getString("Matnr").replaceFirst("^0+(?!$)", ""));// MATNR
						stmt.bindString(10, row.getString("Maktx"));// MAKTX
						stmt.bindString(11, "");// BATCH_FG
						stmt.bindString(12, "");// CHARG
						// FIX_ID, BATCH_FG, CHARG, BSTAR, SOBKZ, the entry times and both flags
						// are stored empty for downloaded items.
						stmt.bindString(13, "");// FIX_ID
						stmt.bindString(14, row.getString("Menge"));// MENGE
						stmt.bindString(15, row.getString("Meins"));// MEINS
						stmt.bindString(16, row.getString("Erfmg"));// ERFMG
						stmt.bindString(17, row.getString("Erfme"));// ERFME
						stmt.bindString(18, row.getString("Xnull"));// XNULL
						stmt.bindString(19, "");// BSTAR
						stmt.bindString(20, "");// SOBKZ
						stmt.bindString(21, row.getString("Lifnr"));// LIFNR
						stmt.bindString(22, row.getString("RefIblnr"));// REF_IBLNR
						stmt.bindString(23, row.getString("RefZeili"));// REF_ZEILI
						stmt.bindString(24, "");// WSTI_ENTERDATE
						stmt.bindString(25, "");// WSTI_ENTERTIME
						stmt.bindString(26, row.getString("DataAction"));// DATA_ACTION
						stmt.bindString(27, row.getString("Default1"));// DEFAULT_1
						stmt.bindString(28, "");// DEFAULT_2
						stmt.bindString(29, "");// DEFAULT_3
						stmt.bindString(30, "");// UPDATED
						stmt.bindString(31, "");// MANUALLY_ADDED

						stmt.execute();
						stmt.clearBindings();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				itemList2.clear();

			} else if (uomCount > 0) {

				// UOM rows are inserted in one transaction, with material numbers stripped of
				// leading zeros.
				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_uom" + "(MATNR,MEINH,MSEHL,UMREZ,UMREN," + "BUOM,MSEH3,ISOCODE) "
								+ "values (?,?,?,?,?,?,?,?)");

				for (int i = 0; i < uomCount; i++) {
					JSONObject row = uomObject.getJSONObject(i);
					stmt.bindString(1, row.getString("Matnr").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(2, row.getString("Meinh"));
					stmt.bindString(3, row.getString("Msehl"));
					stmt.bindString(4, row.getString("Umrez"));
					stmt.bindString(5, row.getString("Umren"));
					stmt.bindString(6, row.getString("Buom"));
					stmt.bindString(7, row.getString("Mseh3"));
					stmt.bindString(8, row.getString("Isocode"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				uomBuffer.clear();

			} else if (eanCount > 0) {

				// EAN rows are inserted in one transaction, with material numbers stripped of
				// leading zeros.
				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_ean" + "(MATNR,MEINH,EAN11) " + "values (?,?,?)");
				for (int i = 0; i < eanCount; i++) {
					JSONObject row = eanObject.getJSONObject(i);
					stmt.bindString(1, row.getString("Matnr").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(2, row.getString("Meinh"));
					stmt.bindString(3, row.getString("Ean11"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				eanBuffer.clear();

			} else if (cntFixtures > 0) {

				// Fixture rows keep the event number, user and recount flag; the recount flag is
				// later read by buildSyncPayload, and the event number and user by the
				// control-number and delta requests.
				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_fixture"
								+ "(PIEVNTNO,FIXID,SERNO,COUNTTYPE," + "PIUSER,RECOUNTFG,BALCNFG,DEFAULT1,DEFAULT2," + "DEFAULT3) "
								+ "values (?,?,?,?,?,?,?,?,?,?)");
				for (int i = 0; i < cntFixtures; i++) {
					JSONObject row = FixtureObject.getJSONObject(i);
					stmt.bindString(1, row.getString("Pievntno"));
					stmt.bindString(2, row.getString("FixId").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(3, row.getString("Srno"));
					stmt.bindString(4, row.getString("CountType"));
					stmt.bindString(5, row.getString("Piuser"));
					stmt.bindString(6, row.getString("RecountFg"));
					stmt.bindString(7, row.getString("BalcntFg"));
					stmt.bindString(8, row.getString("Default1"));
					stmt.bindString(9, row.getString("Default2"));
					stmt.bindString(10, row.getString("Default3"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

			} else if (cntExport > 0) {

				// Export rows keep the control number and ADD_NEWFG; the Next click reads
				// ADD_NEWFG for the current site and sloc.
				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_export" + "(CTRL_NO,ADD_NEWFG,SITECODE,SLOCCODE) "
								+ "values (?,?,?,?)");
				for (int i = 0; i < cntExport; i++) {
					JSONObject row = exportObject.getJSONObject(i);
					stmt.bindString(1, row.getString("Ctrlno"));
					// The add-new flag goes through the same leading-zero strip; a value of X is
					// unchanged.
					stmt.bindString(2, row.getString("AddnewFg").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(3, row.getString("Sitecode"));
					stmt.bindString(4, row.getString("Sloccode"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

    /*************************************************************************/
    /**                      Parsing of JSON responses                      **/
    /*************************************************************************/

    //### single update API includes Export, Items, UOM, EAN and Return
    public final void parseFetchResults(String responseString) {

        //populate Item, UOM and ReturnEntry tables
        itemList2.clear();
        uomBuffer.clear();
        eanBuffer.clear();
        returnEntries.clear();

        String matnr;
        String matnrNoZeroes;
        String fixId;
        String fixIdNoZeroes;

        int resultCount=0; //row count
        JSONObject jsnObj;
        JSONArray responseArray=null;

        JSONArray eanJsnArray=null;
        JSONArray itemJsnArray=null;
        JSONArray uomJsnArray=null;
        JSONArray returnJsnArray=null;
        JSONObject jsonChildNode;

        int eanCount=0;
        int itemCount=0;
        int uomCount=0;
        int returnCount=0;

        // Parses one delta page. Return entries are collected, DEL and ADD items are applied
        // through updateItemTables, and UOM and EAN rows are buffered and flushed; a parse error
        // stops the page and is only logged.
        try {
            jsnObj = new JSONObject(responseString);
            jsnObj = jsnObj.getJSONObject("data");
            jsnObj = jsnObj.getJSONObject("d");
            responseArray=jsnObj.getJSONArray("results");

            // As in saveImportData, a later record replaces the section arrays, so only the last
            // record's sections are processed.
            for(int i=0; i<responseArray.length(); i++){
                jsnObj = responseArray.getJSONObject(i);

                try {
                    // A missing TotalCount throws into the catch and the loop goes on; a zero
                    // leaves AppState.totalCount unchanged.
                    resultCount = jsnObj.getInt("TotalCount");
                    if(resultCount!=0) {
                        AppState.totalCount = jsnObj.getInt("TotalCount");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if(jsnObj.has("FPImportToEAN")) {
                    eanJsnArray=jsnObj.getJSONObject("FPImportToEAN").getJSONArray("results");
                    eanCount=eanJsnArray.length();
                }
                if(jsnObj.has("FPImportToItems")){
                    itemJsnArray=jsnObj.getJSONObject("FPImportToItems").getJSONArray("results");
                    itemCount=itemJsnArray.length();
                }
                if(jsnObj.has("FPImportToUOM")) {
                    uomJsnArray=jsnObj.getJSONObject("FPImportToUOM").getJSONArray("results");
                    uomCount=uomJsnArray.length();
                }
                if(jsnObj.has("FPImportToReturn")) {
                    returnJsnArray=jsnObj.getJSONObject("FPImportToReturn").getJSONArray("results");
                    returnCount=returnJsnArray.length();
                }
            }

            if(returnCount>0) {
                for (int j = 0; j < returnCount; j++) {
                    //Loop the Array
                    jsonChildNode = returnJsnArray.getJSONObject(j);

                    ReturnEntry returnEntry = new ReturnEntry();
                    //Return list
                    returnEntry.setType(jsonChildNode.getString("Type"));
                    returnEntry.setId(jsonChildNode.getString("Id"));
                    returnEntry.setNumber(jsonChildNode.getString("Number"));
                    returnEntry.setIblnr(jsonChildNode.getString("Iblnr"));
                    returnEntry.setGjahr(jsonChildNode.getString("Gjahr"));
                    returnEntry.setLinno(jsonChildNode.getString("Linno"));
                    returnEntry.setErrmsg(jsonChildNode.getString("Errmsg"));

                    returnEntries.add(returnEntry);
                }
                // Appended to the shared list, so AppState.returnEntries gathers entries over
                // every page of a download.
                if(returnEntries.size()>0) {
                    AppState.returnEntries.addAll(returnEntries);
                }
            }//returnCount>0

            if(itemCount>0) {
                ArrayList <ItemList> itemLists = new ArrayList<>();
                ArrayList <String> itemMatnrs = new ArrayList<>();

                // Each item is sorted by DataAction: DEL collects its material for deletion, ADD
                // collects the full row, and any other action is ignored.
                for (int j = 0; j < itemCount ; j++) {
                    //Loop the Array
                    jsonChildNode = itemJsnArray.getJSONObject(j);
                    try {
                        ItemList itemList=new ItemList();

                        //Items list
                        itemList.setIblnr(jsonChildNode.getString("Iblnr"));
                        itemList.setGjahr(jsonChildNode.getString("Gjahr"));
                        itemList.setEventNo(jsonChildNode.getString("EventNo"));

                        itemList.setZeili(jsonChildNode.getString("Zeili"));
                        itemList.setSrno(jsonChildNode.getString("Srno"));
                        itemList.setCountType(jsonChildNode.getString("CountType"));
                        itemList.setSitecode(jsonChildNode.getString("Sitecode"));
                        itemList.setSloccode(jsonChildNode.getString("Sloccode"));

                        matnr=jsonChildNode.getString("Matnr");
                        try {
                            matnrNoZeroes = matnr.replaceFirst("^0+(?!$)", "");
                            itemList.setMatnr(matnrNoZeroes);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }

                        itemList.setMaktx(jsonChildNode.getString("Maktx"));
                        itemList.setBatchFg(jsonChildNode.getString("BatchFg"));

                        itemList.setCharg(jsonChildNode.getString("Charg"));
                        itemList.setLifnr(jsonChildNode.getString("Lifnr"));

                        fixId=jsonChildNode.getString("FixId");
                        try {
                            fixIdNoZeroes = fixId.replaceFirst("^0+(?!$)", "");
                            itemList.setFixId(fixIdNoZeroes);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        itemList.setMenge(jsonChildNode.getString("Menge"));

                        itemList.setMeins(jsonChildNode.getString("Meins"));
                        // Erfmg must parse as a double, or the whole item is skipped by the catch
                        // below.
                        itemList.setErfmg(Double.parseDouble(jsonChildNode.getString("Erfmg")));
                        itemList.setErfme(jsonChildNode.getString("Erfme"));
                        itemList.setXnull(jsonChildNode.getString("Xnull"));

                        itemList.setSobkz(jsonChildNode.getString("Sobkz"));
                        itemList.setRefIblnr(jsonChildNode.getString("RefIblnr"));

                        itemList.setRefZeili(jsonChildNode.getString("RefZeili"));
                        itemList.setWstiEnterdate(jsonChildNode.getString("WstiEnterdate"));
                        itemList.setWstiEntertime(jsonChildNode.getString("WstiEntertime"));
                        itemList.setBstar(jsonChildNode.getString("Bstar"));

                        itemList.setDataAction(jsonChildNode.getString("DataAction"));
                        itemList.setDefault1(jsonChildNode.getString("Default1"));
                        itemList.setDefault2(jsonChildNode.getString("Default2"));
                        itemList.setDefault3(jsonChildNode.getString("Default3"));
                        if(itemList.getDataAction().equalsIgnoreCase("DEL")) {
                            try {
                                itemMatnrs.add(itemList.getMatnr());
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        else if (itemList.getDataAction().equalsIgnoreCase("ADD")) {
                            try {
                                itemLists.add(itemList);
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                // Deletes run before inserts, so a material that is both deleted and added in the
                // same page ends with its added row.
                updateItemTables(itemMatnrs,itemLists);
            }//itemCount>0

            // Material numbers are stripped of leading zeros in saveUoms, not while buffering.
            if(uomCount>0) {
                for (int j = 0; j < uomCount; j++) {
                    //Loop the Array

                    jsonChildNode = uomJsnArray.getJSONObject(j);

                    UomList uomList = new UomList();

                    //UOM
                    uomList.setMATNR(jsonChildNode.getString("Matnr"));
                    uomList.setMEINH(jsonChildNode.getString("Meinh"));

                    uomList.setMSEHL(jsonChildNode.getString("Msehl"));
                    uomList.setUMREZ(jsonChildNode.getString("Umrez"));
                    uomList.setUMREN(jsonChildNode.getString("Umren"));
                    uomList.setBUOM(jsonChildNode.getString("Buom"));

                    uomList.setMSEH3(jsonChildNode.getString("Mseh3"));
                    uomList.setISOCODE(jsonChildNode.getString("Isocode"));
                    uomBuffer.add(uomList);
                }  //uomCount

                if(uomBuffer.size()>0) {
                    flushUomList(uomBuffer);
                }

            }//uomCount>0

            // EAN rows are buffered here and written in one transaction by flushEanList.
            if(eanCount>0) {
                for (int j = 0; j < eanCount; j++) {
                    //Loop the Array
                    jsonChildNode = eanJsnArray.getJSONObject(j);
                    EanList eanList = new EanList();

                    eanList.setMATNR(jsonChildNode.getString("Matnr"));
                    //ean list
                    eanList.setEAN11(jsonChildNode.getString("Ean11"));
                    eanList.setMEINH(jsonChildNode.getString("Meinh"));
                    eanBuffer.add(eanList);

                }

                if(eanBuffer.size()>0) {
                    flushEanList(eanBuffer);
                }
            }//eanCount>0

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    //reads the export control and event numbers, or the error message when no control number came back
    public final void parseExportResponse(String responseString) {
        // Reads the control number and export number from the first export entry; when there is
        // none, the first return entry's message becomes the error.
        JSONObject jsnObj = null;
        JSONObject dObject = null;
        JSONArray responseArray=null;

        try {
            // errorMessage is reset first, so ControlNumberTask sees only this response's error.
            AppState.errorMessage="";

            jsnObj = new JSONObject(responseString);
            jsnObj = jsnObj.getJSONObject("data");
            dObject = jsnObj.getJSONObject("d");
            jsnObj = dObject.getJSONObject("FPImportToExport");
            responseArray=jsnObj.getJSONArray("results");
            if(responseArray.length()>0) {
                jsnObj = responseArray.getJSONObject(0);
                AppState.controlNumber = jsnObj.getString("Ctrlno");
                AppState.exportNumber=jsnObj.getString("Export1");
                AppState.exportNumber=AppState.exportNumber.replaceFirst("^0+(?!$)", "");
            }
            else {
                AppState.controlNumber ="";
                AppState.exportNumber = "";
            }

            // Without a control number, the first return message becomes AppState.errorMessage and
            // hasError is set; ControlNumberTask then opens ReturnList with that message instead
            // of posting 100.
            if(AppState.controlNumber==null || AppState.controlNumber.equalsIgnoreCase("")){
                jsnObj = dObject.getJSONObject("FPImportToReturn");
                responseArray=jsnObj.getJSONArray("results");
                // An empty return list throws here and is caught, so this method then leaves
                // hasError as it was.
                jsnObj = responseArray.getJSONObject(0);
                AppState.errorMessage=jsnObj.getString("Errmsg");

                ImportSync.hasError=true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*************************************************************************/
    /**                          Background tasks                           **/
    /*************************************************************************/


    //used to fetch item data
    public class FetchTask extends AsyncTask<Void, String, Void> {
        /**
         * Recount download: empties the local tables and pages through all five data sets with
         * Rflag R, then shows return entries or reports success. It only runs when no site data
         * exists for this site and sloc.
         */
        public ProgressDialog dialog;

        /**
         * Also stores the dialog in Home.progressDialog, so handler code 8888 can dismiss it.
         */
        public FetchTask(ProgressDialog pDialog) {
            dialog=progressDialog=pDialog;
        }

        private void showClearDbToast() {
            Toast.makeText(getApplicationContext(), "Please Clear local Database.",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public Void doInBackground(Void... values) {
            try {
                publishProgress("Please wait, Fetching Article Data...");

                String validIndi;
                String zldat;

                String[] separated;

                // Cached item and EAN lists in AppState are cleared before the download starts.
                if (AppState.cachedItems != null) {
                   AppState.cachedItems.clear();
                }

                if (AppState.cachedEans != null) {
                    AppState.cachedEans.clear();
                }

                // With site data already present no download happens; the task only asks for the
                // local database to be cleared.
                if(!hasSiteData(Home.this)) {
                    // Every local table is emptied first, so the pages are inserted into empty
                    // tables.
                    getContentResolver().delete(ProviderContract.Uris.itemUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.eanUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.uomUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.fixtureUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.ctimeUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.itemNewUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.totalCountUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.exportUri, null, null);
                    getContentResolver().delete(ProviderContract.Uris.detailsUri, null, null);

                    getItemList(Home.this).clear();
                    getUomList(Home.this).clear();
                    getEanList(Home.this).clear();
                    returnList.clear();
                    AppState.returnEntries.clear();

                    setProgressCount(Home.this, 0);
                    AppState.requestType = "data";
                    ODataClient oClient = new ODataClient();
                    ImportSync.hasError = false;
                    AppState.responseReceived = false;

                    Calendar calendar = Calendar.getInstance();

                    try {
                        // Date text dd-MM-yyyy becomes yyyy-MM-ddT00:00:00 for the datetime
                        // filter; if the split fails, today's date is used with a 1-based month.
                        separated = getDateButton(Home.this).getText().toString().split("-");
                        zldat = separated[2] + "-" + separated[1] + "-" + separated[0] + "T00:00:00";

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        zldat = (calendar.get(Calendar.YEAR)) + "-" +
                                (calendar.get(Calendar.MONTH) + 1) + "-" +
                                (calendar.get(Calendar.DAY_OF_MONTH)) + "T00:00:00";
                    }
                    setSkipCount(Home.this, 0);

                    validIndi = "EXPORT";
                    // The value set through setPageSize is sent as the Top page size and
                    // added to the Skip offset after every page. Each indicator has its own page
                    // size: EXPORT 3000, UOM 2500, EAN 3000, FIXTURES 3000 and ITEMS 1500.
                    setPageSize(Home.this, 3000);
                    // Five passes, one per data set in the order EXPORT, UOM, EAN, FIXTURES and
                    // ITEMS, each with its own page size.
                    for (int item = 0; item < 5; item++) {
                        if (item == 1) {
                            setPageSize(Home.this, 2500);
                            validIndi = "UOM";
                        } else if (item == 2) {
                            setPageSize(Home.this, 3000);
                            validIndi = "EAN";
                        } else if (item == 3) {
                            setPageSize(Home.this, 3000);
                            validIndi = "FIXTURES";
                        } else if (item == 4) {
                            setPageSize(Home.this, 1500);
                            validIndi = "ITEMS";
                        }

                        setSkipCount(Home.this, 0);
                        //2 until the first page reports the total count
                        int cnt = 2;

                        //fetch page by page until the total count is reached
                        while (getSkipCount(Home.this) < cnt) {
                            // The first page has no total yet; later pages show the skip plus page
                            // size, capped at the reported total.
                            if (cnt == 2) {
                                publishProgress("Please wait, Fetching  records of " + validIndi + "...");
                            } else if (cnt <= (getSkipCount(Home.this) + getPageSize(Home.this))) {
                                publishProgress("Please wait, Fetching " + cnt + " records of " + validIndi + "...");
                            } else {
                                publishProgress("Please wait, Fetching " + (getSkipCount(Home.this) + getPageSize(Home.this)) + "  records of " + validIndi + "...");
                            }
                            // Recount query: Rflag R and Action R with the export number that the
                            // control-number call returned.
                            String fetchString = "FetchPostImportSet" + "?$filter=" + "System%20eq%20'" + AppState.systemId + "'%20and%20Werks%20eq%20'" + AppSettings.siteCode +
                                    "'%20and%20Source%20eq%20'MOB_SUP" +
                                    "'%20and%20Lgort%20eq%20'" + AppSettings.slocCode +
                                    "'%20and%20Pievntno%20eq%20'" + AppState.exportNumber + "'" +
                                    "%20and%20Rflag%20eq%20'R'%20and%20Action%20eq%20'R'" +
                                    "%20and%20Deviceid%20eq%20'" + getDeviceId(Home.this) +
                                    "'%20and%20Zldat%20eq%20datetime'" + zldat +
                                    "'%20and%20Validindi%20eq%20'" + validIndi +
                                    "'%20and%20Top%20eq%20" + getPageSize(Home.this) +
                                    "%20and%20Skip%20eq%20" + (getSkipCount(Home.this)) +
                                    "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME&$format=json";

                            // Home is passed as the listener, whose onResponse parses the page by
                            // AppState.requestType.
                            oClient.fetch(fetchString, "data", Home.this);

                            if (ImportSync.hasError) {
                                break;
                            }
                            // The total from the page just parsed becomes the bound, then skip
                            // grows by one page. With a total of 3200 and a page of 1500, skips 0,
                            // 1500 and 3000 are fetched and the loop ends at 4500.
                            cnt = AppState.totalCount;
                            setSkipCount(Home.this, (getSkipCount(Home.this) + getPageSize(Home.this)));
                        }

                        if (ImportSync.hasError) {
                            break;
                        }
                    }

                    if (ImportSync.hasError) {
                        dialog.dismiss();

                        Message m = new Message();
                        m.what = 100;
                        getMessageHandler(Home.this).sendMessage(m);
                    }

                    else {
                        // hasSiteData is set true without checking the item table.
                        setHasSiteData(Home.this, true);
                        AppState.totalCount=0;
                    }

                    // Any return entries open ReturnList with request code 2 and end the task
                    // before the settings are saved and 200 is sent. This also happens after an
                    // error has already sent 100. The value stored through setOverwriteFlag is passed
                    // as the overwrite extra: "x" when any entry has type "035", otherwise empty.
                    if (returnList.size() != 0) {
                        setOverwriteFlag(Home.this,"");
                        getPendingNames(Home.this).clear();
                        for (int i = 0; i < returnList.size(); i++) {
                            getPendingNames(Home.this).add(returnList.get(i).getErrmsg());
                            if (returnList.get(i).getNumber().equals("035"))
                                setOverwriteFlag(Home.this,"x");
                        }

                        Intent intent = new Intent(Home.this, ReturnList.class);
                        intent.putStringArrayListExtra("returnList", getPendingNames(Home.this));
                        intent.putExtra("source", "home"); //from which activity
                        intent.putExtra("overwrite", getOverwriteFlag(Home.this));
                        startActivityForResult(intent, 2);
                        return null;
                    }
                    // A failed fetch has sent 100 above: no settings are saved and no 200 follows.
                    if (ImportSync.hasError) {
                        return null;
                    }
                    saveSiteSettings(AppSettings.siteCode, AppSettings.slocCode);
                    Message m = new Message();
                    m.what = 200;
                    getMessageHandler(Home.this).sendMessage(m);
                    return null;
                }//process data fetch if not available for this site|sloc already
                // doInBackground runs off the main thread, so the toast is posted through
                // runOnUiThread.
                runOnUiThread(() -> showClearDbToast());
            } catch (Exception ex) {
                Message m = new Message();
                m.what = 100;
                getMessageHandler(Home.this).sendMessage(m);
            }
            return null;
        }//doInBackground

        //called after doInBackground() ends
        @Override
        public void onPostExecute(Void result) {
            // Sets the Next button from hasSiteData and closes the dialog once the background work
            // ends.
            if(hasSiteData(Home.this)) {
                getNextButton(Home.this).setEnabled(true);
                getNextButton(Home.this).setBackgroundResource(R.drawable.next);
            }
            else {
                getNextButton(Home.this).setEnabled(false);
                getNextButton(Home.this).setBackgroundResource(R.drawable.next_inactive);
            }
            dialog.dismiss();
        }

        //called from publishProgress()
        @Override
        public void onProgressUpdate(String... values) {
            dialog.setMessage(values[0]);
        }

        //called before doInBckground() starts
        @Override
        public void onPreExecute() {
            dialog.show();
        }

    }//end of FetchTask

    /**
     * Fills the sloc spinner from the cached setting rows and checks whether item rows exist for
     * the current site and sloc; the result drives the Next button.
     */
    public class PopulateTask extends AsyncTask<Void, String, Void> {
        public ProgressDialog dialog;

        /**
         * Unlike the download tasks, this task does not store its dialog in Home.progressDialog.
         */
        public PopulateTask(ProgressDialog pDialog) {
            dialog=pDialog;
        }

        @Override
        public Void doInBackground(Void... values) {
            try {
                Uri uri = null;

                publishProgress("Please wait...");
                // The entry set is rebuilt from scratch on every run.
                getSlocEntries(Home.this).clear();
                // Sitechanged "yes" fills basicSettings; any other non-empty value fills
                // basicSettingRows; an empty value fills basicSettingRows only when it is still
                // empty.
                if(getLastSiteChanged(Home.this).length()!=0) {
                    if(getLastSiteChanged(Home.this).equalsIgnoreCase("yes")) {
                        getBasicSettings(Home.this).addAll(AppState.slocSettings);
                    }
                    else {
                        basicSettingRows.addAll(AppState.slocSettings);
                    }
                }
                else {
                    if(basicSettingRows.size()==0) {
                        basicSettingRows.addAll(AppState.slocSettings);
                    }
                }

                uri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
                // sqlEscapeString wraps each value in single quotes and doubles any quote inside
                // it.
                String sqlString = "select * from table_item " + "where " + "SITECODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppSettings.siteCode)) +
                        " AND " + "SLOCCODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppSettings.slocCode));

                Cursor itemCheck = getContentResolver().query(uri, null, sqlString, null, null);
                if (itemCheck.getCount() > 0) {
                    setHasSiteData(Home.this, true);
                } else {
                    setHasSiteData(Home.this, false);
                }//end of else
                itemCheck.close();
            } catch (Exception ex) {
                Message m=new Message();
                m.what = 0;
                getMessageHandler(Home.this).sendMessage(m);
            }
            return null;
        }//doInBackground

        //called after doInBackground() ends
        @Override
        public void onPostExecute(Void result) {
            if(hasSiteData(Home.this)) {
                getNextButton(Home.this).setEnabled(true);
                getNextButton(Home.this).setBackgroundResource(R.drawable.next);
            }
            else {
                // With no item rows the stored LBS value is blanked before Next is disabled.
                saveLbsValue("");

                getNextButton(Home.this).setEnabled(false);
                getNextButton(Home.this).setBackgroundResource(R.drawable.next_inactive);
            }

            if(getLastSiteChanged(Home.this).length()!=0) {
                if(getLastSiteChanged(Home.this).equalsIgnoreCase("yes")) {
                    if (getBasicSettings(Home.this).size() != 0) {
                        callSortSettingsList(Home.this, getBasicSettings(Home.this));

                        for (int itemCount = 0; itemCount < getBasicSettings(Home.this).size(); itemCount++) {
                            // Each entry text is code(description); the entry whose code equals
                            // the current sloc is kept in slocEntry so it can be selected below.
                            getSlocEntries(Home.this).add(((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getCode() +
                                    "(" + ((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getValueDesc() + ")");
                            if (AppSettings.slocCode.equals(((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getCode())) {
                                setSlocEntry(Home.this,AppSettings.slocCode + "(" + ((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getValueDesc() + ")");
                            }
                        }//end of itemCount
                    } else {
                        Message m = new Message();
                        m.what = 405;
                        getMessageHandler(Home.this).sendMessage(m);
                    }
                    // The rows are cleared after use, so the next run copies them from AppState
                    // again.
                    getBasicSettings(Home.this).clear();
                }
                else {
                    if (basicSettingRows.size() != 0) {
                        callSortSettingsList(Home.this, basicSettingRows);

                        for (int itemCount = 0; itemCount < basicSettingRows.size(); itemCount++) {
                            getSlocEntries(Home.this).add(basicSettingRows.get(itemCount).getCode() +
                                    "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                            if (AppSettings.slocCode.equals(basicSettingRows.get(itemCount).getCode())) {
                                setSlocEntry(Home.this,AppSettings.slocCode + "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                            }
                        }//end of itemCount
                    } else {
                        Message m = new Message();
                        m.what = 405;
                        getMessageHandler(Home.this).sendMessage(m);
                    }
                    basicSettingRows.clear();
                }
            }
            else {
                if (basicSettingRows.size() != 0) {
                    callSortSettingsList(Home.this, basicSettingRows);

                    for (int itemCount = 0; itemCount < basicSettingRows.size(); itemCount++) {
                        getSlocEntries(Home.this).add(basicSettingRows.get(itemCount).getCode() + "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                        if (AppSettings.slocCode.equals(basicSettingRows.get(itemCount).getCode())) {
                            setSlocEntry(Home.this,AppSettings.slocCode + "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                        }
                    }//end of itemCount

                } else {
                    Message m = new Message();
                    m.what = 405;
                    getMessageHandler(Home.this).sendMessage(m);
                }
                basicSettingRows.clear();
            }
            getSiteTextView(Home.this).setText(AppSettings.siteCode);
            getSlocTextView(Home.this).setText(AppSettings.slocCode);
            String userInfo = "Welcome " + AppState.currentUser;
            getHeaderTextView(Home.this).setText(userInfo);
            // The list is copied because ArrayAdapter keeps the list it is given, and
            // getSlocEntries is cleared on the next run.
            ArrayList<String> listOfWords = new ArrayList<String>(getSlocEntries(Home.this));

            // The adapter shows the entries in the order of the sorted rows.
            ArrayAdapter adapter = new ArrayAdapter(Home.this, android.R.layout.simple_spinner_item,listOfWords);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            getSpinner(Home.this).setAdapter(adapter);

            // restoringSelection is set before setSelection so that the listener skips its item
            // lookup for this change made by code.
            if (getSlocEntry(Home.this) != null) {
                setRestoringSelection(Home.this,true);
                getSpinner(Home.this).setSelection(adapter.getPosition(getSlocEntry(Home.this)));
            }
            dialog.dismiss();
        }

        //called from publishProgress()
        @Override
        public void onProgressUpdate(String... values) {
            dialog.setMessage(values[0]);
        }

        //called before doInBckground() starts
        @Override
        public void onPreExecute() {
            dialog.show();
        }

    }//end of PopulateTask

    /**
     * Asks the server for a control number for the current site, sloc and date, stores it
     * encrypted, and starts the download task that matches autoSelectFlag.
     */
    public class ControlNumberTask extends AsyncTask<Void, String, Void> {

        public ProgressDialog dlg;

        /**
         * The dialog is also stored in Home.progressDialog so handler code 8888 can dismiss it.
         */
        public ControlNumberTask(ProgressDialog progressDialog) {
            dlg = Home.this.progressDialog = progressDialog;
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                publishProgress(new String[]{"Please wait..."});

                Home.this.saveExistingUser(AppState.currentUser);

                AppState.requestType = "data";
                ODataClient client = new ODataClient();
                AppState.errorMessage = "";
                ImportSync.hasError = false;
                AppState.responseReceived = false;

                // The event number comes from the first fixture row of the current user, or is
                // empty when there is none.
                String strWhere = "PIUSER=?  COLLATE NOCASE";
                Cursor cursor = getContentResolver().query(ProviderContract.Uris.fixtureUri, null, strWhere, new String[]{AppState.currentUser}, null);

                String pievntno = "";
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        pievntno = cursor.getString(cursor.getColumnIndex("PIEVNTNO"));
                    }
                }
                cursor.close();

                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                String query = "";
                try {
                    String strDate = getDateButton(Home.this).getText().toString();
                    String arrDate[] = strDate.split("-");
                    query = arrDate[2] + "-" + arrDate[1] + "-" + arrDate[0] + "T00:00:00";
                }
                catch (Exception e){
                    e.printStackTrace();
                    query = year+"-"+month+"-"+day+"T00:00:00";
                }

                // Mode R sends Rflag X; every other mode sends an empty Rflag. Action C with the
                // ControlNumber tag asks only for the export and return sections.
                if(autoSelectFlag.equalsIgnoreCase("R")) {
                    client.fetch("FetchPostImportSet(" +
                            "System='" + AppState.systemId + "'," +
                            "Pievntno='" + pievntno + "'," +
                            "Werks='" + AppSettings.siteCode + "'," +
                            "Zldat=datetime'" + query + "'," +
                            "Lgort='" + AppSettings.slocCode + "'," +
                            "Source='ODATA',Action='C',Rflag='X',Deviceid='" + getDeviceId(Home.this) + "'" +
                            ")" +
                            "?$expand=FPImportToExport,FPImportToReturn&$format=json", "ControlNumber", Home.this);
                }
                else {
                    client.fetch("FetchPostImportSet(" +
                            "System='" + AppState.systemId + "'," +
                            "Pievntno='" + pievntno + "'," +
                            "Werks='" + AppSettings.siteCode + "'," +
                            "Zldat=datetime'" + query + "'," +
                            "Lgort='" + AppSettings.slocCode + "'," +
                            "Source='ODATA',Action='C',Rflag='',Deviceid='" + getDeviceId(Home.this) + "'" +
                            ")" +
                            "?$expand=FPImportToExport,FPImportToReturn&$format=json", "ControlNumber", Home.this);
                }

                // hasError here means parseExportResponse found no control number, or onResponse
                // failed.
                if (ImportSync.hasError) {
                    // nothing downloaded yet: clear all local content
                    if (!hasSiteData(Home.this)) {
                        getContentResolver().delete(ProviderContract.Uris.itemUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.itemNewUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.uomUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.eanUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.exportUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.fixtureUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.ctimeUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.totalCountUri, null, null);
                        getContentResolver().delete(ProviderContract.Uris.detailsUri, null, null);
                    }

                    dlg.dismiss();

                    // Code 100 is posted only when no server message exists; with a message,
                    // onPostExecute shows it in ReturnList instead.
                    String msg = AppState.errorMessage;
                    if (msg == null || msg.equalsIgnoreCase("")) {
                        Message msg2 = new Message();
                        msg2.what = 100;
                        getMessageHandler(Home.this).sendMessage(msg2);
                    }
                }

            } catch (Exception ex) {
                // Any exception posts message 0 and counts as a failure, so onPostExecute neither
                // stores a control number nor starts a download.
                ImportSync.hasError = true;
                Message msg2 = new Message();
                msg2.what = 0;
                getMessageHandler(Home.this).sendMessage(msg2);
            }
            return null;
        }

        /**
         * On success the new control number is encrypted into Ctrlno and the task for the mode
         * starts: F ArticleFetchTask, R FetchTask, O ImportTask. Any other mode starts nothing.
         */
        @Override
        public void onPostExecute(Void result) {
            dlg.dismiss();
            if (!ImportSync.hasError) {
                try {
                    setEncryptCipher(Home.this, Cipher.getInstance("AES/CBC/PKCS5Padding"));
                    setDecryptCipher(Home.this, Cipher.getInstance("AES/CBC/PKCS5Padding"));
                    setEcbCipher(Home.this, Cipher.getInstance("AES/ECB/PKCS5Padding"));
                    Home.this.initCiphers("1234");

                    // AppState.controlNumber must not be null here; parseExportResponse sets it to
                    // empty text when the export list is empty.
                    byte[] cipherText = runCipher(getEncryptCipher(Home.this), AppState.controlNumber.getBytes("UTF-8"));
                    String ctrl = Base64.encodeToString(cipherText, Base64.NO_WRAP);

                    SharedPreferences prefs = getSharedPreferences("MyPIPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Ctrlno", ctrl);
                    editor.apply();

                    if (autoSelectFlag.equalsIgnoreCase("F")) {
                        ProgressDialog progressDialog = new ProgressDialog(Home.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        ArticleFetchTask articleFetchTask = new ArticleFetchTask(progressDialog);
                        articleFetchTask.execute();
                    } else if (autoSelectFlag.equalsIgnoreCase("R")) {
                        ProgressDialog progressDialog = new ProgressDialog(Home.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        FetchTask orderFetchTask = new FetchTask(progressDialog);
                        orderFetchTask.execute();
                    } else if (autoSelectFlag.equalsIgnoreCase("O")) {
                        ProgressDialog progressDialog = new ProgressDialog(Home.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        ImportTask importTask = new ImportTask(progressDialog);
                        importTask.execute();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A server error message is shown in ReturnList under request code 2, together
                // with the current overwrite flag.
                if (AppState.errorMessage != null && !AppState.errorMessage.equalsIgnoreCase("")) {
                    getPendingNames(Home.this).clear();
                    getPendingNames(Home.this).add(AppState.errorMessage);
                    final Intent returnListIntent = new Intent(Home.this, ReturnList.class);
                    returnListIntent.putStringArrayListExtra("returnList", Home.getPendingNames(Home.this));
                    returnListIntent.putExtra("source", "home");
                    returnListIntent.putExtra("overwrite", Home.getOverwriteFlag(Home.this));
                    startActivityForResult(returnListIntent, 2);
                }

                // Without site data the Next button stays off after a failed request.
                if (!hasSiteData(Home.this)) {
                    Home.getNextButton(Home.this).setEnabled(false);
                    Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next_inactive);
                }
            }
        }


        @Override
        public void onProgressUpdate(String... values) {
            dlg.setMessage(values[0]);

        }


        @Override
        public void onPreExecute() {
            dlg.show();
        }

    }

    /**
     * Mode F download. Without site data it empties all tables and fetches the five data sets
     * completely; with site data it fetches only the ITEMS, UOM and EAN deltas and reports when
     * none exist.
     */
    public class ArticleFetchTask extends AsyncTask<Void, String, Void>    {

        /**
         * Paging bound of the delta passes, starting at 2 before the first page reports a total.
         */
        public int total = 0;
        public ProgressDialog dlg;

        public ArticleFetchTask(ProgressDialog progressDialog) {
            dlg = Home.this.progressDialog = progressDialog;
        }

        /**
         * Yes on the overwrite question restarts the chain in mode O, which replaces all local
         * data through ImportTask.
         */
        private void onOverwriteConfirmed(final DialogInterface dialog, int which)
        {
            dialog.dismiss();
            autoSelectFlag = "O";
            ProgressDialog progressDialog = new ProgressDialog(Home.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            ControlNumberTask controlNumTask = new ControlNumberTask(progressDialog);
            controlNumTask.execute();
        }

        @Override
        public Void doInBackground(Void... params)
        {
            try {
                publishProgress("Please wait, Fetching Article Data...");

                ArrayList<ItemList> item_list = AppState.cachedItems;
                if(item_list != null)
                    item_list.clear();

                ArrayList<EanList> ean_list = AppState.cachedEans;
                if(ean_list != null)
                    ean_list.clear();

                // no data downloaded yet: clear all local tables and fetch everything
                if (!hasSiteData(Home.this))
                {
                    // The tables are emptied with direct SQL on a separately opened database,
                    // which is closed before the fetch begins.
                    SQLiteDatabase dbLocal = new PiDatabaseHelper(Home.this).getWritableDatabase("<db-passphrase>");
                    dbLocal.execSQL("DELETE FROM table_item");
                    dbLocal.execSQL("DELETE FROM table_item_new");
                    dbLocal.execSQL("DELETE FROM table_uom");
                    dbLocal.execSQL("DELETE FROM table_ean");
                    dbLocal.execSQL("DELETE FROM table_export");
                    dbLocal.execSQL("DELETE FROM table_fixture");
                    dbLocal.execSQL("DELETE FROM table_ctime");
                    dbLocal.execSQL("DELETE FROM table_tc");
                    dbLocal.execSQL("DELETE FROM table_details");
                    dbLocal.close();

                    getItemList(Home.this).clear();
                    getUomList(Home.this).clear();
                    getEanList(Home.this).clear();
                    returnList.clear();
                    AppState.returnEntries.clear();

                    // The flag stays F for the full path; the delta path below changes it to D.
                    autoSelectFlag = "F";
                    setProgressCount(Home.this, 0);
                    AppState.requestType = "data";

                    ODataClient client = new ODataClient();
                    ImportSync.hasError = false;
                    AppState.responseReceived = false;


                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    String query = "";
                    try {
                        String strDate = getDateButton(Home.this).getText().toString();
                        String arrDate[] = strDate.split("-");
                        query = arrDate[2] + "-" + arrDate[1] + "-" + arrDate[0] + "T00:00:00";
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        query = year+"-"+month+"-"+day+"T00:00:00";
                    }

                    setSkipCount(Home.this, 0);

                    String valid_indi = "EXPORT";
                    // Page sizes in this path: EXPORT 1000, UOM 3000, EAN 4000, FIXTURES 2000 and
                    // ITEMS 2000.
                    setPageSize(Home.this, 1000);

                    for (int k_i = 0; k_i < 5; k_i++) {

                        if(k_i == 1)
                        {
                            setPageSize(Home.this, 3000);
                            valid_indi = "UOM";
                        } else if(k_i == 2) {
                            setPageSize(Home.this, 4000);
                            valid_indi = "EAN";
                        } else if(k_i == 3) {
                            setPageSize(Home.this, 2000);
                            valid_indi = "FIXTURES";
                        } else if(k_i == 4) {
                            setPageSize(Home.this, 2000);
                            valid_indi = "ITEMS";
                        }

                        setSkipCount(Home.this, 0);

                        // page through the records until the total reported by the server is reached
                        int totalCount = 2;
                        while(getSkipCount(Home.this) < totalCount)
                        {
                            if(totalCount == 2)
                            {
                                publishProgress("Please wait, Fetching  records of " + valid_indi + "...");
                            }
                            else if (totalCount <= (getSkipCount(Home.this) + getPageSize(Home.this)))
                            {
                                publishProgress("Please wait, Fetching " + totalCount + " records of " + valid_indi + "...");
                            }
                            else
                            {
                                publishProgress("Please wait, Fetching " + (getSkipCount(Home.this) + getPageSize(Home.this)) + "  records of " + valid_indi + "...");
                            }

                            // Full query: Rflag D and Action F with the export number that the
                            // control-number call returned, tagged data so saveImportData writes
                            // each page.
                            client.fetch("FetchPostImportSet?" +
                                            "$filter=System%20eq%20'"+AppState.systemId+"'" +
                                            "%20and%20Werks%20eq%20'" + AppSettings.siteCode + "'" +
                                            "%20and%20Source%20eq%20'MOB_SUP'" +
                                            "%20and%20Lgort%20eq%20'" + AppSettings.slocCode + "'" +
                                            "%20and%20Pievntno%20eq%20'" + AppState.exportNumber + "'" +
                                            "%20and%20Rflag%20eq%20'D'" +
                                            "%20and%20Action%20eq%20'F'" +
                                            "%20and%20Deviceid%20eq%20'" + getDeviceId(Home.this) + "'" +
                                            "%20and%20Zldat%20eq%20datetime'" + query + "'" +
                                            "%20and%20Validindi%20eq%20'" + valid_indi + "'" +
                                            "%20and%20Top%20eq%20" + getPageSize(Home.this) + "%20and%20Skip%20eq%20" + (getSkipCount(Home.this)) +
                                            "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME" +
                                            "&$format=json"

                                    , "data", Home.this);

                            if (ImportSync.hasError)
                            {
                                break;
                            }

                            totalCount = AppState.totalCount;

                            setSkipCount(Home.this, getSkipCount(Home.this) + getPageSize(Home.this));
                        }

                        if (ImportSync.hasError)
                        {
                            break;
                        }

                    }

                    if (ImportSync.hasError)
                    {
                        dlg.dismiss();

                        Message msg2 = new Message();
                        msg2.what = 100;
                        getMessageHandler(Home.this).sendMessage(msg2);
                    }
                    else
                    {
                        // Site data is confirmed from the item table itself after the full fetch.
                        Cursor cursorexpcnt = Home.this.getContentResolver().query(ProviderContract.Uris.itemUri, null, null, null, null);

                        setHasSiteData(Home.this, (cursorexpcnt.getCount() > 0));

                        cursorexpcnt.close();

                        AppState.totalCount = 0;
                    }

                    // AppState.returnEntries was cleared before this fetch, so it holds only the
                    // entries parsed during it.
                    returnList.addAll(AppState.returnEntries);

                    if (returnList.size() != 0) {
                        setOverwriteFlag(Home.this, "");
                        getPendingNames(Home.this).clear();
                        for (int i = 0; i < returnList.size(); i++) {
                            getPendingNames(Home.this).add(returnList.get(i).getErrmsg());
                            if (returnList.get(i).getNumber().equals("035"))
                            {
                                setOverwriteFlag(Home.this, "x");
                            }
                        }
                        final Intent returnListIntent = new Intent(Home.this, ReturnList.class);
                        returnListIntent.putStringArrayListExtra("returnList", getPendingNames(Home.this));
                        returnListIntent.putExtra("source", "home");
                        returnListIntent.putExtra("overwrite", getOverwriteFlag(Home.this));
                        startActivityForResult(returnListIntent, 2);
                    } else {
                        // Without return entries the site and sloc are stored as the downloaded
                        // ones.
                        saveSiteSettings(AppSettings.siteCode, AppSettings.slocCode);

                        // 200 is posted only when items were stored.
                        if (hasSiteData(Home.this))
                        {
                            Message msg2 = new Message();
                            msg2.what = 200;
                            getMessageHandler(Home.this).sendMessage(msg2);
                        }
                    }
                }
                else
                {
                    // data already downloaded: fetch only the delta

                    autoSelectFlag = "D";

                    getItemList(Home.this).clear();
                    getUomList(Home.this).clear();
                    getEanList(Home.this).clear();

                    returnList.clear();

                    String strWhere = "SITECODE=? AND SLOCCODE=?";

                    Cursor cursorexp = Home.this.getContentResolver().query(ProviderContract.Uris.exportUri, null, strWhere, new String[]{AppSettings.siteCode, AppSettings.slocCode}, null);

                    ExportList expList = new ExportList();

                    if (cursorexp.getCount() > 0) {
                        if (cursorexp.moveToFirst()) {

                            do {
                                expList.set__ID(cursorexp.getInt(cursorexp.getColumnIndex("_id")));
                                expList.set__SITECODE_EXPORT(cursorexp.getString(cursorexp.getColumnIndex("SITECODE")));
                                expList.set__SLOCCODE_EXPORT(cursorexp.getString(cursorexp.getColumnIndex("SLOCCODE")));
                                expList.set_ADD_NEWFG(cursorexp.getString(cursorexp.getColumnIndex("ADD_NEWFG")));
                                expList.set_CTRL_NO(cursorexp.getString(cursorexp.getColumnIndex("CTRL_NO")));

                            } while (cursorexp.moveToNext());
                        }
                    }
                    cursorexp.close();

                    ODataClient client = new ODataClient();

                    ImportSync.hasError = false;
                    AppState.responseReceived = false;

                    setSkipCount(Home.this, 0);

                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    String query = "";
                    try {
                        String strDate = getDateButton(Home.this).getText().toString();
                        String arrDate[] = strDate.split("-");
                        query = arrDate[2] + "-" + arrDate[1] + "-" + arrDate[0] + "T00:00:00";
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        if (month + 0 + 1 == 1)
                        {
                            query = year+"-0"+(month + 0 + 1)+"-"+day+"T00:00:00";
                        }
                        else
                        {
                            query = year+"-"+(month + 0 + 1)+"-"+day+"T00:00:00";
                        }
                    }

                    setSkipCount(Home.this, 0);
                    total = 2;
                    setPageSize(Home.this, 1000);

                    // processedCount grows through updateItemTables with the deleted and added
                    // rows of each page; onPostExecute reports no delta when it is still 0
                    // afterwards.
                    AppState.processedCount = 0;

                    String fixtureWhere = "PIUSER=?  COLLATE NOCASE";
                    Cursor fixtureCursor = getContentResolver().query(ProviderContract.Uris.fixtureUri, null, fixtureWhere, new String[]{AppState.currentUser}, null);

                    String pievntno = "";
                    if (fixtureCursor.getCount() > 0) {
                        if (fixtureCursor.moveToFirst()) {
                            pievntno = fixtureCursor.getString(fixtureCursor.getColumnIndex("PIEVNTNO"));
                        }
                    }
                    fixtureCursor.close();

                    String validindi = "ITEMS";
                    // Delta passes cover only ITEMS (1000), UOM (2500) and EAN (3000). The event
                    // number comes from the local event table, not from AppState.exportNumber as in
                    // the full fetch.
                    for (int k_i = 0; k_i < 3; k_i++) {

                        if (k_i == 1) {
                            validindi = "UOM";
                            setPageSize(Home.this, 2500);
                        } else if (k_i == 2) {
                            validindi = "EAN";
                            setPageSize(Home.this, 3000);
                        }

                        setSkipCount(Home.this, 0);

                        // page through the records until the total reported by the server is reached
                        total = 2;
                        while (getSkipCount(Home.this) < total) {
                            // The delta progress text shows only the data set, not a record count.
                            publishProgress("Please wait, Fetching  records for delta of" + validindi + "...");

                            // Delta query: Rflag D and Action D with the event number from the
                            // fixture table, tagged DeltaFetch so parseFetchResults applies each
                            // page.
                            client.fetch("FetchPostImportSet?$filter=System%20eq%20'"+AppState.systemId+"'" +
                                            "%20and%20Werks%20eq%20'" + AppSettings.siteCode + "'" +
                                            "%20and%20Source%20eq%20'MOB_SUP'" +
                                            "%20and%20Lgort%20eq%20'" + AppSettings.slocCode + "'" +
                                            "%20and%20Pievntno%20eq%20'" + pievntno + "'" +
                                            "%20and%20Rflag%20eq%20'D'" +
                                            "%20and%20Action%20eq%20'D'" +
                                            "%20and%20Deviceid%20eq%20'" + getDeviceId(Home.this) + "'" +
                                            "%20and%20Zldat%20eq%20datetime'" + query + "'" +
                                            "%20and%20Validindi%20eq%20'" + validindi + "'" +
                                            "%20and%20Top%20eq%20" + getPageSize(Home.this) + "%20and%20Skip%20eq%20" + (getSkipCount(Home.this)) +
                                            "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME" +
                                            "&$format=json"

                                    , "DeltaFetch", Home.this);


                            if (ImportSync.hasError) {
                                break;
                            }

                            total = AppState.totalCount;

                            setSkipCount(Home.this, getSkipCount(Home.this) + getPageSize(Home.this));
                        }

                        if (ImportSync.hasError) {
                            break;
                        }

                    }

                    // Return entries gathered over all delta pages are added to returnList.
                    returnList.addAll(AppState.returnEntries);

                    if (ImportSync.hasError) {
                        dlg.dismiss();

                        Message msg2 = new Message();
                        msg2.what = 100;
                        getMessageHandler(Home.this).sendMessage(msg2);
                        return null;
                    }
                    else
                    {
                        // With no processed rows nothing is shown here; onPostExecute opens the
                        // no-data message instead.
                        if (AppState.processedCount != 0)
                        {
                            if (returnList.size() != 0)
                            {
                                setOverwriteFlag(Home.this, "");
                                getPendingNames(Home.this).clear();
                                for (int i = 0; i < returnList.size(); i++) {
                                    getPendingNames(Home.this).add(returnList.get(i).getErrmsg());
                                    if (returnList.get(i).getNumber().equals("035"))
                                    {
                                        setOverwriteFlag(Home.this, "x");
                                    }
                                }
                                final Intent returnListIntent = new Intent(Home.this, ReturnList.class);
                                returnListIntent.putStringArrayListExtra("returnList", getPendingNames(Home.this));
                                returnListIntent.putExtra("source", "home");
                                returnListIntent.putExtra("overwrite", getOverwriteFlag(Home.this));
                                startActivityForResult(returnListIntent, 2);
                            }
                            else
                            {
                                Message msg2 = new Message();
                                msg2.what = 200;
                                getMessageHandler(Home.this).sendMessage(msg2);
                                AppState.totalCount = 0;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception in either path posts 100.
                Message msg2 = new Message();
                msg2.what = 100;
                getMessageHandler(Home.this).sendMessage(msg2);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // processedCount is reset before each download's paging. Request code 1 here separates
            // this message from the code-2 lists opened by doInBackground.
            if(AppState.processedCount == 0)
            {
                final Intent returnListIntent = new Intent(Home.this, ReturnList.class);
                getPendingNames(Home.this).clear();
                getPendingNames(Home.this).add("No Delta PI data exists for Site " + AppSettings.siteCode + " and SLoc " + AppSettings.slocCode);
                returnListIntent.putStringArrayListExtra("returnList", getPendingNames(Home.this));
                returnListIntent.putExtra("source", "home");
                returnListIntent.putExtra("overwrite", getOverwriteFlag(Home.this));
                startActivityForResult(returnListIntent, 1);
            }

            // Each return entry of type E opens its own overwrite question, so several errors
            // stack several dialogs.
            if(AppState.returnEntries.size() > 0)
            {
                for(int i = 0; i < AppState.returnEntries.size(); i++)
                {
                    if(AppState.returnEntries.get(i).getType().equalsIgnoreCase("E"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                        builder.setCancelable(false);
                        builder.setTitle("Info");
                        builder.setMessage("Data for Store " + getPreviousSiteCode(Home.this) + ", Sloc " + getPreviousSloc(Home.this) + " already downloaded. Overwrite?");

                        builder.setInverseBackgroundForced(true);
                        builder.setPositiveButton("Yes", (dialog, which) -> onOverwriteConfirmed(dialog, which));

                        builder.setNegativeButton("No",
                                                    (dialog, which) -> dialog.dismiss());

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }

            // The Next button follows hasSiteData as set by whichever path ran.
            if(hasSiteData(Home.this)) {
                Home.getNextButton(Home.this).setEnabled(true);
                Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next);
            }
            else
            {
                Home.getNextButton(Home.this).setEnabled(false);
                Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next_inactive);
            }

            dlg.dismiss();
        }

        @Override
        public void onProgressUpdate(String... values) {
            dlg.setMessage(values[0]);

        }

        @Override
        public void onPreExecute() {
            dlg.show();
        }

    }

	/**
	 * Mode O import: clears DetailEntry's open state and every local table, then fetches all five
	 * data sets completely, storing each set's final total; afterwards it shows return entries or
	 * stores the site and sloc.
	 */
	public class ImportTask extends AsyncTask<Void, String, Void> {
		
		public ProgressDialog pd;
		
		/**
		 * The dialog is also stored in Home.progressDialog so handler code 8888 can dismiss it.
		 */
		public ImportTask(ProgressDialog progressBar) {
			pd = progressDialog = progressBar;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			try {
				publishProgress("Please wait, Fetching Article Data...");

				ArrayList<ItemList> importedItems = AppState.cachedItems;
				if (importedItems != null) {
					importedItems.clear();
				}
				ArrayList<EanList> importedEans = AppState.cachedEans;
				if (importedEans != null) {
					importedEans.clear();
				}
				
				// The open LBS state of DetailEntry and the entry count are reset, since all
				// counted data is deleted next.
				DetailEntry.lbsOpen = false;
				DetailEntry.fixId = "";
				AppState.entryCount = 0;
				
				PiDatabaseHelper databaseHelper = new PiDatabaseHelper(Home.this);
				SQLiteDatabase dataBase = databaseHelper.getWritableDatabase("PI1");
				
				dataBase.execSQL("DELETE FROM table_item");
				dataBase.execSQL("DELETE FROM table_item_new");
				dataBase.execSQL("DELETE FROM table_uom");
				dataBase.execSQL("DELETE FROM table_ean");
				dataBase.execSQL("DELETE FROM table_export");
				dataBase.execSQL("DELETE FROM table_fixture");
				dataBase.execSQL("DELETE FROM table_ctime");
				dataBase.execSQL("DELETE FROM table_tc");
				dataBase.execSQL("DELETE FROM table_details");
				dataBase.close();
				
				Home.getItemList(Home.this).clear();
				Home.getEanList(Home.this).clear();
				Home.getUomList(Home.this).clear();
				returnList.clear();
				AppState.returnEntries.clear();
				// hasSiteData stays false until the import succeeds, so the Next button stays off
				// after a failed import.
				Home.setHasSiteData(Home.this, false);
				Home.setProgressCount(Home.this, 0);
				AppState.requestType = "data";
				
				ODataClient connection = new ODataClient();
				ImportSync.hasError = false;
				AppState.responseReceived = false;
				
				Calendar calendar = Calendar.getInstance();
				String dateText;
				try {
					String[] dateArray = Home.getDateButton(Home.this).getText().toString().split("-");
					dateText = dateArray[2]+"-"+dateArray[1]+"-"+dateArray[0]+"T00:00:00";
				} catch (Exception e) {
					e.printStackTrace();
					dateText = calendar.get(Calendar.YEAR)+"-"+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.DATE)+"T00:00:00";
				}
				
				Home.setSkipCount(Home.this, 0);
				String filter = "EXPORT";
				// Page sizes in this path: EXPORT 2000, UOM 2500, EAN 3000, FIXTURES 3000 and
				// ITEMS 1500.
				Home.setPageSize(Home.this, 2000);
				// processedCount is reset here and set by saveImportData from each item page;
				// onPostExecute reports no data when it stays 0.
				AppState.processedCount = 0;
				// Each table is fetched page by page, with its own page size
				for (int i=0;i<5;i++) {

					if (i == 1) {
						Home.setPageSize(Home.this, 2500);
						filter = "UOM";
					} else if (i == 2) {
						Home.setPageSize(Home.this, 3000);
						filter = "EAN";
					} else if (i == 3) {
						Home.setPageSize(Home.this, 3000);
						filter = "FIXTURES";
					} else if (i == 4) {
						Home.setPageSize(Home.this, 1500);
						filter = "ITEMS";
					}
					
					Home.setSkipCount(Home.this, 0);
					// Starting at 2 with skip 0 makes the loop run at least once; after each fetch
					// the bound becomes AppState.totalCount. With 4200 records and a page of
					// 2000, skips 0, 2000 and 4000 are requested, and the loop stops at 6000.
					int totalCount = 2;
					while (Home.getSkipCount(Home.this) < totalCount) {
						
						if (totalCount == 2) {
							publishProgress("Please wait, Fetching  records of " + filter + "...");
						} else {
							if (totalCount <= (Home.getSkipCount(Home.this) + Home.getPageSize(Home.this))) {
								publishProgress("Please wait, Fetching "+totalCount+" records of " + filter + "...");
							} else {
								publishProgress("Please wait, Fetching "+(Home.getSkipCount(Home.this)+Home.getPageSize(Home.this))+"  records of " + filter + "...");
							}
						}
						
						// Same full query as in ArticleFetchTask (Rflag D, Action F), tagged data.
						connection.fetch("FetchPostImportSet?$filter=System%20eq%20'" + AppState.systemId + "'%20and%20Werks%20eq%20'" + AppSettings.siteCode
								+ "'%20and%20Source%20eq%20'MOB_SUP'%20and%20Lgort%20eq%20'" + AppSettings.slocCode
								+ "'%20and%20Pievntno%20eq%20'" + AppState.exportNumber
								+ "'%20and%20Rflag%20eq%20'D'%20and%20Action%20eq%20'F'%20and%20Deviceid%20eq%20'"
								+ Home.getDeviceId(Home.this) + "'%20and%20Zldat%20eq%20datetime'" + dateText
								+ "'%20and%20Validindi%20eq%20'" + filter + "'%20and%20Top%20eq%20" + Home.getPageSize(Home.this)
								+ "%20and%20Skip%20eq%20" + Home.getSkipCount(Home.this)
								+ "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME&$format=json",
								"data", Home.this);
						
						if (ImportSync.hasError) {
							break;
						} else {
							totalCount = AppState.totalCount;
							Home.setSkipCount(Home.this, Home.getSkipCount(Home.this) + Home.getPageSize(Home.this));
						}
					}
					
					if (ImportSync.hasError) {
						break;
					} else {
						// After each data set completes, its final total is stored with its name
						// as TABLENAME, giving one row per data set in the total-count table.
						ArrayList<ContentValues> contentList = new ArrayList<ContentValues>();
						ContentValues contentValues = new ContentValues();
						ContentValues[] contentArray;
						
						contentValues.put("TOTALCOUNT", Integer.valueOf(totalCount));
						contentValues.put("TABLENAME", filter);
						contentList.add(contentValues);
						contentArray = new ContentValues[contentList.size()];
						
						contentList.toArray(contentArray);
						
						try {
							getContentResolver().bulkInsert(ProviderContract.Uris.totalCountUri, contentArray);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

				// What 100 tells the handler the import failed, and what 200 tells it that
				// site data exists.
				if (ImportSync.hasError) {
					pd.dismiss();
					Message message = new Message();
					message.what = 100;
					Home.getMessageHandler(Home.this).sendMessage(message);
				} else {
					// With no processed item rows, neither hasSiteData nor a 200 message is set
					// here.
					if (AppState.processedCount != 0) {
						Cursor cursor = getContentResolver().query(ProviderContract.Uris.itemUri, null, null, null, null);
						
						// Site data counts as present whenever the count query returns any row;
						// onPostExecute enables the next button from this flag.
						Home.setHasSiteData(Home.this, cursor.getCount() > 0);
						
						if (Home.hasSiteData(Home.this)) {
							Message message = new Message();
							message.what = 200;
							Home.getMessageHandler(Home.this).sendMessage(message);
						}
						
						AppState.totalCount = 0;
						cursor.close();
					}
				}

				// Any return entries open ReturnList with request code 2; otherwise the site and
				// sloc are stored as the imported ones.
				if (returnList.size() != 0) {
					Home.setOverwriteFlag(Home.this, "");
					Home.getPendingNames(Home.this).clear();
					
					for (int i=0;i<returnList.size();i++) {
						Home.getPendingNames(Home.this).add(returnList.get(i).getErrmsg());
					
						if (returnList.get(i).getNumber().equals("035")) {
							Home.setOverwriteFlag(Home.this, "x");
						}
					}
					
					Intent intent=new Intent(Home.this,ReturnList.class);
					
					intent.putStringArrayListExtra("returnList", Home.getPendingNames(Home.this));
					intent.putExtra("source", "home");
					intent.putExtra("overwrite", Home.getOverwriteFlag(Home.this));
					startActivityForResult(intent, 2);
				} else {
					saveSiteSettings(AppSettings.siteCode, AppSettings.slocCode);
				}

			} catch (Exception e) {
				// Any exception posts 100; a failure before the loop also leaves hasSiteData
				// false.
				Message message = new Message();
				message.what = 100;
				Home.getMessageHandler(Home.this).sendMessage(message);
			}
			
			return null;
		}
		
		/**
		 * With processedCount still 0 a no-data message is appended to pendingNames, which is not
		 * cleared here, and ReturnList opens under request code 1; the Next button then follows
		 * hasSiteData.
		 */
		@Override
		public void onPostExecute(Void result) {
			Intent intent;
			
			if (AppState.processedCount == 0) {
				intent = new Intent(Home.this,ReturnList.class);
				
				Home.getPendingNames(Home.this).add("No Delta PI data exists for Site "+AppSettings.siteCode+" and SLoc "+AppSettings.slocCode);
				intent.putStringArrayListExtra("returnList", Home.getPendingNames(Home.this));
				intent.putExtra("source", "home");
				intent.putExtra("overwrite", Home.getOverwriteFlag(Home.this));
				startActivityForResult(intent, 1);
			}
			
			if (Home.hasSiteData(Home.this)) {
				Home.getNextButton(Home.this).setEnabled(true);
				Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next);
			} else {
				Home.getNextButton(Home.this).setEnabled(false);
				Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next_inactive);
			}
			
			pd.dismiss();	
		}
		
		@Override
		public void onProgressUpdate(String... msg) {
			pd.setMessage(msg[0]);
		}
		
		@Override
		public void onPreExecute() {
			pd.show();
		}
	}
}
