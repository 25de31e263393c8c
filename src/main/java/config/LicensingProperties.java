/*
 * Reads one setting of the licensing client from a properties file in the working dir. The file is
 * loaded again on every call, so an edit takes effect at the next read, and any failure surfaces
 * as an ArubaLicensingException.
 */
package config;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LicensingProperties {
    /**
     * The properties file read from the working dir, for example holding
     * endpoint=https://host/ (the back end's base URL, ending in "/").
     */
    public static final String PROPERTIES_FILE = "licensing.properties";

    /**
     * Reads key from workingDir/licensing.properties. A missing file or key throws.
     */
    public static String getPropValues(String workingDir, String key) throws ArubaLicensingException {
        Properties prop = new Properties();
        try (InputStream inputStream = new FileInputStream(workingDir + File.separator + PROPERTIES_FILE)) {
            prop.load(inputStream);
        } catch (IOException ex) {
            // A missing or unreadable file lands here, and its code error is this message, because
            // the (message, cause) constructor copies it.
            throw new ArubaLicensingException("Properties file not readable", ex);
        }
        String value = prop.getProperty(key);
        // An empty value such as "endpoint=" comes back as an empty string; only an absent key
        // throws, with code PROPERTY_NOT_FOUND.
        if (value == null) {
            throw new ArubaLicensingException("Property " + key + " not found", "PROPERTY_NOT_FOUND");
        }
        return value;
    }
}
