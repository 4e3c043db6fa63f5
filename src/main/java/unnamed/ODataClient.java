/*
 * Runs every backend exchange through exchange, which opens an HttpURLConnection, writes an
 * optional body and gathers the status, message and body into a Reply. request and post hand that
 * Reply to a ResponseCallback, posting back to the main looper when the call came from the main
 * thread. The listener form of fetch blocks its caller while a worker does the exchange, and the
 * body form runs on the caller's thread and leaves its result in AppState. Both fetch forms record
 * failures in ImportSync.hasError, and the handler code NETWORK_ERROR marks a reply that never
 * arrived.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the OData backend. Requests carry the logged-in user's Basic credentials; relative
 * names are resolved against AppState.serviceRoot.
 */
public class ODataClient {

    // Handler code of a request that got no reply ("Please check your Network and Try Again...")
    public static final String NETWORK_ERROR = "8888";

    // fetch waits on it until its worker has handed the body to the listener, and notifies itself
    public static final Object lock = new Object();

    public static final Companion Companion = new Companion();

    private static final ODataClient instance = new ODataClient();

    public static final class Companion {
        public ODataClient getInstance() {
            return instance;
        }
    }

    /**
     * Posts the body. Off the main thread the callback has run when this returns; on the main thread
     * the request runs on a worker and the callback comes later on the main thread.
     */
    public void post(String url, String body, String contentType, ResponseCallback<String> callback) {
        // The session credentials are read at call time and passed on as arguments, so a request
        // started before a logout still uses the old user.
        request(url, body, contentType, AppState.currentUser, AppState.password, callback);
    }

    static void request(String url, String body, String contentType, String user, String password,
                        ResponseCallback<String> callback) {
        // Keeps network I/O off the main thread: there a worker does the exchange and the answer
        // is posted to the main looper; on any other thread the caller blocks for up to the
        // connect and read timeouts.
        if (Looper.getMainLooper().isCurrentThread()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Reply reply = exchange(url, body, contentType, user, password);
                mainHandler.post(() -> reply.answer(callback));
            }).start();
        } else {
            exchange(url, body, contentType, user, password).answer(callback);
        }
    }

    /**
     * Reads the name (an entity set with its query) with GET and hands the body to the listener,
     * which dispatches on AppState.requestType; a failure sets ImportSync.hasError and goes to the
     * listener's onError with its handler code. Returns once the listener is done with it.
     */
    public void fetch(String name, String type, MessageListener listener) {
        // Set before the worker starts, so the listener's dispatch sees this request's type; one
        // static field serves all fetches.
        AppState.requestType = type;
        // A one-element array because the lambda can capture only effectively final locals; it is
        // read and written only while holding lock.
        boolean[] handled = {false};
        // The caller holds lock while starting the worker, so the worker's notifyAll cannot come
        // before the wait below begins; wait releases lock and lets the worker enter.
        synchronized (lock) {
            new Thread(() -> {
                Reply reply = exchange(AppState.serviceRoot + name, null, null, AppState.currentUser, AppState.password);
                synchronized (lock) {
                    if (reply.isSuccessful()) {
                        listener.onResponse(reply.body);
                    } else {
                        ImportSync.hasError = true;
                        // With no reply the body is null and the code is NETWORK_ERROR; for an
                        // HTTP error the body is the error-stream text and the code is the status,
                        // such as "404".
                        listener.onError(reply.body, reply.code());
                    }
                    // Set under lock before notifyAll, and the caller rechecks it in a loop, so a
                    // spurious wake-up does not end the wait early.
                    handled[0] = true;
                    lock.notifyAll();
                }
            }).start();
            while (!handled[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    ImportSync.hasError = true;
                    return;
                }
            }
        }
    }

    /**
     * Sends the JSON body to the entity set (POST, or GET when post is false) and leaves the reply in
     * AppState.responseBody, null and ImportSync.hasError set on a failure; then sets
     * AppState.responseReceived.
     */
    public void fetch(String name, String jsonBody, boolean post) {
        // Runs on the caller's thread, so it cannot be called on the main thread; with post false
        // the body is dropped and exchange issues a plain GET.
        Reply reply = exchange(AppState.serviceRoot + name, post ? jsonBody : null, "application/json",
                AppState.currentUser, AppState.password);
        if (reply.isSuccessful()) {
            AppState.responseBody = reply.body;
        } else {
            AppState.responseBody = null;
            ImportSync.hasError = true;
        }
        // Set last, after responseBody, for readers waiting on the volatile flag.
        AppState.responseReceived = true;
    }

    // One HTTP exchange: POST when there is a body, else GET
    private static Reply exchange(String url, String body, String contentType, String user, String password) {
        Reply reply = new Reply();
        try {
            // Connecting may take up to 30 s and reading up to 120 s; a timeout raises an
            // IOException and becomes a failed Reply.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("Accept", "application/json");
            // No Authorization header is sent when user is null; otherwise user and password are
            // joined with a colon and encoded as UTF-8 Base64 without line breaks.
            if (user != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        (user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // Only a body makes this a POST; without one no method is set, and HttpURLConnection
            // uses its default, GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            reply.status = connection.getResponseCode();
            reply.message = connection.getResponseMessage();
            reply.headers = new ResponseHeaders();
            // Statuses from 400 upward are read from the error stream, which may be null, and the
            // body is then "".
            InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            connection.disconnect();
        } catch (IOException e) {
            // Only IOException is caught; the Reply keeps whatever fields were set before the
            // failure, and failure overrides them.
            reply.failure = e;
        }
        return reply;
    }

    private static class Reply {
        int status;
        String message;
        String body;
        ResponseHeaders headers;
        IOException failure;

        boolean isSuccessful() {
            // A failure outranks any status already read, so a body read that breaks after a 200
            // still counts as failed.
            return failure == null && status >= 200 && status < 300;
        }

        String code() {
            return failure == null ? String.valueOf(status) : NETWORK_ERROR;
        }

        void answer(ResponseCallback<String> callback) {
            // Any reply with a status goes to onResponse, 4xx and 5xx included; only a transport
            // failure goes to onFailure.
            if (failure == null) {
                callback.onResponse(status, message, new ApiResponse<>(status, body), headers);
            } else {
                callback.onFailure(new ApiError(NETWORK_ERROR));
            }
        }
    }
}
