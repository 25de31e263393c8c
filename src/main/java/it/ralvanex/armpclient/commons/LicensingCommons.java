/*
 * Wraps the local host name lookup, so that its failure reaches callers as an
 * ArubaLicensingException and not as an UnknownHostException.
 */
package it.ralvanex.armpclient.commons;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LicensingCommons {

    /**
     * The local host name, as the machine resolves it.
     */
    public static String getHostName() throws ArubaLicensingException {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            // The code error here is the message "Host name not found".
            throw new ArubaLicensingException("Host name not found", ex);
        }
    }
}
