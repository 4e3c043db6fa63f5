package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.ProviderContract;
import unnamed.QuantityActivity;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, MessageListener {
	// Currently opened LBS / fixture id
	public static String fixId = "";
	public TextView descriptionView;
	public EditText scanInput;
	public int addedCount;
	public TextView fixIdView;
	public boolean isSaving;
	public Button actionButton;
	public String currentDefault;
	public Dialog balCountDialog;
	public String lastMessage;
	public boolean hasChanges;
	public ImageView plusButton;
	public String errorText;
	public String eventNo;
	public ImageView statusIcon;
	public ImageView actionIcon;
	public boolean articleMode;
	public CheckBox zeroCheckBox;
	public ItemList_New currentItem;
	public boolean isDirty;
	public boolean wifiEnabled;
	public boolean lookupDone;
	public String[] extras;
	public String matnr;
	public ItemList_New draftItem;
	public ArrayList<ItemList_New> itemList2;
	public ImageView checkIcon;
	public EditText countInput;
	public String eanCode;
	public double quantity;
	public ArrayList<String> itemCodes;
	public String enterTime;
	public String enterDate;
	public String enterTimeStamp;
	public String countDate2;
	public String countType;
	public ArrayList<FixtureList> fixtureList;
	public String pendingBarcode;
	public String countMode;
	public ItemList_New matchedItem;
	public String queryClause;
	public Cursor cursor;
	public int selectedIndex;
	public boolean dialogCancelled;
	public String slocCode;
	public String currentLbsCode;
	public boolean changed;
	public boolean busy;
	public boolean busy2;
	public int maxZeili;
	public String deviceId;
	public ArrayList<ItemList> itemList3;
	public ArrayList<ItemList> allItems;
	public final Handler uiHandler;
	public ArrayList<EanList> eanList;
	public ArrayList<FixtureList> fixtures;
	public boolean isProcessing;
	public String productExtra;
	public String fetchType;
	public int itemCount;

	// Builds a manually added article for the current fixture from the scanned text and, depending
	// on the quantity mode, stores it right away or asks for a count first.
	private void addManualArticle(DialogInterface dialog, int which) {
		dialog.dismiss();
		descriptionView.setText(scanInput.getText().toString().trim());
		changed = true;
		countInput.requestFocus();
		draftItem = new ItemList_New();
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Rows under the fixed IBLNR "9999999999" hold the manually added articles; the new ZEILI
		// is one past the highest ZEILI among them, so "001" and "007" give max 7 and ZEILI "008".
		ArrayList<ItemList_New> saveList = loadItemNewLists(getContentResolver()
				.query(ProviderContract.Uris.itemUri,
						null, "IBLNR='" + "9999999999" + "'", null,
						null));
		// With no such rows maxZeili keeps whatever value the field already holds, so the first
		// row gets ZEILI maxZeili + 1.
		if (saveList.size() != 0) {
			for (int i = 0; i < saveList.size(); i++) {
				list.add(Integer.valueOf(saveList.get(i).getZeili()));
			}
			maxZeili = Collections.max(list);
		}
		draftItem.setIblnr("9999999999");
		draftItem.setGjahr("");
		draftItem.setMandt("");
		String zeili = (maxZeili + 1) + "";
		zeili = padWithZeros(zeili, 3);
		draftItem.setZeili(zeili);
		draftItem.setCountType((countType.trim()));
		draftItem.setFixId((fixId));
		draftItem.setSitecode(AppSettings.getSiteCode());
		draftItem.setSloccode(slocCode);
		// Left-pad the article number with zeros to 18 characters
		if (fetchType.length() < 18) {
			// Example: "12345" has 5 characters and gets 13 zeros, giving 18. Values of 18 or more
			// characters are left as they are. The padded value is written back to fetchType.
			int tempFL = 18 - fetchType.length();
			for (int i = 0; i < tempFL; i++) {
				fetchType = "0" + fetchType;
			}
		}
		draftItem.setMatnr(fetchType);
		draftItem.setMaktx("MANUALLY ADDED");
		String queryClause = "FIXID=? AND COUNTTYPE=?";
		getContentResolver().query(ProviderContract.Uris.fixtureUri, null,
				queryClause, new String[] { fixId, countType.trim() }, null);

		try {
			String queryClause2 = "FIXID=? AND PIUSER=? COLLATE NOCASE";
			Cursor c_fixt = getContentResolver().query(
					ProviderContract.Uris.fixtureUri, null,
					queryClause2,
					new String[] { fixId, String.valueOf(AppState.piUser) },
					null);
			ArrayList<FixtureList> list2 = loadFixtureLists(c_fixt);
			// If no fixture row matches fixId and the current PI user, get(0) throws and is caught
			// here, and SRNO and EVENTNO stay unset on the draft.
			draftItem.setSrno(list2.get(0).getSrno());
			draftItem.setEventNo(list2.get(0).getPievntno());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// BigDecimal.valueOf(0D).toString() gives "0.0", so MENGE is stored as the string "0.0".
		draftItem.setMenge(BigDecimal.valueOf(0D).toString());
		draftItem.setMeins("");
		draftItem.setErfme("");
		draftItem.setXnull("");
		zeroCheckBox.setChecked(false);
		draftItem.setSobkz("");
		draftItem.setLifnr("");
		draftItem.setRefIblnr("");
		draftItem.setRefZeili("");
		prepareRecord();
		// The enter date and timestamp are read only after prepareRecord() has run.
		draftItem.setWstiEnterdate((enterDate));
		draftItem.setWstiEntertime((enterTimeStamp));
		draftItem.setDataAction("");
		draftItem.setManuallyAdded("X");
		draftItem.setUpdatedflag("X");
		draftItem.setBatchFg("");
		draftItem.setCharg("");
		draftItem.setBstar("");
		draftItem.setDefault1("");
		draftItem.setDefault2("");
		draftItem.setDefault3("");

		// "one" inserts the row with a stepped count, "default" inserts it with count 0 and leaves
		// the count field open for typing, and any other mode inserts nothing here and asks
		// QuantityActivity for the count.
		if (AppSettings.getQuantityMode().equalsIgnoreCase("one")) {
			// When isDirty is set the count steps down by one and is clamped at 0; reaching 0
			// re-enables the zero checkbox, restores the plus icon and clears isDirty. Otherwise
			// the count starts at 1.
			if (isDirty == true) {
				quantity -= 1;
				if (quantity < 0) {
					Toast.makeText(getApplicationContext(),
							"Quantity cannot be negative!", Toast.LENGTH_SHORT)
							.show();
					quantity = 0;
				}
				if (quantity == 0) {
					zeroCheckBox.setEnabled(true);
					plusButton.setBackgroundResource(R.drawable.plus);
					isDirty = false;
				}
			} else {
				quantity = 1;
			}
			countInput.setText(String.valueOf(quantity));
			draftItem.setErfmg(quantity);

			ContentValues conv = new ContentValues();

			conv.put("BATCH_FG", draftItem.getBatchFg());
			conv.put("BSTAR", draftItem.getBstar());
			conv.put("CHARG", draftItem.getCharg());
			conv.put("COUNT_TYPE", draftItem.getCountType());
			conv.put("DATA_ACTION", draftItem.getDataAction());
			conv.put("DEFAULT_1", draftItem.getDefault1());
			conv.put("DEFAULT_2", draftItem.getDefault2());
			conv.put("DEFAULT_3", draftItem.getDefault3());
			conv.put("ERFME", draftItem.getErfme());
			conv.put("ERFMG", draftItem.getErfmg());
			conv.put("FIX_ID", draftItem.getFixId());
			conv.put("GJAHR", draftItem.getGjahr());
			conv.put("IBLNR", draftItem.getIblnr());
			conv.put("EVENTNO", draftItem.getEventNo());
			conv.put("LIFNR", draftItem.getLifnr());
			conv.put("MAKTX", draftItem.getMaktx());
			conv.put("MANUALLY_ADDED", draftItem.getManuallyAdded());
			// MATNR is stored without leading zeros although the draft keeps the 18-character
			// form, so "000000000000012345" becomes "12345"; the lookahead keeps a lone "0" rather
			// than an empty string.
			conv.put("MATNR",
					draftItem.getMatnr().replaceFirst("^0+(?!$)", ""));
			conv.put("MEINS", draftItem.getMeins());
			conv.put("MENGE", draftItem.getMenge());
			conv.put("REF_IBLNR", draftItem.getRefIblnr());
			conv.put("REF_ZEILI", draftItem.getRefZeili());
			conv.put("SITECODE", draftItem.getSitecode());
			conv.put("SLOCCODE", draftItem.getSloccode());
			conv.put("SOBKZ", draftItem.getSobkz());
			conv.put("SRNO", draftItem.getSrno());
			conv.put("UPDATED", draftItem.getUpdatedflag());
			conv.put("XNULL", draftItem.getXnull());
			conv.put("ZEILI", draftItem.getZeili());
			conv.put("WSTI_ENTERDATE", draftItem.getWstiEnterdate());
			conv.put("WSTI_ENTERTIME", draftItem.getWstiEntertime());
			conv.put("DEFAULT_1", draftItem.getDefault1());
			conv.put("DEFAULT_2", draftItem.getDefault2());
			conv.put("DEFAULT_3", draftItem.getDefault3());
			getContentResolver().insert(ProviderContract.Uris.itemUri,
					conv);
			insertTotalCount(countLbsRecords()+1);
			copyItemForEdit(draftItem);
			populateFields();
			addedCount += 1;
			Toast.makeText(getApplicationContext(),
					"Article added successfully!", Toast.LENGTH_LONG).show();
			scanInput.setText("");
			scanInput.requestFocus();
		} else if (AppSettings.getQuantityMode().equalsIgnoreCase("default")) {
			quantity = 0;
			draftItem.setErfmg(quantity);

			ContentValues conv = new ContentValues();

			conv.put("BATCH_FG", draftItem.getBatchFg());
			conv.put("BSTAR", draftItem.getBstar());
			conv.put("CHARG", draftItem.getCharg());
			conv.put("COUNT_TYPE", draftItem.getCountType());
			conv.put("DATA_ACTION", draftItem.getDataAction());
			conv.put("DEFAULT_1", draftItem.getDefault1());
			conv.put("DEFAULT_2", draftItem.getDefault2());
			conv.put("DEFAULT_3", draftItem.getDefault3());
			conv.put("ERFME", draftItem.getErfme());
			conv.put("ERFMG", draftItem.getErfmg());
			conv.put("FIX_ID", draftItem.getFixId());
			conv.put("GJAHR", draftItem.getGjahr());
			conv.put("IBLNR", draftItem.getIblnr());
			conv.put("EVENTNO", draftItem.getEventNo());
			conv.put("LIFNR", draftItem.getLifnr());
			conv.put("MAKTX", draftItem.getMaktx());
			conv.put("MANUALLY_ADDED", draftItem.getManuallyAdded());
			conv.put("MATNR",
					draftItem.getMatnr().replaceFirst("^0+(?!$)", ""));
			conv.put("MEINS", draftItem.getMeins());
			conv.put("MENGE", draftItem.getMenge());
			conv.put("REF_IBLNR", draftItem.getRefIblnr());
			conv.put("REF_ZEILI", draftItem.getRefZeili());
			conv.put("SITECODE", draftItem.getSitecode());
			conv.put("SLOCCODE", draftItem.getSloccode());
			conv.put("SOBKZ", draftItem.getSobkz());
			conv.put("SRNO", draftItem.getSrno());
			conv.put("UPDATED", draftItem.getUpdatedflag());
			conv.put("XNULL", draftItem.getXnull());
			conv.put("ZEILI", draftItem.getZeili());
			conv.put("WSTI_ENTERDATE", draftItem.getWstiEnterdate());
			conv.put("WSTI_ENTERTIME", draftItem.getWstiEntertime());
			conv.put("DEFAULT_1", draftItem.getDefault1());
			conv.put("DEFAULT_2", draftItem.getDefault2());
			conv.put("DEFAULT_3", draftItem.getDefault3());
			getContentResolver().insert(ProviderContract.Uris.itemUri,
					conv);
			insertTotalCount(countLbsRecords()+1);
			copyItemForEdit(draftItem);
			populateFields();
			addedCount += 1;
			Toast.makeText(getApplicationContext(),
					"Article added successfully!", Toast.LENGTH_LONG).show();
			countInput.setEnabled(true);
			countInput.setBackgroundResource(R.drawable.input_button);
		} else {
			quantity = 0;
			Intent intent = new Intent(DetailEntry.this, QuantityActivity.class);
			intent.putExtra("ActualQuan", quantity);
			// The count entered there comes back through the activity result for request code 1.
			startActivityForResult(intent, 1);
		}
	}

	private void disableWifi() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is changed only when it is on, and the status icon and wifiEnabled follow it.
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
			statusIcon.setBackgroundResource(R.drawable.wifi_new_deselected);
			wifiEnabled = false;
		}
	}

	private void clearSearch(DialogInterface dialog, int which) {
		scanInput.setText("");
		scanInput.requestFocus();
		descriptionView.setText("");
		// allItems is pointed at the same list object as itemList3.
		allItems = itemList3;
		dialog.dismiss();
	}

	// Returns true for every key, so the dialog consumes all keys; only Back dismisses it, and
	// Back leaves dialogCancelled false.
	private boolean onDialogKey(AlertDialog alertDialog,DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialogCancelled = false;
			alertDialog.dismiss();
		}
		return true;
	}

	private void closeLbs() {
		clearFields();
		// The toast reads fixId before it is cleared below.
		showToast("Closing the current LBS >>>>" + fixId);
		fixIdView.setText("");
		fixId = "";
	}

	// Unlike closeLbs, this also turns Wi-Fi on and clears the encrypted stored value with an
	// empty string.
	private void enableWifiAndCloseLbs() {
		WifiManager wifiManager2 = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is changed only when it is off, and the status icon and wifiEnabled follow it.
		if (!wifiManager2.isWifiEnabled()) {
			wifiManager2.setWifiEnabled(true);
			statusIcon.setBackgroundResource(R.drawable.wifi_new_selected);
			wifiEnabled = true;
		}
		clearFields();
		showToast("Closing the current LBS >>>>" + fixId);
		fixIdView.setText("");
		fixId = "";
		saveEncrypted("");
	}

	private void resetDefaultMode() {
		applyQuantityChange();
		populateFields();
		// Only the "default" quantity mode opens the count field for typing after the item is
		// shown.
		if (AppSettings.getQuantityMode().equalsIgnoreCase("default")) {
			countInput.setEnabled(true);
			countInput.requestFocus();
			countInput.setBackgroundResource(R.drawable.input_button);
		}
	}

	private void notifyNotFound() {
		fetchInBackground(matnr, "");
	}

	private void focusQuantityInput() {
		applyQuantityChange();
		populateFields();
		if (AppSettings.getQuantityMode().equalsIgnoreCase("default")) {
			countInput.setEnabled(true);
			countInput.requestFocus();
			countInput.setBackgroundResource(R.drawable.input_button);
			// Besides focusing the count field, this variant also raises the soft keyboard.
			InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			lManager.showSoftInput(countInput,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void notifyWithLifnr() {
		fetchInBackground(matnr, extras[2]);
	}

	private void showExtraText() {
		descriptionView.setText(extras[0]);
	}

	// Any exception from doFinal is printed and the input is returned unchanged, so the caller
	// gets the input bytes back on failure.
	public static byte[] applyCipher(Cipher cipher, byte[] data) {
		try {
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
	}

	// Looks up the scanned code as article number, falling back to an EAN lookup
	private void lookupScannedItem() {
		// "^0+(?!$)" strips leading zeros but keeps a single "0"
		queryClause = "MATNR=? AND FIX_ID=?";
		// Both the scanned code and fixId lose their leading zeros, so "0012" is matched as "12".
		cursor = getContentResolver().query(
				ProviderContract.Uris.itemUri, null, queryClause,
				new String[] { matnr.replaceFirst("^0+(?!$)", ""),
						fixId.replaceFirst("^0+(?!$)", "") }, null);
		itemList2 = loadItemNewLists(cursor);

		if (itemList2.size() > 0) {
			for (int i = 0; i < itemList2.size(); i++) {
				// A row whose FIX_ID equals fixId, ignoring case, is preferred; otherwise a copy
				// of the first row is built below.
				if (fixId.equalsIgnoreCase(itemList2.get(i).getFixId())) {
					matchedItem = itemList2.get(i);
					break;
				}
			}
			// fallback: copy of the first record
			if (matchedItem == null) {
				matchedItem = new ItemList_New();
				matchedItem.setIblnr(itemList2.get(0).getIblnr());
				matchedItem.setEventNo(itemList2.get(0).getEventNo());
				matchedItem.setGjahr(itemList2.get(0).getGjahr());
				matchedItem.setZeili(itemList2.get(0).getZeili());
				matchedItem.setSitecode(itemList2.get(0).getSitecode());
				matchedItem.setSloccode(itemList2.get(0).getSloccode());
				matchedItem.setMatnr(itemList2.get(0).getMatnr().replaceFirst("^0+(?!$)", ""));
				matchedItem.setMaktx(itemList2.get(0).getMaktx());
				matchedItem.setMenge(itemList2.get(0).getMenge());
				matchedItem.setMeins(itemList2.get(0).getMeins());
				// The copy starts with a counted quantity of 0 and records the scanned code
				// without leading zeros.
				matchedItem.setErfmg(new BigDecimal("0.0").doubleValue());
				matchedItem.setErfme(itemList2.get(0).getErfme());
				matchedItem.setXnull(itemList2.get(0).getXnull());
				matchedItem.setBstar(itemList2.get(0).getBstar());
				matchedItem.setSobkz(itemList2.get(0).getSobkz());
				matchedItem.setLifnr(itemList2.get(0).getLifnr());
				matchedItem.setRefIblnr(itemList2.get(0).getRefIblnr());
				matchedItem.setRefZeili(itemList2.get(0).getRefZeili());
				matchedItem.setWstiEnterdate(itemList2.get(0).getWstiEnterdate());
				matchedItem.setWstiEntertime(itemList2.get(0).getWstiEntertime());
				matchedItem.setDefault1(itemList2.get(0).getDefault1());
				matchedItem.setSrno(itemList2.get(0).getSrno());
				matchedItem.setManuallyAdded(itemList2.get(0).getManuallyAdded());
				matchedItem.setUpdatedflag(itemList2.get(0).getUpdatedflag());
				matchedItem.setDataAction(itemList2.get(0).getDataAction());
				matchedItem.setBatchFg(itemList2.get(0).getBatchFg());
				matchedItem.setCharg(itemList2.get(0).getCharg());
				matchedItem.setFixId(itemList2.get(0).getFixId());
				matchedItem.setCountType(itemList2.get(0).getCountType());
				matchedItem.setScanned(matnr.replaceFirst("^0+(?!$)", ""));
			}
		} else {
			// Fallback: EAN -> MATNR
			itemCodes.clear();
			queryClause = "EAN11=?";
			cursor = getContentResolver().query(
					ProviderContract.Uris.eanUri, null, queryClause,
					new String[] { matnr.replaceFirst("^0+(?!$)", "") }, null);
			eanList = loadEanLists(cursor);

			for (int i = 0; i < eanList.size(); i++) {
				// An EAN row counts when its EAN11 contains eanCode. Only a single match replaces
				// currentDefault; with none or several the retry below uses the currentDefault
				// left from before.
				if (eanList.get(i).getEAN11().contains(eanCode)) {
					itemCodes.add(eanList.get(i).getMATNR());
				}
			}

			if (itemCodes.size() == 1) {
				currentDefault = itemCodes.get(0);
			}

			// retry using the MATNR found for the EAN
			queryClause = "MATNR=? AND FIX_ID=?";
			cursor = getContentResolver().query(
					ProviderContract.Uris.itemUri, null, queryClause,
					new String[] { currentDefault.replaceFirst("^0+(?!$)", ""),
							fixId.replaceFirst("^0+(?!$)", "") }, null);
			itemList2 = loadItemNewLists(cursor);

			itemCodes.clear();

			if (itemList2 != null && itemList2.size() > 0) {
				for (int i = 0; i < itemList2.size(); i++) {
					if (fixId.equalsIgnoreCase(itemList2.get(i).getFixId())) {
						matchedItem = itemList2.get(i);
						break;
					}
				}
				if (matchedItem == null) {
					matchedItem = new ItemList_New();
					matchedItem.setIblnr(itemList2.get(0).getIblnr());
					matchedItem.setEventNo(itemList2.get(0).getEventNo());
					matchedItem.setGjahr(itemList2.get(0).getGjahr());
					matchedItem.setZeili(itemList2.get(0).getZeili());
					matchedItem.setSitecode(itemList2.get(0).getSitecode());
					matchedItem.setSloccode(itemList2.get(0).getSloccode());
					matchedItem.setMatnr(itemList2.get(0).getMatnr().replaceFirst("^0+(?!$)", ""));
					matchedItem.setMaktx(itemList2.get(0).getMaktx());
					matchedItem.setMenge(itemList2.get(0).getMenge());
					matchedItem.setMeins(itemList2.get(0).getMeins());
					matchedItem.setErfmg(new BigDecimal(0.0).doubleValue());
					matchedItem.setErfme(itemList2.get(0).getErfme());
					matchedItem.setXnull(itemList2.get(0).getXnull());
					matchedItem.setBstar(itemList2.get(0).getBstar());
					matchedItem.setSobkz(itemList2.get(0).getSobkz());
					matchedItem.setLifnr(itemList2.get(0).getLifnr());
					matchedItem.setRefIblnr(itemList2.get(0).getRefIblnr());
					matchedItem.setRefZeili(itemList2.get(0).getRefZeili());
					matchedItem.setWstiEnterdate(itemList2.get(0).getWstiEnterdate());
					matchedItem.setWstiEntertime(itemList2.get(0).getWstiEntertime());
					matchedItem.setDefault1(itemList2.get(0).getDefault1());
					matchedItem.setSrno(itemList2.get(0).getSrno());
					matchedItem.setManuallyAdded(itemList2.get(0).getManuallyAdded());
					matchedItem.setUpdatedflag(itemList2.get(0).getUpdatedflag());
					matchedItem.setDataAction(itemList2.get(0).getDataAction());
					matchedItem.setBatchFg(itemList2.get(0).getBatchFg());
					matchedItem.setCharg(itemList2.get(0).getCharg());
					matchedItem.setFixId(itemList2.get(0).getFixId());
					matchedItem.setCountType(itemList2.get(0).getCountType());
					matchedItem.setScanned(matnr.replaceFirst("^0+(?!$)", ""));
				}
			}
		}
		lookupDone = true;
		// With three or more extras, the third is LIFNR and the lookup is narrowed to that
		// supplier; here fixId is passed without stripping zeros.
		if (extras.length < 3) {
			if (itemList2 != null && itemList2.size() > 0) {
				// articleMode is set only when the matched row carries a non-empty FIX_ID.
				articleMode = !matchedItem.getFixId().equalsIgnoreCase("");
				currentItem = matchedItem;
				runOnUiThread(() -> resetDefaultMode());
			} else {
				articleMode = false;
				runOnUiThread(() -> notifyNotFound());
			}
		} else {
			queryClause = "MATNR=? AND FIX_ID=? AND LIFNR=?";
			cursor = getContentResolver().query(
					ProviderContract.Uris.itemUri, null, queryClause,
					new String[] { matnr.replaceFirst("^0+(?!$)", ""), fixId,
							String.valueOf(extras[2]) }, null);
			ArrayList<ItemList_New> list = loadItemNewLists(cursor);
			itemList2 = list;
			if (list != null && list.size() > 0) {
				matchedItem = itemList2.get(0);
				articleMode = !matchedItem.getFixId().equalsIgnoreCase("");
				currentItem = matchedItem;
				runOnUiThread(() -> focusQuantityInput());
			} else {
				articleMode = false;
				runOnUiThread(() -> notifyWithLifnr());
			}
		}
		// currentItem may still hold the item from an earlier scan when this lookup found nothing.
		if (currentItem != null && currentItem.getDefault1() != null) {
			loadItemsWithEans(matnr, currentItem);
		}
		// Runs last, so extras[0] replaces whatever description the earlier UI steps set.
		runOnUiThread(() -> showExtraText());
	}

}
