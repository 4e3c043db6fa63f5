package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.vallelia.pi2odata.PI2OdataApp;
import com.vallelia.pi2odata.R;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.DeviceIdProvider;
import unnamed.MessageListener;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.ReturnEntry;

public class Home extends Activity implements View.OnClickListener, MessageListener {

	public Spinner spinner;
	public TextView countTextView, dateLabel, infoTextView, summaryTextView;
	public Button nextButton, backButton, settingsButton, dateButton;
	public ImageView logoImage, deviceIdImage;
	public String deviceId;
	public PiDatabaseHelper databaseHelper;
	public final int batchSize;

	public final List<BasicSettings.BasicSetting> basicSettings;
	public final List<ItemList> itemEntries;
	public final List<UomList> uomEntries;
	public final List<EanList> eanEntries;
	public final ArrayList<ReturnEntry> exportRecords;
	public final ArrayList<UomList> uomBuffer;
	public final ArrayList<EanList> eanList2;
	public final ArrayList<ItemList> itemList2;
	public final String appKey;
	public String previousSiteCode, previousSloc, selectedText;
	public String eventNumber, systemId, changedDescription;
	public String[] selectionArray;
	public String siteChanged;
	public boolean dataLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		PI2OdataApp app = (PI2OdataApp) getApplication();
		app.scheduleTimer();

		bindViews();

		if (getIntent().getExtras() != null) {
			siteChanged = getIntent().getExtras().getString("Sitechanged");

			try {
				eventNumber = getIntent().getExtras().getString("prevUsername");
				systemId = getIntent().getExtras().getString("codeChanged");
				changedDescription = getIntent().getExtras().getString("descrChanged");

				// The literal text "null" is treated like a missing extra.
				if (eventNumber != null && !eventNumber.equalsIgnoreCase("null")) {
					// Site-change handling applies only when the previous user differs from the
					// current one. With the site-change flag "Y" and a site code that differs from
					// the incoming one, the user is asked through a dialog. Otherwise the incoming
					// code and description are stored directly.
					if (!AppState.currentUser.equalsIgnoreCase(eventNumber)) {
						if (AppSettings.getSiteChangeFlag().equalsIgnoreCase("Y")) {

							if (!AppSettings.getSiteCode().equalsIgnoreCase(systemId)) {
								showSiteMismatchDialog(systemId, changedDescription);
							} else {
								AppSettings.setCodeChanged(systemId);
								AppSettings.setDescrChanged(changedDescription);
							}
						} else {
							AppSettings.setCodeChanged(systemId);
							AppSettings.setDescrChanged(changedDescription);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		DeviceIdProvider deviceIdProvider = new DeviceIdProvider(this);
		deviceId = deviceIdProvider.getDeviceId();

		countTextView.setOnClickListener(this);
		dateLabel.setOnClickListener(this);
		infoTextView.setOnClickListener(this);

		// The primary mode decides which label is disabled. Its background may be replaced by the
		// secondary-mode block below, which runs afterwards.
		if (AppSettings.getPrimaryMode().equals("default")) {
			dateLabel.setBackgroundResource(R.drawable.one_gray);
			dateLabel.setEnabled(false);
		} else if (AppSettings.getPrimaryMode().equals("one")) {
			countTextView.setBackgroundResource(R.drawable.default_gray);
			countTextView.setEnabled(false);
		}

		// These backgrounds override any set just above. For example, primary "one" sets
		// countTextView to default_gray, then secondary "default" turns it default_blue while it
		// stays disabled.
		if (AppSettings.getSecondaryMode().equals("default")) {
			countTextView.setBackgroundResource(R.drawable.default_blue);
			dateLabel.setBackgroundResource(R.drawable.one_gray);
			infoTextView.setBackgroundResource(R.drawable.var_gray);
		} else if (AppSettings.getSecondaryMode().equals("one")) {
			countTextView.setBackgroundResource(R.drawable.default_gray);
			dateLabel.setBackgroundResource(R.drawable.one_blue);
			infoTextView.setBackgroundResource(R.drawable.var_gray);
		}

		saveSiteSettings(AppSettings.getSiteCode(), AppSettings.getSlocCode());

		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		dateButton.setOnClickListener(this);
		logoImage.setOnClickListener(this);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String code = Home.getSpinner(Home.this).getSelectedItem().toString();
				// The text before the first "(" becomes the site code. If there is no "(", the
				// whole item text is used.
				selectionArray = code.split("\\(");

				AppSettings.setSiteCode(selectionArray[0]);

				// While isSyncPending reports true, the item lookup and the Next button update are
				// skipped. The flag is reset after every selection, so only one selection is
				// skipped.
				if (!Home.isSyncPending(Home.this)) {
					Home.setHasSiteData(Home.this, false);
					String query = "SITECODE=? AND SLOCCODE=?";
					String[] queryArgs = new String[] { AppSettings.getSiteCode(), AppSettings.getSlocCode() };

					Cursor cursor = getContentResolver().query(ProviderContract.ItemTable.CONTENT_URI, null, query, queryArgs, null);

					// Next is enabled only when table_item holds rows for the current site and
					// storage location.
					if (cursor.getCount() > 0) {
						Home.setHasSiteData(Home.this, true);
					}

					cursor.close();

					if (Home.hasSiteData(Home.this)) {
						Home.getNextButton(Home.this).setEnabled(true);
						Home.getNextButton(Home.this).setBackgroundResource(R.drawable.next);
					} else {
						Home.getNextButton(Home.this).setEnabled(false);
						Home.getNextButton(Home.this).setBackgroundResource(R.drawable.next_inactive);
					}

					cursor.close();

				}

				Home.setSyncPending(Home.this, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		try {
			// A date string shorter than eight characters throws in substring. That is caught, and
			// the button keeps its layout text.
			String fetchCreate = AppSettings.getDateString();

			// Stored as yyyyMMdd, shown as dd-MM-yyyy
			String year = fetchCreate.substring(0, 4);
			String month = fetchCreate.substring(4, 6);
			String days = fetchCreate.substring(6, 8);

			String creparse = days + "-" + month + "-" + year;
			dateButton.setText(creparse);

		} catch (Exception e) {
			e.printStackTrace();
		}

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDatePicker(v);
			}
		});

		deviceIdImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceId(v);
			}
		});

