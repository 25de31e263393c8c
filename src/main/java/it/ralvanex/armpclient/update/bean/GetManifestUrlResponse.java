/*
 * Holds the manifest URL the service returns; the field stays null when the reply omits it.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * Reply of update/ws/get_manifest_url.
 */
public class GetManifestUrlResponse implements Serializable {

    private String manifestUrl;

    public String getManifestUrl() {
        return manifestUrl;
    }

    public void setManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }
}
