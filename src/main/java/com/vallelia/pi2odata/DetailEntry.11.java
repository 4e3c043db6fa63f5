package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import java.sql.Time;
import java.util.ArrayList;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.AppState;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, MessageListener {

	public ArrayList<FixtureList> fixtures;
	public String scannedEAN;
	public String deviceId;
	// fixId is static, so it is shared by every instance and read from the background task.
	public static String fixId = "";
	public String enterTime;
	public String pendingBarcode;
	public String countType;
	public String statusText;

	public int selectedIndex;

	public boolean articleMode;
	public static boolean busy3;

	public String currentLbsCode;
	public ItemList_New currentItem;

	public ImageView checkIcon;
	public EditText scanInput;

	public class ScanLbsTask extends AsyncTask<Void, String, Void> {

		public ProgressDialog progressDialog;

		@Override
		public Void doInBackground(Void... params) {

			return null;
		}

		@Override
		public void onPreExecute() {

			progressDialog.show();
		}
	}

	// Loads the first usable item for the current fixture in the background, then fills or
	// disables the entry views.
	public class DataLoadTask extends AsyncTask<Void, String, Void> {

		public ProgressDialog progressDialog;

		public DataLoadTask(ProgressDialog pd) {

			progressDialog = pd;
		}

		private void showLbsError() {

			showToast("LBS not opened.");
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				publishProgress("Please wait, Displaying article data...");

				PiDatabaseHelper dbh = new PiDatabaseHelper(DetailEntry.this);
				dbh.getWritableDatabase("PI1").close();

				if (busy3) {
					if (fixId != null) {
						// The fixture id is quoted and escaped before going into the selection
						// string.
						String s1 = "FIX_ID=" + DatabaseUtils.sqlEscapeString(fixId);
						Cursor cu1 = getContentResolver().query(((ProviderContract.ItemListEntry) null).CONTENT_URI3,
								null, s1, null, null);

						ArrayList ma1 = parseItems(DetailEntry.this, cu1);
						if (ma1.size() > 0) {
							// Copy the first entry whose IBLNR is not 8888888888
							for (int i = 0; i < ma1.size(); i++) {
								// A null IBLNR throws here and ends in the catch block below.
								if(!((ItemList_New)ma1.get(i)).getIblnr().equals("8888888888")) {
									currentItem = null;
									currentItem = new ItemList_New();
									currentItem.setEventNo(((ItemList_New) ma1.get(i)).getEventNo());
									currentItem.setIblnr(((ItemList_New) ma1.get(i)).getIblnr());
									currentItem.setGjahr(((ItemList_New) ma1.get(i)).getGjahr());
									currentItem.setZeili(((ItemList_New) ma1.get(i)).getZeili());
									currentItem.setSitecode(((ItemList_New) ma1.get(i)).getSitecode());
									currentItem.setSloccode(((ItemList_New) ma1.get(i)).getSloccode());
									// Strips a leading run of 'i' characters but always leaves at
									// least one character: "ii123" becomes "123", while "iii"
									// becomes "i" because the lookahead forbids matching up to the
									// end.
									currentItem.setMatnr(((ItemList_New) ma1.get(i)).getMatnr().replaceFirst("^i+(?!$)", ""));
									currentItem.setMaktx(((ItemList_New) ma1.get(i)).getMaktx());
									currentItem.setMenge(((ItemList_New) ma1.get(i)).getMenge());
									currentItem.setMeins(((ItemList_New) ma1.get(i)).getMeins());
									currentItem.setErfmg(((ItemList_New) ma1.get(i)).getErfmg());
									currentItem.setErfme(((ItemList_New) ma1.get(i)).getErfme());
									currentItem.setXnull(((ItemList_New) ma1.get(i)).getXnull());
									currentItem.setBstar(((ItemList_New) ma1.get(i)).getBstar());
									currentItem.setSobkz(((ItemList_New) ma1.get(i)).getSobkz());
									currentItem.setLifnr(((ItemList_New) ma1.get(i)).getLifnr());
									currentItem.setRefIblnr(((ItemList_New) ma1.get(i)).getRefIblnr());
									currentItem.setRefZeili(((ItemList_New) ma1.get(i)).getRefZeili());
									currentItem.setWstiEnterdate(((ItemList_New) ma1.get(i)).getWstiEnterdate());
									// The entry time is not copied; it is set to the current time,
									// which java.sql.Time prints as hh:mm:ss.
									currentItem.setWstiEntertime("" + new Time(System.currentTimeMillis()));
									currentItem.setDefault1(((ItemList_New) ma1.get(i)).getDefault1());
									currentItem.setSrno(((ItemList_New) ma1.get(i)).getSrno());
									currentItem.setManuallyAdded(((ItemList_New) ma1.get(i)).getManuallyAdded());
									currentItem.setUpdatedflag(((ItemList_New) ma1.get(i)).getUpdatedflag());
									currentItem.setDataAction(((ItemList_New) ma1.get(i)).getDataAction());
									currentItem.setBatchFg(((ItemList_New) ma1.get(i)).getBatchFg());
									currentItem.setCharg(((ItemList_New) ma1.get(i)).getCharg());
									currentItem.setFixId(((ItemList_New) ma1.get(i)).getFixId());
									currentItem.setCountType(((ItemList_New) ma1.get(i)).getCountType());
									currentItem.setScanned(((ItemList_New) ma1.get(i)).getScanned());
									// Only the first matching row is copied; later rows are
									// ignored.
									break;
								}
							}
						}
					}
				} else
					runOnUiThread(this::showLbsError);

				// The item cache is reloaded only when the open count is at most 10000 and both
				// queues are empty.
				if(getOpenCount(DetailEntry.this) <= 10000
						&& AppState.primaryQueue.size() == 0 && AppState.secondaryQueue.size() == 0)
					reloadItemCache();
			} catch (Exception ex) {
				// Any failure in the load is reported to the handler as message 100 instead of a
				// toast. currentItem then keeps whatever value it had before.
				Message message = new Message();
				message.what = 100;
				getHandler(DetailEntry.this).sendMessage(message);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void s) {

			progressDialog.dismiss();

			if (currentItem != null) {
				getLbsStatusView(DetailEntry.this).setText(((ItemList_New)currentItem).getFixId());

				if (((ItemList_New) currentItem).getScanned()!=null) {
					getDescriptionView2(DetailEntry.this).setText(((ItemList_New) currentItem).getScanned());
				} else {
					getDescriptionView2(DetailEntry.this).setText(((ItemList_New) currentItem).getMatnr());
				}
				populateFields();
			} else {
				if (fixId != null) {
					getCheckBox(DetailEntry.this).setChecked(false);
					getCheckBox(DetailEntry.this).setClickable(false);
					getQuantityField(DetailEntry.this).setEnabled(false);
					getQuantityField(DetailEntry.this).setBackgroundResource(R.drawable.current_site);
					// The literal text "null" is shown as an empty label.
					if (fixId.equalsIgnoreCase("null")) {
						fixId = "";
					}
					getLbsStatusView(DetailEntry.this).setText(fixId);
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
