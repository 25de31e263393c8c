/*
 * Provides shared HTTP plumbing for the client's service calls. The constructor resolves the base
 * endpoint from the working directory's properties and builds one UrlClient, which a RestClient
 * wraps. Downloads go through the UrlClient into a stream, with optional progress reporting. JSON
 * calls go through makeCall, which uses sendRequest to build and send the request, checks the
 * status, and hands the body to getResult for Jackson deserialization. Subclasses append their
 * service path to endPointBaseUrl and call these methods.
 */
package it.ralvanex.armpclient.commons;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectReader;

import config.LicensingProperties;

import it.actalis.ellips.capi.http.arubautils.HttpAdditionalInfoUtils;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.Parameters;
import it.actalis.ellips.capi.http.arubautils.RequestData;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.UrlReturn;
import it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.actalis.ellips.capi.http.arubautils.rest.RestClient;
import it.actalis.ellips.capi.http.arubautils.rest.RestClientRequest;
import it.actalis.ellips.capi.http.arubautils.rest.RestResponse;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.update.ProgressIndicator;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseTransaction {
    
    protected static final Logger logger = LoggerFactory.getLogger(BaseTransaction.class);
    
    private final String ENDPOINT="endpoint";
    /**
     * Read once in the constructor. Subclass paths such as "licensing/ws/" have no leading slash
     * and are joined to this value as is.
     */
    protected String endPointBaseUrl;
    

    private final RestClient restClient; //per le REST call specifiche 
    
    private final UrlClient client; //per l'input/output stream,che non serve in REST, oltre che per ottenere l'URL finale
    
    public BaseTransaction(String workingDir,NetworkConfig networkConfig){
        try {
            endPointBaseUrl = LicensingProperties.getPropValues(workingDir, ENDPOINT);
        } catch (ArubaLicensingException ex) {
            // A missing or unreadable property does not stop construction. The base falls back to
            // "", so every derived URL becomes a bare relative path.
            logger.error("Error reading properties file - null endPointUrl",ex);
            endPointBaseUrl = "";
        } 
        client = new UrlClient(networkConfig);
        // The RestClient reuses the same UrlClient, so REST calls and downloads share one network
        // configuration.
        restClient = new RestClient(client, null, false, logger);
    }
    

    public void downloadFile(String url, File downloadFile,ProgressIndicator progressIndicator,Parameters... parameters) throws ArubaLicensingException {
        UrlReturn ret;
        // The file is opened, and so created or truncated, before the request is made.
        // try-with-resources closes it before the status check below.
        try (FileOutputStream fos = new FileOutputStream(downloadFile)) {
          if (progressIndicator != null) {
            progressIndicator.setState("Download File: "+downloadFile.getName());
          }
          ret = downloadToStream(url, fos, progressIndicator, parameters);
        } catch (Exception ex) {
   		  // Any failure while opening the file or during the transfer is logged and wrapped as
   		  // LICENSING_SERVER_ERROR.
   		  logger.error(ex.getMessage(), ex);
   		  throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ex);
        }
        if (!"OK".equals(ret.getStatus())) {
	        throw new ArubaLicensingException("LICENSING_SERVER_ERROR",ret.getStatusMessage());
        }        
    }
    
	
  	/**
  	 * Returns the raw UrlReturn without inspecting its status, so callers decide what a non-OK
  	 * result means.
  	 */
  	public UrlReturn downloadToStream(String url,OutputStream outputStream,ProgressIndicator progressIndicator,Parameters... parameters) {

  	    RequestData data = null;
  	    // Varargs are non-null unless a caller passes null explicitly. With zero parameters, a
  	    // RequestData with an empty list is still sent.
  	    if (parameters != null) {
  	        data = new RequestData();
  	        List<Parameters> params = Arrays.asList(parameters);
  	        data.setParam(params);
  	    }
    	  
        ProgressNotifier pn = null;
        if (progressIndicator != null) {
        	pn = new ProgressNotifier(progressIndicator);
        }
        // This is always a GET. Progress is reported only when an indicator was given.
        return client.urlRequest(url,"GET",data,null,outputStream,pn);
    }
  	
    /**
     * Adapts the library's download callback to a ProgressIndicator and fixes its minimum at 0
     * when created.
     */
    private class ProgressNotifier implements DownloadProgressNotifier {

        private final ProgressIndicator progressIndicator;

        public ProgressNotifier(ProgressIndicator progressIndicator) {
	        this.progressIndicator = progressIndicator;
    	    this.progressIndicator.setMinimum(0);
        }
        
        @Override
        public void notify(long maximum, long actual) {
        	  // Both longs are cast to int, so byte counts above Integer.MAX_VALUE wrap to other
        	  // values.
        	  progressIndicator.setMaximum((int)maximum);
        	  progressIndicator.setValue((int)actual);
        }    	
    }  	
    
    /**
     * This is the Class-based overload. On a non-OK status it throws with the server's error body
     * as the message, or with the client message when there is no error body. A null responseType
     * skips parsing and returns null.
     */
    public <T> T makeCall(String stringUrl,String method,Class<T> responseType, Object request, Parameters... parameters) throws ArubaLicensingException {
   	    RestResponse restResp = sendRequest(stringUrl, request, method, parameters);
   	    if (!"OK".equals(restResp.getStatus())) {
		    if (restResp.getErrorData()==null) {
				logger.error("Nessun risposta dal server: "+restResp.getMessage());
   	    		throw new ArubaLicensingException(restResp.getMessage());
			} else {
				throw new ArubaLicensingException(new String(restResp.getErrorData()));
			}
		}
   	    if (responseType == null) return null;
   	    return getResult(restResp, MapperFactory.readerFor(responseType));
   }

   public <T> T makeCall(String stringUrl,String method,JavaType responseType, Object request, Parameters... parameters) throws ArubaLicensingException {
   	    RestResponse restResp = sendRequest(stringUrl, request, method, parameters);
   	    if (!"OK".equals(restResp.getStatus())) {
			if (restResp.getErrorData()==null) {
				logger.error("Nessun risposta dal server: "+restResp.getMessage());
   	    		throw new ArubaLicensingException(restResp.getMessage());
			} else {
				// Unlike the Class overload, this one also passes the HTTP status code as text;
				// for example, 404 becomes "404".
				throw new ArubaLicensingException(new String(restResp.getErrorData()),restResp.getStatusCode()+"");
			}
		}
   	    if (responseType == null) return null;
   	    return getResult(restResp, MapperFactory.readerFor(responseType));
   }

   private <T> T getResult(RestResponse restResp,ObjectReader reader) throws ArubaLicensingException {
		// The whole body is logged at debug level before parsing.
		logger.debug("Response:  {}", new String(restResp.getResponseData()));
		try {
			T result=reader.readValue(restResp.getResponseData());
			// A body that parses to null, such as the JSON literal null, is rejected rather than
			// returned.
			if (result==null) throw new ArubaLicensingException("Null Response from Server");
			return result;
		} catch (IOException e) {
			throw new ArubaLicensingException("Error deserializing json response",e);
		}
	}	
   
   
   /**
    * For GET, the parameters become a query string and no body is sent, so request may be null.
    * For other methods, request is serialized to JSON as the body, and the parameters go into the
    * map from HttpAdditionalInfoUtils.getAdditionalHeaders() instead of the URL.
    */
   private RestResponse sendRequest(String stringUrl,Object request,String method, Parameters... parameters) throws ArubaLicensingException {
	   logger.debug("endpoint richiesta {}",stringUrl);
	   RestClientRequest clientRequest=new RestClientRequest();
	   clientRequest.setMethod(method);
	   if ("GET".equalsIgnoreCase(method)) {
		   if (parameters!=null) {
		       StringBuilder urlBuilder=new StringBuilder(stringUrl);
		       // Example: "x/query-policy/" with Machine-UUID=abc and Policy-Name=p becomes
		       // "x/query-policy?Machine-UUID=abc&Policy-Name=p".
		       if (stringUrl.endsWith("/")) {
		    	   urlBuilder.deleteCharAt(urlBuilder.length()-1);
		       }
		       if (parameters.length!=0) urlBuilder.append("?");
		       for (int i=0;i<parameters.length;i++) {
					urlBuilder.append(parameters[i].getName()).append("=").append(parameters[i].getValue());
					if (i<(parameters.length-1)) {
						urlBuilder.append("&");
					}
		       }
		       stringUrl=urlBuilder.toString();
		   }
		   logger.debug("Request:  {}", stringUrl);
	   }
	   else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
                // The writer is chosen from the runtime class, so a List or a plain String such as
                // "" is written in its JSON form.
                MapperFactory.writerFor(request.getClass()).writeValue(baos, request);
			} catch(Throwable t) {
				throw new ArubaLicensingException("Error serializing request",t);
			}
			// The masking pass runs only when debug output is enabled.
			if (logger.isDebugEnabled()) logger.debug("Request:  {}", obfuscatePassword(baos.toString()));
		        
			if (parameters!=null) {
		        	for (Parameters param:parameters) {
		        		HttpAdditionalInfoUtils.getAdditionalHeaders().put(param.getName(), param.getValue());
		        	}
			}
	        clientRequest.setBody(new ByteArrayInputStream(baos.toByteArray()));    
	        clientRequest.setType("JSON");
	   }
        return restClient.sendRequest(stringUrl, clientRequest, null);
	}
   /**
    * Masks, for logging, the first occurrence of each listed field's value in the JSON text. Any
    * exception while masking, such as a value with no closing delimiter, yields an empty string
    * instead.
    */
   private String obfuscatePassword(String objectreq) {
		String strReturn = objectreq;
		try {
			final String[] fieldsToObfuscate = new String[]{"password_fr","otp_fr","token","sessionToken","otp"};
			int i;
			for (String field : fieldsToObfuscate) {
				if ((i = strReturn.indexOf(field)) !=-1) {
					// field.length()+3 skips the field name plus the closing quote, the colon and
					// the opening quote, which assumes compact JSON like "token":"v".
					strReturn =replaceToken(i, field.length()+3, strReturn);
				}
			}
			return strReturn;
		} catch (Exception ex){
			return "";
		}
		
	}
	private String replaceToken(int index,int tokenSize, String strReturn) {
		String toEnd = "\",";
	    if (!strReturn.substring(index+tokenSize).contains(toEnd))
	    	toEnd = "\"}";
	    
	    // Example: in {"token":"abc","n":1}, "token" is at index 2 and tokenSize is 8, so the
	    // value starts at 10. The text from there contains "," so the value ends just before it,
	    // giving abc, and "abc" is replaced by "*****". A last field would be closed by "}
	    // instead.
	    String password = strReturn.substring(index+tokenSize,index+tokenSize+strReturn.substring(index+tokenSize).indexOf(toEnd));
		return strReturn.replace("\""+password+"\"","\"*****\"");
	}

}
