/*
 * Base for applying a staged update. It locates the folder recorded in update.tmp, checks the
 * ApkgTool package against a signed manifest, extracts its executable and launches it with the
 * packages to install and the modules to remove. The methods share mutable state and must run in
 * order: isAlreadyDownloaded sets updateTmpFile and updateTmpFolder, which every folder walk and
 * the argument list need. A subclass then sets apkgFile, manifestFile and updateToolManifest
 * before verifyApkgTool, and listModules fills downloadedApkgs before prepareParametersArray reads
 * it.
 */
package it.ralvanex.armpclient.update;

import com.sun.jna.Platform;

import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.os.OSUtils;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Updater {

    protected static final Logger logger = LoggerFactory.getLogger(Updater.class);

    protected final String applicationFolder;

    /**
     * Staged update folder read from update.tmp; it is null until isAlreadyDownloaded succeeds,
     * and Files.walk throws NullPointerException on null, so every walk needs that call first.
     */
    protected Path updateTmpFolder;

    protected final List<ProductManifest> remoteOptionalManifests = new ArrayList<>();
    protected final List<ProductManifest> remoteMandatoryManifests = new ArrayList<>();
    protected ProductManifest updateToolManifest = null;
    /**
     * Filled by listModules and only ever appended to, so a second call lists each package twice.
     */
    protected final List<File> downloadedApkgs = new ArrayList<>();

    protected boolean alreadyDownloaded = false;
    /**
     * updateTmpFile is set by isAlreadyDownloaded and passed to the tool as -tmpFile; manifestFile
     * and apkgFile are set by the subclass before verification.
     */
    protected File updateTmpFile = null, manifestFile = null, apkgFile = null;

    public Updater(final String applicationFolder) {
        this.applicationFolder = applicationFolder;
    }

    public abstract void update() throws ArubaLicensingException;
    public abstract List<GetUpdateResponse> getUpdateManifests() throws ArubaLicensingException;

    /**
     * Reads update.tmp in the application folder and strips every CR and LF. Empty content deletes
     * the marker. A %done% prefix means the previous update finished, so the folder after the
     * six-character prefix is removed along with the marker (e.g. %done%/tmp/u1 deletes /tmp/u1).
     * Any other content must name an existing folder, which becomes updateTmpFolder. Only that
     * last case returns true, and any exception returns false.
     */
    protected boolean isAlreadyDownloaded() {
        updateTmpFile = new File(applicationFolder + File.separator + "update.tmp");
        if (!updateTmpFile.exists()) {
            logger.info("File temporaneo non creato");
            return false;
        }
        String tmpFolderPath;
        try {
            byte[] folderPath = Files.readAllBytes(updateTmpFile.toPath());
            tmpFolderPath = new String(folderPath, StandardCharsets.UTF_8);
            tmpFolderPath = tmpFolderPath.replace("\n", "").replace("\r", "");
            if (tmpFolderPath.isEmpty()) {
                UpdaterUtils.deleteFile(updateTmpFile.toPath());
                logger.info("Path cartella temporanea vuoto, cancello l'intero percorso: " + tmpFolderPath);
                return false;
            }

            if (tmpFolderPath.startsWith("%done%")) {
                File oldTemp = new File(tmpFolderPath.substring(6));
                if (oldTemp.exists()) {
                    deleteDirectory(oldTemp);
                    Files.delete(updateTmpFile.toPath());
                    logger.info("Cartella temporanea old cancellata");
                    return false;
                } else {
                    logger.info("Path cartella temporanea errato: " + tmpFolderPath);
                    return false;
                }
            }

            File tmpFolder = new File(tmpFolderPath);
            // A recorded folder that no longer exists makes the marker stale, so the marker is
            // deleted.
            if (!tmpFolder.exists()) {
                UpdaterUtils.deleteFile(updateTmpFile.toPath());
                return false;
            }

            updateTmpFolder = tmpFolder.toPath();

            alreadyDownloaded = true;
            logger.info("File già scaricato");
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Deletes depth-first, children before their parent, because a directory must be empty to be
     * removed. listFiles returns null for a non-directory or an I/O error, and then nothing is
     * deleted; individual delete results are ignored.
     */
    private void deleteDirectory(final File dirPath) {
        File[] files = dirPath.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
            file.delete();
        }

        dirPath.delete();
    }

    /**
     * Checks run in this order: manifest loaded, hash present, manifest signature valid, then the
     * SHA-256 of apkgFile against the base64 hash from the manifest. Because the signature check
     * comes first, the hash is only compared after the manifest holding it has passed.
     */
    protected boolean verifyApkgTool() {
        if (updateToolManifest == null) {
            logger.error("Updater tool manifest not found");
            return false;
        }
        if (updateToolManifest.getApkgHash() == null) {
            logger.error("ApkgTool hash inside updater tool manifest not found");
            return false;
        }
        if (isSignatureInvalid(new File(manifestFile + ".p7m"), manifestFile)) {
            logger.error("manifest signature invalid");
            return false;
        }

        final byte[] calculatedDigest = calculateFileDigest(apkgFile);
        try {
            // A null digest from a read failure never equals the decoded array, and malformed
            // base64 throws into the catch; both cases end as false.
            if (Arrays.equals(Base64.decode(updateToolManifest.getApkgHash()), calculatedDigest)) {
                return true;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }

    protected void listModules() {
        // Collects every .apkg anywhere under the staged folder except the ApkgTool* packages,
        // which findApkgTool handles separately.
        try (Stream<Path> tmpPaths = Files.walk(updateTmpFolder)) {
            downloadedApkgs.addAll(tmpPaths.map(Path::toFile)
                    .filter(filePath -> filePath.getName().endsWith(".apkg") && !filePath.getName().startsWith("ApkgTool"))
                    .collect(Collectors.toList()));
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    protected File findApkgTool() {
        // Returns the first match in walk order, so when several ApkgTool packages exist,
        // directory listing order decides which one is used.
        try (Stream<Path> tmpPaths = Files.walk(updateTmpFolder)) {
            Optional<File> optionalPath = tmpPaths.map(Path::toFile)
                    .filter(filePath -> filePath.getName().endsWith(".apkg") && filePath.getName().startsWith("ApkgTool"))
                    .findFirst();
            if (optionalPath.isPresent()) {
                return optionalPath.get();
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    protected File unzipApkgTool() {
        // Searches the folder again instead of using apkgFile. It returns null on any extraction
        // failure, which startApkgTool reports as a failed launch.
        final File apkgToolFile = findApkgTool();
        if (apkgToolFile != null) {
            try {
                return extractExecutable(apkgToolFile);
            } catch (ArubaLicensingException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return null;
    }

    protected boolean startApkgTool(File apkgToolFile) {
        if (apkgToolFile == null) {
            logger.error("ApkgTool not found");
            return false;
        }
        List<String> toRemove = new ArrayList<>();
        // ModulesToRemove.tmp holds one module name per line; if it is missing or unreadable, the
        // error is logged and the tool runs with nothing to remove.
        try (Stream<String> stream = Files.lines(Paths.get(updateTmpFolder + File.separator + "ModulesToRemove.tmp"))) {
            stream.forEach(toRemove::add);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // do nothing and continue...
        }

        try {
            String[] parameters = prepareParametersArray(toRemove);

            logger.info("Launch updater: " + apkgToolFile.getAbsolutePath());
            StringBuilder paramsBuilder = new StringBuilder();
            for (String param : parameters) {
                paramsBuilder.append(param).append(" ");
            }
            logger.info("With parameters: " + paramsBuilder);

            return OSUtils.launch(apkgToolFile.getCanonicalPath(), parameters);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
        return false;
    }

    /**
     * Builds the tool's arguments in a fixed order, e.g. -install /app -apkgs /tmp/u1/m.apkg
     * -remove mod-A -pid 4242 -tmpFile /app/update.tmp. The -apkgs and -remove groups are omitted
     * when empty. Paths are canonicalised, while module names are passed exactly as read.
     */
    protected String[] prepareParametersArray(List<String> toRemove) throws IOException {
        List<String> params = new ArrayList<>();
        params.add("-install");
        params.add(getEscapedCanonicalPath(applicationFolder));
        if (!downloadedApkgs.isEmpty()) {
            params.add("-apkgs");
            for (File apkgPath : downloadedApkgs) {
                params.add(getEscapedCanonicalPath(apkgPath));
            }
        }
        if (!toRemove.isEmpty()) {
            params.add("-remove");
            for (String manifestName : toRemove) {
                params.add(manifestName);
            }
        }
        params.add("-pid");
        params.add("" + OSUtils.getCurrentProcessPid());
        params.add("-tmpFile");
        params.add(getEscapedCanonicalPath(updateTmpFile));

        return params.toArray(new String[0]);
    }

    private File getFile(String fileName, String root) {
        File ret;
        ret = Paths.get(root + File.separator + fileName).toFile();
        logger.info("check " + ret.getAbsolutePath());
        if (ret.exists()) {
            return ret;
        }
        ret = Paths.get(root + File.separator + "users" + File.separator + "apps" + File.separator + fileName).toFile();
        logger.info("check " + ret.getAbsolutePath());
        if (ret.exists()) {
            return ret;
        }
        return null;
    }

    private String getEscapedCanonicalPath(final String path) throws IOException {
        return getEscapedCanonicalPath(new File(path));
    }

    private String getEscapedCanonicalPath(final File file) throws IOException {
        // On Windows the canonical path is wrapped in double quotes; other platforms get it bare.
        if (Platform.isWindows()) {
            return "\"" + file.getCanonicalPath() + "\"";
        }
        return file.getCanonicalPath();
    }

    /**
     * Returns true when the detached CMS signature in signatureFile does not verify over the bytes
     * of signedFile, so callers treat true as failure. Each signer is checked against the first
     * embedded certificate matching its identifier. No signers, or any exception, also gives true;
     * this includes a signer with no matching certificate, where iterator().next() throws
     * NoSuchElementException.
     */
    protected boolean isSignatureInvalid(final File signatureFile, final File signedFile) {
        try (FileInputStream fis = new FileInputStream(signatureFile);
             ASN1InputStream asn1InputStream = new ASN1InputStream(fis)) {

            CMSProcessable signedCMSData = new CMSProcessableFile(signedFile);
            CMSSignedData cmsSignedData = new CMSSignedData(signedCMSData, ContentInfo.getInstance(asn1InputStream.readObject()));

            Store<X509CertificateHolder> certs = cmsSignedData.getCertificates();
            Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return true;
            }

            for (SignerInformation signer : signers) {
                Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certCollection.iterator().next()))) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // should return true to indicate that something is broken
        }
        return true;
    }

    /**
     * Streams the file through SHA-256 in 8 KB blocks, so large packages are never loaded whole;
     * read returns -1 at end of file, which ends the loop. Returns null on any error.
     */
    protected byte[] calculateFileDigest(final File filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, bytesRead);
            }
            return digest.digest();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Expects a zip whose first entry is the executable file. It writes only that entry into
     * updateTmpFolder under the entry's name and ignores any later entries. An empty zip or a
     * directory as first entry is rejected, and any I/O error is wrapped in
     * ArubaLicensingException.
     */
    protected File extractExecutable(final File apkgFile) throws ArubaLicensingException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(apkgFile))) {
            ZipEntry entry = zis.getNextEntry();
            if (entry == null) {
                throw new ArubaLicensingException("ApkgTool zip is empty");
            }
            if (entry.isDirectory()) {
                throw new ArubaLicensingException("ApkgTool zip must contain only the executable");
            }

            File executableFile = new File(updateTmpFolder + File.separator + entry.getName());
            try (FileOutputStream fos = new FileOutputStream(executableFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            zis.closeEntry();

            return executableFile;
        } catch (IOException ex) {
            throw new ArubaLicensingException("Unable to extract ApkgTool", ex);
        }
    }

    /**
     * Unlike the inline read in LocalUpdater, lets the IOException reach the caller.
     */
    protected ProductManifest readManifestFile(final File manifest) throws IOException {
        return MapperFactory.readerFor(ProductManifest.class).readValue(manifest);
    }
}
