/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils;

/**
 * Connection settings handed through to UrlClient; the callers give none (null), so it holds none.
 */
public class NetworkConfig {
}
