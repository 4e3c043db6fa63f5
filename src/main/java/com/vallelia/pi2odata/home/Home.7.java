package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.vallelia.pi2odata.R;
import com.vallelia.pi2odata.ReturnList;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.AppState;
import unnamed.AppSettings;
import unnamed.ImportSync;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.ProviderContract;
import unnamed.ReturnEntry;

/**
 * This is the home screen. FetchTask downloads the data for the chosen site and storage location,
 * and PopulateTask fills the site spinner. Outcomes reach the UI through the message handler with
 * these codes: 100 for a failed fetch, 200 for a finished fetch, 0 for a failed populate, and 405
 * when there are no setting rows.
 */
public class Home extends Activity implements View.OnClickListener, MessageListener {
    public ProgressDialog progressDialog;
    public Spinner spinner;
    public CheckBox checkBox;
    public TextView dateLabel;
    public TextView slocTextView;
    public TextView summaryTextView;
    public TextView messageView;
    public TextView countTextView;
    public Button backButton;
    public Button nextButton;
    public Button dateButton;
    public ImageView logoImage;
    public final int batchSize;
    public final int codeOne;
    public final List<BasicSettings.BasicSetting> basicSettings;
    public final List<ItemList> itemList;
    public final List<UomList> uomList;
    public final List<EanList> eanList;
    public final ArrayList<ReturnEntry> exportRecords;
    public final ArrayList<UomList> uomBuffer;
    public final ArrayList<EanList> eanList2;
    public final ArrayList<ItemList> itemList2;
    public final ArrayList<String> deletedMatnrs;
    public final Set<String> uniqueKeys;
    public final String appKey;
    public final String deviceId2;
    public final String ecbTransform;
    public List<ReturnEntry> returnList;
    public String userName;
    public String systemId;
    public String controlNumber;
    public String eventNumber;
    public ArrayList<BasicSettings.BasicSetting> basicSettingRows;
    public String autoSelectFlag;
    public final Handler mHandler;
    public ArrayList<ItemList> pendingItems;
    public ArrayList<String> pendingMatnrs;
    public boolean downloading;
    public boolean dataReady;
    public int doneCount;

    /*************************************************************************/
    /**                      Parsing of JSON responses                      **/
    /*************************************************************************/

