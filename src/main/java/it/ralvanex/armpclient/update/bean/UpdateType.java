/*
 * Only one kind exists, and getValue gives the lowercase text "full", not the constant's name.
 */
package it.ralvanex.armpclient.update.bean;

/**
 * Kind of package an updater produces, sent to update/ws/get_update.
 */
public enum UpdateType {

    FULL("full");

    private final String value;

    UpdateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
