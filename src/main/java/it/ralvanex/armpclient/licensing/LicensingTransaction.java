/*
 * Talks to the licensing web service at the base endpoint plus "licensing/ws/". sign registers a
 * voucher by sending the Base64-encoded machine-id file, then overwrites that file and the
 * signature file with the server's decoded reply. retrieveX509Cert downloads a certificate to a
 * file, and ping sends a fingerprint and can enforce the activation flag. queryPolicy and
 * updatePolicy read or change a named policy and return the reply re-serialized as JSON. The calls
 * other than sign pass the Machine-UUID as a parameter, which the base class puts in the query
 * string for GET and in the additional-headers map otherwise.
 */
package it.ralvanex.armpclient.licensing;

import com.fasterxml.jackson.databind.ObjectWriter;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.Parameters;
import it.ralvanex.armpclient.commons.BaseTransaction;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.bean.LicensingRequest;
import it.ralvanex.armpclient.licensing.bean.LicensingResponse;
import it.ralvanex.armpclient.licensing.bean.PingRequest;
import it.ralvanex.armpclient.licensing.bean.PingResponse;
import it.ralvanex.armpclient.licensing.bean.QueryPolicyResponse;
import it.ralvanex.armpclient.licensing.bean.UpdatePolicyResponse;
import it.ralvanex.armpclient.os.FingerPrint;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Base64;

public class LicensingTransaction extends BaseTransaction{

    private final String endPointUrl;
    
    private static final String LICENSING_SERVER = "licensing/ws/";
    
    public LicensingTransaction(String workingDir,NetworkConfig networkConfig){
        super(workingDir,networkConfig);
        this.endPointUrl=endPointBaseUrl+LICENSING_SERVER;
    }
            

