/*
 * Turns JSON replies from the remote service into rows of a local SQLCipher database and into
 * fields of AppState. onResponse picks a parser by AppState.requestType: importData for a full
 * load, importDeltaFetch for incremental changes, or parseControlNumber for a control number
 * lookup. It then notifies one thread waiting on ODataClient.lock. A full load writes one kind of
 * table per reply. A delta deletes rows by material number across four tables, inserts added
 * items, then stores UOM and EAN rows through insertUoms and insertEans. Most failures are printed
 * and recorded in the static hasError flag rather than thrown, and a total count kept behind a
 * content provider is lowered by one on each replaceItems call.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallelia.pi2odata.entitytypes.AuthReturn;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.ChangeUser;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the MessageListener callbacks. All parsing and database work runs inside onResponse,
 * on whatever thread calls it, before the lock is notified.
 */
public class ImportSync implements MessageListener {
    
    /**
     * Replaced with a new helper each time a method opens the database, so it only ever holds the
     * most recently created helper.
     */
    public PiDatabaseHelper dbHelper;
    
    public List<BasicSettings.BasicSetting> basicSettings = new ArrayList<>();
    /**
     * Starts as null and nothing in this class assigns it, so getAuthReturns returns null unless
     * other code sets this public field.
     */
    public List<AuthReturn.AuthReturns> authReturns = null;
    /**
     * Holds the return entries of the latest reply. importData and importDeltaFetch clear it
     * first, then append it to AppState.returnEntries, which is not cleared here and so grows
     * across replies.
     */
    public ArrayList<ReturnEntry> returnMessages = new ArrayList<>();
    /**
     * Static, so one list is shared by every instance of this class.
     */
    public static ArrayList<ChangeUser> changeUsers = new ArrayList<>();
    public Context context;
    /**
     * Working lists reused across calls. importDeltaFetch fills uomList and eanList and hands them
     * to saveUoms and saveEans, and each import clears them first so rows from an earlier reply
     * are not carried over.
     */
    public ArrayList<UomList> uomList = new ArrayList<>();
    public ArrayList<EanList> eanList = new ArrayList<>();
    public ArrayList<ItemList> itemList = new ArrayList<>();
    
    /**
     * Static and shared by all instances. Code in this class only ever sets it to true, on parse,
     * database or callback failures.
     */
    public static boolean hasError = false;
    
    public ImportSync(Context cntxt) {
        super();
        setContext(cntxt);
    }
    
