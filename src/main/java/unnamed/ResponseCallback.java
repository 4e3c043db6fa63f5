/*
 * ODataClient calls exactly one of the two methods per request, on the main thread when the
 * request started there.
 */
package unnamed;

/**
 * Answer of an ODataClient request: the HTTP status, status message, body and headers of any reply,
 * or the failure when no reply came.
 */
public interface ResponseCallback<T> {

    void onResponse(int statusCode, String message, ApiResponse<T> response, ResponseHeaders headers);

    void onFailure(ApiError error);
}
