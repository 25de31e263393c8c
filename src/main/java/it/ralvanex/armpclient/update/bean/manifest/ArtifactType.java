/*
 * A single-constant enum that Jackson reads by constant name from the JSON string "UPDATER_TOOL".
 */
package it.ralvanex.armpclient.update.bean.manifest;

/**
 * Kind of a published artifact. UPDATER_TOOL marks the tool that applies the downloaded packages.
 */
public enum ArtifactType {

    UPDATER_TOOL
}
