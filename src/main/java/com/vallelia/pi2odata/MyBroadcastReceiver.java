/*
 * Runs a background upload-and-merge cycle for count data each time the broadcast arrives.
 * onReceive stores the context, switches Wi-Fi on if it is off, and schedules a sync twenty
 * seconds later on a new thread. The sync reads up to ten flagged rows of table_item_new and
 * serialises them, together with the count-time rows of the current event, into a hand-built JSON
 * envelope that it posts through ODataClient. A response body left in AppState.importResponse is
 * parsed with Gson, and its EAN, UOM and item lists are written back through the content provider.
 * Returned error entries re-flag rows so the next run sends them again. The fields context, items,
 * ctrlNo, enterDate and enterTime carry state between these steps, so onReceive must run before
 * any other method.
 */
package com.vallelia.pi2odata;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.FetchPostImportSet;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToEAN;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToItems;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToReturn;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToUOM;
import com.vallelia.pi2odata.entitytypes.ItemList;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ODataClient;
import unnamed.DeviceIdProvider;
import unnamed.ImportSync;
import com.google.gson.Gson;
import unnamed.ProviderContract;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;

/**
 * Public fields hold the state the methods share during one run, while the static AppState and
 * ImportSync flags carry state between runs and between threads.
 */
public class MyBroadcastReceiver extends BroadcastReceiver  {


    /**
     * Set only in onReceive; every provider call and the SharedPreferences lookup go through it,
     * so any other method called before onReceive dereferences null.
     */
    public Context context;
    public WifiManager wifiManager = null;
    /**
     * Used both as the Cipher transformation and, in createKey, as the algorithm name handed to
     * SecretKeySpec.
     */
    public final String transformation = "AES/CBC/PKCS5Padding";
    /**
     * Charset used in loadCtrlNo to turn the decrypted control-number bytes back into text.
     */
    public final String charsetName = "UTF-8";
    /**
     * These three ciphers are created and initialised afresh on every loadCtrlNo call that finds a
     * stored value; createIv reads encryptCipher's block size, so encryptCipher must exist before
     * initCiphers runs.
     */
    public Cipher encryptCipher;
    public Cipher decryptCipher;
    public Cipher ecbCipher;
    /**
     * currentDate and currentTime receive the dd-MM-yyyy and HH:mm text of the moment
     * updateEnterDateTime last ran.
     */
    public String currentDate="";
    public String currentTime="";

    /**
     * OData-style stamps written by updateEnterDateTime and copied into each EDT row that
     * syncImportData inserts into the item-new table.
     */
    public String enterDate = "";
    public String enterTime = "";
    /**
     * Rows sent in the current upload. uploadPendingItems replaces this list and syncImportData
     * then clears or re-sets their UPDATED flags, so both must run in that order on the same
     * instance.
     */
    public ArrayList<ItemList> items = new ArrayList<>();

    /**
     * Filled by loadCtrlNo just before the envelope is built; it holds the literal text null when
     * no value is stored.
     */
    public String ctrlNo="";

