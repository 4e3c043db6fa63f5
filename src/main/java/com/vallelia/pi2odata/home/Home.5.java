package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.vallelia.pi2odata.DetailEntry;
import com.vallelia.pi2odata.R;
import com.vallelia.pi2odata.Settings;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.MessageListener;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;
import unnamed.ReturnEntry;

/**
 * Start screen for a count session: picks count type and date, downloads item data for the
 * configured site and storage location, and opens DetailEntry. The busy flag, load state and click
 * time are kept on the instance.
 */
public class Home extends Activity implements View.OnClickListener, MessageListener {

	public CheckBox checkBox;
	public TextView countTextView;
	public TextView dateLabel;
	public TextView infoTextView;
	public Button nextButton;
	public Button backButton;
	public Button settingsButton;
	public Button dateButton;
	public ImageView logoImage;
	public String deviceId;
	public String controlNumber;
	public PiDatabaseHelper dataService;
	public Cipher cbcEncryptCipher;
	public String systemId;
	public final int batchSize;
	public final ArrayList<EanList> eanList2 = new ArrayList<>();
	public final ArrayList<ItemList> itemList2 = new ArrayList<>();
	public final String appKey;
	public List<ReturnEntry> returnList;
	public String slocControl;
	public String autoSelectFlag = "";
	public final Handler handler;
	public boolean downloading;
	public String previousSiteCode;
	public String slocCode;
	public String siteChanged;
	public boolean dataLoaded;
	public int doneCount;
	public long lastSyncTime;

