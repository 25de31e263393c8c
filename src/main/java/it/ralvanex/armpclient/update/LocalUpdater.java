/*
 * Applies an update already staged on disk. It finds the ApkgTool package in the recorded
 * temporary folder, loads and verifies its signed manifest, then launches the tool and ends this
 * process.
 */
package it.ralvanex.armpclient.update;

import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LocalUpdater extends Updater {

    public LocalUpdater(final String applicationFolder) {
        super(applicationFolder);
    }

    @Override
    public void update() throws ArubaLicensingException {
        // Stops unless update.tmp names an existing staged folder; this call also sets
        // updateTmpFolder, which findApkgTool walks.
        if (!isAlreadyDownloaded()) {
            logger.debug("Manifest già scaricati");
            return;
        }

        final File apkgToolFile = findApkgTool();
        if (apkgToolFile == null) {
            logger.info("ApkgTool non trovato");
            return;
        }
        apkgFile = apkgToolFile;

        // The manifest sits beside the package with its extension swapped, e.g. ApkgTool-2.apkg
        // gives ApkgTool-2-Manifest.json; the name always has a dot because findApkgTool only
        // matches names ending in .apkg.
        manifestFile = new File(apkgFile.getParent() + File.separator + apkgFile.getName().substring(0, apkgFile.getName().lastIndexOf(".")) + "-Manifest.json");
        if (!manifestFile.exists()) {
            logger.info("Manifest non trovati");
            return;
        }

        // A read failure leaves updateToolManifest null, so verifyApkgTool below rejects the tool.
        try {
            updateToolManifest = MapperFactory.readerFor(ProductManifest.class).readValue(manifestFile);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        if (!verifyApkgTool()) {
            logger.info("Fallita verifica ApkgTool");
            return;
        }

        listModules();

        if (startApkgTool(unzipApkgTool())) {
            logger.debug("Lanciato aggiornamento attraverso ApkgTool...chiusura in corso...");
            // The JVM exits right after the launch; the tool receives this process's pid among its
            // arguments.
            System.exit(0);
        } else {
            logger.debug("Si sono verificati problemi nell'applicazione dell'update tramite apkgtool");
        }
    }

    @Override
    public List<GetUpdateResponse> getUpdateManifests() {
        return null;
    }
}
