/*
 * Describes the installed product to get_update: the kind of package wanted, one classifier, the
 * installed version split into numbers and a type, and the machine id. Unlike the licensing beans,
 * its JSON property names are camelCase, because they follow these getters.
 */
package it.ralvanex.armpclient.update.bean;

import java.io.Serializable;

/**
 * Body of update/ws/get_update: the installed version of the product for one classifier.
 */
public class GetUpdateRequest implements Serializable {

    /**
     * Text of an UpdateType, such as "full" from UpdateType.FULL.getValue().
     */
    private String updateType;
    private String classifier;
    /**
     * For an installed "2.3.1-RC1" this is 2, with minorVersion 3, bugfixVersion 1 and versionType
     * RC1; an int field never set is sent as 0.
     */
    private int majorVersion;
    private int minorVersion;
    private int bugfixVersion;
    private String versionType;
    private String machineId;

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getBugfixVersion() {
        return bugfixVersion;
    }

    public void setBugfixVersion(int bugfixVersion) {
        this.bugfixVersion = bugfixVersion;
    }

    public String getVersionType() {
        return versionType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
}
