package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.FetchPostImportSet;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToEAN;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToItems;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToReturn;
import com.vallelia.pi2odata.entitytypes.FetchPostImportToUOM;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.UomList;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.CodeUtils;
import unnamed.DataApi;
import unnamed.DbContract;
import unnamed.DetailListener;
import unnamed.ImportSync;
import com.google.gson.Gson;
import unnamed.ResponseCallback;
import unnamed.ResponseHeaders;
import unnamed.SessionData;

public class Home extends Activity implements View.OnClickListener, DetailListener {

    public ProgressDialog progressDialog;
    public TextView infoTextView;
    public TextView dateLabel;
    public TextView countTextView;
    public TextView footerTextView;
    public Button dateButton;
    public Button settingsButton;
    public ImageView logoImage;
    public ImageView bottomImageView;
    public String siteCode;
    public String slocCode2;
    public Cipher cbcEncryptCipher;
    public Cipher cbcDecryptCipher;
    public Cipher ecbCipher;
    public final int batchSize;
    public final int codeOne;
    public final List<BasicSettings.BasicSetting> basicSettings;
    public final List<UomList> uomList;
    public final String appKey;
    public String deviceId;
    public String enterDate;
    public String enterTime;
    public final Handler handler;
    public ArrayList<ItemList> itemBuffer;
    public ArrayList<String> errorMessages;
    public boolean dataReady;
    public String siteChanged;
    public int errorCount;

