package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.ProviderContract;

/**
 * This screen handles counting in one fixture: scan lookup, quantity entry, saving rows to
 * ITEM_NEW through the content provider, and totals. Lint is silenced for locale-free date formats
 * and case conversion.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MessageListener {

    // These fields are static, so their values outlive this screen and are shared by all
    // instances.
    public static boolean busy3;
    public static String fixId = "";
    public TextView quantityView;
    public TextView descriptionView;
    public EditText scanInput;
    public ProgressDialog progressDialog;
    public boolean dialogCancelled;
    public Spinner countTypeSpinner;
    public LinearLayout detailsLayout;
    public String eanCode;
    public String fixIdText;
    public ImageView plusButton;
    public String deviceId;
    public ImageView statusIcon;
    public ImageView actionIcon;
    // True when a matching ITEM_NEW row exists, so saveCount updates it instead of inserting.
    public boolean articleMode;
    public CheckBox zeroCheckBox;
    public ItemList_New currentItem;
    // Tracks the plus/minus toggle. saveCount resets it to plus.
    public boolean isDirty;
    public boolean wifiEnabled;
    public ItemList_New draftItem;
    public ArrayList<ItemList_New> itemList2;
    public EditText balCountInput;
    public Cipher decryptCipher;
    public Cipher ecbCipher;
    public CtimeList countTimeItem;
    public Cipher encryptCipher;
    public ImageView scanIcon;
    public EditText countInput;
    public String lastMessage;
    public FixtureList currentFixture;
    public TextView fixLabel;
    public TextView scanStatusLabel;
    public double quantity;
    public String countDate;
    public String enterDate;
    public String enterTime;
    public String countType;
    public Cursor cursor;
    public ArrayList<String> errorMessages;
    public ArrayList<ItemList> items;
    public boolean fixtureReady;
    public int itemCount;
    public InputFilter quantityFilter;
    public InputFilter inputFilter;
    public boolean dataChanged;
    public String currentLbsCode;
    public String currentDefault;
    public boolean addConfirmed;
    public String entryUom;
    public ArrayList<ItemList> allItems;
    public ArrayList<ItemList> itemList3;
    public final Handler uiHandler;
    public ArrayList<EanList> eanList2;
    public ArrayList<FixtureList> fixtureList;
    public boolean busy2;
    public String pendingBarcode;
    public String fetchType;
    public String summaryText;
    public int selectedIndex;
    // Holds the time of the last refresh tap, for the three-second guard.
    public long lastClickTime;

    // currentItem must be non-null. It is read both for the delete and for the material check
    // afterwards.
    private void deleteItem(DialogInterface dialog, int id) {
        dialog.dismiss();
        String whereClause = "IBLNR=? AND FIX_ID=? AND ZEILI=?";
        String[] whereArgs = new String[]{
                String.valueOf(currentItem.getIblnr()),
                String.valueOf(currentItem.getFixId()),
                String.valueOf(currentItem.getZeili())
        };
        ContentResolver contentResolver = getContentResolver();
        Uri mobileTable = ProviderContract.Uris.ITEM_NEW;
        contentResolver.delete(mobileTable, whereClause, whereArgs);

        // Check if item still exists
        ArrayList<ItemList_New> filteredItems = loadItemNewLists(
                getContentResolver().query(mobileTable, null, null, null, null)
        );

        boolean itemFound = false;
        for (int i = 0; i < filteredItems.size(); i++) {
            if (currentItem.getMatnr().equals(filteredItems.get(i).getMatnr())) {
                itemFound = true;
                break;
            }
        }

        if (!itemFound) {
            // Rows were checked across all fixtures, so the total drops by one only when no row
            // with this material is left anywhere.
            int newCount = countLbsRecords() - 1;
            insertTotalCount(newCount);
        }

        currentItem = null;

        // Move to next available item
        String query2 = "FIX_ID=? and IBLNR!='8888888888' ";
        // The next item is the first remaining row of this fixture in provider order, skipping
        // IBLNR 8888888888.
        ArrayList<ItemList_New> sameIds = loadItemNewLists(
                getContentResolver().query(ProviderContract.Uris.ITEM_NEW, null, query2, new String[]{String.valueOf(fixId)}, null)
        );

        if (sameIds.size() > 0) {
            currentItem = sameIds.get(0);
        } else {
            currentItem = null;
        }

        Toast.makeText(DetailEntry.this, "This article deleted successfully!", Toast.LENGTH_SHORT).show();

        if (currentItem != null) {
            if (currentItem.getScanned() != null) {
                descriptionView.setText(stripLeadingZeros(currentItem.getScanned()));
            } else {
                descriptionView.setText(stripLeadingZeros(currentItem.getMatnr()));
            }

            populateFields();
        } else {
            clearFields();
            descriptionView.setText("");
        }
    }

    // This returns the busy2 flag. setBusy sets it.
    public static boolean hasMatchingItem(DetailEntry detailEntry) {
        return detailEntry.busy2;
    }

    public static boolean setBusy(DetailEntry detailEntry, boolean z) {
        detailEntry.busy2 = z;
        return z;
    }

    public static ArrayList getFixtureList(DetailEntry detailEntry) {
        return detailEntry.fixtureList;
    }

    private void onNetworkDialogOk(DialogInterface dialog, int which) {
        Message msg;
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            dialog.dismiss();
            ProgressDialog progressDialog2 = new ProgressDialog(DetailEntry.this);
            progressDialog2.setCancelable(false);
            progressDialog2.setCanceledOnTouchOutside(false);
            saveWithProgress(progressDialog2);
        } else {
            msg = new Message();
            // The handler must react to code 1000 when no network is connected.
            msg.what = 1000;
            uiHandler.sendMessage(msg);
        }
        // The dialog is dismissed on both paths.
        dialog.dismiss();
    }

    public static ArrayList setFixtureList(DetailEntry detailEntry, ArrayList arrayList) {
        detailEntry.fixtureList = arrayList;
        return arrayList;
    }

    public static ArrayList loadFixtures(DetailEntry detailEntry, Cursor cursor) {
        return detailEntry.loadFixtureLists(cursor);
    }

    public static FixtureList getCurrentFixture(DetailEntry detailEntry) {
        return detailEntry.currentFixture;
    }

    public static FixtureList setCurrentFixture(DetailEntry detailEntry, FixtureList fixtureList) {
        detailEntry.currentFixture = fixtureList;
        return fixtureList;
    }

    private void showDeviceId(View v) {
        new AlertDialog.Builder(DetailEntry.this)
                .setTitle("DeviceID")
                .setCancelable(false)
                .setMessage(deviceId)
                .setNeutralButton("Ok", (dialogArg, idArg) -> {
                }).show();
    }

    public static CtimeList getCountEvent(DetailEntry detailEntry) {
        return detailEntry.countTimeItem;
    }

    public static CtimeList setCountEvent(DetailEntry detailEntry, CtimeList ctimeList) {
        detailEntry.countTimeItem = ctimeList;
        return ctimeList;
    }

    private void recalcTotalsOnce() {
        // A call made while fixtureReady is already set skips computeTotals. The flag is cleared
        // on every exit.
        if (!fixtureReady) {
            fixtureReady = true;
            computeTotals();
        }
        fixtureReady = false;
    }

    public static ArrayList loadCtimes(DetailEntry detailEntry, Cursor cursor) {
        return detailEntry.loadCtimeLists(cursor);
    }

    public static void loadItemState(DetailEntry detailEntry) {
        detailEntry.findItemForEan();
    }

    private void onRefreshClick(View v) {
        // Ignore repeated taps within three seconds
        if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // Totals are computed off the UI thread. computeTotals posts its dialog back with
        // runOnUiThread.
        new Thread(DetailEntry.this::recalcTotalsOnce).start();
    }

    public static void loadItem(DetailEntry detailEntry) {
        detailEntry.searchMaterials();
    }

    public static void applyDefaultItem(DetailEntry detailEntry, String item, ItemList_New itemList_New) {
        detailEntry.loadItemsWithEans(item, itemList_New);
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            progressDialog = new ProgressDialog(DetailEntry.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            addConfirmed = false;
            String inputText = scanInput.getText().toString().trim();
            new ScanLbsTask(progressDialog, inputText).execute(new Void[0]);
        }
        // Every editor action is consumed, but only the search action starts a scan.
        return true;
    }

    public static ArrayList loadItems(DetailEntry detailEntry, Cursor cursor) {
        return detailEntry.loadItemLists(cursor);
    }

    public static void showAlertFor(DetailEntry detailEntry, String message) {
        detailEntry.showAlert(message);
    }

    private boolean onQuantityEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (currentItem != null) {
                String matnr = stripLeadingZeros(currentItem.getMatnr());
                matnr = matnr.toUpperCase();
                // The pattern removes leading zeros but keeps a lone zero: "000123" becomes "123",
                // and "0000" becomes "0".
                matnr = matnr.replaceFirst("^0+(?!$)", "");
                String where = "MATNR=? AND FIX_ID=? AND COUNT_TYPE=? AND ZEILI=? AND IBLNR=?";
                String[] whereArgs = new String[]{
                        matnr,
                        String.valueOf(fixId),
                        String.valueOf(countType),
                        String.valueOf(currentItem.getZeili()),
                        String.valueOf(currentItem.getIblnr())
                };
                ArrayList<ItemList_New> changes = loadItemNewLists(
                        getContentResolver().query(ProviderContract.Uris.ITEM_NEW, null, where, whereArgs, null));
                // An existing row is updated, otherwise a new one is inserted
                articleMode = changes.size() > 0;
                // Validation runs only when both quantity and zero flag are set. A quantity of 0
                // with flag X is refused until the flag is cleared.
                if (currentItem.getErfmg() != null && currentItem.getXnull() != null) {
                    if (currentItem.getErfmg() == 0.0 && currentItem.getXnull().equalsIgnoreCase("X")) {
                        showAlert("Uncheck 0-Flag.");
                    } else {
                        validateQuantity();
                    }
                }
            }
            scanInput.requestFocus();
        }
        // Returning false lets the default editor action run as well.
        return false;
    }

    public static ImageView getStatusIcon(DetailEntry detailEntry) {
        return detailEntry.statusIcon;
    }

    public static boolean isEditEnabled(DetailEntry detailEntry) {
        return detailEntry.wifiEnabled;
    }

    private void toggleExpanded(View v) {
        if (!isDirty) {
            plusButton.setBackgroundResource(R.drawable.minus);
            isDirty = true;
        } else {
            plusButton.setBackgroundResource(R.drawable.plus);
            isDirty = false;
        }
    }

    public static boolean setEditEnabled(DetailEntry detailEntry, boolean z) {
        detailEntry.wifiEnabled = z;
        return z;
    }

    // This left-pads to the given length, and longer strings are returned unchanged: "123" with 6
    // gives "000123". result must not be null.
    public String padWithZeros(String result, int length) {
        StringBuilder resultBuilder = new StringBuilder(result);
        while (resultBuilder.length() < length) {
            resultBuilder.insert(0, "0");
        }
        return resultBuilder.toString();
    }

    // This runs on a worker thread, so only the dialog step touches views.
    public void computeTotals() {
        int totalRecords = countAllItems();
        String whereClause = null;
        Uri mobileTable = ProviderContract.Uris.ITEM_NEW;
        ArrayList<ItemList_New> allItems = loadItemNewLists(getContentResolver().query(mobileTable, null, whereClause, null, null));
        double totalSum = 0.0;
        for (int i = 0; i < allItems.size(); i++) {
            // The sum runs before the duplicate removal, so all rows with the same material add
            // up. Rows whose IBLNR is 8888888888 are left out of the total.
            if (!allItems.get(i).getIblnr().equals("8888888888")) {
                totalSum = totalSum + allItems.get(i).getErfmg();
            }
        }
        // Keep one entry per material
        Set<String> build = new HashSet<>();
        Iterator<ItemList_New> iterator = allItems.iterator();
        while (iterator.hasNext()) {
            // Only the first row per MATNR survives, in provider order. So the done count is per
            // material, while totalSum above still includes every row.
            if (!build.add(iterator.next().getMatnr())) {
                iterator.remove();
            }
        }
        int doneCount = 0;
        for (int j = 0; j < allItems.size(); j++) {
            // A material counts as done when its kept row has a quantity above zero or the zero
            // flag X, and its IBLNR is not 8888888888. ERFMG and XNULL must be non-null on every
            // kept row, or unboxing and equalsIgnoreCase throw.
            if (!((allItems.get(j).getErfmg() > 0.0) || ((allItems.get(j).getXnull().equalsIgnoreCase("X")))) || allItems.get(j).getIblnr().equals("8888888888")) {
            } else {
                doneCount += 1;
            }
        }
        // Show at most three decimal places
        String txt = "";
        if (String.valueOf(totalSum).split("\\.").length == 0) {
            txt = txt + String.valueOf(totalSum);
        } else if (String.valueOf(totalSum).split("\\.")[1].length() > 3) {
            String totalInString2 = String.valueOf(totalSum);
            txt = txt + totalInString2.substring(0, totalInString2.indexOf(".") + 4);
        } else {
            txt = txt + String.valueOf(totalSum);
        }
        summaryText = "->Total Quantity is " +
                txt + "\n" +
                "->Done " + doneCount + " out of " + totalRecords + "\n" +
                "->Pending is " + (totalRecords - doneCount);
        runOnUiThread(this::showInfoDialog);
    }

    public void fetchInBackground(String fixId, String matnr) {
        // loadArticle runs on a new thread and must not touch views directly.
        new Thread(() -> loadArticle(fixId, matnr)).start();
    }

    public void saveCount() {
        Calendar c;
        Date cDate = null;
        Time cTime = null;

        try {
            String dateformat = "dd.MM.yyyy";
            c = Calendar.getInstance();

            SimpleDateFormat df = new SimpleDateFormat(dateformat);
            String formattedDate = df.format(c.getTime());
            // Formatting and parsing again drops the time of day, so cDate holds midnight of
            // today.
            cDate = new Date(df.parse(formattedDate).getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String strTime = sdf.format(c.getTime());

            // An exact midnight time is stored as 00:01:00.
            if (strTime.equals("00:00:00")) {
                strTime = "00:01:00";
            }
            java.util.Date dt = sdf.parse(strTime);
            cTime = new Time(dt.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Cursor cursor;
        Uri documentTable;
        try {
            // When the entry unit differs from the item's ERFME, the unit comes from the UOM rows
            // of this material. The loop does not break, so the last row with a non-empty BUOM
            // decides. entryUom must be non-null here.
            if (!entryUom.equalsIgnoreCase(currentItem.getErfme())) {
                String matnr = currentItem.getMatnr();
                matnr = matnr.replaceFirst("^0+(?!$)", "");
                String where = "MATNR=?";
                ArrayList<UomList> changes = parseUomList(
                        getContentResolver().query(ProviderContract.Uris.UOM, null, where, new String[]{matnr}, null));
                if (changes.size() != 0) {
                    countTypeSpinner.setEnabled(true);
                    for (int i = 0; i < changes.size(); i++) {
                        if (changes.get(i).getBUOM() != null && !changes.get(i).getBUOM().equalsIgnoreCase("")) {
                            entryUom = changes.get(i).getMSEH3();
                            entryUom = entryUom.replaceFirst("^0+(?!$)", "");
                        }
                    }
                }
            }
            if (AppSettings.getEntryMode().equalsIgnoreCase("default")) {
                // Blank input leaves the item's quantity and entry date untouched.
                if (countInput.getText().toString().trim().length() == 0) {
                    quantity = 0.0;
                } else {
                    quantity = Double.parseDouble(countInput.getText().toString().trim());
                    currentItem.setWstiEnterdate(cDate.toString());
                    currentItem.setWstiEntertime(cTime.toString());
                    // A stored quantity of 0 is replaced by the input. Otherwise the input is
                    // added, so 5 stored plus 3 entered saves 8, unless the zero box is checked,
                    // which forces 0. Non-numeric input makes parseDouble throw, and the catch
                    // below abandons the save.
                    if (currentItem.getErfmg() == 0) {
                        currentItem.setErfmg(quantity);
                    } else {
                        if (zeroCheckBox.isChecked()) {
                            currentItem.setErfmg(0.0);
                        } else {
                            currentItem.setErfmg(currentItem.getErfmg() + Double.parseDouble((countInput.getText().toString().trim())));
                        }
                    }
                    currentItem.setErfme(entryUom);
                }
            }

            currentItem.setCountType(countType.trim());
            currentItem.setFixId(fixId);

            // This also assigns documentTable, which the serial-number lookup below needs.
            String whereClause = "FIXID=? AND COUNTTYPE=?";
            documentTable = ProviderContract.Uris.FIXTURE;
            cursor = getContentResolver().query(documentTable, (String[]) null, whereClause, new String[]{String.valueOf(fixId), countType.trim()}, (String) null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A missing fixture serial number does not stop the save
        try {
            // Count type R matches the fixture by FIXID alone. Other types also require PIUSER to
            // equal AppState.piUser.
            boolean var10 = countType.equalsIgnoreCase("R");
            String whereClause1;
            String[] whereArgs1;
            if (var10) {
                whereClause1 = "FIXID=? COLLATE NOCASE";
                whereArgs1 = new String[]{String.valueOf(fixId)};
            } else {
                // COLLATE NOCASE binds only to the PIUSER comparison, so FIXID must match exactly
                // in this branch.
                whereClause1 = "FIXID=? AND PIUSER=? COLLATE NOCASE";
                whereArgs1 = new String[]{String.valueOf(fixId), String.valueOf(AppState.piUser)};
            }

            cursor = getContentResolver().query(documentTable, (String[]) null, whereClause1, whereArgs1, (String) null);
            ArrayList fixtureList = loadFixtureLists(cursor);
            currentItem.setSrno(((FixtureList) fixtureList.get(0)).getSrno());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            currentItem.setUpdatedflag("X");
            currentItem.setErfme(entryUom);
            // A negative result writes nothing. The previous quantity is restored from the
            // displayed text, which may be truncated to three decimals, or set to 0 when the zero
            // box is checked.
            if (currentItem.getErfmg() < 0) {
                Toast.makeText(DetailEntry.this, "Quantity cannot be less than 0 ", Toast.LENGTH_SHORT).show();
                countInput.requestFocus();
                countInput.setEnabled(true);
                countInput.setBackgroundResource(R.drawable.input_button);
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(countInput, InputMethodManager.SHOW_IMPLICIT);
                if (zeroCheckBox.isChecked()) {
                    currentItem.setErfmg(0.0);
                } else {
                    currentItem.setErfmg(Double.parseDouble(quantityView.getText().toString()));
                }
                currentItem.setErfme(entryUom);
            } else {
                prepareRecord();
                // articleMode is set in onQuantityEditorAction. It chooses between an update and
                // an insert of the same columns, with MATNR stored without leading zeros in both.
                if (articleMode) {
                    Toast.makeText(DetailEntry.this, "Updating data...", Toast.LENGTH_SHORT).show();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("EVENTNO", currentItem.getEventNo());
                    contentValues.put("IBLNR", currentItem.getIblnr());
                    contentValues.put("GJAHR", currentItem.getGjahr());
                    contentValues.put("ZEILI", currentItem.getZeili());
                    contentValues.put("SRNO", currentItem.getSrno());
                    contentValues.put("COUNT_TYPE", currentItem.getCountType());
                    contentValues.put("SITECODE", currentItem.getSitecode());
                    contentValues.put("SLOCCODE", currentItem.getSloccode());
                    contentValues.put("MATNR", currentItem.getMatnr().replaceFirst("^0+(?!$)", ""));
                    contentValues.put("MAKTX", currentItem.getMaktx());
                    contentValues.put("BATCH_FG", currentItem.getBatchFg());
                    contentValues.put("CHARG", currentItem.getCharg());
                    contentValues.put("FIX_ID", currentItem.getFixId());
                    contentValues.put("MENGE", currentItem.getMenge());
                    contentValues.put("MEINS", currentItem.getMeins());
                    contentValues.put("ERFMG", currentItem.getErfmg());
                    contentValues.put("ERFME", currentItem.getErfme());
                    contentValues.put("XNULL", currentItem.getXnull());
                    contentValues.put("BSTAR", currentItem.getBstar());
                    contentValues.put("SOBKZ", currentItem.getSobkz());
                    contentValues.put("LIFNR", currentItem.getLifnr());
                    contentValues.put("REF_IBLNR", currentItem.getRefIblnr());
                    contentValues.put("REF_ZEILI", currentItem.getRefZeili());
                    // The WSTI columns take the enterDate and enterTime fields, not the values set
                    // on currentItem above.
                    contentValues.put("WSTI_ENTERDATE", "" + enterDate);
                    contentValues.put("WSTI_ENTERTIME", "" + enterTime);
                    contentValues.put("DATA_ACTION", currentItem.getDataAction());
                    contentValues.put("DEFAULT_1", currentItem.getDefault1());
                    contentValues.put("DEFAULT_2", currentItem.getDefault2());
                    contentValues.put("DEFAULT_3", currentItem.getDefault3());
                    contentValues.put("UPDATED", "X");
                    contentValues.put("MANUALLY_ADDED", currentItem.getManuallyAdded());
                    contentValues.put("SCANNED", currentItem.getScanned());

                    // The update matches on IBLNR, ZEILI, FIX_ID and LIFNR, not on the keys used
                    // to set articleMode. String.valueOf turns a null LIFNR into the text "null".
                    String whereClause2 = "IBLNR=? AND ZEILI=? AND FIX_ID=? AND LIFNR=?";
                    String[] whereArgs2 = new String[]{
                            String.valueOf(currentItem.getIblnr()),
                            String.valueOf(currentItem.getZeili()),
                            String.valueOf(currentItem.getFixId()),
                            String.valueOf(currentItem.getLifnr())
                    };
                    getContentResolver().update(ProviderContract.Uris.ITEM_NEW, contentValues, whereClause2, whereArgs2);
                } else {
                    Toast.makeText(DetailEntry.this, "Inserting data...", Toast.LENGTH_SHORT).show();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("BATCH_FG", currentItem.getBatchFg());
                    contentValues.put("BSTAR", currentItem.getBstar());
                    contentValues.put("CHARG", currentItem.getCharg());
                    contentValues.put("COUNT_TYPE", currentItem.getCountType());
                    contentValues.put("DATA_ACTION", currentItem.getDataAction());
                    contentValues.put("DEFAULT_1", currentItem.getDefault1());
                    contentValues.put("DEFAULT_2", currentItem.getDefault2());
                    contentValues.put("DEFAULT_3", currentItem.getDefault3());
                    contentValues.put("ERFME", currentItem.getErfme());
                    contentValues.put("ERFMG", currentItem.getErfmg());
                    contentValues.put("FIX_ID", currentItem.getFixId());
                    contentValues.put("GJAHR", currentItem.getGjahr());
                    contentValues.put("IBLNR", currentItem.getIblnr());
                    contentValues.put("EVENTNO", currentItem.getEventNo());
                    contentValues.put("LIFNR", currentItem.getLifnr());
                    contentValues.put("MAKTX", currentItem.getMaktx());
                    contentValues.put("MANUALLY_ADDED", currentItem.getManuallyAdded());
                    contentValues.put("MATNR", currentItem.getMatnr().replaceFirst("^0+(?!$)", ""));
                    contentValues.put("MEINS", currentItem.getMeins());
                    contentValues.put("MENGE", currentItem.getMenge());
                    contentValues.put("REF_IBLNR", currentItem.getRefIblnr());
                    contentValues.put("REF_ZEILI", currentItem.getRefZeili());
                    contentValues.put("SITECODE", currentItem.getSitecode());
                    contentValues.put("SLOCCODE", currentItem.getSloccode());
                    contentValues.put("SOBKZ", currentItem.getSobkz());
                    contentValues.put("SRNO", currentItem.getSrno());
                    contentValues.put("WSTI_ENTERDATE", "" + enterDate);
                    contentValues.put("WSTI_ENTERTIME", "" + enterTime);
                    contentValues.put("UPDATED", currentItem.getUpdatedflag());
                    contentValues.put("XNULL", currentItem.getXnull());
                    contentValues.put("ZEILI", currentItem.getZeili());
                    contentValues.put("SCANNED", currentItem.getScanned());
                    getContentResolver().insert(ProviderContract.Uris.ITEM_NEW, contentValues);
                }

                countInput.setText("");
                quantity = 0.0;
                // Show at most three decimal places
                String txt = "";
                if (String.valueOf(currentItem.getErfmg()).split("\\.").length == 0) {
                    txt = txt + String.valueOf(currentItem.getErfmg());
                    quantityView.setText(txt);
                } else if (String.valueOf(currentItem.getErfmg()).split("\\.")[1].length() > 3) {
                    String totalInString = String.valueOf(currentItem.getErfmg());
                    txt = txt + totalInString.substring(0, totalInString.indexOf(".") + 4);
                    quantityView.setText(txt + "");
                } else {
                    txt = txt + String.valueOf(currentItem.getErfmg());
                    quantityView.setText(txt);
                }
                scanInput.setText("");
                // In default mode focus returns to the quantity field for the next entry;
                // otherwise it returns to the scan field.
                if (AppSettings.getEntryMode().equalsIgnoreCase("default")) {
                    countInput.setEnabled(true);
                    countInput.setBackgroundResource(R.drawable.input_button);
                    countInput.requestFocus();
                } else {
                    scanInput.requestFocus();
                }
                // The zero box is enabled again only when busy3 is set and a fixture id exists.
                if (busy3 && !fixId.equals("")) {
                    zeroCheckBox.setEnabled(true);
                }
                if (isDirty) {
                    plusButton.setBackgroundResource(R.drawable.plus);
                    isDirty = false;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String convertEan(String ean) {
        // Calculate how many zeros to add (18 - length of the uppercase EAN)
        int zerosToAdd = 18 - ean.toUpperCase().length();

        // Build the result with leading zeros
        StringBuilder sb = new StringBuilder();
        // For an EAN of 18 or more characters the loop does not run: "1234567890123" becomes
        // "000001234567890123".
        for (int i = 0; i < zerosToAdd; i++) {
            sb.append("0");
        }

        // Append the original EAN (not the uppercase version)
        sb.append(ean);

        return sb.toString();
    }

    public final void showAddItemDialog(String materialNumber) {
        fetchType = "";
        // fetchType carries the material number to the Ok handler.
        fetchType = materialNumber;

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(DetailEntry.this);
        // The dialog cannot be cancelled, so the user must choose Ok or Cancel.
        confirmDialog.setCancelable(false);
        confirmDialog.setTitle("Info");
        confirmDialog.setMessage("Item does not exist in the Document, do you want to add?");
        confirmDialog.setInverseBackgroundForced(true);
        confirmDialog.setPositiveButton("Ok", (dlg, id) -> addManualArticle(dlg, id));
        confirmDialog.setNegativeButton("Cancel", (dlg, id) -> clearSearch(dlg, id));
        confirmDialog.create().show();
    }

    public void reloadItemCache() {
        // Both shared caches are emptied before reloading. An empty item table leaves them empty.
        AppState.cachedItems.clear();
        AppState.cachedEans.clear();
        Uri customQueryUri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
        // At most 10000 items are loaded.
        String query = "select * from table_item limit 10000";
        ArrayList<ItemList> items = loadItemLists(getContentResolver().query(customQueryUri, null, query, null, null));
        ArrayList<EanList> allEans = new ArrayList<>();

        for (ItemList item : items) {
            String matnr = item.getMatnr().replaceFirst("^0+(?!$)", "");
            String whereClause = "MATNR=?";
            allEans = loadEanLists(getContentResolver().query(ProviderContract.Uris.EAN, null, whereClause, new String[]{matnr}, null));
        }
        AppState.cachedEans.addAll(allEans);
        AppState.cachedItems.addAll(items);
    }
}
