/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils;

/**
 * Outcome of a UrlClient request: status "OK" on a 2xx reply, "KO" otherwise. With no reply at
 * all the status code is 0 and the error data null.
 */
public class UrlReturn {

    private final String status;
    private final String statusMessage;
    private final int statusCode;
    private final byte[] errorData;

    public UrlReturn(String status, String statusMessage, int statusCode, byte[] errorData) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.statusCode = statusCode;
        this.errorData = errorData;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body of a non-2xx reply.
     */
    public byte[] getErrorData() {
        return errorData;
    }
}
