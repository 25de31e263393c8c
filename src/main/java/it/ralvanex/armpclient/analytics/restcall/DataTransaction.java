/*
 * Posts batches of usage statistics to the stats service and returns the server's parsed reply.
 * Both send methods build a URL from the base endpoint plus "stats/ws" and pass the Machine-UUID
 * as a parameter. They then rely on the inherited JavaType makeCall, which sends the list as the
 * JSON body and reads the reply back as an ArrayList of the same DTO type.
 */
package it.ralvanex.armpclient.analytics.restcall;

import com.fasterxml.jackson.databind.JavaType;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.Parameters;
import it.ralvanex.armpclient.analytics.dto.CardDataDTO;
import it.ralvanex.armpclient.analytics.dto.GeneralDataDTO;
import it.ralvanex.armpclient.commons.BaseTransaction;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.util.ArrayList;
import java.util.List;

public class DataTransaction  extends BaseTransaction {

	private final String endPointUrl;

	private static final String ARMP_DATA_SERVER = "stats/ws";
	
	public DataTransaction (String workingDir, NetworkConfig networkConfig){
		super(workingDir,networkConfig);
		// endPointBaseUrl is already set by the superclass constructor here. If the properties
		// lookup failed it is empty, and the URLs start at "stats/ws".
		endPointUrl = endPointBaseUrl + ARMP_DATA_SERVER;
	}

	public List<GeneralDataDTO> sendGeneralData(List<GeneralDataDTO> generalDataRequest,String machineUUID) throws ArubaLicensingException {
		String url = endPointUrl.concat("/generic_stats/add");
		JavaType type = MapperFactory.getTypeFactory().constructCollectionType(ArrayList.class, GeneralDataDTO.class);
		return makeCall(url,"POST",type,generalDataRequest,new Parameters ("Machine-UUID",machineUUID));
	}

	//smart_card_stats
	public List<CardDataDTO> sendCardData(List<CardDataDTO> cardDataRequest,String machineUUID) throws ArubaLicensingException {
		String url = endPointUrl.concat("/smart_card_stats/add");
		JavaType type = MapperFactory.getTypeFactory().constructCollectionType(ArrayList.class, CardDataDTO.class);
		return makeCall(url,"POST",type,cardDataRequest,new Parameters ("Machine-UUID",machineUUID));
	}
}
