/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils.rest;

import java.io.InputStream;

public class RestClientRequest {

    private String method;
    private InputStream body;
    private String type;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public InputStream getBody() {
        return body;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }

    /**
     * The type of the body; "JSON" is sent as application/json.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getContentType() {
        return "JSON".equalsIgnoreCase(type) ? "application/json; charset=UTF-8" : type;
    }
}
