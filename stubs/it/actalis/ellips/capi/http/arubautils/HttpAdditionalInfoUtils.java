/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpAdditionalInfoUtils {

    private static final Map<String, String> ADDITIONAL_HEADERS = new ConcurrentHashMap<>();

    /**
     * Headers sent with every request, shared by all clients.
     */
    public static Map<String, String> getAdditionalHeaders() {
        return ADDITIONAL_HEADERS;
    }
}
