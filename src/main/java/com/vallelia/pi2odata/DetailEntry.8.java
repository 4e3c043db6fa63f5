package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import java.math.BigDecimal;
import java.util.ArrayList;
import unnamed.BaseActivity;
import unnamed.CodeUtils;
import unnamed.DbContract;
import unnamed.DetailListener;
import unnamed.SessionData;

/**
 * Count entry screen. It handles scan and quantity results and the zero-quantity check box, and
 * writes item rows through the content resolver.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, DetailListener {

    public static boolean busy3;
    // An empty value keeps onActivityResult from re-enabling the zero check box. Being static, it
    // is shared by every instance, as is busy3.
    public static String fixId = "";
    public TextView quantityView;
    public TextView descriptionView;
    public EditText scanInput;
    public double defaultQuantity;
    public String lastMessage;
    public ImageView actionIcon;
    public boolean articleMode;
    public CheckBox zeroCheckBox;
    public ItemList_New currentItem;
    public boolean isSaving;
    public String[] extras;
    public String matnr;
    public ItemList_New draftItem;
    public ImageView checkIcon;
    public EditText countInput;
    public double quantity;
    public String countMode;
    public String enterDate;
    public String enterTime;
    public String countType;
    public String productExtra;
    public Cursor cursor;
    public int selectedIndex;
    public String countDate;
    public boolean changed;
    public boolean addConfirmed;
    public String currentValue;
    public ArrayList<ItemList> itemList3;
    public ArrayList<ItemList> allItems;
    public final Handler uiHandler;
    public ArrayList<EanList> eanList2;
    public ArrayList<FixtureList> fixtureList;
    public boolean busy2;

    // Reads every row into an ItemList. A null cursor or a missing column raises an exception that
    // is caught, and the rows read before it are returned, so the result can be empty or short.
    public final ArrayList<ItemList> loadItemLists(Cursor cursor) {
        ArrayList<ItemList> rows = new ArrayList<>();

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

                    rows.add(item);
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rows;
    }

    // Limits the integer part to 7 characters, or 8 when it carries a minus sign; the fractional
    // part is not limited. For example "1234567.25" and "-1234567" pass, while "12345678" is
    // rejected with a toast. Only a passing value reaches saveCount.
    public void validateQuantity() {
        if (!countInput.getText().equals("")) {
            if (countInput.getText().toString().contains(".")) {
                // Only the text before the first dot is checked; ".5" splits into an empty first
                // part and passes.
                String[] parts = countInput.getText().toString().split("\\.");

                if (parts[0].contains("-")) {
                    if (parts[0].length() > 8) {
                        Toast.makeText(this, "Check entered Quantity", Toast.LENGTH_SHORT).show();
                    } else {
                        saveCount();
                    }
                } else {
                    if (parts[0].length() > 7) {
                        Toast.makeText(this, "Check entered Quantity", Toast.LENGTH_SHORT).show();
                    } else {
                        saveCount();
                    }
                }
            } else {
                if (countInput.getText().toString().contains("-")) {
                    if (countInput.getText().toString().length() > 8) {
                        Toast.makeText(this, "Check entered Quantity", Toast.LENGTH_SHORT).show();
                    } else {
                        saveCount();
                    }
                } else {
                    if (countInput.getText().toString().length() > 7) {
                        Toast.makeText(this, "Check entered Quantity", Toast.LENGTH_SHORT).show();
                    } else {
                        saveCount();
                    }
                }
            }
        }
    }

    // Same mapping as loadItemLists plus the SCANNED column. The cursor must carry that column or
    // the load stops at the first row.
    public final ArrayList<ItemList_New> loadItemNewLists(Cursor cursor) {
        ArrayList<ItemList_New> rows = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ItemList_New item = new ItemList_New();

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
                    item.setScanned(cursor.getString(cursor.getColumnIndex("SCANNED")));

                    rows.add(item);
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rows;
    }

    @Override
    public void sendMessage2(String message, String code) {
        Message msg = new Message();
        msg.what = Integer.parseInt(code);
        uiHandler.sendMessage(msg);
    }

    // This table uses column names without underscores (FIXID, COUNTTYPE, DEFAULT1), unlike the
    // item tables.
    public final ArrayList<CtimeList> loadCtimeLists(Cursor cursor) {
        ArrayList<CtimeList> rows = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CtimeList item = new CtimeList();

                    item.setID(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setPievntno(cursor.getString(cursor.getColumnIndex("PIEVNTNO")));
                    item.setCountstdt(cursor.getString(cursor.getColumnIndex("COUNTSTDT")));
                    item.setFixId(cursor.getString(cursor.getColumnIndex("FIXID")));
                    item.setCountType(cursor.getString(cursor.getColumnIndex("COUNTTYPE")));
                    item.setCountsttm(cursor.getString(cursor.getColumnIndex("COUNTSTTM")));
                    item.setCountendt(cursor.getString(cursor.getColumnIndex("COUNTENDT")));
                    item.setCountentm(cursor.getString(cursor.getColumnIndex("COUNTENTM")));
                    item.setUPDATEDFLAG(cursor.getString(cursor.getColumnIndex("UPDATEDFLAG")));
                    item.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT1")));
                    item.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT2")));
                    item.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT3")));

                    rows.add(item);
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rows;
    }

    public final ArrayList<EanList> loadEanLists(Cursor cursor) {
        ArrayList<EanList> rows = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EanList item = new EanList();

                    item.setID(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setMATNR(cursor.getString(cursor.getColumnIndex("MATNR")));
                    item.setMEINH(cursor.getString(cursor.getColumnIndex("MEINH")));
                    item.setEAN11(cursor.getString(cursor.getColumnIndex("EAN11")));

                    rows.add(item);
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rows;
    }

    // Column names differ from the setters here: SERNO fills Srno and BALCNFG fills BalcntFg.
    public final ArrayList<FixtureList> loadFixtureLists(Cursor cursor) {
        ArrayList<FixtureList> rows = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FixtureList item = new FixtureList();

                    item.setID(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setPievntno(cursor.getString(cursor.getColumnIndex("PIEVNTNO")));
                    item.setSrno(cursor.getString(cursor.getColumnIndex("SERNO")));
                    item.setFixId(cursor.getString(cursor.getColumnIndex("FIXID")));
                    item.setCountType(cursor.getString(cursor.getColumnIndex("COUNTTYPE")));
                    item.setPiuser(cursor.getString(cursor.getColumnIndex("PIUSER")));
                    item.setRecountFg(cursor.getString(cursor.getColumnIndex("RECOUNTFG")));
                    item.setBalcntFg(cursor.getString(cursor.getColumnIndex("BALCNFG")));
                    item.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT1")));
                    item.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT2")));
                    item.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT3")));

                    rows.add(item);
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rows;
    }

    // Site items plus the distinct manually added articles (leading zeros ignored)
    public final int countAllItems() {
        String[] siteArgs = {String.valueOf(CodeUtils.SITECODE), String.valueOf(CodeUtils.STORAGE_LOC)};
        String where1 = "SITECODE=? AND SLOCCODE=?";
        // Every site item row for this site and storage location counts, with no de-duplication.
        int itemCount = getContentResolver().query(DbContract.Uris.itemsUri, null, where1, siteArgs, null).getCount();

        String where2 = "SITECODE=? AND SLOCCODE=?" +
                " AND MANUALLY_ADDED=" + "'X'" + " COLLATE NOCASE";
        // COLLATE NOCASE makes a lowercase 'x' match as well as 'X'.
        Cursor cursor2 = getContentResolver().query(DbContract.Uris.newItemsUri, null, where2, siteArgs, null);
        ArrayList<ItemList_New> itemList = loadItemNewLists(cursor2);
        ArrayList<String> uniqueMatnrs = new ArrayList<>();

        for (int i = 0; i < itemList.size(); i++) {
            // The pattern drops leading zeros but keeps a lone zero. So "000123" and "123" count
            // as one article, and "000" becomes "0" rather than empty.
            if (!uniqueMatnrs.contains(itemList.get(i).getMatnr().replaceFirst("^0+(?!$)", ""))) {
                uniqueMatnrs.add(itemList.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
            }
        }

        // Manually added articles are not checked against the site items, so an article present in
        // both tables is counted in both.
        itemCount += uniqueMatnrs.size();

        if (cursor2 != null) {
            cursor2.close();
        }

        return itemCount;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Only OK results for request 1 or 3000 are handled. Request 3000 goes straight to the
            // product part below.
            if (requestCode != 1 && requestCode != 3000) {
                return;
            }

            // Quantity result; on success the product part below runs as well
            if (requestCode == 1) {
                try {
                    // defaultQuantity is used when the result carries no "QuantityReturned" extra.
                    quantity = data.getDoubleExtra("QuantityReturned", defaultQuantity);

                    // When changed is set, the draft item is inserted as a new row with the
                    // returned quantity. Otherwise the quantity goes to the current item and is
                    // validated before saving.
                    if (changed) {
                        draftItem.setErfmg(BigDecimal.valueOf(quantity).doubleValue());

                        ContentValues values = new ContentValues();

                        values.put("BATCH_FG", draftItem.getBatchFg());
                        values.put("BSTAR", draftItem.getBstar());
                        values.put("CHARG", draftItem.getCharg());
                        values.put("COUNT_TYPE", draftItem.getCountType());
                        values.put("DATA_ACTION", draftItem.getDataAction());
                        values.put("DEFAULT_1", draftItem.getDefault1());
                        values.put("DEFAULT_2", draftItem.getDefault2());
                        values.put("DEFAULT_3", draftItem.getDefault3());
                        values.put("ERFME", draftItem.getErfme());
                        values.put("ERFMG", draftItem.getErfmg());
                        values.put("FIX_ID", draftItem.getFixId());
                        values.put("GJAHR", draftItem.getGjahr());
                        values.put("IBLNR", draftItem.getIblnr());
                        values.put("EVENTNO", draftItem.getEventNo());
                        values.put("LIFNR", draftItem.getLifnr());
                        values.put("MAKTX", draftItem.getMaktx());
                        values.put("MANUALLY_ADDED", draftItem.getManuallyAdded());
                        // MATNR is stored without leading zeros, the form the update queries in
                        // onCheckedChanged match on.
                        values.put("MATNR", draftItem.getMatnr().replaceFirst("^0+(?!$)", ""));
                        values.put("MEINS", draftItem.getMeins());
                        values.put("MENGE", draftItem.getMenge());
                        values.put("REF_IBLNR", draftItem.getRefIblnr());
                        values.put("REF_ZEILI", draftItem.getRefZeili());
                        values.put("SITECODE", draftItem.getSitecode());
                        values.put("SLOCCODE", draftItem.getSloccode());
                        values.put("SOBKZ", draftItem.getSobkz());
                        values.put("SRNO", draftItem.getSrno());
                        values.put("UPDATED", draftItem.getUpdatedflag());
                        values.put("XNULL", draftItem.getXnull());
                        values.put("ZEILI", draftItem.getZeili());

                        getContentResolver().insert(DbContract.Uris.newItemsUri, values);

                        copyItemForEdit(draftItem);
                        populateFields();
                        Toast.makeText(getApplicationContext(), "Article added successfully!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (draftItem != null) {
                            currentItem.setErfmg(BigDecimal.valueOf(quantity).doubleValue());
                            validateQuantity();
                            populateFields();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failure while handling the quantity result returns here, so the product
                    // part below is skipped for that result.
                    return;
                }
            }

            try {
                productExtra = data.getStringExtra("Product");
                // The "Product" extra is split on "~" and its first field becomes matnr. A missing
                // extra throws and is caught, so nothing below runs.
                extras = productExtra.split("~");
                isSaving = false;

                if (busy3) {
                    // The zero check box is re-enabled and the description cleared only while
                    // busy3 is set and fixId is non-empty.
                    if (!fixId.equals("")) {
                        this.zeroCheckBox.setEnabled(true);
                        descriptionView.setText("");
                    }
                }

                scanInput.setText("");
                matnr = extras[0];
                // matnr is assigned before the thread starts, so lookupItem reads the new value.
                // The lookup runs off the UI thread.
                new Thread(this::lookupItem).start();

                if (this.cursor != null) {
                    this.cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            if (countInput.isEnabled()) {
                // Checking the box clears a typed count first, but only while the count field is
                // editable.
                countInput.setText("");
            }

            final String value = quantityView.getText().toString();

            // Empty quantity text leaves the box checked with no write. A negative value also does
            // nothing. Text that is not a number makes parseDouble throw, and that is not caught
            // here.
            if (!TextUtils.isEmpty(value)) {
                if (Double.parseDouble(value) > 0) {
                    // Unchecking here fires this listener again with isChecked false. When busy3
                    // is set, that clears the XNULL flag on the matching rows before the alert is
                    // shown.
                    zeroCheckBox.setChecked(false);
                    showAlert("Entered Quantity is greater than 0. Reset to 0.");
                } else if (Double.parseDouble(value) == 0) {
                    if (currentItem != null) {
                        try {
                            // A null countType throws inside this try, so the fixture lookup is
                            // skipped and Srno is left as it was.
                            boolean recount = countType.equalsIgnoreCase("R");
                            // COLLATE NOCASE binds only to the comparison just before it. So FIXID
                            // is matched case-sensitively in both forms and PIUSER
                            // case-insensitively. A recount ("R", in any case) ignores the user
                            // and takes any fixture row with this id.
                            String qWhere = recount ? "FIXID=? COLLATE NOCASE"
                                    : "FIXID=? AND PIUSER=? COLLATE NOCASE";
                            String[] qArgs = recount ? new String[]{fixId}
                                    : new String[]{fixId, String.valueOf(SessionData.piUser)};
                            Cursor qCursor = getContentResolver().query(DbContract.Uris.fixturesUri, null, qWhere, qArgs, null);
                            ArrayList<FixtureList> fixtureList = loadFixtureLists(qCursor);

                            // Takes the serial number of the first matching fixture row. With no
                            // match the index error is caught and Srno keeps its old value, but
                            // XNULL is still set below.
                            currentItem.setSrno(fixtureList.get(0).getSrno());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        currentItem.setXnull("X");

                        ContentValues values = new ContentValues();

                        values.put("XNULL", "X");

                        String where;
                        String[] whereArgs;

                        // An empty LIFNR matches rows with any LIFNR value. A non-empty one
                        // narrows the update to that value.
                        if (currentItem.getLifnr().equalsIgnoreCase("")) {
                            where = "FIX_ID=? AND MATNR=?";
                            // MATNR values are written with leading zeros stripped, so the keys
                            // are stripped the same way before matching.
                            whereArgs = new String[]{fixId.replaceFirst("^0+(?!$)", ""),
                                    currentItem.getMatnr().replaceFirst("^0+(?!$)", "")};
                        } else {
                            where = "FIX_ID=? AND MATNR=? AND LIFNR=?";
                            whereArgs = new String[]{fixId.replaceFirst("^0+(?!$)", ""),
                                    currentItem.getMatnr().replaceFirst("^0+(?!$)", ""),
                                    currentItem.getLifnr()};
                        }

                        prepareRecord();

                        // In article mode only the XNULL flag of existing rows is updated.
                        // Otherwise a full copy of the current item is inserted as a new row,
                        // flagged UPDATED "X" and stamped with the entry date and time.
                        if (articleMode) {
                            getContentResolver().update(DbContract.Uris.newItemsUri, values, where, whereArgs);
                        } else {
                            currentItem.setUpdatedflag("X");
                            ContentValues values2 = new ContentValues();

                            values2.put("BATCH_FG", currentItem.getBatchFg());
                            values2.put("BSTAR", currentItem.getBstar());
                            values2.put("CHARG", currentItem.getCharg());
                            values2.put("COUNT_TYPE", currentItem.getCountType());
                            values2.put("DATA_ACTION", currentItem.getDataAction());
                            values2.put("DEFAULT_1", currentItem.getDefault1());
                            values2.put("DEFAULT_2", currentItem.getDefault2());
                            values2.put("DEFAULT_3", currentItem.getDefault3());
                            values2.put("ERFME", currentItem.getErfme());
                            values2.put("ERFMG", currentItem.getErfmg());
                            values2.put("FIX_ID", currentItem.getFixId());
                            values2.put("GJAHR", currentItem.getGjahr());
                            values2.put("IBLNR", currentItem.getIblnr());
                            values2.put("EVENTNO", currentItem.getEventNo());
                            values2.put("LIFNR", currentItem.getLifnr());
                            values2.put("MAKTX", currentItem.getMaktx());
                            values2.put("MANUALLY_ADDED", currentItem.getManuallyAdded());
                            values2.put("MATNR", currentItem.getMatnr().replaceFirst("^0+(?!$)", ""));
                            values2.put("MEINS", currentItem.getMeins());
                            values2.put("MENGE", currentItem.getMenge());
                            values2.put("REF_IBLNR", currentItem.getRefIblnr());
                            values2.put("REF_ZEILI", currentItem.getRefZeili());
                            values2.put("SITECODE", currentItem.getSitecode());
                            values2.put("SLOCCODE", currentItem.getSloccode());
                            values2.put("SOBKZ", currentItem.getSobkz());
                            values2.put("SRNO", currentItem.getSrno());
                            // String concatenation stores a null date or time as the text "null".
                            values2.put("WSTI_ENTERDATE", "" + enterDate);
                            values2.put("WSTI_ENTERTIME", "" + enterTime);
                            values2.put("UPDATED", currentItem.getUpdatedflag());
                            values2.put("XNULL", currentItem.getXnull());
                            values2.put("ZEILI", currentItem.getZeili());

                            getContentResolver().insert(DbContract.Uris.newItemsUri, values2);

                        }
                    }

                    // Focus returns to the scan field only after a zero quantity was handled, even
                    // when no item is loaded.
                    scanInput.requestFocus();
                }
            }
        } else {
            // Unchecking clears XNULL on the matching rows regardless of articleMode. It does so
            // only while busy3 is set and an item is loaded.
            if (currentItem != null) {
                if (busy3) {
                    currentItem.setXnull("");
                    ContentValues values = new ContentValues();

                    values.put("XNULL", "");

                    String where;
                    String[] whereArgs;

                    if (currentItem.getLifnr().equalsIgnoreCase("")) {
                        where = "FIX_ID=? AND MATNR=?";
                        whereArgs = new String[]{fixId.replaceFirst("^0+(?!$)", ""),
                                currentItem.getMatnr().replaceFirst("^0+(?!$)", "")};
                    } else {
                        where = "FIX_ID=? AND MATNR=? AND LIFNR=?";
                        whereArgs = new String[]{fixId.replaceFirst("^0+(?!$)", ""),
                                currentItem.getMatnr().replaceFirst("^0+(?!$)", ""),
                                currentItem.getLifnr()};
                    }

                    getContentResolver().update(DbContract.Uris.newItemsUri, values, where, whereArgs);
                }
            }
        }
    }
}
