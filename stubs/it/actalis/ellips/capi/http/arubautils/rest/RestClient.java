/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils.rest;

import it.actalis.ellips.capi.http.arubautils.RequestData;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.UrlReturn;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;

/**
 * REST calls over a UrlClient. The options and the flag are taken as the callers pass them (null
 * and false) and change nothing here.
 */
public class RestClient {

    private final UrlClient urlClient;
    private final Logger logger;

    public RestClient(UrlClient urlClient, Object options, boolean flag, Logger logger) {
        this.urlClient = urlClient;
        this.logger = logger;
    }

    public RestResponse sendRequest(String url, RestClientRequest request, RequestData data) {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        UrlReturn ret = urlClient.urlRequest(url, request.getMethod(), data, request, response, null);
        logger.debug("{} {}: {}", request.getMethod(), url, ret.getStatusMessage());
        return new RestResponse(ret.getStatus(), ret.getStatusMessage(), ret.getStatusCode(), response.toByteArray(),
                ret.getErrorData());
    }
}
