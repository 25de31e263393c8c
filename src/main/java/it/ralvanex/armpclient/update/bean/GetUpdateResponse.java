/*
 * Answers get_update, and updateFound falls back to false and manifestUrl to null when the reply
 * omits them.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * Reply of update/ws/get_update: whether a newer version exists, and the URL of its manifest.
 */
public class GetUpdateResponse implements Serializable {

    /**
     * Read through isUpdateFound, so Jackson maps it to the JSON property "updateFound".
     */
    private boolean updateFound;
    private String manifestUrl;

    public boolean isUpdateFound() {
        return updateFound;
    }

    public void setUpdateFound(boolean updateFound) {
        this.updateFound = updateFound;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public void setManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }
}
