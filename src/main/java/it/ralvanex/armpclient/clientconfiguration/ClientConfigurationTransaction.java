/*
 * Downloads the machine's custom client configuration with a GET into a stream supplied by the
 * caller. The Machine-UUID is sent as a request parameter, and progress is reported through the
 * optional indicator.
 */
package it.ralvanex.armpclient.clientconfiguration;

import config.ClientConfigurationDefines;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.Parameters;
import it.actalis.ellips.capi.http.arubautils.UrlReturn;
import it.ralvanex.armpclient.commons.BaseTransaction;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.update.ProgressIndicator;

import java.io.OutputStream;

public class ClientConfigurationTransaction extends BaseTransaction {

	private final String endPointUrl;
	
	private static final String CLIENT_CONFIGURATION_SERVER = "client-configuration/ws/";

	public ClientConfigurationTransaction(String workingDir,NetworkConfig networkConfig){
		super(workingDir,networkConfig);
		this.endPointUrl = endPointBaseUrl + CLIENT_CONFIGURATION_SERVER;
	}

	public void getCustomConfig(String machineUUID,OutputStream outputStream,ProgressIndicator progressIndicator) throws ArubaLicensingException {
		String url = endPointUrl.concat(ClientConfigurationDefines.CLIENT_CONFIGURATION_ENDPOINT);
		Parameters parameters = new Parameters();
		parameters.setName("Machine-UUID");
		parameters.setValue(machineUUID);
		UrlReturn ret = downloadToStream(url,outputStream,progressIndicator,parameters);
		// downloadToStream does not check the outcome, so any status other than "OK" is turned
		// into a LICENSING_SERVER_ERROR here. The stream is never closed in this method, because
		// the caller owns it.
		if (!"OK".equals(ret.getStatus())) {
			throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ret.getStatusMessage());
		}

	}
}
