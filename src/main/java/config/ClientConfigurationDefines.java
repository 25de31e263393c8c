/*
 * Holds one public static final string constant and nothing else.
 */
package config;

public class ClientConfigurationDefines {
    public static final String CLIENT_CONFIGURATION_ENDPOINT = "get_custom_config";}
