package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.vallelia.pi2odata.DetailEntry;
import com.vallelia.pi2odata.ReturnList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.ReturnEntry;
import unnamed.ServiceStatus;

public class Home extends Activity implements View.OnClickListener, MessageListener {

	public Spinner spinner;
	public TextView siteLabel;
	public TextView slocLabel;
	public TextView dateLabel;
	public TextView statusLabel;
	public Button backButton;
	public Button nextButton;
	public Button dateButton;
	public ImageView logoImage;
	public String slocCode3;
	public final int batchSize;
	public final List<ItemList> itemList;
	public final List<EanList> eanList;
	public final ArrayList<ReturnEntry> exportRecords;
	public final ArrayList<UomList> uomBuffer;
	public final ArrayList<EanList> eanList2;
	public final ArrayList<ItemList> itemList2;
	public final ArrayList<String> deletedMatnrs;
	public final Set<String> uniqueKeys;
	public final String appKey;
	public final String appName;
	public final String deviceSerial;
	public List<ReturnEntry> returnList;
	public String userName;
	public String systemId;
	public String siteCode;
	public String deviceId;
	public final Handler handler;
	public ArrayList<ItemList> itemBuffer;

	/**
	 * Background import that wipes local PI data, then pages each table down from the OData
	 * service while a progress dialog shows each step.
	 */
	public class ImportTask extends AsyncTask<Void, String, Void> {
		
		public ProgressDialog pd;
		
