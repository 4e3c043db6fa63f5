package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.DetailList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import java.sql.Time;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.crypto.Cipher;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ProviderContract;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MessageListener {
    // Static, so the value is shared by every instance of this screen.
    public static boolean busy3;
    // Static and used as a query argument throughout; it starts empty until a fix is chosen.
    public static String fix_id = "";
    public TextView balEdtTxt;
    public TextView enteredQuantityText;
    public TextView lorryId;
    public TextView enteredStockEdt;
    public TextView itemDesc;
    public TextView currentStockEdt;
    public EditText eancodeedt;
    public boolean busy;
    public Spinner bulkEnteredUnitSpinner;
    public String materialCode;
    public ImageView imgScanCode2;
    public ImageView imgScanCode3;
    public boolean articleMode;
    public CheckBox sohZeroCheckBox;
    public ItemList_New currentItem;
    public boolean addConfirmed;
    public boolean addItemFlag;
    public Cipher mEcipher;
    public Cipher mDcipher;
    public CtimeList cti;
    public Cipher mcipher_;
    public ImageView imgScanCode1;
    public EditText enteredQuantityEdt;
    public String eanCode;
    public ArrayList<String> itemCodes;
    public String countDate;
    public String enterDate;
    public String enterTime;
    public String eventNo;
    public String countType;
    public int selectedPosition;
    public boolean changed;
    public boolean loading;
    public boolean refreshPending;
    public String articleNo;
    public ArrayList<ItemList> allItems;
    public ArrayList<ItemList> ItemList;
    public final Handler mhndlr;
    public ArrayList<EanList> eanList2;
    public boolean busy2;
    public String result;

    public void clearFields() {
        this.balEdtTxt.setText("");
        this.enteredQuantityText.setText("");
        this.itemDesc.setText("");
        this.lorryId.setText("");
        // The zero-stock box and the quantity field stay disabled until an item is loaded again.
        this.sohZeroCheckBox.setChecked(false);
        this.sohZeroCheckBox.setEnabled(false);
        this.enteredStockEdt.setText("");
        this.currentStockEdt.setText("");
        this.eancodeedt.setText("");
        this.enteredQuantityEdt.setEnabled(false);
        this.enteredQuantityEdt.setBackgroundResource(R.drawable.current_site);
        ArrayList<String> dataAdapter = new ArrayList<>();
        dataAdapter.clear();
        // An empty adapter clears the unit choices so that no unit from the previous item can be
        // picked.
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(this, 17367048, dataAdapter);
        dataAdapter2.setDropDownViewResource(17367049);
        this.bulkEnteredUnitSpinner.setAdapter(dataAdapter2);
    }

    // Ciphers are created on every call. The Base64 ciphertext is stored under "LBS"; apply()
    // writes it in the background. On any exception nothing is stored.
    public void saveEncrypted(String lbsCode) {
        try {
            this.mEcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.mDcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.mcipher_ = Cipher.getInstance("AES/ECB/PKCS5Padding");
            initCiphers("KEY_PASSPHRASE_PLACEHOLDER");
            String ciphertext = Base64.encodeToString(applyCipher(this.mEcipher, lbsCode.getBytes("UTF-8")), 2);
            SharedPreferences.Editor edit = getSharedPreferences("MyPIPref", 0).edit();
            edit.putString("LBS", ciphertext);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clears UPDATEDFLAG on every count time row of this event and count type, across all fixes.
    public void resetCountFlag() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UPDATEDFLAG", "");
            getContentResolver().update(ProviderContract.Uris.countTimeUri, cv, "PIEVNTNO=? AND COUNTTYPE=?", new String[]{this.eventNo, this.countType});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks the scanned code up by EAN, article number and description and fills AppState.searchResults
    // with "matnr~maktx~lifnr" entries; picks the current item when exactly one article matches.
    public final void searchMaterials() {
        AppState.searchResults.clear();
        this.currentItem = null;
        // LIKE finds every EAN containing the scanned code. The Java contains() check below
        // re-tests each row before it is used.
        this.eanList2 = loadEanLists(getContentResolver().query(ProviderContract.Uris.eanListUri, null, "EAN11 LIKE ?", new String[]{"%" + this.eanCode + "%"}, null));
        for (int ll = 0; ll < this.eanList2.size(); ll++) {
            if (this.eanList2.get(ll).getEAN11().contains(this.eanCode)) {
                this.itemCodes.add(this.eanList2.get(ll).getMATNR());
                AppState.scannedEans.add(this.eanList2.get(ll).getEAN11());
                this.busy2 = true;
            }
        }
        for (int ll2 = 0; ll2 < this.itemCodes.size(); ll2++) {
            // Exact match on the material number with leading zeros stripped, so "000123" is
            // looked up as "123" and "000" as "0". Only the first row per code is added to the
            // results.
            Cursor c = getContentResolver().query(ProviderContract.Uris.itemListUri, null, "MATNR = ?", new String[]{this.itemCodes.get(ll2).replaceFirst("^0+(?!$)", "")}, null);
            this.ItemList = loadItemLists(c);
            if (this.ItemList.size() > 0) {
                AppState.searchResults.add(stripLeadingZeros(this.ItemList.get(0).getMatnr()) + "~" + this.ItemList.get(0).getMaktx() + "~" + this.ItemList.get(0).getLifnr());
                this.busy2 = true;
            }
        }
        Cursor cursor = getContentResolver().query(ProviderContract.Uris.itemListUri, null, "MATNR LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
        this.ItemList = loadItemLists(cursor);
        // When the scanned text is not part of any article number but exactly one EAN matched,
        // search again by that EAN's material.
        if (this.ItemList.size() == 0 && this.itemCodes.size() == 1) {
            this.materialCode = this.itemCodes.get(0);
            cursor = getContentResolver().query(ProviderContract.Uris.itemListUri, null, "MATNR LIKE ?", new String[]{"%" + this.materialCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            this.ItemList = loadItemLists(cursor);
        }
        if (this.ItemList.size() != 0) {
            for (int ll3 = 0; ll3 < this.ItemList.size(); ll3++) {
                AppState.searchResults.add(stripLeadingZeros(this.ItemList.get(ll3).getMatnr()) + "~" + this.ItemList.get(ll3).getMaktx() + "~" + this.ItemList.get(ll3).getLifnr());
                this.busy2 = true;
            }
        } else {
            // Last resort: treat the scanned text as part of the description.
            cursor = getContentResolver().query(ProviderContract.Uris.itemListUri, null, "MAKTX LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            this.ItemList = loadItemLists(cursor);
            if (this.ItemList.size() != 0) {
                for (int ll4 = 0; ll4 < this.ItemList.size(); ll4++) {
                    AppState.searchResults.add(stripLeadingZeros(this.ItemList.get(ll4).getMatnr()) + "~" + this.ItemList.get(ll4).getMaktx() + "~" + this.ItemList.get(ll4).getLifnr());
                    this.busy2 = true;
                }
            }
        }
        // With exactly one article matched, look for a row already counted for this fix, count
        // type, line and document. If one exists, articleMode is set and that row is edited;
        // otherwise a new record is built from the item list row.
        if (this.ItemList.size() == 1) {
            cursor = getContentResolver().query(ProviderContract.Uris.itemListNewUri, null, "MATNR=? AND FIX_ID=? AND COUNT_TYPE=? AND ZEILI=? AND IBLNR=?",
                    new String[]{this.ItemList.get(0).getMatnr().replaceFirst("^0+(?!$)", ""), fix_id, this.countType,
                            String.valueOf(this.ItemList.get(0).getZeili()), String.valueOf(this.ItemList.get(0).getIblnr())}, null);
            try {
                // get(0) throws on an empty result; the catch turns that into "no counted row yet"
                // rather than a failure.
                this.currentItem = loadItemNewLists(cursor).get(0);
                if (this.currentItem.getFixId().equalsIgnoreCase("")) {
                    this.currentItem.setFixId(fix_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.currentItem = null;
            }
            if (this.currentItem != null) {
                this.articleMode = true;
            } else {
                this.articleMode = false;
                this.currentItem = new ItemList_New();
                this.currentItem.setIblnr(this.ItemList.get(0).getIblnr());
                this.currentItem.setEventNo(this.ItemList.get(0).getEventNo());
                this.currentItem.setGjahr(this.ItemList.get(0).getGjahr());
                this.currentItem.setZeili(this.ItemList.get(0).getZeili());
                this.currentItem.setSitecode(this.ItemList.get(0).getSitecode());
                this.currentItem.setSloccode(this.ItemList.get(0).getSloccode());
                this.currentItem.setMatnr(this.ItemList.get(0).getMatnr().replaceFirst("^0+(?!$)", ""));
                this.currentItem.setMaktx(this.ItemList.get(0).getMaktx());
                this.currentItem.setMenge(this.ItemList.get(0).getMenge());
                this.currentItem.setMeins(this.ItemList.get(0).getMeins());
                this.currentItem.setErfmg(this.ItemList.get(0).getErfmg());
                this.currentItem.setErfme(this.ItemList.get(0).getErfme());
                this.currentItem.setXnull(this.ItemList.get(0).getXnull());
                this.currentItem.setBstar(this.ItemList.get(0).getBstar());
                this.currentItem.setSobkz(this.ItemList.get(0).getSobkz());
                this.currentItem.setLifnr(this.ItemList.get(0).getLifnr());
                this.currentItem.setRefIblnr(this.ItemList.get(0).getRefIblnr());
                this.currentItem.setRefZeili(this.ItemList.get(0).getRefZeili());
                this.currentItem.setWstiEnterdate(this.ItemList.get(0).getWstiEnterdate());
                // Entry time is the current time of day as java.sql.Time prints it, e.g.
                // "14:05:09", not the item's stored time.
                this.currentItem.setWstiEntertime("" + new Time(System.currentTimeMillis()));
                this.currentItem.setDefault1(this.ItemList.get(0).getDefault1());
                this.currentItem.setSrno(this.ItemList.get(0).getSrno());
                this.currentItem.setManuallyAdded(this.ItemList.get(0).getManuallyAdded());
                this.currentItem.setUpdatedflag(this.ItemList.get(0).getUpdatedflag());
                this.currentItem.setDataAction(this.ItemList.get(0).getDataAction());
                this.currentItem.setBatchFg(this.ItemList.get(0).getBatchFg());
                this.currentItem.setCharg(this.ItemList.get(0).getCharg());
                // The item's own fix id is kept unless it is empty, in which case the record is
                // bound to the fix being counted.
                if (this.ItemList.get(0).getFixId().equalsIgnoreCase("")) {
                    this.currentItem.setFixId(fix_id);
                } else {
                    this.currentItem.setFixId(this.ItemList.get(0).getFixId());
                }
                this.currentItem.setCountType(this.ItemList.get(0).getCountType());
                this.currentItem.setScanned(this.eanCode);
            }
        } else if (this.ItemList.size() == 0) {
            // No article matched, so this falls back on materialCode from the EAN step and takes
            // the first counted row whose fix id equals fix_id, ignoring case.
            cursor = getContentResolver().query(ProviderContract.Uris.itemListNewUri, null, "MATNR LIKE ?", new String[]{"%" + this.materialCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            ArrayList<ItemList_New> lst = loadItemNewLists(cursor);
            if (lst != null && lst.size() > 0) {
                for (int ll = 0; ll < lst.size(); ll++) {
                    if (fix_id.equalsIgnoreCase(lst.get(ll).getFixId())) {
                        this.currentItem = lst.get(ll);
                        break;
                    }
                }
            }
            if (this.currentItem != null) {
                this.articleMode = true;
            } else {
                this.articleMode = false;
                this.currentItem = null;
            }
        }
        // Counted rows are added to the results by article number, or by description when none
        // match. The results are then de-duplicated, because the same article can arrive through
        // several of the lookups above.
        if (this.ItemList.size() >= 1 && AppState.searchResults.size() >= 1) {
            cursor = getContentResolver().query(ProviderContract.Uris.itemListNewUri, null, "MATNR LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            ArrayList<ItemList_New> ItemList3 = loadItemNewLists(cursor);
            if (ItemList3 == null || ItemList3.size() == 0) {
                cursor = getContentResolver().query(ProviderContract.Uris.itemListNewUri, null, "MAKTX LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
                ArrayList<ItemList_New> ItemList32 = loadItemNewLists(cursor);
                if (ItemList32 != null && ItemList32.size() != 0) {
                    for (int ll5 = 0; ll5 < ItemList32.size(); ll5++) {
                        AppState.searchResults.add(stripLeadingZeros(ItemList32.get(ll5).getMatnr()) + "~" + ItemList32.get(ll5).getMaktx() + "~" + ItemList32.get(ll5).getLifnr());
                        this.busy2 = true;
                    }
                }
            } else {
                for (int ll6 = 0; ll6 < ItemList3.size(); ll6++) {
                    AppState.searchResults.add(stripLeadingZeros(ItemList3.get(ll6).getMatnr()) + "~" + ItemList3.get(ll6).getMaktx() + "~" + ItemList3.get(ll6).getLifnr());
                    this.busy2 = true;
                }
            }
            // drop duplicate entries while keeping their order
            LinkedHashSet<String> hs = new LinkedHashSet<>(AppState.searchResults);
            AppState.searchResults.clear();
            AppState.searchResults.addAll(hs);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void clearUpdatedFlags(ArrayList<ItemList> ItemList2) {
        ContentValues cv;
        ContentValues cv2;
        try {
            int i = 0;
            if (ItemList2.size() > 0) {
                while (i < ItemList2.size()) {
                    // Without a vendor, the update matches on site, storage location, fix and
                    // material only. This resets every vendor's row for that material in the fix.
                    if (ItemList2.get(i).getLifnr() == null || ItemList2.get(i).getLifnr().equalsIgnoreCase("")) {
                        cv2 = new ContentValues();
                        cv2.put("UPDATED", "");
                        getContentResolver().update(ProviderContract.Uris.itemListNewUri, cv2, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(ItemList2.get(i).getFixId()), String.valueOf(ItemList2.get(i).getMatnr())});
                    } else {
                        cv = new ContentValues();
                        cv.put("UPDATED", "");
                        getContentResolver().update(ProviderContract.Uris.itemListNewUri, cv, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=? AND LIFNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(ItemList2.get(i).getFixId()), String.valueOf(ItemList2.get(i).getMatnr()), ItemList2.get(i).getLifnr()});
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resolves the scanned code against the cached EAN list and builds the current item from the cached materials.
    public final void findItemForEan() {
        this.ItemList.clear();
        String convertedEan = convertEan(this.eanCode);
        int ll = 0;
        // This outer loop runs once. The inner loop stops at the first EAN equal to the converted
        // code, so only an exact match counts here.
        for (int loop = 0; loop < 1; loop++) {
            int loop2 = 0;
            while (true) {
                if (loop2 >= AppState.eanList.size()) {
                    break;
                } else if (AppState.eanList.get(loop2).getEAN11().equals(convertedEan)) {
                    this.itemCodes.add(AppState.eanList.get(loop2).getMATNR());
                    AppState.scannedEans.add(AppState.eanList.get(loop2).getEAN11());
                    this.busy2 = true;
                    break;
                } else {
                    loop2++;
                }
            }
        }
        // materialCode is only replaced when exactly one code has been collected; otherwise the
        // earlier value stays in use.
        if (this.itemCodes.size() == 1) {
            this.materialCode = this.itemCodes.get(0);
        }
        while (true) {
            if (ll >= AppState.materialItems.size()) {
                break;
            } else if (AppState.materialItems.get(ll).getMatnr().contains(stripLeadingZeros(this.materialCode))) {
                // An item that is already current is kept as is. A new record is only built when
                // none is set.
                if (this.currentItem == null) {
                    prepareRecord();
                    this.currentItem = new ItemList_New();
                    this.currentItem.setIblnr(AppState.materialItems.get(ll).getIblnr());
                    this.currentItem.setEventNo(AppState.materialItems.get(ll).getEventNo());
                    this.currentItem.setGjahr(AppState.materialItems.get(ll).getGjahr());
                    this.currentItem.setZeili(AppState.materialItems.get(ll).getZeili());
                    this.currentItem.setSitecode(AppState.materialItems.get(ll).getSitecode());
                    this.currentItem.setSloccode(AppState.materialItems.get(ll).getSloccode());
                    this.currentItem.setMatnr(AppState.materialItems.get(ll).getMatnr().replaceFirst("^0+(?!$)", ""));
                    this.currentItem.setMaktx(AppState.materialItems.get(ll).getMaktx());
                    this.currentItem.setMenge(AppState.materialItems.get(ll).getMenge());
                    this.currentItem.setMeins(AppState.materialItems.get(ll).getMeins());
                    this.currentItem.setErfmg(AppState.materialItems.get(ll).getErfmg());
                    this.currentItem.setErfme(AppState.materialItems.get(ll).getErfme());
                    this.currentItem.setXnull(AppState.materialItems.get(ll).getXnull());
                    this.currentItem.setBstar(AppState.materialItems.get(ll).getBstar());
                    this.currentItem.setSobkz(AppState.materialItems.get(ll).getSobkz());
                    this.currentItem.setLifnr(AppState.materialItems.get(ll).getLifnr());
                    this.currentItem.setRefIblnr(AppState.materialItems.get(ll).getRefIblnr());
                    this.currentItem.setRefZeili(AppState.materialItems.get(ll).getRefZeili());
                    this.currentItem.setWstiEnterdate(this.enterDate);
                    this.currentItem.setWstiEntertime(this.enterTime);
                    this.currentItem.setDefault1(AppState.materialItems.get(ll).getDefault1());
                    this.currentItem.setSrno(AppState.materialItems.get(ll).getSrno());
                    this.currentItem.setManuallyAdded(AppState.materialItems.get(ll).getManuallyAdded());
                    this.currentItem.setUpdatedflag(AppState.materialItems.get(ll).getUpdatedflag());
                    this.currentItem.setDataAction(AppState.materialItems.get(ll).getDataAction());
                    this.currentItem.setBatchFg(AppState.materialItems.get(ll).getBatchFg());
                    this.currentItem.setCharg(AppState.materialItems.get(ll).getCharg());
                    this.currentItem.setFixId(fix_id);
                    this.currentItem.setCountType(AppState.materialItems.get(ll).getCountType());
                    this.currentItem.setScanned(this.eanCode);
                }
                this.busy2 = true;
                break;
            } else {
                ll++;
            }
        }
    }

    // Marks the fix as counted, stores its article count and closes the open count time record.
    public void saveFixCount() {
        // Both busy flags are cleared before any database work, so they stay cleared even if the
        // save fails.
        busy3 = false;
        this.busy = false;
        try {
            // Delete, then insert, so there is at most one detail row per user and fix. The fix id
            // has leading zeros stripped here, but the count time rows below are matched on fix_id
            // unstripped.
            getContentResolver().delete(ProviderContract.Uris.detailListUri, "USERID=? AND FIXID=?", new String[]{String.valueOf(AppState.userId), fix_id.replaceFirst("^0+(?!$)", "")});
            DetailList dtlst = new DetailList();
            dtlst.setUserid(AppState.userId);
            dtlst.setFixId(fix_id.replaceFirst("^0+(?!$)", ""));
            dtlst.setStatus("C");
            ContentValues cv = new ContentValues();
            cv.put("USERID", AppState.userId);
            cv.put("FIXID", fix_id.replaceFirst("^0+(?!$)", ""));
            cv.put("STATUS", "C");
            Cursor c = getContentResolver().query(ProviderContract.Uris.itemListNewUri, null, "FIX_ID=?", new String[]{fix_id.replaceFirst("^0+(?!$)", "")}, null);
            if (c != null) {
                // ARTCOUNT is the number of counted rows stored for this fix; "0" is used when the
                // query returns no cursor.
                cv.put("ARTCOUNT", "" + c.getCount());
            } else {
                cv.put("ARTCOUNT", "0");
            }
            getContentResolver().insert(ProviderContract.Uris.detailListUri, cv);
            prepareRecord();
            Cursor c2 = getContentResolver().query(ProviderContract.Uris.countTimeUri, null, "PIEVNTNO=? AND COUNTTYPE=? AND FIXID=?", new String[]{this.eventNo, this.countType, fix_id}, null);
            try {
                // get(0) throws when no count time row exists; cti then stays null and the closing
                // update is skipped.
                this.cti = loadCtimeLists(c2).get(0);
            } catch (Exception e) {
                this.cti = null;
            }
            if (this.cti != null) {
                prepareRecord();
                String dd = AppSettings.parseDate(this.countDate).toString();
                this.cti.setCountendt(dd);
                this.cti.setCountentm(new Time(System.currentTimeMillis()).toString());
                ContentValues cv2 = new ContentValues();
                cv2.put("COUNTTYPE", this.countType);
                cv2.put("COUNTENDT", "" + this.enterDate);
                // "X" marks the count time row as changed so it is picked up as updated.
                cv2.put("UPDATEDFLAG", "X");
                cv2.put("COUNTENTM", "" + this.enterTime);
                getContentResolver().update(ProviderContract.Uris.countTimeUri, cv2, "_id=" + this.cti.getID() + " and PIEVNTNO=? AND COUNTTYPE=? AND FIXID=?", new String[]{this.eventNo, this.countType, fix_id});
            }
            // Posted to the UI thread so that the wifi and LBS step runs there, wherever this
            // method was called from.
            runOnUiThread(new Runnable() {
                public void run() {
                    DetailEntry.this.enableWifiAndCloseLbs();
                }
            });
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public void markItemUpdated(String iblnr, String zeili) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UPDATED", "X");
            // Marks every row of this document line at the current site and storage location,
            // whatever its fix.
            getContentResolver().update(ProviderContract.Uris.itemListNewUri, cv, "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=?",
                    new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(iblnr), String.valueOf(padWithZeros(zeili, 3))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshDetails() {
        if (this.currentItem != null) {
            // The zero-stock box is unchecked only for items not flagged "X"; for flagged items
            // its current state is kept.
            if (!this.currentItem.getXnull().equalsIgnoreCase("X")) {
                this.sohZeroCheckBox.setChecked(false);
            }
            applyQuantityChange();
            populateFields();
        }
        // The scan field is emptied for the next scan whether or not an item was loaded.
        this.eancodeedt.setText("");
        // Only default entry mode puts the cursor in the quantity field and raises the keyboard;
        // other modes leave the field as it was.
        if (AppSettings.getEntryMode().equalsIgnoreCase("default")) {
            this.enteredQuantityEdt.setEnabled(true);
            this.enteredQuantityEdt.setBackgroundResource(R.drawable.input_button);
            this.enteredQuantityEdt.requestFocus();
            ((InputMethodManager) getSystemService("input_method")).showSoftInput(this.enteredQuantityEdt, 1);
        }
    }

    public void markUpdatedFlags(ArrayList<ItemList> ItemList2) {
        ContentValues cv;
        ContentValues cv2;
        try {
            int i = 0;
            if (ItemList2.size() > 0) {
                while (i < ItemList2.size()) {
                    // Same matching as clearUpdatedFlags, but it sets the flag instead. An empty
                    // or null vendor widens the match to all vendors of the material.
                    if (ItemList2.get(i).getLifnr() == null || ItemList2.get(i).getLifnr().equalsIgnoreCase("")) {
                        cv2 = new ContentValues();
                        cv2.put("UPDATED", "X");
                        getContentResolver().update(ProviderContract.Uris.itemListNewUri, cv2, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(ItemList2.get(i).getFixId()), String.valueOf(ItemList2.get(i).getMatnr())});
                    } else {
                        cv = new ContentValues();
                        cv.put("UPDATED", "X");
                        getContentResolver().update(ProviderContract.Uris.itemListNewUri, cv, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=? AND LIFNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(ItemList2.get(i).getFixId()), String.valueOf(ItemList2.get(i).getMatnr()), ItemList2.get(i).getLifnr()});
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets UPDATEDFLAG on every count time row of this event and count type, across all fixes.
    public void markCountUpdated() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UPDATEDFLAG", "X");
            getContentResolver().update(ProviderContract.Uris.countTimeUri, cv, "PIEVNTNO=? AND COUNTTYPE=?", new String[]{this.eventNo, this.countType});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