    /**
     * Writes the list through insertEans, then empties it. If the insert throws, the exception is
     * only printed and the list keeps its rows.
     */
    public final void saveEans(ArrayList<EanList> eanList) {
        try {
            insertEans(eanList);
            eanList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes the list through insertUoms, then empties it. On failure the exception is printed and
     * the list is left as it was.
     */
    public final void saveUoms(ArrayList<UomList> uomList) {
        try {
            insertUoms(uomList);
            uomList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the stored total from the content provider. The loop visits every row and keeps the
     * last value, so with several rows the last one returned wins, and an empty cursor gives 0.
     * The column is read as text and parsed, so a non-numeric value throws NumberFormatException
     * out of the method.
     */
    public final int getTotalCount() {
        int totalCount = 0;
        final String pivotColumn = "TOTALCOUNT";
        ContentResolver cr = context.getContentResolver();
        Uri totalCountUri = ProviderContract.Uris.totalCountUri;
        Cursor tmpCursor = cr.query(totalCountUri, null, null, null, null);
        if (tmpCursor.getCount() > 0)
            if (tmpCursor.moveToFirst()) {
                do {
                    totalCount = Integer.parseInt(tmpCursor.getString(tmpCursor.getColumnIndex(pivotColumn)));
                    
                } while (tmpCursor.moveToNext());
            }
        tmpCursor.close();
        return totalCount;
    }
    
    
    public List<AuthReturn.AuthReturns> getAuthReturns() {
        return authReturns;
    }
    
    /**
     * Parses a full import response and stores its rows in the local database.
     */
    public final void importData(String jString) {
        // Clears the working lists and return messages first, so this reply is never mixed with
        // rows from a previous call.
        itemList.clear();
        uomList.clear();
        eanList.clear();
        returnMessages.clear();
        try {
            JSONObject jObj = new JSONObject(jString);
            //unwrap data.d.results
            JSONObject data = jObj.getJSONObject("data");
            JSONObject d = data.getJSONObject("d");
            JSONArray results = d.getJSONArray("results");
            // Each size stays 0 unless some results object carries the matching key. These sizes
            // later decide which table gets written.
            int retRowSize = 0;
            int itemRowSize = 0;
            int uomRowSize = 0;
            int fixRowSize = 0;
            int eanRowSize = 0;
            int exportRowSize = 0;
            JSONArray ret = null;
            JSONArray uomArray = null; //Uom Array
            JSONArray eanArray = null;
            JSONArray itemArray = null;
            JSONArray fixArray = null;
            JSONArray exportArray = null;
            
            // When several results objects carry the same key, a later one replaces the array and
            // size taken from an earlier one, so only the last occurrence is imported.
            for (int i = 0; i < results.length(); i++) {
                JSONObject object = results.getJSONObject(i);
                try {
                    // A missing TotalCount throws JSONException, which is only printed. A zero
                    // value leaves AppState.totalCount untouched, so the last nonzero count seen
                    // wins.
                    if (object.getInt("TotalCount") != 0)
                        AppState.totalCount = object.getInt("TotalCount");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (object.has("FPImportToEAN")) {
                    eanArray = object.getJSONObject("FPImportToEAN").getJSONArray("results");
                    eanRowSize = eanArray.length();
                }
                if (object.has("FPImportToItems")) {
                    itemArray = object.getJSONObject("FPImportToItems").getJSONArray("results");
                    itemRowSize = itemArray.length();
                }
                if (object.has("FPImportToUOM")) {
                    uomArray = object.getJSONObject("FPImportToUOM").getJSONArray("results");
                    uomRowSize = uomArray.length();
                }
                if (object.has("FPImportToFixtures")) {
                    fixArray = object.getJSONObject("FPImportToFixtures").getJSONArray("results");
                    fixRowSize = fixArray.length();
                }
                if (object.has("FPImportToExport")) {
                    exportArray = object.getJSONObject("FPImportToExport").getJSONArray("results");
                    exportRowSize = exportArray.length();
                }
                if (object.has("FPImportToReturn")) {
                    ret = object.getJSONObject("FPImportToReturn").getJSONArray("results");
                    retRowSize = ret.length();
                }
            }
            
            // Return entries are handled before the table write and independently of it. A row
            // missing any of the seven fields throws to the outer catch. That catch sets hasError
            // and skips every table write, and entries parsed before the bad row never reach
            // AppState.
            if (retRowSize > 0) {
                for (int i = 0; i < retRowSize; i++) {
                    JSONObject object = ret.getJSONObject(i);
                    ReturnEntry returnEntry = new ReturnEntry();
                    returnEntry.setType(object.getString("Type"));
                    returnEntry.setId(object.getString("Id"));
                    returnEntry.setNumber(object.getString("Number"));
                    returnEntry.setIblnr(object.getString("Iblnr"));
                    returnEntry.setGjahr(object.getString("Gjahr"));
                    returnEntry.setLinno(object.getString("Linno"));
                    returnEntry.setErrmsg(object.getString("Errmsg"));
    
                    returnMessages.add(returnEntry);
                }
                
                if (returnMessages.size() > 0)
                    AppState.returnEntries.addAll(returnMessages);
            }
            
            // Only one table is written per reply. The else-if chain checks items, then UOM, EAN,
            // fixtures and exports in that order, so a reply carrying both item and UOM rows
            // stores only the items.
            if (itemRowSize > 0) {
                
                // Assigned rather than added to, so it counts this reply's item rows, including
                // any that fail to insert below.
                AppState.processedCount = itemRowSize;
                
                dbHelper = new PiDatabaseHelper(context);
                // Opens the SQLCipher database for writing. All inserts below share one
                // transaction, so the batch is committed together at the end.
                SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
                database.beginTransaction();
                String query = "insert into table_item(IBLNR," +
                        "EVENTNO," +
                        "GJAHR," +
                        "ZEILI," +
                        "SRNO," +
                        "COUNT_TYPE," +
                        "SITECODE," +
                        "SLOCCODE," +
                        "MATNR," +
                        "MAKTX," +
                        "BATCH_FG," +
                        "CHARG," +
                        "FIX_ID," +
                        "MENGE," +
                        "MEINS," +
                        "ERFMG," +
                        "ERFME," +
                        "XNULL," +
                        "BSTAR," +
                        "SOBKZ," +
                        "LIFNR," +
                        "REF_IBLNR," +
                        "REF_ZEILI," +
                        "WSTI_ENTERDATE," +
                        "WSTI_ENTERTIME," +
                        "DATA_ACTION," +
                        "DEFAULT_1," +
                        "DEFAULT_2," +
                        "DEFAULT_3," +
                        "UPDATED," +
                        "MANUALLY_ADDED) " +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // Compiled once and reused for every row, with all 31 parameters bound again on
                // each pass.
                SQLiteStatement stmt = database.compileStatement(query);
                for (int i = 0; i < itemRowSize; i++) {
                    JSONObject object = itemArray.getJSONObject(i);
                    // Each row has its own try. A row with a missing field or a failed insert is
                    // printed and skipped, and the other rows are still committed.
                    try {
                        
                        stmt.bindString(1, object.getString("Iblnr"));
                        stmt.bindString(2, object.getString("EventNo"));
                        stmt.bindString(3, object.getString("Gjahr"));
                        stmt.bindString(4, object.getString("Zeili"));
                        // Columns with no source field in this reply get empty strings, not NULL:
                        // SRNO, BATCH_FG, CHARG, FIX_ID, BSTAR, SOBKZ, both WSTI columns,
                        // DEFAULT_2, DEFAULT_3, UPDATED and MANUALLY_ADDED.
                        stmt.bindString(5, "");
                        stmt.bindString(6, object.getString("CountType"));
                        stmt.bindString(7, object.getString("Sitecode"));
                        stmt.bindString(8, object.getString("Sloccode"));
                        // Strips leading zeros but keeps a lone zero, because the lookahead
                        // forbids the match from reaching the end. So "000123" becomes "123" and
                        // "000" becomes "0". Every MATNR written in this class goes through the
                        // same rule, which lets the delete keys in replaceItems match stored
                        // values.
                        stmt.bindString(9, object.getString("Matnr").replaceFirst("^0+(?!$)", ""));
                        stmt.bindString(10, object.getString("Maktx"));
                        stmt.bindString(11, "");
                        stmt.bindString(12, "");
                        stmt.bindString(13, "");
                        stmt.bindString(14, object.getString("Menge"));
                        stmt.bindString(15, object.getString("Meins"));
                        stmt.bindString(16, object.getString("Erfmg"));
                        stmt.bindString(17, object.getString("Erfme"));
                        stmt.bindString(18, object.getString("Xnull"));
                        stmt.bindString(19, "");
                        stmt.bindString(20, "");
                        stmt.bindString(21, object.getString("Lifnr"));
                        stmt.bindString(22, object.getString("RefIblnr"));
                        stmt.bindString(23, object.getString("RefZeili"));
                        stmt.bindString(24, "");
                        stmt.bindString(25, "");
                        stmt.bindString(26, object.getString("DataAction"));
                        stmt.bindString(27, object.getString("Default1"));
                        stmt.bindString(28, "");
                        stmt.bindString(29, "");
                        stmt.bindString(30, "");
                        stmt.bindString(31, "");
                        stmt.execute();
                        stmt.clearBindings();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                // Committed even when the per-row catch skipped some rows.
                database.setTransactionSuccessful();
                database.endTransaction();
                database.close();
                itemList.clear();
            } else if (uomRowSize > 0) {
                
                dbHelper = new PiDatabaseHelper(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
                database.beginTransaction();
                try {
                    String query = "insert into table_uom(MATNR,MEINH,MSEHL,UMREZ,UMREN,BUOM,MSEH3,ISOCODE) " +
                            "values (?,?,?,?,?,?,?,?)";
                    SQLiteStatement stmt = database.compileStatement(query);
                    // Unlike the item loop, these rows are not guarded one by one. A single missing
                    // field throws out of the loop to the outer catch, and the transaction is ended
                    // without success, so none of the response's rows are kept.
                    for (int i = 0; i < uomRowSize; i++) {
                        JSONObject object = uomArray.getJSONObject(i);
                        stmt.bindString(1, object.getString("Matnr").replaceFirst("^0+(?!$)", ""));
                        stmt.bindString(2, object.getString("Meinh"));
                        stmt.bindString(3, object.getString("Msehl"));
                        stmt.bindString(4, object.getString("Umrez"));
                        stmt.bindString(5, object.getString("Umren"));
                        stmt.bindString(6, object.getString("Buom"));
                        stmt.bindString(7, object.getString("Mseh3"));
                        stmt.bindString(8, object.getString("Isocode"));
                        stmt.execute();
                        stmt.clearBindings();
                    }
    
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    database.close();
                }
                uomList.clear();
            } else if (eanRowSize > 0) {
                // Follows the same all-or-nothing pattern as the UOM block. A row missing Matnr,
                // Meinh or Ean11 throws, and the finally ends the transaction without marking it
                // successful, so none of the rows are kept. The outer catch then sets hasError.
                dbHelper = new PiDatabaseHelper(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
                database.beginTransaction();
                try {
                    String query = "insert into table_ean(MATNR,MEINH,EAN11) " +
                            "values (?,?,?)";
                    SQLiteStatement stmt = database.compileStatement(query);
                    for (int i = 0; i < eanRowSize; i++) {
                        JSONObject object = eanArray.getJSONObject(i);
                        stmt.bindString(1, object.getString("Matnr").replaceFirst("^0+(?!$)", ""));
                        stmt.bindString(2, object.getString("Meinh"));
                        stmt.bindString(3, object.getString("Ean11"));
                        stmt.execute();
                        stmt.clearBindings();
                    }
    
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    database.close();
                }
                eanList.clear();
            } else if (fixRowSize > 0) {
                // Fixture rows follow the same all-or-nothing pattern. FixId loses its leading
                // zeros, and the response's BalcntFg fills the BALCNFG column.
                dbHelper = new PiDatabaseHelper(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
                database.beginTransaction();
                try {
                    String query = "insert into table_fixture(PIEVNTNO,FIXID,SERNO," +
                            "COUNTTYPE,PIUSER,RECOUNTFG,BALCNFG,DEFAULT1,DEFAULT2," +
                            "DEFAULT3) " +
                            "values (?,?,?,?,?,?,?,?,?,?)";
                    SQLiteStatement stmt = database.compileStatement(query);
                    for (int i = 0; i < fixRowSize; i++) {
                        JSONObject object = fixArray.getJSONObject(i);
                        stmt.bindString(1, object.getString("Pievntno"));
                        stmt.bindString(2, object.getString("FixId").replaceFirst("^0+(?!$)", ""));
                        stmt.bindString(3, object.getString("Srno"));
                        stmt.bindString(4, object.getString("CountType"));
                        stmt.bindString(5, object.getString("Piuser"));
                        stmt.bindString(6, object.getString("RecountFg"));
                        stmt.bindString(7, object.getString("BalcntFg"));
                        stmt.bindString(8, object.getString("Default1"));
                        stmt.bindString(9, object.getString("Default2"));
                        stmt.bindString(10, object.getString("Default3"));
    
                        stmt.execute();
                        stmt.clearBindings();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    database.close();
                }
            } else if (exportRowSize > 0) {
                // Export rows follow the same pattern. Here the zero stripping is applied to
                // AddnewFg, which is written to ADD_NEWFG.
                dbHelper = new PiDatabaseHelper(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
                database.beginTransaction();
                try {
                    String query = "insert into table_export(CTRL_NO,ADD_NEWFG,SITECODE," +
                            "SLOCCODE) " +
                            "values (?,?,?,?)";
                    SQLiteStatement stmt = database.compileStatement(query);
                    for (int i = 0; i < exportRowSize; i++) {
                        JSONObject object = exportArray.getJSONObject(i);
                        stmt.bindString(1, object.getString("Ctrlno"));
                        stmt.bindString(2, object.getString("AddnewFg").replaceFirst("^0+(?!$)", ""));
                        stmt.bindString(3, object.getString("Sitecode"));
                        stmt.bindString(4, object.getString("Sloccode"));
                        stmt.execute();
                        stmt.clearBindings();
                    }
    
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    database.close();
                }
            }
            
            
        } catch (Exception e) {
            // Catches any parse or database failure outside the per-row item catch. It is printed
            // and flagged, and anything committed before the failure stays in the database.
            e.printStackTrace();
            hasError = true;
        }
        
    }
    
    /**
     * Inserts the given EAN objects in one transaction, with the same MATNR zero stripping as the
     * JSON path. Nothing is caught here. A null MATNR or a database error leaves the method before
     * the commit and goes to the caller, which in saveEans only prints it.
     */
    public final void insertEans(ArrayList<EanList> eanList) {
        dbHelper = new PiDatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
        database.beginTransaction();
        String query = "insert into table_ean(MATNR,MEINH,EAN11) " +
                "values (?,?,?)";
        SQLiteStatement stmt = database.compileStatement(query);
        for (EanList eanItem : eanList) {
            stmt.bindString(1, eanItem.getMATNR().replaceFirst("^0+(?!$)", ""));
            stmt.bindString(2, eanItem.getMEINH());
            stmt.bindString(3, eanItem.getEAN11());
            stmt.execute();
            stmt.clearBindings();
        }
        
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        // Clears the instance list even when a different list was passed in. When called from
        // saveEans with this.eanList, both names refer to the same list.
        this.eanList.clear();
        
        
    }
    
    /**
     * Wraps the single value in a one-element array because bulkInsert takes an array. A failure
     * inside the provider is printed and not rethrown.
     */
    public final void saveTotalCount(int totalCount) {
        ArrayList<ContentValues> cvArray = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("TOTALCOUNT", totalCount);
        cvArray.add(values);
        ContentValues[] cvValsArray = new ContentValues[cvArray.size()];
        cvArray.toArray(cvValsArray);
        try {
            context.getContentResolver().bulkInsert(
                    ProviderContract.Uris.totalCountUri,
                    cvValsArray
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cvArray.clear();
        
    }
    
    /**
     * Applies a delta in two steps. First it deletes every row with the given material numbers
     * from the item, new item, UOM and EAN tables. Then it inserts the added items in one
     * transaction. Either list may be empty and its step is then skipped, but the stored count is
     * lowered in every case.
     */
    public final void replaceItems(ArrayList<String> deleteKeys, ArrayList<ItemList> addableItems) {
        if (deleteKeys.size() > 0) {
        
            int n = deleteKeys.size();
            // processedCount grows by the number of deleted keys as well as, further down, by the
            // number of added items.
            AppState.processedCount += n;
            ArrayList<String> newUids = new ArrayList<>();
            dbHelper = new PiDatabaseHelper(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
            
            Log.i("in the delete ", "true" + n);
            // delete in batches so the number of bound parameters stays small
            int sqlLimit = 75;
            // With more than 75 keys, the loop sends full batches of 75 and then the remainder.
            // Trace for n = 160: keys 0..74 go first, leaving min 75 and max 150. Keys 75..149
            // follow, leaving min 150 and max 225. Since 225 >= 160, the tail 150..159 is sent and
            // the loop ends. For n = 150 the tail is 75..149.
            if (sqlLimit < n) {
                int min = 0;
                int max = sqlLimit;
                
                while (max < n) {
                    newUids.clear();
                    
                    for (int i = min; i < max; i++)
                        newUids.add(deleteKeys.get(i));
                    
                    String[] uidArray = newUids.toArray(new String[newUids.size()]);
                    // These deletes run without a transaction, so each one is committed on its
                    // own. A failure skips the remaining tables of that batch only, and later
                    // batches still run.
                    try {
                        // The placeholder list starts as length-1 NUL characters. Each one becomes
                        // "?," and one more "?" closes the list, so three keys give "?,?,?" and
                        // the count matches the bound array. The CAST lets numbers stored in MATNR
                        // compare as text with the string keys.
                        database.delete("table_item", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                        database.delete("table_item_new", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                        database.delete("table_uom", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                        database.delete("table_ean", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    min += sqlLimit;
                    max += sqlLimit;
                    
                    // The tail is sent right after max reaches n. Since min is the previous max,
                    // which was below n, the tail always holds at least one key.
                    if (max >= n) {
                        newUids.clear();
                        for (int i = min; i < n; i++)
                            newUids.add(deleteKeys.get(i));
                        
                        String[] lastUidArray = newUids.toArray(new String[newUids.size()]);
                        try {
                            database.delete("table_item", "CAST(MATNR AS TEXT) IN (" + new String(new char[lastUidArray.length - 1]).replace("\0", "?,") + "?)", lastUidArray);
                            database.delete("table_item_new", "CAST(MATNR AS TEXT) IN (" + new String(new char[lastUidArray.length - 1]).replace("\0", "?,") + "?)", lastUidArray);
                            database.delete("table_uom", "CAST(MATNR AS TEXT) IN (" + new String(new char[lastUidArray.length - 1]).replace("\0", "?,") + "?)", lastUidArray);
                            database.delete("table_ean", "CAST(MATNR AS TEXT) IN (" + new String(new char[lastUidArray.length - 1]).replace("\0", "?,") + "?)", lastUidArray);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                
                // Covers the case of 75 or fewer keys in a single call. The outer check guarantees
                // n is at least 1, so the placeholder string is never empty.
                String[] uidArray = deleteKeys.toArray(new String[deleteKeys.size()]);
                try {
                    database.delete("table_item", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                    database.delete("table_item_new", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                    database.delete("table_uom", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                    database.delete("table_ean", "CAST(MATNR AS TEXT) IN (" + new String(new char[uidArray.length - 1]).replace("\0", "?,") + "?)", uidArray);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (addableItems.size() > 0) {
            int m = addableItems.size();
            // Counted before inserting, so rows that fail below still add to processedCount.
            AppState.processedCount += m;
            dbHelper = new PiDatabaseHelper(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
            
            // Unlike the deletes, all inserts share one transaction and are committed together.
            database.beginTransaction();
            
            String query = "insert into table_item(IBLNR,EVENTNO,GJAHR,ZEILI,SRNO,COUNT_TYPE,SITECODE,SLOCCODE,MATNR," +
                    "MAKTX,BATCH_FG,CHARG,FIX_ID," +
                    "MENGE,MEINS,ERFMG,ERFME,XNULL,BSTAR,SOBKZ,LIFNR,REF_IBLNR,REF_ZEILI,WSTI_ENTERDATE," +
                    "WSTI_ENTERTIME,DATA_ACTION,DEFAULT_1,DEFAULT_2,DEFAULT_3,UPDATED,MANUALLY_ADDED) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement stmt = database.compileStatement(query);
            
            for (int i = 0; i < m; i++) {
                
                // Per-row try, as in importData. A row whose insert or bind throws is printed and
                // skipped, and the rest still commit.
                try {
                    ItemList item = addableItems.get(i);
                    stmt.bindString(1, item.getIblnr());
                    stmt.bindString(2, item.getEventNo());
                    stmt.bindString(3, item.getGjahr());
                    stmt.bindString(4, item.getZeili());
                    // Fields such as Srno, BatchFg, Charg and FixId, which importDeltaFetch stored
                    // in the item, are not bound here. Those columns get empty strings, as in
                    // importData.
                    stmt.bindString(5, "");
                    stmt.bindString(6, item.getCountType());
                    stmt.bindString(7, item.getSitecode());
                    stmt.bindString(8, item.getSloccode());
                    stmt.bindString(9, item.getMatnr().replaceFirst("^0+(?!$)", ""));
                    stmt.bindString(10, item.getMaktx());
                    stmt.bindString(11, "");
                    stmt.bindString(12, "");
                    stmt.bindString(13, "");
                    stmt.bindString(14, item.getMenge());
                    stmt.bindString(15, item.getMeins());
                    // Appending "" turns the numeric Erfmg back into text. The stored form is
                    // therefore Java's number formatting, not the response's original string.
                    stmt.bindString(16, item.getErfmg() + "");
                    stmt.bindString(17, item.getErfme());
                    stmt.bindString(18, item.getXnull());
                    stmt.bindString(19, "");
                    stmt.bindString(20, "");
                    stmt.bindString(21, item.getLifnr());
                    stmt.bindString(22, item.getRefIblnr());
                    stmt.bindString(23, item.getRefZeili());
                    stmt.bindString(24, "");
                    stmt.bindString(25, "");
                    stmt.bindString(26, item.getDataAction());
                    stmt.bindString(27, item.getDefault1());
                    stmt.bindString(28, "");
                    stmt.bindString(29, "");
                    stmt.bindString(30, "");
                    stmt.bindString(31, "");
                    
                    stmt.execute();
                    stmt.clearBindings();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
            itemList.clear();
        }
        // Runs at the end of every call, even when both lists were empty. The stored total is
        // read, lowered by one and written back, so a stored 10 becomes 9.
        saveTotalCount(getTotalCount() - 1);
    }
    
    /**
     * Inserts the given UOM objects in one transaction and strips leading zeros from MATNR.
     * Nothing is caught here, so a null MATNR or a database error goes to the caller before the
     * commit.
     */
    public final void insertUoms(ArrayList<UomList> uomList) {
        dbHelper = new PiDatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase("PI1");
        database.beginTransaction();
        String query = "insert into table_uom(MATNR,MEINH,MSEHL,UMREZ,UMREN,BUOM,MSEH3,ISOCODE) " +
                "values (?,?,?,?,?,?,?,?)";
        SQLiteStatement stmt = database.compileStatement(query);
        
        for (UomList uom : uomList) {
            stmt.bindString(1, uom.getMATNR().replaceFirst("^0+(?!$)", ""));
            stmt.bindString(2, uom.getMEINH());
            stmt.bindString(3, uom.getMSEHL());
            stmt.bindString(4, uom.getUMREZ());
            stmt.bindString(5, uom.getUMREN());
            stmt.bindString(6, uom.getBUOM());
            stmt.bindString(7, uom.getMSEH3());
            stmt.bindString(8, uom.getISOCODE());
            stmt.execute();
            stmt.clearBindings();
        }
        
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        // Clears the instance list, which is the same list as the parameter when called from
        // saveUoms.
        this.uomList.clear();
    }
    
    /**
     * Parses an incremental reply. Unlike importData, it applies all three parts in order: items
     * first, as deletes or adds through replaceItems, then UOM and EAN rows, collected into the
     * instance lists and written by saveUoms and saveEans. Only the EAN, item, UOM and return
     * arrays are read.
     */
    public final void importDeltaFetch(String jString) {
        itemList.clear();
        uomList.clear();
        eanList.clear();
        returnMessages.clear();
        
        try {
            JSONObject jObj = new JSONObject(jString);
            //unwrap data.d.results
            JSONObject data = jObj.getJSONObject("data");
            JSONObject d = data.getJSONObject("d");
            JSONArray results = d.getJSONArray("results");
            int retRowSize = 0;
            int itemRowSize = 0;
            int uomRowSize = 0;
            int eanRowSize = 0;
            JSONArray ret = null;
            JSONArray uomArray = null; //Uom Array
            JSONArray eanArray = null;
            JSONArray itemArray = null;
            
            // Same scan as importData: the last results object carrying a key supplies its array
            // and size.
            for (int i = 0; i < results.length(); i++) {
                JSONObject object = results.getJSONObject(i);
                
                try {
                    if (object.getInt("TotalCount") != 0)
                        AppState.totalCount = object.getInt("TotalCount");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                if (object.has("FPImportToEAN")) {
                    eanArray = object.getJSONObject("FPImportToEAN").getJSONArray("results");
                    eanRowSize = eanArray.length();
                }
                if (object.has("FPImportToItems")) {
                    itemArray = object.getJSONObject("FPImportToItems").getJSONArray("results");
                    itemRowSize = itemArray.length();
                }
                if (object.has("FPImportToUOM")) {
                    uomArray = object.getJSONObject("FPImportToUOM").getJSONArray("results");
                    uomRowSize = uomArray.length();
                }
                
                if (object.has("FPImportToReturn")) {
                    ret = object.getJSONObject("FPImportToReturn").getJSONArray("results");
                    retRowSize = ret.length();
                }
            }
            
            // A return row missing a field throws to the outer catch, which skips the item, UOM
            // and EAN parts alike.
            if (retRowSize > 0) {
                for (int i = 0; i < retRowSize; i++) {
                    JSONObject object = ret.getJSONObject(i);
                    ReturnEntry returnEntry = new ReturnEntry();
                    returnEntry.setType(object.getString("Type"));
                    returnEntry.setId(object.getString("Id"));
                    returnEntry.setNumber(object.getString("Number"));
                    returnEntry.setIblnr(object.getString("Iblnr"));
                    returnEntry.setGjahr(object.getString("Gjahr"));
                    returnEntry.setLinno(object.getString("Linno"));
                    returnEntry.setErrmsg(object.getString("Errmsg"));
                    
                    returnMessages.add(returnEntry);
                }
                if (returnMessages.size() > 0)
                    AppState.returnEntries.addAll(returnMessages);
            }
            if (itemRowSize > 0) {
                ArrayList<String> deleteKeys = new ArrayList<>();
                ArrayList<ItemList> addableItems = new ArrayList<>();
                
                ItemList item;
                // Each row is parsed in full before it is sorted. A row missing any of the 29
                // fields, or whose Erfmg is not a number, is printed and left out of both lists.
                for (int i = 0; i < itemRowSize; i++) {
                    JSONObject object = itemArray.getJSONObject(i);
                    try {
                        item = new ItemList();
                        item.setIblnr(object.getString("Iblnr"));
                        item.setGjahr(object.getString("Gjahr"));
                        item.setEventNo(object.getString("EventNo"));
                        item.setZeili(object.getString("Zeili"));
                        item.setSrno(object.getString("Srno"));
                        item.setCountType(object.getString("CountType"));
                        item.setSitecode(object.getString("Sitecode"));
                        item.setSloccode(object.getString("Sloccode"));
                        // Stripped at parse time, so the delete keys are in the same form the
                        // insert paths store and the IN match finds them.
                        item.setMatnr(object.getString("Matnr").replaceFirst("^0+(?!$)", ""));
                        item.setMaktx(object.getString("Maktx"));
                        item.setBatchFg(object.getString("BatchFg"));
                        item.setCharg(object.getString("Charg"));
                        item.setLifnr(object.getString("Lifnr"));
                        item.setFixId(object.getString("FixId").replaceFirst("^0+(?!$)", ""));
                        item.setMenge(object.getString("Menge"));
                        item.setMeins(object.getString("Meins"));
                        item.setErfmg(Double.parseDouble(object.getString("Erfmg")));
                        item.setErfme(object.getString("Erfme"));
                        item.setXnull(object.getString("Xnull"));
                        item.setSobkz(object.getString("Sobkz"));
                        item.setRefIblnr(object.getString("RefIblnr"));
                        item.setRefZeili(object.getString("RefZeili"));
                        item.setWstiEnterdate(object.getString("WstiEnterdate"));
                        item.setWstiEntertime(object.getString("WstiEntertime"));
                        item.setBstar(object.getString("Bstar"));
                        item.setDataAction(object.getString("DataAction"));
                        item.setDefault1(object.getString("Default1"));
                        item.setDefault2(object.getString("Default2"));
                        item.setDefault3(object.getString("Default3"));
    
                        // DataAction is compared without regard to case. DEL queues only the
                        // Matnr, which deletes every row with that material in the four tables.
                        // ADD queues the whole item, and any other value drops the row.
                        if (item.getDataAction().equalsIgnoreCase("DEL")) {
                            try {
                                deleteKeys.add(item.getMatnr());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (item.getDataAction().equalsIgnoreCase("ADD")) {
                            try {
                                addableItems.add(item);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                // Called once per reply with both lists. Deletes run before adds, so a material
                // listed under both DEL and ADD ends up present with the added row.
                replaceItems(deleteKeys, addableItems);
            }
            // UOM rows are not guarded one by one. A missing field throws to the outer catch,
            // which skips the save and the whole EAN part. Matnr is kept as sent here and stripped
            // later in insertUoms.
            if (uomRowSize > 0) {
                UomList uom;
                for (int i = 0; i < uomRowSize; i++) {
                    JSONObject object = uomArray.getJSONObject(i);
                    uom = new UomList();
                    uom.setMATNR(object.getString("Matnr"));
                    uom.setMEINH(object.getString("Meinh"));
                    uom.setMSEHL(object.getString("Msehl"));
                    uom.setUMREZ(object.getString("Umrez"));
                    uom.setUMREN(object.getString("Umren"));
                    uom.setBUOM(object.getString("Buom"));
                    uom.setMSEH3(object.getString("Mseh3"));
                    uom.setISOCODE(object.getString("Isocode"));
                    uomList.add(uom);
                }
                if (uomList.size() > 0)
                    saveUoms(uomList);
            }
            
            // EAN rows follow the same pattern. Any missing field aborts the part, and insertEans
            // strips Matnr when writing.
            if (eanRowSize > 0) {
                EanList ean;
                for (int i = 0; i < eanRowSize; i++) {
                    JSONObject object = eanArray.getJSONObject(i);
                    ean = new EanList();
                    ean.setMATNR(object.getString("Matnr"));
                    ean.setEAN11(object.getString("Ean11"));
                    ean.setMEINH(object.getString("Meinh"));
                    eanList.add(ean);
                }
                if (eanList.size() > 0)
                    saveEans(eanList);
            }
            
        } catch (Exception e) {
            // Item changes already committed by replaceItems stay in place when a later part fails
            // here.
            e.printStackTrace();
            hasError = true;
        }
        
    }
    
    /**
     * A null response returns without setting responseReceived or notifying the lock.
     */
    @Override
    public void onResponse(String response) {
        if (response != null) {
            try {
                // AppState.requestType chooses the parser. A null value throws
                // NullPointerException into the catch below, which flags the error and still
                // notifies. An unrecognized type runs no parser and leaves responseReceived unset,
                // yet the lock is still notified.
                if (AppState.requestType.equalsIgnoreCase("data")) {
                    // The parsers catch their own failures and only set hasError, so
                    // responseReceived is set here even when the import failed.
                    importData(response);
                    AppState.responseReceived = true;
                } else if (AppState.requestType.equalsIgnoreCase("DeltaFetch")) {
                    importDeltaFetch(response);
                    // Clears the working lists again. saveUoms or saveEans leave them filled when
                    // their insert throws.
                    itemList.clear();
                    uomList.clear();
                    eanList.clear();
                    AppState.responseReceived = true;
                } else if (AppState.requestType.equalsIgnoreCase("ControlNumber")) {
                    parseControlNumber(response);
                    AppState.responseReceived = true;
                }
                // Wakes one thread waiting on ODataClient.lock. By now responseReceived has been
                // set for every known import type.
                synchronized (ODataClient.lock) {
                    ODataClient.lock.notify();
                }
            } catch (Exception ex) {
                // Reached only for failures the parsers do not catch themselves. This path leaves
                // responseReceived unset.
                ex.printStackTrace();
                hasError = true;
                synchronized (ODataClient.lock) {
                    ODataClient.lock.notify();
                }
            }
        }
    }
    
    /**
     * responseReceived is set even on error so the waiting side treats the request as finished.
     * hasError is what tells the two outcomes apart.
     */
    @Override
    public void onError(String message, String code) {
        hasError = true;
        AppState.responseReceived = true;
        synchronized (ODataClient.lock) {
            ODataClient.lock.notify();
        }
    }
    
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * Reads a control number reply, which has d at the root rather than under data as the import
     * replies do. Only the first export row is used: its Ctrlno becomes AppState.controlNumber,
     * and its Export1 without leading zeros becomes exportNumber, so "000450" is stored as "450".
     */
    public final void parseControlNumber(String jsonString) {
        
        try {
            // Cleared first so a message from an earlier lookup does not survive a successful one.
            AppState.errorMessage = "";
            JSONObject jsonRootObject = new JSONObject(jsonString);
            JSONObject JObj = jsonRootObject.getJSONObject("d");
            JSONArray JArr = JObj.getJSONObject("FPImportToExport").getJSONArray("results");
            
            int exportCount = JArr.length();
            
            if (exportCount > 0) {
                JSONObject obj = JArr.getJSONObject(0);
                AppState.controlNumber = obj.getString("Ctrlno");
                AppState.exportNumber = obj.getString("Export1").replaceFirst("^0+(?!$)", "");
            } else {
                AppState.controlNumber = "";
                AppState.exportNumber = "";
            }
            
            // A missing or empty control number counts as failure, and the first return row's
            // Errmsg becomes errorMessage. If that return array is absent or empty, the lookup
            // throws and the catch sets hasError, leaving errorMessage empty.
            if (AppState.controlNumber == null || AppState.controlNumber.equalsIgnoreCase("")) {
                //No control number available
                JArr = JObj.getJSONObject("FPImportToReturn").getJSONArray("results");
                JSONObject obj = JArr.getJSONObject(0);
                AppState.errorMessage = obj.getString("Errmsg");
                hasError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
        }
    }
}
