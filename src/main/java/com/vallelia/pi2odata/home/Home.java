package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallelia.pi2odata.DatePickerActivity;
import com.vallelia.pi2odata.DetailEntry;
import com.vallelia.pi2odata.Login;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;
import com.sybase.persistence.PrivateDataVault;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.AppState;
import unnamed.AuthApi;
import unnamed.CodeUtils;
import unnamed.MessageListener;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;
import unnamed.ReturnEntry;

/**
 * Main screen for picking a site and storage location, downloading documents, saving entries to
 * the backend and unregistering the user. Background work reports back by posting status codes to
 * the handler below.
 */
public class Home extends Activity implements View.OnClickListener, MessageListener {
    public ProgressDialog progressDialog;
    public Spinner spinner;
    public CheckBox checkBox;
    public TextView siteTextView;
    public TextView slocTextView;
    public TextView headerTextView;
    public TextView detailTextView;
    public TextView noteTextView;
    public TextView statusTextView;
    public Button nextButton;
    public Button actionButton;
    public Button optionsButton;
    public Button dateButton;
    public ImageView headerImageView;
    public ImageView footerImageView;
    public String deviceId;
    public String siteCode;
    public String slocCode;
    public PiDatabaseHelper databaseHelper;
    public Cipher cipher;
    public Cipher encryptCipher;
    public Cipher decryptCipher;
    public String selectedValue;
    public final int dateRequestCode = 1;
    public final int detailRequestCode = 2;
    public final List<BasicSettings.BasicSetting> basicSettings = new ArrayList<>();
    public final List<ItemList> itemList = new ArrayList<>();
    public final List<UomList> uomList = new ArrayList<>();
    public final List<EanList> eanList = new ArrayList<>();
    public final ArrayList<ReturnEntry> returnEntries = new ArrayList<>();
    public final ArrayList<UomList> uomBuffer = new ArrayList<>();
    public final ArrayList<EanList> eanBuffer = new ArrayList<>();
    public final ArrayList<ItemList> itemBuffer = new ArrayList<>();
    public final ArrayList<String> pendingNames = new ArrayList<>();
    public final Set<String> selectedSites = new LinkedHashSet<>();
    public final String cbcTransformation = "AES/CBC/PKCS5Padding";
    public final String ecbTransformation = "AES/ECB/PKCS5Padding";
    public final String charsetName = "UTF-8";
    public List<ReturnEntry> entries = new ArrayList<>();
    public String userText = "";
    public String passwordText = "";
    public String pinText = "";
    public String siteText = "";
    public String slocText = "";
    public String docText = "";
    public String dateText = "";
    public String[] values = null;
    public ArrayList<BasicSettings.BasicSetting> settingsList = new ArrayList<>();
    // Download mode sent with the download task: "F", "R", "O" or "D"
    public String downloadMode = "F";
    // Shows an alert for each status code posted by the background tasks
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        // The handler is bound to the main looper, so these dialogs are built on the UI thread
        // even when a background callback posts the code.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each known code maps to one alert. Any other code, including unrecognised server
            // error codes passed on from unregisterUser, falls through to the generic "Uncaught
            // exception..." alert.
            if (msg.what == 100) {
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("Synchronization failed!")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 200) {
                // Codes 200 and 300 show the same success text.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage("PI Documents downloaded successfully")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 300) {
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
                new AlertDialog.Builder(Home.this)
                        .setTitle("Info")
                        .setCancelable(false)
                        .setMessage("No data found for SLOC!!!")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 1) {
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage("No Network Connection!")
                        .setNeutralButton("Ok", (dialog, which) ->
                        {
                        })
                        .show();
            } else if (msg.what == 2) {
                // Unlike most alerts here, this one and the next two leave the dialog cancelable.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setMessage("Unable to unregister previous user. Please try again.")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 8888) {
                // This relies on the progressDialog field having been set before code 8888 is
                // posted. If it is still null, this call throws.
                progressDialog.dismiss();
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setMessage("Please check your Network and Try Again. Contact Helpdesk if problem persists.")
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 1000) {
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setMessage("No network connection!")
                        .setCancelable(false)
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else if (msg.what == 1111) {
                // The text depends on the mode of the last download. Only mode "D" gets the delta
                // wording, and F, R and O all share the other text.
                if (downloadMode.equalsIgnoreCase("D")) {
                    new AlertDialog.Builder(Home.this)
                            .setTitle("Error")
                            .setMessage("No Delta PI data exists for Site " + CodeUtils.siteCode + " and SLoc " + CodeUtils.slocCode)
                            .setCancelable(false)
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(Home.this)
                            .setTitle("Error")
                            .setCancelable(false)
                            .setMessage("Data not downloaded to NGD server for Site " + CodeUtils.siteCode + " and SLoc " + CodeUtils.slocCode)
                            .setNeutralButton("Ok", (dialog, which) -> {
                            })
                            .show();
                }
            } else if (msg.what == 555) {
                // The text comes from shared app state, so whoever posts 555 must set
                // AppState.errorMessage first.
                new AlertDialog.Builder(Home.this)
                        .setTitle("Error")
                        .setCancelable(false)
                        .setMessage(AppState.errorMessage)
                        .setNeutralButton("Ok", (dialog, which) -> {
                        })
                        .show();
            } else {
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
    public ArrayList<ItemList> items = new ArrayList<>();
    public ArrayList<String> uploadMessages = new ArrayList<>();
    public boolean uploadOk = true;
    public boolean busy = false;
    public String previousSiteCode = "";
    public String previousSloc = "";
    public String lastSiteChanged = "";
    public boolean hasSiteData = false;
    public boolean syncPending = false;
    public int retryCount = 0;
    public int timeoutMillis = 2000;
    public int progressCount = 0;
    public long lastClickTime = 0L;

    /**
     * These static accessors give code outside this instance read and write access to its fields.
     * The setters return the value they assign.
     */
    public static Cipher setEncryptCipher(Home home, Cipher cipherInstance) {
        return home.encryptCipher = cipherInstance;
    }

    public static Cipher setDecryptCipher(Home home, Cipher cipherInstance) {
        return home.decryptCipher = cipherInstance;
    }

    /**
     * An empty list skips the backend save and moves straight on. Otherwise the new dialog is
     * stored in the field, so handler code 8888 can dismiss it later.
     */
    private void onSaveConfirmed(ArrayList list, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (list.size() > 0) {
            try {
                (progressDialog = new ProgressDialog(this)).setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                saveToBackend(progressDialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            proceedToNext();
        }
    }

    /**
     * This does the same as runCipher and inherits its fallback of returning the input bytes on
     * failure.
     */
    public static byte[] applyCipher(Cipher cipher, byte[] bytes) {
        return runCipher(cipher, bytes);
    }

    public static Set getSelectedSites(Home home) {
        return home.selectedSites;
    }

    public static String getLastSiteChanged(Home homeInstance) {
        return homeInstance.lastSiteChanged;
    }

    private void onRefreshConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // The mode must be set before the task starts, because the task and the 1111 alert read
        // downloadMode. The same order holds in the full and online variants.
        downloadMode = "R";
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // When offline, no task is started. Code 1000 shows the "No network connection!" alert,
        // and the dialog created above is never shown.
        if (AppState.isNetworkAvailable(this)) {
            new DownloadTask(dialog).execute(new Void[0]);
        } else {
            Message message = new Message();
            message.what = 1000;
            handler.sendMessage(message);
        }
    }

    public static List getBasicSettings(Home home) {
        return home.basicSettings;
    }

    public static void applyBasicSettings(Home homeInstance, List list) {
        homeInstance.sortSettingsList(list);
    }

    public static String getSiteCode(Home homeInstance) {
        return homeInstance.siteCode;
    }

    private void onFullDownloadConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        downloadMode = "F";
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (AppState.isNetworkAvailable(this)) {
            new DownloadTask(dialog).execute(new Void[0]);
        } else {
            Message message = new Message();
            message.what = 1000;
            handler.sendMessage(message);
        }
    }

    public static String setSiteCode(Home home, String siteCode) {
        return home.siteCode = siteCode;
    }

    public static void applySettings(Home homeInstance, ArrayList list) {
        homeInstance.sortSettings(list);
    }

    /**
     * The button text must have at least three dash-separated parts, or parts[2] throws. Only the
     * first and third parts are swapped, so "aa-bb-cccc" becomes "cccc-bb-aa", and anything after
     * a third dash is dropped.
     */
    private void openDatePicker(View view) {
        String dateText = dateButton.getText().toString().trim();
        String[] parts = dateText.split("-");

        String swappedDate = parts[2] + "-" + parts[1] + "-" + parts[0];

        Intent intent = new Intent(getApplicationContext(), DatePickerActivity.class);
        intent.putExtra("Date", swappedDate);
        intent.putExtra("Sitechanged", lastSiteChanged);
        // Request code 1 is the same value as dateRequestCode.
        startActivityForResult(intent, 1);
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

    private void showDeviceId(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("DeviceID")
                .setCancelable(false)
                .setMessage(deviceId)
                .setNeutralButton("Ok", (dialogInterface, which) -> {})
                .show();
    }

    public static TextView getStatusTextView(Home homeInstance) {
        return homeInstance.statusTextView;
    }

    public static Handler getMessageHandler(Home homeInstance) {
        return homeInstance.handler;
    }

    public static void runPostSync(Home homeInstance) {
        homeInstance.initTimestamps();
    }

    /**
     * The chosen codes are stored in CodeUtils first, because the labels and the query below read
     * them from there.
     */
    private void onSiteSlocSelected(String site, String sloc, DialogInterface dialogInterface, int which) {
        CodeUtils.setSiteCode(site);
        CodeUtils.setSlocCode(sloc);
        siteTextView.setText(CodeUtils.getSiteDisplayText());
        slocTextView.setText(CodeUtils.getSlocDisplayText());
        // The custom query URI takes a whole SQL statement as its selection argument.
        Uri uri = Uri.parse("content://" + ProviderContract.authority + "/customquery");
        // Quotes are doubled so the codes stay SQL string literals
        String query = "select * from table_item where SITECODE='"
                + String.valueOf(CodeUtils.siteCode).replace("'", "''") + "' AND SLOCCODE='"
                + String.valueOf(CodeUtils.slocCode).replace("'", "''") + "'";
        Cursor cursor = getContentResolver().query(uri, null, query, null, null);
        // The Next button is enabled only when at least one item row exists for this site and
        // sloc. With no rows, the status text is cleared as well.
        hasSiteData = cursor.getCount() > 0;
        cursor.close();
        if (hasSiteData) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(com.vallelia.pi2odata.R.drawable.next);
        } else {
            updateStatus("");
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
     * On any exception the input array is returned as is, so the result may be the unprocessed
     * bytes rather than cipher output.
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

    public static boolean isSyncPending(Home homeInstance) {
        return homeInstance.syncPending;
    }

    public static List getEanList(Home home) {
        return home.eanList;
    }

    public static boolean setSyncPending(Home homeInstance, boolean pending) {
        return homeInstance.syncPending = pending;
    }

    public static int setProgressCount(Home homeInstance, int count) {
        return homeInstance.progressCount = count;
    }

    public static Button getDateButton(Home homeInstance) {
        return homeInstance.dateButton;
    }

    public static int getRetryCount(Home homeInstance) {
        return homeInstance.retryCount;
    }

    public static int setRetryCount(Home homeInstance, int count) {
        return homeInstance.retryCount = count;
    }

    public static int getTimeoutMillis(Home homeInstance) {
        return homeInstance.timeoutMillis;
    }

    public static int setTimeoutMillis(Home homeInstance, int timeout) {
        return homeInstance.timeoutMillis = timeout;
    }

    public static String getDeviceId(Home homeInstance) {
        return homeInstance.deviceId;
    }

    public static String getSlocCode(Home homeInstance) {
        return homeInstance.slocCode;
    }

    public static String setSlocCode(Home home, String slocCode) {
        return home.slocCode = slocCode;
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

    public static Cipher getCipher(Home home) {
        return home.cipher;
    }

    public static Cipher setCipher(Home home, Cipher cipherInstance) {
        return home.cipher = cipherInstance;
    }

    private void onOnlineDownloadConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        downloadMode = "O";
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (AppState.isNetworkAvailable(this)) {
            new DownloadTask(dialog).execute(new Void[0]);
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
     * This shows the dialog before the request is made. Both callbacks dismiss it before doing
     * anything else.
     */
    public final void unregisterUser(final ProgressDialog dialog) {
        dialog.setMessage("Please wait, Unregistering the user...");
        dialog.show();
        AuthApi.Companion.getInstance().unregister(new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                dialog.dismiss();
                Message message = new Message();
                // The error code has to be numeric text, or parseInt throws inside the callback.
                // The parsed value is posted as a handler code.
                message.what = Integer.parseInt(error.getCode());
                Home.getMessageHandler(Home.this).sendMessage(message);
            }

            @Override
            public void onResponse(
                    int status, String response, ApiResponse<String> apiResponse, ResponseHeaders headers
            ) {
                dialog.dismiss();
                if (status == 200) {
                    // The vault is initialised with the application context before it can be
                    // deleted.
                    PrivateDataVault.init(Home.this.getApplicationContext());
                    PrivateDataVault.deleteVault(AppState.vaultName);

                    // In-memory credentials and session values are cleared together with the
                    // vault, so nothing from the old user stays in AppState.
                    AppState.connectionId = "";
                    AppState.username = "";
                    AppState.password = "";
                    AppState.sessionValues.clear();

                    SharedPreferences.Editor editor = Home.this.getSharedPreferences("MyPIPref", 0).edit();

                    // The stored credentials and PINs are set to null. The LBS open flag and
                    // current LBS id are written from DetailEntry, so they persist into the next
                    // login.
                    editor.putString("UNAME", null);
                    editor.putString("PWD", null);
                    editor.putString("PIN", null);
                    editor.putString("confirmPIN", null);
                    editor.putBoolean("isLBSOpen", DetailEntry.busy3);
                    editor.putString("CurrentLBS", DetailEntry.fixId);
                    editor.apply();

                    Intent intent = new Intent(Home.this.getApplicationContext(), Login.class);
                    Home.this.startActivity(intent);
                    // Finishing this activity removes it from the back stack, so Back from Login
                    // cannot return to this screen for the old user.
                    Home.this.finish();
                } else {
                    // Any status other than 200 is reported with the "No Network Connection!"
                    // alert.
                    Message message = new Message();
                    message.what = 1;
                    Home.getMessageHandler(Home.this).sendMessage(message);
                }
            }
        });
    }

    public final void saveToBackend(ProgressDialog dialog) {
        dialog.setMessage("Please wait, saving data to backend ... ");
        dialog.show();
        // The message list and the success flag are reset before each upload, so results from an
        // earlier save do not carry over.
        uploadMessages.clear();
        uploadOk = true;
        uploadItems(dialog);
    }
}
