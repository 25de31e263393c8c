/*
 * A fixed set of installer classifiers, each carrying the lowercase text used in requests and in
 * published file names.
 */
package it.ralvanex.armpclient.update.bean;

/**
 * The installer a product was installed with. Its value is the classifier in the names of the
 * published manifests and packages, for example app-win-2.3.1-Manifest.json.
 */
public enum Classifier {

    /**
     * Modules that fit every installer; never looked up as an installed classifier.
     */
    NO_ARCH("noarch"),

    WIN("win");

    /**
     * getValue, not name(), gives that text, so WIN gives "win" and NO_ARCH gives "noarch".
     */
    private final String value;

    Classifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
