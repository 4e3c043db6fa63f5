/*
 * Runs ODataClient and AuthApi against the local backend, which setUp starts on a free port and
 * sets as the service root. Results come back through shared arrays that the assertions then read.
 * When post is called off the main thread, its callback has already run by the time post returns.
 * When post is called on the main thread, the callback runs later and the main looper has to be
 * idled. fetch hands the body to the listener and continues only after the listener notifies
 * ODataClient.lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;
import com.google.gson.Gson;
import com.vallelia.pi2odata.entitytypes.BasicSettings;
import com.vallelia.pi2odata.entitytypes.FetchPostImportSet;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ODataClient and AuthApi against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ODataClientTest {

    /**
     * One count upload: a line of a document, then a row under the Iblnr the backend treats as a
     * manually added article, with its Matnr zero-padded to 18 digits. The manual row is what
     * makes the reply come back with an EDT item and EAN rows.
     */
    private static final String UPLOAD = "{\"d\": {\"Pievntno\": \"500001\",\"Ctrlno\": \"\",\"Werks\": \"1001\",\"Lgort\": \"0001\",\"Action\": \"U\",\"Deviceid\": \"dev1\",\"FPImportToItems\": ["
            + "{\"Iblnr\": \"0100000001\",\"Zeili\": \"002\",\"Matnr\": \"100002\",\"FixId\": \"42\",\"Erfmg\": \"7.0\",\"Erfme\": \"EA\",\"Xnull\": \"\"},"
            + "{\"Iblnr\": \"9999999999\",\"Zeili\": \"001\",\"Matnr\": \"000000000000100004\",\"FixId\": \"42\",\"Erfmg\": \"2.0\",\"Erfme\": \"EA\",\"Xnull\": \"\"}],"
            + "\"FPImportToEAN\": [],\"FPImportToUOM\": [],\"FPImportToReturn\": [],\"FPImportToCTIME\": []}}";

    /**
     * answer[0] is the status or error code and answer[1] the ApiResponse. answer[2] is a Boolean:
     * the callback stores whether it ran on the main looper, and the off-thread test then
     * overwrites it with whether the callback had run once post returned.
     */
    private final Object[] answer = new Object[3];
    /**
     * heard[0] is the last body prefixed by AppState.requestType, and heard[1] is the last error
     * code.
     */
    private final String[] heard = new String[2];

    // Notifies ODataClient.lock once it has handled a body, as the app's listeners do
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onResponse(String response) {
            heard[0] = AppState.requestType + " " + response;
            // fetch waits on this lock after handing over the body, so a listener that never
            // notifies would leave the test hanging.
            synchronized (ODataClient.lock) {
                ODataClient.lock.notify();
            }
        }

        @Override
        public void onError(String message, String code) {
            heard[1] = code;
        }
    };

    /**
     * Binding port 0 lets the operating system pick a free port; closing the socket at once leaves
     * a port where nothing listens until it is used.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        int port = freePort();
        BackendServer.start(port);
        AppState.setServiceRoot("http://127.0.0.1:" + port + "/pi2odata/");
        AppState.currentUser = "stock1";
        AppState.password = "count1";
        // hasError is static, so a flag left by an earlier test could make the failure test pass
        // without its own request failing.
        ImportSync.hasError = false;
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /**
     * join makes the worker's writes to answer visible to the test thread, so the assertions after
     * it need no other synchronization.
     */
    private static void offTheMainThread(Runnable request) throws InterruptedException {
        Thread worker = new Thread(request);
        worker.start();
        worker.join();
    }

    private ResponseCallback<String> recorder() {
        return new ResponseCallback<String>() {
            @Override
            public void onResponse(int statusCode, String message, ApiResponse<String> response, ResponseHeaders headers) {
                answer[0] = statusCode;
                answer[1] = response;
                answer[2] = Looper.getMainLooper().isCurrentThread();
            }

            @Override
            public void onFailure(ApiError error) {
                answer[0] = error.getCode();
            }
        };
    }

    @Test
    public void postOffTheMainThreadHasCalledBackWhenItReturns() throws Exception {
        offTheMainThread(() -> {
            ODataClient.Companion.getInstance().post(AppState.postImportUrl, UPLOAD, "application/json", recorder());
            // Read right after post returns on the worker, so it is true only if the callback has
            // already run by then.
            answer[2] = answer[0] != null;
        });
        assertEquals(200, answer[0]);
        assertTrue((Boolean) answer[2]);
        FetchPostImportSet.Data.D d = new Gson().fromJson(((ApiResponse<String>) answer[1]).getBody(), FetchPostImportSet.class).getData().getD();
        // The reply carries the event's own Pievntno with leading zeros, the manual row as an EDT
        // item, and the EANs of that article.
        assertEquals("0000500001 EDT 4000417025005", d.getPievntno() + " " + d.getFPImportToItems().getResults().get(0).getDataAction()
                + " " + d.getFPImportToEAN().getResults().get(0).getEan11());
        // uploads() holds the d objects the backend received, showing the count string reached it
        // unchanged.
        assertEquals("7.0", BackendServer.uploads().get(0).getAsJsonArray("FPImportToItems").get(0).getAsJsonObject().get("Erfmg").getAsString());
    }

    @Test
    public void postOnTheMainThreadCallsBackLaterOnTheMainThread() throws Exception {
        ODataClient.Companion.getInstance().post(AppState.changePasswordUrl,
                "{\"PASSWORD\": \"count1\",\"NEW_PASSWORD\": \"count9\",\"System\": \"NGD\"}", "application/json", recorder());
        // Still null when post returns on the main thread, because the callback has not run yet.
        assertEquals(null, answer[0]);
        // Polls at most 500 times at 10 ms, about five seconds, and idles the paused main looper
        // each time so a queued callback can run.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(200, answer[0]);
        assertTrue((Boolean) answer[2]);
        // An empty ERRORMESSAGE is the backend's accepted answer; a wrong old password or a new
        // one below its minimum length would fill it.
        assertTrue(((ApiResponse<String>) answer[1]).getBody().contains("\"ERRORMESSAGE\":\"\""));
    }

    @Test
    public void fetchHandsTheBodyToTheListenerAndWaitsForItsNotify() {
        new ODataClient().fetch("FetchPostImportSet(System='NGD',Pievntno='',Werks='1001',Zldat=datetime'2024-03-05T00:00:00',"
                + "Lgort='0001',Source='ODATA',Action='C',Rflag='',Deviceid='dev1')?$expand=FPImportToExport,FPImportToReturn&$format=json",
                "ControlNumber", listener);
        assertTrue(heard[0].startsWith("ControlNumber "));
        // Ctrlno 0000000001 is the backend's first control number since start: the counter reset
        // to 0 is incremented to 1 and formatted to ten digits. Export1 is the event's Pievntno.
        assertTrue(heard[0].contains("\"Ctrlno\":\"0000000001\",\"Export1\":\"0000500001\""));
    }

    @Test
    public void aRequestWithoutReplyIsReportedAsFailure() throws Exception {
        // Points the client at a freshly freed port where nothing listens, so both calls below
        // fail to connect.
        AppState.setServiceRoot("http://127.0.0.1:" + freePort() + "/pi2odata/");
        offTheMainThread(() -> ODataClient.Companion.getInstance().post(AppState.postImportUrl, UPLOAD, "application/json", recorder()));
        assertEquals(ODataClient.NETWORK_ERROR, answer[0]);
        // The fetch failure reaches the listener's onError with NETWORK_ERROR and also raises
        // ImportSync.hasError.
        new ODataClient().fetch("FetchPostImportSet?$format=json", "data", listener);
        assertEquals(ODataClient.NETWORK_ERROR, heard[1]);
        assertTrue(ImportSync.hasError);
    }

    @Test
    public void loginAnswerIsTheUsersBasicSettings() throws Exception {
        offTheMainThread(() -> AuthApi.Companion.getInstance().login("stock1", "count1", "", recorder()));
        BasicSettings.D d = new Gson().fromJson(((ApiResponse<String>) answer[1]).getBody(), BasicSettings.class).getData().getD();
        assertEquals("1001 STOCK1", d.getWerks() + " " + d.getUserName());
        // The last AuthSettings row is the site's last SLOC row. The backend appends the user's
        // own rows first, then DEFSITE, SYSDATE, DEFSLOC and one SLOC row per storage location.
        BasicSettings.BasicSetting last = d.getAuthSettings().getResults().get(d.getAuthSettings().getResults().size() - 1);
        assertEquals("SLOC 0002 Back store", last.getIdentifier() + " " + last.getCode() + " " + last.getValueDesc());
    }
}
