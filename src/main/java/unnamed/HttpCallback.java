package unnamed;

import okhttp3.Headers;

/**
 * Result of an HttpClient request, delivered on the main thread.
 */
public interface HttpCallback {

    /**
     * @param tag      the tag given to the request, or null
     * @param code     the HTTP status code
     * @param response the response body as text
     */
    void onSuccess(Object tag, int code, String response, Headers headers);

    /**
     * @param code    the HTTP status code, or -1 when no response arrived
     * @param message the status message or the error text
     */
    void onFailure(int code, String message);
}
