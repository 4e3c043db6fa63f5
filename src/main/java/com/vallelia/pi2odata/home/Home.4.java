package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.vallelia.pi2odata.R;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.entitytypes.UomList;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ImportSync;
import unnamed.MessageListener;
import unnamed.ODataClient;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;

public class Home extends Activity implements View.OnClickListener,MessageListener {

	public final String appKey;

	public final Handler handler;
	public PiDatabaseHelper dataService;

	public final ArrayList<ItemList> itemList2;
	public final ArrayList<UomList> uomBuffer;
	public final ArrayList<EanList> eanList2;
	public String userName;
	public String deviceID;
	public String controlNumber;
	public String controlNumber2;
	public boolean fetchFlag;
	public long lastSyncTime;
	public int retryCount;
	public int errorCount;
	public ImageView logoImage;
	public ImageView bottomImageView;
	public TextView infoTextView;
	public TextView headerTextView;
	public TextView countTextView;
	public TextView messageView;
	public TextView slocTextView;
	public Spinner spinner;
	public Button nextButton;
	public Button backButton;
	public Button settingsButton;
	public Button dateButton;
	public TextView dateLabel;
	public CheckBox checkBox;
	public String siteCode;
	public String slocCode3;
	public boolean dataLoaded;
	public String slocValue;
	public String previousSiteCode;
	public String slocCode;
	public String siteName;
	public Cipher cbcEncryptCipher;
	public Cipher cbcDecryptCipher;
	public Cipher ecbCipher;
	public final int codeOne;

	public final void sortSettingsList(List<BasicSettings.BasicSetting> list) {
		if (list.size() != 0) {
			Collections.sort(list, (param0, param1) -> {
				return param0.getCode().compareTo(param1.getCode());
			});
		}
	}

