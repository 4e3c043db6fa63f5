package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.vallelia.pi2odata.ReturnList;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ExportList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ImportSync;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.ReturnEntry;

public class Home extends Activity implements View.OnClickListener, MessageListener {

    // --- UI elements ---
    public Spinner spinner;
    public CheckBox checkBox;
    public TextView resultView;
    public TextView countTextView;
    public TextView infoTextView;
    public TextView messageView;
    public TextView dateLabel;
    public Button nextButton;
    public Button backButton;
    public Button dateButton;
    public ImageView logoImage;

    // --- State ---
    public final int firstRequestCode;
    public final int secondRequestCode;

    // --- Data lists ---
    public final List<BasicSettings.BasicSetting> basicSettings;
    public final List<ItemList> itemList;
    public final List<UomList> uomList;
    public final List<EanList> eanList;

    // --- Temp buffers used during fetch ---
    public final ArrayList<ReturnEntry> returnEntries;
    public final ArrayList<UomList> uomBuffer;
    public final ArrayList<EanList> eanBuffer;
    public final ArrayList<ItemList> itemBuffer;
    public final ArrayList<String> pendingNames;
    public final Set<String> selectedCodes;

    public final String logTag;
    public final String prefsName;
    public final String transformation;
    public List<ReturnEntry> returnList;

    // --- User / session ---
    public String userName;
    public String siteCode;
    public String slocCode;
    public String eventNumber;
    public String systemId;
    public String controlNumber;
    public String description;
    public String[] selectionArray;
    public ArrayList<BasicSettings.BasicSetting> basicSettingRows;
    public String autoSelectFlag;

    // --- Misc ---
    public final Handler handler;
    public ArrayList<ItemList> itemList2;
    public int count;

    /**
     * Asks the server for a control number for the current user, site, storage location and date.
     * On success it stores the number encrypted and starts the task chosen by autoSelectFlag. On
     * failure it lists the server message.
     */
    public class ControlNumberTask extends AsyncTask<Void, String, Void> {

        public ProgressDialog dlg;

        public ControlNumberTask(ProgressDialog progressDialog) {
            dlg = progressDialog;
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                publishProgress(new String[]{"Please wait..."});

                Home.this.loadUserData(AppState.userName);

                AppState.requestType = "data";
                ODataClient client = new ODataClient();
                AppState.returnMessage = "";
                // Both flags are cleared before the request, so a failure seen afterwards comes
                // from this request and not an earlier one.
                ImportSync.hasError = false;
                AppState.responseReceived = false;

                String strWhere = "PIUSER=?  COLLATE NOCASE";
                Cursor cursor = getContentResolver().query(ProviderContract.Uris.EVENT_URI, null, strWhere, new String[]{AppState.userName}, null);

                String pievntno = "";
                // With no event row for this user, the event number stays empty and is sent as
                // Pievntno=''. The user match ignores case.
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
                    // The date button text is split on "-" and reversed into an OData datetime
                    // literal, so "05-03-2024" becomes "2024-03-05T00:00:00". Text with fewer than
                    // three parts throws, and the catch below builds the value from the device
                    // clock instead.
                    query = arrDate[2] + "-" + arrDate[1] + "-" + arrDate[0] + "T00:00:00";
                }
                catch (Exception e){
                    e.printStackTrace();
                    query = year+"-"+month+"-"+day+"T00:00:00";
                }

                // Only the "R" flag sends Rflag='X'. Every other flag sends an empty Rflag.
                // autoSelectFlag must be non-null here, or the catch below reports message 0.
                if(autoSelectFlag.equalsIgnoreCase("R")) {
                    client.fetch("FetchPostImportSet(" +
                            "System='" + AppState.systemId + "'," +
                            "Pievntno='" + pievntno + "'," +
                            "Werks='" + AppSettings.getSiteCode() + "'," +
                            "Zldat=datetime'" + query + "'," +
                            "Lgort='" + AppSettings.getSlocCode() + "'," +
                            "Source='ODATA',Action='C',Rflag='X',Deviceid='" + getDeviceId(Home.this) + "'" +
                            ")" +
                            "?$expand=FPImportToExport,FPImportToReturn&$format=json", "ControlNumber", Home.this);
                }
                else {
                    client.fetch("FetchPostImportSet(" +
                            "System='" + AppState.systemId + "'," +
                            "Pievntno='" + pievntno + "'," +
                            "Werks='" + AppSettings.getSiteCode() + "'," +
                            "Zldat=datetime'" + query + "'," +
                            "Lgort='" + AppSettings.getSlocCode() + "'," +
                            "Source='ODATA',Action='C',Rflag='',Deviceid='" + getDeviceId(Home.this) + "'" +
                            ")" +
                            "?$expand=FPImportToExport,FPImportToReturn&$format=json", "ControlNumber", Home.this);
                }

