/*
 * Settings screen that lets a user clear the local database, reset recorded count quantities,
 * delete manually added articles, or move on to the password and site screens. Each button goes
 * through onClick to a confirmation or input dialog. Bulk work runs in AsyncTask subclasses that
 * read item rows through the content resolver and write them back with quantity fields cleared,
 * while single-article reset and manual deletion run on the UI thread. The tasks set the shared
 * resetDone flag and read it back to pick their final message, refreshTimestamp fills enterDate
 * and enterTime before every row write, and manualItems is filled by confirmDeleteManual and then
 * consumed by deleteManualArticles.
 */
package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.ItemList_New;
import com.vallelia.pi2odata.home.Home;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.DeviceIdProvider;
import unnamed.PiDatabaseHelper;
import unnamed.ProviderContract;

public class Settings extends BaseActivity implements View.OnClickListener {

	/**
	 * All six are bound in onCreate and share this activity as their click listener, so onClick
	 * tells them apart by view id.
	 */
	public Button deleteAllButton, resetAllButton, clearLocalDbButton, resetDataButton, changeSiteButton, changePwdButton;

	/**
	 * Read once in onCreate from DeviceIdProvider and shown unchanged when the device-id image is
	 * tapped.
	 */
	public String deviceId;
	/**
	 * Only startClearDatabase assigns this field; the two reset paths build their own local
	 * progress dialogs and hand them to their tasks.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Forwarded as the "Sitechanged" extra on every navigation shown here; onCreate overwrites the
	 * "" default with Bundle.getString, which yields null when extras exist but lack that key.
	 */
	public String siteChanged = "";