    /**
     * Runs the final cipher step. Any exception is printed and the input array is returned
     * unchanged, so on failure the caller gets its own bytes back rather than a transformed
     * result.
     */
    public static byte[] doFinal(Cipher ci, byte[] bytes) {

        try {
            bytes = ci.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;

    }

    /**
     * Guards against overlapping runs with the shared AppState.syncInProgress flag. A run that
     * finds the flag set returns at once, and the flag is cleared after syncImportData either
     * returns or throws, so a failed run does not block later ones.
     */
    private void runSyncIfIdle() {
        try {
            if (AppState.syncInProgress) {
                return;
            }
            AppState.syncInProgress = true;
            syncImportData();
            AppState.syncInProgress = false;
        } catch (Exception exception) {
            AppState.syncInProgress = false;
            exception.printStackTrace();
        }
    }

    /**
     * Moves the sync off the main thread, where the scheduleSync callback runs, because the sync
     * does content-provider queries and network posts.
     */
    private void startSyncThread() {
        Runnable runnable = () -> runSyncIfIdle();
        new Thread(runnable).start();
    }

    /**
     * Uploads pending rows, then merges whatever response sits in AppState.importResponse. The
     * merge runs only when ImportSync.hasError is false and a body is present, and
     * uploadPendingItems sets that body to null first, so a response from an earlier run is never
     * merged twice. If no body was stored, resetItemFlags is not reached and the sent rows keep
     * UPDATED X for the next run.
     */
    public void syncImportData(){
        uploadPendingItems();

        if(!ImportSync.hasError) {

            if(AppState.importResponse != null){
                try {

                    Gson gson = new Gson();
                    // Every list below is reached through the same data.d chain. If any level is
                    // absent the call throws, and the catch at the end then re-flags all sent
                    // items.
                    FetchPostImportSet fps = gson.fromJson(AppState.importResponse,FetchPostImportSet.class);
                    List<FetchPostImportToItems> import_to_items = fps.getData().getD().getFPImportToItems().getResults();

                    List<FetchPostImportToReturn> import_to_return = fps.getData().getD().getFPImportToReturn().getResults();

                    // Clears UPDATED on the rows just sent, before any merge, so only rows
                    // re-flagged by an error entry below, or by the catch, are picked up by the
                    // next upload.
                    resetItemFlags(items);

                    String pievntno = "";


                    List<FetchPostImportToEAN> FPImportToEAN_list = fps.getData().getD().getFPImportToEAN().getResults();
                    List<FetchPostImportToUOM> FPImportToUOM_list = fps.getData().getD().getFPImportToUOM().getResults();

                    // Every EDT row inserted below is stamped with this event number from the
                    // response, not with AppState.currentEventNo.
                    pievntno = fps.getData().getD().getPievntno();

                    // "^0+(?!$)" strips leading zeros but keeps a lone "0"
                    for (int i=0;i<FPImportToEAN_list.size();i++){

                        ContentValues v = new ContentValues();
                        v.put("MATNR",FPImportToEAN_list.get(i).getMatnr().replaceFirst("^0+(?!$)", "") );
                        v.put("MEINH",FPImportToEAN_list.get(i).getMeinh() );
                        v.put("EAN11",FPImportToEAN_list.get(i).getEan11() );
                        // Rows are inserted without first removing existing rows for the same
                        // MATNR.
                        context.getContentResolver().insert(ProviderContract.Uris.eanUri, v);
                    }

                    // UOM entries go to their own table in the same way, with MATNR trimmed and
                    // the remaining fields stored as returned.
                    for (int i=0;i<FPImportToUOM_list.size();i++){

                        ContentValues v = new ContentValues();
                        v.put("MATNR",FPImportToUOM_list.get(i).getMatnr().replaceFirst("^0+(?!$)", "") );
                        v.put("MEINH",FPImportToUOM_list.get(i).getMeinh() );
                        v.put("MSEHL",FPImportToUOM_list.get(i).getMsehl() );
                        v.put("UMREZ",FPImportToUOM_list.get(i).getUmrez() );
                        v.put("UMREN",FPImportToUOM_list.get(i).getUmren() );
                        v.put("BUOM",FPImportToUOM_list.get(i).getBuom() );
                        v.put("MSEH3",FPImportToUOM_list.get(i).getMseh3() );
                        v.put("ISOCODE",FPImportToUOM_list.get(i).getIsocode() );
                        context.getContentResolver().insert(ProviderContract.Uris.uomUri, v);
                    }

                    // For each returned item, manually added rows that point at the same
                    // referenced document line are removed first. Only entries whose DATA_ACTION
                    // equals EDT, ignoring case, are then written back, so other actions only
                    // delete.
                    for(int i=0;i<import_to_items.size();i++){
                        // remove manually added rows for the referenced document line
                        String where = "SITECODE=? AND " +
                                "SLOCCODE=? AND " +
                                "IBLNR=? AND " +
                                "ZEILI=? AND " +
                                "MANUALLY_ADDED='X'  COLLATE NOCASE";
                        // Site and storage location come from AppSettings, not from the response,
                        // so only rows of the current location are deleted.
                        String[] whereArgs = new String[]{
                                String.valueOf(AppSettings.siteCode),
                                String.valueOf(AppSettings.slocCode),
                                String.valueOf(import_to_items.get(i).getRefIblnr()),
                                String.valueOf(import_to_items.get(i).getRefZeili())};

                        context.getContentResolver().delete(ProviderContract.Uris.itemNewUri, where, whereArgs);

                        if(import_to_items.get(i).getDataAction().equalsIgnoreCase("EDT")){
                            ContentValues v = new ContentValues();
                            v.put("EVENTNO",pievntno);
                            v.put("IBLNR",import_to_items.get(i).getIblnr() );
                            v.put("GJAHR",import_to_items.get(i).getGjahr() );
                            v.put("ZEILI",import_to_items.get(i).getZeili() );
                            v.put("SRNO",import_to_items.get(i).getSrno() );
                            v.put("COUNT_TYPE",import_to_items.get(i).getCountType() );
                            v.put("SITECODE",import_to_items.get(i).getSitecode() );
                            v.put("SLOCCODE",import_to_items.get(i).getSloccode() );
                            v.put("MATNR",import_to_items.get(i).getMatnr().replaceFirst("^0+(?!$)", "") );
                            v.put("MAKTX",import_to_items.get(i).getMaktx() );

                            // Null optional fields are stored as empty strings, so cursorToItems
                            // and buildSyncJson later read text instead of null, and the upload
                            // carries "" rather than the quoted word null.
                            if(import_to_items.get(i).getBatchFg() == null){
                                v.put("BATCH_FG","" );
                            }else{
                                v.put("BATCH_FG",import_to_items.get(i).getBatchFg() );
                            }

                            if(import_to_items.get(i).getCharg() == null){
                                v.put("CHARG","" );
                            }else{
                                v.put("CHARG",import_to_items.get(i).getCharg() );
                            }

                            // FIX_ID gets the same leading-zero trim as MATNR, so 000045 becomes
                            // 45, and later lookups by FIX_ID and MATNR compare these stripped
                            // forms.
                            v.put("FIX_ID",import_to_items.get(i).getFixId().replaceFirst("^0+(?!$)", "") );
                            v.put("MENGE",import_to_items.get(i).getMenge() );
                            v.put("MEINS",import_to_items.get(i).getMeins() );
                            v.put("ERFMG",import_to_items.get(i).getErfmg() );
                            v.put("ERFME",import_to_items.get(i).getErfme() );

                            if(import_to_items.get(i).getXnull() == null){
                                v.put("XNULL","" );
                            }else{
                                v.put("XNULL",import_to_items.get(i).getXnull() );
                            }

                            v.put("BSTAR",import_to_items.get(i).getBstar() );

                            if(import_to_items.get(i).getSobkz() == null){
                                v.put("SOBKZ","" );
                            }else{
                                v.put("SOBKZ",import_to_items.get(i).getSobkz() );
                            }

                            if(import_to_items.get(i).getLifnr() == null){
                                v.put("LIFNR","" );
                            }else{
                                v.put("LIFNR",import_to_items.get(i).getLifnr() );
                            }
                            v.put("REF_IBLNR",import_to_items.get(i).getRefIblnr() );
                            v.put("REF_ZEILI",import_to_items.get(i).getRefZeili() );
                            // Called once per row, so each inserted row carries the clock reading
                            // at its own insert; the stamps are shared fields, read immediately
                            // below.
                            updateEnterDateTime();
                            v.put("WSTI_ENTERDATE","" + enterDate );
                            v.put("WSTI_ENTERTIME","" + enterTime );
                            v.put("DATA_ACTION",import_to_items.get(i).getDataAction() );
                            v.put("DEFAULT_1",import_to_items.get(i).getDefault1() );
                            v.put("DEFAULT_2",import_to_items.get(i).getDefault2() );
                            v.put("DEFAULT_3",import_to_items.get(i).getDefault3() );
                            // An empty MANUALLY_ADDED keeps this row out of the delete at the top
                            // of the loop on later merges, because that delete matches only X.
                            v.put("MANUALLY_ADDED","");
                            // The item table is matched on IBLNR and ZEILI against the referenced
                            // values, without site or storage location.
                            String where_new = "IBLNR=? AND " +
                                    "ZEILI=?";
                            String[] where_new_args = new String[]{
                                    String.valueOf(import_to_items.get(i).getRefIblnr()),
                                    String.valueOf(import_to_items.get(i).getRefZeili())};

                            context.getContentResolver().insert(ProviderContract.Uris.itemNewUri, v);

                            // A match in the item table means the line is already known there, so
                            // only a missing line gets a copy.
                            Cursor cursor_new = context.getContentResolver().query(ProviderContract.Uris.itemUri, null, where_new, where_new_args,null);

                            if(cursor_new.getCount() == 0){
                                ContentValues v_new = new ContentValues();
                                v_new.put("EVENTNO",pievntno);
                                v_new.put("IBLNR",import_to_items.get(i).getIblnr() );
                                v_new.put("GJAHR",import_to_items.get(i).getGjahr() );
                                v_new.put("ZEILI",import_to_items.get(i).getZeili() );
                                v_new.put("SRNO",import_to_items.get(i).getSrno() );
                                v_new.put("COUNT_TYPE",import_to_items.get(i).getCountType() );
                                v_new.put("SITECODE",import_to_items.get(i).getSitecode() );
                                v_new.put("SLOCCODE",import_to_items.get(i).getSloccode() );
                                v_new.put("MATNR",import_to_items.get(i).getMatnr().replaceFirst("^0+(?!$)", "") );
                                v_new.put("MAKTX",import_to_items.get(i).getMaktx() );

                                if(import_to_items.get(i).getBatchFg() == null){
                                    v_new.put("BATCH_FG","" );
                                }else{
                                    v_new.put("BATCH_FG",import_to_items.get(i).getBatchFg() );
                                }

                                if(import_to_items.get(i).getCharg() == null){
                                    v_new.put("CHARG","" );
                                }else{
                                    v_new.put("CHARG",import_to_items.get(i).getCharg() );
                                }

                                v_new.put("FIX_ID",import_to_items.get(i).getFixId().replaceFirst("^0+(?!$)", "") );
                                v_new.put("MENGE",import_to_items.get(i).getMenge() );
                                v_new.put("MEINS",import_to_items.get(i).getMeins() );
                                // The item-table copy starts with ERFMG 0.0 whatever quantity was
                                // returned, and it carries no WSTI enter date or time.
                                v_new.put("ERFMG","0.0" );
                                v_new.put("ERFME",import_to_items.get(i).getErfme() );

                                if(import_to_items.get(i).getXnull() == null){
                                    v_new.put("XNULL","" );
                                }else{
                                    v_new.put("XNULL",import_to_items.get(i).getXnull() );
                                }

                                v_new.put("BSTAR",import_to_items.get(i).getBstar() );

                                if(import_to_items.get(i).getSobkz() == null){
                                    v_new.put("SOBKZ","" );
                                }else{
                                    v_new.put("SOBKZ",import_to_items.get(i).getSobkz() );
                                }

                                if(import_to_items.get(i).getLifnr() == null){
                                    v_new.put("LIFNR","" );
                                }else{
                                    v_new.put("LIFNR",import_to_items.get(i).getLifnr() );
                                }
                                v_new.put("REF_IBLNR",import_to_items.get(i).getRefIblnr() );
                                v_new.put("REF_ZEILI",import_to_items.get(i).getRefZeili() );
                                v_new.put("MANUALLY_ADDED","");
                                v_new.put("DATA_ACTION",import_to_items.get(i).getDataAction() );
                                v_new.put("DEFAULT_1",import_to_items.get(i).getDefault1() );
                                v_new.put("DEFAULT_2",import_to_items.get(i).getDefault2() );
                                v_new.put("DEFAULT_3",import_to_items.get(i).getDefault3() );

                                context.getContentResolver().insert(ProviderContract.Uris.itemUri, v_new);
                            }

                        }
                    }

                    String messages="";

                    for(int i=0;i<import_to_return.size();i++){
                        messages = messages + " " + import_to_return.get(i).getErrmsg() + "\n";

                        // Only entries of type e, in either case, affect flags. An entry without
                        // IBLNR, or with any IBLNR other than the one compared below, re-flags
                        // every row sent in this run.
                        if(import_to_return.get(i).getType().equalsIgnoreCase("e")){
                            if(import_to_return.get(i).getIblnr() == null){
                                markItemsUpdated(items);
                            }else if(import_to_return.get(i).getIblnr() != null && import_to_return.get(i).getIblnr().equalsIgnoreCase("9999999999")){
                                // Only this IBLNR value re-flags a single row, keyed by IBLNR and
                                // line number. The line number loses its leading zeros here and
                                // markItemUpdated pads it back to three digits, so 0007 becomes 7
                                // and then 007.
                                markItemUpdated(import_to_return.get(i).getIblnr(),import_to_return.get(i).getLinno().replaceFirst("^0+(?!$)", ""));
                            }else{
                                markItemsUpdated(items);
                            }
                        }
                    }

                } catch(Exception ex){
                    // Any exception during parsing or provider writes re-flags every row sent, so
                    // the whole batch is retried by the next run; EAN and UOM rows already
                    // inserted stay in place.
                    if (items != null && items.size() > 0 ){
                        markItemsUpdated(items);
                    }
                }
            }



        }
    }

    /**
     * Blanks UPDATEDFLAG on every count-time row of the current event and count type, the
     * counterpart of markCountUpdated; exceptions are printed and otherwise ignored.
     */
    public void  clearUpdatedFlag(){
        try{
            String where = "PIEVNTNO=? AND " +
                    "COUNTTYPE=?";
            String[] whereArgs = new String[]{String.valueOf(AppState.currentEventNo), String.valueOf(AppState.sessionCountType)};

            ContentValues v = new ContentValues();
            v.put("UPDATEDFLAG","" );
            context.getContentResolver().update(ProviderContract.Uris.ctimeUri, v, where, whereArgs);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Clears UPDATED on the item-new rows that match each given item at the current site and
     * storage location. An item with a non-empty LIFNR matches on FIX_ID, MATNR and LIFNR.
     * Otherwise the LIFNR test is dropped and every row sharing that FIX_ID and MATNR is cleared,
     * whatever its LIFNR. An exception stops the loop and leaves the remaining items untouched.
     */
    public  void resetItemFlags(ArrayList<ItemList> items_list){
        try {
            for (int i = 0; i < items_list.size(); i++) {

                if(items_list.get(i).getLifnr() != null && !items_list.get(i).getLifnr().equalsIgnoreCase("")){
                    ContentValues v = new ContentValues();
                    v.put("UPDATED","" );

                    String where = "SITECODE=? AND " +
                            "SLOCCODE=? AND " +
                            "FIX_ID=? AND " +
                            "MATNR=? AND " +
                            "LIFNR=?";
                    String[] whereArgs = new String[]{
                            String.valueOf(AppSettings.siteCode),
                            String.valueOf(AppSettings.slocCode),
                            String.valueOf(items_list.get(i).getFixId()),
                            String.valueOf(items_list.get(i).getMatnr()),
                            String.valueOf(items_list.get(i).getLifnr())};

                    context.getContentResolver().update(ProviderContract.Uris.itemNewUri, v, where, whereArgs);
                }else{
                    ContentValues v = new ContentValues();
                    v.put("UPDATED","" );

                    String where = "SITECODE=? AND " +
                            "SLOCCODE=? AND " +
                            "FIX_ID=? AND " +
                            "MATNR=?";
                    String[] whereArgs = new String[]{
                            String.valueOf(AppSettings.siteCode),
                            String.valueOf(AppSettings.slocCode),
                            String.valueOf(items_list.get(i).getFixId()),
                            String.valueOf(items_list.get(i).getMatnr())};

                    context.getContentResolver().update(ProviderContract.Uris.itemNewUri, v, where, whereArgs);
                }
            }


        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds the upload body by string concatenation. It returns an empty string when there are
     * neither countable items nor count-time rows, which callers treat as nothing to sync. Items
     * and count-time rows become the FPImportToItems and FPImportToCTIME arrays inside a fixed d
     * envelope, and the EAN, UOM and Return arrays are always sent empty.
     */
    public final String buildSyncJson(ArrayList<ItemList> items) {
        String pi_data = "";
        DeviceIdProvider deviceIdProvider = new DeviceIdProvider(context);
        String device_id = deviceIdProvider.getDeviceId();
        String items_array = "";
        String ctime_array="";
        String zldat = AppState.sessionCountDate;
        // AppState.sessionCountDate is split on hyphens and read as day, month, year, the same
        // dd-MM-yyyy layout that updateEnterDateTime produces. The month is reduced by one because
        // Calendar months start at zero.
        String[] zldat_arr = zldat.split("\\-");
        Calendar cal = Calendar.getInstance();
        // Calendar.set with three fields keeps the hour, minute, second and millisecond from
        // getInstance, so the value includes the current time of day rather than midnight.
        cal.set(Integer.parseInt(zldat_arr[2]), Integer.parseInt(zldat_arr[1]) - 1, Integer.parseInt(zldat_arr[0]));
        long milliSeconds = cal.getTimeInMillis();
        // Wrapped as /Date(ms)/; for example, 123 milliseconds after the epoch becomes
        // /Date(123)/.
        String zldat_str = "/Date(" + milliSeconds + ")/";
        for(int i=0;i<items.size();i++){
            // An item is sent only if XNULL is X in either case, or if ERFMG is set and not zero.
            // Other items are skipped here, yet syncImportData still clears their UPDATED flag
            // when it merges a response.
            if(items.get(i).getXnull().equalsIgnoreCase("X") || (items.get(i).getErfmg() != null && items.get(i).getErfmg() != 0)) {
                // Overwrites the count type on the caller's objects, so the list passed in is
                // changed.
                items.get(i).setCountType(AppState.sessionCountType);

                // An empty accumulator marks the first element, which gets no leading comma.
                if (items_array.trim().length() == 0) {

                    // Values are placed inside quotes as they are. Only MAKTX has its double
                    // quotes escaped, and a getter returning null yields the quoted text null.
                    items_array = items_array + " {" + '"' + "EventNo" + '"' + ": " + '"' + items.get(i).getEventNo() + '"' + "," +
                            '"' + "DataType" + '"' + ": " + '"' + "" + '"' + "," +
                            '"' + "Mandt" + '"' + ": " + '"' + "" + '"' + "," +
                            '"' + "Iblnr" + '"' + ": " + '"' + items.get(i).getIblnr() + '"' + "," +
                            '"' + "Gjahr" + '"' + ": " + '"' + items.get(i).getGjahr() + '"' + "," +
                            '"' + "Zeili" + '"' + ": " + '"' + items.get(i).getZeili() + '"' + "," +
                            '"' + "Srno" + '"' + ": " + '"' + items.get(i).getSrno() + '"' + "," +
                            '"' + "CountType" + '"' + ": " + '"' + items.get(i).getCountType() + '"' + "," +
                            '"' + "Sitecode" + '"' + ": " + '"' + items.get(i).getSitecode() + '"' + "," +
                            '"' + "Sloccode" + '"' + ": " + '"' + items.get(i).getSloccode() + '"' + "," +
                            '"' + "Matnr" + '"' + ": " + '"' + items.get(i).getMatnr() + '"' + "," +
                            '"' + "Maktx" + '"' + ": " + '"' + items.get(i).getMaktx().replace("\"", "\\\"") + '"' + "," +
                            '"' + "BatchFg" + '"' + ": " + '"' + items.get(i).getBatchFg() + '"' + "," +
                            '"' + "Charg" + '"' + ": " + '"' + items.get(i).getCharg() + '"' + "," +
                            '"' + "FixId" + '"' + ": " + '"' + items.get(i).getFixId() + '"' + "," +
                            '"' + "Menge" + '"' + ": " + '"' + items.get(i).getMenge() + '"' + "," +
                            '"' + "Meins" + '"' + ": " + '"' + items.get(i).getMeins() + '"' + "," +
                            '"' + "Erfmg" + '"' + ": " + '"' + items.get(i).getErfmg() + '"' + "," +
                            '"' + "Erfme" + '"' + ": " + '"' + items.get(i).getErfme() + '"' + "," +
                            '"' + "Xnull" + '"' + ": " + '"' + items.get(i).getXnull() + '"' + "," +
                            '"' + "Bstar" + '"' + ": " + '"' + items.get(i).getBstar() + '"' + "," +
                            '"' + "Sobkz" + '"' + ": " + '"' + items.get(i).getSobkz() + '"' + "," +
                            '"' + "Lifnr" + '"' + ": " + '"' + items.get(i).getLifnr() + '"' + "," +
                            '"' + "RefIblnr" + '"' + ": " + '"' + items.get(i).getRefIblnr() + '"' + "," +
                            '"' + "RefZeili" + '"' + ": " + '"' + items.get(i).getRefZeili() + '"' + "," +
                            '"' + "WstiEnterdate" + '"' + ": " + '"' + items.get(i).getWstiEnterdate() + '"' + "," +
                            '"' + "WstiEntertime" + '"' + ": " + '"' + items.get(i).getWstiEntertime() + '"' + "," +
                            '"' + "DataAction" + '"' + ": " + '"' + items.get(i).getDataAction() + '"' + "," +
                            '"' + "Default1" + '"' + ": " + '"' + items.get(i).getDefault1() + '"' + "," +
                            '"' + "Default2" + '"' + ": " + '"' + items.get(i).getDefault2() + '"' + "," +
                            '"' + "Default3" + '"' + ": " + '"' + items.get(i).getDefault3() + '"' +
                            "}";


                } else {

                    items_array = items_array + ", " + "{" + '"' + "EventNo" + '"' + ": " + '"' + items.get(i).getEventNo() + '"' + "," +
                            '"' + "DataType" + '"' + ": " + '"' + "" + '"' + "," +
                            '"' + "Mandt" + '"' + ": " + '"' + "" + '"' + "," +
                            '"' + "Iblnr" + '"' + ": " + '"' + items.get(i).getIblnr() + '"' + "," +
                            '"' + "Gjahr" + '"' + ": " + '"' + items.get(i).getGjahr() + '"' + "," +
                            '"' + "Zeili" + '"' + ": " + '"' + items.get(i).getZeili() + '"' + "," +
                            '"' + "Srno" + '"' + ": " + '"' + items.get(i).getSrno() + '"' + "," +
                            '"' + "CountType" + '"' + ": " + '"' + items.get(i).getCountType() + '"' + "," +
                            '"' + "Sitecode" + '"' + ": " + '"' + items.get(i).getSitecode() + '"' + "," +
                            '"' + "Sloccode" + '"' + ": " + '"' + items.get(i).getSloccode() + '"' + "," +
                            '"' + "Matnr" + '"' + ": " + '"' + items.get(i).getMatnr() + '"' + "," +
                            '"' + "Maktx" + '"' + ": " + '"' + items.get(i).getMaktx().replace("\"", "\\\"") + '"' + "," +
                            '"' + "BatchFg" + '"' + ": " + '"' + items.get(i).getBatchFg() + '"' + "," +
                            '"' + "Charg" + '"' + ": " + '"' + items.get(i).getCharg() + '"' + "," +
                            '"' + "FixId" + '"' + ": " + '"' + items.get(i).getFixId() + '"' + "," +
                            '"' + "Menge" + '"' + ": " + '"' + items.get(i).getMenge() + '"' + "," +
                            '"' + "Meins" + '"' + ": " + '"' + items.get(i).getMeins() + '"' + "," +
                            '"' + "Erfmg" + '"' + ": " + '"' + items.get(i).getErfmg() + '"' + "," +
                            '"' + "Erfme" + '"' + ": " + '"' + items.get(i).getErfme() + '"' + "," +
                            '"' + "Xnull" + '"' + ": " + '"' + items.get(i).getXnull() + '"' + "," +
                            '"' + "Bstar" + '"' + ": " + '"' + items.get(i).getBstar() + '"' + "," +
                            '"' + "Sobkz" + '"' + ": " + '"' + items.get(i).getSobkz() + '"' + "," +
                            '"' + "Lifnr" + '"' + ": " + '"' + items.get(i).getLifnr() + '"' + "," +
                            '"' + "RefIblnr" + '"' + ": " + '"' + items.get(i).getRefIblnr() + '"' + "," +
                            '"' + "RefZeili" + '"' + ": " + '"' + items.get(i).getRefZeili() + '"' + "," +
                            '"' + "WstiEnterdate" + '"' + ": " + '"' + items.get(i).getWstiEnterdate() + '"' + "," +
                            '"' + "WstiEntertime" + '"' + ": " + '"' + items.get(i).getWstiEntertime() + '"' + "," +
                            '"' + "DataAction" + '"' + ": " + '"' + items.get(i).getDataAction() + '"' + "," +
                            '"' + "Default1" + '"' + ": " + '"' + items.get(i).getDefault1() + '"' + "," +
                            '"' + "Default2" + '"' + ": " + '"' + items.get(i).getDefault2() + '"' + "," +
                            '"' + "Default3" + '"' + ": " + '"' + items.get(i).getDefault3() + '"' +
                            "}";

                }
            }
        }

        String where = "PIEVNTNO=? AND " +
                "COUNTTYPE=?";
        String[] whereArgs = new String[]{String.valueOf(AppState.currentEventNo), String.valueOf(AppState.sessionCountType)};

        // Count-time rows for the current event and count type are read whatever their
        // UPDATEDFLAG, so every such row goes into each upload.
        Cursor cursor = context.getContentResolver().query(ProviderContract.Uris.ctimeUri, null, where, whereArgs,null);

        try{
            ArrayList<CtimeList> ctime_list = cursorToCtimeList(cursor);

            for(int i=0;i<ctime_list.size();i++){
                // Only COUNTENDT decides the branch; COUNTENTM is not checked.
                if(ctime_list.get(i).getCountendt() == null){
                    // a count that has not ended is sent with JSON nulls for its end date and time
                    if (ctime_array.trim().length() == 0) {
                        ctime_array = ctime_array + "{" + '"' + "Pievntno" + '"' + " : " + '"' + ctime_list.get(i).getPievntno() + '"' + ',' +
                                '"' + "FixId" + '"' + " : " + '"' + ctime_list.get(i).getFixId() + '"' + ',' +
                                '"' + "CountType" + '"' + " : " + '"' + ctime_list.get(i).getCountType() + '"' + ',' +
                                '"' + "Countstdt" + '"' + " : " + '"' + ctime_list.get(i).getCountstdt() + '"' + ',' +
                                '"' + "Countsttm" + '"' + " : " + '"' + ctime_list.get(i).getCountsttm() + '"' + ',' +
                                '"' + "Countendt" + '"' + " : " + "null" + ',' +
                                '"' + "Countentm" + '"' + " : " + "null" + ',' +
                                '"' + "Default1" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default2" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default3" + '"' + " : " + '"' + "" + '"' +
                                "}";
                    }else{
                        ctime_array = ctime_array + "," + "{" + '"' + "Pievntno" + '"' + " : " + '"' + ctime_list.get(i).getPievntno() + '"' + ',' +
                                '"' + "FixId" + '"' + " : " + '"' + ctime_list.get(i).getFixId() + '"' + ',' +
                                '"' + "CountType" + '"' + " : " + '"' + ctime_list.get(i).getCountType() + '"' + ',' +
                                '"' + "Countstdt" + '"' + " : " + '"' + ctime_list.get(i).getCountstdt() + '"' + ',' +
                                '"' + "Countsttm" + '"' + " : " + '"' + ctime_list.get(i).getCountsttm() + '"' + ',' +
                                '"' + "Countendt" + '"' + " : " + "null" + ',' +
                                '"' + "Countentm" + '"' + " :" + "null" + ',' +
                                '"' + "Default1" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default2" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default3" + '"' + " : " + '"' + "" + '"' +
                                "}";
                    }

                }else{
                    // With an end date present, both end values are quoted as stored. The three
                    // Default fields are always sent empty.
                    if (ctime_array.trim().length() == 0) {
                        ctime_array = ctime_array + "{" + '"' + "Pievntno" + '"' + " : " + '"' + ctime_list.get(i).getPievntno() + '"' + ',' +
                                '"' + "FixId" + '"' + " : " + '"' + ctime_list.get(i).getFixId() + '"' + ',' +
                                '"' + "CountType" + '"' + " : " + '"' + ctime_list.get(i).getCountType() + '"' + ',' +
                                '"' + "Countstdt" + '"' + " : " + '"' + ctime_list.get(i).getCountstdt() + '"' + ',' +
                                '"' + "Countsttm" + '"' + " : " + '"' + ctime_list.get(i).getCountsttm() + '"' + ',' +
                                '"' + "Countendt" + '"' + " : " + '"' + ctime_list.get(i).getCountendt() + '"' + ',' +
                                '"' + "Countentm" + '"' + " : " + '"' + ctime_list.get(i).getCountentm() + '"' + ',' +
                                '"' + "Default1" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default2" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default3" + '"' + " : " + '"' + "" + '"' +
                                "}";
                    }else{
                        ctime_array = ctime_array + "," + "{" + '"' + "Pievntno" + '"' + " : " + '"' + ctime_list.get(i).getPievntno() + '"' + ',' +
                                '"' + "FixId" + '"' + " : " + '"' + ctime_list.get(i).getFixId() + '"' + ',' +
                                '"' + "CountType" + '"' + " : " + '"' + ctime_list.get(i).getCountType() + '"' + ',' +
                                '"' + "Countstdt" + '"' + " : " + '"' + ctime_list.get(i).getCountstdt() + '"' + ',' +
                                '"' + "Countsttm" + '"' + " : " + '"' + ctime_list.get(i).getCountsttm() + '"' + ',' +
                                '"' + "Countendt" + '"' + " : " + '"' + ctime_list.get(i).getCountendt() + '"' + ',' +
                                '"' + "Countentm" + '"' + " :" + '"' + ctime_list.get(i).getCountentm() + '"' + ',' +
                                '"' + "Default1" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default2" + '"' + " : " + '"' + "" + '"' + ',' +
                                '"' + "Default3" + '"' + " : " + '"' + "" + '"' +
                                "}";
                    }
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

        // The two arrays decide the result. No items and no count times give the empty string,
        // count times alone give an envelope with an empty item array, and any items give the full
        // envelope.
        if (items_array.trim().length() == 0) {

            if (ctime_array.trim().length() == 0) {
                pi_data = "";

            }else{
                // Refreshes ctrlNo from preferences right before it is embedded; if ctrlNo stays
                // the literal null, the payload carries the quoted string null.
                loadCtrlNo();
                pi_data = "{"
                        + '"' + "d" + '"' + ": "
                        + "{"
                        + '"' + "Pievntno" + '"' + ": " + '"' + AppState.currentEventNo + '"' + ","
                        + '"' + "Rflag" + '"' + ": " + '"' + "" + '"' + ","
                        + '"' + "Ctrlno" + '"' + ": " +  '"' + ctrlNo + '"' + ","
                        + '"' + "TotalCount" + '"' + ": " + 0 + ","
                        + '"' + "Validindi" + '"' + ": " + '"' + "" + '"' + ","
                        + '"' + "Top" + '"' + ": " + "0" + ","
                        + '"' + "Skip" + '"' + ": " + "0" + ","
                        + '"' + "Werks" + '"' + ": " +  '"' + AppSettings.siteCode + '"' + ","
                        + '"' + "Lgort" + '"' + ": " + '"' + AppSettings.slocCode + '"' + ","
                        + '"' + "Sobkz" + '"' + ": " +  '"' + "" + '"' + ","
                        + '"' + "Zldat" + '"' + ": " +  '"' + zldat_str + '"' + ","
                        + '"' + "Source" + '"' + ": " +  '"' + "ODATA" + '"' + ","
                        + '"' + "Action" + '"' + ": " + '"' + "U" + '"' + ","
                        + '"' + "Deviceid" + '"' + ": " + '"'  + device_id + '"' + ","
                        + '"' + "Import1" + '"' + ": " + '"'  + "" + '"' + ","
                        + '"' + "Import2" + '"' + ": " + '"'  + ""  + '"' +  ","
                        + '"' + "System" + '"' + ": " + '"'  + AppState.systemId + '"' + ","
                        + "\"" + "FPImportToItems" + '"' + ": " +  "[]"  + ","
                        + "\"" + "FPImportToEAN" + '"' + ": " +  "[]" + ","
                        + "\"" + "FPImportToUOM" + '"' + ": " + "[]" + ","
                        + "\"" + "FPImportToReturn" + '"' + ": " +  "[]" + ","
                        + "\"" + "FPImportToCTIME" + '"' + ": [" +   ctime_array + "]"

                        + "}"
                        + "}";



            }
        }else {
            // Same envelope as the count-time-only case, except that FPImportToItems carries the
            // built item objects.
            loadCtrlNo();
            pi_data = "{"
                    + '"' + "d" + '"' + ": "
                    + "{"
                    + '"' + "Pievntno" + '"' + ": " + '"' + AppState.currentEventNo + '"' + ","
                    + '"' + "Rflag" + '"' + ": " + '"' + "" + '"' + ","
                    + '"' + "Ctrlno" + '"' + ": " + '"' + ctrlNo + '"' + ","
                    + '"' + "TotalCount" + '"' + ": " + 0 + ","
                    + '"' + "Validindi" + '"' + ": " + '"' + "" + '"' + ","
                    + '"' + "Top" + '"' + ": " + "0" + ","
                    + '"' + "Skip" + '"' + ": " + "0" + ","
                    + '"' + "Werks" + '"' + ": " + '"' + AppSettings.siteCode + '"' + ","
                    + '"' + "Lgort" + '"' + ": " + '"' + AppSettings.slocCode + '"' + ","
                    + '"' + "Sobkz" + '"' + ": " + '"' + "" + '"' + ","
                    + '"' + "Zldat" + '"' + ": " + '"' + zldat_str + '"' + ","
                    + '"' + "Source" + '"' + ": " + '"' + "ODATA" + '"' + ","
                    + '"' + "Action" + '"' + ": " + '"' + "U" + '"' + ","
                    + '"' + "Deviceid" + '"' + ": " + '"' + device_id + '"' + ","
                    + '"' + "Import1" + '"' + ": " + '"' + "" + '"' + ","
                    + '"' + "Import2" + '"' + ": " + '"' + "" + '"' + ","
                    + '"' + "System" + '"' + ": " + '"' + AppState.systemId + '"' + ","
                    + "\"" + "FPImportToItems" + '"' + ": " + "[" + items_array + "]" + ","
                    + "\"" + "FPImportToEAN" + '"' + ": " + "[]" + ","
                    + "\"" + "FPImportToUOM" + '"' + ": " + "[]" + ","
                    + "\"" + "FPImportToReturn" + '"' + ": " + "[]" + ","
                    + "\"" + "FPImportToCTIME" + '"' + ": [" + ctime_array + "]"

                    + "}"
                    + "}";

        }
        return pi_data;
    }
    /**
     * Hashes the UTF-8 bytes of the input; createKey uses the 32-byte digest as the AES key.
     */
    public byte[] sha256(String strInput) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        byte[] buffer = strInput.getBytes("UTF-8");
        return md.digest(buffer);
    }

    /**
     * Maps each cursor row to an ItemList by column name and closes the cursor; an empty cursor
     * yields an empty list. A null cursor throws inside the try, which prints the error and
     * returns an empty list.
     */
    public final ArrayList<ItemList> cursorToItems(Cursor cursor) {

        ArrayList<ItemList> list = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    ItemList item = new ItemList();


                    item.setID(cursor.getInt(cursor.getColumnIndex("_id")));

                    item.setEventNo(cursor.getString(cursor.getColumnIndex("EVENTNO")));

                    item.setIblnr(cursor.getString(cursor.getColumnIndex("IBLNR")));

                    item.setGjahr(cursor.getString(cursor.getColumnIndex("GJAHR")));

                    item.setZeili(cursor.getString(cursor.getColumnIndex("ZEILI")));

                    item.setSrno(cursor.getString(cursor.getColumnIndex("SRNO")));

                    item.setCountType(cursor.getString(cursor.getColumnIndex("COUNT_TYPE")));

                    item.setSitecode(cursor.getString(cursor.getColumnIndex("SITECODE")));

                    item.setSloccode(cursor.getString(cursor.getColumnIndex("SLOCCODE")));

                    item.setMatnr(cursor.getString(cursor.getColumnIndex("MATNR")));

                    item.setMaktx(cursor.getString(cursor.getColumnIndex("MAKTX")));

                    item.setBatchFg(cursor.getString(cursor.getColumnIndex("BATCH_FG")));

                    item.setCharg(cursor.getString(cursor.getColumnIndex("CHARG")));

                    item.setFixId(cursor.getString(cursor.getColumnIndex("FIX_ID")));

                    item.setMenge(cursor.getString(cursor.getColumnIndex("MENGE")));

                    item.setMeins(cursor.getString(cursor.getColumnIndex("MEINS")));

                    item.setErfmg(cursor.getDouble(cursor.getColumnIndex("ERFMG")));

                    item.setErfme(cursor.getString(cursor.getColumnIndex("ERFME")));

                    item.setXnull(cursor.getString(cursor.getColumnIndex("XNULL")));

                    item.setBstar(cursor.getString(cursor.getColumnIndex("BSTAR")));

                    item.setSobkz(cursor.getString(cursor.getColumnIndex("SOBKZ")));

                    item.setLifnr(cursor.getString(cursor.getColumnIndex("LIFNR")));

                    item.setRefIblnr(cursor.getString(cursor.getColumnIndex("REF_IBLNR")));

                    item.setRefZeili(cursor.getString(cursor.getColumnIndex("REF_ZEILI")));

                    item.setWstiEnterdate(cursor.getString(cursor.getColumnIndex("WSTI_ENTERDATE")));

                    item.setWstiEntertime(cursor.getString(cursor.getColumnIndex("WSTI_ENTERTIME")));

                    item.setDataAction(cursor.getString(cursor.getColumnIndex("DATA_ACTION")));

                    item.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT_1")));

                    item.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT_2")));

                    item.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT_3")));

                    item.setManuallyAdded(cursor.getString(cursor.getColumnIndex("MANUALLY_ADDED")));

                    item.setUpdatedflag(cursor.getString(cursor.getColumnIndex("UPDATED")));

                    list.add(item);

                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Same mapping for count-time rows. Its column names differ from the item table's, for example
     * FIXID and COUNTTYPE without underscores, and DEFAULT1 to DEFAULT3.
     */
    public final ArrayList<CtimeList> cursorToCtimeList(Cursor cursor){
        ArrayList<CtimeList> items = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CtimeList u = new CtimeList();
                    u.setID(cursor.getInt(cursor.getColumnIndex("_id")));
                    u.setPievntno(cursor.getString(cursor.getColumnIndex("PIEVNTNO")));
                    u.setCountstdt(cursor.getString(cursor.getColumnIndex("COUNTSTDT")));
                    u.setFixId(cursor.getString(cursor.getColumnIndex("FIXID")));
                    u.setCountType(cursor.getString(cursor.getColumnIndex("COUNTTYPE")));
                    u.setCountsttm(cursor.getString(cursor.getColumnIndex("COUNTSTTM")));
                    u.setCountendt(cursor.getString(cursor.getColumnIndex("COUNTENDT")));
                    u.setCountentm(cursor.getString(cursor.getColumnIndex("COUNTENTM")));
                    u.setUPDATEDFLAG(cursor.getString(cursor.getColumnIndex("UPDATEDFLAG")));
                    u.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT1")));
                    u.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT2")));
                    u.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT3")));
                    items.add(u);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Stamps the current moment in two forms: as text kept in currentDate and currentTime, and as
     * OData-style values in enterDate and enterTime.
     */
    public final void updateEnterDateTime() {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        currentDate = sdf.format(c.getTime());
        // Reads the clock a second time, so enterDate can differ by a few milliseconds from the
        // Calendar c used for the other fields.
        enterDate = "/Date(" + Calendar.getInstance().getTimeInMillis() + ")/";

        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);
        currentTime = sdf1.format(c.getTime());
        // The parts are not zero-padded, so 9:05:07 gives PT9H5M7S.
        enterTime = "PT" + String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + "H" + String.valueOf(c.get(Calendar.MINUTE)) + "M" + String.valueOf(c.get(Calendar.SECOND)) + "S";

    }

    /**
     * Reads the Ctrlno preference from MyPIPref. The default text null stands for no stored value
     * and is copied as it is. A stored value is Base64-decoded without line wrapping, decrypted
     * with the CBC cipher set up by initCiphers, and read as UTF-8. If decryption fails, doFinal
     * hands back the still-encrypted bytes and those become ctrlNo. Any other exception is printed
     * and leaves ctrlNo at its previous value.
     */
    public final void loadCtrlNo() {
        try{
            SharedPreferences sharedPrefs = context.getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
            String prefName = "Ctrlno";
            String storedCtrlNo = sharedPrefs.getString(prefName, "null");
            if (storedCtrlNo.equals("null")){
                ctrlNo = "null";
            }else{
                // the stored control number is Base64 of AES/CBC ciphertext
                encryptCipher = Cipher.getInstance(transformation);
                decryptCipher = Cipher.getInstance(transformation);
                ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                initCiphers("1234");

                byte[] decodedValue = Base64.decode(storedCtrlNo, Base64.NO_WRAP);
                decodedValue = doFinal(decryptCipher, decodedValue);
                ctrlNo = new String(decodedValue, charsetName);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the first block-size bytes of a fixed string, 16 for AES, into the IV, so every
     * initialisation in this class uses the same IV.
     */
    public IvParameterSpec createIv() {
        final byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
        return new IvParameterSpec(iv);
    }

    /**
     * Derives the key bytes as the SHA-256 digest of the given string, which gives a 256-bit AES
     * key.
     */
    public SecretKeySpec createKey(String secretKeyStr) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final byte[] rawKey = sha256(secretKeyStr);
        return new SecretKeySpec(rawKey, transformation);
    }
    /**
     * Initialises both CBC ciphers with the same key and IV, so decryptCipher reverses
     * encryptCipher; the ECB cipher gets the key only.
     */
    public void initCiphers(String secretKeyStr) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        final IvParameterSpec ivSpec = createIv();
        final SecretKeySpec key = createKey(secretKeyStr);
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        ecbCipher.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * Left-pads with zeros up to n characters: 7 with n set to 3 becomes 007, and a string of n or
     * more characters is returned unchanged.
     */
    public String padLeft(String s, int n) {

        while (s.length() < n) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Entry point for the broadcast. It saves the context for every later method, turns Wi-Fi on
     * when it is off, then schedules the sync; exceptions from scheduling are only printed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true );
        }
        try{
            scheduleSync();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Selects at most ten item-new rows of the current site and storage location whose UPDATED is
     * X in either case, keeps them in items, and posts them. When none are pending, it instead
     * posts count-time data if any count-time row is flagged.
     */
    public void uploadPendingItems() {
        // The customquery URI takes the whole SQL statement as the selection argument, so the site
        // and storage-location values are concatenated into the text rather than bound.
        Uri u = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
        String query = "select * from table_item_new where " + "SITECODE='" + AppSettings.siteCode + "' AND " +
                "SLOCCODE='" + AppSettings.slocCode + "' AND " +
                "UPDATED='X' COLLATE NOCASE  limit 10";

        Cursor cursor = context.getContentResolver().query(u, null, query, null, null);

        items = cursorToItems(cursor);
        int items_len = items.size();
        // Set to null before posting, so syncImportData only sees a body stored by this run's
        // callback.
        AppState.importResponse = null;
        if (items_len > 0) {
            ImportSync.hasError = false;
            String json = buildSyncJson(items);

            AppState.nothingToSync = false;

            // An empty body means no item qualified and no count-time row exists; the flags then
            // report nothing to sync and no post is made.
            if (json.equalsIgnoreCase("")) {

                AppState.nothingToSync = true;
                ImportSync.hasError = false;

            } else {
                // Only a successful response stores its body. Failures and unsuccessful codes
                // leave importResponse null, so the rows keep UPDATED X and are selected again
                // next time.
                ODataClient.Companion.getInstance().post(AppState.postImportUrl, json, "application/json", new ResponseCallback<String>() {

                    @Override
                    public void onResponse(int code, String message, ApiResponse<String> response, ResponseHeaders responseHeaders) {

                        if (response.isSuccessful()) {
                            AppState.importResponse = response.getBody();
                        }

                    }


                    @Override
                    public void onFailure(ApiError error) {
                    }
                });
            }
        }
        // Count-time rows are uploaded on their own only when no item rows are pending; otherwise
        // they travel inside the item upload through buildSyncJson.
        if(items_len == 0){
            String where_cnt = "PIEVNTNO=? AND " +
                    "COUNTTYPE=?";
            String[] where_cnt_args = new String[]{String.valueOf(AppState.currentEventNo), String.valueOf(AppState.sessionCountType)};

            Cursor cursor_cnt = context.getContentResolver().query(ProviderContract.Uris.ctimeUri, null, where_cnt, where_cnt_args,null);

            try{
                ArrayList<CtimeList> ctime_list = cursorToCtimeList(cursor_cnt);
                if(ctime_list.size() > 0){
                    // only the first count-time row flagged "X" triggers an upload
                    for(CtimeList ctime:ctime_list){
                        if(ctime.getUPDATEDFLAG() != null && ctime.getUPDATEDFLAG().equalsIgnoreCase("X")){
                            ImportSync.hasError = false;
                            // items is empty here, so the body is a count-time-only envelope that
                            // holds all rows of the event and count type.
                            String json = buildSyncJson(items);
                            AppState.nothingToSync = false;
                            if (json.equalsIgnoreCase("")) {
                                AppState.nothingToSync = true;
                                ImportSync.hasError = false;
                            } else {
                                ODataClient.Companion.getInstance().post(AppState.postImportUrl, json, "application/json", new ResponseCallback<String>() {
                                    @Override
                                    public void onResponse(int code, String message, ApiResponse<String> response, ResponseHeaders responseHeaders) {
                                        if (response.isSuccessful()) {
                                            AppState.importResponse = response.getBody();
                                            if (AppState.importResponse != null){
                                                Gson gson = new Gson();
                                                FetchPostImportSet fps = gson.fromJson(AppState.importResponse,FetchPostImportSet.class);
                                                List<FetchPostImportToReturn> import_to_return = fps.getData().getD().getFPImportToReturn().getResults();
                                                // All flags for the event and count type are cleared
                                                // as soon as a body is parsed, and each error entry
                                                // sets them back to X, so those rows are sent again
                                                // on the next run.
                                                clearUpdatedFlag();
                                                String messages="";

                                                for(int i=0;i<import_to_return.size();i++){
                                                    messages = messages + " " + import_to_return.get(i).getErrmsg() + "\n";


                                                    if(import_to_return.get(i).getType().equalsIgnoreCase("e")){
                                                        markCountUpdated();
                                                    }


                                                }
                                            }
                                        }
                                    }
                                    @Override
                                    public void onFailure(ApiError error) {
                                    }
                                });
                            }

                            break;
                        }
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }


        }

    }

    /**
     * Sets UPDATED to X on the item-new rows of the current site and storage location that have
     * the given IBLNR and ZEILI. The line number is first zero-padded to three characters, so 7
     * matches a stored 007.
     */
    public void markItemUpdated(String iblnr,String zeili){


        try {

            ContentValues v = new ContentValues();
            v.put("UPDATED", "X");

            String where = "SITECODE=? AND " +
                    "SLOCCODE=? AND " +
                    "IBLNR=? AND " +
                    "ZEILI=?";
            String[] whereArgs = new String[]{
                    String.valueOf(AppSettings.siteCode),
                    String.valueOf(AppSettings.slocCode),
                    String.valueOf(iblnr),
                    padLeft(zeili,3)};

            context.getContentResolver().update(ProviderContract.Uris.itemNewUri, v, where, whereArgs);



        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets UPDATED back to X on the item-new rows for each given item, so the next upload selects
     * them again. The LIFNR test applies only when the item has a non-empty LIFNR, the same
     * matching resetItemFlags uses.
     */
    public void markItemsUpdated(ArrayList<ItemList> items_list){
        try {
            for (int i = 0; i < items_list.size(); i++) {

                if(items_list.get(i).getLifnr() != null && !items_list.get(i).getLifnr().equalsIgnoreCase("")){
                    ContentValues v = new ContentValues();
                    v.put("UPDATED","X" );

                    String where = "SITECODE=? AND " +
                            "SLOCCODE=? AND " +
                            "FIX_ID=? AND " +
                            "MATNR=? AND " +
                            "LIFNR=?";
                    String[] whereArgs = new String[]{
                            String.valueOf(AppSettings.siteCode),
                            String.valueOf(AppSettings.slocCode),
                            String.valueOf(items_list.get(i).getFixId()),
                            String.valueOf(items_list.get(i).getMatnr()),
                            String.valueOf(items_list.get(i).getLifnr())};

                    context.getContentResolver().update(ProviderContract.Uris.itemNewUri, v, where, whereArgs);
                }else{
                    ContentValues v = new ContentValues();
                    v.put("UPDATED","X" );

                    String where = "SITECODE=? AND " +
                            "SLOCCODE=? AND " +
                            "FIX_ID=? AND " +
                            "MATNR=?";
                    String[] whereArgs = new String[]{
                            String.valueOf(AppSettings.siteCode),
                            String.valueOf(AppSettings.slocCode),
                            String.valueOf(items_list.get(i).getFixId()),
                            String.valueOf(items_list.get(i).getMatnr())};

                    context.getContentResolver().update(ProviderContract.Uris.itemNewUri, v, where, whereArgs);
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sets UPDATEDFLAG to X on all count-time rows of the current event and count type, which
     * makes uploadPendingItems send count times again when no items are pending.
     */
    public void markCountUpdated(){
        try{
            ContentValues v = new ContentValues();
            v.put("UPDATEDFLAG","X" );
            String where = "PIEVNTNO=? AND " +
                    "COUNTTYPE=?";
            String[] whereArgs = new String[]{String.valueOf(AppState.currentEventNo), String.valueOf(AppState.sessionCountType)};

            context.getContentResolver().update(ProviderContract.Uris.ctimeUri, v, where, whereArgs);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the main looper with a delay of 20000 ms, that is 20 seconds, after which
     * startSyncThread runs the sync on its own thread.
     */
    public void scheduleSync() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> startSyncThread(), 20000);
    }


}
