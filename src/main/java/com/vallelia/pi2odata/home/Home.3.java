package com.vallelia.pi2odata.home;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import com.vallelia.pi2odata.entitytypes.CtimeList;
import com.vallelia.pi2odata.entitytypes.ItemList;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import unnamed.MessageListener;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.ProviderContract;

public class Home extends Activity implements
        View.OnClickListener, MessageListener {

    // Ciphers used to encrypt values kept in the preferences
    public Cipher cbcEncryptCipher, cbcDecryptCipher, ecbCipher;
    public String deviceId, slocCode2, previousSiteCode, controlNumber;
    public ImageView logoImage, bottomImageView;
    /**
     * Must be non-null before clearUpdatedItems or markItemsUpdated runs; otherwise the loop
     * throws at once and only a stack trace is printed.
     */
    public ArrayList<ItemList> itemBuffer;

    public final String appKey;
    public int errorCount;

    public Button dateButton;

    /**
     * Receives what 900 from buildSyncPayload when there is nothing to send.
     */
    public final Handler handler;

    /**
     * Blanks UPDATEDFLAG on every count-time row of the current event and count type. Failures are
     * printed, not thrown, so the caller cannot tell whether anything changed.
     */
    public void clearUpdatedFlags() {
        try {
            String where = "PIEVNTNO='" + AppState.pievntNo + "' AND COUNTTYPE='" + AppState.countType + "'";
            ContentValues cv = new ContentValues();
            cv.put("UPDATEDFLAG", "");
            getContentResolver().update(ProviderContract.Uris.ctimeUri, cv, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates fresh instances of all three ciphers on every call and prepares them before
     * encrypting. A null uName throws inside the try, and nothing is stored.
     */
    public void saveExistingUser(String uName) {
        try {
            cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // saveLbsValue passes the same argument, so both preference values are written through
            // identically prepared ciphers.
            initCiphers("1234");

            // Encrypt the text
            String textEncrypt = Base64.encodeToString(
                    runCipher(cbcEncryptCipher, uName.getBytes("UTF-8")),
                    Base64.NO_WRAP
            );
            // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk in the background and reports
            // no failure; the value is readable from this preferences object at once.
            SharedPreferences mpref = getSharedPreferences("MyPIPref", 0);
            SharedPreferences.Editor editor = mpref.edit();
            editor.putString("ExistingUser", textEncrypt);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears UPDATED for each row behind itemBuffer. An exception stops the loop and is only
     * printed; rows already updated stay cleared.
     */
    public void clearUpdatedItems() {
        try {
            for (int a = 0; a < itemBuffer.size(); a++) {
                // A null or empty Lifnr takes the else branch. The null test comes first, so the
                // comparison never throws.
                if (itemBuffer.get(a).getLifnr() != null && !itemBuffer.get(a).getLifnr().equalsIgnoreCase("")) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "' AND LIFNR='" + itemBuffer.get(a).getLifnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemUri, updateValues, where, null);
                } else {

                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "");
                    // Without a Lifnr the filter is wider. It clears every row with this FIX_ID
                    // and MATNR at the site and storage location, whatever LIFNR those rows hold.
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemUri, updateValues, where, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value under "LBS" the same way saveExistingUser stores the user: CBC-encrypted
     * UTF-8 bytes, Base64 without line breaks.
     */
    public void saveLbsValue(String enabled) {
        try {
            cbcEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cbcDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            initCiphers("1234");

            // Encrypt the text
            String textEncrypt = Base64.encodeToString(runCipher(cbcEncryptCipher, enabled.getBytes("UTF-8")), Base64.NO_WRAP);

            SharedPreferences mpref = getSharedPreferences("MyPIPref", 0);
            SharedPreferences.Editor editor = mpref.edit();
            editor.putString("LBS", textEncrypt);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets UPDATED to "X" for the same rows that clearUpdatedItems clears. Both methods must build
     * the same filters so that they address the same rows.
     */
    public void markItemsUpdated() {
        try {
            for (int a = 0; a < itemBuffer.size(); a++) {
                if (itemBuffer.get(a).getLifnr() != null && !itemBuffer.get(a).getLifnr().equalsIgnoreCase("")) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "X");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "' AND LIFNR='" + itemBuffer.get(a).getLifnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemUri, updateValues, where, null);
                } else {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("UPDATED", "X");
                    String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND FIX_ID='" + itemBuffer.get(a).getFixId() + "' AND MATNR='" + itemBuffer.get(a).getMatnr() + "'";
                    getContentResolver().update(ProviderContract.Uris.itemUri, updateValues, where, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the OData JSON payload of counted items and count times; when there is
    // nothing to send, signals message 900 and returns an empty string.
    public final String buildSyncPayload(ArrayList<ItemList> selectedBuffer) {
        String urlString = "", itemString = "", ctimeString = "";
        String poster = "";

        String dateTime = "/Date(";
        // Rflag is "X" when at least one recount row is flagged, otherwise empty.
        Cursor recountFlags = getContentResolver().query(ProviderContract.Uris.recountUri, null, "RECOUNTFG='X'", null, null);
        if (recountFlags.getCount() > 0) {
            poster = "X";
        } else {
            poster = "";
        }
        // The button text is read as day-month-year split on hyphens, and Calendar months start at
        // 0. So "d-m-y" becomes set(y, m - 1, d). Fewer than three parts or a non-numeric part
        // throws here, and nothing in this method catches it.
        String[] string1 = dateButton.getText().toString().split("\\-");
        // Calendar.getInstance() starts from the current moment in the default time zone, and
        // set(y, m, d) changes only the date. The millis sent therefore still carry the present
        // time of day, not midnight of the chosen date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(string1[2]), Integer.parseInt(string1[1]) - 1, Integer.parseInt(string1[0]));
        // This yields the OData JSON date form "/Date(<millis>)/". Zldat receives it as a quoted
        // string.
        dateTime += calendar.getTimeInMillis();
        dateTime += ")/";
        for (int a = 0; a < selectedBuffer.size(); a++) {
            // An item is sent only when Xnull is "X" or Erfmg holds a non-zero value. A zero or
            // null quantity without that mark is left out. getXnull() must not be null.
            if (selectedBuffer.get(a).getXnull().equalsIgnoreCase("X") || (selectedBuffer.get(a).getErfmg() != null && selectedBuffer.get(a).getErfmg() != 0)) {
                // Only the first included item meets an empty string, so it alone is written
                // without the leading comma. Every later item is prefixed with ", " to keep the
                // array valid.
                if (itemString.toString().trim().length() == 0) {
                    itemString += " {";
                    itemString += "\"EventNo\": \"" + selectedBuffer.get(a).getEventNo() + "\",";
                    itemString += "\"DataType\": \"\",";
                    itemString += "\"Mandt\": \"" + selectedBuffer.get(a).getManuallyAdded() + "\",";
                    itemString += "\"Iblnr\": \"" + selectedBuffer.get(a).getIblnr() + "\",";
                    itemString += "\"Gjahr\": \"" + selectedBuffer.get(a).getGjahr() + "\",";
                    itemString += "\"Zeili\": \"" + selectedBuffer.get(a).getZeili() + "\",";
                    itemString += "\"Srno\": \"" + selectedBuffer.get(a).getSrno() + "\",";
                    itemString += "\"CountType\": \"" + selectedBuffer.get(a).getCountType() + "\",";
                    itemString += "\"Sitecode\": \"" + selectedBuffer.get(a).getSitecode() + "\",";
                    itemString += "\"Sloccode\": \"" + selectedBuffer.get(a).getSloccode() + "\",";
                    itemString += "\"Matnr\": \"" + selectedBuffer.get(a).getMatnr() + "\",";
                    // Double quotes in Maktx are escaped so the text stays inside its JSON string.
                    // No other field is escaped, and getMaktx() must not return null.
                    itemString += "\"Maktx\": \"" + selectedBuffer.get(a).getMaktx().replace("\"", "\\\"") + "\",";
                    itemString += "\"BatchFg\": \"" + selectedBuffer.get(a).getBatchFg() + "\",";
                    itemString += "\"Charg\": \"" + selectedBuffer.get(a).getCharg() + "\",";
                    itemString += "\"FixId\": \"" + selectedBuffer.get(a).getFixId() + "\",";
                    itemString += "\"Menge\": \"" + selectedBuffer.get(a).getMenge() + "\",";
                    itemString += "\"Meins\": \"" + selectedBuffer.get(a).getMeins() + "\",";
                    itemString += "\"Erfmg\": \"" + selectedBuffer.get(a).getErfmg() + "\",";
                    itemString += "\"Erfme\": \"" + selectedBuffer.get(a).getErfme() + "\",";
                    itemString += "\"Xnull\": \"" + selectedBuffer.get(a).getXnull() + "\",";
                    itemString += "\"Bstar\": \"" + selectedBuffer.get(a).getBstar() + "\",";
                    itemString += "\"Sobkz\": \"" + selectedBuffer.get(a).getSobkz() + "\",";
                    // A null value is concatenated as the text "null", so a missing Lifnr is sent
                    // as the string "null".
                    itemString += "\"Lifnr\": \"" + selectedBuffer.get(a).getLifnr() + "\",";
                    itemString += "\"RefIblnr\": \"" + selectedBuffer.get(a).getRefIblnr() + "\",";
                    itemString += "\"RefZeili\": \"" + selectedBuffer.get(a).getRefZeili() + "\",";
                    itemString += "\"WstiEnterdate\": \"" + selectedBuffer.get(a).getWstiEnterdate() + "\",";
                    itemString += "\"WstiEntertime\": \"" + selectedBuffer.get(a).getWstiEntertime() + "\",";
                    itemString += "\"DataAction\": \"" + selectedBuffer.get(a).getDataAction() + "\",";
                    itemString += "\"Default1\": \"" + selectedBuffer.get(a).getDefault1() + "\",";
                    itemString += "\"Default2\": \"" + selectedBuffer.get(a).getDefault2() + "\",";
                    itemString += "\"Default3\": \"" + selectedBuffer.get(a).getDefault3() + "\"}";

                } else {
                    // These fields must stay identical to the first-item block above; only the
                    // separator differs.
                    itemString += ", {";
                    itemString += "\"EventNo\": \"" + selectedBuffer.get(a).getEventNo() + "\",";
                    itemString += "\"DataType\": \"\",";
                    itemString += "\"Mandt\": \"" + selectedBuffer.get(a).getManuallyAdded() + "\",";
                    itemString += "\"Iblnr\": \"" + selectedBuffer.get(a).getIblnr() + "\",";
                    itemString += "\"Gjahr\": \"" + selectedBuffer.get(a).getGjahr() + "\",";
                    itemString += "\"Zeili\": \"" + selectedBuffer.get(a).getZeili() + "\",";
                    itemString += "\"Srno\": \"" + selectedBuffer.get(a).getSrno() + "\",";
                    itemString += "\"CountType\": \"" + selectedBuffer.get(a).getCountType() + "\",";
                    itemString += "\"Sitecode\": \"" + selectedBuffer.get(a).getSitecode() + "\",";
                    itemString += "\"Sloccode\": \"" + selectedBuffer.get(a).getSloccode() + "\",";
                    itemString += "\"Matnr\": \"" + selectedBuffer.get(a).getMatnr() + "\",";
                    itemString += "\"Maktx\": \"" + selectedBuffer.get(a).getMaktx().replace("\"", "\\\"") + "\",";
                    itemString += "\"BatchFg\": \"" + selectedBuffer.get(a).getBatchFg() + "\",";
                    itemString += "\"Charg\": \"" + selectedBuffer.get(a).getCharg() + "\",";
                    itemString += "\"FixId\": \"" + selectedBuffer.get(a).getFixId() + "\",";
                    itemString += "\"Menge\": \"" + selectedBuffer.get(a).getMenge() + "\",";
                    itemString += "\"Meins\": \"" + selectedBuffer.get(a).getMeins() + "\",";
                    itemString += "\"Erfmg\": \"" + selectedBuffer.get(a).getErfmg() + "\",";
                    itemString += "\"Erfme\": \"" + selectedBuffer.get(a).getErfme() + "\",";
                    itemString += "\"Xnull\": \"" + selectedBuffer.get(a).getXnull() + "\",";
                    itemString += "\"Bstar\": \"" + selectedBuffer.get(a).getBstar() + "\",";
                    itemString += "\"Sobkz\": \"" + selectedBuffer.get(a).getSobkz() + "\",";
                    itemString += "\"Lifnr\": \"" + selectedBuffer.get(a).getLifnr() + "\",";
                    itemString += "\"RefIblnr\": \"" + selectedBuffer.get(a).getRefIblnr() + "\",";
                    itemString += "\"RefZeili\": \"" + selectedBuffer.get(a).getRefZeili() + "\",";
                    itemString += "\"WstiEnterdate\": \"" + selectedBuffer.get(a).getWstiEnterdate() + "\",";
                    itemString += "\"WstiEntertime\": \"" + selectedBuffer.get(a).getWstiEntertime() + "\",";
                    itemString += "\"DataAction\": \"" + selectedBuffer.get(a).getDataAction() + "\",";
                    itemString += "\"Default1\": \"" + selectedBuffer.get(a).getDefault1() + "\",";
                    itemString += "\"Default2\": \"" + selectedBuffer.get(a).getDefault2() + "\",";
                    itemString += "\"Default3\": \"" + selectedBuffer.get(a).getDefault3() + "\"}";
                }
            }
        }

        // This is the same filter used by clearUpdatedFlags, so the count-time rows sent here are
        // the rows that method resets.
        String whereCount = "PIEVNTNO='" + AppState.pievntNo + "' AND COUNTTYPE='" + AppState.countType + "'";

        Cursor ctimeCursor = getContentResolver().query(ProviderContract.Uris.ctimeUri, null, whereCount, null, null);
        try {
            // If reading the count times fails, the error is printed and whatever ctimeString
            // already holds is sent. The payload may then carry fewer count times than the table.
            ArrayList<CtimeList> ctimeBuffer = cursorToCtimeList(ctimeCursor);
            for (int a = 0; a < ctimeBuffer.size(); a++) {
                boolean isEmpty = false;
                if (ctimeString.toString().trim().length() == 0) {
                    isEmpty = true;
                }
                // Only a null end date decides whether a count is open. In that case both
                // Countendt and Countentm are sent as JSON null, even if an end time is stored.
                if (ctimeBuffer.get(a).getCountendt() == null) {
                    if (isEmpty) {
                        ctimeString += "{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        // Concatenating null produces the bare text null, so the field holds a
                        // JSON null literal rather than a quoted string.
                        ctimeString += "\"Countendt\" : " + null + ",";
                        ctimeString += "\"Countentm\" : " + null + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    } else {
                        ctimeString += ",{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : " + null + ",";
                        ctimeString += "\"Countentm\" :" + null + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    }

                } else {
                    if (isEmpty) {
                        ctimeString += "{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : \"" + ctimeBuffer.get(a).getCountendt() + "\"" + ",";
                        ctimeString += "\"Countentm\" : \"" + ctimeBuffer.get(a).getCountentm() + "\"" + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    } else {
                        ctimeString += ",{";
                        ctimeString += "\"Pievntno\" : \"" + ctimeBuffer.get(a).getPievntno() + "\"" + ",";
                        ctimeString += "\"FixId\" : \"" + ctimeBuffer.get(a).getFixId() + "\"" + ",";
                        ctimeString += "\"CountType\" : \"" + ctimeBuffer.get(a).getCountType() + "\"" + ",";
                        ctimeString += "\"Countstdt\" : \"" + ctimeBuffer.get(a).getCountstdt() + "\"" + ",";
                        ctimeString += "\"Countsttm\" : \"" + ctimeBuffer.get(a).getCountsttm() + "\"" + ",";
                        ctimeString += "\"Countendt\" : \"" + ctimeBuffer.get(a).getCountendt() + "\"" + ",";
                        ctimeString += "\"Countentm\" :\"" + ctimeBuffer.get(a).getCountentm() + "\"" + ",";
                        ctimeString += "\"Default1\" : \"\",";
                        ctimeString += "\"Default2\" : \"\",";
                        ctimeString += "\"Default3\" : \"\"";
                        ctimeString += "}";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no items and no count times, message 900 is posted and "" is returned. Any other
        // case builds the full envelope, so a payload holding only count times goes out with an
        // empty FPImportToItems array.
        if (itemString.toString().trim().length() == 0) {
            if (ctimeString.toString().trim().length() == 0) {
                Message message = new Message();
                // The message is queued on the handler, but this method still returns "" at once.
                // A caller must test for the empty string as well as waiting for 900.
                message.what = 900;
                handler.sendMessage(message);
            } else {
                // The control number is loaded only when a payload is actually built. It must be
                // loaded before the envelope is assembled so that Ctrlno holds the current value.
                loadControlNumber();
                // This envelope repeats the one in the else branch below character for character.
                // A field changed in one must be changed in the other.
                urlString = "{\"d\": {\"Pievntno\": \"" + AppState.pievntNo + "\"," +
                        "\"Rflag\": \"" + poster + "\"," +
                        "\"Ctrlno\": \"" + controlNumber + "\"," +
                        "\"TotalCount\": 0," +
                        "\"Validindi\": \"\"," +
                        "\"Top\": 0," +
                        "\"Skip\": 0," +
                        "\"Werks\": \"" + AppSettings.getWerks() + "\"," +
                        "\"Lgort\": \"" + AppSettings.getLgort() + "\"," +
                        "\"Sobkz\": \"\"," +
                        "\"Zldat\": \"" + dateTime + "\"," +
                        "\"Source\": \"" + "ODATA" + "\"," +
                        "\"Action\": \"" + "U" + "\"," +
                        "\"Deviceid\": \"" + deviceId + "\"," +
                        "\"Import1\": \"\"," +
                        "\"Import2\": \"\"," +
                        "\"System\": \"" + AppState.system + "\"," +
                        "\"FPImportToItems\": [" + itemString + "]," +
                        "\"FPImportToEAN\": []," +
                        "\"FPImportToUOM\": []," +
                        "\"FPImportToReturn\": []," +
                        "\"FPImportToCTIME\": [" + ctimeString + "]}}";
            }
        } else {
            loadControlNumber();
            urlString = "{\"d\": {\"Pievntno\": \"" + AppState.pievntNo + "\"," +
                    "\"Rflag\": \"" + poster + "\"," +
                    "\"Ctrlno\": \"" + controlNumber + "\"," +
                    "\"TotalCount\": 0," +
                    "\"Validindi\": \"\"," +
                    "\"Top\": 0," +
                    "\"Skip\": 0," +
                    "\"Werks\": \"" + AppSettings.getWerks() + "\"," +
                    "\"Lgort\": \"" + AppSettings.getLgort() + "\"," +
                    "\"Sobkz\": \"\"," +
                    "\"Zldat\": \"" + dateTime + "\"," +
                    "\"Source\": \"" + "ODATA" + "\"," +
                    "\"Action\": \"" + "U" + "\"," +
                    "\"Deviceid\": \"" + deviceId + "\"," +
                    "\"Import1\": \"\"," +
                    "\"Import2\": \"\"," +
                    "\"System\": \"" + AppState.system + "\"," +
                    "\"FPImportToItems\": [" + itemString + "]," +
                    "\"FPImportToEAN\": []," +
                    "\"FPImportToUOM\": []," +
                    "\"FPImportToReturn\": []," +
                    "\"FPImportToCTIME\": [" + ctimeString + "]}}";
        }
        return urlString;
    }

    /**
     * zeili goes through padWithZeros(zeili, 3) before matching, so the stored ZEILI must be in
     * that padded form for any row to be updated.
     */
    public void markCountUpdated(String iblnr, String zeili) {
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("UPDATED", "X");
            String where = "SITECODE='" + AppSettings.siteCode + "' AND SLOCCODE='" + AppSettings.slocCode + "' AND IBLNR='" + iblnr + "' AND ZEILI='" + padWithZeros(zeili, 3) + "'";
            getContentResolver().update(ProviderContract.Uris.itemUri, updateValues, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 bytes of value. Unlike the other methods, it
     * passes its checked exceptions to the caller, and a null value throws.
     */
    public byte[] hashSha256(String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        return md.digest(value.getBytes("UTF-8"));
    }

}