    //### single update API includes Export, Items, UOM, EAN and Return
    public final void parseFetchResults(String responseString) {

        //populate Item, UOM and ReturnEntry tables
        itemList2.clear();
        // The buffers are cleared first so each page is flushed on its own. AppState.returnEntries
        // is not cleared here, so return rows accumulate across pages.
        uomBuffer.clear();
        eanList2.clear();
        exportRecords.clear();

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

        try {
            jsnObj = new JSONObject(responseString);
            jsnObj = jsnObj.getJSONObject("data");
            jsnObj = jsnObj.getJSONObject("d");
            responseArray=jsnObj.getJSONArray("results");

            // Each result overwrites the four arrays and counts. When several results carry the
            // same expansion, only the last one is processed below.
            for(int i=0; i<responseArray.length(); i++){
                jsnObj = responseArray.getJSONObject(i);

                try {
                    // A TotalCount of 0 does not overwrite AppState.totalCount. A missing
                    // TotalCount is logged and the remaining expansions of this result are still
                    // read.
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

            // The sections run in a fixed order: returns, items, UOM, then EAN. A failure in an
            // earlier section skips all later ones.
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

                    exportRecords.add(returnEntry);
                }
                if(exportRecords.size()>0) {
                    AppState.returnEntries.addAll(exportRecords);
                }
            }//returnCount>0

            if(itemCount>0) {
                ArrayList <ItemList> itemLists = new ArrayList<>();
                ArrayList <String> itemMatnrs = new ArrayList<>();

                for (int j = 0; j < itemCount ; j++) {
                    //Loop the Array
                    jsonChildNode = itemJsnArray.getJSONObject(j);
                    // Each item has its own try, so a malformed item is skipped and the rest
                    // continue. That covers a missing key or an Erfmg that Double.parseDouble
                    // rejects.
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
                            // Leading zeros are stripped, but one zero is kept when the value is
                            // all zeros: "000123" becomes "123" and "0000" becomes "0". This is
                            // the form the item is stored and matched under.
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
                        // Only DEL and ADD take effect. DEL keeps just the stripped Matnr for
                        // deletion, ADD keeps the whole row, and any other action is dropped.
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
                // Deletes and adds of this page go to updateItemTables together, once per page.
                updateItemTables(itemMatnrs,itemLists);
            }//itemCount>0

            // UOM and EAN rows have no per-row try. A single missing key ends the whole parse in
            // the outer catch, so the EAN rows after it are not flushed.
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

            if(eanCount>0) {
                for (int j = 0; j < eanCount; j++) {
                    //Loop the Array
                    jsonChildNode = eanJsnArray.getJSONObject(j);
                    EanList eanList = new EanList();

                    eanList.setMATNR(jsonChildNode.getString("Matnr"));
                    //ean list
                    eanList.setEAN11(jsonChildNode.getString("Ean11"));
                    eanList.setMEINH(jsonChildNode.getString("Meinh"));
                    eanList2.add(eanList);

                }

                if(eanList2.size()>0) {
                    flushEanList(eanList2);
                }
            }//eanCount>0

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    //reads the export control and event numbers, or the error message when no control number came back
    public final void parseExportResponse(String responseString) {
        JSONObject jsnObj = null;
        JSONObject jsnObj2 = null;
        JSONArray responseArray=null;

        try {
            // The error text is reset so a message from an earlier export does not survive a
            // successful one.
            AppState.errorText="";

            jsnObj = new JSONObject(responseString);
            jsnObj = jsnObj.getJSONObject("data");
            jsnObj2 = jsnObj.getJSONObject("d");
            jsnObj = jsnObj2.getJSONObject("FPImportToExport");
            responseArray=jsnObj.getJSONArray("results");
            if(responseArray.length()>0) {
                jsnObj = responseArray.getJSONObject(0);
                AppState.controlNumber = jsnObj.getString("Ctrlno");
                AppState.exportNumber=jsnObj.getString("Export1");
                // The export number loses its leading zeros but keeps a lone "0". It is later sent
                // as Pievntno in the fetch filter.
                AppState.exportNumber=AppState.exportNumber.replaceFirst("^0+(?!$)", "");
            }
            else {
                AppState.controlNumber ="";
                AppState.exportNumber = "";
            }

            // An empty control number marks the export as failed, and the first return entry's
            // Errmsg becomes the error text. If that return array is empty, the lookup throws into
            // the catch below and ImportSync.hasError is left unchanged.
            if(AppState.controlNumber==null || AppState.controlNumber.equalsIgnoreCase("")){
                jsnObj = jsnObj2.getJSONObject("FPImportToReturn");
                responseArray=jsnObj.getJSONArray("results");
                jsnObj = responseArray.getJSONObject(0);
                AppState.errorText=jsnObj.getString("Errmsg");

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
        public ProgressDialog dialog;

        public FetchTask(ProgressDialog pDialog) {
            dialog=pDialog;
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

                // The caches are emptied before any table is touched, so lookups do not return
                // rows from a previous site.
                if (AppState.itemCache != null) {
                   AppState.itemCache.clear();
                }

                if (AppState.eanCache != null) {
                    AppState.eanCache.clear();
                }

                // A fetch only runs when this site has no stored data. It then wipes every table
                // and in-memory list so the new pages start from empty. Otherwise the user is
                // asked to clear the local database.
                if(!hasSiteData(Home.this)) {
                    getContentResolver().delete(ProviderContract.Tables.ITEM_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.EAN_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.UOM_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.FIXTURE_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.CTIME_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.SETTING_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.RETURN_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.EXPORT_URI, null, null);
                    getContentResolver().delete(ProviderContract.Tables.SITE_URI, null, null);

                    getItemList(Home.this).clear();
                    getUomList(Home.this).clear();
                    getEanList(Home.this).clear();
                    returnList.clear();
                    AppState.messageList.clear();

                    setProgressCount(Home.this, 0);
                    AppState.dataType = "data";
                    ODataClient oClient = new ODataClient();
                    ImportSync.hasError = false;
                    AppState.fetchActive = false;

                    Calendar calendar = Calendar.getInstance();

                    try {
                        // The date button text is read as day-month-year and reversed into the
                        // datetime form, so "DD-MM-YYYY" becomes "YYYY-MM-DDT00:00:00".
                        separated = getDateButton(Home.this).getText().toString().split("-");
                        zldat = separated[2] + "-" + separated[1] + "-" + separated[0] + "T00:00:00";

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // This fallback uses today's date. Calendar.MONTH is zero-based, hence the
                        // +1. Day and month are not zero-padded here, unlike text taken from the
                        // button.
                        zldat = (calendar.get(Calendar.YEAR)) + "-" +
                                (calendar.get(Calendar.MONTH) + 1) + "-" +
                                (calendar.get(Calendar.DAY_OF_MONTH)) + "T00:00:00";
                    }
                    setRetryCount(Home.this, 0);

                    validIndi = "EXPORT";
                    // The value set through setTimeoutMillis is sent as the Top page size and
                    // added to the Skip offset after every page. Each indicator has its own page
                    // size: EXPORT 3000, UOM 2500, EAN 3000, FIXTURES 3000 and ITEMS 1500.
                    setTimeoutMillis(Home.this, 3000);
                    // There are five passes, always in the order EXPORT, UOM, EAN, FIXTURES,
                    // ITEMS. Pass 0 uses the indicator and page size set just above the loop.
                    for (int item = 0; item < 5; item++) {
                        if (item == 1) {
                            setTimeoutMillis(Home.this, 2500);
                            validIndi = "UOM";
                        } else if (item == 2) {
                            setTimeoutMillis(Home.this, 3000);
                            validIndi = "EAN";
                        } else if (item == 3) {
                            setTimeoutMillis(Home.this, 3000);
                            validIndi = "FIXTURES";
                        } else if (item == 4) {
                            setTimeoutMillis(Home.this, 1500);
                            validIndi = "ITEMS";
                        }

                        // Every indicator starts again at offset 0.
                        setRetryCount(Home.this, 0);
                        //2 until the first page reports the total count
                        int cnt = 2;

                        //fetch page by page until the total count is reached
                        while (getRetryCount(Home.this) < cnt) {
                            // The message shows the smaller of the total and the offset plus page
                            // size. The first page has no total yet, so it shows no number.
                            if (cnt == 2) {
                                publishProgress("Please wait, Fetching  records of " + validIndi + "...");
                            } else if (cnt <= (getRetryCount(Home.this) + getTimeoutMillis(Home.this))) {
                                publishProgress("Please wait, Fetching " + cnt + " records of " + validIndi + "...");
                            } else {
                                publishProgress("Please wait, Fetching " + (getRetryCount(Home.this) + getTimeoutMillis(Home.this)) + "  records of " + validIndi + "...");
                            }
                            String fetchString = "FetchPostImportSet" + "?$filter=" + "System%20eq%20'" + AppState.systemId + "'%20and%20Werks%20eq%20'" + AppSettings.getSiteCode() +
                                    "'%20and%20Source%20eq%20'MOB_SUP" +
                                    "'%20and%20Lgort%20eq%20'" + AppSettings.getSlocCode() +
                                    "'%20and%20Pievntno%20eq%20'" + AppState.exportNumber + "'" +
                                    "%20and%20Rflag%20eq%20'R'%20and%20Action%20eq%20'R'" +
                                    "%20and%20Deviceid%20eq%20'" + getDeviceId(Home.this) +
                                    "'%20and%20Zldat%20eq%20datetime'" + zldat +
                                    "'%20and%20Validindi%20eq%20'" + validIndi +
                                    "'%20and%20Top%20eq%20" + getTimeoutMillis(Home.this) +
                                    "%20and%20Skip%20eq%20" + (getRetryCount(Home.this)) +
                                    "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME&$format=json";

                            // The loop reads AppState.totalCount and ImportSync.hasError right
                            // after this call, so both must be set by the time it returns.
                            oClient.getDataFromServer(fetchString, "data", Home.this);

                            if (ImportSync.hasError) {
                                break;
                            }
                            cnt = AppState.totalCount;
                            setRetryCount(Home.this, (getRetryCount(Home.this) + getTimeoutMillis(Home.this)));
                        }

                        // An error stops the remaining indicators too, not just the current one.
                        if (ImportSync.hasError) {
                            break;
                        }
                    }

                    // On error the handler gets 100. On success the site is marked as loaded and
                    // totalCount goes back to 0, so the next fetch does not start with a stale
                    // total.
                    if (ImportSync.hasError) {
                        dialog.dismiss();

                        Message m = new Message();
                        m.what = 100;
                        getMessageHandler(Home.this).sendMessage(m);
                    }

                    else {
                        setHasSiteData(Home.this, true);
                        AppState.totalCount=0;
                    }

                    // Any return entries open ReturnList with request code 2 and end the task
                    // before the settings are saved and 200 is sent. This also happens after an
                    // error has already sent 100. The value stored through setSlocCode is passed
                    // as the overwrite extra: "x" when any entry has type "035", otherwise empty.
                    if (returnList.size() != 0) {
                        setSlocCode(Home.this,"");
                        getPendingNames(Home.this).clear();
                        for (int i = 0; i < returnList.size(); i++) {
                            getPendingNames(Home.this).add(returnList.get(i).getSummary());
                            if (returnList.get(i).getType().equals("035"))
                                setSlocCode(Home.this,"x");
                        }

                        Intent intent = new Intent(Home.this, ReturnList.class);
                        intent.putStringArrayListExtra("returnList", getPendingNames(Home.this));
                        intent.putExtra("source", "home"); //from which activity
                        intent.putExtra("overwrite", getSlocCode(Home.this));
                        startActivityForResult(intent, 2);
                        return null;
                    }
                    saveSiteSettings(AppSettings.getSiteCode(), AppSettings.getSlocCode());
                    Message m = new Message();
                    m.what = 200;
                    getMessageHandler(Home.this).sendMessage(m);
                    return null;
                }//process data fetch if not available for this site|sloc already
                // doInBackground runs off the UI thread, so the toast is posted to it.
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
            // Next is enabled only when data for the current site exists, whatever the outcome of
            // the fetch.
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
     * Decides whether the current site already has items and builds the spinner entries from the
     * cached settings.
     */
    public class PopulateTask extends AsyncTask<Void, String, Void> {
        public ProgressDialog dialog;

        public PopulateTask(ProgressDialog pDialog) {
            dialog=pDialog;
        }

        @Override
        public Void doInBackground(Void... values) {
            try {
                Uri uri = null;

                publishProgress("Please wait...");
                getSelectedSites(Home.this).clear();
                // A "yes" puts the cached settings into getBasicSettings. Any other non-empty
                // value puts them into basicSettingRows. When the flag is empty, basicSettingRows
                // is filled only if it is empty, so rows are not added twice.
                if(getLastSiteChanged(Home.this).length()!=0) {
                    if(getLastSiteChanged(Home.this).equalsIgnoreCase("yes")) {
                        getBasicSettings(Home.this).addAll(AppState.settingCache);
                    }
                    else {
                        basicSettingRows.addAll(AppState.settingCache);
                    }
                }
                else {
                    if(basicSettingRows.size()==0) {
                        basicSettingRows.addAll(AppState.settingCache);
                    }
                }

                uri = Uri.parse("content://" + ProviderContract.authority + "/customquery");
                // sqlEscapeString quotes both codes, so a quote inside a code cannot break the
                // query.
                String sqlString = "select * from table_item " + "where " + "SITECODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppSettings.siteCode)) +
                        " AND " + "SLOCCODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppSettings.slocCode));

                Cursor itemCheck = getContentResolver().query(uri, null, sqlString, null, null);
                // Site data counts as present when at least one item row exists for this site and
                // storage location.
                if (itemCheck.getCount() > 0) {
                    setHasSiteData(Home.this, true);
                } else {
                    setHasSiteData(Home.this, false);
                }//end of else
                itemCheck.close();
            } catch (Exception ex) {
                // Unlike FetchTask, a failure here is reported with 0.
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
                // The saved value is blanked when the site has no items.
                saveLbsValue("");

                getNextButton(Home.this).setEnabled(false);
                getNextButton(Home.this).setBackgroundResource(R.drawable.next_inactive);
            }

            // These branches mirror the ones in doInBackground. Each list is applied, turned into
            // "code(description)" entries and then cleared, so the next run refills it. An empty
            // list sends 405.
            if(getLastSiteChanged(Home.this).length()!=0) {
                if(getLastSiteChanged(Home.this).equalsIgnoreCase("yes")) {
                    if (getBasicSettings(Home.this).size() != 0) {
                        applyBasicSettings(Home.this, getBasicSettings(Home.this));

                        for (int itemCount = 0; itemCount < getBasicSettings(Home.this).size(); itemCount++) {
                            getSelectedSites(Home.this).add(((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getCode() +
                                    "(" + ((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getValueDesc() + ")");
                            // The entry whose code equals the current storage location is
                            // remembered so the spinner can select it below.
                            if (AppSettings.getSlocCode().equals(((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getCode())) {
                                setSiteCode(Home.this,AppSettings.getSlocCode() + "(" + ((BasicSettings.BasicSetting) getBasicSettings(Home.this).get(itemCount)).getValueDesc() + ")");
                            }
                        }//end of itemCount
                    } else {
                        Message m = new Message();
                        m.what = 405;
                        getMessageHandler(Home.this).sendMessage(m);
                    }
                    getBasicSettings(Home.this).clear();
                }
                else {
                    if (basicSettingRows.size() != 0) {
                        applyItemList(Home.this, basicSettingRows);

                        for (int itemCount = 0; itemCount < basicSettingRows.size(); itemCount++) {
                            getSelectedSites(Home.this).add(basicSettingRows.get(itemCount).getCode() +
                                    "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                            if (AppSettings.getSlocCode().equals(basicSettingRows.get(itemCount).getCode())) {
                                setSiteCode(Home.this,AppSettings.getSlocCode() + "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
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
                    applyItemList(Home.this, basicSettingRows);

                    for (int itemCount = 0; itemCount < basicSettingRows.size(); itemCount++) {
                        getSelectedSites(Home.this).add(basicSettingRows.get(itemCount).getCode() + "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                        if (AppSettings.getSlocCode().equals(basicSettingRows.get(itemCount).getCode())) {
                            setSiteCode(Home.this,AppSettings.getSlocCode() + "(" + basicSettingRows.get(itemCount).getValueDesc() + ")");
                        }
                    }//end of itemCount

                } else {
                    Message m = new Message();
                    m.what = 405;
                    getMessageHandler(Home.this).sendMessage(m);
                }
                basicSettingRows.clear();
            }
            getSiteTextView(Home.this).setText(AppSettings.getSiteCode());
            getSlocTextView(Home.this).setText(AppSettings.getSlocName());
            String userInfo = "Welcome " + AppState.displayName;
            getStatusTextView(Home.this).setText(userInfo);
            // The list is copied because ArrayAdapter keeps the list it is given, and
            // getSelectedSites is cleared on the next run.
            ArrayList<String> listOfWords = new ArrayList<String>(getSelectedSites(Home.this));

            ArrayAdapter adapter = new ArrayAdapter(Home.this, android.R.layout.simple_spinner_item,listOfWords);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            getSpinner(Home.this).setAdapter(adapter);

            // ArrayAdapter.getPosition gives -1 when the remembered entry is not in the list.
            if (getSiteCode(Home.this) != null) {
                setSyncPending(Home.this,true);
                getSpinner(Home.this).setSelection(adapter.getPosition(getSiteCode(Home.this)));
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

}
