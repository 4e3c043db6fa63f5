/*
 * Static fields hold the state that screens and threads share: backend URLs set by setServiceRoot,
 * the logged-in user's credentials, the open count, the running fetch's type and reply flags,
 * upload state and in-memory caches. No field here is guarded by a lock; only responseReceived is
 * volatile, so a write to it from one thread is seen by reads on another. The two helpers check
 * connectivity and build the progress dialogs the screens show during requests.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vallelia.pi2odata.entitytypes.AuthReturn;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.EanList;
import com.vallelia.pi2odata.entitytypes.ItemList;

import java.util.ArrayList;

/**
 * Run-time values shared by the screens, the background upload and the import listener.
 */
public class AppState {

    // Backend addresses. The FetchPostImportSet URL serves both the GET fetches and the upload
    // POST.
    public static String serviceRoot;
    /**
     * Derived fields that setServiceRoot rewrites whenever the root changes; assigning serviceRoot
     * on its own leaves them pointing at the old root.
     */
    public static String postImportUrl;
    public static String changePasswordUrl;
    // Sent as "System" in every request
    public static String systemId;

    // The logged-in user, matched against the PIUSER and USERID columns
    public static String currentUser;
    /**
     * Kept in memory for the session; ODataClient.post and AuthApi.unregister send these as Basic
     * credentials, so they must be set before any such request.
     */
    public static String password;
    public static String connectionId;
    public static ArrayList<String> sessionValues = new ArrayList<>();
    // DataVault holding the keys "userid" and "password"
    public static String vaultName;
    /**
     * Login.saveCredentials uses it, with "Salt" appended as the salt, to create or unlock the
     * vault.
     */
    public static String vaultPassword = "<vault-password>";

    // Event number, count type and count date (dd-MM-yyyy) of the open count
    public static String currentEventNo;
    public static String sessionCountType;
    public static String sessionCountDate;

    // Control-number reply: control number, export (event) number, or the server's error text
    public static String controlNumber;
    public static String exportNumber;
    public static String errorMessage;

    // Type of the running fetch ("data", "DeltaFetch", "ControlNumber") and whether its reply has
    // been handled
    public static String requestType;
    /**
     * Volatile because ODataClient's body form of fetch sets it on whichever thread ran the
     * request, after writing responseBody, so a reader that sees true also sees that body.
     */
    public static volatile boolean responseReceived;
    public static int totalCount;
    // Item rows stored or changed by the last import
    public static int processedCount;
    public static int entryCount;

    // Upload state
    public static boolean syncInProgress;
    public static boolean nothingToSync;
    public static String importResponse;
    public static String responseBody;

    public static ArrayList<ReturnEntry> returnEntries = new ArrayList<>();
    // In-memory copies of table_item and table_ean for article lookups
    public static ArrayList<ItemList> cachedItems = new ArrayList<>();
    public static ArrayList<EanList> cachedEans = new ArrayList<>();
    // Article search hits as "matnr~maktx~lifnr", and the EANs they matched
    public static ArrayList<String> searchResults = new ArrayList<>();
    public static ArrayList<String> scannedEans = new ArrayList<>();

    public static ArrayList<BasicSettings.BasicSetting> basicSettings = new ArrayList<>();
    public static ArrayList<BasicSettings.BasicSetting> slocSettings = new ArrayList<>();
    public static ArrayList<AuthReturn.AuthReturns> authChecks;

    // The backend's service root URL (ending in "/"), from the string resource service_root
    public static void setServiceRoot(String root) {
        // A root of ".../svc/" gives ".../svc/FetchPostImportSet"; the names are appended
        // directly, so a root without its trailing slash yields wrong URLs.
        serviceRoot = root;
        postImportUrl = root + "FetchPostImportSet";
        changePasswordUrl = root + "ChangePassword";
    }

    public static boolean isNetworkAvailable(Context context) {
        // Returns false when there is no active network at all, and also when one exists but is
        // not yet connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Neither Back nor a touch outside closes it, so only the code that showed it can dismiss
        // it, and every request path has to call dismiss.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
