/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils.provider;

/**
 * Hears the progress of a download: maximum is the length of the reply (-1 when unknown), actual
 * the bytes received so far.
 */
public interface DownloadProgressNotifier {

    void notify(long maximum, long actual);
}