                // Local tables are wiped only while no site data is marked as downloaded, so data
                // already on the device survives a failed control-number request.
                if (ImportSync.hasError) {
                    // nothing downloaded yet: clear all local content
                    if (!hasSiteData(Home.this)) {
                        getContentResolver().delete(ProviderContract.Uris.ITEM_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.ITEM_NEW_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.UOM_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.EAN_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.EXPORT_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.EVENT_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.CTIME_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.TC_URI, null, null);
                        getContentResolver().delete(ProviderContract.Uris.DETAILS_URI, null, null);
                    }

                    dlg.dismiss();

                    String msg = AppState.returnMessage;
                    // Message 100 is posted only when the server gave no text. A server message is
                    // shown in ReturnList by onPostExecute instead.
                    if (msg == null || msg.equalsIgnoreCase("")) {
                        Message msg2 = new Message();
                        msg2.what = 100;
                        getMessageHandler(Home.this).sendMessage(msg2);
                    }
                }

            } catch (Exception ex) {
                // Any exception posts message 0 and leaves ImportSync.hasError as it was.
                Message msg2 = new Message();
                msg2.what = 0;
                getMessageHandler(Home.this).sendMessage(msg2);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The dialog may already be dismissed by the error path in doInBackground.
            dlg.dismiss();
            if (!ImportSync.hasError) {
                try {
                    // The ciphers must be created and keyed before the control number is encrypted
                    // below. AppState.controlNumber must be non-null, or the catch skips storing
                    // it and starting the next task.
                    setEncryptCipher(Home.this, Cipher.getInstance("AES/CBC/PKCS5Padding"));
                    setDecryptCipher(Home.this, Cipher.getInstance("AES/CBC/PKCS5Padding"));
                    setEcbCipher(Home.this, Cipher.getInstance("AES/ECB/PKCS5Padding"));
                    Home.this.initCiphers("<cipher-key>");

                    byte[] cipherText = applyCipher(getEncryptCipher(Home.this), AppState.controlNumber.getBytes("UTF-8"));
                    // NO_WRAP keeps the Base64 text on one line for storage under "Ctrlno" in
                    // "MyPIPref".
                    String ctrl = Base64.encodeToString(cipherText, Base64.NO_WRAP);

                    SharedPreferences prefs = getSharedPreferences("MyPIPref", MODE_PRIVATE);
                    SharedPreferences.Editor edit1 = prefs.edit();
                    edit1.putString("Ctrlno", ctrl);
                    edit1.apply();

                    // The flag picks the follow-up task: "F" article fetch, "R" FetchTask, "O"
                    // ImportTask. Any other value starts nothing.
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
                if (AppState.returnMessage != null && !AppState.returnMessage.equalsIgnoreCase("")) {
                    getPendingNames(Home.this).clear();
                    getPendingNames(Home.this).add(AppState.returnMessage);
                    final Intent returnListIntent = new Intent(Home.this, ReturnList.class);
                    returnListIntent.putStringArrayListExtra("returnList", Home.getPendingNames(Home.this));
                    returnListIntent.putExtra("source", "home");
                    returnListIntent.putExtra("overwrite", Home.getOverwriteFlag(Home.this));
                    // Request code 2 is the same one the fetch tasks use when they list server
                    // return entries.
                    startActivityForResult(returnListIntent, 2);
                }

                // Without downloaded site data, Next stays disabled after a failed request.
                if (!hasSiteData(Home.this)) {
                    Home.getNextButton(Home.this).setEnabled(false);
                    Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next_inactive);
                }
            }
        }


        @Override
        public void onProgressUpdate(String... values) {
            // Every publishProgress call in this class passes exactly one string.
            dlg.setMessage(values[0]);

        }


