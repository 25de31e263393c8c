/*
 * Checks the update rules without any server. It covers how a version string is split into major,
 * minor, bugfix and an optional type, and how two split versions are ordered: by the numbers
 * first, then by type, with a release above RC and RC above BETA. It also checks which offered
 * manifests count as updated when compared with those saved in the working folder's .registry.
 */
package it.ralvanex.armpclient.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.update.bean.manifest.ProductFile;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateRulesTest {

    /**
     * True only when updated is strictly lower than current. Equal versions give false.
     */
    private static boolean lower(String updated, String current) {
        return FullUpdater.isUpdatedVersionLowerThanCurrent(UpdaterUtils.splitVersion(updated),
                UpdaterUtils.splitVersion(current));
    }

    @Test
    void splitVersionGivesMajorMinorBugfixAndType() {
        // With no suffix, the fourth slot is null.
        assertArrayEquals(new String[]{"2", "3", "1", null}, UpdaterUtils.splitVersion("2.3.1"));
        assertArrayEquals(new String[]{"2", "3", "1", "RC1"}, UpdaterUtils.splitVersion("2.3.1-RC1"));
    }

    @Test
    void versionsCompareByNumbersThenByType() {
        assertTrue(lower("1.9.9", "2.0.0"));
        assertFalse(lower("3.0.0", "2.9.9"));
        assertTrue(lower("2.0.9", "2.1.0"));
        assertTrue(lower("2.1.0", "2.1.1"));
        assertFalse(lower("2.1.1", "2.1.1"));
        // A plain release outranks an RC of the same numbers, and BETA is below RC. Within one
        // type, the higher number wins, so RC3 is not lower than RC2.
        assertFalse(lower("2.1.1", "2.1.1-RC1"));
        assertTrue(lower("2.1.1-RC1", "2.1.1"));
        assertTrue(lower("2.1.1-BETA3", "2.1.1-RC1"));
        assertFalse(lower("2.1.1-RC1", "2.1.1-BETA3"));
        assertTrue(lower("2.1.1-BETA1", "2.1.1-BETA2"));
        assertFalse(lower("2.1.1-RC3", "2.1.1-RC2"));
    }

    @Test
    void updatedModulesAreTheNewOrChangedOnes(@TempDir Path workingDir) throws Exception {
        ProductManifest fresh = manifest("fresh", 1);
        ProductManifest changed = manifest("changed", 2);
        ProductManifest same = manifest("same", 3);
        Path registry = Files.createDirectory(workingDir.resolve(".registry"));
        // The registry holds changed with a different hash and an identical copy of same. fresh is
        // absent from it.
        for (ProductManifest local : Arrays.asList(manifest("changed", 9), same)) {
            MapperFactory.writerFor(ProductManifest.class).writeValue(
                    registry.resolve(local.getName() + "-win-1.0.0-Manifest.json").toFile(), local);
        }

        List<ProductManifest> updated =
                ManifestComparator.getUpdatedModules(Arrays.asList(fresh, changed, same), workingDir.toString());

        // The result keeps the order of the offered list and leaves out same.
        assertEquals(Arrays.asList("fresh", "changed"), Arrays.asList(updated.get(0).getName(), updated.get(1).getName()));
        assertEquals(2, updated.size());
    }

    /**
     * The single module file's one-byte hash is the only field that differs between manifests of
     * the same name.
     */
    private static ProductManifest manifest(String name, int hash) {
        ProductManifest manifest = new ProductManifest();
        manifest.setName(name);
        manifest.setClassifier("win");
        manifest.setVersion("1.0.0");
        ProductFile file = new ProductFile();
        file.setHash(new byte[]{(byte) hash});
        manifest.setModuleFiles(Arrays.asList(file));
        return manifest;
    }
}