		// A non-cancelable dialog keeps the user from using the screen while PopulateTask runs.
		ProgressDialog pDialog = new ProgressDialog(Home.this);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);

		PopulateTask task = new PopulateTask(pDialog);
		task.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Inserts all given UOM rows in one transaction, so they are committed only after the whole
	 * loop finishes. uomBuffer is emptied afterwards.
	 */
	public final void saveUoms(ArrayList<UomList> uoms) {
		databaseHelper = new PiDatabaseHelper(Home.this);

		// Create or open the database

		SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
		db.beginTransaction();

		SQLiteStatement stmt = db.compileStatement(
				"insert into table_uom" + "(MATNR,MEINH,MSEHL,UMREZ,UMREN," + "BUOM,MSEH3,ISOCODE) "
						+ "values (?,?,?,?,?,?,?,?)");

		for (UomList uomList : uoms) {

			// Same leading-zero strip as the import path, so MATNR values match across tables.
			stmt.bindString(1, uomList.getMATNR().replaceFirst("^0+(?!$)", ""));
			stmt.bindString(2, uomList.getMEINH());
			stmt.bindString(3, uomList.getMSEHL());
			stmt.bindString(4, uomList.getUMREZ());
			stmt.bindString(5, uomList.getUMREN());
			stmt.bindString(6, uomList.getBUOM());
			stmt.bindString(7, uomList.getMSEH3());
			stmt.bindString(8, uomList.getISOCODE());

			stmt.execute();
			stmt.clearBindings();

		}

		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();

		uomBuffer.clear();

	}

	/**
	 * Left-pads with "0" up to needLength: "42" with 5 gives "00042". A string already at or over
	 * needLength is returned unchanged.
	 */
	public String padWithZeros(String str, int needLength) {

		while (str.length() < needLength) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Parses one OData import response and writes it to the local tables. Only one of the item,
	 * UOM, EAN, fixture or export sets is stored per call, in that order of precedence. For
	 * example, a response with both items and UOMs stores only the items. Return entries are
	 * handled separately and are always collected.
	 */
	public final void saveImportData(String in) {
		itemList2.clear();
		uomBuffer.clear();
		eanList2.clear();
		exportRecords.clear();

		try {

			JSONObject jsonObject1 = new JSONObject(in);
			JSONObject jsonObject2 = jsonObject1.getJSONObject("data");
			JSONObject jsonObject = jsonObject2.getJSONObject("d");
			JSONArray itemObject = null;

			int count = 0;
			int itemCount = 0;
			int uomCount = 0;
			int eanCount = 0;
			int cntFixtures = 0;
			int cntExport = 0;

			JSONArray records = jsonObject.getJSONArray("results");
			int k = 0;

			JSONArray uomObject = null;
			JSONArray eanObject = null;
			JSONArray FixtureObject = null;
			JSONArray exportObject = null;
			JSONArray returnObject = null;

			// Each record overwrites the arrays and counts set by earlier records. If several
			// records carry the same section, only the last one's rows are used.
			while (k < records.length()) {
				JSONObject r1 = records.getJSONObject(k);

				try {
					// TotalCount is only taken when it is non-zero. A missing or non-numeric value
					// throws here and is caught, so the earlier AppState.totalCount is kept and
					// parsing goes on.
					if (r1.getInt("TotalCount") != 0) {
						AppState.totalCount = r1.getInt("TotalCount");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (r1.has("FPImportToEAN")) {
					JSONObject r2 = r1.getJSONObject("FPImportToEAN");
					eanObject = r2.getJSONArray("results");
					eanCount = eanObject.length();
				}

				if (r1.has("FPImportToItems")) {
					JSONObject r2 = r1.getJSONObject("FPImportToItems");
					itemObject = r2.getJSONArray("results");
					itemCount = itemObject.length();
				}

				if (r1.has("FPImportToUOM")) {
					JSONObject r2 = r1.getJSONObject("FPImportToUOM");
					uomObject = r2.getJSONArray("results");
					uomCount = uomObject.length();
				}
				if (r1.has("FPImportToFixtures")) {
					JSONObject r2 = r1.getJSONObject("FPImportToFixtures");
					FixtureObject = r2.getJSONArray("results");
					cntFixtures = FixtureObject.length();
				}

				if (r1.has("FPImportToExport")) {
					JSONObject r2 = r1.getJSONObject("FPImportToExport");
					exportObject = r2.getJSONArray("results");
					cntExport = exportObject.length();
				}

				if (r1.has("FPImportToReturn")) {
					JSONObject r2 = r1.getJSONObject("FPImportToReturn");
					returnObject = r2.getJSONArray("results");
					count = returnObject.length();
				}
				k++;
			}

			// exportRecords was cleared at the start, so only this response's return entries are
			// appended. AppState.returnEntries is never cleared here, so entries build up across
			// calls.
			if (count > 0) {

				for (int i = 0; i < count; i++) {

					JSONObject r1 = returnObject.getJSONObject(i);

					ReturnEntry entry = new ReturnEntry();
					entry.setType(r1.getString("Type"));
					entry.setId(r1.getString("Id"));
					entry.setNumber(r1.getString("Number"));
					entry.setIblnr(r1.getString("Iblnr"));
					entry.setGjahr(r1.getString("Gjahr"));
					entry.setLinno(r1.getString("Linno"));
					entry.setErrmsg(r1.getString("Errmsg"));

					exportRecords.add(entry);

				}

				if (exportRecords.size() > 0) {
					AppState.returnEntries.addAll(exportRecords);

				}

			}

			// This else-if chain stops at the first non-empty section. A later section in the same
			// response is dropped even if it has rows.
			if (itemCount > 0) {

				AppState.itemCount = itemCount;

				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_item(IBLNR,EVENTNO," + "GJAHR,ZEILI,SRNO,COUNT_TYPE,SITECODE,SLOCCODE,MATNR,MAKTX,BATCH_FG,CHARG,"
								+ "FIX_ID,MENGE,MEINS,ERFMG,ERFME," + "XNULL,BSTAR,SOBKZ,LIFNR,REF_IBLNR,REF_ZEILI,WSTI_ENTERDATE,WSTI_ENTERTIME,DATA_ACTION,"
								+ "DEFAULT_1,DEFAULT_2,DEFAULT_3,UPDATED,MANUALLY_ADDED) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				for (int i = 0; i < itemCount; i++) {

					JSONObject r1 = itemObject.getJSONObject(i);

					// The per-row catch skips a row that lacks a key but keeps the transaction
					// going. The other rows are still committed at setTransactionSuccessful.
					try {
						stmt.bindString(1, r1.getString("Iblnr"));// IBLNR
						stmt.bindString(2, r1.getString("EventNo"));// EVENTNO
						stmt.bindString(3, r1.getString("Gjahr"));// GJAHR
						stmt.bindString(4, r1.getString("Zeili"));// ZEILI
						// Empty strings fill the columns this import does not supply, so every
						// placeholder is bound.
						stmt.bindString(5, "");// SRNO
						stmt.bindString(6, r1.getString("CountType"));// COUNT_TYPE
						stmt.bindString(7, r1.getString("Sitecode"));// SITECODE
						stmt.bindString(8, r1.getString("Sloccode"));// SLOCCODE
						// Strips leading zeros but keeps a lone zero. The lookahead stops the
						// match from eating the last character: "000123" becomes "123", and "000"
						// becomes "0". The other tables use the same form for these keys, so the
						// keys stay comparable.
						stmt.bindString(9, r1.getString("Matnr").replaceFirst("^0+(?!$)", ""));// MATNR
						stmt.bindString(10, r1.getString("Maktx"));// MAKTX
						stmt.bindString(11, "");// BATCH_FG
						stmt.bindString(12, "");// CHARG
						stmt.bindString(13, "");// FIX_ID
						stmt.bindString(14, r1.getString("Menge"));// MENGE
						stmt.bindString(15, r1.getString("Meins"));// MEINS
						stmt.bindString(16, r1.getString("Erfmg"));// ERFMG
						stmt.bindString(17, r1.getString("Erfme"));// ERFME
						stmt.bindString(18, r1.getString("Xnull"));// XNULL
						stmt.bindString(19, "");// BSTAR
						stmt.bindString(20, "");// SOBKZ
						stmt.bindString(21, r1.getString("Lifnr"));// LIFNR
						stmt.bindString(22, r1.getString("RefIblnr"));// REF_IBLNR
						stmt.bindString(23, r1.getString("RefZeili"));// REF_ZEILI
						stmt.bindString(24, "");// WSTI_ENTERDATE
						stmt.bindString(25, "");// WSTI_ENTERTIME
						stmt.bindString(26, r1.getString("DataAction"));// DATA_ACTION
						stmt.bindString(27, r1.getString("Default1"));// DEFAULT_1
						stmt.bindString(28, "");// DEFAULT_2
						stmt.bindString(29, "");// DEFAULT_3
						stmt.bindString(30, "");// UPDATED
						stmt.bindString(31, "");// MANUALLY_ADDED

						stmt.execute();
						stmt.clearBindings();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				itemList2.clear();

			} else if (uomCount > 0) {

				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_uom" + "(MATNR,MEINH,MSEHL,UMREZ,UMREN," + "BUOM,MSEH3,ISOCODE) "
								+ "values (?,?,?,?,?,?,?,?)");

				for (int i = 0; i < uomCount; i++) {
					JSONObject r1 = uomObject.getJSONObject(i);
					stmt.bindString(1, r1.getString("Matnr").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(2, r1.getString("Meinh"));
					stmt.bindString(3, r1.getString("Msehl"));
					stmt.bindString(4, r1.getString("Umrez"));
					stmt.bindString(5, r1.getString("Umren"));
					stmt.bindString(6, r1.getString("Buom"));
					stmt.bindString(7, r1.getString("Mseh3"));
					stmt.bindString(8, r1.getString("Isocode"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				uomBuffer.clear();

			} else if (eanCount > 0) {

				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_ean" + "(MATNR,MEINH,EAN11) " + "values (?,?,?)");
				for (int i = 0; i < eanCount; i++) {
					JSONObject r1 = eanObject.getJSONObject(i);
					stmt.bindString(1, r1.getString("Matnr").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(2, r1.getString("Meinh"));
					stmt.bindString(3, r1.getString("Ean11"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				eanList2.clear();

			} else if (cntFixtures > 0) {

				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_fixture"
								+ "(PIEVNTNO,FIXID,SERNO,COUNTTYPE," + "PIUSER,RECOUNTFG,BALCNFG,DEFAULT1,DEFAULT2," + "DEFAULT3) "
								+ "values (?,?,?,?,?,?,?,?,?,?)");
				for (int i = 0; i < cntFixtures; i++) {
					JSONObject r1 = FixtureObject.getJSONObject(i);
					stmt.bindString(1, r1.getString("Pievntno"));
					stmt.bindString(2, r1.getString("FixId").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(3, r1.getString("Srno"));
					stmt.bindString(4, r1.getString("CountType"));
					stmt.bindString(5, r1.getString("Piuser"));
					stmt.bindString(6, r1.getString("RecountFg"));
					stmt.bindString(7, r1.getString("BalcntFg"));
					stmt.bindString(8, r1.getString("Default1"));
					stmt.bindString(9, r1.getString("Default2"));
					stmt.bindString(10, r1.getString("Default3"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

			} else if (cntExport > 0) {

				databaseHelper = new PiDatabaseHelper(Home.this);

				// Create or open the database

				SQLiteDatabase db = databaseHelper.getWritableDatabase("DB_PASSPHRASE");
				db.beginTransaction();

				SQLiteStatement stmt = db.compileStatement(
						"insert into table_export" + "(CTRL_NO,ADD_NEWFG,SITECODE,SLOCCODE) "
								+ "values (?,?,?,?)");
				for (int i = 0; i < cntExport; i++) {
					JSONObject r1 = exportObject.getJSONObject(i);
					stmt.bindString(1, r1.getString("Ctrlno"));
					stmt.bindString(2, r1.getString("AddnewFg").replaceFirst("^0+(?!$)", ""));
					stmt.bindString(3, r1.getString("Sitecode"));
					stmt.bindString(4, r1.getString("Sloccode"));

					stmt.execute();
					stmt.clearBindings();

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

}