    /** 
     * Richiesta ovvero la registrazione di un voucher
     * se vado con successo la risposta comprende i dati per creare il machine_id ed il machine_id.sdb
     *      dati-firma sono sempre in Base64
     * 
     * @param voucher
     * @param machineIDFilename
     * @param machineIDSignFilename
     * @param extraInfo
     * @throws it.ralvanex.armpclient.exception.ArubaLicensingException
     */
    public void sign(String voucher,String machineIDFilename,String machineIDSignFilename,String extraInfo) throws ArubaLicensingException
    {
    	String url = endPointUrl.concat("sign");
    	try {
    		LicensingRequest licensingRequest=new LicensingRequest();
        	licensingRequest.setExtra_info(extraInfo);
        	licensingRequest.setVoucher(voucher);
        	// The machine-id file must exist before signing. Its raw bytes are Base64-encoded for
        	// the request, and the same path is overwritten by the reply below, so it has to be
        	// read first.
        	licensingRequest.setMachine_id(Base64.toBase64String(Files.readAllBytes(Paths.get(machineIDFilename))));
	    	LicensingResponse response = makeCall(url, "POST", LicensingResponse.class, licensingRequest);
        	// makeCall has already thrown on a non-OK HTTP status. This line checks the separate
        	// status field inside the parsed JSON body.
        	if (!response.getStatus().equalsIgnoreCase("OK")) {
    			logger.error("Errore Licensing request: "+response.getError());
        		throw new ArubaLicensingException(response.getError(),"LICENSING_SERVER_ERROR");
    		}
    		else {
    			logger.debug("Licensing request avvenuta con successo");
    		    
    			String data = response.getData(); 
    			String sign = response.getSign(); 
    			// data and sign arrive Base64-encoded. They are decoded and written as raw bytes,
    			// replacing any previous content of both files.
    			byte[] decodedData = Base64.decode(data);
    	    	FileUtils.writeByteArrayToFile(new File(machineIDFilename), decodedData);
    			byte[] decodedSign = Base64.decode(sign);
    	    	FileUtils.writeByteArrayToFile(new File(machineIDSignFilename), decodedSign);
    		}
    	}
    	catch (ArubaLicensingException ex){
                // Rethrown as is, so the generic handler below does not wrap it a second time.
                throw ex;
    	} catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
            logger.error("Possible number of licenses terminated");
            throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        } catch (Exception ex)
        {
                logger.error(ex.getMessage(),ex);
                throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        }
    }

    /**
     * ottengo il certificato X509 da salvare nella directory di lavoro 
     * 
     * 
     * @param machineUUID
     * @param x509FilePath
     * @throws it.ralvanex.armpclient.exception.ArubaLicensingException
     */
    public void retrieveX509Cert(String machineUUID,String x509FilePath) throws ArubaLicensingException {
        String url = endPointUrl.concat("x509");
        try {                                
            Parameters params = new Parameters();
            params.setName("Machine-UUID");
            params.setValue(machineUUID);
            // No progress indicator is used. downloadFile throws on a non-OK status, and that
            // exception, like any other, is wrapped again as LICENSING_SERVER_ERROR below.
            downloadFile(url, new File(x509FilePath), null, params);
        }
        catch (Exception ex)
        {
                logger.error(ex.getMessage(),ex);
                throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        }
    }
   
    /** 
     * ping al server
     * 
     * @param machineUUID
     * @param checkLicenseActivationStatus
     * @return
     * @throws it.ralvanex.armpclient.exception.ArubaLicensingException
     */
    public PingResponse ping(String machineUUID,boolean checkLicenseActivationStatus) throws ArubaLicensingException {
        String url = endPointUrl.concat("ping");
        try {
        	// The body is the machine fingerprint from FingerPrint. Because the method is PUT and
        	// not GET, the Machine-UUID goes into the header map.
        	PingRequest pingRequest=FingerPrint.getPingRequest();
        	Parameters parameters=new Parameters();
            parameters.setName("Machine-UUID");
            parameters.setValue(machineUUID);
        	PingResponse pingResponse=makeCall(url, "PUT", PingResponse.class, pingRequest, parameters);
        	// With the flag off, an inactive machine is returned normally, and the caller must
        	// check isActive itself.
        	if (checkLicenseActivationStatus) {
        		if (!pingResponse.isActive()) {
        			logger.error("Machine-UUID NOT ACTIVE");
        	        throw new ArubaLicensingException("Machine-UUID NOT ACTIVE","LICENSE_NOT_ACTIVE");
        		} else {
        			logger.info("Machine-UUID ACTIVE");
        		}
        	}
        	return pingResponse;
        }
        catch (ArubaLicensingException ex){
                logger.error(ex.getMessage(), ex);
        		// Rethrown after logging, so it is not wrapped again as LICENSING_SERVER_ERROR.
        		throw ex;
        }
        catch (Exception ex)
        {
                logger.error(ex.getMessage(),ex);
                throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        }
        
    }
    
    /**
     * Recupero le informazioni della policy associate al MUUID
     * 
     * @param machineUUID
     * @param policyName
     * @return
     * @throws it.ralvanex.armpclient.exception.ArubaLicensingException
     */
    public String queryPolicy(String machineUUID,String policyName) throws ArubaLicensingException {
        String url = endPointUrl.concat("query-policy");
        try {
            Parameters machineUUIDParam = new Parameters("Machine-UUID",machineUUID);
            Parameters policyNameParam = new Parameters("Policy-Name",policyName);
            // A GET sends no body, so request is null and both values become query parameters, as
            // in ?Machine-UUID=u&Policy-Name=p.
            QueryPolicyResponse queryPolicyResponse=makeCall(url, "GET", QueryPolicyResponse.class, null, machineUUIDParam,policyNameParam);
            ObjectWriter writer = MapperFactory.writerFor(QueryPolicyResponse.class);
            // The reply is serialized back to a JSON string before the activity check. This string
            // is what callers receive.
            String responseString = writer.writeValueAsString(queryPolicyResponse);
            if (!queryPolicyResponse.isActive()) {
                logger.error("Policy NON ATTIVA");

                throw new ArubaLicensingException("Policy NOT ACTIVE","POLICY_NOT_ACTIVE");
            }
            
            return responseString;
        }
        catch(ArubaLicensingException ex){
            logger.error(ex.getMessage(),ex);
            // Error codes are mapped to client codes: 400 becomes EMPTY_MACHINE_UUID, 401 becomes
            // LICENSE_NOT_ACTIVE and 404 becomes POLICY_NOT_FOUND. Any other code is rethrown
            // unchanged.
            switch (ex.getCodeError()) {
                case "400":
                    throw new ArubaLicensingException("EMPTY Machine-UUID","EMPTY_MACHINE_UUID");
                case "401":
                    throw new ArubaLicensingException("Machine-UUID NOT ACTIVE","LICENSE_NOT_ACTIVE");
                case "404":
                    throw new ArubaLicensingException("Machine-UUID OR POLICY NOT FOUND","POLICY_NOT_FOUND");
                default:
                    throw ex;
            }
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(),ex);
            // Non-licensing failures, such as a JSON writing error, are wrapped as
            // LICENSING_SERVER_ERROR.
            throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        }
    }
    
    
    public String updatePolicy(String machineUUID,String policyName,long addingValue) throws ArubaLicensingException {
        String url = endPointUrl.concat("update-policy");
        try {
            Parameters machineUUIDParam = new Parameters("Machine-UUID",machineUUID);
            Parameters policyNameParam = new Parameters("Policy-Name",policyName);
            // The long is sent as its decimal text; for example, 5 becomes "5" and -3 becomes
            // "-3".
            Parameters addingValueParam = new Parameters("Add-Value", addingValue+"");
            // This is a POST with an empty-string body, which Jackson writes as the JSON text "".
            // The three values go into the header map, not the URL.
            UpdatePolicyResponse updatePolicyResponse=makeCall(url, "POST", UpdatePolicyResponse.class,"", machineUUIDParam,policyNameParam,addingValueParam);
            if (!updatePolicyResponse.isActive()) {
                logger.error("Policy NON ATTIVA");

                throw new ArubaLicensingException("Policy NOT ACTIVE","POLICY_NOT_ACTIVE");
            }
            // Unlike queryPolicy, the reply is serialized only after the activity check has
            // passed.
            return MapperFactory.writerFor(UpdatePolicyResponse.class).writeValueAsString(updatePolicyResponse);
        }
        catch(ArubaLicensingException ex){
            logger.error(ex.getMessage(),ex);
            // Beyond the codes queryPolicy maps, 403 becomes POLICY_CLICK_UPDATE_OVER_LIMIT and
            // 409 becomes POLICY_NEGATIVE_CLICK_UPDATE.
            switch (ex.getCodeError()) {
                case "400":
                    throw new ArubaLicensingException("EMPTY Machine-UUID","EMPTY_MACHINE_UUID");
                case "401":
                    throw new ArubaLicensingException("Machine-UUID NOT ACTIVE","LICENSE_NOT_ACTIVE");
                case "403":
                    throw new ArubaLicensingException("Policy UPDATE OVER THE LIMIT","POLICY_CLICK_UPDATE_OVER_LIMIT");
                case "404":
                    throw new ArubaLicensingException("Machine-UUID OR POLICY NOT FOUND","POLICY_NOT_FOUND");
                case "409":
                    throw new ArubaLicensingException("NEGATIVE UPDATE OR INCONSISTENT POLICY STATUS","POLICY_NEGATIVE_CLICK_UPDATE");
                default:
                    throw ex;
            }
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(),ex);
            throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        }
    }
    
    public String getDuty() throws ArubaLicensingException {
        throw new ArubaLicensingException("Method not yet implement!!!");
    }
    
    
    public String postInfo(String info) throws ArubaLicensingException {
        throw new ArubaLicensingException("Method not yet implement!!!");    
    }
    
    public byte[] getPayLoad(String payloadName) throws ArubaLicensingException {
        throw new ArubaLicensingException("Method not yet implement!!!");
    }
    
    public String postPayLoad(String payloadName,byte[] payload) throws ArubaLicensingException {
        throw new ArubaLicensingException("Method not yet implement!!!");
    }
    
}