        @Override
        public void onPreExecute() {
            dlg.show();
        }

    }

    /**
     * Downloads article data. With no site data yet, it wipes local tables and pages through every
     * record type. Otherwise it pages only through the delta for items, UOM and EAN.
     */
    public class ArticleFetchTask extends AsyncTask<Void, String, Void>    {

        public int total = 0;
        public ProgressDialog dlg;

        public ArticleFetchTask(ProgressDialog progressDialog) {
            dlg = progressDialog;
        }

        /**
         * Choosing "Yes" switches the flag to "O" and repeats the control-number request. Its
         * onPostExecute then starts ImportTask.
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

                ArrayList<ItemList> item_list = AppState.itemList;
                // The shared AppState lists may be null before the first download, so they are
                // cleared only when present.
                if(item_list != null)
                    item_list.clear();

                ArrayList<EanList> ean_list = AppState.eanList;
                if(ean_list != null)
                    ean_list.clear();

                // no data downloaded yet: clear all local tables and fetch everything
                if (!hasSiteData(Home.this))
                {
                    // Removes rows straight through the encrypted database, including
                    // table_fixture, which the content-provider wipe in ControlNumberTask leaves
                    // alone.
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
                    // Cleared here so that after the fetch returnList holds only entries from this
                    // run.
                    returnList.clear();
                    AppState.fetchedRecords.clear();

                    // "F" marks a full download. The delta branch sets "D" instead.
                    autoSelectFlag = "F";
                    setFetchedCount(Home.this, 0);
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
                    setPageSize(Home.this, 1000);

                    // Five passes, one per record type, each with its own page size: EXPORT 1000,
                    // UOM 3000, EAN 4000, FIXTURES 2000, ITEMS 2000. The page size must be set
                    // before the skip count is reset and the first request of the pass is built.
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
                        int kt = 2;
                        while(getSkipCount(Home.this) < kt)
                        {
                            if(kt == 2)
                            {
                                publishProgress("Please wait, Fetching  records of " + valid_indi + "...");
                            }
                            else if (kt <= (getSkipCount(Home.this) + getPageSize(Home.this)))
                            {
                                publishProgress("Please wait, Fetching " + kt + " records of " + valid_indi + "...");
                            }
                            else
                            {
                                publishProgress("Please wait, Fetching " + (getSkipCount(Home.this) + getPageSize(Home.this)) + "  records of " + valid_indi + "...");
                            }

                            client.fetch("FetchPostImportSet?" +
                                            "$filter=System%20eq%20'"+AppState.systemId+"'" +
                                            "%20and%20Werks%20eq%20'" + AppSettings.getSiteCode() + "'" +
                                            "%20and%20Source%20eq%20'MOB_SUP'" +
                                            "%20and%20Lgort%20eq%20'" + AppSettings.getSlocCode() + "'" +
                                            "%20and%20Pievntno%20eq%20'" + AppState.eventNumber + "'" +
                                            "%20and%20Rflag%20eq%20'D'" +
                                            "%20and%20Action%20eq%20'F'" +
                                            "%20and%20Deviceid%20eq%20'" + getDeviceId(Home.this) + "'" +
                                            "%20and%20Zldat%20eq%20datetime'" + query + "'" +
                                            "%20and%20Validindi%20eq%20'" + valid_indi + "'" +
                                            "%20and%20Top%20eq%20" + getPageSize(Home.this) + "%20and%20Skip%20eq%20" + (getSkipCount(Home.this)) +
                                            "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME" +
                                            "&$format=json"

                                    , "data", Home.this);

                            // Leaves the paging loop on the first failed page. The check after the
                            // loop then leaves the type loop, so no later record type is
                            // requested.
                            if (ImportSync.hasError)
                            {
                                break;
                            }

                            // AppState.totalCount is read only after the fetch returns, so it
                            // always reflects the response just handled.
                            kt = AppState.totalCount;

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
                        Cursor cursorexpcnt = Home.this.getContentResolver().query(ProviderContract.Uris.ITEM_URI, null, null, null, null);

                        // Site data counts as present only when the item table has at least one
                        // row after a successful fetch.
                        setHasSiteData(Home.this, (cursorexpcnt.getCount() > 0));

                        cursorexpcnt.close();

                        // Cleared after a full fetch so a stale total cannot steer a later paging
                        // loop.
                        AppState.totalCount = 0;
                    }

                    returnList.addAll(AppState.returnEntries);

                    if (returnList.size() != 0) {
                        setOverwriteFlag(Home.this, "");
                        getPendingNames(Home.this).clear();
                        for (int i = 0; i < returnList.size(); i++) {
                            getPendingNames(Home.this).add(returnList.get(i).getMessage());
                            // Any entry with code "035" sets the overwrite flag "x" passed to
                            // ReturnList. Other codes leave it empty.
                            if (returnList.get(i).getCode().equals("035"))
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
                        // Site and storage location are saved only when the server returned no
                        // entries.
                        saveSiteSettings(AppSettings.getSiteCode(), AppSettings.getSlocCode());

                        if (hasSiteData(Home.this))
                        {
                            // Message 200 is posted only if items were actually stored.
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

                    Cursor cursorexp = Home.this.getContentResolver().query(ProviderContract.Uris.EXPORT_URI, null, strWhere, new String[]{AppSettings.getSiteCode(), AppSettings.getSlocCode()}, null);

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

                    // Reset before paging so that only records counted in this delta run decide,
                    // here and in onPostExecute, whether anything changed.
                    AppState.deltaCount = 0;

                    String strWhere2 = "PIUSER=?  COLLATE NOCASE";
                    Cursor cursor2 = getContentResolver().query(ProviderContract.Uris.EVENT_URI, null, strWhere2, new String[]{AppState.userName}, null);

                    String pievntno = "";
                    if (cursor2.getCount() > 0) {
                        if (cursor2.moveToFirst()) {
                            pievntno = cursor2.getString(cursor2.getColumnIndex("PIEVNTNO"));
                        }
                    }
                    cursor2.close();

                    String validindi = "ITEMS";
                    // Delta passes cover only ITEMS (1000), UOM (2500) and EAN (3000). The event
                    // number comes from the local event table, not from AppState.eventNumber as in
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
                        // Same paging rule as the full fetch: the seed of 2 forces the first
                        // request, and total is replaced by the server count after each page.
                        while (getSkipCount(Home.this) < total) {
                            publishProgress("Please wait, Fetching  records for delta of" + validindi + "...");

                            client.fetch("FetchPostImportSet?$filter=System%20eq%20'"+AppState.systemId+"'" +
                                            "%20and%20Werks%20eq%20'" + AppSettings.getSiteCode() + "'" +
                                            "%20and%20Source%20eq%20'MOB_SUP'" +
                                            "%20and%20Lgort%20eq%20'" + AppSettings.getSlocCode() + "'" +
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

                    returnList.addAll(AppState.returnEntries);

                    // Returning early still runs onPostExecute, which updates the Next button and
                    // dismisses the dialog again.
                    if (ImportSync.hasError) {
                        dlg.dismiss();

                        Message msg2 = new Message();
                        msg2.what = 100;
                        getMessageHandler(Home.this).sendMessage(msg2);
                        return null;
                    }
                    else
                    {
                        // With a zero delta count nothing is reported here. onPostExecute then
                        // shows the "No Delta" message instead.
                        if (AppState.deltaCount != 0)
                        {
                            if (returnList.size() != 0)
                            {
                                setOverwriteFlag(Home.this, "");
                                getPendingNames(Home.this).clear();
                                for (int i = 0; i < returnList.size(); i++) {
                                    getPendingNames(Home.this).add(returnList.get(i).getMessage());
                                    if (returnList.get(i).getCode().equals("035"))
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
                // Any exception in either branch posts message 100.
                Message msg2 = new Message();
                msg2.what = 100;
                getMessageHandler(Home.this).sendMessage(msg2);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // deltaCount is reset only in the delta branch. Request code 1 here separates this
            // message from the code-2 lists opened by doInBackground.
            if(AppState.deltaCount == 0)
            {
                final Intent returnListIntent = new Intent(Home.this, ReturnList.class);
                getPendingNames(Home.this).clear();
                getPendingNames(Home.this).add("No Delta PI data exists for Site " + AppSettings.siteName + " and SLoc " + AppSettings.slocName);
                returnListIntent.putStringArrayListExtra("returnList", getPendingNames(Home.this));
                returnListIntent.putExtra("source", "home");
                returnListIntent.putExtra("overwrite", getOverwriteFlag(Home.this));
                startActivityForResult(returnListIntent, 1);
            }

            // Every entry of type "E" opens its own overwrite dialog, so several such entries
            // stack several dialogs.
            int ixk = AppState.returnEntries.size();
            if(ixk > 0)
            {
                for(int ki = 0; ki < AppState.returnEntries.size(); ki++)
                {
                    if(AppState.returnEntries.get(ki).getType().equalsIgnoreCase("E"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                        builder.setCancelable(false);
                        builder.setTitle("Info");
                        builder.setMessage("Data for Store " + getPreviousSiteCode(Home.this) + ", Sloc " + getPreviousSloc(Home.this) + " already downloaded. Overwrite?");

                        builder.setInverseBackgroundForced(true);
                        builder.setPositiveButton("Yes", (dialog, which) -> onOverwriteConfirmed(dialog, which));

                        builder.setNegativeButton("No",
                                                    (dialog, which) -> dialog.dismiss());

                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                }
            }

            // The Next button always mirrors the site-data flag, whichever branch ran.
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

}
