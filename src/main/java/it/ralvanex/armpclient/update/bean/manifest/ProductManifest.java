/*
 * Describes one published module as read from its manifest: its identity (name, classifier,
 * version), where its package is and how to check it, the files it installs, the modules it needs
 * and its artifact kind. Unknown properties in the manifest are ignored by the shared mapper.
 */
package it.ralvanex.armpclient.update.bean.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Manifest of a published module: apkgHash is the Base64 SHA-256 of its package, moduleFiles the files it installs.
 */
public class ProductManifest implements Serializable {

    private String name;
    private String classifier;
    /**
     * One version string, for example "2.3.1", not split into parts as the request beans are.
     */
    private String version;
    /**
     * A SHA-256 digest is 32 bytes, so its Base64 form is 44 characters ending in one '=', and a
     * downloaded package can be checked by hashing it and comparing the encoded result.
     */
    private String apkgHash;
    private String apkgUrl;
    /**
     * Both lists start empty, so a manifest without them gives an empty list rather than null; an
     * explicit JSON null still reaches the setter and leaves null.
     */
    private List<ProductFile> moduleFiles = new ArrayList<>();
    private List<ProductModule> dependencies = new ArrayList<>();
    /**
     * Null unless the manifest names a kind.
     */
    private ArtifactType artifactType;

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

    public String getApkgHash() {
        return apkgHash;
    }

    public void setApkgHash(String apkgHash) {
        this.apkgHash = apkgHash;
    }

    public String getApkgUrl() {
        return apkgUrl;
    }

    public void setApkgUrl(String apkgUrl) {
        this.apkgUrl = apkgUrl;
    }

    public List<ProductFile> getModuleFiles() {
        return moduleFiles;
    }

    public void setModuleFiles(List<ProductFile> moduleFiles) {
        this.moduleFiles = moduleFiles;
    }

    public List<ProductModule> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<ProductModule> dependencies) {
        this.dependencies = dependencies;
    }

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public void setArtifactType(ArtifactType artifactType) {
        this.artifactType = artifactType;
    }
}
