package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.FetchPostImportSet;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToEAN;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToItems;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToReturn;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToUOM;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.DataApi;
import com.google.gson.Gson;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.ImportSync;
import unnamed.ProviderContract;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;
import unnamed.ReturnEntry;

/**
 * Screen for entering a count against one item (currentItem), and for uploading locally changed
 * items to the post-import service in batches.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, MessageListener {

	public LinearLayout detailsLayout;
	public ArrayList<ItemList> itemList3;
	public final ArrayList<EanList> eanList;
	public final ArrayList<UomList> uomList;
	public final ArrayList<ItemList> itemList;
	public final ArrayList<ReturnEntry> articleList;
	public ImageView checkIcon;
	public String enterDate, enterTime;
	public static String fixId = "";
	public String eventNo, countType;
	public EditText scanInput;
	public CheckBox zeroCheckBox;
	public EditText countInput;
	public String pendingBarcode;
	public String lastBarcode;
	public Spinner countTypeSpinner;
	public TextView balanceView, countView,
			eanLabel, statusLabel, quantityView, countText;
	public ImageView actionIcon;
	public String currentLbsCode;
	public ArrayList<ItemList> items = null;
	public ItemList_New currentItem;
	public int selectedIndex;
	public ArrayList<String> errorMessages;

	public static boolean busy3 = false;
	public boolean isProcessing = false;
	public boolean isSaving = false;
	public boolean addConfirmed = false;
	public boolean isEditing;
	public boolean wifiEnabled;
	public final Handler uiHandler;
	public boolean isDirty;

	// Fills the detail views from currentItem. It looks up UOM rows by material number with
	// leading zeros stripped, so "000123" and "123" match the same rows.
	public void populateFields() {
		try {
			ArrayList<String> uoms = new ArrayList<String>();
			ArrayList<UomList> list = new ArrayList<UomList>();

			String buoms = "";
			list.clear();
			String where = "MATNR=?";
			// The pattern "^0+(?!$)" removes leading zeros but keeps the last one: "000123"
			// becomes "123" and "000" becomes "0".
			String[] whereArgs = {currentItem.getMatnr().replaceFirst("^0+(?!$)", "")};

			Uri u = ProviderContract.Uris.UOM_URI;
			Cursor cursor = getContentResolver().query(u, null, where, whereArgs,null);
			list = parseUomList(cursor);
			if (list.size() != 0) {
				uoms.clear();
				countTypeSpinner.setEnabled(true);
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getMATNR().replaceFirst("^0+(?!$)", "").contains(currentItem.getMatnr().replaceFirst("^0+(?!$)", ""))) {
						uoms.add(list.get(i).getMSEH3());
					}
					// If several rows carry a BUOM, the last one in cursor order wins as the
					// default unit.
					if (list.get(i).getBUOM() != null&& !list.get(i).getBUOM().equalsIgnoreCase("")) {
						buoms = list.get(i).getMSEH3().replaceFirst("^0+(?!$)", "");
					}
				}
			} else {
				uoms.clear();
				countText.setText("");
				currentLbsCode = "";
				countTypeSpinner.setEnabled(false);
			}
			list.clear();
			String erfme = currentItem.getErfme();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, uoms);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			countTypeSpinner.setAdapter(adapter);

			// With no stored entry unit, the spinner falls back to the BUOM unit; otherwise the
			// stored ERFME is selected and kept as currentLbsCode.
			if (erfme == null || erfme.equalsIgnoreCase("")) {
				countTypeSpinner.setSelection(adapter.getPosition(buoms));
				currentLbsCode = buoms;
			} else {
				countTypeSpinner.setSelection(adapter.getPosition(erfme));

				currentLbsCode = erfme;
			}

			balanceView.setText(stripLeadingZeros(currentItem.getIblnr()));
			countView.setText(stripLeadingZeros(currentItem.getMatnr()));
			eanLabel.setText(currentItem.getMaktx());
			if(currentItem.getErfmg() !=0.0){
			String qty = "" + currentItem.getErfmg();
			String[] decimal = qty.split("\\.");
			if(decimal.length != 0){
				// Cuts the shown quantity to three decimals without rounding: 12.34567 shows as
				// "12.345".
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
			zeroCheckBox.setChecked(currentItem.getXnull().equalsIgnoreCase("X"));
			if (currentItem.getLifnr() == null
					|| currentItem.getLifnr().equalsIgnoreCase(""))

			{
				detailsLayout.setVisibility(View.GONE);

			} else {
				detailsLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(currentItem.getLifnr());
			}

			scanInput.setText("");
			countInput.setText("");

			// The zero-count box is unlocked only while busy3 is set and a fixId is present.
			if (busy3 && !fixId.equals("")) {
				zeroCheckBox.setEnabled(true);
				zeroCheckBox.setClickable(true);
			}
			// In "default" entry mode the count field is enabled and focused for typing.
			if(AppSettings.getEntryMode().equalsIgnoreCase("default")){

			countInput.setEnabled(true);
			countInput.setBackgroundResource(R.drawable.input_button);
			countInput.requestFocus();
			}

			addConfirmed = false;

		} catch (NumberFormatException e) {
			
			e.printStackTrace();
		}
// This runs after the try block, so a flag of "N" locks the unit spinner even when UOM rows
// enabled it above.
if(AppSettings.getUomChangeFlag().equalsIgnoreCase("N")){
countTypeSpinner.setEnabled(false);	
}
	}

	//Update Items To Bapi
	public void syncItemsWithServer() {


		itemList.clear();
		eanList.clear();
		uomList.clear();
		articleList.clear();

		Cursor cursor;
		ArrayList<ItemList> list1 = new ArrayList<ItemList>();
		Cursor mcCursor = null;
		Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"+ProviderContract.AUTHORITY + "/customquery");
		// COLLATE NOCASE lets the UPDATED test match "x" as well as "X". At most 10000 rows are
		// read per sync.
		String[] selectionArgs = {"select * from table_item_new where SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode +"' AND UPDATED='X' COLLATE NOCASE " +
				"limit 10000"};
		cursor = getContentResolver().query(uri, null, selectionArgs[0], null, null);


		items = loadItemLists(cursor);

		// Batch size. With 250 rows the requests cover rows 0-99, 100-199 and 200-249.
		int items_new = 100;
		int itemsSize = items.size();

		try {
		for (int i = 0; i < items.size();) {

				 AppState.syncRunning = true;
			list1.clear();
			// The last batch is shorter when fewer than 100 rows remain.
			if(items.size() < (i+items_new))
			{
				for(int l = i; l<items.size();l++)
				{
					list1.add(items.get(l));
				}
			}
			else
			{
				for(int l = i; l<(i+items_new);l++)
				{
					list1.add(items.get(l));
				}				
			}

				// The flag is static and shared, so it is cleared first to keep an earlier batch's
				// result from blocking this one.
				ImportSync.hasError = false;

				new ODataClient();
			if(!ImportSync.hasError) {
				String bodyitems = buildSubmitPayload(list1);
				AppState.uploadComplete = false;

				// An empty payload means there is nothing to send, and the upload counts as
				// complete.
				if (bodyitems.equalsIgnoreCase("")) {

					AppState.uploadComplete = true;
					ImportSync.hasError = false;
					
				} else {
					DataApi.Companion
							.getInstance()
							.post(AppState.postImportUrl,
									bodyitems, "application/json", new ResponseCallback<String>() {
								// Failures and non-success responses return without touching the
								// flags, so the batch keeps its UPDATED marks.
								@Override
								public void onFailure(ApiError error) {

								}

								@Override
								public void onResponse(int statusCode, String s, ApiResponse<String> apiResponse, ResponseHeaders headers) {
									if (!apiResponse.isSuccessful()) {
										return;
									}
									AppState.responseJson = apiResponse.body();
									if (AppState.responseJson != null) {
										final Gson mapper = new Gson();
										final FetchPostImportSet set = mapper.fromJson(AppState.responseJson, FetchPostImportSet.class);
										List<FetchPostImportToItems> list2 = set.getData().getD().getFPImportToItems().getResults();
										List<FetchPostImportToReturn> list3 = set.getData().getD().getFPImportToReturn().getResults();
										// Flags are cleared before the returned messages are read,
										// so the error handling below can re-mark the rows that
										// failed.
										clearUpdatedFlags(list1);
										List<FetchPostImportToEAN> list4 = set.getData().getD().getFPImportToEAN().getResults();
										List<FetchPostImportToUOM> list5 = set.getData().getD().getFPImportToUOM().getResults();
										String eventNo = set.getData().getD().getPievntno();
										// EAN and UOM rows from the response are stored with the
										// same zero-stripped MATNR that populateFields queries by.
										for (int j = 0; j < list4.size(); j++) {

											ContentValues cv = new ContentValues();

											cv.put("MATNR", list4.get(j).getMatnr().replaceFirst("^0+(?!$)", ""));
											cv.put("MEINH", list4.get(j).getMeinh());
											cv.put("EAN11", list4.get(j).getEan11());

											Uri eanUri = ProviderContract.Uris.EAN_URI;

											getContentResolver().insert(eanUri, cv);

										}
										for (int k2 = 0; k2 < list5.size(); k2++) {

											ContentValues cv = new ContentValues();
											cv.put("MATNR", list5.get(k2).getMatnr().replaceFirst(
													"^0+(?!$)", ""));
											cv.put("MEINH", list5.get(k2).getMeinh());
											cv.put("MSEHL", list5.get(k2).getMsehl());
											cv.put("UMREZ", list5.get(k2).getUmrez());
											cv.put("UMREN", list5.get(k2).getUmren());
											cv.put("BUOM", list5.get(k2).getBuom());
											cv.put("MSEH3", list5.get(k2).getMseh3());
											cv.put("ISOCODE", list5.get(k2).getIsocode());

											Uri uomUri = ProviderContract.Uris.UOM_URI;

											getContentResolver().insert(uomUri, cv);
										}

										for (int l = 0; l < list2.size(); l++) {


											// The manually added local row for each returned
											// reference line is deleted whatever the line's action
											// is. Only "EDT" lines are written back.
											String deleteWhere = "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=? AND MANUALLY_ADDED='X'  COLLATE NOCASE";
											String[] deleteArgs = {String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode),
													String.valueOf(list2.get(l).getRefIblnr()), String.valueOf(list2.get(l).getRefZeili())};

											getContentResolver().delete(ProviderContract.Uris.ENTERED_ITEMS_URI, deleteWhere, deleteArgs);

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
												// Must run before enterDate and enterTime are read
												// into the row below.
												prepareCountEvent(DetailEntry.this);
												cv.put("WSTI_ENTERDATE", "" + enterDate);
												cv.put("WSTI_ENTERTIME", "" + enterTime);
												cv.put("DATA_ACTION", list2.get(l).getDataAction());

												cv.put("DEFAULT_1", list2
														.get(l).getDefault1());

												cv.put("DEFAULT_2", list2
														.get(l).getDefault2());

												cv.put("DEFAULT_3", list2
														.get(l).getDefault3());
												// Stored with an empty flag, so the delete above
												// does not remove it on a later sync.
												cv.put("MANUALLY_ADDED", "");

												String itemWhere = "IBLNR=? AND ZEILI=?";
												String[] itemArgs = {String.valueOf(list2.get(l).getRefIblnr()), String.valueOf(list2.get(l).getRefZeili())};

												getContentResolver().insert(ProviderContract.Uris.ENTERED_ITEMS_URI, cv);

												Cursor cursor = getContentResolver().query(ProviderContract.Uris.ITEMS_URI, null, itemWhere, itemArgs, null);

												// If the item table has no row for the reference
												// line, a copy is added with a counted quantity of
												// 0.0 so the line appears there.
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

													getContentResolver().insert(ProviderContract.Uris.ITEMS_URI, cv1);
												}

												// Runs once per "EDT" line, after both inserts.
												reloadItemCache();
											}
										}
										String message = "";
										for (int l = 0; l < list3.size(); l++) {
											message = message + " " + list3.get(l).getErrmsg()+"\n";
											// Only type "e" messages re-mark rows. A message with
											// no IBLNR, or with any IBLNR other than "9999999999",
											// re-marks the whole batch. That one value re-marks
											// just the single line given by its LINNO.
											if (list3.get(l).getType().equalsIgnoreCase("e")) {
												if (list3.get(l).getIblnr() == null) {
													markUpdatedFlags(list1);
												} else {
													if (list3.get(l).getIblnr() != null && list3.get(l).getIblnr().equalsIgnoreCase("9999999999")) {

														markItemUpdated(list3.get(l).getIblnr(), list3.get(l).getLinno().replaceFirst("^0+(?!$)", ""));
													} else {
														markUpdatedFlags(list1);
													}
												}
											}
										}
									}
								}
							});
				}
			}
				i = i + items_new;
			}// end of for
		} catch (Exception e) {
			// Any exception re-marks the batch being built, so those rows are sent again next
			// time.
			if(list1.size() > 0) {
				markUpdatedFlags(list1);
			}
		}

		// list1 is still empty here, because the batch loop did not run when itemsSize is zero.
		if (itemsSize == 0) {
			String ctimeWhere = "PIEVNTNO=? AND COUNTTYPE=?";
			String[] ctimeArgs = {String.valueOf(eventNo), String.valueOf(countType)};
			mcCursor = getContentResolver().query(ProviderContract.Uris.CTIME_URI, null, ctimeWhere, ctimeArgs, null);
			try {
				ArrayList<CtimeList> list = loadCtimeLists(mcCursor);
				if (list.size()>0) {
					for (CtimeList cCFlag : list) {
						if(cCFlag.getUPDATEDFLAG()!= null && cCFlag.getUPDATEDFLAG().equalsIgnoreCase("X")){

							ImportSync.hasError = false;

							new ODataClient();

							if(!ImportSync.hasError) {
								String bodyCount = buildSubmitPayload(list1);
								AppState.uploadComplete = false;

								if (bodyCount.equalsIgnoreCase("")) {

									AppState.uploadComplete = true;
									ImportSync.hasError = false;

								} else {
									AppState.uploadComplete = false;

									DataApi.Companion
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
													AppState.responseJson = apiResponse.body();
													if (AppState.responseJson != null) {
														final Gson mapper = new Gson();
														final FetchPostImportSet set = mapper.fromJson(AppState.responseJson, FetchPostImportSet.class);
														List<FetchPostImportToReturn> list3 = set.getData().getD().getFPImportToReturn().getResults();
														// The count flag is reset first, and any type "e"
														// message sets it again.
														resetCountFlag();

														String message = "";
														for (int l = 0; l < list3.size(); l++) {
															message = message + " " + list3.get(l).getErrmsg() + "\n";
															errorMessages.add(list3.get(l).getErrmsg());
															if (list3.get(l).getType().equalsIgnoreCase("e")) {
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

		 // This is cleared once the requests are issued. It does not wait for their responses.
		 AppState.syncRunning = false;


		try {
			// Runs on the UI thread. Any exception from scheduling it is only logged.
			runOnUiThread(() -> {
				disableWifi();
			});
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


}
