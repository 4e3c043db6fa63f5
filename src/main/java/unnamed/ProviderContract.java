package unnamed;

import android.net.Uri;

/**
 * Authorities and table Uris of the nine content providers in com.vallelia.pi2odata.db, one
 * provider per table of pi_odata.db.
 */
public class ProviderContract {

    /**
     * Each string has to equal the authority that a provider declares; a content resolver finds no
     * provider for a Uri whose authority matches none.
     */
    public static final String itemAuthority = "com.vallelia.pi2odata.db.item";
    public static final String itemNewAuthority = "com.vallelia.pi2odata.db.item_new";
    public static final String UOM_AUTHORITY = "com.vallelia.pi2odata.db.uom";
    public static final String eanAuthority = "com.vallelia.pi2odata.db.ean";
    public static final String exportAuthority = "com.vallelia.pi2odata.db.export";
    public static final String fixtureAuthority = "com.vallelia.pi2odata.db.fixture";
    public static final String ctimeAuthority = "com.vallelia.pi2odata.db.ctime";
    public static final String TC_AUTHORITY = "com.vallelia.pi2odata.db.tc";
    public static final String detailsAuthority = "com.vallelia.pi2odata.db.details";

    // Callers append "/customquery" to it. Every provider runs the SQL given as selection on the
    // shared database file, so the table queried need not be this provider's.
    public static final String AUTHORITY = itemAuthority;

    public static class Uris {
        /**
         * Built once when Uris is first used; itemUri, for example, reaches table_item through the
         * item provider.
         */
        public static final Uri itemUri = Uri.parse("content://" + itemAuthority + "/table_item");
        public static final Uri itemNewUri = Uri.parse("content://" + itemNewAuthority + "/table_item_new");
        public static final Uri uomUri = Uri.parse("content://" + UOM_AUTHORITY + "/table_uom");
        public static final Uri eanUri = Uri.parse("content://" + eanAuthority + "/table_ean");
        public static final Uri exportUri = Uri.parse("content://" + exportAuthority + "/table_export");
        public static final Uri fixtureUri = Uri.parse("content://" + fixtureAuthority + "/table_fixture");
        public static final Uri ctimeUri = Uri.parse("content://" + ctimeAuthority + "/table_ctime");
        /**
         * The total-count table uses TC_AUTHORITY and the path table_tc.
         */
        public static final Uri totalCountUri = Uri.parse("content://" + TC_AUTHORITY + "/table_tc");
        public static final Uri detailsUri = Uri.parse("content://" + detailsAuthority + "/table_details");
    }
}
