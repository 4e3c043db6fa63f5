package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.FixtureList;
import com.vallelia.pi2odata.entitytypes.ItemList;
import com.vallelia.pi2odata.entitytypes.ItemList_New;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import unnamed.BaseActivity;
import unnamed.MessageListener;
import unnamed.FixtureAdapter;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ProviderContract;

/**
 * Screen for counting items against fixtures in one count event. It builds the OData update
 * payload and shows the fixture list for the current user.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DetailEntry extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MessageListener
{
    public boolean addConfirmed;
    public final Handler uiHandler;
    public int itemCount;
    public boolean hasChanges;
    public boolean wifiEnabled;
    public ArrayList<FixtureList> fixList;
    public String countMode;
    public ArrayList<FixtureList> fixtures;
    public String eventNo;
    public String countType;
    public String deviceId;
    public TextView pievntnoText;
    public ImageView clearImage;
    public ItemList_New draftItem;
    public String fixIdText;
    public TextView scanStatusLabel;
    public String ctrlNo;
    public TextView siteText;
    public String countDate2;
    public int maxZeili;
    public TextView countLabel;
    public TextView dateText;
    public String pendingBarcode;
    public ImageView actionIcon;
    public ArrayList<FixtureList> fixtureList;
    public int selectedIndex;

    public ItemList_New currentItem;
    public String currentLbsCode;
    // Static, so one fixture id is shared by every instance of this screen. prepareNewItem stamps
    // it on each new draft item.
    public static String fixId="";


    // Builds the OData update payload for the counted items and the fixture count times.
    public final String buildSubmitPayload(ArrayList<ItemList> entries) {
        String rflag;
        String str;
        if (countMode.equalsIgnoreCase("R")) {
            rflag = "X";
        } else {
            rflag = "";
        }
        // countDate2 is read as dd-MM-yyyy: part 2 is the year, part 1 the month (Calendar months
        // start at 0, hence the minus one) and part 0 the day. Any other shape throws here.
        String[] dateParts = countDate2.split("\\-");
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set, so Zldat keeps the current time of day in
        // milliseconds.
        calendar.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));
        long zldatMillis = calendar.getTimeInMillis();
        str = "/Date(" + zldatMillis + ")/";
        String itemsJson = "";
        String firstEventNo = "";
        for (int index = 0; index < entries.size(); index++) {
            // Lines with no counted quantity are left out unless Xnull is "X", which marks a
            // deliberate zero count.
            if (!entries.get(index).getXnull().equalsIgnoreCase("X") && (entries.get(index).getErfmg() == null || entries.get(index).getErfmg().doubleValue() == 0.0)) {
            } else {
                // Fills in the screen's count type when the entry has none. This changes the
                // caller's ItemList objects.
                if (entries.get(index).getCountType() == null || entries.get(index).getCountType().equalsIgnoreCase("")) {
                    entries.get(index).setCountType(countType);
                }
                // The first included entry opens the array with no comma and gives its event
                // number to the header Pievntno.
                if(itemsJson.trim().length() == 0){
                    firstEventNo = entries.get(index).getEventNo();
                    String enterdate = entries.get(index).getWstiEnterdate();
                    // WstiEnterdate must hold the epoch milliseconds between parentheses, as in
                    // "/Date(1700000000000)/". Otherwise substring or parseLong throws.
                    enterdate = enterdate.substring(enterdate.indexOf("(")+1,enterdate.indexOf(")"));
                    long utcTs = Long.parseLong(enterdate);
                    Date data = new Date(utcTs);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // format the OData timestamp in Etc/UTC
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                    // The UTC result is not kept. Only the Asia/Kolkata string below goes into the
                    // payload.
                    dateFormat.format(data);
                    // format the same timestamp in Asia/Kolkata time
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                    String local_time = dateFormat.format(data);
                    String enterDateTime = local_time;
                    itemsJson = itemsJson +" {\"EventNo\": \""+entries.get(index).getEventNo()+"\",\"DataType\": \"\",\"Mandt\": \"\",\"Iblnr\": \""+entries.get(index).getIblnr()+"\",\"Gjahr\": \""+entries.get(index).getGjahr()+"\",\"Zeili\": \""+entries.get(index).getZeili()+"\",\"Srno\": \""+entries.get(index).getSrno()+"\",\"CountType\": \""+entries.get(index).getCountType()+"\",\"Sitecode\": \""+entries.get(index).getSitecode()+"\",\"Sloccode\": \""+entries.get(index).getSloccode()+"\",\"Matnr\": \""+entries.get(index).getMatnr()+"\",\"Maktx\": \" \",\"BatchFg\": \""+entries.get(index).getBatchFg()+"\",\"Charg\": \""+entries.get(index).getCharg()+"\",\"FixId\": \""+entries.get(index).getFixId()+"\",\"Menge\": \""+entries.get(index).getMenge()+"\",\"Meins\": \""+entries.get(index).getMeins()+"\",\"Erfmg\": \""+entries.get(index).getErfmg()+"\",\"Erfme\": \""+entries.get(index).getErfme()+"\",\"Xnull\": \""+entries.get(index).getXnull()+"\",\"Bstar\": \""+entries.get(index).getBstar()+"\",\"Sobkz\": \""+entries.get(index).getSobkz()+"\",\"Lifnr\": \""+entries.get(index).getLifnr()+"\",\"RefIblnr\": \""+entries.get(index).getRefIblnr()+"\",\"RefZeili\": \""+entries.get(index).getRefZeili()+"\",\"WstiEnterdate\": \""+enterDateTime+"\",\"WstiEntertime\": \""+entries.get(index).getWstiEntertime()+"\",\"DataAction\": \""+entries.get(index).getDataAction()+"\",\"Default1\": \""+entries.get(index).getDefault1()+"\",\"Default2\": \""+entries.get(index).getDefault2()+"\",\"Default3\": \""+entries.get(index).getDefault3()+"\"}";
                }else {
                    String enterdate = entries.get(index).getWstiEnterdate();
                    enterdate = enterdate.substring(enterdate.indexOf("(")+1,enterdate.indexOf(")"));
                    long utcTs = Long.parseLong(enterdate);
                    Date data = new Date(utcTs);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // format the OData timestamp in Etc/UTC
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                    dateFormat.format(data);
                    // format the same timestamp in Asia/Kolkata time
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                    String local_time = dateFormat.format(data);
                    String enterDateTime = local_time;
                    itemsJson = itemsJson +", {\"EventNo\": \""+entries.get(index).getEventNo()+"\",\"DataType\": \"\",\"Mandt\": \"\",\"Iblnr\": \""+entries.get(index).getIblnr()+"\",\"Gjahr\": \""+entries.get(index).getGjahr()+"\",\"Zeili\": \""+entries.get(index).getZeili()+"\",\"Srno\": \""+entries.get(index).getSrno()+"\",\"CountType\": \""+entries.get(index).getCountType()+"\",\"Sitecode\": \""+entries.get(index).getSitecode()+"\",\"Sloccode\": \""+entries.get(index).getSloccode()+"\",\"Matnr\": \""+entries.get(index).getMatnr()+"\",\"Maktx\": \" \",\"BatchFg\": \""+entries.get(index).getBatchFg()+"\",\"Charg\": \""+entries.get(index).getCharg()+"\",\"FixId\": \""+entries.get(index).getFixId()+"\",\"Menge\": \""+entries.get(index).getMenge()+"\",\"Meins\": \""+entries.get(index).getMeins()+"\",\"Erfmg\": \""+entries.get(index).getErfmg()+"\",\"Erfme\": \""+entries.get(index).getErfme()+"\",\"Xnull\": \""+entries.get(index).getXnull()+"\",\"Bstar\": \""+entries.get(index).getBstar()+"\",\"Sobkz\": \""+entries.get(index).getSobkz()+"\",\"Lifnr\": \""+entries.get(index).getLifnr()+"\",\"RefIblnr\": \""+entries.get(index).getRefIblnr()+"\",\"RefZeili\": \""+entries.get(index).getRefZeili()+"\",\"WstiEnterdate\": \""+enterDateTime+"\",\"WstiEntertime\": \""+entries.get(index).getWstiEntertime()+"\",\"DataAction\": \""+entries.get(index).getDataAction()+"\",\"Default1\": \""+entries.get(index).getDefault1()+"\",\"Default2\": \""+entries.get(index).getDefault2()+"\",\"Default3\": \""+entries.get(index).getDefault3()+"\"}";
                }
            }
        }



        String sortOrder = null;
        // Only fixture count-time rows marked as updated for this event and count type are sent.
        String whereClause = "PIEVNTNO=? AND COUNTTYPE=? AND UPDATEDFLAG='X' COLLATE NOCASE";
        String[] whereArgs = new String[]{String.valueOf(eventNo), String.valueOf(countType)};
        Cursor cursor = getContentResolver().query(ProviderContract.Uris.CTIME_URI,null,whereClause,whereArgs,sortOrder);
        ArrayList<CtimeList> ctimelist = new ArrayList<>();
        String FixId="";
        try {
            ctimelist = loadCtimeLists(cursor);
            for(int i=0; i<ctimelist.size(); i++){
                // A count with no end date yet sends JSON null for both end fields instead of a
                // quoted string.
                if(ctimelist.get(i).getCountendt() == null ){
                    if(FixId.trim().length() == 0){
                        FixId = FixId + "{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : null,\"Countentm\" : null,\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }else{
                        FixId = FixId + ",{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : null,\"Countentm\" :null,\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }
                }else{
                    if(FixId.trim().length() == 0){
                        FixId = FixId + "{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : \""+ctimelist.get(i).getCountendt()+"\",\"Countentm\" : \""+ctimelist.get(i).getCountentm()+"\",\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }else{
                        FixId = FixId + ",{\"Pievntno\" : \""+ctimelist.get(i).getPievntno()+"\",\"FixId\" : \""+ctimelist.get(i).getFixId()+"\",\"CountType\" : \""+ctimelist.get(i).getCountType()+"\",\"Countstdt\" : \""+ctimelist.get(i).getCountstdt()+"\",\"Countsttm\" : \""+ctimelist.get(i).getCountsttm()+"\",\"Countendt\" : \""+ctimelist.get(i).getCountendt()+"\",\"Countentm\" :\""+ctimelist.get(i).getCountentm()+"\",\"Default1\" : \"\",\"Default2\" : \"\",\"Default3\" : \"\"}";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        String json = "";
        // With no items and no count times, the result is an empty string. In that case itemCount
        // is not raised and no control number is loaded.
        if (itemsJson.trim().length() == 0) {
            if (FixId.trim().length() == 0) {
            } else {
                itemCount++;
                loadControlNumber();
                // With no items, the header uses the screen's eventNo, because firstEventNo is
                // still empty.
                json = "{\"d\": {\"Pievntno\": \"" + eventNo + "\",\"Rflag\": \"" + rflag + "\",\"Ctrlno\": \"" + ctrlNo + "\",\"TotalCount\": " + 0 + ",\"Validindi\": \"\",\"Top\": 0,\"Skip\": 0,\"Werks\": \"" + AppSettings.getWerks() + "\",\"Lgort\": \"" + AppSettings.getLgort() + "\",\"Sobkz\": \"\",\"Zldat\": \"" + str + "\",\"Source\": \"ODATA\",\"Action\": \"U\",\"Deviceid\": \"" + deviceId + "\",\"Import1\": \"\",\"Import2\": \"\",\"System\": \"" + AppState.system + "\",\"FPImportToItems\": [" + itemsJson + "],\"FPImportToEAN\": [],\"FPImportToUOM\": [],\"FPImportToReturn\": [],\"FPImportToCTIME\": [" + FixId + "]}}";
            }
        } else {
            // Each payload built raises itemCount by one and loads the control number used in
            // Ctrlno.
            itemCount++;
            loadControlNumber();
            json = "{\"d\": {\"Pievntno\": \"" + firstEventNo + "\",\"Rflag\": \"" + rflag + "\",\"Ctrlno\": \"" + ctrlNo + "\",\"TotalCount\": " + 0 + ",\"Validindi\": \"\",\"Top\": 0,\"Skip\": 0,\"Werks\": \"" + AppSettings.getWerks() + "\",\"Lgort\": \"" + AppSettings.getLgort() + "\",\"Sobkz\": \"\",\"Zldat\": \"" + str + "\",\"Source\": \"ODATA\",\"Action\": \"U\",\"Deviceid\": \"" + deviceId + "\",\"Import1\": \"\",\"Import2\": \"\",\"System\": \"" + AppState.system + "\",\"FPImportToItems\": [" + itemsJson + "],\"FPImportToEAN\": [],\"FPImportToUOM\": [],\"FPImportToReturn\": [],\"FPImportToCTIME\": [" + FixId + "]}}";
        }
        return json;
    }

    public final void loadFixtures() {
        siteText.setText(AppSettings.getWerks());
        scanStatusLabel.setText(pendingBarcode);
        dateText.setText(countDate2);
        String countType = "";
        fixtures.clear();
        // Fixtures flagged for recount take priority. The user's own fixtures are the fallback
        // only when none are flagged.
        String selection = "RECOUNTFG='X'";
        String sortOrder = null;
        ContentResolver resolver = getContentResolver();
        Uri uri = ProviderContract.Uris.FIXTURE_URI;
        Cursor cursor = resolver.query(uri, null, selection, null, sortOrder);
        ArrayList<FixtureList> list = loadFixtureLists(cursor);
        fixtures = list;
        if (list == null || list.size() <= 0) {
            String selection1 = "PIUSER=?  COLLATE NOCASE";
            String sortOrder1 = null;
            ArrayList<FixtureList> listOption2 = loadFixtureLists(getContentResolver().query(uri, null, selection1, new String[]{String.valueOf(AppState.piUser)}, sortOrder1));
            if (listOption2.size() > 0) {
                String pievntno1 = listOption2.get(0).getPievntno();
                countType = listOption2.get(0).getCountType();
                // Strips leading zeros but keeps a lone zero: "000120" becomes "120", "000"
                // becomes "0".
                pievntnoText.setText(pievntno1.replaceFirst("^0+(?!$)", ""));
                // eventNo is read back from the label, so it holds the stripped form.
                eventNo = pievntnoText.getText().toString();
                countLabel.setText(countType);
                this.countType = countLabel.getText().toString();
            }
        } else {
            String pievntno = fixtures.get(0).getPievntno().replaceFirst("^0+(?!$)", "");
            countType = fixtures.get(0).getCountType();
            pievntnoText.setText(pievntno);
            eventNo = pievntnoText.getText().toString();
            countLabel.setText(countType);
            this.countType = countLabel.getText().toString();
        }
        AppState.currentEventNo = eventNo;
        // countMode takes the local countType, which stays "" when neither query finds a fixture.
        // buildSubmitPayload then sends an empty Rflag.
        countMode = countType;
        ArrayList<FixtureList> arrayList = fixtures;
        if (arrayList == null || arrayList.size() <= 0) {
            String sql = "PIUSER=?  COLLATE NOCASE";
            fixList = loadFixtureLists(getContentResolver().query(uri, null, sql, new String[]{String.valueOf(AppState.piUser)}, null));
        } else {
            // fixList is added to here, not cleared first.
            fixList.addAll(fixtures);
        }
        // Fixture ids are compared as numbers, so "9" sorts before "10". A null id counts as equal
        // to anything. A non-numeric id throws NumberFormatException.
        Collections.sort(fixList, (fix1, fix2) -> {
            if (fix1.getFixId() == null || fix2.getFixId() == null) {
                return 0;
            }
            return Integer.compare(Integer.parseInt(fix1.getFixId()), Integer.parseInt(fix2.getFixId()));
        });
    }


    public byte[] sha256(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        // The text is hashed as UTF-8 bytes, giving a 32-byte digest.
        return messageDigest.digest(password.getBytes("UTF-8"));
    }

    public final void showFixtureDialog() {
        fixtureList.clear();
        ArrayList<FixtureList> listLocal = fixtures;
        // Uses the fixtures already loaded. The provider is queried directly only when that list
        // is empty.
        if (listLocal != null && listLocal.size() > 0) {
            fixtureList.addAll(fixtures);
        } else {

            Uri uriCustomQuery = Uri.parse("content://" + ProviderContract.PROVIDER_NAME_UNIFIED_HANA + "/customquery");
            // sqlEscapeString quotes the user value, because this raw query passes no selection
            // arguments.
            String sqlQuery = "select * from table_fixture where PIUSER=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppState.piUser)) + " COLLATE NOCASE";
            Cursor cursor = getContentResolver().query(uriCustomQuery, null, sqlQuery, null, null);
            fixtureList = loadFixtureLists(cursor);
            Collections.sort(fixtureList, (fix1, fix2) -> {
                if (fix1.getFixId() == null || fix2.getFixId() == null) {
                    return 0;
                }
                int id1 = Integer.parseInt(fix1.getFixId());
                int id2 = Integer.parseInt(fix2.getFixId());
                if (id1 > id2) {
                    return 1;
                } else if (id1 < id2) {
                    return -1;
                }
                return 0;
            });

        }


        FixtureAdapter adapter = new FixtureAdapter(this, R.layout.lbs_detail_lv, fixtureList);
        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView((View) lv).setCancelable(false).setTitle((CharSequence) "LBS Details").show();
        dialog.setOnKeyListener((d, keyCode, event) -> onDialogKey(dialog, d, keyCode, event));
    }

    public final void prepareNewItem(ItemList selectedItem, String scanned) {
        // Each call starts a fresh draft, so no fields carry over from the previous item.
        draftItem = null;
        draftItem = new ItemList_New();
        draftItem.setIblnr(selectedItem.getIblnr());
        draftItem.setEventNo(selectedItem.getEventNo());
        draftItem.setGjahr(selectedItem.getGjahr());
        draftItem.setZeili(selectedItem.getZeili());
        draftItem.setSitecode(selectedItem.getSitecode());
        draftItem.setSloccode(selectedItem.getSloccode());
        // The material number loses leading zeros, so "000000000012345" is stored as "12345".
        draftItem.setMatnr(selectedItem.getMatnr().replaceFirst("^0+(?!$)", ""));
        draftItem.setMaktx(selectedItem.getMaktx());
        draftItem.setMenge(selectedItem.getMenge());
        draftItem.setMeins(selectedItem.getMeins());
        draftItem.setErfmg(selectedItem.getErfmg());
        draftItem.setErfme(selectedItem.getErfme());
        draftItem.setXnull(selectedItem.getXnull());
        draftItem.setBstar(selectedItem.getBstar());
        draftItem.setSobkz(selectedItem.getSobkz());
        draftItem.setLifnr(selectedItem.getLifnr());
        draftItem.setRefIblnr(selectedItem.getRefIblnr());
        draftItem.setRefZeili(selectedItem.getRefZeili());
        draftItem.setWstiEnterdate(selectedItem.getWstiEnterdate());
        // The entry time is the current time as java.sql.Time prints it, in HH:mm:ss. It is not
        // copied from the selected item.
        draftItem.setWstiEntertime("" + new Time(System.currentTimeMillis()));
        draftItem.setDefault1(selectedItem.getDefault1());
        draftItem.setSrno(selectedItem.getSrno());

        draftItem.setManuallyAdded(selectedItem.getManuallyAdded());
        draftItem.setUpdatedflag(selectedItem.getUpdatedflag());
        draftItem.setDataAction(selectedItem.getDataAction());
        draftItem.setBatchFg(selectedItem.getBatchFg());
        draftItem.setCharg(selectedItem.getCharg());
        draftItem.setFixId(fixId);
        draftItem.setScanned(scanned);
        // countType must be non-null here, or trim throws.
        draftItem.setCountType(countType.trim());
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    public void deleteFixCount() {
        try {
            // Only count rows of type 'B' for the current fixId are removed.
            String whereClause = "FIX_ID=? AND COUNT_TYPE='B'";
            String[] whereArgs = new String[]{String.valueOf(fixId)};
            Cursor mCursor = getContentResolver().query(ProviderContract.Uris.COUNT_URI, null, whereClause, whereArgs, null);
            // Rows are deleted and the total rewritten only if at least one row matches. The total
            // is rewritten as countLbsRecords() minus one, whatever number of rows the delete
            // removed.
            if (mCursor.getCount() > 0) {
                getContentResolver().delete(ProviderContract.Uris.COUNT_URI, whereClause, whereArgs);
                insertTotalCount(countLbsRecords() - 1);
            }
            mCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drops leading zeros and space characters.
    public String stripLeadingZeros(String value) {
        int i = 0;
        String newStr = value;
        for (i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '0' && !Character.isSpaceChar(value.charAt(i))) {
                newStr = value.substring(i);
                break;
            }
        }
        return newStr;
    }


}
