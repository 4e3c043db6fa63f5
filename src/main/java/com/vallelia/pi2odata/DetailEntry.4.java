package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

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
import unnamed.BinChangeListener;
import unnamed.ImportSync;
import com.google.gson.Gson;
import unnamed.ODataClient;
import unnamed.ProviderContract;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;
import unnamed.ReturnEntry;
import unnamed.SyncStatus;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class DetailEntry extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		BinChangeListener {

	public boolean isDirty;
	public ItemList_New postedItem;
	public boolean wifiEnabled;
	public boolean addConfirmed;
	public boolean hasChanges;
	public ItemList_New currentItem;
	public final ArrayList<ReturnEntry> articleList;
	public final ArrayList<UomList> uomList;
	public final ArrayList<EanList> eanList;
	public final ArrayList<ItemList> itemList;
	public String enterDate;
	public String enterTime;
	public String currentDate;
	public String currentTime;
	public String eventNo;
	public String countType;
	public String errorText;
	public ArrayList<String> errorMessages;
	public ArrayList<ItemList> updatedItems;
	public int selectedIndex;
	public String pendingBarcode;
	public boolean isSaving;
	public boolean isProcessing;
	public ArrayList<ItemList> items;
	public final Handler uiHandler;
	public int syncErrorCount;

	// Posts every local row flagged UPDATED='X' for the current site and storage location, in
	// batches of 100. If there are none, it posts the count-time data instead when a count time is
	// flagged as updated. Results come back through asynchronous callbacks, which mark rows posted
	// or failed and send message 600 to the UI handler.
	public void postUpdatedItems(final ProgressDialog dialog) {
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
		updatedItems = readItems(cursor);
		int size = updatedItems.size();
		// 0 = nothing posted yet, 1 = posted, -1 = a batch failed
		final int[] result = { 0 };
		// Reset so the check at the end sees only errors from this run.
		syncErrorCount = 0;

		// items are posted in batches of 100; an exception stops the remaining batches
		for (int start = 0; start < updatedItems.size(); start += 100) {
			try {
				AppState.syncRunning = true;
				batch.clear();
				int end = start + 100;
				if (updatedItems.size() < end) {
					end = updatedItems.size();
				}
				for (int i = start; i < end; i++) {
					batch.add(updatedItems.get(i));
				}
				// Cleared before each ImportSync so only this batch's check decides whether it is
				// posted.
				SyncStatus.failed = false;
				// may set SyncStatus.failed
				new ImportSync();
				if (!SyncStatus.failed) {
					String payload = buildPayload(batch);
					AppState.emptyPayload = false;
					// An empty payload is not sent. It only sets AppState.emptyPayload.
					if (!payload.equalsIgnoreCase("")) {
						ODataClient.Companion.getInstance().post(AppState.importUrl, payload, "application/json",
								new ResponseCallback<String>() {
									@Override
									public void onFailure(ApiError error) {
										dialog.dismiss();
									}

									@Override
									public void onResponse(int code, String message, ApiResponse<String> response,
											ResponseHeaders headers) {
										// The dialog is dismissed on every outcome: failure,
										// unsuccessful response and successful response.
										if (response.isSuccessful()) {
											dialog.dismiss();
											String body = AppState.lastResponse = response.body();
											try {
												if (body != null) {
													handleBatchResponse();
												} else {
													// A successful response with no body counts as a
													// failure of the whole batch.
													result[0] = -1;
													DetailEntry.this.markBatchFailed(batch);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											dialog.dismiss();
										}
									}

									private void handleBatchResponse() {
										FetchPostImportSet set = new Gson().fromJson(AppState.lastResponse,
												FetchPostImportSet.class);
										FetchPostImportSet.Data.D data = set.getData().getD();
										List<FetchPostImportToReturn> returns = data.getFPImportToReturn().getResults();
										// Starts from the "" set at the top. Each return message
										// is appended after a newline.
										for (int i = 0; i < returns.size(); i++) {
											DetailEntry.this.errorText = DetailEntry.this.errorText + "\n"
													+ returns.get(i).getErrmsg();
										}
										DetailEntry.this.markBatchPosted(batch);
										String pievntno = data.getPievntno();

										// EAN, UOM and item result sets may be absent. A null set
										// is skipped.
										if (data.getFPImportToEAN() != null) {
											List<FetchPostImportToEAN> eans = data.getFPImportToEAN().getResults();
											for (int i = 0; i < eans.size(); i++) {
												ContentValues values = new ContentValues();
												// strip leading zeros from the material number
												values.put("MATNR", eans.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
												values.put("MEINH", eans.get(i).getMeinh());
												values.put("EAN11", eans.get(i).getEan11());
												DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.EAN, values);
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
												DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.UOM, values);
											}
										}

										if (data.getFPImportToItems() != null) {
											List<FetchPostImportToItems> postedItems = data.getFPImportToItems().getResults();
											for (int i = 0; i < postedItems.size(); i++) {
												FetchPostImportToItems item = postedItems.get(i);
												// This overwrites the shared selection, so the outer
												// query text is lost. Every later use assigns its
												// own text first.
												selection[0] = "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=?"
														+ " AND MANUALLY_ADDED='X'  COLLATE NOCASE";
												// Removes the manually added row the server item
												// refers to, matched by its REF_IBLNR and REF_ZEILI,
												// before the server version is stored.
												DetailEntry.this.getContentResolver().delete(ProviderContract.Uris.ITEM_NEW,
														selection[0], new String[] { String.valueOf(AppSettings.siteCode),
																String.valueOf(AppSettings.slocCode),
																String.valueOf(item.getRefIblnr()),
																String.valueOf(item.getRefZeili()) });
												// Rows whose action is not "EDT" only lose their
												// manually added copy. Nothing is inserted for them.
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
												// Refreshes currentDate and currentTime, which are
												// read on the next two lines.
												DetailEntry.stampDateTime(DetailEntry.this);
												values.put("WSTI_ENTERDATE", "" + DetailEntry.this.currentDate);
												values.put("WSTI_ENTERTIME", "" + DetailEntry.this.currentTime);
												values.put("DATA_ACTION", item.getDataAction());
												values.put("DEFAULT_1", item.getDefault1());
												values.put("DEFAULT_2", item.getDefault2());
												values.put("DEFAULT_3", item.getDefault3());
												values.put("MANUALLY_ADDED", "");
												// Looks up the item table by the reference keys. A
												// row is added there only when none matches.
												selection[0] = "IBLNR=? AND ZEILI=?";
												String[] refArgs = { String.valueOf(item.getRefIblnr()),
														String.valueOf(item.getRefZeili()) };
												DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.ITEM_NEW, values);

												// add the item to the item table when it is not there yet
												if (DetailEntry.this.getContentResolver()
														.query(ProviderContract.Uris.ITEM, null, selection[0], refArgs, null)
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
													// The item table copy starts with a zero entered
													// quantity. The ITEM_NEW row keeps the posted ERFMG.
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
													DetailEntry.this.getContentResolver().insert(ProviderContract.Uris.ITEM, itemValues);
												}

												DetailEntry.this.refreshItems();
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
												// Throws on a null or non-numeric ERFMG. The catch
												// around handleBatchResponse then ends processing of
												// the rest of this response, and message 600 is not
												// sent.
												posted.setErfmg(Double.parseDouble(item.getErfmg()));
												posted.setErfme(item.getErfme());
												posted.setXnull(item.getXnull() == null ? "" : item.getXnull());
												posted.setBstar(item.getBstar());
												posted.setSobkz(item.getSobkz() == null ? "" : item.getSobkz());
												posted.setLifnr(item.getLifnr() == null ? "" : item.getLifnr());
												posted.setRefIblnr(item.getRefIblnr());
												posted.setRefZeili(item.getRefZeili());
												// Uses enterDate and enterTime, not the currentDate
												// and currentTime stamped above.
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

										// Becomes 1 only if no earlier path set -1. Any return of
										// type "e" in the loop below sets it back to -1.
										if (result[0] != -1) {
											result[0] = 1;
										}
										String summary = "";
										for (int i = 0; i < returns.size(); i++) {
											FetchPostImportToReturn ret = returns.get(i);
											summary = summary + " " + ret.getErrmsg() + "\n";
											DetailEntry.this.errorMessages.add(ret.getErrmsg());
											if (ret.getType().equalsIgnoreCase("e")) {
												result[0] = -1;
												DetailEntry.this.onSyncError();
												if (ret.getIblnr() == null) {
													DetailEntry.this.markBatchFailed(batch);
												} else if (ret.getIblnr().equalsIgnoreCase("9999999999")) {
													DetailEntry.this.markItemFailed(ret.getIblnr(),
															ret.getLinno().replaceFirst("^0+(?!$)", ""));
												} else {
													DetailEntry.this.markBatchFailed(batch);
												}
											}
										}
										Message message = new Message();
										message.what = 600;
										DetailEntry.getUiHandler(DetailEntry.this).sendMessage(message);
									}
								});
					} else {
						AppState.emptyPayload = true;
						SyncStatus.failed = false;
					}
				}
			} catch (Exception e) {
				// Marks the batch that was being built as failed. The break then leaves all later
				// batches unposted.
				if (batch.size() > 0) {
					markBatchFailed(batch);
				}
				break;
			}
		}

		if (result[0] == 1) {
			onSyncSuccess();
		}

		// without updated items, count times flagged as updated are posted instead
		boolean ctimePosted = false;
		// size was taken before the loop, so this branch runs only when no updated item rows were
		// read.
		if (size == 0) {
			selection[0] = "PIEVNTNO=? AND COUNTTYPE=?";
			Cursor ctimeCursor = getContentResolver().query(ProviderContract.Uris.CTIME, null, selection[0],
					new String[] { String.valueOf(eventNo), String.valueOf(countType) }, null);
			boolean hasUpdatedCtime = false;
			try {
				ArrayList<CtimeList> ctimes = readCtimes(ctimeCursor);
				for (CtimeList ctime : ctimes) {
					if (ctime.getUPDATEDFLAG() != null && ctime.getUPDATEDFLAG().equalsIgnoreCase("X")) {
						hasUpdatedCtime = true;
						break;
					}
				}
				// Clears a failure left from earlier so ImportSync decides afresh.
				if (hasUpdatedCtime) {
					SyncStatus.failed = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (hasUpdatedCtime) {
				try {
					new ImportSync();
					if (!SyncStatus.failed) {
						// batch is still empty here, because no item rows were read.
						String payload = buildPayload(batch);
						AppState.emptyPayload = false;
						if (payload.equalsIgnoreCase("")) {
							AppState.emptyPayload = true;
							SyncStatus.failed = false;
						} else {
							AppState.emptyPayload = false;
							ODataClient.Companion.getInstance().post(AppState.importUrl, payload, "application/json",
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
												if ((AppState.lastResponse = response.body()) != null) {
													FetchPostImportSet set = new Gson().fromJson(AppState.lastResponse,
															FetchPostImportSet.class);
													List<FetchPostImportToReturn> returns = set.getData().getD()
															.getFPImportToReturn().getResults();
													for (int i = 0; i < returns.size(); i++) {
														DetailEntry.this.errorText = DetailEntry.this.errorText + "\n"
																+ returns.get(i).getErrmsg();
													}
													// Success is reported before the returns are
													// checked. An "e" return below still calls
													// onSyncError.
													DetailEntry.this.onSyncSuccess();
													String summary = "";
													for (int i = 0; i < returns.size(); i++) {
														summary = summary + " " + returns.get(i).getErrmsg() + "\n";
														DetailEntry.this.errorMessages.add(returns.get(i).getErrmsg());
														if (returns.get(i).getType().equalsIgnoreCase("e")) {
															DetailEntry.this.onSyncError();
														}
													}
													Message msg = new Message();
													msg.what = 600;
													DetailEntry.getUiHandler(DetailEntry.this).sendMessage(msg);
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
				// Set whenever an updated count time was found, even if the post was skipped or
				// threw.
				ctimePosted = true;
			}
		}

		// Sends 900 when there were neither updated items nor updated count times.
		if (size == 0 && !ctimePosted) {
			Message message = new Message();
			message.what = 900;
			uiHandler.sendMessage(message);
		}
		if (SyncStatus.failed) {
			Message message = new Message();
			message.what = 1001;
			uiHandler.sendMessage(message);
		} else if (size != 0 && syncErrorCount == 0) {
			Message message = new Message();
			message.what = 900;
			uiHandler.sendMessage(message);
		}
		// Cleared once after all batches; each batch iteration set it to true.
		AppState.syncRunning = false;
	}
}
