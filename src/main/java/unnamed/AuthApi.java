/*
 * Builds the JSON bodies for logon and logoff and sends them through ODataClient.request to Login
 * and Unregister under the service root, with Basic credentials. The single instance is reached
 * through Companion.getInstance.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Logon and logoff at the OData backend, through the same requests as ODataClient.post.
 */
public class AuthApi {

    public static final Companion Companion = new Companion();

    private static final AuthApi instance = new AuthApi();

    public static final class Companion {
        public AuthApi getInstance() {
            return instance;
        }
    }

    /**
     * Checks the user's name and password; the reply is the user's BasicSettings for the site (his
     * default site when the site is empty or not his).
     */
    public void login(String userName, String password, String site, ResponseCallback<String> callback) {
        // JSONObject.quote adds the surrounding quotes and escapes quote and backslash characters,
        // so any name or password still yields valid JSON.
        String body = "{\"Appl\": \"PI\"," +
                "\"UserName\": " + JSONObject.quote(userName) + "," +
                "\"Password\": " + JSONObject.quote(password) + "," +
                "\"Werks\": " + JSONObject.quote(site) + "}";
        ODataClient.request(AppState.serviceRoot + "Login", body, "application/json", userName, password, callback);
    }

    // Logs the current user off
    public void unregister(ResponseCallback<String> callback) {
        // Uses the session credentials held in AppState, so it has to run before currentUser or
        // password are cleared.
        ODataClient.request(AppState.serviceRoot + "Unregister", "{}", "application/json",
                AppState.currentUser, AppState.password, callback);
    }
}