    public final void showAlert(String allItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle("Alert!");
        builder.setMessage(allItem);
        builder.setNeutralButton("OK", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    // Posts the updated items (or, when there are none, the updated counts) to the server
    // and writes the returned rows back into the local tables.
    public void uploadUpdatedItems(final ProgressDialog dialog) {

        Uri u = Uri.parse("content://" + DbContract.authority + "/customquery");
        String q = "select * from table_item_new where SITECODE='" + CodeUtils.siteCode + "' AND SLOCCODE='" + CodeUtils.slocCode + "' AND UPDATED='X' COLLATE NOCASE limit 10000";
        String[] qryString = {q};
        Cursor cursor = getContentResolver().query(u, null, qryString[0], null, null);
        final ArrayList<ItemList> batchItems = new ArrayList<>();


        itemBuffer = cursorToItemList(cursor);
        int count = itemBuffer.size();


        // send the item lists in batches of 1000
        for (int i = 0; i < itemBuffer.size(); i += 1000) {

            batchItems.clear();

            if (itemBuffer.size() < i + 1000) {
                for (int j = i; j < itemBuffer.size(); j++) {
                    batchItems.add(itemBuffer.get(j));
                }
            } else {
                for (int j = i; j < i + 1000; j++) {
                    batchItems.add(itemBuffer.get(j));
                }

            }

            ImportSync.hasError = false;

            String json_string = buildSyncPayload(batchItems);
            SessionData.payloadEmpty = false;
            //api call
            if (!json_string.equalsIgnoreCase("")) {


                DataApi.Companion.getInstance().post(SessionData.postUrl, json_string, "application/json", new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, String rawJson, final ApiResponse<String> response, ResponseHeaders headers) {

                        if (response.isSuccessful()) {
                            dialog.dismiss();
                            SessionData.lastResponse = response.getBody();

                            if (SessionData.lastResponse != null) {
                                Gson mapper = new Gson();
                                FetchPostImportSet importSet = mapper.fromJson(SessionData.lastResponse, FetchPostImportSet.class);
                                FetchPostImportSet.Data.D data = importSet.getData().getD();


                                List<FetchPostImportToReturn> fetchPostImportToReturns = data.getFPImportToReturn().getResults();


                                StringBuilder errors = new StringBuilder();


                                clearUpdatedItems();


                                String eventNo = data.getPievntno();

                                if (data.getFPImportToEAN() != null) {
                                    List<FetchPostImportToEAN> fPImportToEANs = data.getFPImportToEAN().getResults();
                                    for (int i = 0; i < fPImportToEANs.size(); i++) {
                                        ContentValues eanValues = new ContentValues();
                                        eanValues.put("MATNR", fPImportToEANs.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                        eanValues.put("MEINH", fPImportToEANs.get(i).getMeinh());
                                        eanValues.put("EAN11", fPImportToEANs.get(i).getEan11());
                                        getContentResolver().insert(DbContract.Uris.eanUri, eanValues);
                                    }
                                }

                                if (data.getFPImportToUOM() != null) {
                                    List<FetchPostImportToUOM> fetchPostImportToUOMS = data.getFPImportToUOM().getResults();
                                    for (int i = 0; i < fetchPostImportToUOMS.size(); i++) {
                                        ContentValues uomValues = new ContentValues();
                                        uomValues.put("MATNR", fetchPostImportToUOMS.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                        uomValues.put("MEINH", fetchPostImportToUOMS.get(i).getMeinh());
                                        uomValues.put("MSEHL", fetchPostImportToUOMS.get(i).getMsehl());
                                        uomValues.put("UMREZ", fetchPostImportToUOMS.get(i).getUmrez());
                                        uomValues.put("UMREN", fetchPostImportToUOMS.get(i).getUmren());
                                        uomValues.put("BUOM", fetchPostImportToUOMS.get(i).getBuom());
                                        uomValues.put("MSEH3", fetchPostImportToUOMS.get(i).getMseh3());
                                        uomValues.put("ISOCODE", fetchPostImportToUOMS.get(i).getIsocode());
                                        getContentResolver().insert(DbContract.Uris.uomUri, uomValues);
                                    }
                                }


                                if (data.getFPImportToItems() != null) {

                                    List<FetchPostImportToItems> fetchPostImportToItems = data.getFPImportToItems().getResults();


                                    for (int i = 0; i < fetchPostImportToItems.size(); i++) {

                                        String qry = "SITECODE=? AND SLOCCODE=? AND IBLNR=? AND ZEILI=? AND MANUALLY_ADDED='X'  COLLATE NOCASE";
                                        qryString[0] = qry;
                                        String[] deleteArgs = {String.valueOf(CodeUtils.siteCode), String.valueOf(CodeUtils.slocCode), String.valueOf(fetchPostImportToItems.get(i).getRefIblnr()), String.valueOf(fetchPostImportToItems.get(i).getRefZeili())};
                                        getContentResolver().delete(DbContract.Uris.itemsUri, qryString[0], deleteArgs);
                                        String action = fetchPostImportToItems.get(i).getDataAction();
                                        if ((action.equalsIgnoreCase("EDT"))) {

                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("EVENTNO", eventNo);
                                            contentValues.put("IBLNR", fetchPostImportToItems.get(i).getIblnr());
                                            contentValues.put("GJAHR", fetchPostImportToItems.get(i).getGjahr());
                                            contentValues.put("ZEILI", fetchPostImportToItems.get(i).getZeili());
                                            contentValues.put("SRNO", fetchPostImportToItems.get(i).getSrno());
                                            contentValues.put("COUNT_TYPE", fetchPostImportToItems.get(i).getCountType());
                                            contentValues.put("SITECODE", fetchPostImportToItems.get(i).getSitecode());
                                            contentValues.put("SLOCCODE", fetchPostImportToItems.get(i).getSloccode());
                                            contentValues.put("MATNR", fetchPostImportToItems.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                            contentValues.put("MAKTX", fetchPostImportToItems.get(i).getMaktx());
                                            if (fetchPostImportToItems.get(i).getBatchFg() == null)
                                                contentValues.put("BATCH_FG", "");
                                            else
                                                contentValues.put("BATCH_FG", fetchPostImportToItems.get(i).getBatchFg());
                                            if (fetchPostImportToItems.get(i).getCharg() == null)
                                                contentValues.put("CHARG", "");
                                            else
                                                contentValues.put("CHARG", fetchPostImportToItems.get(i).getCharg());
                                            contentValues.put("FIX_ID", fetchPostImportToItems.get(i).getFixId().replaceFirst("^0+(?!$)", ""));
                                            contentValues.put("MENGE", fetchPostImportToItems.get(i).getMenge());
                                            contentValues.put("MEINS", fetchPostImportToItems.get(i).getMeins());
                                            contentValues.put("ERFMG", fetchPostImportToItems.get(i).getErfmg());
                                            contentValues.put("ERFME", fetchPostImportToItems.get(i).getErfme());
                                            if (fetchPostImportToItems.get(i).getXnull() == null)
                                                contentValues.put("XNULL", "");
                                            else
                                                contentValues.put("XNULL", fetchPostImportToItems.get(i).getXnull());
                                            contentValues.put("BSTAR", fetchPostImportToItems.get(i).getBstar());
                                            if (fetchPostImportToItems.get(i).getSobkz() == null)
                                                contentValues.put("SOBKZ", "");
                                            else
                                                contentValues.put("SOBKZ", fetchPostImportToItems.get(i).getSobkz());
                                            if (fetchPostImportToItems.get(i).getLifnr() == null)
                                                contentValues.put("LIFNR", "");
                                            else
                                                contentValues.put("LIFNR", fetchPostImportToItems.get(i).getLifnr());
                                            contentValues.put("REF_IBLNR", fetchPostImportToItems.get(i).getRefIblnr());
                                            contentValues.put("REF_ZEILI", fetchPostImportToItems.get(i).getRefZeili());
                                            Home.runPostSync(Home.this);
                                            contentValues.put("WSTI_ENTERDATE", "" + enterDate);
                                            contentValues.put("WSTI_ENTERTIME", "" + enterTime);
                                            contentValues.put("DATA_ACTION", fetchPostImportToItems.get(i).getDataAction());
                                            contentValues.put("DEFAULT_1", fetchPostImportToItems.get(i).getDefault1());
                                            contentValues.put("DEFAULT_2", fetchPostImportToItems.get(i).getDefault2());
                                            contentValues.put("DEFAULT_3", fetchPostImportToItems.get(i).getDefault3());
                                            contentValues.put("MANUALLY_ADDED", "");

                                            qry = "IBLNR=? AND ZEILI=?";
                                            qryString[0] = qry;
                                            String[] checkArgs = {String.valueOf(fetchPostImportToItems.get(i).getRefIblnr()), String.valueOf(fetchPostImportToItems.get(i).getRefZeili())};

                                            getContentResolver().insert(DbContract.Uris.itemsUri, contentValues);
                                            // store the server row in the check table when no matching row is there yet
                                            Cursor cursorCheckItem = getContentResolver().query(DbContract.Uris.itemsCheckUri, null, qryString[0], checkArgs, null);
                                            if (cursorCheckItem.getCount() == 0) {
                                                ContentValues contentValues1 = new ContentValues();
                                                contentValues1.put("EVENTNO", eventNo);
                                                contentValues1.put("IBLNR", fetchPostImportToItems.get(i).getIblnr());
                                                contentValues1.put("GJAHR", fetchPostImportToItems.get(i).getGjahr());
                                                contentValues1.put("ZEILI", fetchPostImportToItems.get(i).getZeili());
                                                contentValues1.put("SRNO", fetchPostImportToItems.get(i).getSrno());
                                                contentValues1.put("COUNT_TYPE", fetchPostImportToItems.get(i).getCountType());
                                                contentValues1.put("SITECODE", fetchPostImportToItems.get(i).getSitecode());
                                                contentValues1.put("SLOCCODE", fetchPostImportToItems.get(i).getSloccode());
                                                contentValues1.put("MATNR", fetchPostImportToItems.get(i).getMatnr().replaceFirst("^0+(?!$)", ""));
                                                contentValues1.put("MAKTX", fetchPostImportToItems.get(i).getMaktx());
                                                if (fetchPostImportToItems.get(i).getBatchFg() == null)
                                                    contentValues1.put("BATCH_FG", "");
                                                else
                                                    contentValues1.put("BATCH_FG", fetchPostImportToItems.get(i).getBatchFg());
                                                if (fetchPostImportToItems.get(i).getCharg() == null)
                                                    contentValues1.put("CHARG", "");
                                                else
                                                    contentValues1.put("CHARG", fetchPostImportToItems.get(i).getCharg());
                                                contentValues1.put("FIX_ID", fetchPostImportToItems.get(i).getFixId().replaceFirst("^0+(?!$)", ""));
                                                contentValues1.put("MENGE", fetchPostImportToItems.get(i).getMenge());
                                                contentValues1.put("MEINS", fetchPostImportToItems.get(i).getMeins());
                                                contentValues1.put("ERFMG", fetchPostImportToItems.get(i).getErfmg());
                                                contentValues1.put("ERFME", fetchPostImportToItems.get(i).getErfme());
                                                if (fetchPostImportToItems.get(i).getXnull() == null)
                                                    contentValues1.put("XNULL", "");
                                                else
                                                    contentValues1.put("XNULL", fetchPostImportToItems.get(i).getXnull());
                                                contentValues1.put("BSTAR", fetchPostImportToItems.get(i).getBstar());
                                                if (fetchPostImportToItems.get(i).getSobkz() == null)
                                                    contentValues1.put("SOBKZ", "");
                                                else
                                                    contentValues1.put("SOBKZ", fetchPostImportToItems.get(i).getSobkz());
                                                if (fetchPostImportToItems.get(i).getLifnr() == null)
                                                    contentValues1.put("LIFNR", "");
                                                else
                                                    contentValues1.put("LIFNR", fetchPostImportToItems.get(i).getLifnr());
                                                contentValues1.put("REF_IBLNR", fetchPostImportToItems.get(i).getRefIblnr());
                                                contentValues1.put("REF_ZEILI", fetchPostImportToItems.get(i).getRefZeili());
                                                contentValues1.put("MANUALLY_ADDED", "");
                                                contentValues1.put("DATA_ACTION", fetchPostImportToItems.get(i).getDataAction());
                                                contentValues1.put("DEFAULT_1", fetchPostImportToItems.get(i).getDefault1());
                                                contentValues1.put("DEFAULT_2", fetchPostImportToItems.get(i).getDefault2());
                                                contentValues1.put("DEFAULT_3", fetchPostImportToItems.get(i).getDefault3());
                                                getContentResolver().insert(DbContract.Uris.itemsCheckUri, contentValues1);
                                            }
                                        }
                                    }
                                }


                                for (int i = 0; i < fetchPostImportToReturns.size(); i++) {
                                    errors.append(i + 1).append(")").append(fetchPostImportToReturns.get(i).getErrmsg()).append("\n");
                                    errorMessages.add(fetchPostImportToReturns.get(i).getErrmsg());
                                    if (fetchPostImportToReturns.get(i).getType().equalsIgnoreCase("e")) {

                                        dataReady = false;
                                        if (fetchPostImportToReturns.get(i).getIblnr() == null)
                                            markItemsUpdated();
                                        else if (fetchPostImportToReturns.get(i).getIblnr() != null && !fetchPostImportToReturns.get(i).getIblnr().equalsIgnoreCase("")) {
                                            markCountUpdated(fetchPostImportToReturns.get(i).getIblnr(), fetchPostImportToReturns.get(i).getLinno().replaceFirst("^0+(?!$)", ""));
                                        }

                                    }

                                }

                            }

                            if (dataReady) {

                                try {

                                    if (SessionData.isOnline(Home.this)) {
                                        Home.callUnregisterUser(Home.this,  SessionData.getProgressDialog(Home.this));
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 1000;
                                        getMessageHandler(Home.this).sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } else {

                                StringBuilder allErrors = new StringBuilder();

                                for (int i = 0; i < errorMessages.size(); i++) {
                                    allErrors.append(errorMessages.get(i)).append("\n");
                                }

                                if (errorMessages.size() != 0) {
                                    Home.showErrorMessage(Home.this, allErrors.toString());
                                } else {
                                    Home.showErrorMessage(Home.this, "Error occurred while posting");
                                }

                            }


                        }

                    }

                    @Override
                    public void onFailure(ApiError apiError) {
                        dialog.dismiss();
                    }
                });
            } else {
                SessionData.payloadEmpty = true;
                ImportSync.hasError = false;
            }

        }
        if(count==0){
            q="PIEVNTNO='"+SessionData.eventNo+"' AND COUNTTYPE='"+SessionData.countType+"'";
            qryString[0]=q;

            // stays true unless a count line is flagged as updated
            boolean illegalPostData=true;

            Cursor cursor1=getContentResolver().query(DbContract.Uris.ctimeUri,null,qryString[0],null,null);

            try {
                ArrayList<CtimeList> ctimeLists=cursorToCtimeList(cursor1);
                if(ctimeLists.size()>0){
                    for(CtimeList ctimeList:ctimeLists) {
                        if(ctimeList.getUPDATEDFLAG() != null) {
                            if (ctimeList.getUPDATEDFLAG().equalsIgnoreCase("X")) {
                                illegalPostData = false;
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex){
                illegalPostData=true;
                ex.printStackTrace();
            }

            if(illegalPostData){
                Message msg=new Message();
                msg.what=900;
                handler.sendMessage(msg);
            }else{
                ImportSync.hasError = false;

                try {
                    String json_string= buildSyncPayload(batchItems);
                    SessionData.payloadEmpty=false;
                    //api call
                    if(!json_string.equalsIgnoreCase("")){

                        DataApi.Companion.getInstance().post(SessionData.postUrl, json_string, "application/json", new ResponseCallback<String>() {
                            @Override
                            public void onSuccess(int statusCode, String rawJson, final ApiResponse<String> response, ResponseHeaders headers) {

                                if (response.isSuccessful()) {

                                    dialog.dismiss();
                                    SessionData.lastResponse = response.getBody();

                                    if (SessionData.lastResponse != null) {

                                        Gson mapper = new Gson();
                                        FetchPostImportSet importSet = mapper.fromJson(SessionData.lastResponse, FetchPostImportSet.class);
                                        FetchPostImportSet.Data.D data = importSet.getData().getD();


                                        List<FetchPostImportToReturn> fetchPostImportToReturns = data.getFPImportToReturn().getResults();


                                        StringBuilder errors = new StringBuilder();


                                        clearUpdatedFlags();


                                        for (int i = 0; i < fetchPostImportToReturns.size(); i++) {
                                            errors.append(" ").append(fetchPostImportToReturns.get(i).getErrmsg()).append("\n");
                                            errorMessages.add(fetchPostImportToReturns.get(i).getErrmsg());
                                            if (fetchPostImportToReturns.get(i).getType().equalsIgnoreCase("e")) {
                                                clearUpdatedFlags2();
                                            }

                                        }

                                    }

                                    if (dataReady) {

                                        try {

                                            if (SessionData.isOnline(Home.this)) {
                                                Home.callUnregisterUser(Home.this, SessionData.getProgressDialog(Home.this));
                                            } else {
                                                Message msg = new Message();
                                                msg.what = 1000;
                                                getMessageHandler(Home.this).sendMessage(msg);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    } else {

                                        StringBuilder allErrors = new StringBuilder();

                                        for (int i = 0; i < errorMessages.size(); i++) {
                                            allErrors.append(errorMessages.get(i)).append("\n");
                                        }

                                        if (errorMessages.size() != 0) {
                                            Home.showErrorMessage(Home.this, allErrors.toString());
                                        } else {
                                            Home.showErrorMessage(Home.this, "Error occurred while posting");
                                        }
                                    }
                                }

                            }

                            @Override
                            public void onFailure(ApiError apiError) {
                                dialog.dismiss();

                            }
                        });
                    } else {
                        SessionData.payloadEmpty = true;
                        ImportSync.hasError = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        if (ImportSync.hasError) {
            Message msg = new Message();
            msg.what = 1001;
            handler.sendMessage(msg);
        }
    }


    // Stores the site and storage location codes encrypted in the shared preferences.
    public void saveSiteSettings(String siteCode, String slocCode) {
        try {
            this.cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            this.initCiphers("ENCRYPTION_KEY_PLACEHOLDER");
            String siteCode1 = android.util.Base64.encodeToString(Home.runCipher(this.cbcEncryptCipher, siteCode.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            String slocCode1 = android.util.Base64.encodeToString(Home.runCipher(this.cbcEncryptCipher, slocCode.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            SharedPreferences.Editor editor = getSharedPreferences("MyPIPref", MODE_PRIVATE).edit();
            editor.putString("SiteCode", siteCode1);
            editor.putString("SlocCode", slocCode1);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
