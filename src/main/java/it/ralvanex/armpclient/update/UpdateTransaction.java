/*
 * Client for the update web service. Each request method POSTs its bean to one operation under
 * update/ws/ on the base URL from BaseTransaction and maps the reply to the matching response
 * type. downloadManifest fetches a manifest together with its detached .p7m signature into a given
 * folder.
 */
package it.ralvanex.armpclient.update;

import com.fasterxml.jackson.databind.JavaType;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.commons.BaseTransaction;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.update.bean.EndUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlResponse;
import it.ralvanex.armpclient.update.bean.GetUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.StartUpdateRequest;
import it.ralvanex.armpclient.update.bean.StartUpdateResponse;

import java.io.File;
import java.nio.file.Path;

public class UpdateTransaction extends BaseTransaction {

    private static final String UPDATE_SERVER = "update/ws/";

    private final String endPointUrl;

    public UpdateTransaction(final String workingDir, final NetworkConfig networkConfig) {
        super(workingDir, networkConfig);

        // No separator is inserted, so endPointBaseUrl must already end with one for the operation
        // paths to resolve.
        this.endPointUrl = endPointBaseUrl + UPDATE_SERVER;
    }

    public GetUpdateResponse getUpdate(GetUpdateRequest request) throws ArubaLicensingException {
        final String url = endPointUrl.concat("get_update");
        return makeCall(url, "POST", GetUpdateResponse.class, request);
    }

    public GetManifestUrlResponse getManifestUrl(final GetManifestUrlRequest getManifestUrlRequest) throws ArubaLicensingException {
        final String url = endPointUrl.concat("get_manifest_url");
        return makeCall(url, "POST", GetManifestUrlResponse.class, getManifestUrlRequest);
    }

    public StartUpdateResponse startUpdate(final StartUpdateRequest startUpdateRequest) throws ArubaLicensingException {
        final String url = endPointUrl.concat("start_update");
        return makeCall(url, "POST", StartUpdateResponse.class, startUpdateRequest);
    }

    public void endUpdate(final EndUpdateRequest endUpdateRequest) throws ArubaLicensingException {
        final String url = endPointUrl.concat("end_update");
        // The cast picks the makeCall overload that takes a JavaType when passing null; no
        // response is returned to the caller.
        makeCall(url, "POST", (JavaType) null, endUpdateRequest);
    }

    public File downloadManifest(String manifestUrl, String manifestName, Path downloadFolder, ProgressIndicator progressIndicator) throws ArubaLicensingException {
        try {
            File manifestFile = new File(downloadFolder + File.separator + manifestName);
            downloadFile(manifestUrl, manifestFile, progressIndicator);

            // The signature comes from the manifest URL plus .p7m and is saved as the manifest
            // path plus .p7m, which is the pair verifyApkgTool reads.
            File manifestSignatureFilePath = new File(manifestFile + ".p7m");
            downloadFile(manifestUrl + ".p7m", manifestSignatureFilePath, progressIndicator);
            return manifestFile;
        } catch (ArubaLicensingException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("LICENSING_SERVER_ERROR", ex);
        }
    }
}
