/*
 * Names one module by product name, the three numeric version parts, an optional version type and
 * a classifier, so the service can answer with that module's manifest URL.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * Body of update/ws/get_manifest_url: one module at one version and classifier.
 */
public class GetManifestUrlRequest implements Serializable {

    private String productName;
    /**
     * For "2.3.1-RC1", split as UpdaterUtils.splitVersion does, this is major 2, minor 3, bugfix 1
     * and versionType RC1.
     */
    private int major;
    private int minor;
    private int bugfix;
    /**
     * Null for a plain release, just as splitVersion gives null when no type follows bugfix.
     */
    private String versionType;
    /**
     * Classifier text as Classifier.getValue gives it, for example "win" or "noarch".
     */
    private String classifier;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getBugfix() {
        return bugfix;
    }

    public void setBugfix(int bugfix) {
        this.bugfix = bugfix;
    }

    public String getVersionType() {
        return versionType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }
}
