/*
 * Drives one count screen of an inventory event, from scan to upload. onCreate reads the intent
 * extras, loadFixtures sets the event number and count type, and DataLoadTask restores the article
 * of an LBS left open. Each search runs ScanLbsTask, which either opens or closes an LBS (writing
 * its count-time row) or resolves an article into currentItem. Quantities then pass through
 * applyQuantityChange, validateQuantity and saveCount into ITEM_NEW rows flagged UPDATED='X', and
 * postUpdatedItems or syncItemsWithServer send those rows built by buildSubmitPayload, clearing or
 * restoring the flags from the answer. Most methods share currentItem, the static fixId and
 * lbsOpen and the AppState caches, and prepareRecord must run before a row is written so that
 * enterDate and enterTime are current.
 */
package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.DetailList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.FetchPostImportSet;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToEAN;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToItems;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToReturn;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToUOM;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.entitytypes.UomList;
import com.vallelia.pi2odata.home.Home;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.DeviceIdProvider;
import unnamed.FixtureAdapter;
import unnamed.ImportSync;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.QuantityActivity;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;
import unnamed.ReturnEntry;

/**
 * Count entry against an LBS (fixture) in one count event: scan lookup, quantity entry and the
 * zero-quantity check box, item rows written to ITEM_NEW through the content resolver, totals, the
 * fixture list of the current user, and the upload of locally changed items to the post-import
 * service in batches. The static fixId and lbsOpen are shared by every instance and outlive a
 * recreated activity in the same process, so an LBS opened here stays open across screens. Lint is
 * silenced for locale-free date formats and case conversion.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, MessageListener {
	// Set when a scan opens an LBS or when loadSavedLbs finds a saved id, and cleared by
	// saveFixCount and resetState. While it is set, the LBS arrows only show a toast, deleting is
	// allowed, and populateFields and saveCount may enable the zero check box again.
	public static boolean lbsOpen;
	// Currently opened LBS / fixture id; empty means no LBS is open (article scans check for this
	// before searching items, and it keeps onActivityResult from re-enabling the zero check box).
	// Used as a query argument throughout and read from the background task; prepareNewItem stamps
	// it on each new draft item.
	public static String fixId = "";
	// The article on screen and the target of every save: saveCount, onCheckedChanged and the unit
	// spinner all read and write it. It is replaced by the lookups (ScanLbsTask, searchMaterials,
	// findItemForEan, lookupScannedItem, loadArticle, DataLoadTask) and by copyItemForEdit. Most
	// of those paths expect it to be non-null once an article is shown.
	public ItemList_New currentItem;
	// True when the current article already has a row in ITEM_NEW, so saveCount updates that row.
	// False makes saveCount and the zero check box insert a new row instead. Each lookup sets it
	// from what it found.
	public boolean articleMode;
	// Set by ScanLbsTask when the scanned LBS id is one of the user's fixtures. It is cleared at
	// the start of each scan and by saveFixCount and resetState.
	public boolean lbsAssigned;
	// Set by findItemForEan and searchMaterials whenever an EAN, article or description match is
	// found. ScanLbsTask clears it before a search and falls back to searchMaterials when the
	// cache lookup leaves it false.
	public boolean matchFound;
	// Bound to the unit-of-measure spinner (et_uom). populateFields fills it with the MSEH3 units
	// of the current article, and its selection listener writes the chosen unit to ERFME.
	public Spinner countTypeSpinner;
	// Shows the IBLNR of the current article with leading zeros removed.
	public TextView balanceView;
	// Shows the open LBS id. The LBS arrows and DataLoadTask also write to it.
	public TextView fixIdView;
	// Shows the storage location code passed in the intent.
	public TextView fixLabel;
	public TextView siteText;
	public TextView dateText;
	public TextView pievntnoText;
	// Shows the counted quantity, cut to three decimals. saveCount parses it back when a negative
	// total has to be undone.
	public TextView quantityView;
	// Shows the unit picked in the spinner. It is cleared when the article has no UOM rows.
	public TextView countText;
	// Shows the article number without leading zeros.
	public TextView countView;
	// Shows the article description (MAKTX).
	public TextView eanLabel;
	// Shows the vendor (LIFNR) inside detailsLayout, which is visible only when the article has a
	// vendor.
	public TextView statusLabel;
	// Shows the count type. loadFixtures copies its text back into countType.
	public TextView countLabel;
	// Shows the scanned code or, when there is none, the article number of the current item.
	public TextView descriptionView;
	// Bound to the previous-LBS arrow (tv_backLBS).
	public ImageView clearImage;
	// Bound to the next-LBS arrow (tv_nextLBS).
	public ImageView actionIcon;
	// Bound to the search icon (iv_search). A tap runs the same search as the keyboard search
	// action.
	public ImageView minusButton;
	// Wi-Fi state icon. A tap toggles Wi-Fi, and the drawable follows wifiEnabled.
	public ImageView statusIcon;
	// Plus/minus toggle (iv_add), visible only in scan option "one". Its drawable shows which way
	// the next step moves the count.
	public ImageView plusButton;
	// Clear icon (iv_clear), which empties the search field.
	public ImageView imageView;
	// Bound to the delete button (btn_delete), which removes manually added articles.
	public ImageView checkIcon;
	public ImageView scanIcon;
	public ImageView minusImg;
	public ImageView recall;
	public ImageView imageSave;
	public ImageView imgScanCode1;
	public ImageView imgScanCode2;
	public ImageView imgScanCode3;
	public LinearLayout detailsLayout;
	// Search field for article codes, EANs, descriptions and LBS labels. Its text watcher treats a
	// degree sign as the end of a scanned LBS label.
	public EditText scanInput;
	// Typed quantity. inputFilter lets only signed decimal text through. The field is editable in
	// scan option "default" and locked in the other options.
	public EditText countInput;
	// Count field of the balance dialog. Only unsigned decimals pass countFilter.
	public EditText balCountInput;
	// Mirrors XNULL of the current article, the flag that records a deliberate zero count. Its
	// listener writes the flag to ITEM_NEW.
	public CheckBox zeroCheckBox;
	// Opens the totals summary (computeTotals); onRefreshClick throttles the taps.
	public Button scanInfoButton;
	// Save-to-backend button. It asks for confirmation and then posts the changed rows.
	public Button confirmButton;
	// Opens the list of the user's fixtures.
	public Button actionButton;
	// Balance count dialog built by showBalCountDialog. submitBalance and the cancel button
	// dismiss it.
	public Dialog balCountDialog;
	// Progress dialog of the latest ScanLbsTask started from the search action or the text
	// watcher.
	public ProgressDialog progressDialog;
	// Keeps the screen on from onCreate until onDestroy releases it.
	public PowerManager.WakeLock wakeLock;
	public InputFilter inputFilter;
	public InputFilter countFilter;
	// AES ciphers rebuilt by saveEncrypted, loadControlNumber and loadSavedLbs and set up by
	// initCiphers. encryptCipher and decryptCipher share key and IV, so a saved value decrypts
	// back to the same text.
	public Cipher encryptCipher;
	public Cipher decryptCipher;
	public Cipher ecbCipher;
	// Handler on the main looper. A message sent from a worker thread or a response callback
	// therefore runs handleMessage on the UI thread, where dialogs can be shown.
	public final Handler uiHandler;
	// Intent extra "Sitechanged", handed back to Home when Back is pressed.
	public String fixIdText;
	// Set by prepareRecord as "HH:mm" and written to WSTI_ENTERTIME of saved, inserted and posted
	// rows.
	public String enterTime;
	// Set by prepareRecord as "/Date(milliseconds)/". buildSubmitPayload parses the number between
	// the parentheses back out of WSTI_ENTERDATE.
	public String enterDate;
	// Set by prepareRecord in the form "PT<h>H<m>M<s>S". Only manually added drafts store it as
	// their entry time.
	public String enterDuration;
	// Storage location from the "Sloccode" extra. It is stamped on manual drafts and shown in
	// fixLabel.
	public String slocCode;
	// Control number that loadControlNumber decrypts from the "Ctrlno" preference, or the text
	// "null" when none is stored. Every payload carries it.
	public String ctrlNo;
	// Count event number of the first fixture with leading zeros removed. It keys the count-time
	// rows and the count-times-only payloads.
	public String eventNo;
	// Device id. onCreate replaces the intent value with the one from DeviceIdProvider, and the
	// payload sends it as Deviceid.
	public String deviceId;
	// Starts as the "Fetchtype" extra, but loadFixtures overwrites it with the fixture count type.
	// "R" sets Rflag to "X" in the payload.
	public String countMode;
	// Count type of the first fixture. It is part of most ITEM_NEW and count-time lookups, and "R"
	// relaxes the fixture lookup to FIXID alone.
	public String countType;
	// Today as "dd-MM-yyyy", set by prepareRecord and parsed by AppSettings.parseDate for
	// count-time rows.
	public String countDate;
	// Count date from the intent. buildSubmitPayload reads it as day-month-year split on '-'.
	public String countDate2;
	// Article code to add manually. addManualArticle pads it to 18 digits.
	public String fetchType;
	// Unit of entry for the current article. saveCount writes it to ERFME.
	public String entryUom;
	// Article number the scan resolves to. It is the scan text itself unless a single EAN row maps
	// the scan to another MATNR.
	public String materialCode;
	// Scan text, trimmed and upper-cased by ScanLbsTask. LBS labels are parsed from it by
	// character position.
	public String eanCode;
	// Article number from the pick-list result. lookupScannedItem reads it on its worker thread.
	public String matnr;
	// The "Product" result split on '~' into article, description and, when present, vendor.
	// lookupScannedItem treats a third part as LIFNR.
	public String[] extras;
	public String productExtra;
	public String queryClause;
	// Return messages of the last post, joined with newlines. Message 600 shows them.
	public String errorText;
	// Text of the totals dialog, built by computeTotals.
	public String summaryText;
	public String lastMessage;
	// Current text of the search field, kept by the text watcher.
	public String lastBarcode;
	public String tempLbsCode;
	public String configKey;
	public String articleNo;
	public String result;
	public String currentValue;
	public String scannedEAN;
	public String statusText;
	// Keeps the fixture dialog from opening twice. onDialogKey clears it on Back.
	public boolean fixtureDialogOpen;
	// Last known Wi-Fi state, as shown by statusIcon.
	public boolean wifiEnabled;
	public boolean addConfirmed;
	// Extra "Add_item". It picks the item branch of ScanLbsTask and lets an unknown article be
	// added manually instead of being reported missing.
	public boolean addItemFlag;
	public boolean isSaving;
	public boolean hasChanges;
	// ScanLbsTask waits in doInBackground until this is true. lookupScannedItem also sets it.
	public boolean lookupDone;
	// Set by addManualArticle so that the next quantity result inserts the manual draft.
	// onActivityResult clears it after the insert.
	public boolean changed;
	public boolean isProcessing;
	// When true, the next step in scan option "one" subtracts one instead of adding one.
	public boolean minusMode;
	// Keeps recalcTotalsOnce from running computeTotals twice at once.
	public boolean computingTotals;
	public boolean dataChanged;
	public boolean zeroQty;
	public boolean isEditing;
	public boolean loading;
	public boolean refreshPending;
	// Set by ScanLbsTask when it finds a counted row without a vendor directly.
	public boolean vendorMissing;
	// Position in fixList shown by the LBS arrows. It changes only the label; it does not open an
	// LBS.
	public int fixIndex;
	// Highest ZEILI among the manual rows, kept between calls. A new manual row gets the next
	// number.
	public int maxZeili;
	public int selectedIndex;
	public int itemCount;
	public int addedCount;
	// Number of error returns in the current post. It must be 0 at the end for message 900 to
	// report success.
	public int syncErrorCount;
	public int selectedPosition;
	public int maxAttempts;
	// Quantity being entered or stepped. It is reset to 0 after a save.
	public double quantity;
	public double defaultQuantity;
	// elapsedRealtime of the last accepted totals tap.
	public long lastClickTime;
	// Fixture row of the LBS being closed, read for its balance flag.
	public FixtureList currentFixture;
	// Count-time row of the LBS being opened or closed.
	public CtimeList countTimeItem;
	// New ITEM_NEW row being built. It is either a manual article or a copy of a table_item row
	// made by prepareNewItem.
	public ItemList_New draftItem;
	// Result of lookupScannedItem before it becomes currentItem.
	public ItemList_New matchedItem;
	// Last item rebuilt from a post answer.
	public ItemList_New postedItem;
	public Cursor cursor;
	// The user's fixtures sorted by numeric id, walked by the LBS arrows.
	public ArrayList<FixtureList> fixList;
	// Fixtures shown in the LBS dialog and searched when an LBS label is scanned.
	public ArrayList<FixtureList> fixtureList;
	// Fixtures flagged for recount (RECOUNTFG='X'). When it is empty, the user's own fixtures are
	// used instead.
	public ArrayList<FixtureList> fixtures;
	// ITEM_NEW rows found by lookupScannedItem.
	public ArrayList<ItemList_New> countedMatches;
	public ArrayList<ItemList> itemList3;
	public ArrayList<ItemList> allItems;
	// Rows flagged UPDATED='X' for this site and storage location, loaded at the start of each
	// post.
	public ArrayList<ItemList> updatedItems;
	// table_item rows matched by the current search.
	public ArrayList<ItemList> articleMatches;
	// Material numbers found for the scanned EAN. materialCode is taken from it only when it holds
	// exactly one entry.
	public ArrayList<String> itemCodes;
	// Return messages of the post answers.
	public ArrayList<String> errorMessages;
	// EAN rows of the current search.
	public ArrayList<EanList> eanList;
	public final ArrayList<ReturnEntry> articleList;
	public final ArrayList<UomList> uomList;
	public final ArrayList<ItemList> itemList;

	// Sets up the handler and what is cleared, filled or filtered before anything assigns it.
	public DetailEntry() {
		// Bound to the main looper, so messages sent from worker threads and response callbacks
		// are handled where views and dialogs may be touched.
		uiHandler = new Handler(Looper.getMainLooper(), this::handleMessage);
		articleList = new ArrayList<>();
		uomList = new ArrayList<>();
		itemList = new ArrayList<>();
		eanList = new ArrayList<>();
		itemCodes = new ArrayList<>();
		errorMessages = new ArrayList<>();
		fixtures = new ArrayList<>();
		fixtureList = new ArrayList<>();
		fixList = new ArrayList<>();
		this.articleMatches = new ArrayList<>();
		// A change passes only when the text it leaves reads as a count: "-12.5", "12.5" in countFilter.
		inputFilter = (source, start, end, dest, dstart, dend) -> (dest.subSequence(0, dstart) + "" + source.subSequence(start, end) + dest.subSequence(dend, dest.length())).matches("-?(\\d+\\.?\\d*)?") ? null : "";
		// The same check without a sign, used for the balance count. "12.5" passes, a typed "-" is
		// dropped, and an emptied field passes because the whole pattern is optional.
		countFilter = (source, start, end, dest, dstart, dend) -> (dest.subSequence(0, dstart) + "" + source.subSequence(start, end) + dest.subSequence(dend, dest.length())).matches("(\\d+\\.?\\d*)?") ? null : "";
	}

	// Shows what a background step or a dialog reports by message code.
	private boolean handleMessage(Message msg) {
		// Codes come from several places: DataLoadTask (100), submitInput (500), the post
		// callbacks (600), the end of a post (900, 1001), the network check (1000), and
		// ScanLbsTask and the text watcher (1002, 1004). onError also sends codes, after parsing
		// its code string. Any other code is ignored.
		switch (msg.what) {
			case 100:
				showAlert("Loading article data failed!");
				break;
			case 500:
				showAlert("Item does not exist in the Document.");
				break;
			case 600:
				// errorText holds the return messages of the backend's answer.
				if (!errorText.trim().equals("")) {
					showAlert(errorText.trim());
				}
				break;
			case 900:
				showAlert("All data is saved to backend.");
				break;
			case 1000:
				showAlert("No network connection!");
				break;
			case 1001:
				showAlert("Synchronization failed!");
				break;
			case 1002:
				showToast("Enter at least 3 characters.");
				break;
			case 1004:
				showToast("Enter at most 18 characters.");
				break;
		}
		// Returning true tells the Handler that the message was handled.
		return true;
	}

	// Confirm handler of the add dialog. It builds a manual row for fetchType under IBLNR
	// 9999999999 in the open LBS and stores it according to the scan option. Options "one" and
	// "default" insert at once; any other option asks QuantityActivity for the count, and the
	// insert happens in onActivityResult because changed is set here.
	private void addManualArticle(DialogInterface dialog, int which) {
		dialog.dismiss();
		descriptionView.setText(scanInput.getText().toString().trim());
		changed = true;
		countInput.requestFocus();
		draftItem = new ItemList_New();
		// ZEILI of the new row is one above the largest line among the existing manual rows. Lines
		// "001", "002" and "007" give 7, so the new row becomes "008". With no manual rows,
		// maxZeili keeps its last value.
		ArrayList<Integer> list = new ArrayList<Integer>();
		ArrayList<ItemList_New> saveList = loadItemNewLists(getContentResolver()
				.query(ProviderContract.Uris.itemNewUri,
						null, "IBLNR='" + "9999999999" + "'", null,
						null));
		if (saveList.size() != 0) {
			for (int i = 0; i < saveList.size(); i++) {
				list.add(Integer.valueOf(saveList.get(i).getZeili()));
			}
			maxZeili = Collections.max(list);
		}
		draftItem.setIblnr("9999999999");
		draftItem.setGjahr("");
		draftItem.setMandt("");
		// padWithZeros widens the number to three digits, so 8 becomes "008". Numbers of 1000 and
		// more stay as they are.
		String zeili = (maxZeili + 1) + "";
		zeili = padWithZeros(zeili, 3);
		draftItem.setZeili(zeili);
		draftItem.setCountType((countType.trim()));
		draftItem.setFixId((fixId));
		draftItem.setSitecode(AppSettings.siteCode);
		draftItem.setSloccode(slocCode);
		// Left-pad the article number with zeros to 18 characters
		if (fetchType.length() < 18) {
			// Example: "12345" has 5 characters, so 13 zeros are prepended to make 18. The MATNR
			// column gets the value back without them.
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

		// SRNO and event number come from the first fixture row of this LBS for the current user.
		// When there is none, get(0) throws, the catch prints it, and both stay unset.
		try {
			String queryClause2 = "FIXID=? AND PIUSER=? COLLATE NOCASE";
			Cursor c_fixt = getContentResolver().query(
					ProviderContract.Uris.fixtureUri, null,
					queryClause2,
					new String[] { fixId, String.valueOf(AppState.currentUser) },
					null);
			ArrayList<FixtureList> list2 = loadFixtureLists(c_fixt);
			draftItem.setSrno(list2.get(0).getSrno());
			draftItem.setEventNo(list2.get(0).getPievntno());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// MENGE is stored as the text "0.0".
		draftItem.setMenge(BigDecimal.valueOf(0D).toString());
		draftItem.setMeins("");
		draftItem.setErfme("");
		draftItem.setXnull("");
		zeroCheckBox.setChecked(false);
		draftItem.setSobkz("");
		draftItem.setLifnr("");
		draftItem.setRefIblnr("");
		draftItem.setRefZeili("");
		// prepareRecord refreshes enterDate and enterDuration, which the next two lines copy.
		prepareRecord();
		draftItem.setWstiEnterdate((enterDate));
		draftItem.setWstiEntertime((enterDuration));
		draftItem.setDataAction("");
		// MANUALLY_ADDED "X" makes the row deletable and lets a post answer replace it. UPDATED
		// "X" queues the row for the next post.
		draftItem.setManuallyAdded("X");
		draftItem.setUpdatedflag("X");
		draftItem.setBatchFg("");
		draftItem.setCharg("");
		draftItem.setBstar("");
		draftItem.setDefault1("");
		draftItem.setDefault2("");
		draftItem.setDefault3("");

		// Scan option "one" stores the row with a count of one, or a step down in minus mode.
		// "default" stores it with zero and opens the quantity field. Any other option defers the
		// count to QuantityActivity.
		if (AppSettings.scanOption.equalsIgnoreCase("one")) {
			// When minusMode is set the count steps down by one and is clamped at 0; reaching 0
			// re-enables the zero checkbox, restores the plus icon and clears minusMode. Otherwise
			// the count starts at 1.
			if (minusMode == true) {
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
					minusMode = false;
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
			// MATNR is stored without leading zeros: "000000000000012345" becomes "12345". The
			// lookahead keeps a lone "0" instead of leaving empty text.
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
			getContentResolver().insert(ProviderContract.Uris.itemNewUri,
					conv);
			// TOTALCOUNT becomes the number of table_item rows for this site and storage location,
			// plus one for the new article.
			insertTotalCount(countLbsRecords()+1);
			// The current item becomes a fresh copy of the draft, which populateFields then shows.
			copyItemForEdit(draftItem);
			populateFields();
			addedCount += 1;
			Toast.makeText(getApplicationContext(),
					"Article added successfully!", Toast.LENGTH_LONG).show();
			scanInput.setText("");
			scanInput.requestFocus();
		} else if (AppSettings.scanOption.equalsIgnoreCase("default")) {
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
			getContentResolver().insert(ProviderContract.Uris.itemNewUri,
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
			// Request code 1. The result comes back to onActivityResult, which inserts the draft
			// while changed is set.
			Intent intent = new Intent(DetailEntry.this, QuantityActivity.class);
			intent.putExtra("ActualQuan", quantity);
			startActivityForResult(intent, 1);
		}
	}

	// Turns Wi-Fi off only when it is on, and keeps statusIcon and wifiEnabled in step. It also
	// runs at the end of syncItemsWithServer.
	private void disableWifi() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
			statusIcon.setBackgroundResource(R.drawable.wifi_new_deselected);
			wifiEnabled = false;
		}
	}

	// Cancel handler of the add dialog. It clears the search and the description so the next scan
	// starts empty.
	private void clearSearch(DialogInterface dialog, int which) {
		scanInput.setText("");
		scanInput.requestFocus();
		descriptionView.setText("");
		allItems = itemList3;
		dialog.dismiss();
	}

	// Returns true for every key, so the dialog consumes all keys; only Back dismisses it, and
	// Back leaves fixtureDialogOpen false.
	private boolean onDialogKey(AlertDialog alertDialog,DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fixtureDialogOpen = false;
			alertDialog.dismiss();
		}
		return true;
	}

	// UI half of resetState: clears the article fields and the static fixId. Unlike
	// enableWifiAndCloseLbs, it leaves the saved LBS preference as it is.
	private void closeLbs() {
		clearFields();
		showToast("Closing the current LBS >>>>" + fixId);
		fixIdView.setText("");
		fixId = "";
	}

	// Runs on the UI thread after saveFixCount. It switches Wi-Fi on if it is off, clears the
	// fields and fixId, and saves an empty LBS so that loadSavedLbs finds none open on the next
	// start.
	private void enableWifiAndCloseLbs() {
		WifiManager wifiManager2 = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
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

	// Posted by lookupScannedItem and loadArticle once currentItem is set. It applies the scan
	// option's quantity step, shows the article and, in "default" mode, opens the quantity field.
	private void resetDefaultMode() {
		applyQuantityChange();
		populateFields();
		if (AppSettings.scanOption.equalsIgnoreCase("default")) {
			countInput.setEnabled(true);
			countInput.requestFocus();
			countInput.setBackgroundResource(R.drawable.input_button);
		}
	}

	// No counted row matched, so the article is built from table_item on a worker thread without a
	// vendor filter.
	private void notifyNotFound() {
		fetchInBackground(matnr, "");
	}

	// Like resetDefaultMode, and it also raises the soft keyboard on the quantity field. It is
	// used after a vendor-specific match.
	private void focusQuantityInput() {
		applyQuantityChange();
		populateFields();
		if (AppSettings.scanOption.equalsIgnoreCase("default")) {
			countInput.setEnabled(true);
			countInput.requestFocus();
			countInput.setBackgroundResource(R.drawable.input_button);
			InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			lManager.showSoftInput(countInput,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// There is no counted row for this article and vendor, so loadArticle looks in table_item with
	// extras[2] as LIFNR.
	private void notifyWithLifnr() {
		fetchInBackground(matnr, extras[2]);
	}

	// Shows the article number picked from the pick list.
	private void showExtraText() {
		descriptionView.setText(extras[0]);
	}

	// Runs one full encrypt or decrypt. On any exception it returns the input bytes unchanged, so
	// a value that cannot be decrypted comes back as its ciphertext.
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
		// Runs on the worker thread started by onActivityResult. matchedItem is reset so the
		// fallbacks below can tell whether a row of this LBS was found.
		matchedItem = null;
		// "^0+(?!$)" strips leading zeros but keeps a single "0"
		queryClause = "MATNR=? AND FIX_ID=?";
		cursor = getContentResolver().query(
				ProviderContract.Uris.itemNewUri, null, queryClause,
				new String[] { matnr.replaceFirst("^0+(?!$)", ""),
						fixId.replaceFirst("^0+(?!$)", "") }, null);
		countedMatches = loadItemNewLists(cursor);

		// The query already filters on FIX_ID. The loop takes the first row whose id also equals
		// fixId, ignoring case.
		if (countedMatches.size() > 0) {
			for (int i = 0; i < countedMatches.size(); i++) {
				if (fixId.equalsIgnoreCase(countedMatches.get(i).getFixId())) {
					matchedItem = countedMatches.get(i);
					break;
				}
			}
			// fallback: copy of the first record
			if (matchedItem == null) {
				// The copy starts with ERFMG 0 and keeps the scanned code in SCANNED, so it does
				// not carry the first row's count.
				matchedItem = new ItemList_New();
				matchedItem.setIblnr(countedMatches.get(0).getIblnr());
				matchedItem.setEventNo(countedMatches.get(0).getEventNo());
				matchedItem.setGjahr(countedMatches.get(0).getGjahr());
				matchedItem.setZeili(countedMatches.get(0).getZeili());
				matchedItem.setSitecode(countedMatches.get(0).getSitecode());
				matchedItem.setSloccode(countedMatches.get(0).getSloccode());
				matchedItem.setMatnr(countedMatches.get(0).getMatnr().replaceFirst("^0+(?!$)", ""));
				matchedItem.setMaktx(countedMatches.get(0).getMaktx());
				matchedItem.setMenge(countedMatches.get(0).getMenge());
				matchedItem.setMeins(countedMatches.get(0).getMeins());
				matchedItem.setErfmg(new BigDecimal("0.0").doubleValue());
				matchedItem.setErfme(countedMatches.get(0).getErfme());
				matchedItem.setXnull(countedMatches.get(0).getXnull());
				matchedItem.setBstar(countedMatches.get(0).getBstar());
				matchedItem.setSobkz(countedMatches.get(0).getSobkz());
				matchedItem.setLifnr(countedMatches.get(0).getLifnr());
				matchedItem.setRefIblnr(countedMatches.get(0).getRefIblnr());
				matchedItem.setRefZeili(countedMatches.get(0).getRefZeili());
				matchedItem.setWstiEnterdate(countedMatches.get(0).getWstiEnterdate());
				matchedItem.setWstiEntertime(countedMatches.get(0).getWstiEntertime());
				matchedItem.setDefault1(countedMatches.get(0).getDefault1());
				matchedItem.setSrno(countedMatches.get(0).getSrno());
				matchedItem.setManuallyAdded(countedMatches.get(0).getManuallyAdded());
				matchedItem.setUpdatedflag(countedMatches.get(0).getUpdatedflag());
				matchedItem.setDataAction(countedMatches.get(0).getDataAction());
				matchedItem.setBatchFg(countedMatches.get(0).getBatchFg());
				matchedItem.setCharg(countedMatches.get(0).getCharg());
				matchedItem.setFixId(countedMatches.get(0).getFixId());
				matchedItem.setCountType(countedMatches.get(0).getCountType());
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
				// materialCode; with none or several the retry below looks up matnr itself.
				if (eanList.get(i).getEAN11().contains(eanCode)) {
					itemCodes.add(eanList.get(i).getMATNR());
				}
			}

			// Example: if the EAN maps to two materials, or to none, materialCode falls back to
			// matnr and the retry repeats the first query.
			materialCode = itemCodes.size() == 1 ? itemCodes.get(0) : matnr;

			// retry using the MATNR found for the EAN
			queryClause = "MATNR=? AND FIX_ID=?";
			cursor = getContentResolver().query(
					ProviderContract.Uris.itemNewUri, null, queryClause,
					new String[] { materialCode.replaceFirst("^0+(?!$)", ""),
							fixId.replaceFirst("^0+(?!$)", "") }, null);
			countedMatches = loadItemNewLists(cursor);

			// itemCodes is cleared so a later search starts without these material numbers.
			itemCodes.clear();

			if (countedMatches != null && countedMatches.size() > 0) {
				for (int i = 0; i < countedMatches.size(); i++) {
					if (fixId.equalsIgnoreCase(countedMatches.get(i).getFixId())) {
						matchedItem = countedMatches.get(i);
						break;
					}
				}
				if (matchedItem == null) {
					matchedItem = new ItemList_New();
					matchedItem.setIblnr(countedMatches.get(0).getIblnr());
					matchedItem.setEventNo(countedMatches.get(0).getEventNo());
					matchedItem.setGjahr(countedMatches.get(0).getGjahr());
					matchedItem.setZeili(countedMatches.get(0).getZeili());
					matchedItem.setSitecode(countedMatches.get(0).getSitecode());
					matchedItem.setSloccode(countedMatches.get(0).getSloccode());
					matchedItem.setMatnr(countedMatches.get(0).getMatnr().replaceFirst("^0+(?!$)", ""));
					matchedItem.setMaktx(countedMatches.get(0).getMaktx());
					matchedItem.setMenge(countedMatches.get(0).getMenge());
					matchedItem.setMeins(countedMatches.get(0).getMeins());
					matchedItem.setErfmg(new BigDecimal(0.0).doubleValue());
					matchedItem.setErfme(countedMatches.get(0).getErfme());
					matchedItem.setXnull(countedMatches.get(0).getXnull());
					matchedItem.setBstar(countedMatches.get(0).getBstar());
					matchedItem.setSobkz(countedMatches.get(0).getSobkz());
					matchedItem.setLifnr(countedMatches.get(0).getLifnr());
					matchedItem.setRefIblnr(countedMatches.get(0).getRefIblnr());
					matchedItem.setRefZeili(countedMatches.get(0).getRefZeili());
					matchedItem.setWstiEnterdate(countedMatches.get(0).getWstiEnterdate());
					matchedItem.setWstiEntertime(countedMatches.get(0).getWstiEntertime());
					matchedItem.setDefault1(countedMatches.get(0).getDefault1());
					matchedItem.setSrno(countedMatches.get(0).getSrno());
					matchedItem.setManuallyAdded(countedMatches.get(0).getManuallyAdded());
					matchedItem.setUpdatedflag(countedMatches.get(0).getUpdatedflag());
					matchedItem.setDataAction(countedMatches.get(0).getDataAction());
					matchedItem.setBatchFg(countedMatches.get(0).getBatchFg());
					matchedItem.setCharg(countedMatches.get(0).getCharg());
					matchedItem.setFixId(countedMatches.get(0).getFixId());
					matchedItem.setCountType(countedMatches.get(0).getCountType());
					matchedItem.setScanned(matnr.replaceFirst("^0+(?!$)", ""));
				}
			}
		}
		// Marks the lookup as finished for the wait in ScanLbsTask.
		lookupDone = true;
		// Fewer than three parts means the pick-list entry had no vendor part. String.split drops
		// trailing empty parts, so "123~Desc~" gives two. Without a vendor, the item found above
		// is used; with one, a separate query adds LIFNR.
		if (extras.length < 3) {
			if (countedMatches != null && countedMatches.size() > 0) {
				// articleMode follows whether the matched row carries a fix id, so that saveCount
				// updates it. The rest runs on the UI thread because it touches views.
				articleMode = !matchedItem.getFixId().equalsIgnoreCase("");
				currentItem = matchedItem;
				runOnUiThread(() -> resetDefaultMode());
			} else {
				articleMode = false;
				runOnUiThread(() -> notifyNotFound());
			}
		} else {
			// This query matches fixId as stored, without stripping zeros, and takes the first row
			// for this vendor.
			queryClause = "MATNR=? AND FIX_ID=? AND LIFNR=?";
			cursor = getContentResolver().query(
					ProviderContract.Uris.itemNewUri, null, queryClause,
					new String[] { matnr.replaceFirst("^0+(?!$)", ""), fixId,
							String.valueOf(extras[2]) }, null);
			ArrayList<ItemList_New> list = loadItemNewLists(cursor);
			countedMatches = list;
			if (list != null && list.size() > 0) {
				matchedItem = countedMatches.get(0);
				articleMode = !matchedItem.getFixId().equalsIgnoreCase("");
				currentItem = matchedItem;
				runOnUiThread(() -> focusQuantityInput());
			} else {
				articleMode = false;
				runOnUiThread(() -> notifyWithLifnr());
			}
		}
		// When the article belongs to a DEFAULT_1 group, the AppState caches are reloaded with
		// that group's items and EANs for the next cache lookup.
		if (currentItem != null && currentItem.getDefault1() != null) {
			loadItemsWithEans(matnr, currentItem);
		}
		runOnUiThread(() -> showExtraText());
	}

    // Confirm handler of the delete dialog. It removes the current manual row by IBLNR, FIX_ID and
    // ZEILI and lowers TOTALCOUNT when no row of that article is left. It then shows the first
    // remaining row of the LBS or clears the screen.
    private void deleteItem(DialogInterface dialog, int id) {
        dialog.dismiss();
        String whereClause = "IBLNR=? AND FIX_ID=? AND ZEILI=?";
        String[] whereArgs = new String[]{
                String.valueOf(currentItem.getIblnr()),
                String.valueOf(currentItem.getFixId()),
                String.valueOf(currentItem.getZeili())
        };
        ContentResolver contentResolver = getContentResolver();
        Uri mobileTable = ProviderContract.Uris.itemNewUri;
        contentResolver.delete(mobileTable, whereClause, whereArgs);

        // Check if item still exists
        ArrayList<ItemList_New> filteredItems = loadItemNewLists(
                getContentResolver().query(mobileTable, null, null, null, null)
        );

        // All ITEM_NEW rows are checked, not only this LBS. Any other row with the same article,
        // in any LBS, keeps TOTALCOUNT unchanged.
        boolean itemFound = false;
        for (int i = 0; i < filteredItems.size(); i++) {
            if (currentItem.getMatnr().equals(filteredItems.get(i).getMatnr())) {
                itemFound = true;
                break;
            }
        }

        if (!itemFound) {
            // The new total is the table_item count minus one.
            int newCount = countLbsRecords() - 1;
            insertTotalCount(newCount);
        }

        currentItem = null;

        // Move to next available item
        String query2 = "FIX_ID=? and IBLNR!='8888888888' ";
        ArrayList<ItemList_New> sameIds = loadItemNewLists(
                getContentResolver().query(ProviderContract.Uris.itemNewUri, null, query2, new String[]{String.valueOf(fixId)}, null)
        );

        // The first remaining row of this LBS that is not a balance row becomes current.
        if (sameIds.size() > 0) {
            currentItem = sameIds.get(0);
        } else {
            currentItem = null;
        }

        Toast.makeText(DetailEntry.this, "This article deleted successfully!", Toast.LENGTH_SHORT).show();

        // The scanned code is shown when the row has one, otherwise its article number.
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

    // This returns the matchFound flag. setMatchFound sets it.
    public static boolean hasMatchingItem(DetailEntry detailEntry) {
        return detailEntry.matchFound;
    }

    public static boolean setMatchFound(DetailEntry detailEntry, boolean matchFound) {
        detailEntry.matchFound = matchFound;
        return matchFound;
    }

    // Each static accessor here reads, writes or fills one field of the given instance and returns
    // the value involved.
    public static ArrayList getFixtureList(DetailEntry detailEntry) {
        return detailEntry.fixtureList;
    }

    // OK handler of the save dialog. With a connected active network, it posts through
    // saveWithProgress using a new non-cancelable progress dialog. Without one, it sends message
    // 1000. The dialog is dismissed in both cases.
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
            msg.what = 1000;
            uiHandler.sendMessage(msg);
        }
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

    // Shows the device id set in onCreate.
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
        // A call made while computingTotals is already set skips computeTotals. The flag is cleared
        // on every exit.
        if (!computingTotals) {
            computingTotals = true;
            computeTotals();
        }
        computingTotals = false;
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
        // computeTotals queries the provider, so it runs off the main thread and posts its dialog
        // back with runOnUiThread.
        new Thread(DetailEntry.this::recalcTotalsOnce).start();
    }

    public static void loadItem(DetailEntry detailEntry) {
        detailEntry.searchMaterials();
    }

    public static void applyDefaultItem(DetailEntry detailEntry, String item, ItemList_New itemList_New) {
        detailEntry.loadItemsWithEans(item, itemList_New);
    }

    // Search key: a new ScanLbsTask gets the trimmed field text. Other editor actions do nothing,
    // and returning true consumes every action.
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            progressDialog = new ProgressDialog(DetailEntry.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            addConfirmed = false;
            String inputText = scanInput.getText().toString().trim();
            // The task checks the length of this trimmed text, but it reads eanCode from the field
            // again.
            new ScanLbsTask(progressDialog, inputText).execute(new Void[0]);
        }
        return true;
    }

    public static ArrayList loadItems(DetailEntry detailEntry, Cursor cursor) {
        return detailEntry.loadItemLists(cursor);
    }

    public static void showAlertFor(DetailEntry detailEntry, String message) {
        detailEntry.showAlert(message);
    }

    // Done key on the quantity field. It sets articleMode from whether a row exists with this
    // article, LBS, count type, line and document, then validates and saves. It stops instead when
    // the item is zero-flagged with a count of 0.
    private boolean onQuantityEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (currentItem != null) {
                // The article number is stripped of zeros and spaces, upper-cased and stripped
                // again to match the stored MATNR form.
                String matnr = stripLeadingZeros(currentItem.getMatnr());
                matnr = matnr.toUpperCase();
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
                        getContentResolver().query(ProviderContract.Uris.itemNewUri, null, where, whereArgs, null));
                // An existing row is updated, otherwise a new one is inserted
                articleMode = changes.size() > 0;
                if (currentItem.getErfmg() != null && currentItem.getXnull() != null) {
                    // A zero count that is also zero-flagged must be unflagged before a typed
                    // quantity is saved.
                    if (currentItem.getErfmg() == 0.0 && currentItem.getXnull().equalsIgnoreCase("X")) {
                        showAlert("Uncheck 0-Flag.");
                    } else {
                        validateQuantity();
                    }
                }
            }
            scanInput.requestFocus();
        }
        // Returning false lets the default handling of the action run as well.
        return false;
    }

    public static ImageView getStatusIcon(DetailEntry detailEntry) {
        return detailEntry.statusIcon;
    }

    public static boolean isWifiEnabled(DetailEntry detailEntry) {
        return detailEntry.wifiEnabled;
    }

    // Flips minusMode and swaps the drawable so the button shows the current direction.
    private void togglePlusMinus(View v) {
        if (!minusMode) {
            plusButton.setBackgroundResource(R.drawable.minus);
            minusMode = true;
        } else {
            plusButton.setBackgroundResource(R.drawable.plus);
            minusMode = false;
        }
    }

    public static boolean setWifiEnabled(DetailEntry detailEntry, boolean wifiEnabled) {
        detailEntry.wifiEnabled = wifiEnabled;
        return wifiEnabled;
    }

    // Left-pads with zeros to the given length: "7" with 3 gives "007", and "1234" stays as it is.
    public String padWithZeros(String result, int length) {
        StringBuilder resultBuilder = new StringBuilder(result);
        while (resultBuilder.length() < length) {
            resultBuilder.insert(0, "0");
        }
        return resultBuilder.toString();
    }

    // Runs on a worker thread. The total quantity sums ERFMG over every ITEM_NEW row except
    // balance rows. Done and pending are judged per article against countAllItems, and the summary
    // is shown on the UI thread.
    public void computeTotals() {
        int totalRecords = countAllItems();
        String whereClause = null;
        Uri mobileTable = ProviderContract.Uris.itemNewUri;
        ArrayList<ItemList_New> allItems = loadItemNewLists(getContentResolver().query(mobileTable, null, whereClause, null, null));
        double totalSum = 0.0;
        for (int i = 0; i < allItems.size(); i++) {
            if (!allItems.get(i).getIblnr().equals("8888888888")) {
                totalSum = totalSum + allItems.get(i).getErfmg();
            }
        }
        // Keep one entry per material
        Set<String> build = new HashSet<>();
        // The first row of each MATNR is the one kept, so done and pending read that row's
        // quantity and zero flag.
        Iterator<ItemList_New> iterator = allItems.iterator();
        while (iterator.hasNext()) {
            if (!build.add(iterator.next().getMatnr())) {
                iterator.remove();
            }
        }
        int doneCount = 0;
        for (int j = 0; j < allItems.size(); j++) {
            // An article counts as done when its quantity is above 0 or its zero flag is set, and
            // it is not a balance row. Example: with 5 from countAllItems and rows A at 2.0, B at
            // 0 flagged and C at 0, the summary reads total 2.0, done 2 out of 5, pending 3.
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
            // Decimals are cut, not rounded: 12.34567 shows as "12.345".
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

    // Runs loadArticle on a new thread, which posts its UI work back with runOnUiThread.
    public void fetchInBackground(String matnr, String lifnr) {
        new Thread(() -> loadArticle(matnr, lifnr)).start();
    }

    // Applies the entered quantity to currentItem and writes it to ITEM_NEW. It updates the
    // existing row when articleMode is set and inserts one otherwise. A negative total is undone
    // and nothing is written, and an exception in the first block ends the save.
    public void saveCount() {
        Calendar c;
        Date cDate = null;
        Time cTime = null;

        // Builds today at midnight and the current time of day. A time of exactly 00:00:00 becomes
        // 00:01:00.
        try {
            String dateformat = "dd.MM.yyyy";
            c = Calendar.getInstance();

            SimpleDateFormat df = new SimpleDateFormat(dateformat);
            String formattedDate = df.format(c.getTime());
            cDate = new Date(df.parse(formattedDate).getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String strTime = sdf.format(c.getTime());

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
            // When the unit on screen differs from the item's ERFME, entryUom becomes the MSEH3 of
            // the last UOM row whose BUOM is set, with leading zeros removed.
            if (!entryUom.equalsIgnoreCase(currentItem.getErfme())) {
                String matnr = currentItem.getMatnr();
                matnr = matnr.replaceFirst("^0+(?!$)", "");
                String where = "MATNR=?";
                ArrayList<UomList> changes = parseUomList(
                        getContentResolver().query(ProviderContract.Uris.uomUri, null, where, new String[]{matnr}, null));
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
            // Only scan option "default" reads the typed quantity. An empty field leaves the
            // item's count as it is.
            if (AppSettings.scanOption.equalsIgnoreCase("default")) {
                if (countInput.getText().toString().trim().length() == 0) {
                    quantity = 0.0;
                } else {
                    quantity = Double.parseDouble(countInput.getText().toString().trim());
                    currentItem.setWstiEnterdate(cDate.toString());
                    currentItem.setWstiEntertime(cTime.toString());
                    // A first entry sets the count. Later entries add to it, unless the zero box
                    // is checked, which sets it to 0. Example: a count of 3 and a typed 2 give 5.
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

            // The item is stamped with the current count type and LBS before it is written.
            currentItem.setCountType(countType.trim());
            currentItem.setFixId(fixId);

            String whereClause = "FIXID=? AND COUNTTYPE=?";
            // documentTable, set here, is reused by the SRNO lookup below.
            documentTable = ProviderContract.Uris.fixtureUri;
            cursor = getContentResolver().query(documentTable, null, whereClause, new String[]{String.valueOf(fixId), countType.trim()}, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A missing fixture serial number does not stop the save
        try {
            // Count type R matches the fixture by FIXID alone. Other types also require PIUSER to
            // equal AppState.currentUser.
            String whereClause1;
            String[] whereArgs1;
            if (countType.equalsIgnoreCase("R")) {
                whereClause1 = "FIXID=? COLLATE NOCASE";
                whereArgs1 = new String[]{String.valueOf(fixId)};
            } else {
                whereClause1 = "FIXID=? AND PIUSER=? COLLATE NOCASE";
                whereArgs1 = new String[]{String.valueOf(fixId), String.valueOf(AppState.currentUser)};
            }

            cursor = getContentResolver().query(documentTable, null, whereClause1, whereArgs1, null);
            ArrayList<FixtureList> fixtureList = loadFixtureLists(cursor);
            currentItem.setSrno(fixtureList.get(0).getSrno());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            currentItem.setUpdatedflag("X");
            currentItem.setErfme(entryUom);
            // A negative total is rejected. The count goes back to 0 when zero-flagged, or to the
            // value shown in quantityView, and the field is focused for a new entry.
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
                // prepareRecord refreshes enterDate and enterTime, which both branches write as
                // the entry date and time.
                prepareRecord();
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
                    // to set articleMode. A null LIFNR matches a row whose LIFNR is null or empty.
                    String whereClause2 = "IBLNR=? AND ZEILI=? AND FIX_ID=? AND IFNULL(LIFNR,'')=?";
                    String[] whereArgs2 = new String[]{
                            String.valueOf(currentItem.getIblnr()),
                            String.valueOf(currentItem.getZeili()),
                            String.valueOf(currentItem.getFixId()),
                            currentItem.getLifnr() == null ? "" : currentItem.getLifnr()
                    };
                    // The update stores every column with UPDATED "X", which queues the row for
                    // the next post.
                    getContentResolver().update(ProviderContract.Uris.itemNewUri, contentValues, whereClause2, whereArgs2);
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
                    // The inserted row takes UPDATED from the item, which saveCount set to "X"
                    // above.
                    getContentResolver().insert(ProviderContract.Uris.itemNewUri, contentValues);
                }

                // After a save, the field and the running quantity are cleared and the shown count
                // is refreshed.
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
                // Scan option "default" keeps the quantity field ready for the next entry; the
                // other options return to the search field.
                if (AppSettings.scanOption.equalsIgnoreCase("default")) {
                    countInput.setEnabled(true);
                    countInput.setBackgroundResource(R.drawable.input_button);
                    countInput.requestFocus();
                } else {
                    scanInput.requestFocus();
                }
                // The zero box is enabled again only when lbsOpen is set and a fixture id exists.
                if (lbsOpen && !fixId.equals("")) {
                    zeroCheckBox.setEnabled(true);
                }
                // Minus mode lasts for one step, so the button returns to plus.
                if (minusMode) {
                    plusButton.setBackgroundResource(R.drawable.plus);
                    minusMode = false;
                }
            }
            // Closes the last fixture cursor opened above.
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Pads the code with zeros to 18 characters, the width at which the cache lookups compare
    // EAN11. "ABC12" becomes thirteen zeros followed by "ABC12". A code of 18 or more characters
    // is returned unchanged.
    public String convertEan(String ean) {
        // Calculate how many zeros to add (18 - length of the uppercase EAN)
        int zerosToAdd = 18 - ean.toUpperCase().length();

        // Build the result with leading zeros
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < zerosToAdd; i++) {
            sb.append("0");
        }

        // Append the original EAN (not the uppercase version)
        sb.append(ean);

        return sb.toString();
    }

    // Asks whether to add the unknown article. OK runs addManualArticle with the code kept in
    // fetchType; Cancel clears the search.
    public final void showAddItemDialog(String materialNumber) {
        fetchType = "";
        fetchType = materialNumber;

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(DetailEntry.this);
        confirmDialog.setCancelable(false);
        confirmDialog.setTitle("Info");
        confirmDialog.setMessage("Item does not exist in the Document, do you want to add?");
        confirmDialog.setInverseBackgroundForced(true);
        confirmDialog.setPositiveButton("Ok", (dlg, id) -> addManualArticle(dlg, id));
        confirmDialog.setNegativeButton("Cancel", (dlg, id) -> clearSearch(dlg, id));
        confirmDialog.create().show();
    }

    // Replaces the AppState caches with up to 10000 table_item rows and all EAN rows of their
    // materials, using one EAN query per item. It runs on worker threads: DataLoadTask and the
    // post callbacks.
    public void reloadItemCache() {
        AppState.cachedItems.clear();
        AppState.cachedEans.clear();
        Uri customQueryUri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
        String query = "select * from table_item limit 10000";
        ArrayList<ItemList> items = loadItemLists(getContentResolver().query(customQueryUri, null, query, null, null));
        ArrayList<EanList> allEans = new ArrayList<>();

        // The material number is stripped of leading zeros to match the MATNR form of the EAN
        // table.
        for (ItemList item : items) {
            String matnr = item.getMatnr().replaceFirst("^0+(?!$)", "");
            String whereClause = "MATNR=?";
            allEans.addAll(loadEanLists(getContentResolver().query(ProviderContract.Uris.eanUri, null, whereClause, new String[]{matnr}, null)));
        }
        AppState.cachedEans.addAll(allEans);
        AppState.cachedItems.addAll(items);
    }

    // Reloads AppState.cachedItems and AppState.cachedEans for all items that share the given item's DEFAULT_1
    // value.
    public final void loadItemsWithEans(String matnr, ItemList_New item) {
        AppState.cachedItems.clear();
        AppState.cachedEans.clear();
        String default1 = item.getDefault1();
        if (default1 != null) {
            // Load Custom Data from Table and assigned to ItemList.class
            Uri uri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
            // Quotes in the DEFAULT_1 value are doubled so they stay literal inside the SQL
            // string.
            String _query = "select * from table_item where DEFAULT_1='" + default1.replace("'", "''") + "' limit 10000";
            Cursor cursor = getContentResolver().query(uri, null, _query, null, null);
            AppState.cachedItems = loadItemLists(cursor);
            ArrayList<EanList> eans = new ArrayList<>();
            ArrayList<ItemList> records = new ArrayList<>(AppState.cachedItems);
            int total = (records.size());
            // EANs are fetched 200 materials per IN list, so 450 items give lists of 200, 200 and
            // 50.
            int limit = 200;
            int offset = 0;
            // Load Custom Data from Table and assigned to EanList.class, in batches of 200 materials
            uri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
            // The EAN batches go straight to the database through PiDatabaseHelper instead of
            // through the provider.
            SQLiteDatabase database = new PiDatabaseHelper(this).getReadableDatabase("DB_PASSPHRASE_PLACEHOLDER");
            while (total > offset) {
                int max = offset + limit;
                if (max > total) {
                    max = total;
                }
                // max1 is the size of this batch. It is at least 1 because the loop runs only
                // while total exceeds offset.
                int max1 = max - offset;
                String _query2 = "SELECT * FROM table_ean WHERE MATNR IN (" + buildPlaceholders(max1) + ")";
                String[] values = new String[max1];
                for (int i = offset; i < max; i++) {
                    values[i - offset] = records.get(i).getMatnr().replaceFirst("^0+(?!$)", "");
                }
                Cursor _cursor = database.rawQuery(_query2, values);
                eans.addAll(loadEanLists(_cursor));
                if (_cursor != null) {
                    _cursor.close();
                }
                offset += limit;
            }
            AppState.cachedEans.addAll(eans);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Modal alert with a single OK button. It must be called on the UI thread.
    public final void showAlert(String message) {
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle("Alert!")
                .setMessage(message)
                .setNeutralButton("OK", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    // Builds a SQL placeholder list for an IN clause: 3 gives "?,?,?". A count below one throws.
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

    // Makes currentItem a new object holding the fields of item, so later edits do not change the
    // source. The entry time becomes the current time, and SCANNED is not copied.
    public final void copyItemForEdit(ItemList_New item) {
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

    // Ends a search that found nothing. In add mode it offers to add the scanned code as a manual
    // article; otherwise it clears the field and sends message 500.
    public void submitInput() {
        if (addItemFlag) {
            entryUom = "";
            showAddItemDialog(scanInput.getText().toString().trim());
        } else {
            scanInput.setText("");
            scanInput.requestFocus();
            Message message = new Message();
            message.what = 500;
            uiHandler.sendMessage(message);
        }
    }

    // Moves the LBS label one fixture back when that index exists, showing the id without leading
    // zeros. It does not open the LBS.
    public final void showPreviousFix() {
        if ((fixIndex - 1) < fixList.size() && (fixIndex - 1) >= 0) {
            fixIndex = fixIndex - 1;
            fixIdView.setText(fixList.get(fixIndex).getFixId().replaceFirst("^0+(?!$)", ""));
        }
    }

    // Moves the LBS label one fixture forward when there is one.
    public final void showNextFix() {
        if ((fixIndex + 1) < fixList.size()) {
            fixIndex = fixIndex + 1;
            fixIdView.setText(fixList.get(fixIndex).getFixId().replaceFirst("^0+(?!$)", ""));
        }
    }

    public void refresh() {
        syncItemsWithServer();
    }

    // Builds the balance count dialog for the open LBS. The check box here is local and hides the
    // field of the same name; submitBalance receives it to decide between a zero balance and a
    // typed one.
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
        // Number-only input.
        balCountInput.setFilters(new InputFilter[]{countFilter});
        zeroCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onBalanceToggled(buttonView, isChecked));
        Button submitBtn = balCountDialog.findViewById(R.id.btn_ok_dialog_balcount);
        // OK stores the balance and closes the LBS. Cancel only closes the dialog, and the LBS
        // stays open.
        submitBtn.setOnClickListener(v -> submitBalance(zeroCheckBox, v));
        Button cancelBtn = balCountDialog.findViewById(R.id.btn_cancel_dialog_balcount);
        cancelBtn.setOnClickListener(v -> dismissDialog(v));
        balCountDialog.show();
    }

    // Closes the LBS without saving a count. ScanLbsTask calls it when a fixture that needs a
    // balance count has no counted rows. The static flags are cleared here and the screen on the
    // UI thread.
    public void resetState() {
        lbsOpen = false;
        lbsAssigned = false;
        runOnUiThread(() -> {
            closeLbs();
        });
    }

    // Shows the progress dialog, clears earlier return messages and posts on a new thread. The
    // post callbacks dismiss the dialog.
    public final void saveWithProgress(ProgressDialog progressDialog) {
        progressDialog.setMessage("Please wait, saving data to backend ... ");
        progressDialog.show();
        errorMessages.clear();
        // Off the main thread each post has answered when it returns, as postUpdatedItems expects.
        new Thread(() -> postUpdatedItems(progressDialog)).start();
    }

    // Applies one quantity step according to AppSettings.scanOption. "var" asks QuantityActivity
    // for the count, "one" adds or subtracts one and saves at once, and any other option leaves
    // the count for typing.
    @SuppressLint("DefaultLocale")
    public void applyQuantityChange() {
        // In "var" mode the result comes back to onActivityResult with changed false, which sets
        // ERFMG and validates.
        if (AppSettings.scanOption.equalsIgnoreCase("var")) {
            quantity = currentItem.getErfmg();
            Intent intent = new Intent(DetailEntry.this,
                    QuantityActivity.class);
            intent.putExtra("ActualQuan", quantity);
            startActivityForResult(intent, 1);
        } else if (AppSettings.scanOption.equalsIgnoreCase("one")) {
            Date sqlDate = null;
            Time sqlTime = null;
            try {
                Calendar calendar = Calendar.getInstance();
                java.util.Date today = calendar.getTime();
                DateFormat formatter = null;
                formatter = new SimpleDateFormat("dd.MM.yyyy");
                java.util.Date utilDate = formatter.parse(formatter
                        .format(today));
                sqlDate = new Date(utilDate.getTime());
                formatter = new SimpleDateFormat("HH:mm:ss");
                String dateAsString = formatter.format(today);
                if (dateAsString.equals("00:00:00"))
                    dateAsString = "00:01:00";
                java.util.Date utilDate1 = formatter.parse(dateAsString);
                sqlTime = new Time(utilDate1.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Example in plus mode: a count of 4 becomes 5. In minus mode, 0 stays 0 with a toast,
            // and minus mode ends.
            quantity = currentItem.getErfmg();
            // minusMode chooses the direction: false adds one, true subtracts one.
            if (!minusMode) {
                // A zero-flagged item with a count of 0 cannot be stepped up until the flag is
                // cleared.
                if (quantity == 0 && currentItem.getXnull().equalsIgnoreCase("X")) {
                    if (minusMode) {
                        plusButton.setBackgroundResource(R.drawable.plus);
                        minusMode = false;
                    }
                    showAlert("Uncheck 0-Flag.");
                } else {
                    quantity += 1;
                }
            } else {
                quantity -= 1;
                if (quantity < 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Quantity cannot be negative!",
                            Toast.LENGTH_SHORT).show();
                    quantity = 0;
                }
                if (quantity == 0) {
                    zeroCheckBox.setEnabled(true);
                    plusButton.setBackgroundResource(R.drawable.plus);
                    minusMode = false;
                }
            }
            currentItem.setErfmg(quantity);
            currentItem.setWstiEnterdate(sqlDate.toString());
            currentItem.setWstiEntertime(sqlTime.toString());
            // The unit is copied only when it is non-empty, otherwise the previous entryUom
            // is kept.
            if (!(currentItem.getErfme() == null || currentItem.getErfme().equalsIgnoreCase(""))) {
                entryUom = currentItem.getErfme();
            }
            // In this mode the quantity field is normally empty, so validateQuantity finds nothing
            // too long and calls saveCount.
            validateQuantity();
            scanInput.setText("");
            scanInput.requestFocus();
        } else {
            // Other options pass the count through BigDecimal and back, which leaves its value
            // unchanged.
            quantity = currentItem.getErfmg();
            BigDecimal ad = BigDecimal.valueOf(quantity);
            currentItem.setErfmg(ad.doubleValue());
        }
    }

	// Posts every local row flagged UPDATED='X' for the current site and storage location, in
	// batches of 100. If there are none, it posts the count-time data instead when a count time is
	// flagged as updated. Run off the main thread (saveWithProgress), each post's callback has run
	// when post returns; it marks rows posted or failed and sends message 600 to the UI handler.
	public void postUpdatedItems(final ProgressDialog dialog) {
		// Clears the text and lists left from an earlier run; errorText then collects this run's
		// return messages.
		errorText = "";
		itemList.clear();
		eanList.clear();
		uomList.clear();
		articleList.clear();
		Uri uri = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
		// shared with the response callbacks, which reuse it for their own selections
		final String[] selection = { "select * from table_item_new where SITECODE='" + AppSettings.siteCode
				+ "' AND SLOCCODE='" + AppSettings.slocCode
				+ "' AND UPDATED='X' COLLATE NOCASE limit 10000" };
		Cursor cursor = getContentResolver().query(uri, null, selection[0], null, null);
		final ArrayList<ItemList> batch = new ArrayList<ItemList>();
		updatedItems = loadItemLists(cursor);
		// size is taken before any batch is posted. A size of 0 selects the count-time post below.
		int size = updatedItems.size();
		// 0 = nothing posted yet, 1 = posted, -1 = a batch failed
		final int[] result = { 0 };
		syncErrorCount = 0;

		// items are posted in batches of 100; an exception stops the remaining batches
		for (int start = 0; start < updatedItems.size(); start += 100) {
			try {
				AppState.syncInProgress = true;
				batch.clear();
				// end is capped at the list size, so 250 rows post as 0-99, 100-199 and 200-249.
				int end = start + 100;
				if (updatedItems.size() < end) {
					end = updatedItems.size();
				}
				for (int i = start; i < end; i++) {
					batch.add(updatedItems.get(i));
				}
				// Cleared before each ODataClient so only this batch's check decides whether it is
				// posted.
				ImportSync.hasError = false;
				new ODataClient();
				if (!ImportSync.hasError) {
					// The batch is built into one payload; rows with no count and no zero flag are
					// left out.
					String payload = buildSubmitPayload(batch);
					AppState.nothingToSync = false;
					// An empty payload is not sent. It only sets AppState.nothingToSync.
					if (!payload.equalsIgnoreCase("")) {
						ODataClient.Companion.getInstance().post(AppState.postImportUrl, payload, "application/json",
								new ResponseCallback<String>() {
									@Override
									public void onFailure(ApiError error) {
										// A failed call only closes the dialog. The rows keep
										// UPDATED='X' for the next attempt.
										dialog.dismiss();
									}

									@Override
									public void onResponse(int code, String message, ApiResponse<String> response,
											ResponseHeaders headers) {
										if (response.isSuccessful()) {
											dialog.dismiss();
											String body = AppState.importResponse = response.getBody();
											try {
												if (body != null) {
													handleBatchResponse();
												} else {
													// A successful response without a body counts as a
													// failure, and the batch is flagged UPDATED again.
													result[0] = -1;
													DetailEntry.this.markUpdatedFlags(batch);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											dialog.dismiss();
										}
									}

									// Applies one answer in this order: collect the return
									// messages, clear UPDATED on the batch, store the returned EAN
									// and UOM rows, replace manual rows with the server's items,
									// then re-flag the rows named by error returns.
									private void handleBatchResponse() {
										FetchPostImportSet set = new Gson().fromJson(AppState.importResponse,
												FetchPostImportSet.class);
										FetchPostImportSet.Data.D data = set.getData().getD();
										List<FetchPostImportToReturn> returns = data.getFPImportToReturn().getResults();
										for (int i = 0; i < returns.size(); i++) {
											DetailEntry.this.errorText = DetailEntry.this.errorText + "\n"
													+ returns.get(i).getErrmsg();
										}
										// Flags are cleared first so that the error handling at
										// the end can set them again for the rows that failed.
										DetailEntry.this.clearUpdatedFlags(batch);
										String pievntno = data.getPievntno();

										// The returned EAN rows are inserted so the new articles
										// can be found by scan.
										if (data.getFPImportToEAN() != null) {
											List<FetchPostImportToEAN> eans = data.getFPImportToEAN().getResults();
											for (int i = 0; i < eans.size(); i++) {
												ContentValues values = new ContentValues();
												// strip leading zeros from the material number
												values.put("MATNR", eans.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
												values.put("MEINH", eans.get(i).getMeinh());
												values.put("EAN11", eans.get(i).getEan11());
												DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.eanUri, values);
											}
										}

										if (data.getFPImportToUOM() != null) {
											List<FetchPostImportToUOM> uoms = data.getFPImportToUOM().getResults();
											for (int i = 0; i < uoms.size(); i++) {
												ContentValues values = new ContentValues();
												values.put("MATNR", uoms.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
												values.put("MEINH", uoms.get(i).getMeinh());
												values.put("MSEHL", uoms.get(i).getMsehl());
												values.put("UMREZ", uoms.get(i).getUmrez());
												values.put("UMREN", uoms.get(i).getUmren());
												values.put("BUOM", uoms.get(i).getBuom());
												values.put("MSEH3", uoms.get(i).getMseh3());
												values.put("ISOCODE", uoms.get(i).getIsocode());
												DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.uomUri, values);
											}
										}

										if (data.getFPImportToItems() != null) {
											List<FetchPostImportToItems> postedItems = data.getFPImportToItems().getResults();
											for (int i = 0; i < postedItems.size(); i++) {
												FetchPostImportToItems item = postedItems.get(i);
												// Each returned item removes the manual row it
												// answers, found by its REF_IBLNR and REF_ZEILI.
												// Only items with DATA_ACTION "EDT" are stored
												// again, under the server's IBLNR and ZEILI.
												selection[0] = "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=?"
														+ " AND MANUALLY_ADDED='X'  COLLATE NOCASE";
												DetailEntry.this.getContentResolver().delete(ProviderContract.Uris.itemNewUri,
														selection[0], new String[] { String.valueOf(AppSettings.siteCode),
																String.valueOf(AppSettings.slocCode),
																String.valueOf(item.getRefIblnr()),
																String.valueOf(item.getRefZeili()) });
												if (!item.getDataAction().equalsIgnoreCase("EDT")) {
													continue;
												}

												ContentValues values = new ContentValues();
												values.put("EVENTNO", pievntno);
												values.put("IBLNR", item.getIblnr());
												values.put("GJAHR", item.getGjahr());
												values.put("ZEILI", item.getZeili());
												values.put("SRNO", item.getSrno());
												values.put("COUNT_TYPE", item.getCountType());
												values.put("SITECODE", item.getSitecode());
												values.put("SLOCCODE", item.getSloccode());
												values.put("MATNR", item.getMatnr().replaceFirst("^0+(?!$)", ""));
												values.put("MAKTX", item.getMaktx());
												values.put("BATCH_FG", item.getBatchFg() == null ? "" : item.getBatchFg());
												values.put("CHARG", item.getCharg() == null ? "" : item.getCharg());
												values.put("FIX_ID", item.getFixId().replaceFirst("^0+(?!$)", ""));
												values.put("MENGE", item.getMenge());
												values.put("MEINS", item.getMeins());
												values.put("ERFMG", item.getErfmg());
												values.put("ERFME", item.getErfme());
												values.put("XNULL", item.getXnull() == null ? "" : item.getXnull());
												values.put("BSTAR", item.getBstar());
												values.put("SOBKZ", item.getSobkz() == null ? "" : item.getSobkz());
												values.put("LIFNR", item.getLifnr() == null ? "" : item.getLifnr());
												values.put("REF_IBLNR", item.getRefIblnr());
												values.put("REF_ZEILI", item.getRefZeili());
												// Refreshes enterDate and enterTime, which are
												// read on the next two lines.
												DetailEntry.this.prepareRecord();
												values.put("WSTI_ENTERDATE", "" + DetailEntry.this.enterDate);
												values.put("WSTI_ENTERTIME", "" + DetailEntry.this.enterTime);
												values.put("DATA_ACTION", item.getDataAction());
												values.put("DEFAULT_1", item.getDefault1());
												values.put("DEFAULT_2", item.getDefault2());
												values.put("DEFAULT_3", item.getDefault3());
												values.put("MANUALLY_ADDED", "");
												// selection[0] now keys table_item by the reference
												// document and line.
												selection[0] = "IBLNR=? AND ZEILI=?";
												String[] refArgs = { String.valueOf(item.getRefIblnr()),
														String.valueOf(item.getRefZeili()) };
												DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.itemNewUri, values);

												// add the item to the item table when it is not there yet
												if (DetailEntry.this.getContentResolver()
														.query(ProviderContract.Uris.itemUri, null, selection[0], refArgs, null)
														.getCount() == 0) {
													ContentValues itemValues = new ContentValues();
													itemValues.put("EVENTNO", pievntno);
													itemValues.put("IBLNR", item.getIblnr());
													itemValues.put("GJAHR", item.getGjahr());
													itemValues.put("ZEILI", item.getZeili());
													itemValues.put("SRNO", item.getSrno());
													itemValues.put("COUNT_TYPE", item.getCountType());
													itemValues.put("SITECODE", item.getSitecode());
													itemValues.put("SLOCCODE", item.getSloccode());
													itemValues.put("MATNR", item.getMatnr().replaceFirst("^0+(?!$)", ""));
													itemValues.put("MAKTX", item.getMaktx());
													itemValues.put("BATCH_FG", item.getBatchFg() == null ? "" : item.getBatchFg());
													itemValues.put("CHARG", item.getCharg() == null ? "" : item.getCharg());
													itemValues.put("FIX_ID", item.getFixId().replaceFirst("^0+(?!$)", ""));
													itemValues.put("MENGE", item.getMenge());
													itemValues.put("MEINS", item.getMeins());
													// A new table_item row gets a count of 0.0; the
													// counted value stays in ITEM_NEW.
													itemValues.put("ERFMG", "0.0");
													itemValues.put("ERFME", item.getErfme());
													itemValues.put("XNULL", item.getXnull() == null ? "" : item.getXnull());
													itemValues.put("BSTAR", item.getBstar());
													itemValues.put("SOBKZ", item.getSobkz() == null ? "" : item.getSobkz());
													itemValues.put("LIFNR", item.getLifnr() == null ? "" : item.getLifnr());
													itemValues.put("REF_IBLNR", item.getRefIblnr());
													itemValues.put("REF_ZEILI", item.getRefZeili());
													itemValues.put("MANUALLY_ADDED", "");
													itemValues.put("DATA_ACTION", item.getDataAction());
													itemValues.put("DEFAULT_1", item.getDefault1());
													itemValues.put("DEFAULT_2", item.getDefault2());
													itemValues.put("DEFAULT_3", item.getDefault3());
													DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.itemUri, itemValues);
												}

												// The caches are rebuilt so later scans find the new
												// article.
												DetailEntry.this.reloadItemCache();
												DetailEntry.this.postedItem = new ItemList_New();
												ItemList_New posted = DetailEntry.this.postedItem;
												posted.setEventNo(pievntno);
												posted.setIblnr(item.getIblnr());
												posted.setGjahr(item.getGjahr());
												posted.setZeili(item.getZeili());
												posted.setSitecode(item.getSitecode());
												posted.setSloccode(item.getSloccode());
												posted.setMatnr(item.getMatnr().replaceFirst("^0+(?!$)", ""));
												posted.setMaktx(item.getMaktx());
												posted.setMenge(item.getMenge() != null ? item.getMenge() : "");
												posted.setMeins(item.getMeins());
												posted.setErfmg(Double.parseDouble(item.getErfmg()));
												posted.setErfme(item.getErfme());
												posted.setXnull(item.getXnull() == null ? "" : item.getXnull());
												posted.setBstar(item.getBstar());
												posted.setSobkz(item.getSobkz() == null ? "" : item.getSobkz());
												posted.setLifnr(item.getLifnr() == null ? "" : item.getLifnr());
												posted.setRefIblnr(item.getRefIblnr());
												posted.setRefZeili(item.getRefZeili());
												posted.setWstiEnterdate(DetailEntry.this.enterDate);
												posted.setWstiEntertime(DetailEntry.this.enterTime);
												posted.setDefault1(item.getDefault1());
												posted.setSrno(item.getSrno());
												posted.setManuallyAdded("");
												posted.setUpdatedflag("");
												posted.setDataAction(item.getDataAction());
												posted.setBatchFg(item.getBatchFg() == null ? "" : item.getBatchFg());
												posted.setCharg(item.getCharg() == null ? "" : item.getCharg());
												posted.setFixId(item.getFixId().replaceFirst("^0+(?!$)", ""));
												posted.setCountType(item.getCountType());
											}
										}

										// A batch answered successfully marks the run as posted
										// unless a batch before it failed.
										if (result[0] != -1) {
											result[0] = 1;
										}
										String summary = "";
										for (int i = 0; i < returns.size(); i++) {
											FetchPostImportToReturn ret = returns.get(i);
											summary = summary + " " + ret.getErrmsg() + "\n";
											DetailEntry.this.errorMessages.add(ret.getErrmsg());
											// A return of type "e" counts as a sync error and
											// re-flags the count times. It also re-queues items:
											// only the named manual row when IBLNR is 9999999999
											// (its LINNO padded to three digits), otherwise the
											// whole batch.
											if (ret.getType().equalsIgnoreCase("e")) {
												result[0] = -1;
												DetailEntry.this.syncErrorCount++;
												DetailEntry.this.markCountUpdated();
												if (ret.getIblnr() == null) {
													DetailEntry.this.markUpdatedFlags(batch);
												} else if (ret.getIblnr().equalsIgnoreCase("9999999999")) {
													DetailEntry.this.markItemUpdated(ret.getIblnr(),
															ret.getLinno().replaceFirst("^0+(?!$)", ""));
												} else {
													DetailEntry.this.markUpdatedFlags(batch);
												}
											}
										}
										// Message 600 shows errorText on the UI thread.
										Message message = new Message();
										message.what = 600;
										DetailEntry.this.uiHandler.sendMessage(message);
									}
								});
					} else {
						// nothingToSync is set when no row of the batch qualified for the payload.
						AppState.nothingToSync = true;
						ImportSync.hasError = false;
					}
				}
			} catch (Exception e) {
				// On an exception, the current batch is flagged UPDATED again and no later batch
				// is posted.
				if (batch.size() > 0) {
					markUpdatedFlags(batch);
				}
				break;
			}
		}

		// result ends at 1 only when some batch was answered with a body and none was marked
		// failed. Only then are the count-time flags cleared.
		if (result[0] == 1) {
			resetCountFlag();
		}

		// without updated items, count times flagged as updated are posted instead
		boolean ctimePosted = false;
		// With no updated item rows, the count-time rows of this event and count type that are
		// still flagged "X" are posted on their own.
		if (size == 0) {
			selection[0] = "PIEVNTNO=? AND COUNTTYPE=?";
			Cursor ctimeCursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, selection[0],
					new String[] { String.valueOf(eventNo), String.valueOf(countType) }, null);
			boolean hasUpdatedCtime = false;
			try {
				ArrayList<CtimeList> ctimes = loadCtimeLists(ctimeCursor);
				for (CtimeList ctime : ctimes) {
					if (ctime.getUPDATEDFLAG() != null && ctime.getUPDATEDFLAG().equalsIgnoreCase("X")) {
						hasUpdatedCtime = true;
						break;
					}
				}
				// Clears a failure left from earlier so ODataClient decides afresh.
				if (hasUpdatedCtime) {
					ImportSync.hasError = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (hasUpdatedCtime) {
				try {
					new ODataClient();
					if (!ImportSync.hasError) {
						// batch is empty here, so the payload carries only the flagged count
						// times.
						String payload = buildSubmitPayload(batch);
						AppState.nothingToSync = false;
						if (payload.equalsIgnoreCase("")) {
							AppState.nothingToSync = true;
							ImportSync.hasError = false;
						} else {
							AppState.nothingToSync = false;
							ODataClient.Companion.getInstance().post(AppState.postImportUrl, payload, "application/json",
									new ResponseCallback<String>() {
										@Override
										public void onFailure(ApiError error) {
											dialog.dismiss();
										}

										@Override
										public void onResponse(int code, String message, ApiResponse<String> response,
												ResponseHeaders headers) {
											if (response.isSuccessful()) {
												dialog.dismiss();
												if ((AppState.importResponse = response.getBody()) != null) {
													FetchPostImportSet set = new Gson().fromJson(AppState.importResponse,
															FetchPostImportSet.class);
													List<FetchPostImportToReturn> returns = set.getData().getD()
															.getFPImportToReturn().getResults();
													for (int i = 0; i < returns.size(); i++) {
														DetailEntry.this.errorText = DetailEntry.this.errorText + "\n"
																+ returns.get(i).getErrmsg();
													}
													// Success is reported before the returns are
													// checked. An "e" return below still calls
													// markCountUpdated.
													DetailEntry.this.resetCountFlag();
													String summary = "";
													for (int i = 0; i < returns.size(); i++) {
														summary = summary + " " + returns.get(i).getErrmsg() + "\n";
														DetailEntry.this.errorMessages.add(returns.get(i).getErrmsg());
														if (returns.get(i).getType().equalsIgnoreCase("e")) {
															DetailEntry.this.markCountUpdated();
														}
													}
													Message msg = new Message();
													msg.what = 600;
													DetailEntry.this.uiHandler.sendMessage(msg);
												}
											} else {
												dialog.dismiss();
											}
										}
									});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ctimePosted = true;
			}
		}

		// Nothing was posted at all, which is reported as all data saved.
		if (size == 0 && !ctimePosted) {
			Message message = new Message();
			message.what = 900;
			uiHandler.sendMessage(message);
		}
		// ImportSync.hasError still set after the posts sends message 1001. Success needs item
		// rows posted and no error return.
		if (ImportSync.hasError) {
			Message message = new Message();
			message.what = 1001;
			uiHandler.sendMessage(message);
		} else if (size != 0 && syncErrorCount == 0) {
			Message message = new Message();
			message.what = 900;
			uiHandler.sendMessage(message);
		}
		// Clears the sync flag that each batch set.
		AppState.syncInProgress = false;
	}

	// Shows currentItem. It fills the unit spinner from the UOM rows of the article, selects the
	// stored unit or the base unit, and fills the labels, the zero box and the vendor row. In scan
	// option "default" it also readies the quantity field.
	public void populateFields() {
		try {
			ArrayList<String> uoms = new ArrayList<String>();
			ArrayList<UomList> list = new ArrayList<UomList>();

			String buoms = "";
			list.clear();
			String where = "MATNR=?";
			String[] whereArgs = {currentItem.getMatnr().replaceFirst("^0+(?!$)", "")};

			Uri u = ProviderContract.Uris.uomUri;
			Cursor cursor = getContentResolver().query(u, null, where, whereArgs,null);
			list = parseUomList(cursor);
			if (list.size() != 0) {
				uoms.clear();
				countTypeSpinner.setEnabled(true);
				for (int i = 0; i < list.size(); i++) {
					// Every UOM row whose MATNR contains the article number adds its MSEH3 unit to
					// the spinner.
					if (list.get(i).getMATNR().replaceFirst("^0+(?!$)", "").contains(currentItem.getMatnr().replaceFirst("^0+(?!$)", ""))) {
						uoms.add(list.get(i).getMSEH3());
					}
					// The base unit is the MSEH3 of the last row with BUOM set.
					if (list.get(i).getBUOM() != null&& !list.get(i).getBUOM().equalsIgnoreCase("")) {
						buoms = list.get(i).getMSEH3().replaceFirst("^0+(?!$)", "");
					}
				}
			} else {
				uoms.clear();
				countText.setText("");
				entryUom = "";
				countTypeSpinner.setEnabled(false);
			}
			list.clear();
			String erfme = currentItem.getErfme();
			// The spinner lists the collected units. With no UOM rows it is empty and disabled.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, uoms);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			countTypeSpinner.setAdapter(adapter);

			// With no stored entry unit, the spinner falls back to the BUOM unit; otherwise the
			// stored ERFME is selected and kept as entryUom.
			if (erfme == null || erfme.equalsIgnoreCase("")) {
				// ArrayAdapter.getPosition returns -1 when the unit is not in the list.
				countTypeSpinner.setSelection(adapter.getPosition(buoms));
				entryUom = buoms;
			} else {
				countTypeSpinner.setSelection(adapter.getPosition(erfme));

				entryUom = erfme;
			}

			balanceView.setText(stripLeadingZeros(currentItem.getIblnr()));
			countView.setText(stripLeadingZeros(currentItem.getMatnr()));
			eanLabel.setText(currentItem.getMaktx());
			// Counts other than 0 are shown cut to three decimals: 1.23456 shows as "1.234".
			if(currentItem.getErfmg() !=0.0){
			String qty = "" + currentItem.getErfmg();
			String[] decimal = qty.split("\\.");
			if(decimal.length != 0){
				if(decimal[1].length() > 3){
					int temp = qty.indexOf(".");
					String qtywithTwoDecimal = qty.substring(0, temp+4);
					quantityView.setText("" + qtywithTwoDecimal);
				}else{
					quantityView.setText(qty);
				}
			}else{
				quantityView.setText(qty);
			}
			}else{
				quantityView.setText("" + 0.0);
			}
			// setChecked notifies onCheckedChanged when the state changes, so loading an article
			// can write its XNULL flag back through that listener.
			zeroCheckBox.setChecked(currentItem.getXnull().equalsIgnoreCase("X"));
			// The vendor row is shown only for articles with a LIFNR.
			if (currentItem.getLifnr() == null
					|| currentItem.getLifnr().equalsIgnoreCase(""))

			{
				detailsLayout.setVisibility(View.GONE);

			} else {
				detailsLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(currentItem.getLifnr());
			}

			// Both fields are emptied after the article is shown.
			scanInput.setText("");
			countInput.setText("");

			// The zero-count box is unlocked only while lbsOpen is set and a fixId is present.
			if (lbsOpen && !fixId.equals("")) {
				zeroCheckBox.setEnabled(true);
				zeroCheckBox.setClickable(true);
			}
			if(AppSettings.scanOption.equalsIgnoreCase("default")){

			countInput.setEnabled(true);
			countInput.setBackgroundResource(R.drawable.input_button);
			countInput.requestFocus();
			}

			// addConfirmed is cleared for the next scan.
			addConfirmed = false;

		} catch (NumberFormatException e) {
			
			e.printStackTrace();
		}
// With uomChangeFlag "N" the unit cannot be changed, whatever the code above enabled.
if(AppSettings.uomChangeFlag.equalsIgnoreCase("N")){
countTypeSpinner.setEnabled(false);	
}
	}

	//Update Items To Bapi
	public void syncItemsWithServer() {


		// Same posting flow as postUpdatedItems but without a progress dialog or result messages:
		// batches of 100 updated rows, or the count times alone when there are none. Wi-Fi is
		// turned off at the end.
		itemList.clear();
		eanList.clear();
		uomList.clear();
		articleList.clear();

		Cursor cursor;
		ArrayList<ItemList> batchItems = new ArrayList<ItemList>();
		Cursor mcCursor = null;
		Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"+ProviderContract.AUTHORITY + "/customquery");
		String[] selectionArgs = {"select * from table_item_new where SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode +"' AND UPDATED='X' COLLATE NOCASE " +
				"limit 10000"};
		cursor = getContentResolver().query(uri, null, selectionArgs[0], null, null);


		updatedItems = loadItemLists(cursor);

		// i advances by batchSize at the end of each pass, so 250 rows post as 100, 100 and 50.
		int batchSize = 100;
		int itemsSize = updatedItems.size();

		try {
		for (int i = 0; i < updatedItems.size();) {

				 AppState.syncInProgress = true;
			batchItems.clear();
			if(updatedItems.size() < (i+batchSize))
			{
				for(int l = i; l<updatedItems.size();l++)
				{
					batchItems.add(updatedItems.get(l));
				}
			}
			else
			{
				for(int l = i; l<(i+batchSize);l++)
				{
					batchItems.add(updatedItems.get(l));
				}				
			}

				// The error flag is cleared before each client is created, so only this batch's
				// check counts.
				ImportSync.hasError = false;

				new ODataClient();
			if(!ImportSync.hasError) {
				String bodyitems = buildSubmitPayload(batchItems);
				AppState.nothingToSync = false;

				if (bodyitems.equalsIgnoreCase("")) {

					AppState.nothingToSync = true;
					ImportSync.hasError = false;
					
				} else {
					// The answer may come after batchItems holds the next batch, so it gets its own copy.
					final ArrayList<ItemList> batch = new ArrayList<ItemList>(batchItems);
					ODataClient.Companion
							.getInstance()
							.post(AppState.postImportUrl,
									bodyitems, "application/json", new ResponseCallback<String>() {
								@Override
								public void onFailure(ApiError error) {

								}

								@Override
								public void onResponse(int statusCode, String s, ApiResponse<String> apiResponse, ResponseHeaders headers) {
									if (!apiResponse.isSuccessful()) {
										return;
									}
									AppState.importResponse = apiResponse.getBody();
									if (AppState.importResponse != null) {
										final Gson mapper = new Gson();
										final FetchPostImportSet set = mapper.fromJson(AppState.importResponse, FetchPostImportSet.class);
										List<FetchPostImportToItems> list2 = set.getData().getD().getFPImportToItems().getResults();
										List<FetchPostImportToReturn> returnRows = set.getData().getD().getFPImportToReturn().getResults();
										// Flags are cleared on the whole batch before the error
										// returns re-flag the rows that failed.
										clearUpdatedFlags(batch);
										List<FetchPostImportToEAN> eanRows = set.getData().getD().getFPImportToEAN().getResults();
										List<FetchPostImportToUOM> uomRows = set.getData().getD().getFPImportToUOM().getResults();
										String eventNo = set.getData().getD().getPievntno();
										for (int j = 0; j < eanRows.size(); j++) {

											ContentValues cv = new ContentValues();

											cv.put("MATNR", eanRows.get(j).getMatnr().replaceFirst("^0+(?!$)", ""));
											cv.put("MEINH", eanRows.get(j).getMeinh());
											cv.put("EAN11", eanRows.get(j).getEan11());

											Uri eanUri = ProviderContract.Uris.eanUri;

											getContentResolver().insert(eanUri, cv);

										}
										for (int k2 = 0; k2 < uomRows.size(); k2++) {

											ContentValues cv = new ContentValues();
											cv.put("MATNR", uomRows.get(k2).getMatnr().replaceFirst(
													"^0+(?!$)", ""));
											cv.put("MEINH", uomRows.get(k2).getMeinh());
											cv.put("MSEHL", uomRows.get(k2).getMsehl());
											cv.put("UMREZ", uomRows.get(k2).getUmrez());
											cv.put("UMREN", uomRows.get(k2).getUmren());
											cv.put("BUOM", uomRows.get(k2).getBuom());
											cv.put("MSEH3", uomRows.get(k2).getMseh3());
											cv.put("ISOCODE", uomRows.get(k2).getIsocode());

											Uri uomUri = ProviderContract.Uris.uomUri;

											getContentResolver().insert(uomUri, cv);
										}

										for (int l = 0; l < list2.size(); l++) {


											// Each returned item removes the manual row it
											// answers. Only "EDT" items are inserted again under
											// the server keys.
											String deleteWhere = "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=? AND MANUALLY_ADDED='X'  COLLATE NOCASE";
											String[] deleteArgs = {String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode),
													String.valueOf(list2.get(l).getRefIblnr()), String.valueOf(list2.get(l).getRefZeili())};

											getContentResolver().delete(ProviderContract.Uris.itemNewUri, deleteWhere, deleteArgs);

											if (list2.get(l).getDataAction().equalsIgnoreCase("EDT")) {
												ContentValues cv = new ContentValues();
												cv.put("EVENTNO", eventNo);
												cv.put("IBLNR",
														list2.get(l).getIblnr());
												cv.put("GJAHR",
														list2.get(l).getGjahr());
												cv.put("ZEILI",
														list2.get(l).getZeili());
												cv.put("SRNO", list2
														.get(l).getSrno());
												cv.put("COUNT_TYPE", list2
														.get(l).getCountType());
												cv.put("SITECODE",
														list2.get(l).getSitecode());
												cv.put("SLOCCODE",
														list2.get(l).getSloccode());
												cv.put("MATNR", list2
														.get(l).getMatnr().replaceFirst("^0+(?!$)", ""));
												cv.put("MAKTX", list2
														.get(l).getMaktx());
												if (list2.get(l).getBatchFg() == null) {
													cv.put("BATCH_FG",
															"");
												} else {
													cv.put("BATCH_FG",
															list2.get(l).getBatchFg());
												}
												if (list2.get(l).getCharg() == null) {
													cv.put("CHARG",
															"");
												} else {
													cv.put("CHARG",
															list2.get(l).getCharg());
												}

												cv.put("FIX_ID", list2
														.get(l).getFixId().replaceFirst("^0+(?!$)", ""));
												cv.put("MENGE", list2
														.get(l).getMenge());
												cv.put("MEINS", list2
														.get(l).getMeins());
												cv.put("ERFMG", list2
														.get(l).getErfmg());
												cv.put("ERFME", list2
														.get(l).getErfme());
												if (list2.get(l).getXnull() == null) {
													cv.put("XNULL",
															"");
												} else {
													cv.put("XNULL",
															list2.get(l).getXnull());
												}
												cv.put("BSTAR", list2
														.get(l).getBstar());

												if (list2.get(l).getSobkz() == null) {
													cv.put("SOBKZ",
															"");
												} else {
													cv.put("SOBKZ", list2
															.get(l).getSobkz());
												}

												if (list2.get(l).getLifnr() == null) {
													cv.put("LIFNR",
															"");
												} else {
													cv.put("LIFNR", list2.get(l).getLifnr());
												}

												cv.put("REF_IBLNR", list2.get(l).getRefIblnr());
												cv.put("REF_ZEILI", list2.get(l).getRefZeili());
												prepareRecord();
												cv.put("WSTI_ENTERDATE", "" + enterDate);
												cv.put("WSTI_ENTERTIME", "" + enterTime);
												cv.put("DATA_ACTION", list2.get(l).getDataAction());

												cv.put("DEFAULT_1", list2
														.get(l).getDefault1());

												cv.put("DEFAULT_2", list2
														.get(l).getDefault2());

												cv.put("DEFAULT_3", list2
														.get(l).getDefault3());
												cv.put("MANUALLY_ADDED", "");

												String itemWhere = "IBLNR=? AND ZEILI=?";
												String[] itemArgs = {String.valueOf(list2.get(l).getRefIblnr()), String.valueOf(list2.get(l).getRefZeili())};

												getContentResolver().insert(ProviderContract.Uris.itemNewUri, cv);

												Cursor cursor = getContentResolver().query(ProviderContract.Uris.itemUri, null, itemWhere, itemArgs, null);

												// A table_item row is added with a count of 0.0 when
												// the reference document and line are not there yet.
												if (cursor.getCount() == 0) {


													ContentValues cv1 = new ContentValues();


													cv1.put("EVENTNO", eventNo);
													cv1.put("IBLNR",
															list2.get(l).getIblnr());
													cv1.put("GJAHR",
															list2.get(l).getGjahr());
													cv1.put("ZEILI",
															list2.get(l).getZeili());
													cv1.put("SRNO", list2
															.get(l).getSrno());
													cv1.put("COUNT_TYPE", list2
															.get(l).getCountType());
													cv1.put("SITECODE",
															list2.get(l).getSitecode());
													cv1.put("SLOCCODE",
															list2.get(l).getSloccode());
													cv1.put("MATNR", list2
															.get(l).getMatnr().replaceFirst("^0+(?!$)", ""));
													cv1.put("MAKTX", list2
															.get(l).getMaktx());
													if (list2.get(l).getBatchFg() == null) {
														cv1.put("BATCH_FG",
																"");
													} else {
														cv1.put("BATCH_FG",
																list2.get(l).getBatchFg());
													}
													if (list2.get(l).getCharg() == null) {
														cv1.put("CHARG",
																"");
													} else {
														cv1.put("CHARG",
																list2.get(l).getCharg());
													}

													cv1.put("FIX_ID", list2
															.get(l).getFixId().replaceFirst("^0+(?!$)",""));
													cv1.put("MENGE", list2
															.get(l).getMenge());
													cv1.put("MEINS", list2
															.get(l).getMeins());
													cv1.put("ERFMG", "0.0");
													cv1.put("ERFME", list2
															.get(l).getErfme());
													if (list2.get(l).getXnull() == null) {
														cv1.put("XNULL",
																"");
													} else {
														cv1.put("XNULL",
																list2.get(l).getXnull());
													}
													cv1.put("BSTAR", list2
															.get(l).getBstar());
													if (list2.get(l).getSobkz() == null) {
														cv1.put("SOBKZ",
																"");
													} else {
														cv1.put("SOBKZ", list2
																.get(l).getSobkz());
													}
													if (list2.get(l).getLifnr() == null) {
														cv1.put("LIFNR",
																"");
													} else {
														cv1.put("LIFNR", list2.get(l).getLifnr());
													}
													cv1.put("REF_IBLNR", list2.get(l).getRefIblnr());
													cv1.put("REF_ZEILI", list2.get(l).getRefZeili());
													cv1.put("MANUALLY_ADDED", "");
													cv1.put("DATA_ACTION", list2.get(l).getDataAction());
													cv1.put("DEFAULT_1", list2
															.get(l).getDefault1());

													cv1.put("DEFAULT_2", list2
															.get(l).getDefault2());

													cv1.put("DEFAULT_3", list2
															.get(l).getDefault3());

													getContentResolver().insert(ProviderContract.Uris.itemUri, cv1);
												}

												// The caches are rebuilt after each stored item.
												reloadItemCache();
											}
										}
										String message = "";
										for (int l = 0; l < returnRows.size(); l++) {
											message = message + " " + returnRows.get(l).getErrmsg()+"\n";
											// Error returns re-queue the named manual row when
											// IBLNR is 9999999999, otherwise the whole batch.
											if (returnRows.get(l).getType().equalsIgnoreCase("e")) {
												if (returnRows.get(l).getIblnr() == null) {
													markUpdatedFlags(batch);
												} else {
													if (returnRows.get(l).getIblnr() != null && returnRows.get(l).getIblnr().equalsIgnoreCase("9999999999")) {

														markItemUpdated(returnRows.get(l).getIblnr(), returnRows.get(l).getLinno().replaceFirst("^0+(?!$)", ""));
													} else {
														markUpdatedFlags(batch);
													}
												}
											}
										}
									}
								}
							});
				}
			}
				i = i + batchSize;
			}// end of for
		} catch (Exception e) {
			// An exception re-flags the batch being prepared and stops the remaining batches.
			if(batchItems.size() > 0) {
				markUpdatedFlags(batchItems);
			}
		}

		// batchItems is still empty here, because the batch loop did not run when itemsSize is zero.
		if (itemsSize == 0) {
			String ctimeWhere = "PIEVNTNO=? AND COUNTTYPE=?";
			String[] ctimeArgs = {String.valueOf(eventNo), String.valueOf(countType)};
			mcCursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, ctimeWhere, ctimeArgs, null);
			try {
				ArrayList<CtimeList> list = loadCtimeLists(mcCursor);
				if (list.size()>0) {
					for (CtimeList cCFlag : list) {
						// Only the first count-time row still flagged "X" triggers the post, but
						// the payload includes every flagged row.
						if(cCFlag.getUPDATEDFLAG()!= null && cCFlag.getUPDATEDFLAG().equalsIgnoreCase("X")){

							ImportSync.hasError = false;

							new ODataClient();

							if(!ImportSync.hasError) {
								String bodyCount = buildSubmitPayload(batchItems);
								AppState.nothingToSync = false;

								if (bodyCount.equalsIgnoreCase("")) {

									AppState.nothingToSync = true;
									ImportSync.hasError = false;

								} else {
									AppState.nothingToSync = false;

									ODataClient.Companion
											.getInstance()
											.post(AppState.postImportUrl,
													bodyCount, "application/json", new ResponseCallback<String>() {
												@Override
												public void onFailure(ApiError error) {

												}

												@Override
												public void onResponse(int statusCode, String s, ApiResponse<String> apiResponse, ResponseHeaders headers) {
													if (!apiResponse.isSuccessful()) {
														return;
													}
													AppState.importResponse = apiResponse.getBody();
													if (AppState.importResponse != null) {
														final Gson mapper = new Gson();
														final FetchPostImportSet set = mapper.fromJson(AppState.importResponse, FetchPostImportSet.class);
														List<FetchPostImportToReturn> returnRows = set.getData().getD().getFPImportToReturn().getResults();
														// Count-time flags are cleared on success and set
														// again if any return has type "e".
														resetCountFlag();

														String message = "";
														for (int l = 0; l < returnRows.size(); l++) {
															message = message + " " + returnRows.get(l).getErrmsg() + "\n";
															errorMessages.add(returnRows.get(l).getErrmsg());
															if (returnRows.get(l).getType().equalsIgnoreCase("e")) {
																markCountUpdated();
															}
														}

													}
												}
											});
								}
							}
							// only the first flagged count entry triggers a submit
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		 AppState.syncInProgress = false;


		try {
			// Wi-Fi is switched off on the UI thread once the posts have been sent.
			runOnUiThread(() -> {
				disableWifi();
			});
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

    // Empties the article area, disables the quantity field and the zero box, and gives the unit
    // spinner an empty list. Unchecking the box fires onCheckedChanged, which writes only while
    // lbsOpen is set and an item is loaded; each caller here has cleared lbsOpen or currentItem
    // first.
    public void clearFields() {
        this.balanceView.setText("");
        this.quantityView.setText("");
        this.eanLabel.setText("");
        this.statusLabel.setText("");
        this.zeroCheckBox.setChecked(false);
        this.zeroCheckBox.setEnabled(false);
        this.countView.setText("");
        this.countText.setText("");
        this.scanInput.setText("");
        this.countInput.setEnabled(false);
        this.countInput.setBackgroundResource(R.drawable.current_site);
        ArrayList<String> dataAdapter = new ArrayList<>();
        dataAdapter.clear();
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dataAdapter);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.countTypeSpinner.setAdapter(dataAdapter2);
    }

    // Stores lbsCode AES-encrypted and Base64-encoded under "LBS" in MyPIPref; an empty code marks
    // that no LBS is open. apply() writes the preference in the background. Any failure is
    // printed, and nothing is saved.
    public void saveEncrypted(String lbsCode) {
        try {
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            initCiphers("1234");
            String ciphertext = Base64.encodeToString(applyCipher(this.encryptCipher, lbsCode.getBytes("UTF-8")), Base64.NO_WRAP);
            SharedPreferences.Editor edit = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE).edit();
            edit.putString("LBS", ciphertext);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clears UPDATEDFLAG on the count-time rows of this event and count type after they were
    // posted.
    public void resetCountFlag() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UPDATEDFLAG", "");
            getContentResolver().update(ProviderContract.Uris.ctimeUri, cv, "PIEVNTNO=? AND COUNTTYPE=?", new String[]{this.eventNo, this.countType});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks the scanned code up by EAN, article number and description and fills AppState.searchResults
    // with "matnr~maktx~lifnr" entries; picks the current item when exactly one article matches.
    public final void searchMaterials() {
        // The results are rebuilt from scratch and currentItem is dropped, so this search decides
        // what is current.
        AppState.searchResults.clear();
        this.currentItem = null;
        // The LIKE query finds EAN rows containing the code. itemCodes is not cleared here;
        // ScanLbsTask clears it before calling.
        this.eanList = loadEanLists(getContentResolver().query(ProviderContract.Uris.eanUri, null, "EAN11 LIKE ?", new String[]{"%" + this.eanCode + "%"}, null));
        for (int ll = 0; ll < this.eanList.size(); ll++) {
            if (this.eanList.get(ll).getEAN11().contains(this.eanCode)) {
                this.itemCodes.add(this.eanList.get(ll).getMATNR());
                AppState.scannedEans.add(this.eanList.get(ll).getEAN11());
                this.matchFound = true;
            }
        }
        // Each EAN material found in table_item adds its first row as a result.
        for (int ll2 = 0; ll2 < this.itemCodes.size(); ll2++) {
            Cursor c = getContentResolver().query(ProviderContract.Uris.itemUri, null, "MATNR = ?", new String[]{this.itemCodes.get(ll2).replaceFirst("^0+(?!$)", "")}, null);
            // After this loop, articleMatches holds only the rows of the last EAN material.
            this.articleMatches = loadItemLists(c);
            if (this.articleMatches.size() > 0) {
                AppState.searchResults.add(stripLeadingZeros(this.articleMatches.get(0).getMatnr()) + "~" + this.articleMatches.get(0).getMaktx() + "~" + this.articleMatches.get(0).getLifnr());
                this.matchFound = true;
            }
        }
        // Looks for article numbers that contain the code without its leading zeros.
        Cursor cursor = getContentResolver().query(ProviderContract.Uris.itemUri, null, "MATNR LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
        this.articleMatches = loadItemLists(cursor);
        // When the number search finds nothing but the code is the EAN of exactly one material,
        // that material is searched by number instead.
        if (this.articleMatches.size() == 0 && this.itemCodes.size() == 1) {
            this.materialCode = this.itemCodes.get(0);
            cursor = getContentResolver().query(ProviderContract.Uris.itemUri, null, "MATNR LIKE ?", new String[]{"%" + this.materialCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            this.articleMatches = loadItemLists(cursor);
        }
        if (this.articleMatches.size() != 0) {
            for (int ll3 = 0; ll3 < this.articleMatches.size(); ll3++) {
                AppState.searchResults.add(stripLeadingZeros(this.articleMatches.get(ll3).getMatnr()) + "~" + this.articleMatches.get(ll3).getMaktx() + "~" + this.articleMatches.get(ll3).getLifnr());
                this.matchFound = true;
            }
        } else {
            // No article number matched, so descriptions containing the code are tried.
            cursor = getContentResolver().query(ProviderContract.Uris.itemUri, null, "MAKTX LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            this.articleMatches = loadItemLists(cursor);
            if (this.articleMatches.size() != 0) {
                for (int ll4 = 0; ll4 < this.articleMatches.size(); ll4++) {
                    AppState.searchResults.add(stripLeadingZeros(this.articleMatches.get(ll4).getMatnr()) + "~" + this.articleMatches.get(ll4).getMaktx() + "~" + this.articleMatches.get(ll4).getLifnr());
                    this.matchFound = true;
                }
            }
        }
        // With a single article, the current item is its ITEM_NEW row for this LBS, count type,
        // line and document. If there is none, a new item is built from the table_item row, and a
        // later saveCount inserts it.
        if (this.articleMatches.size() == 1) {
            cursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, "MATNR=? AND FIX_ID=? AND COUNT_TYPE=? AND ZEILI=? AND IBLNR=?",
                    new String[]{this.articleMatches.get(0).getMatnr().replaceFirst("^0+(?!$)", ""), fixId, this.countType,
                            String.valueOf(this.articleMatches.get(0).getZeili()), String.valueOf(this.articleMatches.get(0).getIblnr())}, null);
            try {
                // The first counted row is taken. An empty result throws and leaves currentItem
                // null, which selects the build below.
                this.currentItem = loadItemNewLists(cursor).get(0);
                // A row without a fix id gets the open LBS.
                if (this.currentItem.getFixId().equalsIgnoreCase("")) {
                    this.currentItem.setFixId(fixId);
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
                this.currentItem.setIblnr(this.articleMatches.get(0).getIblnr());
                this.currentItem.setEventNo(this.articleMatches.get(0).getEventNo());
                this.currentItem.setGjahr(this.articleMatches.get(0).getGjahr());
                this.currentItem.setZeili(this.articleMatches.get(0).getZeili());
                this.currentItem.setSitecode(this.articleMatches.get(0).getSitecode());
                this.currentItem.setSloccode(this.articleMatches.get(0).getSloccode());
                this.currentItem.setMatnr(this.articleMatches.get(0).getMatnr().replaceFirst("^0+(?!$)", ""));
                this.currentItem.setMaktx(this.articleMatches.get(0).getMaktx());
                this.currentItem.setMenge(this.articleMatches.get(0).getMenge());
                this.currentItem.setMeins(this.articleMatches.get(0).getMeins());
                this.currentItem.setErfmg(this.articleMatches.get(0).getErfmg());
                this.currentItem.setErfme(this.articleMatches.get(0).getErfme());
                this.currentItem.setXnull(this.articleMatches.get(0).getXnull());
                this.currentItem.setBstar(this.articleMatches.get(0).getBstar());
                this.currentItem.setSobkz(this.articleMatches.get(0).getSobkz());
                this.currentItem.setLifnr(this.articleMatches.get(0).getLifnr());
                this.currentItem.setRefIblnr(this.articleMatches.get(0).getRefIblnr());
                this.currentItem.setRefZeili(this.articleMatches.get(0).getRefZeili());
                this.currentItem.setWstiEnterdate(this.articleMatches.get(0).getWstiEnterdate());
                this.currentItem.setWstiEntertime("" + new Time(System.currentTimeMillis()));
                this.currentItem.setDefault1(this.articleMatches.get(0).getDefault1());
                this.currentItem.setSrno(this.articleMatches.get(0).getSrno());
                this.currentItem.setManuallyAdded(this.articleMatches.get(0).getManuallyAdded());
                this.currentItem.setUpdatedflag(this.articleMatches.get(0).getUpdatedflag());
                this.currentItem.setDataAction(this.articleMatches.get(0).getDataAction());
                this.currentItem.setBatchFg(this.articleMatches.get(0).getBatchFg());
                this.currentItem.setCharg(this.articleMatches.get(0).getCharg());
                if (this.articleMatches.get(0).getFixId().equalsIgnoreCase("")) {
                    this.currentItem.setFixId(fixId);
                } else {
                    this.currentItem.setFixId(this.articleMatches.get(0).getFixId());
                }
                this.currentItem.setCountType(this.articleMatches.get(0).getCountType());
                // SCANNED keeps the scanned code so it can be shown in place of the article
                // number.
                this.currentItem.setScanned(this.eanCode);
            }
        } else if (this.articleMatches.size() == 0) {
            // No article matched, so this falls back on materialCode from the EAN step and takes
            // the first counted row whose fix id equals fixId, ignoring case.
            cursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, "MATNR LIKE ?", new String[]{"%" + this.materialCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            ArrayList<ItemList_New> lst = loadItemNewLists(cursor);
            if (lst != null && lst.size() > 0) {
                for (int ll = 0; ll < lst.size(); ll++) {
                    if (fixId.equalsIgnoreCase(lst.get(ll).getFixId())) {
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
        // Counted rows whose number contains the code, or failing that whose description does, are
        // added to the pick list.
        if (this.articleMatches.size() >= 1 && AppState.searchResults.size() >= 1) {
            cursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, "MATNR LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
            ArrayList<ItemList_New> numberMatches = loadItemNewLists(cursor);
            if (numberMatches == null || numberMatches.size() == 0) {
                cursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, "MAKTX LIKE ?", new String[]{"%" + this.eanCode.replaceFirst("^0+(?!$)", "") + "%"}, null);
                ArrayList<ItemList_New> descriptionMatches = loadItemNewLists(cursor);
                if (descriptionMatches != null && descriptionMatches.size() != 0) {
                    for (int ll5 = 0; ll5 < descriptionMatches.size(); ll5++) {
                        AppState.searchResults.add(stripLeadingZeros(descriptionMatches.get(ll5).getMatnr()) + "~" + descriptionMatches.get(ll5).getMaktx() + "~" + descriptionMatches.get(ll5).getLifnr());
                        this.matchFound = true;
                    }
                }
            } else {
                for (int ll6 = 0; ll6 < numberMatches.size(); ll6++) {
                    AppState.searchResults.add(stripLeadingZeros(numberMatches.get(ll6).getMatnr()) + "~" + numberMatches.get(ll6).getMaktx() + "~" + numberMatches.get(ll6).getLifnr());
                    this.matchFound = true;
                }
            }
            // drop duplicate entries while keeping their order
            LinkedHashSet<String> hs = new LinkedHashSet<>(AppState.searchResults);
            // Example: ["1~A~", "2~B~", "1~A~"] becomes ["1~A~", "2~B~"].
            AppState.searchResults.clear();
            AppState.searchResults.addAll(hs);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Clears UPDATED on every ITEM_NEW row of each item's LBS and article at this site and storage
    // location, narrowed by LIFNR when the item has a vendor. A failure is printed, and the
    // remaining items are skipped.
    public void clearUpdatedFlags(ArrayList<ItemList> items) {
        ContentValues cv;
        ContentValues cv2;
        try {
            int i = 0;
            if (items.size() > 0) {
                while (i < items.size()) {
                    if (items.get(i).getLifnr() == null || items.get(i).getLifnr().equalsIgnoreCase("")) {
                        cv2 = new ContentValues();
                        cv2.put("UPDATED", "");
                        getContentResolver().update(ProviderContract.Uris.itemNewUri, cv2, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(items.get(i).getFixId()), String.valueOf(items.get(i).getMatnr())});
                    } else {
                        cv = new ContentValues();
                        cv.put("UPDATED", "");
                        getContentResolver().update(ProviderContract.Uris.itemNewUri, cv, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=? AND LIFNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(items.get(i).getFixId()), String.valueOf(items.get(i).getMatnr()), items.get(i).getLifnr()});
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
        this.articleMatches.clear();
        String convertedEan = convertEan(this.eanCode);
        int ll = 0;
        // The outer loop runs once. The inner loop stops at the first cached EAN equal to the
        // padded code.
        for (int loop = 0; loop < 1; loop++) {
            int loop2 = 0;
            while (true) {
                if (loop2 >= AppState.cachedEans.size()) {
                    break;
                } else if (AppState.cachedEans.get(loop2).getEAN11().equals(convertedEan)) {
                    this.itemCodes.add(AppState.cachedEans.get(loop2).getMATNR());
                    AppState.scannedEans.add(AppState.cachedEans.get(loop2).getEAN11());
                    this.matchFound = true;
                    break;
                } else {
                    loop2++;
                }
            }
        }
        // itemCodes may still hold codes from earlier in the same scan. materialCode changes only
        // when the list holds exactly one code; otherwise it keeps the scan text.
        if (this.itemCodes.size() == 1) {
            this.materialCode = this.itemCodes.get(0);
        }
        while (true) {
            // Cached items are compared with leading zeros and spaces stripped on both sides, and
            // the first equal one ends the loop.
            if (ll >= AppState.cachedItems.size()) {
                break;
            } else if (stripLeadingZeros(AppState.cachedItems.get(ll).getMatnr()).equals(stripLeadingZeros(this.materialCode))) {
                // An existing currentItem is kept; only matchFound is set.
                if (this.currentItem == null) {
                    // prepareRecord runs first so the entry date and time copied below are
                    // current.
                    prepareRecord();
                    this.currentItem = new ItemList_New();
                    this.currentItem.setIblnr(AppState.cachedItems.get(ll).getIblnr());
                    this.currentItem.setEventNo(AppState.cachedItems.get(ll).getEventNo());
                    this.currentItem.setGjahr(AppState.cachedItems.get(ll).getGjahr());
                    this.currentItem.setZeili(AppState.cachedItems.get(ll).getZeili());
                    this.currentItem.setSitecode(AppState.cachedItems.get(ll).getSitecode());
                    this.currentItem.setSloccode(AppState.cachedItems.get(ll).getSloccode());
                    this.currentItem.setMatnr(AppState.cachedItems.get(ll).getMatnr().replaceFirst("^0+(?!$)", ""));
                    this.currentItem.setMaktx(AppState.cachedItems.get(ll).getMaktx());
                    this.currentItem.setMenge(AppState.cachedItems.get(ll).getMenge());
                    this.currentItem.setMeins(AppState.cachedItems.get(ll).getMeins());
                    this.currentItem.setErfmg(AppState.cachedItems.get(ll).getErfmg());
                    this.currentItem.setErfme(AppState.cachedItems.get(ll).getErfme());
                    this.currentItem.setXnull(AppState.cachedItems.get(ll).getXnull());
                    this.currentItem.setBstar(AppState.cachedItems.get(ll).getBstar());
                    this.currentItem.setSobkz(AppState.cachedItems.get(ll).getSobkz());
                    this.currentItem.setLifnr(AppState.cachedItems.get(ll).getLifnr());
                    this.currentItem.setRefIblnr(AppState.cachedItems.get(ll).getRefIblnr());
                    this.currentItem.setRefZeili(AppState.cachedItems.get(ll).getRefZeili());
                    this.currentItem.setWstiEnterdate(this.enterDate);
                    this.currentItem.setWstiEntertime(this.enterTime);
                    this.currentItem.setDefault1(AppState.cachedItems.get(ll).getDefault1());
                    this.currentItem.setSrno(AppState.cachedItems.get(ll).getSrno());
                    this.currentItem.setManuallyAdded(AppState.cachedItems.get(ll).getManuallyAdded());
                    this.currentItem.setUpdatedflag(AppState.cachedItems.get(ll).getUpdatedflag());
                    this.currentItem.setDataAction(AppState.cachedItems.get(ll).getDataAction());
                    this.currentItem.setBatchFg(AppState.cachedItems.get(ll).getBatchFg());
                    this.currentItem.setCharg(AppState.cachedItems.get(ll).getCharg());
                    this.currentItem.setFixId(fixId);
                    this.currentItem.setCountType(AppState.cachedItems.get(ll).getCountType());
                    this.currentItem.setScanned(this.eanCode);
                }
                this.matchFound = true;
                break;
            } else {
                ll++;
            }
        }
    }

    // Marks the fix as counted, stores its article count and closes the open count time record.
    public void saveFixCount() {
        // Both LBS flags are cleared before any database work, so they stay cleared even if the
        // save fails.
        lbsOpen = false;
        this.lbsAssigned = false;
        try {
            // Delete, then insert, so there is at most one detail row per user and fix. The fix id
            // has leading zeros stripped here, but the count time rows below are matched on fixId
            // unstripped.
            getContentResolver().delete(ProviderContract.Uris.detailsUri, "USERID=? AND FIXID=?", new String[]{String.valueOf(AppState.currentUser), fixId.replaceFirst("^0+(?!$)", "")});
            DetailList dtlst = new DetailList();
            dtlst.setUserid(AppState.currentUser);
            dtlst.setFixId(fixId.replaceFirst("^0+(?!$)", ""));
            dtlst.setStatus("C");
            ContentValues cv = new ContentValues();
            cv.put("USERID", AppState.currentUser);
            cv.put("FIXID", fixId.replaceFirst("^0+(?!$)", ""));
            cv.put("STATUS", "C");
            // ARTCOUNT is the number of ITEM_NEW rows of the fix, balance row included, or 0 when
            // the provider returns no cursor.
            Cursor itemCursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, "FIX_ID=?", new String[]{fixId.replaceFirst("^0+(?!$)", "")}, null);
            if (itemCursor != null) {
                cv.put("ARTCOUNT", "" + itemCursor.getCount());
            } else {
                cv.put("ARTCOUNT", "0");
            }
            getContentResolver().insert(ProviderContract.Uris.detailsUri, cv);
            prepareRecord();
            Cursor ctimeCursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, "PIEVNTNO=? AND COUNTTYPE=? AND FIXID=?", new String[]{this.eventNo, this.countType, fixId}, null);
            try {
                // get(0) throws when no count time row exists; countTimeItem then stays null and the closing
                // update is skipped.
                this.countTimeItem = loadCtimeLists(ctimeCursor).get(0);
            } catch (Exception e) {
                this.countTimeItem = null;
            }
            if (this.countTimeItem != null) {
                prepareRecord();
                // The end date and time set on countTimeItem stay in memory. The update writes
                // enterDate and enterTime and flags the row for posting.
                String dd = AppSettings.parseDate(this.countDate).toString();
                this.countTimeItem.setCountendt(dd);
                this.countTimeItem.setCountentm(new Time(System.currentTimeMillis()).toString());
                ContentValues cv2 = new ContentValues();
                cv2.put("COUNTTYPE", this.countType);
                cv2.put("COUNTENDT", "" + this.enterDate);
                cv2.put("UPDATEDFLAG", "X");
                cv2.put("COUNTENTM", "" + this.enterTime);
                // The _id of the row found limits the update to that one row.
                getContentResolver().update(ProviderContract.Uris.ctimeUri, cv2, "_id=" + this.countTimeItem.getID() + " and PIEVNTNO=? AND COUNTTYPE=? AND FIXID=?", new String[]{this.eventNo, this.countType, fixId});
            }
            // The screen is closed on the UI thread, because this method may run on the worker
            // thread of ScanLbsTask.
            runOnUiThread(new Runnable() {
                public void run() {
                    DetailEntry.this.enableWifiAndCloseLbs();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Re-queues one row after an error return. The line number is padded to three digits ("7"
    // becomes "007") to match the stored ZEILI.
    public void markItemUpdated(String iblnr, String zeili) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UPDATED", "X");
            getContentResolver().update(ProviderContract.Uris.itemNewUri, cv, "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=?",
                    new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(iblnr), String.valueOf(padWithZeros(zeili, 3))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs after a successful scan. It unchecks the zero box when the item is not zero-flagged,
    // applies the scan option's step and shows the item. In "default" mode the keyboard opens on
    // the quantity field.
    public final void refreshDetails() {
        if (this.currentItem != null) {
            if (!this.currentItem.getXnull().equalsIgnoreCase("X")) {
                this.zeroCheckBox.setChecked(false);
            }
            applyQuantityChange();
            populateFields();
        }
        this.scanInput.setText("");
        if (AppSettings.scanOption.equalsIgnoreCase("default")) {
            this.countInput.setEnabled(true);
            this.countInput.setBackgroundResource(R.drawable.input_button);
            this.countInput.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.countInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Sets UPDATED back to "X" on the rows of each item, matched the same way clearUpdatedFlags
    // clears them, so they go out with the next post.
    public void markUpdatedFlags(ArrayList<ItemList> items) {
        ContentValues cv;
        ContentValues cv2;
        try {
            int i = 0;
            if (items.size() > 0) {
                while (i < items.size()) {
                    if (items.get(i).getLifnr() == null || items.get(i).getLifnr().equalsIgnoreCase("")) {
                        cv2 = new ContentValues();
                        cv2.put("UPDATED", "X");
                        getContentResolver().update(ProviderContract.Uris.itemNewUri, cv2, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(items.get(i).getFixId()), String.valueOf(items.get(i).getMatnr())});
                    } else {
                        cv = new ContentValues();
                        cv.put("UPDATED", "X");
                        getContentResolver().update(ProviderContract.Uris.itemNewUri, cv, "SITECODE=? AND SLOCCODE=? AND FIX_ID=? AND MATNR=? AND LIFNR=?",
                                new String[]{String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode), String.valueOf(items.get(i).getFixId()), String.valueOf(items.get(i).getMatnr()), items.get(i).getLifnr()});
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets UPDATEDFLAG on the count-time rows of this event and count type so that they are posted
    // again.
    public void markCountUpdated() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("UPDATEDFLAG", "X");
            getContentResolver().update(ProviderContract.Uris.ctimeUri, cv, "PIEVNTNO=? AND COUNTTYPE=?", new String[]{this.eventNo, this.countType});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the OData update payload for the counted items and the fixture count times.
    public final String buildSubmitPayload(ArrayList<ItemList> entries) {
        String rflag;
        String zldat;
        // Count mode "R" sends Rflag "X".
        if (countMode.equalsIgnoreCase("R")) {
            rflag = "X";
        } else {
            rflag = "";
        }
        // countDate2 is read as DD-MM-YYYY: part 2 is the year, part 1 the month (Calendar counts
        // months from 0, hence the -1) and part 0 the day. The time of day stays the current one,
        // and Zldat becomes "/Date(milliseconds)/".
        String[] dateParts = countDate2.split("\\-");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));
        long zldatMillis = calendar.getTimeInMillis();
        zldat = "/Date(" + zldatMillis + ")/";
        String itemsJson = "";
        String firstEventNo = "";
        for (int index = 0; index < entries.size(); index++) {
            // Rows without the zero flag whose count is null or 0 are left out. Example: a count
            // of 0 with XNULL "X" is sent, a count of 0 without it is not, and a count of 2 is
            // sent.
            if (!entries.get(index).getXnull().equalsIgnoreCase("X") && (entries.get(index).getErfmg() == null || entries.get(index).getErfmg().doubleValue() == 0.0)) {
            } else {
                // A row without a count type takes the screen's count type.
                if (entries.get(index).getCountType() == null || entries.get(index).getCountType().equalsIgnoreCase("")) {
                    entries.get(index).setCountType(countType);
                }
                // The first entry has no leading comma and supplies the payload's event number.
                if(itemsJson.trim().length() == 0){
                    firstEventNo = entries.get(index).getEventNo();
                    String enterdate = entries.get(index).getWstiEnterdate();
                    // WSTI_ENTERDATE holds "/Date(milliseconds)/", and the digits between the
                    // parentheses are parsed as epoch milliseconds. Text in any other form throws.
                    enterdate = enterdate.substring(enterdate.indexOf("(")+1,enterdate.indexOf(")"));
                    long utcTs = Long.parseLong(enterdate);
                    Date data = new Date(utcTs);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // format the OData timestamp in Etc/UTC
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                    dateFormat.format(data);
                    // format the same timestamp in Asia/Kolkata time
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                    // The entry date goes out as yyyy-MM-dd'T'HH:mm:ss in Asia/Kolkata time.
                    String enterDateTime = dateFormat.format(data);
                    itemsJson = itemsJson +" {\"EventNo\": \""+entries.get(index).getEventNo()+"\",\"DataType\": \"\",\"Mandt\": \"\",\"Iblnr\": \""+entries.get(index).getIblnr()+"\",\"Gjahr\": \""+entries.get(index).getGjahr()+"\",\"Zeili\": \""+entries.get(index).getZeili()+"\",\"Srno\": \""+entries.get(index).getSrno()+"\",\"CountType\": \""+entries.get(index).getCountType()+"\",\"Sitecode\": \""+entries.get(index).getSitecode()+"\",\"Sloccode\": \""+entries.get(index).getSloccode()+"\",\"Matnr\": \""+entries.get(index).getMatnr()+"\",\"Maktx\": \" \",\"BatchFg\": \""+entries.get(index).getBatchFg()+"\",\"Charg\": \""+entries.get(index).getCharg()+"\",\"FixId\": \""+entries.get(index).getFixId()+"\",\"Menge\": \""+entries.get(index).getMenge()+"\",\"Meins\": \""+entries.get(index).getMeins()+"\",\"Erfmg\": \""+entries.get(index).getErfmg()+"\",\"Erfme\": \""+entries.get(index).getErfme()+"\",\"Xnull\": \""+entries.get(index).getXnull()+"\",\"Bstar\": \""+entries.get(index).getBstar()+"\",\"Sobkz\": \""+entries.get(index).getSobkz()+"\",\"Lifnr\": \""+entries.get(index).getLifnr()+"\",\"RefIblnr\": \""+entries.get(index).getRefIblnr()+"\",\"RefZeili\": \""+entries.get(index).getRefZeili()+"\",\"WstiEnterdate\": \""+enterDateTime+"\",\"WstiEntertime\": \""+entries.get(index).getWstiEntertime()+"\",\"DataAction\": \""+entries.get(index).getDataAction()+"\",\"Default1\": \""+entries.get(index).getDefault1()+"\",\"Default2\": \""+entries.get(index).getDefault2()+"\",\"Default3\": \""+entries.get(index).getDefault3()+"\"}";
                }else {
                    String enterdate = entries.get(index).getWstiEnterdate();
                    enterdate = enterdate.substring(enterdate.indexOf("(")+1,enterdate.indexOf(")"));
                    long utcTs = Long.parseLong(enterdate);
                    Date data = new Date(utcTs);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // format the OData timestamp in Etc/UTC
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                    dateFormat.format(data);
                    // format the same timestamp in Asia/Kolkata time
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                    String enterDateTime = dateFormat.format(data);
                    itemsJson = itemsJson +", {\"EventNo\": \""+entries.get(index).getEventNo()+"\",\"DataType\": \"\",\"Mandt\": \"\",\"Iblnr\": \""+entries.get(index).getIblnr()+"\",\"Gjahr\": \""+entries.get(index).getGjahr()+"\",\"Zeili\": \""+entries.get(index).getZeili()+"\",\"Srno\": \""+entries.get(index).getSrno()+"\",\"CountType\": \""+entries.get(index).getCountType()+"\",\"Sitecode\": \""+entries.get(index).getSitecode()+"\",\"Sloccode\": \""+entries.get(index).getSloccode()+"\",\"Matnr\": \""+entries.get(index).getMatnr()+"\",\"Maktx\": \" \",\"BatchFg\": \""+entries.get(index).getBatchFg()+"\",\"Charg\": \""+entries.get(index).getCharg()+"\",\"FixId\": \""+entries.get(index).getFixId()+"\",\"Menge\": \""+entries.get(index).getMenge()+"\",\"Meins\": \""+entries.get(index).getMeins()+"\",\"Erfmg\": \""+entries.get(index).getErfmg()+"\",\"Erfme\": \""+entries.get(index).getErfme()+"\",\"Xnull\": \""+entries.get(index).getXnull()+"\",\"Bstar\": \""+entries.get(index).getBstar()+"\",\"Sobkz\": \""+entries.get(index).getSobkz()+"\",\"Lifnr\": \""+entries.get(index).getLifnr()+"\",\"RefIblnr\": \""+entries.get(index).getRefIblnr()+"\",\"RefZeili\": \""+entries.get(index).getRefZeili()+"\",\"WstiEnterdate\": \""+enterDateTime+"\",\"WstiEntertime\": \""+entries.get(index).getWstiEntertime()+"\",\"DataAction\": \""+entries.get(index).getDataAction()+"\",\"Default1\": \""+entries.get(index).getDefault1()+"\",\"Default2\": \""+entries.get(index).getDefault2()+"\",\"Default3\": \""+entries.get(index).getDefault3()+"\"}";
                }
            }
        }



        String sortOrder = null;
        // Only count-time rows still flagged "X" go into FPImportToCTIME.
        String whereClause = "PIEVNTNO=? AND COUNTTYPE=? AND UPDATEDFLAG='X' COLLATE NOCASE";
        String[] whereArgs = new String[]{String.valueOf(eventNo), String.valueOf(countType)};
        Cursor cursor = getContentResolver().query(ProviderContract.Uris.ctimeUri,null,whereClause,whereArgs,sortOrder);
        ArrayList<CtimeList> ctimelist = new ArrayList<>();
        String ctimeJson="";
        try {
            ctimelist = loadCtimeLists(cursor);
            for(int i=0; i<ctimelist.size(); i++){
                // An LBS that is still open sends a null end date and time.
                if(ctimelist.get(i).getCountendt() == null ){
                    if(ctimeJson.trim().length() == 0){
                        ctimeJson = ctimeJson + "{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : null,\"Countentm\" : null,\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }else{
                        ctimeJson = ctimeJson + ",{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : null,\"Countentm\" :null,\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }
                }else{
                    if(ctimeJson.trim().length() == 0){
                        ctimeJson = ctimeJson + "{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : \""+ctimelist.get(i).getCountendt()+"\",\"Countentm\" : \""+ctimelist.get(i).getCountentm()+"\",\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }else{
                        ctimeJson = ctimeJson + ",{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : \""+ctimelist.get(i).getCountendt()+"\",\"Countentm\" :\""+ctimelist.get(i).getCountentm()+"\",\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        String json = "";
        // With no items and no count times the result is "", which the callers take as nothing to
        // sync.
        if (itemsJson.trim().length() == 0) {
            if (ctimeJson.trim().length() == 0) {
            } else {
                // Each payload built raises itemCount and reloads the control number. A
                // count-times-only payload carries eventNo as its event number.
                itemCount++;
                loadControlNumber();
                json = "{\"d\": {\"Pievntno\": \"" + eventNo + "\",\"Rflag\": \"" + rflag + "\",\"Ctrlno\": \"" + ctrlNo + "\",\"TotalCount\": " + 0 + ",\"Validindi\": \"\",\"Top\": 0,\"Skip\": 0,\"Werks\": \"" + AppSettings.siteCode + "\",\"Lgort\": \"" + AppSettings.slocCode + "\",\"Sobkz\": \"\",\"Zldat\": \"" + zldat + "\",\"Source\": \"ODATA\",\"Action\": \"U\",\"Deviceid\": \"" + deviceId + "\",\"Import1\": \"\",\"Import2\": \"\",\"System\": \"" + AppState.systemId + "\",\"FPImportToItems\": [" + itemsJson + "],\"FPImportToEAN\": [],\"FPImportToUOM\": [],\"FPImportToReturn\": [],\"FPImportToCTIME\": [" + ctimeJson + "]}}";
            }
        } else {
            // An item payload carries the event number of its first item.
            itemCount++;
            loadControlNumber();
            json = "{\"d\": {\"Pievntno\": \"" + firstEventNo + "\",\"Rflag\": \"" + rflag + "\",\"Ctrlno\": \"" + ctrlNo + "\",\"TotalCount\": " + 0 + ",\"Validindi\": \"\",\"Top\": 0,\"Skip\": 0,\"Werks\": \"" + AppSettings.siteCode + "\",\"Lgort\": \"" + AppSettings.slocCode + "\",\"Sobkz\": \"\",\"Zldat\": \"" + zldat + "\",\"Source\": \"ODATA\",\"Action\": \"U\",\"Deviceid\": \"" + deviceId + "\",\"Import1\": \"\",\"Import2\": \"\",\"System\": \"" + AppState.systemId + "\",\"FPImportToItems\": [" + itemsJson + "],\"FPImportToEAN\": [],\"FPImportToUOM\": [],\"FPImportToReturn\": [],\"FPImportToCTIME\": [" + ctimeJson + "]}}";
        }
        return json;
    }

    // Fills the header from the settings and the intent. It then reads the event number and count
    // type from the first recount fixture, or from the user's first fixture when there is none,
    // and builds the sorted fixList.
    public final void loadFixtures() {
        siteText.setText(AppSettings.siteCode);
        fixLabel.setText(slocCode);
        dateText.setText(countDate2);
        String countType = "";
        fixtures.clear();
        String selection = "RECOUNTFG='X'";
        String sortOrder = null;
        ContentResolver resolver = getContentResolver();
        Uri uri = ProviderContract.Uris.fixtureUri;
        Cursor cursor = resolver.query(uri, null, selection, null, sortOrder);
        ArrayList<FixtureList> list = loadFixtureLists(cursor);
        fixtures = list;
        // With no recount fixtures, the user's own fixtures decide the event and count type. With
        // no fixtures at all, both keep their previous values.
        if (list == null || list.size() <= 0) {
            String selection1 = "PIUSER=?  COLLATE NOCASE";
            String sortOrder1 = null;
            ArrayList<FixtureList> listOption2 = loadFixtureLists(getContentResolver().query(uri, null, selection1, new String[]{String.valueOf(AppState.currentUser)}, sortOrder1));
            if (listOption2.size() > 0) {
                String pievntno1 = listOption2.get(0).getPievntno();
                countType = listOption2.get(0).getCountType();
                pievntnoText.setText(pievntno1.replaceFirst("^0+(?!$)", ""));
                eventNo = pievntnoText.getText().toString();
                countLabel.setText(countType);
                this.countType = countLabel.getText().toString();
            }
        } else {
            String pievntno = fixtures.get(0).getPievntno().replaceFirst("^0+(?!$)", "");
            countType = fixtures.get(0).getCountType();
            pievntnoText.setText(pievntno);
            eventNo = pievntnoText.getText().toString();
            countLabel.setText(countType);
            this.countType = countLabel.getText().toString();
        }
        AppState.currentEventNo = eventNo;
        // countMode takes the fixture count type, replacing the intent value; it is "" when no
        // fixture was found.
        countMode = countType;
        ArrayList<FixtureList> arrayList = fixtures;
        if (arrayList == null || arrayList.size() <= 0) {
            String sql = "PIUSER=?  COLLATE NOCASE";
            fixList = loadFixtureLists(getContentResolver().query(uri, null, sql, new String[]{String.valueOf(AppState.currentUser)}, null));
        } else {
            fixList.clear();
            fixList.addAll(fixtures);
        }
        // Sorted by fixture id as a number, so "9" comes before "10". An id that is not a number
        // makes parseInt throw.
        Collections.sort(fixList, (fix1, fix2) -> {
            if (fix1.getFixId() == null || fix2.getFixId() == null) {
                return 0;
            }
            return Integer.compare(Integer.parseInt(fix1.getFixId()), Integer.parseInt(fix2.getFixId()));
        });
    }


    // SHA-256 of the UTF-8 bytes of the text: 32 bytes, used as the AES key.
    public byte[] sha256(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        return messageDigest.digest(password.getBytes("UTF-8"));
    }

    // Shows the fixtures in a modal list: the recount fixtures when there are any, otherwise the
    // user's fixtures sorted by numeric id. Only Back closes it, through onDialogKey.
    public final void showFixtureDialog() {
        fixtureList.clear();
        ArrayList<FixtureList> listLocal = fixtures;
        if (listLocal != null && listLocal.size() > 0) {
            fixtureList.addAll(fixtures);
        } else {

            Uri uriCustomQuery = Uri.parse("content://" + ProviderContract.AUTHORITY + "/customquery");
            // sqlEscapeString quotes the user name so it is read as a literal.
            String sqlQuery = "select * from table_fixture where PIUSER=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppState.currentUser)) + " COLLATE NOCASE";
            Cursor cursor = getContentResolver().query(uriCustomQuery, null, sqlQuery, null, null);
            fixtureList = loadFixtureLists(cursor);
            Collections.sort(fixtureList, (fix1, fix2) -> {
                if (fix1.getFixId() == null || fix2.getFixId() == null) {
                    return 0;
                }
                int id1 = Integer.parseInt(fix1.getFixId());
                int id2 = Integer.parseInt(fix2.getFixId());
                if (id1 > id2) {
                    return 1;
                } else if (id1 < id2) {
                    return -1;
                }
                return 0;
            });

        }


        FixtureAdapter adapter = new FixtureAdapter(this, R.layout.lbs_detail_lv, fixtureList);
        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(lv).setCancelable(false).setTitle("LBS Details").show();
        dialog.setOnKeyListener((d, keyCode, event) -> onDialogKey(dialog, d, keyCode, event));
    }

    // Builds draftItem from a table_item row for the open LBS. The entry time is the current time,
    // FIX_ID is the open LBS, the count type is the screen's, and SCANNED holds the code that
    // found the row.
    public final void prepareNewItem(ItemList selectedItem, String scanned) {
        draftItem = null;
        draftItem = new ItemList_New();
        draftItem.setIblnr(selectedItem.getIblnr());
        draftItem.setEventNo(selectedItem.getEventNo());
        draftItem.setGjahr(selectedItem.getGjahr());
        draftItem.setZeili(selectedItem.getZeili());
        draftItem.setSitecode(selectedItem.getSitecode());
        draftItem.setSloccode(selectedItem.getSloccode());
        draftItem.setMatnr(selectedItem.getMatnr().replaceFirst("^0+(?!$)", ""));
        draftItem.setMaktx(selectedItem.getMaktx());
        draftItem.setMenge(selectedItem.getMenge());
        draftItem.setMeins(selectedItem.getMeins());
        draftItem.setErfmg(selectedItem.getErfmg());
        draftItem.setErfme(selectedItem.getErfme());
        draftItem.setXnull(selectedItem.getXnull());
        draftItem.setBstar(selectedItem.getBstar());
        draftItem.setSobkz(selectedItem.getSobkz());
        draftItem.setLifnr(selectedItem.getLifnr());
        draftItem.setRefIblnr(selectedItem.getRefIblnr());
        draftItem.setRefZeili(selectedItem.getRefZeili());
        draftItem.setWstiEnterdate(selectedItem.getWstiEnterdate());
        draftItem.setWstiEntertime("" + new Time(System.currentTimeMillis()));
        draftItem.setDefault1(selectedItem.getDefault1());
        draftItem.setSrno(selectedItem.getSrno());

        draftItem.setManuallyAdded(selectedItem.getManuallyAdded());
        draftItem.setUpdatedflag(selectedItem.getUpdatedflag());
        draftItem.setDataAction(selectedItem.getDataAction());
        draftItem.setBatchFg(selectedItem.getBatchFg());
        draftItem.setCharg(selectedItem.getCharg());
        draftItem.setFixId(fixId);
        draftItem.setScanned(scanned);
        draftItem.setCountType(countType.trim());
    }

    // Deletes the balance rows (count type "B") of the open LBS and sets TOTALCOUNT to the
    // table_item count minus one. Nothing happens when there are no such rows.
    public void deleteFixCount() {
        try {
            String whereClause = "FIX_ID=? AND COUNT_TYPE='B'";
            String[] whereArgs = new String[]{String.valueOf(fixId)};
            Cursor mCursor = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, whereClause, whereArgs, null);
            if (mCursor.getCount() > 0) {
                getContentResolver().delete(ProviderContract.Uris.itemNewUri, whereClause, whereArgs);
                insertTotalCount(countLbsRecords() - 1);
            }
            mCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drops leading zeros and space characters.
    public String stripLeadingZeros(String value) {
        // Example: "  0012" gives "12". A value of only zeros and spaces is returned unchanged, so
        // "000" stays "000", while the regex used elsewhere gives "0".
        int i = 0;
        String newStr = value;
        for (i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '0' && !Character.isSpaceChar(value.charAt(i))) {
                newStr = value.substring(i);
                break;
            }
        }
        return newStr;
    }

    // Reads every row of a table_item-style cursor into ItemList objects and closes it. SCANNED is
    // not read. A null cursor or a missing column is printed, and the rows read so far are
    // returned.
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
    // rejected with a toast. Only a passing value reaches saveCount; in "default" mode, where the
    // count is typed, an empty field saves nothing.
    public void validateQuantity() {
        if (!AppSettings.scanOption.equalsIgnoreCase("default") || !countInput.getText().toString().equals("")) {
            // Only the integer part is measured: "-1234567.5" splits into "-1234567", which has 8
            // characters and passes.
            if (countInput.getText().toString().contains(".")) {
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

    // Same as loadItemLists for ITEM_NEW rows, with SCANNED read as well.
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

    // Error callback. The code text must be a number, which is then shown through handleMessage; a
    // non-numeric code throws.
    @Override
    public void onError(String message, String code) {
        Message msg = new Message();
        msg.what = Integer.parseInt(code);
        uiHandler.sendMessage(msg);
    }

    // Reads count-time rows. COUNTENDT is null while a count is open, and buildSubmitPayload sends
    // it as null.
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

    // Reads EAN rows: material, unit and EAN11.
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

    // Reads fixture rows. The SERNO column fills srno, and BALCNFG fills the balance flag.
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
        String[] siteArgs = {String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode)};
        String where1 = "SITECODE=? AND SLOCCODE=?";
        // Rows of table_item for this site and storage location.
        int itemCount = getContentResolver().query(ProviderContract.Uris.itemUri, null, where1, siteArgs, null).getCount();

        String where2 = "SITECODE=? AND SLOCCODE=?" +
                " AND MANUALLY_ADDED=" + "'X'" + " COLLATE NOCASE";
        Cursor cursor2 = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, where2, siteArgs, null);
        ArrayList<ItemList_New> itemList = loadItemNewLists(cursor2);
        ArrayList<String> uniqueMatnrs = new ArrayList<>();

        for (int i = 0; i < itemList.size(); i++) {
            // Manual rows count once per article: "0123" and "123" are the same after zero
            // stripping.
            if (!uniqueMatnrs.contains(itemList.get(i).getMatnr().replaceFirst("^0+(?!$)", ""))) {
                uniqueMatnrs.add(itemList.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
            }
        }

        itemCount += uniqueMatnrs.size();

        if (cursor2 != null) {
            cursor2.close();
        }

        return itemCount;
    }

    // Handles request 1 (the count from QuantityActivity) and request 3000 (the article picked in
    // NotificationList). For request 1, a manual draft is inserted or the current item's count is
    // saved. Both then read the "Product" extra and start lookupScannedItem.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Other request codes and cancelled results are ignored.
            if (requestCode != 1 && requestCode != 3000) {
                return;
            }

            // Quantity result; on success the product part below runs as well
            if (requestCode == 1) {
                try {
                    // defaultQuantity is used when the result has no "QuantityReturned" extra.
                    quantity = data.getDoubleExtra("QuantityReturned", defaultQuantity);

                    // changed means the result belongs to a manual draft from addManualArticle.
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
                        // The upload reads the entry date of every row, as the other inserts give it.
                        values.put("WSTI_ENTERDATE", draftItem.getWstiEnterdate());
                        values.put("WSTI_ENTERTIME", draftItem.getWstiEntertime());

                        getContentResolver().insert(ProviderContract.Uris.itemNewUri, values);
                        // The draft is in; later results count the current item.
                        changed = false;

                        copyItemForEdit(draftItem);
                        populateFields();
                        Toast.makeText(getApplicationContext(), "Article added successfully!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Otherwise the returned count replaces the current item's count and is
                        // saved through validateQuantity.
                        if (currentItem != null) {
                            currentItem.setErfmg(BigDecimal.valueOf(quantity).doubleValue());
                            validateQuantity();
                            populateFields();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure stops here, before the product part.
                    return;
                }
            }

            try {
                productExtra = data.getStringExtra("Product");
                // A missing "Product" extra throws and is printed, and the article lookup does not
                // run.
                extras = productExtra.split("~");
                isSaving = false;

                if (lbsOpen) {
                    // The zero check box is re-enabled and the description cleared only while
                    // lbsOpen is set and fixId is non-empty.
                    if (!fixId.equals("")) {
                        this.zeroCheckBox.setEnabled(true);
                        descriptionView.setText("");
                    }
                }

                scanInput.setText("");
                matnr = extras[0];
                // matnr is assigned before the thread starts, so lookupScannedItem reads the new value.
                // The lookup runs off the UI thread.
                new Thread(this::lookupScannedItem).start();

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

    // Zero check box listener. Checking while the shown quantity is above 0 is refused. Checking
    // at 0 sets XNULL "X" on the article's rows, or inserts the current item when it has no row
    // yet. Unchecking clears XNULL while an LBS is open.
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // Any typed quantity is dropped while the box is checked.
            if (countInput.isEnabled()) {
                countInput.setText("");
            }

            final String value = quantityView.getText().toString();

            if (!TextUtils.isEmpty(value)) {
                if (Double.parseDouble(value) > 0) {
                    // Unchecking here fires this listener again with isChecked false. When lbsOpen
                    // is set, that clears the XNULL flag on the matching rows before the alert is
                    // shown.
                    zeroCheckBox.setChecked(false);
                    showAlert("Entered Quantity is greater than 0. Reset to 0.");
                } else if (Double.parseDouble(value) == 0) {
                    if (currentItem != null) {
                        try {
                            // Count type "R" finds the fixture by FIXID alone; other types also
                            // need the current user as PIUSER. The first row supplies SRNO, and a
                            // missing row leaves SRNO as it was.
                            boolean recount = countType.equalsIgnoreCase("R");
                            String qWhere = recount ? "FIXID=? COLLATE NOCASE"
                                    : "FIXID=? AND PIUSER=? COLLATE NOCASE";
                            String[] qArgs = recount ? new String[]{fixId}
                                    : new String[]{fixId, String.valueOf(AppState.currentUser)};
                            Cursor qCursor = getContentResolver().query(ProviderContract.Uris.fixtureUri, null, qWhere, qArgs, null);
                            ArrayList<FixtureList> fixtureList = loadFixtureLists(qCursor);

                            currentItem.setSrno(fixtureList.get(0).getSrno());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // XNULL is also set in memory, so saveCount and the zero-count check see
                        // the same flag.
                        currentItem.setXnull("X");

                        ContentValues values = new ContentValues();

                        values.put("XNULL", "X");

                        String where;
                        String[] whereArgs;

                        // Without a vendor, the update targets every row of this article in the
                        // LBS; with one, only that vendor's rows.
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

                        prepareRecord();

                        // An existing row only gets XNULL changed; this update leaves its UPDATED
                        // flag alone.
                        if (articleMode) {
                            getContentResolver().update(ProviderContract.Uris.itemNewUri, values, where, whereArgs);
                        } else {
                            // A new row is inserted flagged UPDATED "X", with the current entry
                            // date and time from prepareRecord.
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
                            values2.put("WSTI_ENTERDATE", "" + enterDate);
                            values2.put("WSTI_ENTERTIME", "" + enterTime);
                            values2.put("UPDATED", currentItem.getUpdatedflag());
                            values2.put("XNULL", currentItem.getXnull());
                            values2.put("ZEILI", currentItem.getZeili());

                            getContentResolver().insert(ProviderContract.Uris.itemNewUri, values2);

                        }
                    }

                    scanInput.requestFocus();
                }
            }
        } else {
            // Unchecking clears XNULL on the matching rows regardless of articleMode. It does so
            // only while lbsOpen is set and an item is loaded.
            if (currentItem != null) {
                if (lbsOpen) {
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

                    getContentResolver().update(ProviderContract.Uris.itemNewUri, values, where, whereArgs);
                }
            }
        }
    }

		// Click handler for the views registered in onCreate; any other view falls to the default
		// branch.
		@Override
		@SuppressLint("NonConstantResourceId")
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_LBSDetails:
						// The flag lets the fixture dialog open only once until something sets
						// fixtureDialogOpen back to false.
						if(fixtureDialogOpen==false){
							fixtureDialogOpen=true;
							showFixtureDialog();
						}
						break;
				case R.id.btn_savetobackend :
					// Asks before posting; OK checks the network in onNetworkDialogOk.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle("Info");
					builder.setMessage("Are you sure you want to save data to backend?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("Ok", (dialog, which) -> onNetworkDialogOk(dialog, which));
					builder.setNegativeButton("Cancel", (dialog, which) -> {
						dialog.dismiss();
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					break;
				case R.id.btn_delete:
					// Deleting needs an open LBS (lbsOpen) and a current item. Only items marked "X"
					// (case-insensitive) as manually added can be removed.
					if (this.currentItem!=null && DetailEntry.lbsOpen) {
						if (this.currentItem.getManuallyAdded()!=null && this.currentItem.getManuallyAdded().equalsIgnoreCase("X")) {
							AlertDialog.Builder b = new AlertDialog.Builder(this);
							b.setCancelable(false);
							b.setTitle("Info");
							b.setMessage("Are you sure you want to delete this manually added article from the list?");
							b.setInverseBackgroundForced(true);
							b.setPositiveButton("Ok", (dialog, which) -> deleteItem(dialog, which));
							b.setNegativeButton("Cancel", (dialog, which) -> {
								dialog.dismiss();
							});
							AlertDialog a = b.create();
							a.show();
						} else {
							Toast.makeText(this, "This article is not manually added!", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case R.id.tv_backLBS:
					// The arrows move the label only while no LBS is open.
					if (DetailEntry.lbsOpen)
						Toast.makeText(this.getApplicationContext(), "Please close the current LBS.", Toast.LENGTH_SHORT).show();
						else
							showPreviousFix();
					break;
				case R.id.tv_nextLBS:
					if (DetailEntry.lbsOpen)
						Toast.makeText(this.getApplicationContext(), "Please close the current LBS.", Toast.LENGTH_SHORT).show();
					else
						showNextFix();
					break;
				default :
					break;
			}
		}

	    // Order matters here. Views are bound first, loadFixtures sets countType before it is
	    // copied to AppState, the listeners are set, DataLoadTask starts, and loadSavedLbs
	    // restores fixId and lbsOpen before the search hint is chosen.
	    @Override
	    @SuppressLint("InvalidWakeLockTag")
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.detail_screen);
			bindViews();
	        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A full wake lock keeps the screen and CPU on until onDestroy releases it.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
			wakeLock.acquire();    		
	        // The intent must carry these extras: getExtras() returns null when there are none,
	        // and reading from null throws.
	        slocCode = this.getIntent().getExtras().getString("Sloccode");
	        countDate2 = this.getIntent().getExtras().getString("countDate");
	        AppState.sessionCountDate=countDate2;
	        addItemFlag = this.getIntent().getExtras().getBoolean("Add_item");
	        deviceId = this.getIntent().getExtras().getString("DeviceID");
	        fixIdText=this.getIntent().getExtras().getString("Sitechanged");
	        countMode = this.getIntent().getExtras().getString("Fetchtype");
	        loadFixtures();
			// countType is copied only after loadFixtures has set it.
			AppState.sessionCountType = this.countType;
	        checkIcon.setOnClickListener(this);
	        confirmButton.setOnClickListener(this);
			actionButton.setOnClickListener(this);
			clearImage.setOnClickListener(this);
			fixIdView.setOnClickListener(this);
			actionIcon.setOnClickListener(this);
	        // Scan option "one" shows the plus/minus button and locks the quantity field, "var"
	        // hides the button and locks the field, and any other option lets the user type the
	        // count.
	        if(AppSettings.scanOption.equals("one")){
	        	this.plusButton.setVisibility(View.VISIBLE);
	        	this.countInput.setEnabled(false);
	        	this.countInput.setBackgroundResource(R.drawable.current_site);
	        }
	        else{
	            if(AppSettings.scanOption.equals("var"))
	            {
	            	this.plusButton.setVisibility(View.GONE);
	            	this.countInput.setEnabled(false);
	            	this.countInput.setBackgroundResource(R.drawable.current_site);
	            }
	            else
	            {	
	            	this.plusButton.setVisibility(View.GONE);
	            	this.countInput.setEnabled(true);
	            	this.countInput.setBackgroundResource(R.drawable.input_button);
	            }	
	        }
			this.countInput.setSingleLine();
			this.countInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// setRawInputType sets the numeric keyboard; inputFilter below decides which text is
			// kept.
			this.countInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	// Get a reference to the WifiManager
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        if (wifiManager.isWifiEnabled()) {
	        	this.statusIcon.setBackgroundResource(R.drawable.wifi_new_selected);
	            wifiEnabled=true;
	        } else {
	        	this.statusIcon.setBackgroundResource(R.drawable.wifi_new_deselected);
	        	wifiEnabled=false;
	        }
			ImageView ivDevice = (ImageView) findViewById(R.id.iv_deviceIDdet);
			// The id from DeviceIdProvider replaces the "DeviceID" extra read above.
			deviceId = new DeviceIdProvider(this).getDeviceId();
			ivDevice.setOnClickListener(v -> showDeviceId(v));
	
			this.scanInfoButton.setOnClickListener(v -> onRefreshClick(v));

			this.countTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> c, View v,
											   int position, long id) {
						// Choosing a unit stores it on the current item, and articleMode is
						// refreshed from whether the article has a row for fixId.
						entryUom = countTypeSpinner.getItemAtPosition(position).toString();
						countText.setText(entryUom);
						currentItem.setErfme(countTypeSpinner.getItemAtPosition(position).toString());
						String whereKey = "MATNR=? AND FIX_ID=?";
						String[] whereArgs = { stripLeadingZeros(currentItem.getMatnr()).toUpperCase()
								.replaceFirst("^0+(?!$)", ""), fixId };
						ContentResolver cr = getContentResolver();
						Uri uri = ProviderContract.Uris.itemNewUri;
						Cursor matchCursor = cr.query(uri, null, whereKey, whereArgs, null);
						if ((matchCursor!=null) && (matchCursor.getCount() > 0))  {
							articleMode = true;
						}
						else
							articleMode = false;
						// Only items already flagged as changed have the unit written to their
						// rows at once; otherwise it goes out with the next save.
						if(currentItem.getUpdatedflag()!=null && !currentItem.getUpdatedflag().equalsIgnoreCase("")) {
		    				ContentValues values = new ContentValues();
		    				values.put("ERFME", currentItem.getErfme());
		    				String where;
		    				String[] updateArgs;
		    				if(currentItem.getLifnr().equalsIgnoreCase("")) {
		    					where = "FIX_ID=? AND MATNR=?";
		    					updateArgs = new String[] { fixId.replaceFirst("^0+(?!$)", ""), currentItem.getMatnr().replaceFirst("^0+(?!$)", "") };
							} else {
		    					where = "FIX_ID=? AND MATNR=? AND LIFNR=?";
		    					updateArgs = new String[] { fixId.replaceFirst("^0+(?!$)", ""), currentItem.getMatnr().replaceFirst("^0+(?!$)", ""), currentItem.getLifnr() };
							}
		    				getContentResolver().update(uri, values, where, updateArgs);
	    		        }
						if (matchCursor != null) {
							matchCursor.close();
						}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			this.scanInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
			this.countInput.setOnEditorActionListener((v, actionId, event) -> onQuantityEditorAction(v, actionId, event));
			 countInput.setFilters(new InputFilter[]{ inputFilter });
			plusButton.setOnClickListener(v -> togglePlusMinus(v));
			statusIcon.setOnClickListener(v -> toggleWifi(v));
			 minusButton.setOnClickListener(v -> fetchArticle(v));			
			imageView.setOnClickListener(v -> clearSearchInput(v));
			 zeroCheckBox.setOnCheckedChangeListener(this);
		     // The progress dialog cannot be dismissed by the user; DataLoadTask closes it.
		     ProgressDialog progress = new ProgressDialog(this);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			DataLoadTask loadTask = new DataLoadTask(progress);
			loadTask.execute();
			this.scanInput.addTextChangedListener(new TextWatcher() {
				     @Override
				     public void afterTextChanged(Editable edt) {
				    	  // More than 18 characters sends message 1004; the text is kept.
				    	  lastBarcode = edt + "";
				    	  if(edt.length()>18) {
				    		  selectedIndex = edt.length();
								Message msg = new Message();
								msg.what = 1004;
					            uiHandler.sendMessage(msg);
				    	  }
				    	  else
				    		  selectedIndex = edt.length();
				    	  // a degree sign marks a scanned LBS label
				    	  if(lastBarcode.contains("°")){
				    		  // An LBS label. The degree sign is replaced and the field rewritten,
				    		  // which calls this watcher again with text that no longer contains
				    		  // the sign.
				    		  setWifiEnabled(DetailEntry.this, true);
				    		  lastBarcode = lastBarcode.replace("°", " ");
				    		  lastBarcode = lastBarcode.trim();
				    		  scanInput.setText(lastBarcode);
				    		  // The text before the first '-' is the LBS code, so "L123-4" gives
				    		  // "L123".
				    		  String[] parts = lastBarcode.split("-");
								String lbsCode=parts[0];
								progressDialog = new ProgressDialog(DetailEntry.this);
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								// Started from the UI thread, as AsyncTask.execute requires.
								new ScanLbsTask(progressDialog,lbsCode).execute();
				    	  }
				     }
				     @Override
				     public void beforeTextChanged(CharSequence s,
				       int start, int count, int after) {
				     }
				     @Override
				     public void onTextChanged(CharSequence s, int start,
				       int before, int count) {
				     }
				    });
			// Must run before the hint choice below, which reads lbsOpen.
			loadSavedLbs();
			if(DetailEntry.lbsOpen)
				scanInput.setHint("Search Article code, EAN, Description");
			else
				scanInput.setHint("Search LBS code");
	    }
	   
	       // A list item click fetches the search text as the article number, with the clicked
	       // position as LIFNR.
	       @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			this.fetchInBackground(this.scanInput.getText().toString(), String.valueOf(position));
	    }
		// Back opens Home with the "Sitechanged" value and finishes this screen. Returning true
		// for every key means other keys get no default handling here.
		@Override
		public boolean onKeyDown(int keyCode,KeyEvent msg){
			
			if(keyCode==KeyEvent.KEYCODE_BACK) 
			{
				Intent intent = new Intent(DetailEntry.this,Home.class);
				intent.putExtra("Sitechanged",fixIdText);
				startActivity(intent);
				finish();
	        }
			return true;
		}
	    @Override
	    public void onPause() {
	        super.onPause();
	    }
	    @Override
	    public void onStart() {
	        super.onStart();
	    }

	    @Override
	    public void onStop() {
	        super.onStop();
	    }

	    @Override
	    public void onDestroy() {
	        // Releases the wake lock taken in onCreate.
	        wakeLock.release();
	        super.onDestroy();
	    }
	
	
		// Rows of table_item for this site and storage location, the base that the TOTALCOUNT
		// updates add to or subtract from.
		public final int countLbsRecords() {
			String where = "SITECODE=? AND SLOCCODE=?";
			String[] whereArgs = { String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode) };
			ContentResolver cr = getContentResolver();
			Uri uri = ProviderContract.Uris.itemUri;
			Cursor c = cr.query(uri, null, where, whereArgs, null);
			int rows = c.getCount();
			c.close();
			return rows;		
		}
	    // Reads UOM rows; a row with BUOM set marks the base unit.
	    public final ArrayList<UomList> parseUomList(Cursor cursor){
	    	ArrayList<UomList> uomlist = new ArrayList<>();
			try{
				if (cursor.getCount()>0) {
					while (cursor.moveToNext()) {
						UomList uomList = new UomList();
						uomList.setID(cursor.getInt(cursor.getColumnIndex("_id")));
						uomList.setMATNR(cursor.getString(cursor.getColumnIndex("MATNR")));
						uomList.setMEINH(cursor.getString(cursor.getColumnIndex("MEINH")));
						uomList.setMSEHL(cursor.getString(cursor.getColumnIndex("MSEHL")));
						uomList.setUMREZ(cursor.getString(cursor.getColumnIndex("UMREZ")));
						uomList.setUMREN(cursor.getString(cursor.getColumnIndex("UMREN")));
						uomList.setBUOM(cursor.getString(cursor.getColumnIndex("BUOM")));
						uomList.setMSEH3(cursor.getString(cursor.getColumnIndex("MSEH3")));
						uomList.setISOCODE(cursor.getString(cursor.getColumnIndex("ISOCODE")));
						uomlist.add(uomList);
					}
				}
				cursor.close();
			} catch(Exception err){
				err.printStackTrace();
			}
	    	
			return uomlist;
	    }
	    // Binds the views of detail_screen. Several field names differ from their ids, so the id
	    // tells what each view is.
	    public final void bindViews(){
	    	this.scanInput = (EditText) findViewById(R.id.et_search);
			this.countInput = (EditText) findViewById(R.id.et_quantity);
			this.countTypeSpinner = (Spinner) findViewById(R.id.et_uom);
			this.plusButton = (ImageView) findViewById(R.id.iv_add);
			this.minusButton = (ImageView) findViewById(R.id.iv_search);
			this.imageView = (ImageView) findViewById(R.id.iv_clear);
			this.statusIcon = (ImageView) findViewById(R.id.iv_wifi);
	    	this.zeroCheckBox = (CheckBox) findViewById(R.id.chk_zero);
			this.checkIcon = (ImageView) findViewById(R.id.btn_delete);
			this.confirmButton = (Button) findViewById(R.id.btn_savetobackend);
			this.descriptionView = (TextView) findViewById(R.id.tv_eanValue2);
			this.siteText = (TextView) findViewById(R.id.tv_siteCodeValue);
			this.fixLabel = (TextView) findViewById(R.id.tv_sloccodevalue);
			this.dateText = (TextView) findViewById(R.id.tv_countdatevalue);
			this.pievntnoText = (TextView) findViewById(R.id.tv_PIDocNOValue);
			this.countView = (TextView) findViewById(R.id.tv_eanarticlevalue);
			this.eanLabel = (TextView) findViewById(R.id.tv_descriptionvalue);
			this.scanInfoButton = (Button) findViewById(R.id.btn_scanInfo);
			this.quantityView = (TextView) findViewById(R.id.tv_dispQuantityValue);
			this.countLabel = (TextView) findViewById(R.id.tv_countType);
			this.balanceView = (TextView) findViewById(R.id.tv_eventNum);
			this.actionButton = (Button) findViewById(R.id.btn_LBSDetails);
			this.clearImage = (ImageView) findViewById(R.id.tv_backLBS);
			this.fixIdView = (TextView) findViewById(R.id.tv_currentLBS);
			this.actionIcon = (ImageView) findViewById(R.id.tv_nextLBS);
			this.countText = (TextView) findViewById(R.id.tv_uomValue);
			this.detailsLayout = (LinearLayout) findViewById(R.id.vendor_layout);
			this.statusLabel = (TextView) findViewById(R.id.tv_vendorValue);
	    }
	    public final void prepareRecord() 
	    {
		    // countDate and enterTime come from the same Calendar; enterDate is read from a second
		    // Calendar a moment later.
		    Calendar myCalender = Calendar.getInstance();
	        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	        countDate = sdf.format(myCalender.getTime());
	        enterDate = "/Date(" + Calendar.getInstance().getTimeInMillis()+ ")/";
	        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	        enterTime = sdf1.format(myCalender.getTime());
	        // At 14:05:09 enterTime is "14:05" and enterDuration is "PT14H5M9S".
	        enterDuration = "PT"+ myCalender.get(Calendar.HOUR_OF_DAY) + "H" + myCalender.get(Calendar.MINUTE) + "M" + 
	        		myCalender.get(Calendar.SECOND) + "S";
		}
	    // Reads the encrypted control number for the payload. Without a stored value ctrlNo is the
	    // text "null". A value that fails to decrypt comes back from applyCipher as its ciphertext
	    // bytes.
	    public final void loadControlNumber(){
			try {
	        	SharedPreferences sharedPref = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
	        	String notes = sharedPref.getString("Ctrlno", "null");  
	            if (notes.equals("null")) {
	        		ctrlNo="null";
	            } else {
	            	encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	    		    initCiphers("1234");
	            	byte[] cipherData = Base64.decode(notes, Base64.NO_WRAP);
	                byte[] oriData = applyCipher(decryptCipher, cipherData);
	                String origin = new String(oriData, "UTF-8");
	                ctrlNo = origin;
				} 
	        } catch (Exception err1) 
	    		{
	        		err1.printStackTrace();
	    		} 	            	
	    }
	    // Restores fixId from the encrypted "LBS" preference. A non-empty value reopens that LBS
	    // for this screen.
	    public final void loadSavedLbs(){
			try {
	        	SharedPreferences sharedPref = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
	        	String notes = sharedPref.getString("LBS", "null");  
	            if (notes.equals("null")) {
	        		ctrlNo="null";
	            } else {
	            	encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	    		    initCiphers("1234");
	            	byte[] cipherData = Base64.decode(notes, Base64.NO_WRAP);
	                byte[] oriData = applyCipher(decryptCipher, cipherData);
	                String origin = new String(oriData, "UTF-8");
	    		    fixId = origin;
    		    	// A non-empty saved LBS means an LBS is still open. lbsOpen is static, so this
    		    	// state is shared by every instance of the screen.
    		    	if(!fixId.equalsIgnoreCase("")){
    		    		DetailEntry.this.lbsAssigned = true;
    		    		DetailEntry.lbsOpen = true;
	    		    }
				} 
	        } catch (Exception err1) 
	    		{
	        		err1.printStackTrace();
	    		} 	            	
	    }

		// The IV is the first block of fixed text, 16 bytes for AES, so encryption and decryption
		// use matching IVs.
		public IvParameterSpec createIvSpec() {
			int blockSize = encryptCipher.getBlockSize();
			byte[] ivBytes = new byte[blockSize];
			System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(),0, ivBytes, 0, encryptCipher.getBlockSize());
			return new IvParameterSpec(ivBytes);
		}
	
		// The key bytes are the SHA-256 digest of the text, which gives a 256-bit AES key.
		public SecretKeySpec createSecretKey(String encryptionKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
			byte[] keydata = sha256(encryptionKey);
			return new SecretKeySpec(keydata, "AES/CBC/PKCS5Padding");
		}

		// Sets up all three ciphers with the same key, and the CBC pair also with the same IV, so
		// a value encrypted here decrypts with decryptCipher.
		public void initCiphers(String encryptionKey) throws UnsupportedEncodingException, 
			NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
		{
			IvParameterSpec ivSpec = createIvSpec();
			SecretKeySpec secretKey = createSecretKey(encryptionKey);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
	    // Writes the total as a single TOTALCOUNT row through the provider's bulk insert; a
	    // failure is printed.
	    public final void insertTotalCount(int totalCount) {
			ArrayList<ContentValues> totalList = new ArrayList<>();
			ContentValues totalValue = new ContentValues();
			totalValue.put("TOTALCOUNT", totalCount);
			totalList.add(totalValue);
			ContentValues[] totalArray = new ContentValues[totalList.size()];
			totalList.toArray(totalArray);
			try {
				getContentResolver().bulkInsert(ProviderContract.Uris.totalCountUri, totalArray);
			}  catch (Exception err) {
				err.printStackTrace();
			} 
		}

	// Shown when an article is searched with no LBS open.
	private void showLbsError() {

		showToast("LBS not opened.");
	}

	// This screen names itself as the listener of no request.
	@Override
	public void onResponse(String response) {
	}

	// Shows summaryText from computeTotals.
	private void showInfoDialog() {
		new AlertDialog.Builder(DetailEntry.this)
				.setTitle("Info")
				.setCancelable(false)
				.setMessage(summaryText)
				.setNeutralButton("Ok", (dialogArg, idArg) -> {
				}).show();
	}

	// Builds the count row of an article that has none in this LBS from its table_item row, or
	// offers to add the article when there is none. Runs on a worker thread.
	private void loadArticle(String matnr, String lifnr) {
		// A vendor narrows the table_item lookup to that LIFNR. Both forms strip leading zeros
		// from the article number.
		String where = lifnr.equals("") ? "MATNR=?" : "MATNR=? AND LIFNR=?";
		String[] whereArgs = lifnr.equals("") ? new String[] { matnr.replaceFirst("^0+(?!$)", "") }
				: new String[] { matnr.replaceFirst("^0+(?!$)", ""), lifnr };
		ArrayList<ItemList> rows = loadItemLists(getContentResolver().query(ProviderContract.Uris.itemUri,
				null, where, whereArgs, null));
		if (rows.size() > 0) {
			// The first row becomes the draft and the current item; the UI part runs on the main
			// thread.
			prepareNewItem(rows.get(0), matnr);
			currentItem = draftItem;
			runOnUiThread(this::resetDefaultMode);
		} else {
			// No table_item row: submitInput offers to add the article or reports it missing.
			runOnUiThread(this::submitInput);
		}
	}

	// Toggles Wi-Fi and keeps the icon and wifiEnabled in step.
	private void toggleWifi(View v) {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			disableWifi();
		} else {
			wifiManager.setWifiEnabled(true);
			statusIcon.setBackgroundResource(R.drawable.wifi_new_selected);
			wifiEnabled = true;
		}
	}

	// The search icon runs the same search as the keyboard action.
	private void fetchArticle(View v) {
		onSearchAction(scanInput, EditorInfo.IME_ACTION_SEARCH, null);
	}

	private void clearSearchInput(View v) {
		scanInput.setText("");
	}

	// A zero balance takes no count.
	private void onBalanceToggled(CompoundButton buttonView, boolean isChecked) {
		balCountInput.setText("");
		balCountInput.setEnabled(!isChecked);
	}

	// Stores the balance count of the open LBS as a row of count type "B" under IBLNR 8888888888,
	// which totals and navigation leave out, then closes the LBS. A blank count is 0.
	private void submitBalance(CheckBox zeroCheckBox, View v) {
		String count = balCountInput.getText().toString().trim();
		prepareRecord();
		ContentValues values = new ContentValues();
		values.put("EVENTNO", eventNo);
		values.put("IBLNR", "8888888888");
		values.put("COUNT_TYPE", "B");
		values.put("SITECODE", AppSettings.siteCode);
		values.put("SLOCCODE", AppSettings.slocCode);
		values.put("MATNR", "");
		values.put("LIFNR", "");
		values.put("FIX_ID", fixId);
		// Example: "12.5" stores 12.5. A checked box or an empty field stores 0.0, and only the
		// checked box sets XNULL.
		values.put("ERFMG", zeroCheckBox.isChecked() || count.length() == 0 ? 0.0 : Double.parseDouble(count));
		values.put("XNULL", zeroCheckBox.isChecked() ? "X" : "");
		values.put("WSTI_ENTERDATE", enterDate);
		values.put("WSTI_ENTERTIME", enterTime);
		values.put("UPDATED", "X");
		getContentResolver().insert(ProviderContract.Uris.itemNewUri, values);
		balCountDialog.dismiss();
		// saveFixCount then closes the LBS, now that its balance row exists.
		saveFixCount();
	}

	private void dismissDialog(View v) {
		balCountDialog.dismiss();
	}

	// Shown when another LBS is scanned while one is open.
	private void showCloseCurrentLbsMessage() {
		showToast("Please close the current LBS.");
	}

	// Counterpart of enableWifiAndCloseLbs: shows and stores the LBS just opened.
	private void showOpeningLbsMessage() {
		scanInput.setText("");
		fixIdView.setText(fixId);
		saveEncrypted(fixId);
		showToast("Opening the LBS >>>>" + fixId);
	}

	// Shown when the scanned LBS is not among the user's fixtures.
	private void showNoOpenLbsMessage() {
		showToast("This LBS is not assigned to you.");
	}

    // Handles one search or scan off the UI thread. Codes starting with 'L' or 'l' are LBS labels
    // that open or close an LBS; other codes are article searches that need an open LBS.
    // onPostExecute reads the result flags and the shared fields it sets.
    public class ScanLbsTask extends AsyncTask<Void, String, Void> {
        /**
         * The code the task was started with; its length and first letter pick the branch.
         */
        public String scannedCode = "";
        /**
         * Set when the code was too short, which skips the article step in onPostExecute.
         */
        public boolean aborted = false;
        /**
         * Set when an LBS label's type or site does not match the settings.
         */
        public boolean invalidCode = false;
        public ProgressDialog progressDialog;

        public ScanLbsTask(ProgressDialog progressDialog, String scannedCode) {
            this.progressDialog = progressDialog;
            this.scannedCode = scannedCode;
        }

        @Override
        public Void doInBackground(Void... params) {
            publishProgress("Please wait, Searching...");
            // A worker thread starts without a looper, and Looper.prepare throws when one already
            // exists, hence the check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Codes of three or more characters are searched; shorter ones end with message 1002.
            if (scannedCode.trim().length() > 2) {
                lookupDone = true;
                // eanCode is read from the field, then upper-cased and trimmed; materialCode
                // starts as the same text.
                eanCode = scanInput.getText().toString();
                addConfirmed = false;
                eanCode = eanCode.toUpperCase().trim();
                materialCode = eanCode;
                // The search state of the previous scan is cleared before this one.
                itemCodes.clear();
                AppState.searchResults.clear();
                AppState.scannedEans.clear();
                matchFound = false;
                lbsAssigned = false;
                articleMatches.clear();
                allItems = itemList3;
                try {
                    if (addItemFlag) {
                        // Article search branch of add mode. It needs an open LBS.
                        if (scannedCode.charAt(0) != 'L'
                                && scannedCode.charAt(0) != 'l') {
                            if (fixId.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showLbsError();
                                    }
                                });
                            } else {
                                // The zero box is made clickable now that an LBS is open.
                                zeroCheckBox.setClickable(true);
                                // The scan text and the article shown stay until the lookup ends
                                // (onPostExecute): clearing them here (clearFields) would lose the
                                // code the add dialog takes and reset the shown article's zero flag.
                                String whereClause = "MATNR=? AND FIX_ID=? AND COUNT_TYPE=?";
                                String[] whereArgs = {scannedCode.replaceFirst("^0+(?!$)", ""), fixId, countType};
                                Cursor cursor = getContentResolver()
                                        .query(ProviderContract.Uris.itemNewUri, null, whereClause, whereArgs, null);
                                try {
                                    // An empty result makes get(0) throw, which is caught and
                                    // leaves currentItem null.
                                    currentItem = loadItemNewLists(cursor).get(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    currentItem = null;
                                }
                                if (currentItem == null) {
                                    // Resolve the material number through its EAN and search again
                                    String ean = convertEan(scannedCode);
                                    for (int i = 0; i < AppState.cachedEans.size(); i++) {
                                        if (AppState.cachedEans.get(i).getEAN11().equals(ean)) {
                                            materialCode = AppState.cachedEans.get(i).getMATNR();
                                            break;
                                        }
                                    }
                                    String whereClause2 = "MATNR=? AND FIX_ID=? AND COUNT_TYPE=?";
                                    String[] whereArgs2 = {materialCode.replaceFirst("^0+(?!$)", ""),
                                            fixId, countType};
                                    Cursor cursor2 = getContentResolver()
                                            .query(ProviderContract.Uris.itemNewUri, null, whereClause2, whereArgs2, null);
                                    try {
                                        currentItem = loadItemNewLists(cursor2).get(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        currentItem = null;
                                    }
                                }
                                // A row found here is counted on (updated); searchMaterials below
                                // sets articleMode for what it finds.
                                articleMode = currentItem != null;
                                // Nothing is counted yet. With empty caches the database search
                                // runs; otherwise findItemForEan tries the caches, and
                                // searchMaterials covers a miss.
                                if (currentItem == null) {
                                    if (AppState.cachedItems.size() == 0 && AppState.cachedEans.size() == 0) {
                                        searchMaterials();
                                        if (currentItem != null && currentItem.getDefault1() != null) {
                                            loadItemsWithEans(scannedCode, currentItem);
                                        }
                                    } else {
                                        vendorMissing = false;
                                        findItemForEan();
                                        if (!matchFound) {
                                            searchMaterials();
                                            lookupDone = false;
                                            if (currentItem != null && currentItem.getDefault1() != null) {
                                                loadItemsWithEans(scannedCode, currentItem);
                                            }
                                            lookupDone = true;
                                        } else if (!currentItem.getLifnr().equalsIgnoreCase("")) {
                                            searchMaterials();
                                            lookupDone = false;
                                            if (currentItem != null && currentItem.getDefault1() != null) {
                                                loadItemsWithEans(scannedCode, currentItem);
                                            }
                                            lookupDone = true;
                                        }
                                    }
                                } else if (!currentItem.getLifnr().equalsIgnoreCase("")) {
                                    searchMaterials();
                                    lookupDone = false;
                                    if (currentItem != null && currentItem.getDefault1() != null) {
                                        loadItemsWithEans(scannedCode, currentItem);
                                    }
                                    lookupDone = true;
                                } else {
                                    vendorMissing = true;
                                }
                            }
                        } else {
                            String barcodeType = "", barcodeSite = "";

                            // An LBS label is read by position: character 0 is the 'L', 1-4 the
                            // barcode type, 5-8 the site, and the rest the LBS id. Example: "L" +
                            // type + site + "00042" gives the id "42". Shorter labels leave type
                            // and site empty and fail the check.
                            if (eanCode.length() > 9) {
                                barcodeType = eanCode.substring(1, 5);
                                barcodeSite = eanCode.substring(5, 9);
                            }

                            if (barcodeType.equalsIgnoreCase(AppSettings.barcodeTypeCode)
                                    && barcodeSite
                                    .equalsIgnoreCase(AppSettings.barcodeSiteCode)) {
                                invalidCode = false;
                                String lbsId = eanCode.substring(9).replaceFirst("^0+(?!$)", "");

                                fixtureList.clear();

                                // The recount fixtures are used when loaded, otherwise the user's
                                // fixtures.
                                if (fixtures != null && fixtures.size() > 0) {
                                    fixtureList.addAll(fixtures);
                                } else {
                                    String whereClause = "PIUSER=? COLLATE NOCASE";
                                    String[] whereArgs = {AppState.currentUser};
                                    Cursor cursor = getContentResolver()
                                            .query(ProviderContract.Uris.fixtureUri, null, whereClause, whereArgs, null);
                                    fixtureList = loadFixtureLists(cursor);
                                }

                                if (fixtureList != null
                                        && fixtureList.size() > 0) {
                                    // Sets lbsAssigned only when the scanned id is one of the user's
                                    // fixtures. In this branch the stored fixture id is compared
                                    // as stored, without zero stripping.
                                    for (int i = 0; i < fixtureList.size(); i++) {
                                        if (lbsId.equals(fixtureList.get(i).getFixId())) {
                                            lbsAssigned = true;
                                            break;
                                        }
                                    }
                                }

                                if (lbsAssigned) {

                                    // Scanning the open LBS again closes it. For count type "N", a
                                    // fixture with the balance flag needs a balance row first.
                                    if (fixId.equals(lbsId) && lbsOpen) {
                                        if (countType.equalsIgnoreCase("N")) {
                                            String whereClause = "FIXID=? AND PIUSER=? COLLATE NOCASE";
                                            String[] whereArgs = {fixId.replaceFirst("^0+(?!$)", ""), AppState.currentUser};
                                            Cursor cursor = getContentResolver()
                                                    .query(ProviderContract.Uris.fixtureUri, null, whereClause, whereArgs, null);
                                            try {
                                                currentFixture = loadFixtureLists(cursor).get(0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                currentFixture = null;
                                            }
                                            if (currentFixture != null) {

                                                // Balance flag set: with a "B" row, the fix is saved
                                                // and closed; with counted rows but no "B" row, the
                                                // balance dialog opens; with no rows, the LBS is
                                                // closed without a count.
                                                if (currentFixture.getBalcntFg() != null
                                                        && currentFixture.getBalcntFg()
                                                        .equalsIgnoreCase("X")) {
                                                    String whereClause2 = "FIX_ID=?";
                                                    String[] whereArgs2 = {fixId.replaceFirst("^0+(?!$)", "")};
                                                    Cursor cursor2 = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, whereClause2, whereArgs2, null);
                                                    ArrayList<ItemList_New> countArt = loadItemNewLists(cursor2);
                                                    if (countArt != null && countArt.size() > 0) {
                                                        boolean hasBalanceCount = false;
                                                        for (int i = 0; i < countArt.size(); i++) {
                                                            if (countArt.get(i).getCountType().equalsIgnoreCase("B")) {
                                                                hasBalanceCount = true;
                                                                break;
                                                            }
                                                        }

                                                        if (hasBalanceCount) {
                                                            saveFixCount();
                                                        } else {
                                                            runOnUiThread(() -> {
                                                                showBalCountDialog();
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
                                        // A different LBS is refused while one is open.
                                        if (lbsOpen) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showCloseCurrentLbsMessage();
                                                }
                                            });
                                        } else {
                                            // Opening a new LBS: its zero-stripped id becomes the
                                            // shared fixId, and lbsOpen marks an LBS as open.
                                            fixId = eanCode.substring(9);
                                            fixId = fixId.replaceFirst("^0+(?!$)", "");
                                            lbsOpen = true;
                                            try {
                                                prepareRecord();
                                                String whereClause = "PIEVNTNO=?" + " AND FIXID=?" + " AND COUNTTYPE=?";
                                                String[] whereArgs = {eventNo, fixId, countType};
                                                // Starts the count-time row of this event, LBS and
                                                // count type. It is inserted when missing; otherwise
                                                // its start is reset. In both cases it is flagged
                                                // for posting.
                                                Cursor cursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, whereClause, whereArgs, null);
                                                try {
                                                    countTimeItem = loadCtimeLists(cursor).get(0);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    countTimeItem = null;
                                                }


                                                if (countTimeItem == null) {
                                                    prepareRecord();
                                                    countTimeItem = new CtimeList();
                                                    countTimeItem.setPievntno(eventNo);
                                                    countTimeItem.setFixId(fixId);
                                                    countTimeItem.setCountType(countType);
                                                    countTimeItem.setCountstdt(AppSettings.parseDate(countDate).toString());
                                                    countTimeItem.setCountsttm(new Time(System.currentTimeMillis()).toString());
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().insert(ProviderContract.Uris.ctimeUri, values);
                                                } else {
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().update(
                                                            ProviderContract.Uris.ctimeUri,
                                                            values,
                                                            "_id=" + countTimeItem.getID()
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
                                            showNoOpenLbsMessage();
                                        }
                                    });
                                }

                            } else {
                                invalidCode = true;
                            }


                        }
                    } else {
                        // Article search branch outside add mode: searchMaterials alone decides
                        // the result.
                        if (scannedCode.charAt(0) != 'L'
                                && scannedCode.charAt(0) != 'l') {

                            if (fixId.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showLbsError();
                                    }
                                });
                            } else {
                                // As in item mode, the screen is left as it is until the lookup ends.
                                searchMaterials();
                            }

                        } else {
                            String barcodeType = "", barcodeSite = "";

                            if (eanCode.length() > 9) {
                                barcodeType = eanCode.substring(1, 5);
                                barcodeSite = eanCode.substring(5, 9);
                            }

                            if (barcodeType.equalsIgnoreCase(AppSettings.barcodeTypeCode)
                                    && barcodeSite
                                    .equalsIgnoreCase(AppSettings.barcodeSiteCode)) {
                                invalidCode = false;
                                String lbsId = eanCode.substring(9).replaceFirst("^0+(?!$)", "");

                                fixtureList.clear();

                                if (fixtures != null && fixtures.size() > 0) {
                                    fixtureList.addAll(fixtures);
                                } else {
                                    String whereClause = "PIUSER=? COLLATE NOCASE";
                                    String[] whereArgs = {AppState.currentUser};
                                    Cursor cursor = getContentResolver()
                                            .query(ProviderContract.Uris.fixtureUri, null, whereClause, whereArgs, null);
                                    fixtureList = loadFixtureLists(cursor);
                                }

                                if (fixtureList != null
                                        && fixtureList.size() > 0) {
                                    for (int i = 0; i < fixtureList.size(); i++) {
                                        // Outside add mode, ids are compared with leading zeros
                                        // removed on both sides.
                                        if (lbsId.replaceFirst("^0+(?!$)", "").equals(fixtureList.get(i).getFixId().replaceFirst("^0+(?!$)", ""))) {
                                            lbsAssigned = true;
                                            break;
                                        }
                                    }
                                }

                                if (lbsAssigned) {

                                    if (fixId.equals(lbsId) && lbsOpen) {
                                        if (countType.equalsIgnoreCase("N")) {
                                            String whereClause = "PIUSER=? COLLATE NOCASE"
                                                    + " AND FIXID=?";
                                            String[] whereArgs = {AppState.currentUser, fixId.replaceFirst("^0+(?!$)", "")};
                                            Cursor cursor = getContentResolver()
                                                    .query(ProviderContract.Uris.fixtureUri, null, whereClause, whereArgs, null);
                                            try {
                                                currentFixture = loadFixtureLists(cursor).get(0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                currentFixture = null;
                                            }
                                            if (currentFixture != null) {
                                                if (currentFixture.getBalcntFg() != null
                                                        && currentFixture.getBalcntFg()
                                                        .equalsIgnoreCase("X")) {
                                                    String whereClause2 = "FIX_ID=?";
                                                    String[] whereArgs2 = {fixId.replaceFirst("^0+(?!$)", "")};
                                                    Cursor cursor2 = getContentResolver().query(ProviderContract.Uris.itemNewUri, null, whereClause2, whereArgs2, null);

                                                    ArrayList<ItemList_New> countArt = loadItemNewLists(cursor2);
                                                    if (countArt != null && countArt.size() > 0) {
                                                        boolean hasBalanceCount = false;
                                                        for (int i = 0; i < countArt.size(); i++) {
                                                            if (countArt.get(i).getCountType().equalsIgnoreCase("B")) {
                                                                hasBalanceCount = true;
                                                                break;

                                                            }
                                                        }
                                                        if (hasBalanceCount) {
                                                            saveFixCount();
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    showBalCountDialog();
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
                                        if (lbsOpen) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showCloseCurrentLbsMessage();
                                                }
                                            });
                                        } else {
                                            // Opens the LBS with the same steps as in add mode.
                                            fixId = eanCode.substring(9);
                                            fixId = fixId.replaceFirst("^0+(?!$)", "");
                                            lbsOpen = true;
                                            try {
                                                prepareRecord();
                                                String whereClause = "PIEVNTNO=?" + " AND COUNTTYPE=?" + " AND FIXID=?";
                                                String[] whereArgs = {eventNo, countType, fixId};
                                                Cursor cursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, whereClause, whereArgs, null);
                                                try {
                                                    countTimeItem = loadCtimeLists(cursor).get(0);
                                                } catch (Exception e) {
                                                    countTimeItem = null;
                                                    e.printStackTrace();
                                                }

                                                if (countTimeItem == null) {
                                                    prepareRecord();
                                                    countTimeItem = new CtimeList();
                                                    countTimeItem.setPievntno(eventNo);
                                                    countTimeItem.setFixId(fixId);
                                                    countTimeItem.setCountType(countType);
                                                    countTimeItem.setCountstdt(AppSettings.parseDate(countDate).toString());
                                                    countTimeItem.setCountsttm(new Time(System.currentTimeMillis()).toString());
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().insert(ProviderContract.Uris.ctimeUri, values);
                                                } else {
                                                    ContentValues values = new ContentValues();
                                                    values.put("PIEVNTNO", eventNo);
                                                    values.put("FIXID", fixId);
                                                    values.put("COUNTTYPE", countType);
                                                    values.put("UPDATEDFLAG", "X");
                                                    values.put("COUNTSTDT", enterDate + "");
                                                    values.put("COUNTSTTM", enterTime + "");
                                                    getContentResolver().update(ProviderContract.Uris.ctimeUri, values,
                                                            "_id=" + countTimeItem.getID()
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
                                            showNoOpenLbsMessage();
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
                // Too short: the dialog closes, and message 1002 asks for at least three
                // characters.
                progressDialog.dismiss();
                lookupDone = true;
                Message message = new Message();
                message.what = 1002;
                uiHandler.sendMessage(message);
                this.aborted = true;
            }
            // Wait until the activity reports that the search has been handled
            while (!lookupDone) {

            }
            return null;
        }

		/**
		 * Shows the progress dialog on the UI thread before the background work.
		 */
		@Override
		public void onPreExecute() {

			progressDialog.show();
		}

        @Override
        public void onProgressUpdate(String... text) {
            progressDialog.setMessage(text[0]);
        }

        // An LBS scan has shown its outcome already. An article scan shows the article found, the
        // pick list of the search hits (request 3000), or else the add step.
        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            // An LBS scan has already shown its outcome. The article step runs only for a search
            // that was not aborted, is not an LBS label, and had an LBS open.
            if (invalidCode) {
                showToast("Invalid LBS code.");
            } else if (!aborted && scannedCode.charAt(0) != 'L' && scannedCode.charAt(0) != 'l'
                    && !fixId.equals("")) {
                if (currentItem != null) {
                    refreshDetails();
                } else if (AppState.searchResults.size() > 0) {
                    // Several results open NotificationList, and the chosen entry comes back to
                    // onActivityResult as request 3000.
                    startActivityForResult(new Intent(DetailEntry.this, NotificationList.class), 3000);
                } else {
                    submitInput();
                }
            }
        }
    }

	// Runs once from onCreate. It restores the article of an open LBS as currentItem and fills the
	// AppState caches when they are empty. onPostExecute then shows the article or locks the entry
	// fields.
	public class DataLoadTask extends AsyncTask<Void, String, Void> {

		public ProgressDialog progressDialog;

		public DataLoadTask(ProgressDialog pd) {

			progressDialog = pd;
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				publishProgress("Please wait, Displaying article data...");

				PiDatabaseHelper dbh = new PiDatabaseHelper(DetailEntry.this);
				dbh.getWritableDatabase("PI1").close();

				if (lbsOpen) {
					if (fixId != null) {
						// sqlEscapeString quotes fixId for the literal selection.
						String selection = "FIX_ID=" + DatabaseUtils.sqlEscapeString(fixId);
						Cursor itemCursor = getContentResolver().query(ProviderContract.Uris.itemNewUri,
								null, selection, null, null);

						ArrayList<ItemList_New> rows = loadItemNewLists(itemCursor);
						if (rows.size() > 0) {
							// Copy the first entry whose IBLNR is not 8888888888
							for (int i = 0; i < rows.size(); i++) {
								if(!rows.get(i).getIblnr().equals("8888888888")) {
									currentItem = null;
									currentItem = new ItemList_New();
									currentItem.setEventNo(rows.get(i).getEventNo());
									currentItem.setIblnr(rows.get(i).getIblnr());
									currentItem.setGjahr(rows.get(i).getGjahr());
									currentItem.setZeili(rows.get(i).getZeili());
									currentItem.setSitecode(rows.get(i).getSitecode());
									currentItem.setSloccode(rows.get(i).getSloccode());
									currentItem.setMatnr(rows.get(i).getMatnr().replaceFirst("^i+(?!$)", ""));
									currentItem.setMaktx(rows.get(i).getMaktx());
									currentItem.setMenge(rows.get(i).getMenge());
									currentItem.setMeins(rows.get(i).getMeins());
									currentItem.setErfmg(rows.get(i).getErfmg());
									currentItem.setErfme(rows.get(i).getErfme());
									currentItem.setXnull(rows.get(i).getXnull());
									currentItem.setBstar(rows.get(i).getBstar());
									currentItem.setSobkz(rows.get(i).getSobkz());
									currentItem.setLifnr(rows.get(i).getLifnr());
									currentItem.setRefIblnr(rows.get(i).getRefIblnr());
									currentItem.setRefZeili(rows.get(i).getRefZeili());
									currentItem.setWstiEnterdate(rows.get(i).getWstiEnterdate());
									currentItem.setWstiEntertime("" + new Time(System.currentTimeMillis()));
									currentItem.setDefault1(rows.get(i).getDefault1());
									currentItem.setSrno(rows.get(i).getSrno());
									currentItem.setManuallyAdded(rows.get(i).getManuallyAdded());
									currentItem.setUpdatedflag(rows.get(i).getUpdatedflag());
									currentItem.setDataAction(rows.get(i).getDataAction());
									currentItem.setBatchFg(rows.get(i).getBatchFg());
									currentItem.setCharg(rows.get(i).getCharg());
									currentItem.setFixId(rows.get(i).getFixId());
									currentItem.setCountType(rows.get(i).getCountType());
									currentItem.setScanned(rows.get(i).getScanned());
									break;
								}
							}
						}
					}
				} else
					runOnUiThread(DetailEntry.this::showLbsError);

				// The caches are loaded only when they are empty and table_item has at most 10000
				// rows for this site and storage location.
				if(countLbsRecords() <= 10000
						&& AppState.cachedItems.size() == 0 && AppState.cachedEans.size() == 0)
					reloadItemCache();
			} catch (Exception ex) {
				// Any failure is reported as message 100.
				Message message = new Message();
				message.what = 100;
				uiHandler.sendMessage(message);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void s) {

			progressDialog.dismiss();

			// An article was found, so the LBS id, the scanned code or article number, and the
			// details are shown.
			if (currentItem != null) {
				fixIdView.setText(currentItem.getFixId());

				if (currentItem.getScanned()!=null) {
					descriptionView.setText(currentItem.getScanned());
				} else {
					descriptionView.setText(currentItem.getMatnr());
				}
				populateFields();
			} else {
				// No article: the zero box and the quantity field are locked, and the text "null"
				// in fixId becomes an empty id.
				if (fixId != null) {
					zeroCheckBox.setChecked(false);
					zeroCheckBox.setClickable(false);
					countInput.setEnabled(false);
					countInput.setBackgroundResource(R.drawable.current_site);
					if (fixId.equalsIgnoreCase("null")) {
						fixId = "";
					}
					fixIdView.setText(fixId);
				}
			}

			scanInput.requestFocus();
		}

		@Override
		public void onProgressUpdate(String... text) {

			progressDialog.setMessage(text[0]);
		}

		@Override
		public void onPreExecute() {

			progressDialog.show();
		}
	}
}