		public ImportTask(ProgressDialog progressBar) {
			pd = progressBar;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			try {
				publishProgress("Please wait, Fetching Article Data...");

				ArrayList<ItemList> importedItems = AppState.importedItems;
				if (importedItems != null) {
					importedItems.clear();
				}
				ArrayList<EanList> importedEans = AppState.importedEans;
				if (importedEans != null) {
					importedEans.clear();
				}
				
				// Clear any pending edit so no detail entry refers to a row about to be deleted.
				DetailEntry.editMode = false;
				DetailEntry.editKey = "";
				AppState.listSize = 0;
				
				PiDatabaseHelper databaseHelper = new PiDatabaseHelper(Home.this);
				SQLiteDatabase dataBase = databaseHelper.getWritableDatabase("PI1");
				
				// Every local table is emptied first, so an import replaces the stored data
				// instead of merging into it.
				dataBase.execSQL("DELETE FROM table_item");
				dataBase.execSQL("DELETE FROM table_item_new");
				dataBase.execSQL("DELETE FROM table_uom");
				dataBase.execSQL("DELETE FROM table_ean");
				dataBase.execSQL("DELETE FROM table_export");
				dataBase.execSQL("DELETE FROM table_fixture");
				dataBase.execSQL("DELETE FROM table_ctime");
				dataBase.execSQL("DELETE FROM table_tc");
				dataBase.execSQL("DELETE FROM table_details");
				dataBase.close();
				
				Home.getImportItems(Home.this).clear();
				Home.getImportEans(Home.this).clear();
				Home.getImportUoms(Home.this).clear();
				returnList.clear();
				AppState.entryCache.clear();
				Home.setMultipleSync(Home.this, false);
				Home.setRecordCount(Home.this, 0);
				AppState.syncMode = "data";
				
				ODataClient connection = new ODataClient();
				ServiceStatus.hasError = false;
				AppState.appendQueue = false;
				
				Calendar calendar = Calendar.getInstance();
				String dateText;
				try {
					String[] dateArray = Home.getDateButton(Home.this).getText().toString().split("-");
					// The date button text is day-month-year; reversing it gives the
					// year-month-day form the datetime literal in the filter expects.
					dateText = dateArray[2]+"-"+dateArray[1]+"-"+dateArray[0]+"T00:00:00";
				} catch (Exception e) {
					e.printStackTrace();
					dateText = calendar.get(Calendar.YEAR)+"-"+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.DATE)+"T00:00:00";
				}
				
				Home.setSkip(Home.this, 0);
				String filter = "EXPORT";
				Home.setTop(Home.this, 2000);
				AppState.importedCount = 0;
				// Each table is fetched page by page, with its own page size
				for (int i=0;i<5;i++) {

					if (i == 1) {
						Home.setTop(Home.this, 2500);
						filter = "UOM";
					} else if (i == 2) {
						Home.setTop(Home.this, 3000);
						filter = "EAN";
					} else if (i == 3) {
						Home.setTop(Home.this, 3000);
						filter = "FIXTURES";
					} else if (i == 4) {
						Home.setTop(Home.this, 1500);
						filter = "ITEMS";
					}
					
					Home.setSkip(Home.this, 0);
					// Starting at 2 with skip 0 makes the loop run at least once; after each fetch
					// the bound becomes AppState.totalRecords. With 4200 records and a page of
					// 2000, skips 0, 2000 and 4000 are requested, and the loop stops at 6000.
					int validi = 2;
					while (Home.getSkip(Home.this) < validi) {
						
						// A bound of 2 means no total is known yet, so no count is shown.
						if (validi == 2) {
							publishProgress("Please wait, Fetching  records of " + filter + "...");
						} else {
							// The shown count is capped at the total, so the last page does not
							// overstate it.
							if (validi <= (Home.getSkip(Home.this) + Home.getTop(Home.this))) {
								publishProgress("Please wait, Fetching "+validi+" records of " + filter + "...");
							} else {
								publishProgress("Please wait, Fetching "+(Home.getSkip(Home.this)+Home.getTop(Home.this))+"  records of " + filter + "...");
							}
						}
						
						connection.fetch("FetchPostImportSet?$filter=System%20eq%20'" + AppState.systemId + "'%20and%20Werks%20eq%20'" + AppSettings.getWerks()
								+ "'%20and%20Source%20eq%20'MOB_SUP'%20and%20Lgort%20eq%20'" + AppSettings.getLgort()
								+ "'%20and%20Pievntno%20eq%20'" + AppState.piEventNumber
								+ "'%20and%20Rflag%20eq%20'D'%20and%20Action%20eq%20'F'%20and%20Deviceid%20eq%20'"
								+ Home.getDeviceId(Home.this) + "'%20and%20Zldat%20eq%20datetime'" + dateText
								+ "'%20and%20Validindi%20eq%20'" + filter + "'%20and%20Top%20eq%20" + Home.getTop(Home.this)
								+ "%20and%20Skip%20eq%20" + Home.getSkip(Home.this)
								+ "&$expand=FPImportToExport,FPImportToItems,FPImportToEAN,FPImportToReturn,FPImportToUOM,FPImportToFixtures,FPImportToCTIME&$format=json",
								"data", Home.this);
						
						// A failed page stops this table, and the check below then skips all
						// remaining tables.
						if (ServiceStatus.hasError) {
							break;
						} else {
							validi = AppState.totalRecords;
							Home.setSkip(Home.this, Home.getSkip(Home.this) + Home.getTop(Home.this));
						}
					}
					
					if (ServiceStatus.hasError) {
						break;
					} else {
						ArrayList<ContentValues> contentList = new ArrayList<ContentValues>();
						ContentValues contentValues = new ContentValues();
						ContentValues[] contentArray;
						
						// One row per table records the total reported by the service under that
						// table's filter name.
						contentValues.put("TOTALCOUNT", Integer.valueOf(validi));
						contentValues.put("TABLENAME", filter);
						contentList.add(contentValues);
						contentArray = new ContentValues[contentList.size()];
						
						contentList.toArray(contentArray);
						
						try {
							getContentResolver().bulkInsert(ProviderContract.Uris.EXPORT_URI, contentArray);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

				// What 100 tells the handler the import failed, and what 200 tells it several
				// syncs exist.
				if (ServiceStatus.hasError) {
					pd.dismiss();
					Message message = new Message();
					message.what = 100;
					Home.getHandler(Home.this).sendMessage(message);
				} else {
					if (AppState.importedCount != 0) {
						Cursor cursor = getContentResolver().query(ProviderContract.Uris.COUNT_URI, null, null, null, null);
						
						// Multiple sync is on whenever the count query returns any row;
						// onPostExecute enables the next button from this flag.
						Home.setMultipleSync(Home.this, cursor.getCount() > 0);
						
						if (Home.isMultipleSync(Home.this)) {
							Message message = new Message();
							message.what = 200;
							Home.getHandler(Home.this).sendMessage(message);
						}
						
						AppState.totalRecords = 0;
						cursor.close();
					}
				}

				if (returnList.size() != 0) {
					Home.setOverwriteFlag(Home.this, "");
					Home.getReturnMessages(Home.this).clear();
					
					// Every return message is passed on, and any code "035" sets the overwrite
					// flag to "x" for ReturnList.
					for (int i=0;i<returnList.size();i++) {
						Home.getReturnMessages(Home.this).add(returnList.get(i).getMessage());
					
						if (returnList.get(i).getCode().equals("035")) {
							Home.setOverwriteFlag(Home.this, "x");
						}
					}
					
					Intent intent=new Intent(Home.this,ReturnList.class);
					
					intent.putStringArrayListExtra("returnList", Home.getReturnMessages(Home.this));
					intent.putExtra("source", "home");
					intent.putExtra("overwrite", Home.getOverwriteFlag(Home.this));
					startActivityForResult(intent, 2);
				} else {
					// Site settings are saved only when the service returned no messages.
					saveSiteSettings(AppSettings.getWerks(), AppSettings.getLgort());
				}

			} catch (Exception e) {
				// Any other exception is reported through the same what 100 message as a service
				// error.
				Message message = new Message();
				message.what = 100;
				Home.getHandler(Home.this).sendMessage(message);
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			Intent intent;
			
			// With nothing imported, ReturnList opens with request code 1 to show the no-data
			// message, apart from the code 2 used for service messages.
			if (AppState.importedCount == 0) {
				intent = new Intent(Home.this,ReturnList.class);
				
				Home.getReturnMessages(Home.this).add("No Delta PI data exists for Site "+AppSettings.site+" and SLoc "+AppSettings.sloc);
				intent.putStringArrayListExtra("returnList", Home.getReturnMessages(Home.this));
				intent.putExtra("source", "home");
				intent.putExtra("overwrite", Home.getOverwriteFlag(Home.this));
				startActivityForResult(intent, 1);
			}
			
			if (Home.isMultipleSync(Home.this)) {
				Home.getNextButton(Home.this).setEnabled(true);
				Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next);
			} else {
				Home.getNextButton(Home.this).setEnabled(false);
				Home.getNextButton(Home.this).setBackgroundResource(com.vallelia.pi2odata.R.drawable.next_inactive);
			}
			
			pd.dismiss();	
		}
		
		@Override
		public void onProgressUpdate(String... msg) {
			pd.setMessage(msg[0]);
		}
		
		@Override
		public void onPreExecute() {
			pd.show();
		}
	}
}
