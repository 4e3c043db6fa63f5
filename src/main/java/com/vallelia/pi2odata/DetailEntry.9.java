package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.entitytypes.UomList;
import com.vallelia.pi2odata.home.Home;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.DeviceIdProvider;
import unnamed.MessageListener;
import unnamed.ProviderContract;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class DetailEntry extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,MessageListener {

		public ItemList_New currentItem;
		public boolean articleMode, busy;
		public static boolean busy3;
		public Spinner countTypeSpinner;
		public TextView balanceView,fixIdView,fixLabel,dateText,
						pievntnoText,quantityView,countText,countView,eventNumView;
		public ImageView clearImage, actionIcon, minusButton,statusIcon,plusButton, imageView,checkIcon;
		public LinearLayout detailsLayout;
		public static String fixId="";
		public String fixIdText,enterTime,enterDate,enterDuration;
		public boolean dialogCancelled,wifiEnabled; 
		public ArrayList<FixtureList> fixList;
		public int fixIndex,maxZeili,selectedIndex,itemCount;
		public String pendingBarcode,ctrlNo,eventNo,deviceId,countMode,
			      countType,countDate,countDate2;
		public EditText scanInput, countInput;
		public boolean addConfirmed,  addItemFlag;
		public String currentLbsCode;
		public String currentField;
		public FixtureList currentFixture;
		public CtimeList countTimeItem;
		public TextView eanLabel, statusLabel, countLabel,descriptionView;
		public Dialog balCountDialog;
		public String fetchType;
		public InputFilter inputFilter;
		public Button scanInfoButton, confirmButton, actionButton;
		public ProgressDialog progressDialog;
		public Cipher encryptCipher,decryptCipher;
		public Cipher ecbCipher;
		public CheckBox zeroCheckBox;
		  
		@Override
		@SuppressLint("NonConstantResourceId")
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_LBSDetails:
						// The flag lets the fixture dialog open only once until something sets
						// dialogCancelled back to false.
						if(dialogCancelled==false){
							dialogCancelled=true;
							showFixtureDialog();
						}
						break;
				case R.id.btn_savetobackend :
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
					// Deleting needs an open LBS (busy3) and a current item. Only items marked "X"
					// (case-insensitive) as manually added can be removed.
					if (this.currentItem!=null && DetailEntry.busy3) {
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
					// Moving between LBS entries is blocked while one is open.
					if (DetailEntry.busy3)
						Toast.makeText(this.getApplicationContext(), "Please close the current LBS.", Toast.LENGTH_SHORT).show();
						else
							showPreviousFix();
					break;
				case R.id.tv_nextLBS:
					if (DetailEntry.busy3)
						Toast.makeText(this.getApplicationContext(), "Please close the current LBS.", Toast.LENGTH_SHORT).show();
					else
						showNextFix();
					break;
				default :
					break;
			}
		}

	    @Override
	    @SuppressLint("InvalidWakeLockTag")
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.detail_screen);
			bindViews();
	        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
			wakeLock.acquire();    		
	        // getExtras() is null if the activity was started without extras, and this line then
	        // throws. Callers must always pass the bundle.
	        pendingBarcode = this.getIntent().getExtras().getString("Sloccode");
	        countDate2 = this.getIntent().getExtras().getString("countDate");
	        AppState.sessionCountDate=countDate2;
	        addItemFlag = this.getIntent().getExtras().getBoolean("Add_item");
	        deviceId = this.getIntent().getExtras().getString("DeviceID");
	        fixIdText=this.getIntent().getExtras().getString("Sitechanged");
	        countMode = this.getIntent().getExtras().getString("Fetchtype");
	        initSession();
			AppState.sessionCountType = this.countType;
	        checkIcon.setOnClickListener(this);
	        confirmButton.setOnClickListener(this);
			actionButton.setOnClickListener(this);
			clearImage.setOnClickListener(this);
			fixIdView.setOnClickListener(this);
			actionIcon.setOnClickListener(this);
	        // In "one" and "var" modes the count field cannot be typed into. Only "one" also shows
	        // the add button. Any other mode allows typing.
	        if(AppSettings.siteMode().equals("one")){
	        	this.plusButton.setVisibility(View.VISIBLE);
	        	this.countInput.setEnabled(false);
	        	this.countInput.setBackgroundResource(R.drawable.current_site);
	        }
	        else{
	            if(AppSettings.siteMode().equals("var"))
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
			deviceId = new DeviceIdProvider(this).fetchDeviceId();
			ivDevice.setOnClickListener(v -> showDeviceId(v));
	
			this.scanInfoButton.setOnClickListener(v -> onRefreshClick(v));

			this.countTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> c, View v,
											   int position, long id) {
						DetailEntry.setCurrentField(DetailEntry.this, getUomSpinner(DetailEntry.this).getItemAtPosition(position).toString());
						getDescriptionView(DetailEntry.this).setText(getCurrentField(DetailEntry.this));
						currentItem.setErfme(getUomSpinner(DetailEntry.this).getItemAtPosition(position).toString());
						String whereKey = "MATNR=? AND FIX_ID=?";
						// The regex removes leading zeros but leaves one zero for an all-zero
						// value. "000123" becomes "123", and "000" becomes "0".
						String[] whereArgs = { stripLeadingZeros(currentItem.getMatnr()).toUpperCase()
								.replaceFirst("^0+(?!$)", ""), fixId };
						ContentResolver cr = getContentResolver();
						ProviderContract.Uris u = null;
						Uri uri = u.itemUri;
						Cursor c1 = cr.query(uri, null, whereKey, whereArgs, null);
						// articleMode is true when at least one stored row matches this article
						// and fixture.
						if ((c1!=null) && (c1.getCount() > 0))  {
							articleMode = true;
						}
						else
							articleMode = false;
						// The chosen unit is written back only for items that already carry an
						// updated flag. The spinner change alone is kept in memory.
						if(currentItem.getUpdatedflag()!=null && !currentItem.getUpdatedflag().equalsIgnoreCase("")) {
		    				ContentValues values = new ContentValues();
		    				values.put("ERFME", currentItem.getErfme());
		    				String where;
		    				String[] updateArgs;
		    				// When a LIFNR is present it is added to the filter, so only that
		    				// vendor's row is updated.
		    				if(currentItem.getLifnr().equalsIgnoreCase("")) {
		    					where = "FIX_ID=? AND MATNR=?";
		    					updateArgs = new String[] { fixId.replaceFirst("^0+(?!$)", ""), currentItem.getMatnr().replaceFirst("^0+(?!$)", "") };
							} else {
		    					where = "FIX_ID=? AND MATNR=? AND LIFNR=?";
		    					updateArgs = new String[] { fixId.replaceFirst("^0+(?!$)", ""), currentItem.getMatnr().replaceFirst("^0+(?!$)", ""), currentItem.getLifnr() };
							}
		    				getContentResolver().update(uri, values, where, updateArgs);
	    		        }
						if (c1 != null) {
							c1.close();
						}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			this.scanInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
			this.countInput.setOnEditorActionListener((v, actionId, event) -> onQuantityEditorAction(v, actionId, event));
			 countInput.setFilters(new InputFilter[]{ inputFilter });
			plusButton.setOnClickListener(v -> toggleExpanded(v));
			statusIcon.setOnClickListener(v -> toggleWifi(v));
			 minusButton.setOnClickListener(v -> fetchArticle(v));			
			imageView.setOnClickListener(v -> clearSearchInput(v));
			 zeroCheckBox.setOnCheckedChangeListener(this);
		     ProgressDialog progress = new ProgressDialog(this);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			DataLoadTask loadTask = new DataLoadTask(progress);
			loadTask.execute();
			this.scanInput.addTextChangedListener(new TextWatcher() {
				     @Override
				     public void afterTextChanged(Editable edt) {
				    	  setPendingValue(DetailEntry.this, edt + "");
				    	  // Input longer than 18 characters posts message 1004 to the UI handler.
				    	  // selectedIndex is set to the length in both branches.
				    	  if(edt.length()>18) {
				    		  selectedIndex = edt.length();
								Message msg = new Message();
								msg.what = 1004;
					            getUiHandler(DetailEntry.this).sendMessage(msg);
				    	  }
				    	  else
				    		  selectedIndex = edt.length();
				    	  // a degree sign marks a scanned LBS label
				    	  if(getSavedText(DetailEntry.this).contains("°")){
				    		  // The degree sign is swapped for a space and the text trimmed. For
				    		  // example, "°A12-3" becomes "A12-3".
				    		  setWifiPending(DetailEntry.this, true);
				    		  setPendingValue(DetailEntry.this, getSavedText(DetailEntry.this).replace("°", " "));
				    		  setPendingValue(DetailEntry.this, getSavedText(DetailEntry.this).trim());
				    		  // setText fires afterTextChanged again. The degree sign is already
				    		  // gone, so the second pass does not reach this branch.
				    		  scanInput.setText(getSavedText(DetailEntry.this));
				    		  // The LBS code is the part before the first dash, or the whole text
				    		  // if there is no dash.
				    		  String[] parts = getSavedText(DetailEntry.this).split("-");
								String lbsCode=parts[0];
								progressDialog = new ProgressDialog(DetailEntry.this);
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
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
			// Must run before the hint choice below, which reads busy3.
			loadSavedLbs();
			if(DetailEntry.busy3)
				scanInput.setHint("Search Article code, EAN, Description");
			else
				scanInput.setHint("Search LBS code");
	    }
	   
	       @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position is passed as a string, together with the current search text.
			this.fetchInBackground(this.scanInput.getText().toString(), String.valueOf(position));
	    }
		@Override
		public boolean onKeyDown(int keyCode,KeyEvent msg){
			
			// Back returns to Home and carries the Sitechanged value back.
			if(keyCode==KeyEvent.KEYCODE_BACK) 
			{
				Intent intent = new Intent(DetailEntry.this,Home.class);
				intent.putExtra("Sitechanged",fixIdText);
				startActivity(intent);
				finish();
	        }
			// Returns true for every key, so no key press reaches the default handling.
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
	
	
		public final int countLbsRecords() {
			String where = "SITECODE=? AND SLOCCODE=?";
			String[] whereArgs = { String.valueOf(AppSettings.siteCode), String.valueOf(AppSettings.slocCode) };
			ContentResolver cr = getContentResolver();
			ProviderContract.Uris u = null;
			Uri uri = u.lbsUri;
			// Assumes the provider returns a cursor. A null cursor throws on getCount.
			Cursor c = cr.query(uri, null, where, whereArgs, null);
			int rows = c.getCount();
			c.close();
			return rows;		
		}
	    public final ArrayList<UomList> parseUomList(Cursor cursor){
	    	ArrayList<UomList> uomlist = new ArrayList<>();
			try{
				// A new cursor sits before the first row, so moveToNext visits every row.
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
			this.balanceView = (TextView) findViewById(R.id.tv_siteCodeValue);
			this.fixLabel = (TextView) findViewById(R.id.tv_sloccodevalue);
			this.dateText = (TextView) findViewById(R.id.tv_countdatevalue);
			this.pievntnoText = (TextView) findViewById(R.id.tv_PIDocNOValue);
			this.countView = (TextView) findViewById(R.id.tv_eanarticlevalue);
			this.eanLabel = (TextView) findViewById(R.id.tv_descriptionvalue);
			this.scanInfoButton = (Button) findViewById(R.id.btn_scanInfo);
			this.quantityView = (TextView) findViewById(R.id.tv_dispQuantityValue);
			this.countLabel = (TextView) findViewById(R.id.tv_countType);
			this.eventNumView = (TextView) findViewById(R.id.tv_eventNum);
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
		    Calendar myCalender = Calendar.getInstance();
	        // countDate is day-first, e.g. "05-03-2024"-style formatting as dd-MM-yyyy.
	        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	        countDate = sdf.format(myCalender.getTime());
	        // OData-style date in epoch milliseconds. It comes from a second Calendar instance, so
	        // it can differ by a few milliseconds from the other fields.
	        enterDate = "/Date(" + Calendar.getInstance().getTimeInMillis()+ ")/";
	        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	        enterTime = sdf1.format(myCalender.getTime());
	        // Calendar.HOUR is the 12-hour field (0–11), while enterTime uses the 24-hour HH. At
	        // 14:05:09 enterTime is "14:05" and enterDuration is "PT2H5M9S".
	        enterDuration = "PT"+ myCalender.get(Calendar.HOUR) + "H" + myCalender.get(Calendar.MINUTE) + "M" + 
	        		myCalender.get(Calendar.SECOND) + "S";
		}
	    public final void loadControlNumber(){
			try {
	        	SharedPreferences sharedPref = getSharedPreferences("MyPIPref", Context.MODE_PRIVATE);
	        	// The string "null" stands for "no value stored". A stored value that is literally
	        	// "null" cannot be told apart from an absent one.
	        	String notes = sharedPref.getString("Ctrlno", "null");  
	            if (notes.equals("null")) {
	        		ctrlNo="null";
	            } else {
	            	encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	    		    initCiphers("1234");
	            	// NO_WRAP must match the flags used when the value was encoded. Otherwise
	            	// decoding or padding checks fail.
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
    		    	// A non-empty saved LBS means an LBS is still open. busy3 is static, so this
    		    	// state is shared by every instance of the screen.
    		    	if(!fixId.equalsIgnoreCase("")){
    		    		DetailEntry.this.busy = true;
    		    		DetailEntry.busy3 = true;
	    		    }
				} 
	        } catch (Exception err1) 
	    		{
	        		err1.printStackTrace();
	    		} 	            	
	    }

		// Builds the IV that initCiphers gives to both CBC ciphers. Encrypt and decrypt must get
		// the same IV so that stored values round-trip.
		public IvParameterSpec createIvSpec() {
			int blockSize = encryptCipher.getBlockSize();
			byte[] ivBytes = new byte[blockSize];
			// Copies exactly one cipher block of bytes from the fixed string into the IV. For AES
			// that is the first 16 bytes. The string must be at least that long or arraycopy
			// throws. encryptCipher must already exist, because its block size is read here.
			System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(),0, ivBytes, 0, encryptCipher.getBlockSize());
			return new IvParameterSpec(ivBytes);
		}
	
		// Key bytes come from sha256 of the passphrase. Values are only readable if the same
		// passphrase is used wherever they were written.
		public SecretKeySpec createSecretKey(String encryptionKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
			byte[] keydata = sha256(encryptionKey);
			return new SecretKeySpec(keydata, "AES/CBC/PKCS5Padding");
		}

		// The three Cipher fields must be assigned before this call, as loadControlNumber and
		// loadSavedLbs do. Otherwise the init calls hit null.
		public void initCiphers(String encryptionKey) throws UnsupportedEncodingException, 
			NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
		{
			IvParameterSpec ivSpec = createIvSpec();
			SecretKeySpec secretKey = createSecretKey(encryptionKey);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			// ECB mode takes no IV, so only the key is passed.
			ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
	    public final void insertTotalCount(int count1) {
			ArrayList<ContentValues> totalList = new ArrayList<>();
			ContentValues totalValue = new ContentValues();
			totalValue.put("TOTALCOUNT", count1);
			totalList.add(totalValue);
			ContentValues[] totalArray = new ContentValues[totalList.size()];
			totalList.toArray(totalArray);
			try {
				ProviderContract.Uris u = null;
				// Inserts a single TOTALCOUNT row. Provider errors are only printed.
				getContentResolver().bulkInsert(u.totalCountUri, totalArray);
			}  catch (Exception err) {
				err.printStackTrace();
			} 
		}

}
