/*
 * Called once per fetch, on a worker thread that holds ODataClient.lock.
 */
package unnamed;

/**
 * Receives the reply of an ODataClient request, or its failure with a handler code.
 */
public interface MessageListener {

    void onResponse(String response);

    void onError(String message, String code);
}
