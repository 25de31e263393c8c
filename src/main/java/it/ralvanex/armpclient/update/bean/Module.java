/*
 * Holds one module's name, version and classifier, the same fields GetManifestUrlRequest sends,
 * except that the name property is "name", not "productName".
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * A module to update, as start_update lists it.
 */
public class Module implements Serializable {

    private String name;
    /**
     * Version numbers as ints, so "2.3.1" is major 2, minor 3 and bugfix 1, with versionType null
     * when no type follows.
     */
    private int major;
    private int minor;
    private int bugfix;
    private String versionType;
    /**
     * Classifier text as Classifier.getValue gives it.
     */
    private String classifier;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
