/*
 * Names a module that another module depends on, by name, classifier and version string. optional
 * is read through isOptional and stays false when the manifest omits it.
 */
package it.ralvanex.armpclient.update.bean.manifest;

import java.io.Serializable;

/**
 * A dependency of a module.
 */
public class ProductModule implements Serializable {

    private String name;
    private String classifier;
    private String version;
    private boolean optional;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }
}
