/*
 * Stand-in for the outside package it.actalis.ellips.capi.http.arubautils, which no registry
 * serves: a small working replacement over the JDK's HttpURLConnection, with only what the
 * licensing client calls.
 */
package it.actalis.ellips.capi.http.arubautils;

import it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.actalis.ellips.capi.http.arubautils.rest.RestClientRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlClient {

    public UrlClient(NetworkConfig networkConfig) {
    }

    /**
     * Sends one request: the data's parameters go in the query string, the additional headers
     * with it, and the body, when given, as its content. A 2xx reply streams into outputStream
     * while the notifier hears the progress; the body of any other reply is kept as error data.
     */
    public UrlReturn urlRequest(String url, String method, RequestData data, RestClientRequest body,
            OutputStream outputStream, DownloadProgressNotifier notifier) {
        try {
            StringBuilder target = new StringBuilder(url);
            if (data != null && data.getParam() != null) {
                for (Parameters param : data.getParam()) {
                    target.append(target.indexOf("?") < 0 ? '?' : '&')
                            .append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
            connection.setRequestMethod(method);
            HttpAdditionalInfoUtils.getAdditionalHeaders().forEach(connection::setRequestProperty);
            if (body != null && body.getBody() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    body.getBody().transferTo(out);
                }
            }
            int code = connection.getResponseCode();
            String message = code + " " + connection.getResponseMessage();
            if (code / 100 != 2) {
                InputStream error = connection.getErrorStream();
                return new UrlReturn("KO", message, code, error == null ? new byte[0] : error.readAllBytes());
            }
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                long received = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    received += read;
                    if (notifier != null) {
                        notifier.notify(length, received);
                    }
                }
            }
            return new UrlReturn("OK", message, code, null);
        } catch (IOException ex) {
            return new UrlReturn("KO", ex.toString(), 0, null);
        }
    }
}
