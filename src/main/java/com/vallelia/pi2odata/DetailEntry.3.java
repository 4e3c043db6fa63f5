package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.QuantityActivity;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MessageListener {

    public static boolean busy3;
    public static String fixId = "";
    public EditText scanInput;
    public TextView fixIdView;
    public boolean busy;
    public LinearLayout detailsLayout;
    public String lastMessage;
    public Dialog balCountDialog;
    public String tempLbsCode;
    public ImageView plusImg;
    public ImageView minusImg;
    public ImageView recall;
    public ImageView statusIcon;
    public CheckBox zeroCheckBox;
    public ItemList_New currentItem;
    public boolean isDirty;
    public EditText balCountInput;
    public ImageView imageSave;
    public final String configKey;
    public double quantity;
    public ArrayList<String> errorMessages;
    public int selectedIndex;
    public InputFilter countEvent;
    public String countMode;
    public boolean addItemFlag;
    public boolean zeroQty;
    public boolean changed;
    public String currentLbsCode;
    public ArrayList<ItemList> itemList3;
    public final Handler uiHandler;
    public ArrayList<EanList> eanList2;
    public int fixIndex;
    public ArrayList<FixtureList> fixList;

    // Reloads AppState.items and AppState.eans for all items that share the given item's DEFAULT_1
    // value.
    public final void loadItemsWithEans(String lifnr, ItemList_New item) {
        // Both lists are cleared first, so a null DEFAULT_1 leaves them empty rather than holding
        // a previous item's data.
        AppState.items.clear();
        AppState.eans.clear();
        String default1 = item.getDefault1();
        if (default1 != null) {
            // Load Custom Data from Table and assigned to ItemList.class
            Uri uri = Uri.parse("content://" + ProviderContract.authority + "/customquery");
            // Single quotes are doubled so DEFAULT_1 stays inside the SQL string literal. At most
            // 10000 items are loaded.
            String _query = "select * from table_item where DEFAULT_1='" + default1.replace("'", "''") + "' limit 10000";
            Cursor cursor = getContentResolver().query(uri, null, _query, null, null);
            AppState.items = loadItemLists(cursor);
            ArrayList<EanList> eans = new ArrayList<>();
            ArrayList<ItemList> records = new ArrayList<>(AppState.items);
            int total = (records.size());
            int limit = 200;
            int offset = 0;
            // Load Custom Data from Table and assigned to EanList.class, in batches of 200 materials
            uri = Uri.parse("content://" + ProviderContract.authority2 + "/customquery");
            SQLiteDatabase database = new PiDatabaseHelper(this).getReadableDatabase("DB_PASSPHRASE_PLACEHOLDER");
            // Looks up EANs in batches of at most 200 materials, so each query binds at most 200
            // parameters and stays within SQLite's host-parameter limit. For example, 450 items
            // give the ranges 0-200, 200-400 and 400-450, and the last batch binds 50 values.
            while (total > offset) {
                int max = offset + limit;
                if (max > total) {
                    max = total;
                }
                // This is always at least 1 because total > offset, so buildPlaceholders never
                // throws here.
                int max1 = max - offset;
                String _query2 = "SELECT * FROM table_ean WHERE MATNR IN (" + buildPlaceholders(max1) + ")";
                String[] values = new String[max1];
                for (int i = offset; i < max; i++) {
                    // Strips leading zeros but keeps at least one digit, since the lookahead
                    // forbids matching the whole string: "000123" becomes "123" and "000" becomes
                    // "0". EAN rows are looked up by this trimmed material number.
                    values[i - offset] = records.get(i).getMatnr().replaceFirst("^0+(?!$)", "");
                }
                Cursor _cursor = database.rawQuery(_query2, values);
                eans.addAll(loadEanLists(_cursor));
                if (_cursor != null) {
                    _cursor.close();
                }
                offset += limit;
            }
            AppState.eans.addAll(eans);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void showAlert(String message) {
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle("Alert!")
                .setMessage(message)
                .setNeutralButton("OK", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    // Builds a list of bind markers, for example 3 gives "?,?,?". Its length is 2n-1, which is the
    // builder's capacity. Fewer than one marker would make "IN ()" invalid SQL, so it throws
    // instead.
    public String buildPlaceholders(int amount) {
        if (amount < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder bldr = new StringBuilder(amount * 2 - 1);
            bldr.append("?");
            for (int i = 1; i < amount; ++i) {
                bldr.append(",?");
            }
            return bldr.toString();
        }
    }

    public final void copyItemForEdit(ItemList_New item) {
        // currentItem is a new object, so its setters never change the passed item.
        currentItem = null;
        currentItem = new ItemList_New();
        currentItem.setEventNo(item.getEventNo());
        currentItem.setIblnr(item.getIblnr());
        currentItem.setGjahr(item.getGjahr());
        currentItem.setZeili(item.getZeili());
        currentItem.setSitecode(item.getSitecode());
        currentItem.setSloccode(item.getSloccode());
        currentItem.setMatnr(item.getMatnr().replaceFirst("^0+(?!$)", ""));
        currentItem.setMaktx(item.getMaktx());
        currentItem.setMenge(item.getMenge());
        currentItem.setMeins(item.getMeins());
        currentItem.setErfmg(item.getErfmg());
        currentItem.setErfme(item.getErfme());
        currentItem.setXnull(item.getXnull());
        currentItem.setBstar(item.getBstar());
        currentItem.setSobkz(item.getSobkz());
        currentItem.setLifnr(item.getLifnr());
        currentItem.setRefIblnr(item.getRefIblnr());
        currentItem.setRefZeili(item.getRefZeili());
        currentItem.setWstiEnterdate(item.getWstiEnterdate());
        // The entry time is set to now instead of being copied.
        currentItem.setWstiEntertime(new Time(System.currentTimeMillis()) + "");
        currentItem.setDefault1(item.getDefault1());
        currentItem.setSrno(item.getSrno());
        currentItem.setManuallyAdded(item.getManuallyAdded());
        currentItem.setUpdatedflag(item.getUpdatedflag());
        currentItem.setDataAction(item.getDataAction());
        currentItem.setBatchFg(item.getBatchFg());
        currentItem.setCharg(item.getCharg());
        currentItem.setFixId(item.getFixId());
        currentItem.setCountType(item.getCountType());
    }

    public void submitInput() {
        if (addItemFlag) {
            currentLbsCode = "";
            showAddItemDialog(scanInput.getText().toString().trim());
        } else {
            scanInput.setText("");
            scanInput.requestFocus();
            Message message = new Message();
            message.what = 500;
            uiHandler.sendMessage(message);
        }
    }

    public final void showPreviousFix() {
        // The index stays at the first fixture when there is no previous one.
        if ((fixIndex - 1) < fixList.size() && (fixIndex - 1) >= 0) {
            fixIndex = fixIndex - 1;
            fixIdView.setText(fixList.get(fixIndex).getFixId().replaceFirst("^0+(?!$)", ""));
        }
    }

    public final void showNextFix() {
        // The index stays at the last fixture when there is no next one.
        if ((fixIndex + 1) < fixList.size()) {
            fixIndex = fixIndex + 1;
            fixIdView.setText(fixList.get(fixIndex).getFixId().replaceFirst("^0+(?!$)", ""));
        }
    }

    public void refresh() {
        syncItemsWithServer();
    }

    public void showBalCountDialog() {
        balCountDialog = new Dialog(this);
        balCountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        balCountDialog.setContentView(R.layout.balcount);
        balCountDialog.setCancelable(false);
        balCountDialog.setCanceledOnTouchOutside(false);
        TextView title = balCountDialog.findViewById(R.id.tv_lbs_dialog_balCount);
        balCountInput = balCountDialog.findViewById(R.id.edt_lbs_dialog_balCount);
        CheckBox zeroCheckBox = balCountDialog.findViewById(R.id.chk_zeroBalcout);
        title.setText(fixId);
        balCountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Number-only input, further limited by the countEvent filter.
        balCountInput.setFilters(new InputFilter[]{countEvent});
        zeroCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onBalanceToggled(buttonView, isChecked));
        Button submitBtn = balCountDialog.findViewById(R.id.btn_ok_dialog_balcount);
        submitBtn.setOnClickListener(v -> submitBalance(zeroCheckBox, v));
        Button cancelBtn = balCountDialog.findViewById(R.id.btn_cancel_dialog_balcount);
        cancelBtn.setOnClickListener(v -> dismissDialog(v));
        balCountDialog.show();
    }

    public void resetState() {
        busy3 = false;
        busy = false;
        // runOnUiThread lets this be called from any thread while closeLbs still runs on the UI
        // thread.
        runOnUiThread(() -> {
            closeLbs();
        });
    }

    public final void saveWithProgress(ProgressDialog progressDialog) {
        progressDialog.setMessage("Please wait, saving data to backend ... ");
        progressDialog.show();
        // Cleared before syncing, so only this run's errors are collected.
        errorMessages.clear();
        syncUpdatedItems(progressDialog);
    }

    @SuppressLint("DefaultLocale")
    public void applyQuantityChange() {
        // "var" asks for the count in QuantityActivity with request code 1. "one" changes the
        // count by one per call. Any other mode changes nothing.
        if (AppSettings.getMode().equalsIgnoreCase("var")) {
            quantity = currentItem.getErfmg();
            Intent intent = new Intent(DetailEntry.this,
                    QuantityActivity.class);
            intent.putExtra("ActualQuan", quantity);
            startActivityForResult(intent, 1);
        } else if (AppSettings.getMode().equalsIgnoreCase("one")) {
            Date sqlDate = null;
            Time sqlTime = null;
            try {
                Calendar calendar = Calendar.getInstance();
                java.util.Date today = calendar.getTime();
                DateFormat formatter = null;
                // Formatting today's date and parsing it back drops the time of day, so sqlDate is
                // today at 00:00:00.
                formatter = new SimpleDateFormat("dd.MM.yyyy");
                java.util.Date utilDate = formatter.parse(formatter
                        .format(today));
                sqlDate = new Date(utilDate.getTime());
                formatter = new SimpleDateFormat("HH:mm:ss");
                String dateAsString = formatter.format(today);
                // An entry made exactly at midnight is stored as 00:01:00, so the entry time is
                // never 00:00:00.
                if (dateAsString.equals("00:00:00"))
                    dateAsString = "00:01:00";
                // Parsing only HH:mm:ss puts the time on 1970-01-01, so sqlTime holds just the
                // time of day.
                java.util.Date utilDate1 = formatter.parse(dateAsString);
                sqlTime = new Time(utilDate1.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }
            quantity = currentItem.getErfmg();
            // isDirty chooses the direction: false adds one, true subtracts one.
            if (!isDirty) {
                // A zero count marked with the zero flag "X" cannot be increased until that flag
                // is cleared.
                if (quantity == 0 && currentItem.getXnull().equalsIgnoreCase("X")) {
                    if (isDirty) {
                        plusImg.setBackgroundResource(R.drawable.plus);
                        isDirty = false;
                    }
                    showAlert("Uncheck 0-Flag.");
                } else {
                    quantity += 1;
                }
            } else {
                quantity -= 1;
                // The count is clamped at 0.
                if (quantity < 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Quantity cannot be negative!",
                            Toast.LENGTH_SHORT).show();
                    quantity = 0;
                }
                // Once the count reaches zero, the zero checkbox is enabled again and the button
                // switches back to adding.
                if (quantity == 0) {
                    zeroCheckBox.setEnabled(true);
                    plusImg.setBackgroundResource(R.drawable.plus);
                    isDirty = false;
                }
            }
            currentItem.setErfmg(quantity);
            currentItem.setWstiEnterdate(sqlDate.toString());
            currentItem.setWstiEntertime(sqlTime.toString());
            // The unit is copied only when it is non-empty, otherwise the previous currentLbsCode
            // is kept.
            if (!(currentItem.getErfme() == null || currentItem.getErfme().equalsIgnoreCase(""))) {
                currentLbsCode = currentItem.getErfme();
            }
            validateQuantity();
            scanInput.setText("");
            scanInput.requestFocus();
        } else {
            quantity = currentItem.getErfmg();
            BigDecimal ad = BigDecimal.valueOf(quantity);
            currentItem.setErfmg(ad.doubleValue());
        }
    }

}
