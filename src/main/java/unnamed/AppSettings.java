/*
 * Static settings that the login reply and the site screens fill and every screen reads; parseDate
 * turns a count date from dd-MM-yyyy into a java.sql.Date.
 */
package unnamed;

import java.sql.Date;

/**
 * The user's and the site's settings.
 */
public class AppSettings {

    // Site (Werks) and storage location (Lgort) codes
    public static String siteCode;
    public static String slocCode;
    public static String siteDescription;
    // Server date, yyyyMMdd
    public static String sysDate;
    // Count mode "default", "one" or "var", and the modes allowed: "default", "one" or "both"
    public static String scanOption;
    public static String allScanOption;
    // Minutes between background uploads
    public static String postTimer;
    public static String authFlag;
    public static String siteChangeFlag;
    public static String uomChangeFlag;
    // Characters 1-4 and 5-8 of a valid LBS label
    public static String barcodeTypeCode;
    public static String barcodeSiteCode;

    // dd-MM-yyyy
    public static Date parseDate(String date) {
        // The three parts are reversed into yyyy-MM-dd for Date.valueOf; text with fewer than
        // three dash-separated parts throws ArrayIndexOutOfBoundsException, and a badly formed
        // part makes valueOf throw IllegalArgumentException.
        String[] parts = date.split("-");
        return Date.valueOf(parts[2] + "-" + parts[1] + "-" + parts[0]);
    }
}
