package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import java.sql.Time;
import java.util.ArrayList;

import javax.crypto.Cipher;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ProviderContract;

/**
 * Activity for entering counts against an LBS. The static fixId and busy3 are shared by every
 * instance and outlive a recreated activity in the same process, so an LBS opened here stays open
 * across screens.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MessageListener {

    public static boolean busy3;
    // Empty means no LBS is open. Article scans check for this before searching items.
    public static String fixId = "";
    public TextView countLabel;
    public EditText scanInput;
    public TextView countText;
    public boolean busy;
    public Spinner countTypeSpinner;
    public Dialog balCountDialog;
    public boolean isProcessing;
    public String deviceId;
    public ImageView imageView;
    public String errorText;
    public boolean vendorMissing;
    public ItemList_New matchedItem;
    public boolean addItemFlag;
    public String[] extras;
    public String productExtra;
    public ArrayList<ItemList_New> itemList2;
    public EditText countInput;
    public Cipher ecbCipher;
    public Cipher encryptCipher;
    public Cipher decryptCipher;
    public EditText balCountInput;
    public final int maxAttempts;
    public final String configKey;
    public ArrayList<String> itemCodes;
    public String countDate;
    public String enterDate;
    public String enterTime;
    public String eventNo;
    public String countType;
    public ArrayList<FixtureList> fixtures;
    public String currentLbsCode;
    public String matnr;
    public ItemList_New currentItem;
    public Cursor cursor;
    public ArrayList<String> errorMessages;
    public ArrayList<ItemList> items;
    public boolean fixtureReady;
    public int selectedIndex;
    public InputFilter inputFilter;
    public InputFilter countFilter;
    public boolean isSaving;
    public boolean addConfirmed;
    public String countDate2;

    // Resolves one scan off the main thread. A code starting with 'L' or 'l' is handled as an LBS
    // barcode that opens or closes a location. Any other code is looked up as an article in the
    // open LBS.
    public class ScanLbsTask extends AsyncTask<Void, String, Void> {
        public String scannedCode = "";
        public boolean aborted = false;
        public boolean invalidCode = false;
        public ProgressDialog progressDialog;

        @Override
        public Void doInBackground(Void... params) {
            publishProgress("Please wait, Searching...");
            // AsyncTask reuses pooled threads, so this thread may already have a Looper from an
            // earlier run. Calling prepare twice on one thread throws, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Scans of two or fewer non-blank characters skip the search and go to the else branch
            // below. For example "ab " trims to "ab". This check also ensures charAt(0) below has
            // a character to read.
            if (scannedCode.trim().length() > 2) {
                setLbsSearching(true);
                setEanCode(scanInput.getText().toString());
                setManualAddPending(false);
                // The prefix test below reads scannedCode, but the barcode parsing and lookups
                // read this upper-cased, trimmed copy of the input field.
                setEanCode(getEanCode().toUpperCase().trim());
                // Seeds the resolved material number with the scan itself. If no EAN match is
                // found below, the query uses the scanned code as typed.
                setResolvedMatnr(getEanCode());
                // Clears results left over from the previous scan before this one is resolved.
                itemCodes.clear();
                AppState.searchResults.clear();
                AppState.searchEans.clear();
                setArticleMatched(false);
                getMatchedCodes().clear();
                setItemListCache(getDisplayItems());
                try {
                    if (isItemMode()) {
                        // Item mode: anything not starting with an L prefix is treated as an
                        // article code.
                        if (scannedCode.charAt(0) != 'L'
                                && scannedCode.charAt(0) != 'l') {
                            // No LBS is open, so an article cannot be placed and the user is only
                            // told so.
                            if (fixId.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showSearchArticleMessage();
                                    }
                                });
                            } else {
                                getAddItemView().setClickable(true);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showLbsNotAssignedAlert();
                                    }
                                });
                                String whereClause = "MATNR=? AND FIX_ID=? AND COUNT_TYPE=?";
                                // Material numbers are matched with leading zeros removed but at
                                // least one digit kept. For example "000000000012345" becomes
                                // "12345", and "000" becomes "0".
                                String[] whereArgs = {scannedCode.replaceFirst("^0+(?!$)", ""), fixId, countType};
                                Cursor cursor = getContentResolver()
                                        .query(ProviderContract.Uris.ITEM_LIST, null, whereClause, whereArgs, null);
                                try {
                                    // An empty result makes get(0) throw, which is caught and
                                    // leaves matchedItem null.
                                    matchedItem = parseItems(cursor).get(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    matchedItem = null;
                                }
                                if (matchedItem == null) {
                                    // Resolve the material number through its EAN and search again
                                    String ean = getEanFromCode(scannedCode);
                                    // First EAN entry whose EAN11 equals the derived EAN wins.
                                    // With no match, the resolved number stays as set at the start
                                    // of the scan.
                                    for (int i = 0; i < AppState.eanList.size(); i++) {
                                        if (AppState.eanList.get(i).getEAN11().equals(ean)) {
                                            setResolvedMatnr(AppState.eanList.get(i).getMATNR());
                                            break;
                                        }
                                    }
                                    String whereClause2 = "MATNR=? AND FIX_ID=? AND COUNT_TYPE=?";
                                    String[] whereArgs2 = {getResolvedMatnr().replaceFirst("^0+(?!$)", ""),
                                            fixId, countType};
                                    Cursor cursor2 = getContentResolver()
                                            .query(ProviderContract.Uris.ITEM_LIST, null, whereClause2, whereArgs2, null);
                                    try {
                                        matchedItem = parseItems(cursor2).get(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        matchedItem = null;
                                    }
                                }
                                if (matchedItem == null) {
                                    // With both material and EAN master lists empty there is
                                    // nothing to look up, so the item is loaded directly.
                                    if (AppState.materialList.size() == 0 && AppState.eanList.size() == 0) {
                                        loadItem();
                                        if (matchedItem != null && matchedItem.getDefault1() != null) {
                                            fillDefaultCount(scannedCode, matchedItem);
                                        }
                                    } else {
                                        // Reset for each lookup so an earlier scan's
                                        // missing-vendor state does not carry over.
                                        vendorMissing = false;
                                        lookupItem();
                                        if (!isArticleMatched()) {
                                            loadItem();
                                            setLbsSearching(false);
                                            if (matchedItem != null && matchedItem.getDefault1() != null) {
                                                fillDefaultCount(scannedCode, matchedItem);
                                            }
                                            setLbsSearching(true);
                                        } else if (!matchedItem.getLifnr().equalsIgnoreCase("")) {
                                            loadItem();
                                            setLbsSearching(false);
                                            if (matchedItem != null && matchedItem.getDefault1() != null) {
                                                fillDefaultCount(scannedCode, matchedItem);
                                            }
                                            setLbsSearching(true);
                                        }
                                    }
                                } else if (!matchedItem.getLifnr().equalsIgnoreCase("")) {
                                    loadItem();
                                    setLbsSearching(false);
                                    if (matchedItem != null && matchedItem.getDefault1() != null) {
                                        fillDefaultCount(scannedCode, matchedItem);
                                    }
                                    setLbsSearching(true);
                                } else {
                                    // An item with an empty LIFNR is not loaded, and only this
                                    // flag records it.
                                    vendorMissing = true;
                                }
                            }
                        } else {
                            String cVtype = "", cVVal = "";

                            // Layout of an LBS code: index 0 is the prefix, 1-4 the type, 5-8 the
                            // site, and 9 onward the LBS id. For example "LAAAABBBB00042" gives
                            // type "AAAA", site "BBBB" and id "42". The length test keeps the
                            // substring calls in range.
                            if (getEanCode().length() > 9) {
                                cVtype = getEanCode().substring(1, 5);
                                cVVal = getEanCode().substring(5, 9);
                            }

                            if (cVtype.equalsIgnoreCase(AppSettings.barcodeTypeCode)
                                    && cVVal
                                    .equalsIgnoreCase(AppSettings.barcodeSiteCode)) {
                                invalidCode = false;
                                // Leading zeros are stripped from the id, as with material
                                // numbers: "00042" becomes "42".
                                String lbsId = getEanCode().substring(9).replaceFirst("^0+(?!$)", "");

                                getFixtureList().clear();

                                // The fixture list already held by the activity is used when
                                // present. Otherwise this user's fixtures are read from the
                                // provider.
                                if (fixtures != null && fixtures.size() > 0) {
                                    getFixtureList().addAll(fixtures);
                                } else {
                                    // COLLATE NOCASE makes the user name match regardless of case.
                                    String whereClause = "PIUSER=? COLLATE NOCASE";
                                    String[] whereArgs = {AppState.userName};
                                    Cursor cursor = getContentResolver()
                                            .query(ProviderContract.Uris.FIXTURE_LIST, null, whereClause, whereArgs, null);
                                    setFixtureList(loadFixtures(cursor));
                                }

                                if (getFixtureList() != null
                                        && getFixtureList().size() > 0) {
                                    // Sets busy only when the scanned id is one of the user's
                                    // fixtures. In this branch the stored fixture id is compared
                                    // as stored, without zero stripping.
                                    for (int i = 0; i < getFixtureList().size(); i++) {
                                        if (lbsId.equals(getFixtureList().get(i).getFixId())) {
                                            busy = true;
                                            break;
                                        }
                                    }
                                }

                                if (busy) {

                                    // Rescanning the LBS that is already open closes it by saving
                                    // its count.
                                    if (fixId.equals(lbsId) && busy3) {
                                        // Only count type "N" checks the fixture's balance-count
                                        // flag before saving. Other types save at once.
                                        if (countType.equalsIgnoreCase("N")) {
                                            String whereClause = "FIXID=? AND PIUSER=? COLLATE NOCASE";
                                            String[] whereArgs = {fixId.replaceFirst("^0+(?!$)", ""), AppState.userName};
                                            Cursor cursor = getContentResolver()
                                                    .query(ProviderContract.Uris.FIXTURE_LIST, null, whereClause, whereArgs, null);
                                            try {
                                                setCurrentFixture(loadFixtures(cursor).get(0));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                setCurrentFixture(null);
                                            }
                                            if (getCurrentFixture() != null) {

                                                // Flag "X" means a balance count is required. The
                                                // LBS is saved only if at least one of its items has
                                                // count type "B"; otherwise the balance count dialog
                                                // is shown first.
                                                if (getCurrentFixture().getBalcntFg() != null
                                                        && getCurrentFixture().getBalcntFg()
                                                        .equalsIgnoreCase("X")) {
                                                    String whereClause2 = "FIX_ID=?";
                                                    String[] whereArgs2 = {fixId.replaceFirst("^0+(?!$)", "")};
                                                    Cursor cursor2 = getContentResolver().query(ProviderContract.Uris.ITEM_LIST, null, whereClause2, whereArgs2, null);
                                                    ArrayList<ItemList_New> countArt = parseItems(cursor2);
                                                    if (countArt != null && countArt.size() > 0) {
                                                        boolean bStatus = false;
                                                        for (int i = 0; i < countArt.size(); i++) {
                                                            if (countArt.get(i).getCountType().equalsIgnoreCase("B")) {
                                                                bStatus = true;
                                                                break;
                                                            }
                                                        }

                                                        if (bStatus) {
                                                            saveFixCount();
                                                        } else {
                                                            runOnUiThread(() -> {
                                                                showBalCountDialog();
                                                            });
                                                        }


                                                    } else {
                                                        // The flagged fixture has no items at all, so the
                                                        // state is reset instead of saving.
                                                        resetState();
                                                    }

                                                } else {
                                                    saveFixCount();
                                                }

                                            } else {
                                                saveFixCount();
                                            }
                                        } else {
                                            saveFixCount();
                                        }

                                    } else {
                                        // A different LBS is still open. It must be closed before
                                        // another one can be opened.
                                        if (busy3) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showCloseCurrentLbsMessage();
                                                }
                                            });
                                        } else {
                                            // Opening a new LBS: its zero-stripped id becomes the
                                            // shared fixId, and busy3 marks an LBS as open.
                                            fixId = getEanCode().substring(9);
                                            fixId = fixId.replaceFirst("^0+(?!$)", "");
                                            busy3 = true;
                                            try {
                                                prepareCountEvent();
                                                // At most one time record is expected per event,
                                                // fixture and count type. The first match is reused
                                                // and an empty result falls through to creating one.
                                                String whereClause = "PIEVNTNO=?" + " AND FIXID=?" + " AND COUNTTYPE=?";
                                                String[] whereArgs = {eventNo, fixId, countType};
                                                Cursor cursor = getContentResolver().query(ProviderContract.Uris.CTIME_LIST, null, whereClause, whereArgs, null);
                                                try {
                                                    setCountEvent(loadCtimes(cursor).get(0));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    setCountEvent(null);
                                                }


                                                // The in-memory record takes its start date from
                                                // countDate and its time from the clock. The
                                                // inserted row takes enterDate and enterTime.
                                                if (getCountEvent() == null) {
                                                    prepareCountEvent();
                                                    setCountEvent(new CtimeList());
                                                    getCountEvent().setPievntno(eventNo);
                                                    getCountEvent().setFixId(fixId);
                                                    getCountEvent().setCountType(countType);
                                                    getCountEvent().setCountstdt(AppSettings.parseDate(countDate).toString());
                                                    getCountEvent().setCountsttm(new Time(System.currentTimeMillis()).toString());
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().insert(ProviderContract.Uris.CTIME_LIST, values);
                                                } else {
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    // The _id condition adds no placeholder, so
                                                    // whereArgs still binds to the three placeholders of
                                                    // whereClause in order.
                                                    getContentResolver().update(
                                                            ProviderContract.Uris.CTIME_LIST,
                                                            values,
                                                            "_id=" + getCountEvent().getID()
                                                                    + " and " + whereClause,
                                                            whereArgs);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Views and dialogs may only be touched on the UI
                                            // thread, so every message from this task is posted
                                            // through runOnUiThread.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showOpeningCurrentLbs();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showNoOpenLbsMessage();
                                        }
                                    });
                                }

                            } else {
                                // A code with the L prefix but the wrong type or site is only
                                // flagged as invalid here.
                                invalidCode = true;
                            }


                        }
                    } else {
                        // Same flow as above, for when item mode is off.
                        if (scannedCode.charAt(0) != 'L'
                                && scannedCode.charAt(0) != 'l') {

                            if (fixId.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showScannedArticleMessage();
                                    }
                                });
                            } else {
                                // reloadItems is posted to the UI thread, so it may run after
                                // loadItem below has already started.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        reloadItems();
                                    }
                                });
                                loadItem();
                            }

                        } else {
                            String cVtype = "", cVVal = "";

                            if (getEanCode().length() > 9) {
                                cVtype = getEanCode().substring(1, 5);
                                cVVal = getEanCode().substring(5, 9);
                            }

                            if (cVtype.equalsIgnoreCase(AppSettings.barcodeTypeCode)
                                    && cVVal
                                    .equalsIgnoreCase(AppSettings.barcodeSiteCode)) {
                                invalidCode = false;
                                String lbsId = getEanCode().substring(9).replaceFirst("^0+(?!$)", "");

                                getFixtureList().clear();

                                if (fixtures != null && fixtures.size() > 0) {
                                    getFixtureList().addAll(fixtures);
                                } else {
                                    String whereClause = "PIUSER=? COLLATE NOCASE";
                                    String[] whereArgs = {AppState.userName};
                                    Cursor cursor = getContentResolver()
                                            .query(ProviderContract.Uris.FIXTURE_LIST, null, whereClause, whereArgs, null);
                                    setFixtureList(loadFixtures(cursor));
                                }

                                if (getFixtureList() != null
                                        && getFixtureList().size() > 0) {
                                    // Here both ids are zero-stripped before comparing, so a
                                    // stored fixture "0042" matches a scanned "42".
                                    for (int i = 0; i < getFixtureList().size(); i++) {
                                        if (lbsId.replaceFirst("^0+(?!$)", "").equals(getFixtureList().get(i).getFixId().replaceFirst("^0+(?!$)", ""))) {
                                            busy = true;
                                            break;
                                        }
                                    }
                                }

                                if (busy) {

                                    if (fixId.equals(lbsId) && busy3) {
                                        if (countType.equalsIgnoreCase("N")) {
                                            // Placeholder order differs from the item-mode query,
                                            // and whereArgs follows it: user name first, then
                                            // fixture id.
                                            String whereClause = "PIUSER=? COLLATE NOCASE"
                                                    + " AND FIXID=?";
                                            String[] whereArgs = {AppState.userName, fixId.replaceFirst("^0+(?!$)", "")};
                                            Cursor cursor = getContentResolver()
                                                    .query(ProviderContract.Uris.FIXTURE_LIST, null, whereClause, whereArgs, null);
                                            try {
                                                setCurrentFixture(loadFixtures(cursor).get(0));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                setCurrentFixture(null);
                                            }
                                            if (getCurrentFixture() != null) {
                                                if (getCurrentFixture().getBalcntFg() != null
                                                        && getCurrentFixture().getBalcntFg()
                                                        .equalsIgnoreCase("X")) {
                                                    String whereClause2 = "FIX_ID=?";
                                                    String[] whereArgs2 = {fixId.replaceFirst("^0+(?!$)", "")};
                                                    Cursor cursor2 = getContentResolver().query(ProviderContract.Uris.ITEM_LIST, null, whereClause2, whereArgs2, null);

                                                    ArrayList<ItemList_New> countArt = parseItems(cursor2);
                                                    if (countArt != null && countArt.size() > 0) {
                                                        boolean bStatus = false;
                                                        for (int i = 0; i < countArt.size(); i++) {
                                                            if (countArt.get(i).getCountType().equalsIgnoreCase("B")) {
                                                                bStatus = true;
                                                                break;

                                                            }
                                                        }
                                                        if (bStatus) {
                                                            saveFixCount();
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    showBalCountPrompt();
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        resetState();
                                                    }
                                                } else {
                                                    saveFixCount();
                                                }
                                            } else {
                                                saveFixCount();
                                            }

                                        } else {
                                            saveFixCount();
                                        }

                                    } else {
                                        if (busy3) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showCloseLbsMessageAgain();
                                                }
                                            });
                                        } else {
                                            fixId = getEanCode().substring(9);
                                            fixId = fixId.replaceFirst("^0+(?!$)", "");
                                            busy3 = true;
                                            try {
                                                prepareCountEvent();
                                                // whereArgs follows this placeholder order: event,
                                                // count type, fixture. The update below reuses both
                                                // as a pair.
                                                String whereClause = "PIEVNTNO=?" + " AND COUNTTYPE=?" + " AND FIXID=?";
                                                String[] whereArgs = {eventNo, countType, fixId};
                                                Cursor cursor = getContentResolver().query(ProviderContract.Uris.CTIME_LIST, null, whereClause, whereArgs, null);
                                                try {
                                                    setCountEvent(loadCtimes(cursor).get(0));
                                                } catch (Exception e) {
                                                    setCountEvent(null);
                                                    e.printStackTrace();
                                                }

                                                if (getCountEvent() == null) {
                                                    prepareCountEvent();
                                                    setCountEvent(new CtimeList());
                                                    getCountEvent().setPievntno(eventNo);
                                                    getCountEvent().setFixId(fixId);
                                                    getCountEvent().setCountType(countType);
                                                    getCountEvent().setCountstdt(AppSettings.parseDate(countDate).toString());
                                                    getCountEvent().setCountsttm(new Time(System.currentTimeMillis()).toString());
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().insert(ProviderContract.Uris.CTIME_LIST, values);
                                                } else {
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().update(ProviderContract.Uris.CTIME_LIST, values,
                                                            "_id=" + getCountEvent().getID()
                                                                    + " and " + whereClause,
                                                            whereArgs);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showOpeningLbsMessage();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showNoOpenLbsMessageAgain();
                                        }
                                    });
                                }

                            } else {
                                invalidCode = true;
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Too-short scan: the search is skipped, and the activity's handler is told with
                // message 1002. The task is marked aborted.
                progressDialog.dismiss();
                setLbsSearching(true);
                Message message = new Message();
                message.what = 1002;
                getHandler().sendMessage(message);
                this.aborted = true;
            }
            // Wait until the activity reports that the search has been handled
            while (!isSearchDone()) {

            }
            return null;
        }
    }

}