	/**
	 * Bound to the main looper so the dialog it shows runs on the UI thread; only what == 100,
	 * posted by ClearDatabaseTask.onPostExecute, is handled and any other code is ignored.
	 */
	public final Handler messageHandler = new Handler(Looper.getMainLooper()) {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 100) {

				new AlertDialog.Builder(Settings.this)
						.setTitle("Info").setCancelable(false).setMessage("Cleared Local Database Successfully!!!")
						.setNeutralButton("Ok", (dialog, which) -> {
							// Closing the success dialog returns to Home, not to this screen,
							// carrying siteChanged along, and finish() drops Settings from the
							// back stack.
							Intent homeIntent = new Intent(Settings.this, Home.class);
							homeIntent.putExtra("Sitechanged", siteChanged);
							startActivity(homeIntent);
							finish();
						}).show();
			}
		}
	};

	/**
	 * Shared by ResetLbsTask and ResetAllTask: set true when at least one row is rewritten, then
	 * read and set back to false in onPostExecute so the next run starts clean.
	 */
	public boolean resetDone = false;
	/**
	 * Holds the MANUALLY_ADDED='X' rows loaded by confirmDeleteManual; deleteManualArticles later
	 * removes duplicates from it in place and subtracts its size from the total count.
	 */
	public ArrayList<ItemList_New> manualItems = new ArrayList<ItemList_New>();

	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View v) {

		// Ids not listed fall through with no action.
		switch (v.getId()) {
		case R.id.btn_ChangePWD:
			openChangePassword();
			break;
		case R.id.btn_ChangeSite:
			openSiteDetails();
			break;

		case R.id.btn_clearLocalDB:
			confirmClearDatabase();
			break;

		case R.id.btn_deleteAll:
			confirmDeleteManual();
			break;

		case R.id.btn_resetAll:
			confirmResetAll();
			break;

		case R.id.btn_resetData:
			showResetDataDialog();
			break;
		}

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
	public void onBackPressed() {
		// Starts Home afresh and finishes this activity rather than popping back, so siteChanged
		// reaches Home here as well.
		Intent homeIntent = new Intent(this, Home.class);
		homeIntent.putExtra("Sitechanged", siteChanged);
		startActivity(homeIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		// Extras are absent when Settings is started without the flag; siteChanged then keeps its
		// "" default.
		if (getIntent().getExtras() != null) {
			siteChanged = getIntent().getExtras().getString("Sitechanged");
		}

		deleteAllButton = (Button) findViewById(R.id.btn_deleteAll);
		resetAllButton = (Button) findViewById(R.id.btn_resetAll);
		resetDataButton = (Button) findViewById(R.id.btn_resetData);
		clearLocalDbButton = (Button) findViewById(R.id.btn_clearLocalDB);
		changeSiteButton = (Button) findViewById(R.id.btn_ChangeSite);
		changePwdButton = (Button) findViewById(R.id.btn_ChangePWD);

		deleteAllButton.setOnClickListener(Settings.this);
		resetAllButton.setOnClickListener(Settings.this);
		resetDataButton.setOnClickListener(Settings.this);
		clearLocalDbButton.setOnClickListener(Settings.this);
		changeSiteButton.setOnClickListener(Settings.this);
		changePwdButton.setOnClickListener(Settings.this);

		ImageView deviceidset = (ImageView) findViewById(R.id.iv_deviceidset);

		// The id is read once here; the click lambda below shows the stored field and does not
		// query the provider again.
		DeviceIdProvider did = new DeviceIdProvider(this);
		deviceId = did.getDeviceId();

		deviceidset.setOnClickListener(view -> {

			new AlertDialog.Builder(Settings.this)
					.setTitle("DeviceID").setCancelable(false).setMessage(deviceId)
					.setNeutralButton("Ok", (dialog, which) -> {
					}).show();
		});

	}
	/**
	 * Passes a null dialog, and ResetAllTask.onPostExecute skips the dismiss when its dialog is
	 * null.
	 */
	private void confirmedResetAll(DialogInterface dialog, int which) {

		resetAllArticles(null);
	}

	/**
	 * Branches on which of the two fields is filled. LBS plus article resets one article at once,
	 * LBS alone asks first and then resets every counted article in that LBS, and an empty LBS is
	 * rejected. The input dialog is dismissed only on paths that go on to a reset, so after an
	 * error message the user can correct the fields.
	 */
	private void validateAndReset(EditText lbsInput, EditText articleInput, Dialog dialog, View view) {
		// Both are compared as stored, with leading zeros stripped
		String lbs = lbsInput.getText().toString().toUpperCase().replaceFirst("^0+(?!$)", "");
		// The pattern strips leading zeros but keeps a lone zero: "00123" becomes "123" and "000"
		// becomes "0"; LBS is also upper-cased, article is not.
		String article = articleInput.getText().toString().replaceFirst("^0+(?!$)", "");

		if (!lbs.equals("") && !article.equals("")) {
			// A fixture row must exist for the LBS. If its RECOUNTFG is "X" any user may reset;
			// otherwise the current user has to be assigned to that fixture.
			Cursor fxseq = getContentResolver().query(ProviderContract.Uris.fixtureUri,
					null, "FIXID=?", new String[] { lbs.replaceFirst("^0+(?!$)", "") }, null);

			if (fxseq.getCount() > 0) {
				fxseq.moveToNext();

				if (fxseq.getString(fxseq.getColumnIndex("RECOUNTFG")).equalsIgnoreCase("X")) {
					dialog.dismiss();
					// No second confirmation on this path: the single article is reset as soon as
					// the LBS checks pass.
					resetArticleForLbs(article, lbs);
				} else {
					// PIUSER is compared case-insensitively through COLLATE NOCASE, so "abc"
					// matches "ABC"; FIXID must still match exactly.
					Cursor user = getContentResolver().query(
							ProviderContract.Uris.fixtureUri, null,
							"PIUSER=?  COLLATE NOCASE AND FIXID=?",
							new String[] { String.valueOf(AppState.currentUser),
									lbs.replaceFirst("^0+(?!$)", "") },
							null);

					if (user.getCount() > 0) {
						dialog.dismiss();
						resetArticleForLbs(article, lbs);
					} else {
						showMessage("User " + AppState.currentUser
								+ " not assigned to LBS "
								+ lbs.replaceFirst("^0+(?!$)", ""));
					}

				}
			} else {
				showMessage("Please enter valid LBS and try again.");
			}

		} else if (!lbs.equals("") && article.equals("")) {

			// Same fixture and user checks as the branch above, but success opens a confirmation
			// dialog instead of resetting directly.
			Cursor fxseq = getContentResolver().query(ProviderContract.Uris.fixtureUri,
					null, "FIXID=?", new String[] { lbs.replaceFirst("^0+(?!$)", "") }, null);

			if (fxseq.getCount() > 0) {
				fxseq.moveToNext();

				if (fxseq.getString(fxseq.getColumnIndex("RECOUNTFG"))
						.equalsIgnoreCase("X")) {

					AlertDialog.Builder alertred = new AlertDialog.Builder(
							this);
					alertred.setCancelable(false);
					alertred.setTitle("Info");
					alertred.setMessage("All articles belonging to selected LBS will be reset. Do you want to reset selected LBS?");
					alertred.setInverseBackgroundForced(true);

					// Confirming dismisses the input dialog and launches ResetLbsTask for the
					// whole LBS.
					alertred.setPositiveButton("Ok",
							(dialogInterface, which) -> startLbsResetFlagged(dialog, lbs, dialogInterface, which));

					// Cancel closes only this confirmation, so the input dialog stays open.
					alertred.setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss());

					AlertDialog alert = alertred.create();
					alert.show();

				} else {

					Cursor user = getContentResolver().query(
							ProviderContract.Uris.fixtureUri, null,
							"PIUSER=?  COLLATE NOCASE AND FIXID=?",
							new String[] { String.valueOf(AppState.currentUser),
									lbs.replaceFirst("^0+(?!$)", "") },
							null);

					if (user.getCount() > 0) {

						AlertDialog.Builder alertred = new AlertDialog.Builder(
								this);
						alertred.setCancelable(false);
						alertred.setTitle("Info");
						alertred.setMessage("All articles belonging to selected LBS will be reset. Do you want to reset selected LBS?");
						alertred.setInverseBackgroundForced(true);

						// Same task as the recount-flag path; the two start methods differ only in
						// name.
						alertred.setPositiveButton("Ok",
								(dialogInterface, which) -> startLbsResetAssigned(dialog, lbs, dialogInterface, which));

						alertred.setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss());

						AlertDialog alert = alertred.create();
						alert.show();

					} else {
						showMessage("User " + AppState.currentUser
								+ " not assigned to LBS "
								+ lbs.replaceFirst("^0+(?!$)", ""));
					}

				}
			} else {
				showMessage("Please enter valid LBS and try again.");
			}

		} else if (lbs.equals("") && article.equals("")) {
			showMessage("Please enter value in the fields.");

		} else if (lbs.equals("") && !article.equals("")) {
			// Article alone is not enough, because every lookup below is keyed by LBS.
			showMessage("Please enter valid LBS and try again.");
		}
	}

	/**
	 * Background reset of every counted row in one LBS. Each row is re-read by its five-column key
	 * and rewritten with ERFMG 0.0, XNULL "" and UPDATED "X". Progress and result are shown in the
	 * dialog passed in.
	 */
	public class ResetLbsTask extends AsyncTask<Void, String, Void> {

		public String lbs = "";
		public ProgressDialog progressDialog;

		public ResetLbsTask(ProgressDialog progressDialog, String lbs) {
			this.progressDialog = progressDialog;
			this.lbs = lbs;
		}

		@Override
		public Void doInBackground(Void... arg0) {

			// onProgressUpdate applies this text to the progress dialog on the UI thread.
			publishProgress("Please wait...");

			try {
				Date currentLocalTime = Calendar.getInstance().getTime();
				new SimpleDateFormat("dd.MM.yyyy").format(currentLocalTime);
				new SimpleDateFormat("HH:mm:ss").format(currentLocalTime).equals("00:00:00");
			} catch (Exception e1) {

				e1.printStackTrace();
			}

			// flag turns true only in the catch, so the loop otherwise ends at the break when the
			// query finds no counted rows left for this LBS.
			boolean flag = false;

			while (!flag) {
				try {
					// Each pass queries again; rows rewritten in the previous pass no longer match
					// ERFMG>'0' OR XNULL='X' and drop out of the result.
					ArrayList<ItemList_New> mylist = queryCountedItemsForLbs(lbs);

					if (mylist.size() == 0) {
						break;
					}

					for (int i = 0; i < mylist.size(); i++) {

						// Mirrors the query filter in code: a row is reset when it holds a
						// non-zero quantity or carries the XNULL "X" mark.
						if (mylist.get(i).getErfmg() != 0
								|| mylist.get(i).getXnull()
								.equalsIgnoreCase("X")) {

							resetDone = true;

							// These five columns pick the exact row to re-read and to update.
							String whereClause = "MATNR=? AND FIX_ID=? AND COUNT_TYPE=? AND ZEILI=? AND IBLNR=?";
							String[] whereArgs = new String[] {
									String.valueOf(mylist.get(i).getMatnr()),
									String.valueOf(mylist.get(i).getFixId()),
									String.valueOf(mylist.get(i).getCountType()),
									String.valueOf(mylist.get(i).getZeili()),
									String.valueOf(mylist.get(i).getIblnr()) };

							Cursor tds = Settings.this.getContentResolver().query(ProviderContract.Uris.itemNewUri,
									null, whereClause, whereArgs, null);

							ArrayList<ItemList_New> objectItems = readItemsFromCursor(tds);

							// If the re-read finds nothing, get(0) throws
							// IndexOutOfBoundsException, and the outer catch ends the whole loop.
							if (objectItems.get(0) != null) {

								// Called per row, so each rewritten row gets the time of its own
								// update.
								refreshTimestamp();

								// Copies the row's identifying and descriptive columns unchanged
								// and clears only the count fields; BATCH_FG, CHARG, DATA_ACTION,
								// DEFAULT_2 and DEFAULT_3 are not in these values, so the update
								// leaves those columns as they were.
								ContentValues values = new ContentValues();

								values.put("IBLNR", mylist.get(i).getIblnr());
								values.put("GJAHR",
										mylist.get(i).getGjahr());
								values.put("ZEILI",
										mylist.get(i).getZeili());
								values.put("SRNO",
										mylist.get(i).getSrno());
								values.put("COUNT_TYPE", mylist.get(i)
										.getCountType());
								values.put("SITECODE", mylist.get(i)
										.getSitecode());
								values.put("SLOCCODE", mylist.get(i)
										.getSloccode());
								values.put("MATNR",
										mylist.get(i).getMatnr());
								values.put("MAKTX",
										mylist.get(i).getMaktx());
								values.put("FIX_ID",
										mylist.get(i).getFixId());
								values.put("MENGE",
										mylist.get(i).getMenge());
								values.put("MEINS",
										mylist.get(i).getMeins());
								values.put("ERFMG", "0.0");
								values.put("ERFME",
										mylist.get(i).getErfme());
								values.put("XNULL", "");
								values.put("BSTAR",
										mylist.get(i).getBstar());
								values.put("SOBKZ",
										mylist.get(i).getSobkz());
								values.put("LIFNR",
										mylist.get(i).getLifnr());
								values.put("REF_IBLNR",
										mylist.get(i).getRefIblnr());
								values.put("REF_ZEILI",
										mylist.get(i).getRefZeili());
								values.put("WSTI_ENTERDATE", ""
										+ enterDate);
								values.put("WSTI_ENTERTIME", ""
										+ enterTime);

								values.put("DEFAULT_1",
										mylist.get(i).getDefault1());

								values.put("UPDATED", "X");

								// Normalises the flag so anything other than "X"
								// (case-insensitive) is stored as "".
								if (mylist.get(i).getManuallyAdded().equalsIgnoreCase("X")) {
									values.put("MANUALLY_ADDED", "X");
								} else {
									values.put("MANUALLY_ADDED", "");
								}

								Settings.this.getContentResolver().update(ProviderContract.Uris.itemNewUri,
										values, whereClause, whereArgs);
							}

							tds.close();

						}
					}

					// Empties the list before the next query refills it.
					mylist.clear();
				} catch (Exception e) {
					e.printStackTrace();
					flag = true;
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}

		@Override
		public void onPostExecute(Void result) {
			// Clears the shared flag after reading it, so a later reset with nothing to do reports
			// "No Articles to reset!".
			if (resetDone) {
				showMessage("All the articles reset succefully w.r.t LBS!");
				resetDone = false;
			} else {
				showMessage("No Articles to reset!");
			}
			progressDialog.dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();

		}

	}

	/**
	 * Closes the LBS input dialog before the progress dialog appears; the progress dialog cannot
	 * be cancelled by back or outside taps, so it stays until onPostExecute dismisses it.
	 */
	private void startLbsResetFlagged(Dialog dialog, String lbs, DialogInterface confirmation, int which) {
		dialog.dismiss();

		ProgressDialog progressDialog = new ProgressDialog(Settings.this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		new ResetLbsTask(progressDialog, lbs).execute();
	}

	private void startLbsResetAssigned(Dialog dialog, String lbs, DialogInterface confirmation, int which) {
		dialog.dismiss();

		ProgressDialog progressDialog = new ProgressDialog(Settings.this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		new ResetLbsTask(progressDialog, lbs).execute();
	}

	/**
	 * Only authFlag "Y", in any case, unlocks the reset; a null flag counts as not authorised.
	 */
	public final void confirmResetAll() {
		if (AppSettings.authFlag != null
				&& AppSettings.authFlag.equalsIgnoreCase("Y")) {

			AlertDialog.Builder alertred = new AlertDialog.Builder(this);
			alertred.setCancelable(false);
			alertred.setTitle("Info");
			alertred.setMessage("You will lose all count data. Do you want to continue?");
			alertred.setInverseBackgroundForced(true);
			// The positive button leads through confirmedResetAll to resetAllArticles.
			alertred.setPositiveButton("Ok", (dialog, which) -> confirmedResetAll(dialog, which));
			alertred.setNegativeButton("Cancel",
					(dialog, which) -> dialog.dismiss());
			AlertDialog alert = alertred.create();
			alert.show();
		} else {
			showMessage("You are not authorized to reset all data.");
		}
	}

	/**
	 * dialog may be null, as from confirmedResetAll; ResetAllTask dismisses it afterwards only
	 * when it is not null.
	 */
	public void resetAllArticles(Dialog dialog) {

		try {

			ProgressDialog progressDialog = new ProgressDialog(Settings.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// Exceptions while building or starting the task are printed and otherwise ignored, so
			// no message reaches the user in that case.
			new ResetAllTask(progressDialog, dialog).execute();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds the untitled, non-cancelable input dialog; the OK button hands both fields and the
	 * dialog itself to validateAndReset, which decides whether to dismiss it.
	 */
	public final void showResetDataDialog() {

		Dialog dialog = new Dialog(Settings.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.reset_article_lbs);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		EditText lbsIp = (EditText) dialog
				.findViewById(R.id.edt_lbs_dialog_resetData);
		EditText articleIp = (EditText) dialog
				.findViewById(R.id.edt_article_dialog_resetData);

		((Button) dialog.findViewById(R.id.btn_ok_dialog_resetData))
				.setOnClickListener(view -> validateAndReset(lbsIp, articleIp, dialog, view));

		((Button) dialog.findViewById(R.id.btn_cancel_dialog_resetData))
				.setOnClickListener(view -> dialog.dismiss());

		dialog.show();
	}

	/**
	 * Background reset of every counted row in the item table, regardless of LBS. It addresses
	 * rows by _id and writes more columns than ResetLbsTask does.
	 */
	public class ResetAllTask extends AsyncTask<Void, String, Void> {

		public ProgressDialog progressDialog;
		public Dialog dialog;

		public ResetAllTask(ProgressDialog progressDialog, Dialog dialog) {
			this.progressDialog = progressDialog;
			this.dialog = dialog;
		}

		@Override
		public Void doInBackground(Void... arg0) {

			publishProgress("Please wait...");

			try {
				Date currentLocalTime = Calendar.getInstance().getTime();
				new SimpleDateFormat("dd.MM.yyyy").format(currentLocalTime);
				new SimpleDateFormat("HH:mm:ss").format(currentLocalTime).equals("00:00:00");
			} catch (Exception e1) {

				e1.printStackTrace();
			}

			boolean flag = false;

			ArrayList<ItemList_New> mylist = new ArrayList<ItemList_New>();

			// The loop ends when a query returns no counted rows, which sets flag in the else
			// branch, or when an exception does.
			while (!flag) {

				try {
					mylist = queryCountedItems();

					if (mylist.size() != 0) {

						// One timestamp per pass, so every row rewritten in the same pass gets the
						// same date and time.
						refreshTimestamp();

						for (int i = 0; i < mylist.size(); i++) {

							// A row is rewritten when its quantity is non-zero or its XNULL is
							// "X".
							if (mylist.get(i).getErfmg() != 0
									|| mylist.get(i).getXnull()
									.equalsIgnoreCase("X")) {

								resetDone = true;

								// ERFMG is written as the double 0.0 here, while the LBS and
								// single-article paths write the string "0.0".
								ContentValues values = new ContentValues();
								values.put("IBLNR", mylist.get(i).getIblnr());
								values.put("GJAHR", mylist.get(i).getGjahr());
								values.put("ZEILI", mylist.get(i).getZeili());
								values.put("SRNO", mylist.get(i).getSrno());
								values.put("COUNT_TYPE", mylist.get(i)
										.getCountType());
								values.put("SITECODE", mylist.get(i)
										.getSitecode());
								values.put("SLOCCODE", mylist.get(i)
										.getSloccode());
								values.put("MATNR", mylist.get(i).getMatnr());
								values.put("MAKTX", mylist.get(i).getMaktx());
								values.put("BATCH_FG", mylist.get(i)
										.getBatchFg());
								values.put("CHARG", mylist.get(i).getCharg());
								values.put("FIX_ID", mylist.get(i).getFixId());
								values.put("MENGE", mylist.get(i).getMenge());
								values.put("MEINS", mylist.get(i).getMeins());
								values.put("ERFMG", 0.0);
								values.put("ERFME", mylist.get(i).getErfme());
								values.put("XNULL", "");
								values.put("BSTAR", mylist.get(i).getBstar());
								values.put("SOBKZ", mylist.get(i).getSobkz());
								values.put("LIFNR", mylist.get(i).getLifnr());
								values.put("REF_IBLNR", mylist.get(i)
										.getRefIblnr());
								values.put("REF_ZEILI", mylist.get(i)
										.getRefZeili());
								values.put("WSTI_ENTERDATE", ""
										+ enterDate);
								values.put("WSTI_ENTERTIME", ""
										+ enterTime);
								values.put("DATA_ACTION", mylist.get(i)
										.getDataAction());
								values.put("DEFAULT_1",
										mylist.get(i).getDefault1());
								values.put("DEFAULT_2",
										mylist.get(i).getDefault2());
								values.put("DEFAULT_3",
										mylist.get(i).getDefault3());
								values.put("UPDATED", "X");

								if (mylist.get(i).getManuallyAdded().equalsIgnoreCase("X")) {
									values.put("MANUALLY_ADDED", "X");
								} else {
									values.put("MANUALLY_ADDED", "");
								}
								// Targets the row by the _id read in queryCountedItems, so no
								// re-read is needed as in ResetLbsTask.
								Settings.this.getContentResolver().update(ProviderContract.Uris.itemNewUri,
										values, "_id=" + mylist.get(i).getID(), null);
							}
						}
						mylist.clear();
					} else {
						flag = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					flag = true;
				}
			}

			return null;
		}

		@Override
		public void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}

		@Override
		public void onPostExecute(Void result) {

			// Both dialogs are dismissed before the result message is shown.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (dialog != null) {
				dialog.dismiss();
			}

			if (resetDone) {
				showMessage("All the articles reset successfully!");
				resetDone = false;
			} else {
				showMessage("No Article quantity found to reset!");
			}

		}

		@Override
		public void onPreExecute() {

			progressDialog.show();

		}

	}

	/**
	 * Resets one article found by MATNR and FIX_ID. The first matching row is taken, re-read by
	 * MATNR, FIX_ID, ZEILI and IBLNR, and every row under that key is updated with quantity 0 and
	 * UPDATED "X". It runs on the calling (UI) thread.
	 */
	public void resetArticleForLbs(String article, String lbs) {

		try {
			Calendar c = Calendar.getInstance();
			Date currentLocalTime = c.getTime();
			DateFormat date = new SimpleDateFormat("dd.MM.yyyy");

			// Find todays date
			String localTime = date.format(currentLocalTime);

			Date actualDate = date.parse(localTime);

			// java.sql.Date.toString renders yyyy-mm-dd, so for example 05.03.2024 parsed back
			// becomes "2024-03-05".
			java.sql.Date oDate1 = new java.sql.Date(actualDate.getTime());

			DateFormat time = new SimpleDateFormat("HH:mm:ss");

			String localClock = time.format(currentLocalTime);

			// An exact midnight reading is moved forward one minute: "00:00:00" becomes "00:01:00"
			// before parsing.
			if (localClock.equals("00:00:00")) {
				localClock = "00:01:00";
			}

			Date oTime = time.parse(localClock);
			Time eTime = new Time(oTime.getTime());

			ItemList_New mylist = null;

			String whereClause = "MATNR=? AND FIX_ID=?";

			// article and lbs arrive with leading zeros already stripped, so they must match the
			// stored MATNR and FIX_ID in that form.
			Cursor tds = getContentResolver().query(ProviderContract.Uris.itemNewUri,
					null, whereClause, new String[] { article, lbs }, null);

			ArrayList<ItemList_New> objectItems = readItemsFromCursor(tds);

			if (objectItems != null && objectItems.size() > 0) {
				mylist = objectItems.get(0);
			}

			if (mylist != null) {

				ItemList_New Tditem = new ItemList_New();

				// The narrower key adds line and document columns, so the update below touches
				// only rows that share all four values with the first match.
				String whereClause1 = "MATNR=? AND FIX_ID=? AND ZEILI=? AND IBLNR=?";
				String[] whereArgs1 = new String[] {
						String.valueOf(mylist.getMatnr()),
						String.valueOf(mylist.getFixId()),
						String.valueOf(mylist.getZeili()),
						String.valueOf(mylist.getIblnr()) };

				Cursor tds1 = getContentResolver().query(ProviderContract.Uris.itemNewUri,
						null, whereClause1, whereArgs1, null);

				ArrayList<ItemList_New> objectItems1 = readItemsFromCursor(tds1);

				Tditem = objectItems1.get(0);

				Tditem.setDefault1(mylist.getDefault1());
				Tditem.setMenge(mylist.getMenge());
				Tditem.setFixId(mylist.getFixId());
				Tditem.setIblnr(mylist.getIblnr());
				Tditem.setGjahr(mylist.getGjahr());
				Tditem.setZeili(mylist.getZeili());
				Tditem.setSitecode(mylist.getSitecode());
				Tditem.setCountType(mylist.getCountType());
				Tditem.setSloccode(mylist.getSloccode());
				Tditem.setMatnr(mylist.getMatnr());
				Tditem.setMaktx(mylist.getMaktx());
				Tditem.setMeins(mylist.getMeins());
				Tditem.setBstar(mylist.getBstar());
				Tditem.setSobkz(mylist.getSobkz());
				Tditem.setLifnr(mylist.getLifnr());
				Tditem.setRefIblnr(mylist.getRefIblnr());
				Tditem.setRefZeili(mylist.getRefZeili());
				Tditem.setWstiEnterdate(oDate1.toString());
				Tditem.setWstiEntertime(eTime.toString());
				Tditem.setSrno(mylist.getSrno());

				if (mylist.getManuallyAdded().equalsIgnoreCase("X")) {
					Tditem.setManuallyAdded("X");
				} else {
					Tditem.setManuallyAdded("");
				}
				Tditem.setErfmg(0.0);
				Tditem.setErfme(mylist.getErfme());
				Tditem.setXnull("");

				Tditem.setUpdatedflag("x");

				// Fills enterDate and enterTime, which the values below write.
				refreshTimestamp();

				ContentValues values = new ContentValues();
				values.put("IBLNR", mylist.getIblnr());
				values.put("GJAHR", mylist.getGjahr());
				values.put("ZEILI", mylist.getZeili());
				values.put("SRNO", mylist.getSrno());
				values.put("COUNT_TYPE", mylist.getCountType());
				values.put("SITECODE", mylist.getSitecode());
				values.put("SLOCCODE", mylist.getSloccode());
				values.put("MATNR", mylist.getMatnr());
				values.put("MAKTX", mylist.getMaktx());
				values.put("FIX_ID", mylist.getFixId());
				values.put("MENGE", mylist.getMenge());
				values.put("MEINS", mylist.getMeins());
				values.put("ERFMG", "0.0");
				values.put("ERFME", mylist.getErfme());
				values.put("XNULL", "");
				values.put("BSTAR", mylist.getBstar());
				values.put("SOBKZ", mylist.getSobkz());
				values.put("LIFNR", mylist.getLifnr());
				values.put("REF_IBLNR", mylist.getRefIblnr());
				values.put("REF_ZEILI", mylist.getRefZeili());
				values.put("WSTI_ENTERDATE", "" + enterDate);
				values.put("WSTI_ENTERTIME", "" + enterTime);
				values.put("DEFAULT_1", mylist.getDefault1());
				values.put("UPDATED", "X");
				if (mylist.getManuallyAdded().equalsIgnoreCase("X")) {
					values.put("MANUALLY_ADDED", "X");
				} else {
					values.put("MANUALLY_ADDED", "");
				}

				// The update uses the same four-column key as the re-read above.
				getContentResolver().update(ProviderContract.Uris.itemNewUri, values,
						whereClause1, whereArgs1);

				tds1.close();

				showMessage("The article reset succefully w.r.t LBS!");
			} else {
				showMessage("No Article found in Local DB, Please enter correct LBS and Article code.");
			}

		} catch (ParseException e2) {

			e2.printStackTrace();
		}
	}

	/**
	 * Every message uses this modal single-button dialog; cancelable is false, so only OK closes
	 * it.
	 */
	public void showMessage(String msg) {

		new AlertDialog.Builder(this).setTitle("Info!").setCancelable(false)
				.setMessage(msg).setNeutralButton("OK", (dialog, which) -> dialog.dismiss()).show();
	}

	/**
	 * finish() removes Settings, so leaving ChangePassword does not return here.
	 */
	public final void openChangePassword() {

		Intent intent;
		intent = new Intent(this, ChangePassword.class);
		intent.putExtra("Sitechanged", siteChanged);
		startActivity(intent);
		finish();
	}
	public final void openSiteDetails() {

		Intent intent;
		intent = new Intent(this, SiteDetails.class);
		intent.putExtra("Sitechanged", siteChanged);
		startActivity(intent);
		finish();
	}

	/**
	 * Same authFlag "Y" rule as confirmResetAll.
	 */
	public final void confirmClearDatabase() {
		if (AppSettings.authFlag != null
				&& AppSettings.authFlag.equalsIgnoreCase("Y")) {

			AlertDialog.Builder alertred = new AlertDialog.Builder(this);
			alertred.setCancelable(false);
			alertred.setTitle("Info");
			alertred.setMessage("Are you sure you want to clear local database?");
			alertred.setInverseBackgroundForced(true);
			alertred.setPositiveButton("Ok", (dialog, which) -> startClearDatabase(dialog, which));
			alertred.setNegativeButton("Cancel",
					(dialog, which) -> dialog.dismiss());
			AlertDialog alert = alertred.create();
			alert.show();
		} else {
			showMessage("You are not authorized to clear local database.");
		}
	}

	/**
	 * Stores the dialog in the activity field before handing it to ClearDatabaseTask, which shows
	 * and dismisses it.
	 */
	private void startClearDatabase(DialogInterface dialog, int which) {
		progressDialog = new ProgressDialog(Settings.this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		new ClearDatabaseTask(progressDialog).execute();
	}

	/**
	 * Loads the manual rows before asking, both to decide whether to ask at all and so that
	 * deleteManualArticles knows how many distinct articles it removes.
	 */
	public final void confirmDeleteManual() {
		Cursor tds = getContentResolver().query(ProviderContract.Uris.itemNewUri,
				null, "MANUALLY_ADDED='X'", null, null);

		manualItems = readItemsFromCursor(tds);

		if (manualItems.size() != 0) {

			AlertDialog.Builder alertred = new AlertDialog.Builder(this);
			alertred.setCancelable(false);
			alertred.setTitle("Info");
			alertred.setMessage("Are you sure you want to delete all manually added articles from the list?");
			alertred.setInverseBackgroundForced(true);
			alertred.setPositiveButton("Ok", (dialog, which) -> deleteManualArticles(dialog, which));
			alertred.setNegativeButton("Cancel",
					(dialog, which) -> dialog.dismiss());
			AlertDialog alert = alertred.create();
			alert.show();
		} else {
			showMessage("No manually added articles found!");
		}

		tds.close();

	}

	/**
	 * Deletes every MANUALLY_ADDED='X' row, then lowers the stored total by the number of distinct
	 * article numbers in manualItems. Any exception is printed and the confirmation dialog stays
	 * open.
	 */
	private void deleteManualArticles(DialogInterface dialog, int which) {
		try {
			getContentResolver()
					.delete(ProviderContract.Uris.itemNewUri,
							"MANUALLY_ADDED='X'", null);

			// Count each article number once when lowering the total
			Set<String> allElements = new HashSet<>();
			// Example: manual rows with MATNR A, A and B leave A and B, so a total of 10 becomes
			// 8.
			Iterator<ItemList_New> iterator = manualItems.iterator();
			while (iterator.hasNext()) {
				ItemList_New dto = iterator.next();
				// Set.add returns false for an article number already seen, and removing through
				// the iterator avoids a ConcurrentModificationException.
				if (!allElements.add(dto.getMatnr())) {
					iterator.remove();
				}
			}

			int tCount = getTotalCount();

			int newTCount = tCount - manualItems.size();

			ContentValues tCountValues = new ContentValues();
			tCountValues.put("TOTALCOUNT", newTCount);
			// No selection is given, so TOTALCOUNT is set in every row of the total-count table.
			getContentResolver().update(
					ProviderContract.Uris.totalCountUri, tCountValues,
					null, null);

			Toast.makeText(this, "All the articles deleted successfully!", Toast.LENGTH_SHORT).show();

			dialog.dismiss();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Empties all nine local tables and their autoincrement counters in the background, then hands
	 * success to messageHandler, which sends the user back to Home.
	 */
	public class ClearDatabaseTask extends AsyncTask<Void, String, Void> {

		public ProgressDialog progressDialog;

		public ClearDatabaseTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public Void doInBackground(Void... arg0) {

			try {
				publishProgress("Please wait, Clearing local database...");

				// Resets the shared static entry state first, so screens opened afterwards do not
				// point at a fixture that no longer exists.
				DetailEntry.lbsOpen = false;
				DetailEntry.fixId = "";
				AppState.entryCount = 0;

				Settings.this.getContentResolver().delete(ProviderContract.Uris.itemUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.itemNewUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.eanUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.ctimeUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.exportUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.fixtureUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.uomUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.totalCountUri,
						null, null);
				Settings.this.getContentResolver().delete(ProviderContract.Uris.detailsUri,
						null, null);

				// Removing a table's SQLITE_SEQUENCE row makes SQLite restart its AUTOINCREMENT
				// ids at 1 on the next insert.
				SQLiteDatabase db = new PiDatabaseHelper(Settings.this).getWritableDatabase("<db-passphrase>");

				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_item'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_item_new'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_uom'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_ean'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_export'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_fixture'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_ctime'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_tc'");
				db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_details'");

				db.close();

			} catch (Exception e) {
				// An exception skips the remaining deletions, but onPostExecute still runs and
				// posts message 100.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}

		@Override
		public void onPostExecute(Void result) {

			progressDialog.dismiss();

			// Sends message 100 through the main-looper handler, which shows the "Cleared" dialog.
			Message msg = new Message();
			msg.what = 100;
			messageHandler.sendMessage(msg);
		}

		@Override
		public void onPreExecute() {

			progressDialog.show();

		}

	}

	/**
	 * Maps every row of the cursor into an ItemList_New and closes the cursor. An empty cursor
	 * gives an empty list; an exception is printed and the rows read so far are returned, with the
	 * cursor left open.
	 */
	public final ArrayList<ItemList_New> readItemsFromCursor(Cursor ctc) {

		ArrayList<ItemList_New> BagData = new ArrayList<ItemList_New>();

		try {

			if (ctc.getCount() > 0) {

				while (ctc.moveToNext()) {
					ItemList_New Bitem = new ItemList_New();
					Bitem.setID(ctc.getInt(ctc
							.getColumnIndex("_id")));
					Bitem.setIblnr(ctc.getString(ctc
							.getColumnIndex("IBLNR")));
					Bitem.setGjahr(ctc.getString(ctc
							.getColumnIndex("GJAHR")));
					Bitem.setZeili(ctc.getString(ctc
							.getColumnIndex("ZEILI")));
					Bitem.setSrno(ctc.getString(ctc
							.getColumnIndex("SRNO")));
					Bitem.setCountType(ctc.getString(ctc
							.getColumnIndex("COUNT_TYPE")));
					Bitem.setSitecode(ctc.getString(ctc
							.getColumnIndex("SITECODE")));
					Bitem.setSloccode(ctc.getString(ctc
							.getColumnIndex("SLOCCODE")));
					Bitem.setMatnr(ctc.getString(ctc
							.getColumnIndex("MATNR")));
					Bitem.setMaktx(ctc.getString(ctc
							.getColumnIndex("MAKTX")));
					Bitem.setBatchFg(ctc.getString(ctc
							.getColumnIndex("BATCH_FG")));
					Bitem.setCharg(ctc.getString(ctc
							.getColumnIndex("CHARG")));
					Bitem.setFixId(ctc.getString(ctc
							.getColumnIndex("FIX_ID")));
					Bitem.setMenge(ctc.getString(ctc
							.getColumnIndex("MENGE")));
					Bitem.setMeins(ctc.getString(ctc
							.getColumnIndex("MEINS")));
					(Bitem).setErfmg((ctc.getDouble(ctc.getColumnIndex("ERFMG"))));
					Bitem.setErfme(ctc.getString(ctc
							.getColumnIndex("ERFME")));
					Bitem.setXnull(ctc.getString((ctc
							.getColumnIndex("XNULL"))));
					Bitem.setBstar(ctc.getString((ctc
							.getColumnIndex("BSTAR"))));
					Bitem.setSobkz(ctc.getString((ctc
							.getColumnIndex("SOBKZ"))));
					Bitem.setLifnr(ctc.getString((ctc
							.getColumnIndex("LIFNR"))));
					Bitem.setRefIblnr(ctc.getString((ctc
							.getColumnIndex("REF_IBLNR"))));
					Bitem.setRefZeili(ctc.getString((ctc
							.getColumnIndex("REF_ZEILI"))));
					Bitem.setWstiEnterdate(ctc.getString((ctc
							.getColumnIndex("WSTI_ENTERDATE"))));
					Bitem.setWstiEntertime(ctc.getString((ctc
							.getColumnIndex("WSTI_ENTERTIME"))));
					Bitem.setDataAction(ctc.getString((ctc
							.getColumnIndex("DATA_ACTION"))));
					Bitem.setDefault1(ctc.getString((ctc
							.getColumnIndex("DEFAULT_1"))));
					Bitem.setDefault2(ctc.getString((ctc
							.getColumnIndex("DEFAULT_2"))));
					Bitem.setDefault3(ctc.getString((ctc
							.getColumnIndex("DEFAULT_3"))));
					Bitem.setManuallyAdded(ctc.getString((ctc
							.getColumnIndex("MANUALLY_ADDED"))));
					Bitem.setUpdatedflag(ctc.getString((ctc
							.getColumnIndex("UPDATED"))));
					BagData.add(Bitem);
				}

			}

			ctc.close();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return BagData;
	}

	/**
	 * Same column mapping as readItemsFromCursor, limited to one LBS's counted rows. ERFMG is
	 * compared with the text '0', and a row also matches when XNULL is 'X' whatever its quantity.
	 */
	public final ArrayList<ItemList_New> queryCountedItemsForLbs(String lbs) {

		ArrayList<ItemList_New> sData = new ArrayList<ItemList_New>();

		try {
			Cursor ctc = getContentResolver().query(ProviderContract.Uris.itemNewUri,
					null, "(ERFMG>'0' OR XNULL='X') AND FIX_ID=?", new String[] { lbs }, null);

			if (ctc.getCount() > 0) {

				while (ctc.moveToNext()) {
					ItemList_New Bitem = new ItemList_New();
					Bitem.setID(ctc.getInt(ctc.getColumnIndex("_id")));
					Bitem.setIblnr(ctc.getString(ctc
							.getColumnIndex("IBLNR")));
					Bitem.setGjahr(ctc.getString(ctc
							.getColumnIndex("GJAHR")));
					Bitem.setZeili(ctc.getString(ctc
							.getColumnIndex("ZEILI")));
					Bitem.setSrno(ctc.getString(ctc
							.getColumnIndex("SRNO")));

					Bitem.setCountType(ctc.getString(ctc
							.getColumnIndex("COUNT_TYPE")));
					Bitem.setSitecode(ctc.getString(ctc
							.getColumnIndex("SITECODE")));
					Bitem.setSloccode(ctc.getString(ctc
							.getColumnIndex("SLOCCODE")));
					Bitem.setMatnr(ctc.getString(ctc
							.getColumnIndex("MATNR")));
					Bitem.setMaktx(ctc.getString(ctc
							.getColumnIndex("MAKTX")));
					Bitem.setBatchFg(ctc.getString(ctc
							.getColumnIndex("BATCH_FG")));
					Bitem.setCharg(ctc.getString(ctc
							.getColumnIndex("CHARG")));
					Bitem.setFixId(ctc.getString(ctc
							.getColumnIndex("FIX_ID")));
					Bitem.setMenge(ctc.getString(ctc
							.getColumnIndex("MENGE")));
					Bitem.setMeins(ctc.getString(ctc
							.getColumnIndex("MEINS")));

					(Bitem).setErfmg((ctc.getDouble(ctc
							.getColumnIndex("ERFMG"))));

					Bitem.setErfme(ctc.getString(ctc
							.getColumnIndex("ERFME")));
					(Bitem).setXnull((ctc.getString((ctc
							.getColumnIndex("XNULL")))));
					(Bitem).setBstar((ctc.getString((ctc
							.getColumnIndex("BSTAR")))));
					(Bitem).setSobkz((ctc.getString((ctc
							.getColumnIndex("SOBKZ")))));
					(Bitem).setLifnr((ctc.getString((ctc
							.getColumnIndex("LIFNR")))));
					(Bitem).setRefIblnr((ctc.getString((ctc
							.getColumnIndex("REF_IBLNR")))));
					(Bitem).setRefZeili((ctc.getString((ctc
							.getColumnIndex("REF_ZEILI")))));
					(Bitem).setWstiEnterdate((ctc.getString((ctc
							.getColumnIndex("WSTI_ENTERDATE")))));
					(Bitem).setWstiEntertime((ctc.getString((ctc
							.getColumnIndex("WSTI_ENTERTIME")))));
					(Bitem).setDataAction((ctc.getString((ctc
							.getColumnIndex("DATA_ACTION")))));
					(Bitem).setDefault1((ctc.getString((ctc
							.getColumnIndex("DEFAULT_1")))));
					(Bitem).setDefault2((ctc.getString((ctc
							.getColumnIndex("DEFAULT_2")))));
					(Bitem).setDefault3((ctc.getString((ctc
							.getColumnIndex("DEFAULT_3")))));
					(Bitem).setManuallyAdded((ctc.getString((ctc
							.getColumnIndex("MANUALLY_ADDED")))));
					Bitem.setUpdatedflag(ctc.getString((ctc
							.getColumnIndex("UPDATED"))));

					sData.add(Bitem);
				}

			}
			ctc.close();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return sData;
	}

	/**
	 * Like queryCountedItemsForLbs but across all LBS; ResetAllTask calls it again on each pass
	 * until it returns an empty list.
	 */
	public final ArrayList<ItemList_New> queryCountedItems() {

		ArrayList<ItemList_New> sData = new ArrayList<ItemList_New>();

		try {
			Cursor ctc = getContentResolver().query(ProviderContract.Uris.itemNewUri,
					null, "ERFMG>'0' OR XNULL='X'", null, null);

			if (ctc.getCount() > 0) {

				while (ctc.moveToNext()) {
					ItemList_New Bitem = new ItemList_New();
					Bitem.setID(ctc.getInt(ctc.getColumnIndex("_id")));
					Bitem.setIblnr(ctc.getString(ctc
							.getColumnIndex("IBLNR")));
					Bitem.setGjahr(ctc.getString(ctc
							.getColumnIndex("GJAHR")));
					Bitem.setZeili(ctc.getString(ctc
							.getColumnIndex("ZEILI")));
					Bitem.setSrno(ctc.getString(ctc
							.getColumnIndex("SRNO")));

					Bitem.setCountType(ctc.getString(ctc
							.getColumnIndex("COUNT_TYPE")));
					Bitem.setSitecode(ctc.getString(ctc
							.getColumnIndex("SITECODE")));
					Bitem.setSloccode(ctc.getString(ctc
							.getColumnIndex("SLOCCODE")));
					Bitem.setMatnr(ctc.getString(ctc
							.getColumnIndex("MATNR")));
					Bitem.setMaktx(ctc.getString(ctc
							.getColumnIndex("MAKTX")));
					Bitem.setBatchFg(ctc.getString(ctc
							.getColumnIndex("BATCH_FG")));
					Bitem.setCharg(ctc.getString(ctc
							.getColumnIndex("CHARG")));
					Bitem.setFixId(ctc.getString(ctc
							.getColumnIndex("FIX_ID")));
					Bitem.setMenge(ctc.getString(ctc
							.getColumnIndex("MENGE")));
					Bitem.setMeins(ctc.getString(ctc
							.getColumnIndex("MEINS")));

					(Bitem).setErfmg((ctc.getDouble(ctc
							.getColumnIndex("ERFMG"))));

					Bitem.setErfme(ctc.getString(ctc
							.getColumnIndex("ERFME")));
					(Bitem).setXnull((ctc.getString((ctc
							.getColumnIndex("XNULL")))));
					(Bitem).setBstar((ctc.getString((ctc
							.getColumnIndex("BSTAR")))));
					(Bitem).setSobkz((ctc.getString((ctc
							.getColumnIndex("SOBKZ")))));
					(Bitem).setLifnr((ctc.getString((ctc
							.getColumnIndex("LIFNR")))));
					(Bitem).setRefIblnr((ctc.getString((ctc
							.getColumnIndex("REF_IBLNR")))));
					(Bitem).setRefZeili((ctc.getString((ctc
							.getColumnIndex("REF_ZEILI")))));
					(Bitem).setWstiEnterdate((ctc.getString((ctc
							.getColumnIndex("WSTI_ENTERDATE")))));
					(Bitem).setWstiEntertime((ctc.getString((ctc
							.getColumnIndex("WSTI_ENTERTIME")))));
					(Bitem).setDataAction((ctc.getString((ctc
							.getColumnIndex("DATA_ACTION")))));
					(Bitem).setDefault1((ctc.getString((ctc
							.getColumnIndex("DEFAULT_1")))));
					(Bitem).setDefault2((ctc.getString((ctc
							.getColumnIndex("DEFAULT_2")))));
					(Bitem).setDefault3((ctc.getString((ctc
							.getColumnIndex("DEFAULT_3")))));
					(Bitem).setManuallyAdded((ctc.getString((ctc
							.getColumnIndex("MANUALLY_ADDED")))));
					Bitem.setUpdatedflag(ctc.getString((ctc
							.getColumnIndex("UPDATED"))));
					sData.add(Bitem);
				}

			}
			ctc.close();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return sData;
	}

	/**
	 * Walks every row and keeps the last TOTALCOUNT read, so an empty table gives 0; a non-numeric
	 * value makes Integer.parseInt throw NumberFormatException.
	 */
	public final int getTotalCount() {

		int counter = 0;
		Cursor totalC = getContentResolver()
				.query(ProviderContract.Uris.totalCountUri, null,
						null, null, null);

		if ((totalC.getCount() > 0) && totalC.moveToFirst()) {
			do {
				counter = Integer.parseInt(totalC.getString(totalC
						.getColumnIndex("TOTALCOUNT")));
			} while (totalC.moveToNext());
		}

		totalC.close();

		return counter;
	}

	/**
	 * Both are null until the first refreshTimestamp call; each write path shown calls it before
	 * putting these values.
	 */
	public String enterTime, enterDate;

	/**
	 * enterDate takes the /Date(ms)/ form, so 1000 ms gives "/Date(1000)/". enterTime reads
	 * Calendar.HOUR_OF_DAY, the 24-hour field, with no zero padding: 14:05:09 gives "PT14H5M9S".
	 */
	public final void refreshTimestamp() {

		// The hour, minute and second fields follow the device's default time zone, while the
		// millisecond value below does not depend on any zone.
		Calendar currentLocalTime = Calendar.getInstance();
		long timestime = Calendar.getInstance().getTimeInMillis();
		enterDate = "/Date(" + timestime + ")/";
		enterTime = "PT" + currentLocalTime.get(Calendar.HOUR_OF_DAY) + "H" + currentLocalTime.get(Calendar.MINUTE) + "M" + currentLocalTime.get(Calendar.SECOND) + "S";

	}

}
