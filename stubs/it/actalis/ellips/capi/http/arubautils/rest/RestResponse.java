/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils.rest;

/**
 * Reply of a REST call: status "OK" on 2xx with the body as response data; otherwise the body is
 * the error data, which stays null when no reply came.
 */
public class RestResponse {

    private final String status;
    private final String message;
    private final int statusCode;
    private final byte[] responseData;
    private final byte[] errorData;

    public RestResponse(String status, String message, int statusCode, byte[] responseData, byte[] errorData) {
        this.status = status;
        this.message = message;
        this.statusCode = statusCode;
        this.responseData = responseData;
        this.errorData = errorData;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public byte[] getErrorData() {
        return errorData;
    }
}
