/*
 * Immutable pair of HTTP status and body that ODataClient builds for every reply that arrived.
 */
package unnamed;

/**
 * Status and body of a reply.
 */
public class ApiResponse<T> {

    private final int statusCode;
    private final T body;

    public ApiResponse(int statusCode, T body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    // A 2xx status
    public boolean isSuccessful() {
        // Both 200 and 299 count as success; 199 and 300 do not.
        return statusCode >= 200 && statusCode < 300;
    }

    public T getBody() {
        return body;
    }
}