	public final void updateItemTables(ArrayList<String> deletedItems, ArrayList<ItemList> itemArrayList) {
		if(deletedItems.size()>0){
			int rowsDel = deletedItems.size();
			int queryLimit = 75;
			AppState.processedCount = AppState.processedCount + rowsDel;
			ArrayList<String> dummyList = new ArrayList<>();
			dataService = new PiDatabaseHelper(this);
			SQLiteDatabase db = dataService.getWritableDatabase("PI1");
			Log.i("in the delete ","true"+rowsDel);
			// Deletes run in chunks so no IN list binds more than 75 keys. With 200 keys the
			// chunks are 0-74, 75-149 and 150-199; with 150 keys the second chunk is the last one
			// and no empty chunk is sent.
			if(queryLimit<rowsDel){
				// delete in batches of queryLimit; the last, shorter batch is handled separately
				int startIndex=0;
				int endIndex=queryLimit;
				while(endIndex<rowsDel){
					dummyList.clear();
					int index=0;
					for(index=startIndex;index<endIndex;index++){
						dummyList.add(deletedItems.get(index));
					}
					startIndex=index;
					String[] batches = dummyList.toArray(new String[dummyList.size()]);
					// A failed chunk is only logged; later chunks still run.
					try{
						// Builds one placeholder per key, for example three keys give "?,?,?". The
						// array size is length - 1, so it needs at least one key; the size checks
						// above and the batching below always supply one.
						db.delete("table_item","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
										"?)",batches);
						db.delete("table_item_new","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
								"?)",batches);
						db.delete("table_uom","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
										"?)",batches);
						db.delete("table_ean","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
										"?)",batches);
					}catch(Exception e){
						e.printStackTrace();
					}
					endIndex=endIndex+queryLimit;
					// Once the next end passes the total, the rest is deleted here. Setting
					// endIndex to rowsDel also ends the while loop.
					if(endIndex>=rowsDel){
						dummyList.clear();
						for(index=startIndex;index<rowsDel;index++){
							dummyList.add(deletedItems.get(index));
						}
						endIndex=rowsDel;
						batches = dummyList.toArray(new String[dummyList.size()]);
						try{
							db.delete("table_item","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
											"?)",batches);
							db.delete("table_item_new","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
							db.delete("table_uom","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
											"?)",batches);
							db.delete("table_ean","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
											"?)",batches);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}else{
				String[] batches = deletedItems.toArray(new String[deletedItems.size()]);
				try{
					db.delete("table_item","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
					db.delete("table_item_new","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
							"?)",batches);
					db.delete("table_uom","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
					db.delete("table_ean","CAST(MATNR AS TEXT) IN (" + new String(new char[batches.length - 1]).replace("\0", "?,") +
									"?)",batches);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(itemArrayList.size()>0){
			int itemsSize = itemArrayList.size();
			AppState.processedCount = AppState.processedCount + itemsSize;
			dataService = new PiDatabaseHelper(this);
			SQLiteDatabase db = dataService.getWritableDatabase("PI1");
			// All inserts share one transaction. Each row's exception is caught inside the loop,
			// so a bad row is skipped and the rest are still committed.
			db.beginTransaction();
			String sql = "insert into table_item(IBLNR,EVENTNO,GJAHR,ZEILI,SRNO,COUNT_TYPE,SITECODE,SLOCCODE,MATNR,MAKTX,BATCH_FG,CHARG," +
					"FIX_ID,MENGE,MEINS,ERFMG,ERFME,XNULL,BSTAR,SOBKZ,LIFNR,REF_IBLNR,REF_ZEILI,WSTI_ENTERDATE,WSTI_ENTERTIME,"+
					"DATA_ACTION,DEFAULT_1,DEFAULT_2,DEFAULT_3,UPDATED,MANUALLY_ADDED) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			SQLiteStatement statement = db.compileStatement(sql);

			for (int index = 0; index < itemsSize; index++) {
				ItemList item = itemArrayList.get(index);
				try{
					statement.bindString(1, item.getIblnr());
					statement.bindString(2, item.getEventNo());
					statement.bindString(3, item.getGjahr());
					statement.bindString(4, item.getZeili());
					statement.bindString(5, "");
					statement.bindString(6, item.getCountType());
					statement.bindString(7, item.getSitecode());
					statement.bindString(8, item.getSloccode());
					// Leading zeros are stripped but one character is always kept: "000123"
					// becomes "123" and "0000" becomes "0". The delete step compares MATNR as
					// text, so the keys it is given must be in this same stripped form.
					statement.bindString(9, item.getMatnr().replaceFirst("^0+(?!$)", ""));
					statement.bindString(10, item.getMaktx());
					statement.bindString(11, "");
					statement.bindString(12, "");
					statement.bindString(13, "");
					statement.bindString(14, item.getMenge());
					statement.bindString(15, item.getMeins());
					statement.bindString(16, item.getErfmg() + "");
					statement.bindString(17, item.getErfme());
					statement.bindString(18, item.getXnull());
					statement.bindString(19, "");
					statement.bindString(20, "");
					statement.bindString(21, item.getLifnr());
					statement.bindString(22, item.getRefIblnr());
					statement.bindString(23, item.getRefZeili());
					statement.bindString(24, "");
					statement.bindString(25, "");

					statement.bindString(26, item.getDataAction());
					statement.bindString(27, item.getDefault1());
					statement.bindString(28, "");
					statement.bindString(29, "");
					statement.bindString(30, "");
					
					statement.bindString(31, "");

					statement.execute();
					// Bindings are cleared so one compiled statement can be reused for every row.
					statement.clearBindings();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			itemList2.clear();
		}
		int totalCount = getTotalCount();
		updateTotalCount(totalCount-1);
	}

	public final void saveEans(ArrayList<EanList> eanList) {

		dataService = new PiDatabaseHelper(this);
		SQLiteDatabase db = dataService.getWritableDatabase("PI1");
		db.beginTransaction();
		String sql = "insert into table_ean(MATNR,MEINH,EAN11) values (?,?,?)";
		SQLiteStatement statement = db.compileStatement(sql);
		for(EanList eanL:eanList){
			// Same zero stripping as for items, so EAN rows match their item's MATNR.
			statement.bindString(1,eanL.getMATNR().replaceFirst("^0+(?!$)", ""));
			statement.bindString(2, eanL.getMEINH());
			statement.bindString(3, eanL.getEAN11());

			statement.execute();
			statement.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		eanList2.clear();
	}

	public final void updateTotalCount(int count) {
		ArrayList<ContentValues> valuesList = new ArrayList<>();
		ContentValues values = new ContentValues();
		values.put("TOTALCOUNT", count);
		valuesList.add(values);
		ContentValues[] contentValues = new ContentValues[valuesList.size()];
		valuesList.toArray(contentValues);
		try {
			// The URI is read through a null local. This only works while totalCountUri is a
			// static field; if it is an instance field, the read throws and is caught below.
			ProviderContract.Uris uris = null;
			getContentResolver().bulkInsert(uris.totalCountUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		valuesList.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String date;
		try {
			// A null result Intent, for example after a back press, throws here and is caught at
			// the end, so the screen stays unchanged.
			date = data.getStringExtra("DATE");
			String cancel =  data.getStringExtra("Cancel");

			if (resultCode == RESULT_OK) {

				if (requestCode == 1) {

					String[] split = date.split("-");

					// The returned date is split on "-" and its three parts are shown in reverse
					// order, so "a-b-c" appears as "c-b-a".
					dateButton.setText(split[2] + "-" + split[1] + "-" + split[0]);


				}else if(requestCode == 2){
					if(!cancel.equalsIgnoreCase("yes")){
						for(int i=0;i<returnList.size();i++){
							// Code "035" starts a control number fetch in mode "O". When offline,
							// message 1000 is posted to the handler.
							if(returnList.get(i).getCode().equals("035")){
								autoSelectFlag = "O";
								ProgressDialog pd = new ProgressDialog(Home.this);
								pd.setCancelable(false);
								pd.setCanceledOnTouchOutside(false);
								if(AppState.isConnected(Home.this)){
									ControlNumberTask controlNumberTask = new ControlNumberTask(pd);
									controlNumberTask.execute();
								}
								else {
									Message msg=new Message();
									msg.what=1000;
									handler.sendMessage(msg);
								}
							}	
							// Any entry with an empty value keeps Next disabled.
							if(returnList.get(i).getValue().equals("")){
								nextButton.setEnabled(false);
								nextButton.setBackgroundResource(R.drawable.next_inactive);
							}
						}
					}else{
						nextButton.setEnabled(false);
						nextButton.setBackgroundResource(R.drawable.next_inactive);
					}	
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	
	@Override
	public void onClick(View v) {
		// ignore clicks that come within 3 seconds of the previous one
		if (SystemClock.elapsedRealtime() - this.lastSyncTime < 3000) {
			return;
		}
		this.lastSyncTime = SystemClock.elapsedRealtime();
		if (v == nextButton) {

			saveExistingUser(AppState.userName);
			String sloc = "";
			boolean additem = false;
			try {
				String where = "SITECODE='" + AppSettings.getSiteCode() + "'"
						+ " AND SLOCCODE='" + AppSettings.getSlocCode() + "'";
				ProviderContract.Uris uris =null;
				Cursor cursor = Home.this.getContentResolver().query(
						uris.siteSettingsUri, null, where,
						null, null);


				if(cursor.getCount() > 0){

					while (cursor.moveToNext()){
						// If several settings rows match, the last one read decides whether items
						// may be added. Only "X" allows it, in any letter case.
						sloc = cursor.getString(cursor.getColumnIndex("ADD_NEWFG"));
					}
				}
				cursor.close();

				if(sloc.equalsIgnoreCase("X")){
					additem = true;
				}else{
					additem = false;
				}

				android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// Wi-Fi is turned off before the entry screen opens.
				if (wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}
				Intent intent = new Intent(Home.this,DetailEntry.class);
				intent.putExtra("Sloccode", AppSettings.getSlocCode());
				intent.putExtra("countDate", dateButton.getText().toString());
				intent.putExtra("Add_item", additem);
				intent.putExtra("Sitechanged", siteChanged);
				intent.putExtra("DeviceID", deviceId);
				intent.putExtra("doneCount", doneCount);

				intent.putExtra("Fetchtype", autoSelectFlag);
				startActivity(intent);
				// Home is finished, so going back from DetailEntry does not return to this
				// instance.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		if (v == backButton) {
			// The downloading flag blocks a second tap. Every branch below clears it before a
			// dialog is shown or a task starts.
			if (downloading){
				return;}
			downloading = true;
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				loadSiteSettings();

				if(checkBox.isChecked()){
					downloading = false;
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle("Info");
					alertDialogBuilder.setMessage("Are you sure that you want to download Recount data?");
					alertDialogBuilder.setInverseBackgroundForced(true);
					alertDialogBuilder.setPositiveButton("YES", (dialogInterface, i) -> onRetryClick(dialogInterface,i));
					alertDialogBuilder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
					alertDialogBuilder.create().show();
				}else if((previousSiteCode.equalsIgnoreCase(AppSettings.getSiteCode()) && slocCode.equalsIgnoreCase(AppSettings.getSlocCode())) || previousSiteCode.equals("null")) {
					if(dataLoaded){
						downloading = false;
						final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
						alertDialogBuilder2.setCancelable(false);
						alertDialogBuilder2.setTitle("Info");
						alertDialogBuilder2.setMessage("Are you sure you want to download delta PI documents?");
						alertDialogBuilder2.setInverseBackgroundForced(true);
						alertDialogBuilder2.setPositiveButton("Ok", (dialog, which) -> onFullSyncClick(dialog,which));
						alertDialogBuilder2.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
						alertDialogBuilder2.create().show();
					}else{
						downloading = false;
						autoSelectFlag = "F";
						ProgressDialog pd = new ProgressDialog(Home.this);
						pd.setCancelable(false);
						pd.setCanceledOnTouchOutside(false);
						if(AppState.isConnected(Home.this)){
							ControlNumberTask controlNumberTask = new ControlNumberTask(pd);
							controlNumberTask.execute();
						}
						else {
							Message msg=new Message();
							msg.what=1000;
							handler.sendMessage(msg);
						}
					}
				}else{
					downloading = false;
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle("Info");
					alertDialogBuilder.setMessage("Data for Store " + previousSiteCode + ", Sloc " + slocCode + " already downloaded. Overwrite?");
					alertDialogBuilder.setInverseBackgroundForced(true);
					alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> onOverwriteClick(dialog,which));
					alertDialogBuilder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
					alertDialogBuilder.create().show();
				}
			}else {
				downloading = false;
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			// This check runs even when offline. It enables Next only when item rows exist for the
			// current site and location.
			String where = "SITECODE='" + AppSettings.siteCode + "'"
					+ " AND SLOCCODE='"+AppSettings.slocCode+"'";
			ProviderContract.Uris uris =null;
			Cursor cursor = this.getContentResolver().query(
					uris.itemUri, null, where,
					null, null);

			if (cursor.getCount() > 0) {
				dataLoaded = true;
			}else{
				dataLoaded = false;
			}

			if(dataLoaded){
				nextButton.setEnabled(true);
				nextButton.setBackgroundResource(R.drawable.next);
			}else{
				nextButton.setEnabled(false);
				nextButton.setBackgroundResource(R.drawable.next_inactive);
			}

		}
		if (v == settingsButton) {

			Intent intent = new Intent(Home.this, Settings.class);
			intent.putExtra("Sitechanged",siteChanged);

			startActivity(intent);

			finish();
		}

		if(v == logoImage) {

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				// Rows flagged UPDATED='X' are edits not yet sent; if any exist, the logout prompt
				// warns about them.
				String where =  "UPDATED='" + "X" + "'"
						+ " AND SITECODE='" + AppSettings.getSiteCode() + "'"
						+ " AND SLOCCODE='" + AppSettings.getSlocCode() + "'";
				ProviderContract.Uris uris = null;
				Cursor cursor = getContentResolver().query(uris.itemNewUri, null, where,
						null, null);
				ArrayList updatedItemListNew = cursorToItemListNew(cursor);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Home.this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle("Info");
				if (updatedItemListNew.size() > 0) {
					alertDialogBuilder.setMessage("Data not yet saved, Are you sure you want to logout?");
				}
				else {
					alertDialogBuilder.setMessage("Are you sure you want to logout?");
				}

				alertDialogBuilder.setInverseBackgroundForced(true);
				alertDialogBuilder.setPositiveButton("Ok", (dialog, which) -> onSaveConfirmed(updatedItemListNew,dialog,which));
				alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
				alertDialogBuilder.create().show();
			}else {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
		if (v == countTextView) {
			// Default can be chosen from var but not from one, and the one toggle below likewise
			// ignores the tap while default is set. So the only switch between these two goes
			// through var.
			if(!AppSettings.getCountType().equalsIgnoreCase("one")){
				countTextView.setBackgroundResource(R.drawable.default_blue);
				dateLabel.setBackgroundResource(R.drawable.one_gray);
				infoTextView.setBackgroundResource(R.drawable.var_gray);

				AppSettings.setCountType("default");

			}
		}

		if (v == dateLabel) {
			if(!AppSettings.getCountType().equalsIgnoreCase("default")) {

				dateLabel.setBackgroundResource(R.drawable.one_blue);
				countTextView.setBackgroundResource(R.drawable.default_gray);
				infoTextView.setBackgroundResource(R.drawable.var_gray);

				AppSettings.setCountType("one");
			}
		}
		if (v == infoTextView) {
			// Var is always selectable, whatever type is set.
			infoTextView.setBackgroundResource(R.drawable.var_blue);
			dateLabel.setBackgroundResource(R.drawable.one_gray);
			countTextView.setBackgroundResource(R.drawable.default_gray);

			AppSettings.setCountType("var");
		}

	}
}
