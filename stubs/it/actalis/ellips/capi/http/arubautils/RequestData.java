/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils;

import java.util.List;

/**
 * Parameters that UrlClient puts in the query string.
 */
public class RequestData {

    private List<Parameters> param;

    public List<Parameters> getParam() {
        return param;
    }

    public void setParam(List<Parameters> param) {
        this.param = param;
    }
}
