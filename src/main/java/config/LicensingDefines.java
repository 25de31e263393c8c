/*
 * Holds one constant, so any code that opens the graphometric p12 takes its password from a single
 * place.
 */
package config;

public class LicensingDefines {
    /**
     * Password of the graphometric p12 that the licensing server puts in the MachineID's dynamic
     * data. The server's own value is not part of this repository: this is a placeholder.
     */
    public static final String P12_PASSWORD = "placeholder";
}
