/*
 * Decides which remote module manifests differ from the copies kept in the working directory's
 * .registry folder. getUpdatedModules looks up each remote manifest by name, classifier and
 * version, reads the local copy and compares the two file sets by content hash.
 * getLocalManifestsName separately lists the JSON file names in the registry.
 */
package it.ralvanex.armpclient.update;

import it.ralvanex.armpclient.update.bean.manifest.ProductFile;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestComparator {

    private static final Logger logger = LoggerFactory.getLogger(ManifestComparator.class);

    /**
     * Walks .registry recursively and returns bare file names, so equal names in different
     * subfolders appear twice; a missing or unreadable registry yields an empty list.
     */
    public static List<String> getLocalManifestsName(final String workingDir) {
        try (Stream<Path> registryPaths = Files.walk(new File(workingDir + File.separator + ".registry").toPath())) {
            return registryPaths.filter(filePath -> filePath.toString().endsWith(".json"))
                    .map(filePath -> filePath.getFileName().toString()).collect(Collectors.toList());
        } catch (IOException ex) {
            logger.error("Corrupted registry");
            logger.error(ex.getMessage(), ex);
            return new ArrayList<>();
        }
    }

    public static List<ProductManifest> getUpdatedModules(final List<ProductManifest> remoteManifests, final String workingDir) {
        final List<ProductManifest> toUpdate = new ArrayList<>();

        for (ProductManifest remoteManifest : remoteManifests) {
            // Example: name core, classifier win and version 1.0 map to
            // .registry/core-win-1.0-Manifest.json; a missing file means a new module or a new
            // version, so the manifest is included.
            File localManifestFile = new File(workingDir + File.separator + ".registry" + File.separator + remoteManifest.getName() + "-" + remoteManifest.getClassifier() + "-" + remoteManifest.getVersion() + "-Manifest.json");
            if (!localManifestFile.exists()) {
                toUpdate.add(remoteManifest);
                continue;
            }
            ProductManifest localManifest = null;
            try {
                localManifest = readLocalManifest(localManifestFile);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                logger.info("Unable to read local manifest");
                toUpdate.add(remoteManifest);
                continue;
            }
            if (isModuleUpdated(localManifest, remoteManifest)) {
                toUpdate.add(remoteManifest);
            }
        }

        return toUpdate;
    }

    private static ProductManifest readLocalManifest(final File localManifest) throws IOException {
        try (FileInputStream fis = new FileInputStream(localManifest)) {
            return MapperFactory.readerFor(ProductManifest.class).readValue(fis);
        }
    }

    /**
     * Treats the two file lists as sets of hashes, ignoring order and duplicates: a hash present
     * on one side only means the module changed. A missing local manifest gives true and a missing
     * remote one gives false.
     */
    private static boolean isModuleUpdated(final ProductManifest localManifest, final ProductManifest updatedManifest) {
        if (localManifest == null) {
            return true;
        }

        if (updatedManifest == null) {
            return false;
        }

        List<ProductFile> localFiles = localManifest.getModuleFiles(), remoteFiles = updatedManifest.getModuleFiles();

        // Shortcut for one list empty and the other not; the two loops below would reach the same
        // answer.
        if ((localFiles.isEmpty() && !remoteFiles.isEmpty()) || (!localFiles.isEmpty() && remoteFiles.isEmpty())) {
            return true;
        }

        for (ProductFile localFile : localFiles) {
            if (!findFile(localFile, remoteFiles)) {
                return true;
            }
        }
        for (ProductFile remoteFile : remoteFiles) {
            if (!findFile(remoteFile, localFiles)) {
                return true;
            }
        }
        return false;
    }

    private static boolean findFile(final ProductFile file, final List<ProductFile> files) {
        for (ProductFile candidate : files) {
            // Arrays.equals compares byte contents, so files match by hash alone regardless of
            // name or path; two null hashes also count as a match.
            if (Arrays.equals(candidate.getHash(), file.getHash())) {
                return true;
            }
        }
        return false;
    }
}