	public void clearUpdatedFlags2() {
		try {
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("UPDATEDFLAG", "X");
			String s = "PIEVNTNO='" + AppState.eventNo + "' AND COUNTTYPE='" + AppState.countType + "'";
			getContentResolver().update(((ProviderContract.Uris) null).flagsUri, contentvalues, s, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void fetchIfOnline() {

		try {
			if (AppState.isOnline(this)) {
				ProgressDialog dialog = AppState.createProgressDialog(this);
				unregisterUser(dialog);
			} else {
				Message message = new Message();
				message.what = 1000;
				handler.sendMessage(message);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showSiteMismatchDialog(final String site, final String siteValue) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("Info");
		alert.setMessage("Your default site " + site + " does not match with site " + AppSettings.getDeviceSite() + " on device. Do you want to switch to device site?");
		alert.setInverseBackgroundForced(true);

		// On pressing the positive button
		alert.setPositiveButton("Yes", (dialog, which) -> {
			dialog.dismiss();

		});

		// On pressing the negative button
		alert.setNegativeButton("No", (dialog, which) -> {
			onSiteSelected(site, siteValue, dialog, which);
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	public final void sortSettings(ArrayList<BasicSettings.BasicSetting> basicSettingArrayList) {


		if (basicSettingArrayList.size() != 0) {
			Collections.sort(basicSettingArrayList, (param0, param1) -> {
				return param0.getCode().compareTo(param1.getCode());
			});
		}


	}

	public final ArrayList<ItemList> cursorToItemList(final Cursor cursor) {
		final ArrayList<ItemList> array_list = new ArrayList<ItemList>();
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					final ItemList itemList2 = new ItemList();
					itemList2.setID(cursor.getInt(cursor.getColumnIndex("_id")));
					itemList2.setEventNo((cursor.getString(cursor.getColumnIndex("EVENTNO"))));
					itemList2.setIblnr((cursor.getString(cursor.getColumnIndex("IBLNR"))));
					itemList2.setGjahr((cursor.getString(cursor.getColumnIndex("GJAHR"))));
					itemList2.setZeili((cursor.getString(cursor.getColumnIndex("ZEILI"))));
					itemList2.setEventNo(cursor.getString(cursor.getColumnIndex("EVENTNO")));
					itemList2.setSrno(cursor.getString(cursor.getColumnIndex("SRNO")));
					itemList2.setCountType(cursor.getString(cursor.getColumnIndex("COUNT_TYPE")));
					itemList2.setSitecode(cursor.getString(cursor.getColumnIndex("SITECODE")));
					itemList2.setSloccode((cursor.getString(cursor.getColumnIndex("SLOCCODE"))));
					itemList2.setMatnr((cursor.getString(cursor.getColumnIndex("MATNR"))));
					itemList2.setMaktx((cursor.getString(cursor.getColumnIndex("MAKTX"))));
					itemList2.setBatchFg((cursor.getString(cursor.getColumnIndex("BATCH_FG"))));
					itemList2.setCharg((cursor.getString(cursor.getColumnIndex("CHARG"))));
					itemList2.setFixId(cursor.getString(cursor.getColumnIndex("FIX_ID")));
					itemList2.setMenge((cursor.getString(cursor.getColumnIndex("MENGE"))));
					itemList2.setMeins(cursor.getString(cursor.getColumnIndex("MEINS")));
					itemList2.setErfmg(cursor.getDouble(cursor.getColumnIndex("ERFMG")));
					itemList2.setErfme(cursor.getString(cursor.getColumnIndex("ERFME")));
					itemList2.setXnull(cursor.getString(cursor.getColumnIndex("XNULL")));
					itemList2.setBstar(cursor.getString(cursor.getColumnIndex("BSTAR")));
					itemList2.setSobkz(cursor.getString(cursor.getColumnIndex("SOBKZ")));
					itemList2.setLifnr(cursor.getString(cursor.getColumnIndex("LIFNR")));
					itemList2.setRefIblnr(cursor.getString(cursor.getColumnIndex("REF_IBLNR")));
					itemList2.setRefZeili(cursor.getString(cursor.getColumnIndex("REF_ZEILI")));
					itemList2.setWstiEnterdate(cursor.getString(cursor.getColumnIndex("WSTI_ENTERDATE")));
					itemList2.setWstiEntertime(cursor.getString(cursor.getColumnIndex("WSTI_ENTERTIME")));
					itemList2.setDataAction(cursor.getString(cursor.getColumnIndex("DATA_ACTION")));
					itemList2.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT_1")));
					itemList2.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT_2")));
					itemList2.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT_3")));
					itemList2.setManuallyAdded(cursor.getString(cursor.getColumnIndex("MANUALLY_ADDED")));
					itemList2.setUpdatedflag((cursor.getString(cursor.getColumnIndex("UPDATED"))));
					array_list.add(itemList2);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array_list;
	}

	public final void flushEanList(final ArrayList<EanList> eanList) {
		try {
			saveEans(eanList);
			eanList.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final ArrayList<ItemList_New> cursorToItemListNew(final Cursor cursor) {
		final ArrayList<ItemList_New> array_list = new ArrayList<ItemList_New>();
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					final ItemList_New itemList2 = new ItemList_New();
					itemList2.setID(cursor.getInt(cursor.getColumnIndex("_id")));
					itemList2.setEventNo(cursor.getString(cursor.getColumnIndex("EVENTNO")));
					itemList2.setIblnr(cursor.getString(cursor.getColumnIndex("IBLNR")));
					itemList2.setGjahr(cursor.getString(cursor.getColumnIndex("GJAHR")));
					itemList2.setZeili(cursor.getString(cursor.getColumnIndex("ZEILI")));
					itemList2.setSrno(cursor.getString(cursor.getColumnIndex("SRNO")));
					itemList2.setCountType(cursor.getString(cursor.getColumnIndex("COUNT_TYPE")));
					itemList2.setSitecode(cursor.getString(cursor.getColumnIndex("SITECODE")));
					itemList2.setSloccode((cursor.getString(cursor.getColumnIndex("SLOCCODE"))));
					itemList2.setMatnr(cursor.getString(cursor.getColumnIndex("MATNR")));
					itemList2.setMaktx(cursor.getString(cursor.getColumnIndex("MAKTX")));
					itemList2.setBatchFg(cursor.getString(cursor.getColumnIndex("BATCH_FG")));
					itemList2.setCharg(cursor.getString(cursor.getColumnIndex("CHARG")));
					itemList2.setFixId(cursor.getString(cursor.getColumnIndex("FIX_ID")));
					itemList2.setMenge(cursor.getString(cursor.getColumnIndex("MENGE")));
					itemList2.setMeins(cursor.getString(cursor.getColumnIndex("MEINS")));
					itemList2.setErfmg(cursor.getDouble(cursor.getColumnIndex("ERFMG")));
					itemList2.setErfme(cursor.getString(cursor.getColumnIndex("ERFME")));
					itemList2.setXnull(cursor.getString(cursor.getColumnIndex("XNULL")));
					itemList2.setBstar(cursor.getString(cursor.getColumnIndex("BSTAR")));
					itemList2.setSobkz(cursor.getString(cursor.getColumnIndex("SOBKZ")));
					itemList2.setLifnr(cursor.getString(cursor.getColumnIndex("LIFNR")));
					itemList2.setRefIblnr(cursor.getString(cursor.getColumnIndex("REF_IBLNR")));
					itemList2.setRefZeili(cursor.getString(cursor.getColumnIndex("REF_ZEILI")));
					itemList2.setWstiEnterdate(cursor.getString(cursor.getColumnIndex("WSTI_ENTERDATE")));
					itemList2.setWstiEntertime(cursor.getString(cursor.getColumnIndex("WSTI_ENTERTIME")));
					itemList2.setDataAction(cursor.getString(cursor.getColumnIndex("DATA_ACTION")));
					itemList2.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT_1")));
					itemList2.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT_2")));
					itemList2.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT_3")));
					itemList2.setManuallyAdded(cursor.getString(cursor.getColumnIndex("MANUALLY_ADDED")));
					itemList2.setUpdatedflag((cursor.getString(cursor.getColumnIndex("UPDATED"))));
					array_list.add(itemList2);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array_list;
	}

	public final void flushUomList(final ArrayList<UomList> uomList) {
		try {
			saveUoms(uomList);
			uomList.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final ArrayList<CtimeList> cursorToCtimeList(final Cursor cursor) {
		ArrayList<CtimeList> array_list = new ArrayList<CtimeList>();
		try {

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					CtimeList ctimelist = new CtimeList();
					ctimelist.setID(cursor.getInt(cursor.getColumnIndex("_id")));
					ctimelist.setPievntno((cursor.getString(cursor.getColumnIndex("PIEVNTNO"))));
					ctimelist.setCountstdt((cursor.getString(cursor.getColumnIndex("COUNTSTDT"))));
					ctimelist.setFixId(cursor.getString(cursor.getColumnIndex("FIXID")));
					ctimelist.setCountType((cursor.getString(cursor.getColumnIndex("COUNTTYPE"))));
					ctimelist.setCountsttm((cursor.getString(cursor.getColumnIndex("COUNTSTTM"))));
					ctimelist.setCountendt((cursor.getString(cursor.getColumnIndex("COUNTENDT"))));
					ctimelist.setCountentm((cursor.getString(cursor.getColumnIndex("COUNTENTM"))));
					ctimelist.setUPDATEDFLAG((cursor.getString(cursor.getColumnIndex("UPDATEDFLAG"))));
					ctimelist.setDefault1(cursor.getString(cursor.getColumnIndex("DEFAULT1")));
					ctimelist.setDefault2(cursor.getString(cursor.getColumnIndex("DEFAULT2")));
					ctimelist.setDefault3(cursor.getString(cursor.getColumnIndex("DEFAULT3")));
					array_list.add(ctimelist);
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return array_list;
	}

	@Override
	public void onResponse(String paramString) {
		if (paramString != null) {
			try {
				if (AppState.requestType.equalsIgnoreCase("data")) {
					saveImportData(paramString);
					AppState.responseReceived = true;
				} else if (AppState.requestType.equalsIgnoreCase("DeltaFetch")) {
					parseFetchResults(paramString);
					itemList2.clear();
					uomBuffer.clear();
					eanList2.clear();
					AppState.responseReceived = true;
				} else if (AppState.requestType.equalsIgnoreCase("ControlNumber")) {
					parseExportResponse(paramString);
					AppState.responseReceived = true;
				}


				synchronized (ODataClient.lock) {
					ODataClient.lock.notify();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ImportSync.hasError = true;
				synchronized (ODataClient.lock) {
					ODataClient.lock.notify();
				}
			}
		}
	}

	public final int getTotalCount() {
		int count = 0;
		Cursor cursor = getContentResolver().query(((ProviderContract.Uris) null).countUri, null, null, null, null);

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("TOTALCOUNT")));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();


		return count;
	}

	public final void bindViews() {
		countTextView = findViewById(R.id.defaultvar);
		dateLabel = findViewById(R.id.oneqty);
		infoTextView = findViewById(R.id.varqty);
		messageView = findViewById(R.id.storeid);
		slocTextView = findViewById(R.id.storeName);
		headerTextView = findViewById(R.id.homeHeader);
		nextButton = findViewById(R.id.next);
		backButton = findViewById(R.id.download);
		settingsButton = findViewById(R.id.settings);
		dateButton = findViewById(R.id.postingdate);
		logoImage = findViewById(R.id.btn_logout);
		bottomImageView = findViewById(R.id.iv_deviceid);
		spinner = findViewById(R.id.sloc_val);
		checkBox = findViewById(R.id.reCountData);
	}

	public final void initTimestamps() {
		final Calendar calendar = Calendar.getInstance();
		siteCode = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime());
		userName = "/Date(" + Calendar.getInstance().getTimeInMillis() + ")/";
		slocCode3 = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
		final String format = "PT" + calendar.get(10) + "H" + calendar.get(12) + "M" + calendar.get(13) + "S";
		controlNumber2 = format;
	}

	public final void loadSiteSettings() {
		try {


			final SharedPreferences sharedPreferences = getSharedPreferences("MyPIPref", 0);
			String encodedSiteCode = sharedPreferences.getString("SiteCode", "null");
			String encodedSlocCode = sharedPreferences.getString("SlocCode", "null");
			if ((encodedSiteCode.equals("null"))) {
				previousSiteCode = "null";
			} else {
				cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				this.initCiphers("1234");
				byte[] encrypted = Base64.decode(encodedSiteCode, Base64.NO_WRAP);
				byte[] decrypted = runCipher(cbcDecryptCipher, encrypted);
				previousSiteCode = new String(decrypted, "UTF-8");
				byte[] encrypted1 = Base64.decode(encodedSlocCode, Base64.NO_WRAP);
				byte[] decrypted1 = runCipher(cbcDecryptCipher, encrypted1);
				slocCode = new String(decrypted1, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void loadControlNumber() {
		try{

			final SharedPreferences sharedPreferences = getSharedPreferences("MyPIPref", 0);
			String encodedSiteCo = sharedPreferences.getString("Ctrlno", "null");
			if ((encodedSiteCo.equals("null"))) {
				controlNumber = "null";
			} else {
				cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				this.initCiphers("1234");
				byte[] encrypted = Base64.decode(encodedSiteCo, Base64.NO_WRAP);
				byte[] decrypted = runCipher(cbcDecryptCipher, encrypted);
				controlNumber = new String(decrypted, "UTF-8");
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IvParameterSpec createIv() {
		byte[] iv = new byte[cbcEncryptCipher.getBlockSize()];
		String ivData = "fldsjfodasjifudslfjdsaofshaufihadsf";
		System.arraycopy(ivData.getBytes(), 0, iv, 0, cbcEncryptCipher.getBlockSize());
		return new IvParameterSpec(iv);
	}

	public SecretKeySpec createSecretKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] passwd = hashSha256(password);
		SecretKeySpec keySpec = new SecretKeySpec(passwd, "AES/CBC/PKCS5Padding");
		return keySpec;
	}

	public void initCiphers(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec ivParameterSpec = createIv();
		SecretKeySpec secretKey = createSecretKey(password);
		cbcEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
		cbcDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);
	}

	@Override
	public void onStatus(String code, String message) {
		Message message1 = new Message();
		message1.what = Integer.parseInt(message);
		handler.sendMessage(message1);
	}
}
