/*
 * Checks a server for updates for each installed classifier, then downloads signed product
 * manifests and walks their dependency tree. It compares the remote manifests with the local ones
 * to decide what to install and what to remove, asks the server for an update session, downloads
 * the packages and the updater tool, and launches that tool with the removal list. A recovery path
 * reuses an earlier download when the updater tool is still on disk and passes verification. All
 * work runs on a background thread. Progress goes to the total indicator at fixed percentages, and
 * the outcome goes to the end notifier. Shared state inherited from Updater (temp folder, manifest
 * lists, downloaded package list) is filled by the manifest download step and read by the later
 * steps.
 */
package it.ralvanex.armpclient.update;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.os.OSUtils;
import it.ralvanex.armpclient.protobuf.MachineIDProto;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.EndUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlResponse;
import it.ralvanex.armpclient.update.bean.GetUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.Module;
import it.ralvanex.armpclient.update.bean.StartUpdateRequest;
import it.ralvanex.armpclient.update.bean.StartUpdateResponse;
import it.ralvanex.armpclient.update.bean.UpdatePriority;
import it.ralvanex.armpclient.update.bean.UpdateType;
import it.ralvanex.armpclient.update.bean.manifest.ArtifactType;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.update.bean.manifest.ProductModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.util.encoders.Base64;

public class FullUpdater extends Updater {

    /**
     * Only its identifier is used, and only in get-update requests.
     */
    private MachineIDProto.MachineID machineId;

    /**
     * Built in the constructor from applicationFolder and networkConfig. Every server request and
     * file download goes through it.
     */
    private UpdateTransaction updateTransaction;

    /**
     * Consulted after a session is granted, with the priority from checkVersion. A null gate
     * allows the download.
     */
    private DownloadUpdateGate downloadUpdateGate;

    /**
     * Consulted after all downloads finish and before launching the tool. A null gate allows the
     * update to be applied.
     */
    private ApplyUpdateGate applyUpdateGate;

    /**
     * Compared against the lowercased manifest name in checkVersion, so only a lowercase value can
     * ever match.
     */
    private String productName;

    /**
     * Installed version. UpdaterUtils.splitVersion turns it into at least four parts: major,
     * minor, bugfix and version type.
     */
    private String version;

    /**
     * Preferred classifier. orderClassifierList always places it last in the list of classifiers
     * to check, even when no local manifest mentions it.
     */
    private Classifier classifier;

    private UpdateType updateType;

    /**
     * Receives fixed milestone values from 5 up to 100 through setTotalProgressState.
     */
    private ProgressIndicator totalProgressIndicator;

    /**
     * Handed to every file and manifest download for per-file progress.
     */
    private ProgressIndicator currentProgressIndicator;

    private EndUpdateNotifier endUpdateNotifier;

    /**
     * When null, applicationFolder is searched for local manifests instead.
     */
    private String registryFolder;

    /**
     * Created lazily by rescheduleUpdate and shut down once a session is granted.
     */
    private ScheduledExecutorService service = null;

    public FullUpdater(
            MachineIDProto.MachineID machineId,
            String applicationFolder,
            DownloadUpdateGate downloadUpdateGate,
            ApplyUpdateGate applyUpdateGate,
            String productName,
            String version,
            Classifier classifier,
            UpdateType updateType,
            NetworkConfig networkConfig,
            ProgressIndicator totalProgressIndicator,
            ProgressIndicator currentProgressIndicator,
            EndUpdateNotifier endUpdateNotifier,
            String registryFolder
    ) throws IOException {
        super(applicationFolder);
        this.machineId = machineId;
        this.updateTransaction = new UpdateTransaction(applicationFolder, networkConfig);
        this.downloadUpdateGate = downloadUpdateGate;
        this.applyUpdateGate = applyUpdateGate;
        this.productName = productName;
        this.version = version;
        this.classifier = classifier;
        this.updateType = updateType;
        this.totalProgressIndicator = totalProgressIndicator;
        this.currentProgressIndicator = currentProgressIndicator;
        this.endUpdateNotifier = endUpdateNotifier;
        this.registryFolder = registryFolder;
        // A fresh temp directory prefixed "apkg_up" is created only when no earlier download is
        // detected; otherwise updateTmpFolder keeps its current value, so startUpdate can resume
        // from the earlier files.
        if (!isAlreadyDownloaded())
            updateTmpFolder = Files.createTempDirectory("apkg_up");
    }

    @Override
    public void update() throws ArubaLicensingException {
        // Returns at once. Results reach the caller only through the progress indicator and the
        // notifier, because startUpdate catches every Throwable on the new thread.
        new Thread(this::startUpdate).start();
    }

    private void startUpdate() {
        try {

            // Recovery is tried only when a previous download is flagged and findApkgTool actually
            // returns a file.
            File apkgToolFile = findApkgTool();
            if (alreadyDownloaded && apkgToolFile != null) {
                logger.debug("Manifest già scaricati");
                apkgFile = apkgToolFile;
                // Derives the manifest path from the tool file by replacing the extension. For
                // example, "tool-A-1.2.3.apkg" becomes "tool-A-1.2.3-Manifest.json" in the same
                // folder. A name without a dot makes substring throw, which lands in the catch
                // below.
                manifestFile = new File(
                        apkgFile.getParent()
                                + File.separator
                                + apkgFile.getName()
                                .substring(0, apkgFile.getName().lastIndexOf("."))
                                + "-Manifest.json"
                );
                // On success the earlier download is installed and the network path is skipped by
                // the return. On failure only non-.apkg files are purged, so packages can still be
                // reused after their hash check.
                if (verifyApkgTool()) {
                    listModules();
                    boolean stateInstallApkgTool = startApkgTool(unzipApkgTool());
                    logger.debug("Lanciato aggiornamento attraverso ApkgTool");
                    notifyEndState(stateInstallApkgTool);
                    return;
                } else {
                    logger.info("Fallita verifica ApkgTool");
                    deleteOldManifests();
                }
            }
        } catch (Throwable e) {
            logger.info("Unable to recover update from past download");
            logger.error(e.getMessage(), e);
        }
        try {
            List<GetUpdateResponse> updateResponseList = getUpdateManifests();
            // Null means some classifier had no update. The end state has already been reported,
            // so returning here avoids a second notification.
            if (updateResponseList == null) return;

            update(updateResponseList);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            // Any error ends the run with progress at 100, the message as the state, and a false
            // end state.
            setTotalProgressState("Error: " + e.getMessage(), 100);
            notifyEndState(false);
        }
    }

    @Override
    public List<GetUpdateResponse> getUpdateManifests() throws ArubaLicensingException {
        List<Classifier> installedClassifiers = findInstalledClassifiers();

        List<GetUpdateResponse> updateResponseList = new ArrayList<>();
        for (Classifier installedClassifier : installedClassifiers) {
            logger.debug("processing manifests: {}", installedClassifier.getValue());
            // Reset to 5 on every iteration, so the total progress moves between 5 and 10 once per
            // classifier.
            setTotalProgressState("Check for updates", 5);
            GetUpdateRequest getUpdateRequest = buildGetUpdateRequest(installedClassifier);
            logger.debug("REQUEST FOR CLASSIFIER: {}", getUpdateRequest.getClassifier());
            GetUpdateResponse updateResponse = updateTransaction.getUpdate(getUpdateRequest);
            logger.debug("Update response: {}", updateResponse.getManifestUrl());

            if (!updateResponse.isUpdateFound()) {
                setTotalProgressState("No update found", 100);
                logger.info("No update found");
                notifyEndState(false);
                return null;
            }
            setTotalProgressState("Update found", 10);
            logger.info("Update found");
            updateResponseList.add(updateResponse);
        }
        return updateResponseList;
    }

    /**
     * Removes every occurrence of the preferred classifier, then appends it once. For example, [A,
     * B] with preferred A becomes [B, A], and [B] becomes [B, A].
     */
    private List<Classifier> orderClassifierList(List<Classifier> list) {
        List<Classifier> orderedList = new ArrayList<>();
        for (Classifier item : list) {
            if (!item.equals(classifier))
                orderedList.add(item);
        }
        orderedList.add(classifier);

        return orderedList;
    }

    /**
     * Keeps each Classifier except NO_ARCH whose value appears as a substring of any local
     * manifest file name, in the declaration order of Classifier.values().
     */
    private List<Classifier> findInstalledClassifiers() {
        final List<String> localManifestsNames = ManifestComparator.getLocalManifestsName(
                registryFolder == null ? applicationFolder : registryFolder
        );

        // The lambda parameter shadows the classifier field, so this filter looks at each enum
        // constant, not the preferred one.
        List<Classifier> result = Stream.of(Classifier.values())
                .filter(classifier -> !classifier.equals(Classifier.NO_ARCH))
                .filter(classifier -> localManifestsNames.stream().anyMatch(fileName -> fileName.contains(classifier.getValue())))
                .collect(Collectors.toList());
        return orderClassifierList(result);
    }

    private void update(List<GetUpdateResponse> updateResponseList) throws ArubaLicensingException, IOException {
        // Local names are read before any remote manifest is downloaded, so the comparison below
        // sees only what was already installed.
        List<String> localManifestsName = ManifestComparator.getLocalManifestsName(registryFolder == null ? applicationFolder : registryFolder);
        for (GetUpdateResponse updateResponse : updateResponseList) {
            setTotalProgressState("Downlaod update metadata", 15);
            logger.info("Downlaod update metadata");
            // Each call adds the main manifest and, recursively, its dependencies to the inherited
            // mandatory and optional lists, and may set updateToolManifest.
            downloadManifests(updateResponse.getManifestUrl());
            setTotalProgressState("Metadata downloaded", 20);
            logger.info("Metadata downloaded");
        }

        final List<String> toRemove = new ArrayList<>();
        // Starts with every mandatory remote manifest. categorizeManifests then adds remote
        // manifests that match a locally installed module.
        final List<ProductManifest> toVerify = new ArrayList<>(remoteMandatoryManifests);

        setTotalProgressState("Analize update", 25);
        logger.info("Analize update");
        categorizeManifests(localManifestsName, toRemove, toVerify);
        // The result drives the session request, the downloads and the update priority.
        List<ProductManifest> updatedModules = ManifestComparator.getUpdatedModules(
                toVerify, registryFolder == null ? applicationFolder : registryFolder
        );

        // Stops only when there is nothing to install and nothing to remove. A removal on its own
        // still goes through tryUpdate and launches the tool.
        if (updatedModules.isEmpty() && toRemove.isEmpty()) {
            setTotalProgressState("No updated module found", 100);
            logger.info("No updated modules found");
            notifyEndState(false);
            return;
        }


        tryUpdate(updatedModules, toRemove);
    }

    /**
     * Returns FORCED only when the manifest whose lowercased name equals productName carries a
     * version lower than the installed one, meaning a downgrade. Every other case returns
     * STANDARD, including when the product is absent from the list.
     */
    private UpdatePriority checkVersion(List<ProductManifest> productManifestList) {
        String[] versionInstalledSplitted = UpdaterUtils.splitVersion(version);
        for (ProductManifest updatedModule : productManifestList) {
            if (updatedModule.getName().toLowerCase().equals(productName)) {
                String[] updatedVersionSplitted = UpdaterUtils.splitVersion(updatedModule.getVersion());

                if (isUpdatedVersionLowerThanCurrent(updatedVersionSplitted, versionInstalledSplitted)) {
                    return UpdatePriority.FORCED;
                }
                return UpdatePriority.STANDARD;
            }
        }
        return UpdatePriority.STANDARD;
    }

    /**
     * Compares major, minor and bugfix numerically, in that order, then the version type. Both
     * arrays need at least four elements with numeric first three, or parseInt and indexing throw.
     * Example: updated [1,4,0,"RC1"] against installed [1,4,0,"BETA2"] returns false, because BETA
     * ranks below RC.
     */
    public static boolean isUpdatedVersionLowerThanCurrent(String[] updatedVersion, String[] currentVersion) {
        int majorUpdated = Integer.parseInt(updatedVersion[0]);
        int minorUpdated = Integer.parseInt(updatedVersion[1]);
        int bugfixUpdated = Integer.parseInt(updatedVersion[2]);
        String versionTypeUpdated = updatedVersion[3];

        int majorInstalled = Integer.parseInt(currentVersion[0]);
        int minorInstalled = Integer.parseInt(currentVersion[1]);
        int bugfixInstalled = Integer.parseInt(currentVersion[2]);
        String versionTypeInstalled = currentVersion[3];

        // The first differing numeric part decides. For example, 2.0.0 against 1.9.9 returns false
        // here at the major check.
        if (majorUpdated < majorInstalled)
            return true;
        if (majorUpdated > majorInstalled)
            return false;

        if (minorUpdated < minorInstalled)
            return true;
        if (minorUpdated > minorInstalled)
            return false;

        if (bugfixUpdated < bugfixInstalled)
            return true;
        if (bugfixUpdated > bugfixInstalled)
            return false;

        // Identical types, including both null, mean the versions are equal, which is not lower.
        if (Objects.equals(versionTypeUpdated, versionTypeInstalled))
            return false;

        if (versionTypeUpdated == null)
            return false;
        // An installed version without a type counts as higher than any typed update with the same
        // numbers.
        if (versionTypeInstalled == null)
            return true;

        if (versionTypeUpdated.startsWith("BETA") && versionTypeInstalled.startsWith("RC"))
            return true;
        if (versionTypeUpdated.startsWith("RC") && versionTypeInstalled.startsWith("BETA"))
            return false;

        if (versionTypeUpdated.startsWith("BETA") && versionTypeInstalled.startsWith("BETA")) {
            // The number after the prefix is parsed. "BETA2" against "BETA10" compares 2 with 10
            // and returns true. A bare "BETA" makes parseInt("") throw.
            int versionTypeUpdatedBeta = Integer.parseInt(versionTypeUpdated.replace("BETA", ""));
            int versionTypeInstalledBeta = Integer.parseInt(versionTypeInstalled.replace("BETA", ""));
            if (versionTypeUpdatedBeta < versionTypeInstalledBeta)
                return true;
            if (versionTypeUpdatedBeta > versionTypeInstalledBeta)
                return false;
        }

        if (versionTypeUpdated.startsWith("RC") && versionTypeInstalled.startsWith("RC")) {
            int versionTypeUpdatedRC = Integer.parseInt(versionTypeUpdated.replace("RC", ""));
            int versionTypeInstalledRC = Integer.parseInt(versionTypeInstalled.replace("RC", ""));
            if (versionTypeUpdatedRC < versionTypeInstalledRC)
                return true;
            if (versionTypeUpdatedRC > versionTypeInstalledRC)
                return false;
        }

        // Equal suffix numbers, and any type pair not covered above, count as not lower.
        return false;
    }

    private void tryUpdate(
            List<ProductManifest> updatedModules,
            List<String> toRemove
    ) throws ArubaLicensingException, IOException {

        StartUpdateResponse startUpdateResponse = null;
        // The priority is computed once and passed to both gates.
        UpdatePriority updatePriority = checkVersion(updatedModules);
        // After a recovered download, the session request, the download gate and the marker file
        // are skipped. startUpdateResponse then stays null, which is why endUpdate below is
        // guarded by the same flag.
        if (!alreadyDownloaded) {
            setTotalProgressState("Check session availability", 30);
            logger.info("Check session availability");
            StartUpdateRequest startUpdateRequest = buildStartUpdateRequest(updatedModules);
            startUpdateResponse = updateTransaction.startUpdate(startUpdateRequest);
            if (!startUpdateResponse.isCanUpdate()) {
                setTotalProgressState("Session not available. Try later", 0);
                logger.info("Session not available. Try later");
                // When no session is available, the same arguments are retried one minute later
                // while this run reports false immediately.
                rescheduleUpdate(updatedModules, toRemove);
                notifyEndState(false);
                return;
            }
            // Once a session is granted, any executor created by earlier retries is stopped so no
            // further retry stays queued.
            shutdownService();
            setTotalProgressState("Check download permission", 35);
            logger.info("Check download permission");
            if (downloadUpdateGate != null && !downloadUpdateGate.canDownload(updatePriority)) {
                setTotalProgressState("Update permits denied", 50);
                setTotalProgressState("Stop update", 100);
                logger.info("Update permits denied - Stop update");
                // The granted session is closed before returning, so a denied download does not
                // leave it open on the server.
                endUpdate(startUpdateResponse.getSessionId());
                notifyEndState(false);
                return;
            }

            // Records the temp folder path in updateTmpFile. This happens only after the session
            // and the download permission are both granted.
            createUpdateTmpFile();
        }

        setTotalProgressState("Download updated module", 40);
        downloadUpdate(updatedModules);

        // Downloads the updater-tool package named by updateToolManifest and extracts its
        // executable. A missing tool manifest throws before anything is extracted.
        File apkgTool = downloadApkgTool();
        setTotalProgressState("Download completed", 90);
        logger.info("Download completed");

        // Written before the session is closed and before the apply gate is asked, so the list
        // stays in the temp folder even if applying is denied.
        writeManifestNameToFile(toRemove);
        if (!alreadyDownloaded)
            endUpdate(startUpdateResponse.getSessionId());

        setTotalProgressState("Check apply permission", 90);
        logger.info("Check apply permission");
        // A denied apply ends the run with false without launching anything. The downloaded files
        // stay in the temp folder.
        if (applyUpdateGate != null && !applyUpdateGate.canApply(updatePriority)) {
            notifyEndState(false);
            return;
        }

        setTotalProgressState("Download updater", 95);
        logger.info("Download updater");
        if (apkgTool != null && apkgTool.exists()) {
            setTotalProgressState("Launch updater", 100);
            // The parameters are built from the removal list. They are joined with spaces only for
            // the log line, and the array itself goes to OSUtils.launch.
            final String[] parameters = prepareParametersArray(toRemove);

            logger.info("Launch updater: {}", apkgTool.getAbsolutePath());
            StringBuilder paramsBuilder = new StringBuilder();
            for (String param : parameters) {
                paramsBuilder.append(param).append(" ");
            }
            logger.info("With parameters: {}", paramsBuilder);
            // The end state is whatever OSUtils.launch reports for starting the tool.
            notifyEndState(OSUtils.launch(apkgTool.getCanonicalPath(), parameters));
        } else {
            logger.error("Unable to download ApkgTool");
            // Thrown to the caller's catch, which is startUpdate or the rescheduled task, and that
            // catch reports the error and false.
            throw new ArubaLicensingException("Unable to download ApkgTool");
        }
    }

    /**
     * Writes one name per line to ModulesToRemove.tmp in the temp folder, truncating any earlier
     * copy. An empty list gives an empty file. Write errors are only logged, so the update
     * continues.
     */
    protected void writeManifestNameToFile(List<String> listNameToWrite) {
        File modulesToSave = new File(updateTmpFolder + File.separator + "ModulesToRemove.tmp");
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(modulesToSave))) {
            for (String nameToWrite : listNameToWrite) {
                bufferedWriter.write(nameToWrite);
                bufferedWriter.newLine();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void downloadUpdate(List<ProductManifest> updatedModules) throws ArubaLicensingException {
        // Splits 50 percentage points evenly over the modules, starting from 40. For example, 3
        // modules give a step of 16 and progress 56, 72 and 88. An empty list divides by zero into
        // Infinity, but the loop never runs.
        double step = Math.floor(50d / updatedModules.size());
        double currentValue = 40;
        for (ProductManifest manifest : updatedModules) {
            final String apkgUrl = manifest.getApkgUrl();
            // Uses the pattern name-classifier-version.apkg, the same file name calculateApkgUrl
            // puts at the end of the download URL.
            final File apkgFile = new File(updateTmpFolder.toFile() + File.separator + manifest.getName() + "-" + manifest.getClassifier() + "-" + manifest.getVersion() + ".apkg");
            // A package kept from an earlier run is downloaded again only when its hash check
            // fails.
            if (!isApkgDownloaded(apkgFile, manifest)) {
                updateTransaction.downloadFile(apkgUrl, apkgFile, currentProgressIndicator);
                downloadedApkgs.add(apkgFile);
            }

            currentValue += step;
            setTotalProgressState("Download updated module", currentValue);
            logger.info("Download updated module");
        }
    }

    /**
     * Only files already in downloadedApkgs count. These come from earlier downloads in this run
     * or from deleteOldManifests. A null digest, or one that differs from the Base64-decoded
     * apkgHash, means the package must be downloaded again. On a mismatch the file is deleted,
     * with a second attempt if the first one reports failure.
     */
    private boolean isApkgDownloaded(File apkgFile, ProductManifest manifest) {
        if (!downloadedApkgs.contains(apkgFile))
            return false;

        final byte[] digest = calculateFileDigest(apkgFile);
        if (digest == null)
            return false;

        if (Arrays.equals(Base64.decode(manifest.getApkgHash()), digest))
            return true;
        else if (!UpdaterUtils.deleteFile(apkgFile.toPath()))
            UpdaterUtils.deleteFile(apkgFile.toPath());

        return false;
    }

    /**
     * Matches each local manifest file name by the prefix "name-classifier" against the remote
     * optional list, then the remote mandatory list. For example, "mod-A-1.0.0-Manifest.json"
     * matches remote module "mod" with classifier "A". Matched manifests are added to toVerify,
     * and local names matching neither list go to toRemove.
     */
    private void categorizeManifests(
            List<String> localManifestsName,
            List<String> toRemove,
            List<ProductManifest> toVerify
    ) {
        for (String localManifestName : localManifestsName) {
            boolean found = false;
            for (ProductManifest manifest : remoteOptionalManifests) {
                if (localManifestName.startsWith(manifest.getName() + "-" + manifest.getClassifier())) {
                    toVerify.add(manifest);
                    found = true;
                    break;
                }
            }

            for (ProductManifest manifest : remoteMandatoryManifests) {
                if (localManifestName.startsWith(manifest.getName() + "-" + manifest.getClassifier())) {
                    toVerify.add(manifest);
                    found = true;
                    break;
                }
            }

            if (!found) {
                toRemove.add(localManifestName);
            }
        }

    }

    /**
     * Closes the server session identified by the id returned from startUpdate.
     */
    private void endUpdate(String sessionId) throws ArubaLicensingException {
        EndUpdateRequest endUpdateRequest = new EndUpdateRequest();
        endUpdateRequest.setSessionId(sessionId);

        updateTransaction.endUpdate(endUpdateRequest);
    }

    private void createUpdateTmpFile() {

        try {
            // Files.createFile throws when the file already exists. The exception is only logged,
            // and in that case the folder path is not written.
            Files.createFile(updateTmpFile.toPath());
            try (PrintWriter out = new PrintWriter(updateTmpFile)) {
                out.println(updateTmpFolder.toString());
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Depends on updateToolManifest, which is set only when a dependency with the UPDATER_TOOL
     * artifact type was resolved.
     */
    private File downloadApkgTool() throws ArubaLicensingException {
        return extractExecutable(downloadExecutable(updateToolManifest));
    }

    private File downloadExecutable(ProductManifest manifest) throws ArubaLicensingException {
        if (manifest == null) {
            logger.error("UpdaterTool manifest not found");
            throw new ArubaLicensingException("UpdaterTool manifest not found");
        }

        final String apkgUrl = manifest.getApkgUrl();
        // Assigns the inherited apkgFile field, the same field the recovery path in startUpdate
        // sets from findApkgTool.
        apkgFile = new File(updateTmpFolder.toFile() + File.separator + manifest.getName() + "-" + manifest.getClassifier() + "-" + manifest.getVersion() + ".apkg");
        updateTransaction.downloadFile(apkgUrl, apkgFile, currentProgressIndicator);
        return apkgFile;
    }

    /**
     * Does nothing, not even logging, when no total indicator was given.
     */
    private void setTotalProgressState(String state, double progress) {
        if (totalProgressIndicator != null) {
            totalProgressIndicator.setState(state);
            logger.info("Setting state: " + state);
            totalProgressIndicator.setValue(progress);
        }
    }

    private void downloadManifests(String manifestUrl) throws ArubaLicensingException {
        // The local name keeps the leading slash. For example, ".../dir/x-Manifest.json" gives
        // "/x-Manifest.json".
        manifestFile = updateTransaction.downloadManifest(
                manifestUrl,
                manifestUrl.substring(manifestUrl.lastIndexOf("/")),
                updateTmpFolder, currentProgressIndicator
        );

        // The signature is looked up at the manifest path plus ".p7m". An invalid signature aborts
        // the whole update before the manifest is parsed.
        if (isSignatureInvalid(new File(manifestFile + ".p7m"), manifestFile)) {
            logger.error("manifest signature invalid");
            throw new ArubaLicensingException("manifest signature invalid");
        }

        try {
            logger.debug("attempt to download maniferst: " + manifestUrl);
            ProductManifest manifest = readManifestFile(manifestFile);
            // The package URL is built from the manifest URL's folder, so each package must sit
            // next to its manifest on the server.
            manifest.setApkgUrl(calculateApkgUrl(manifest, manifestUrl));
            remoteMandatoryManifests.add(manifest);
            downloadDependenciesManifest(manifest);
        } catch (IOException ex) {
            throw new ArubaLicensingException(ex.getMessage(), ex);
        }
    }

    /**
     * Resolves dependencies depth-first. For each one, the server returns a manifest URL for its
     * name, version and classifier. The manifest is stored as
     * name-classifier-version-Manifest.json, its signature is checked like the main manifest, and
     * its package URL is derived from that manifest URL.
     */
    private void downloadDependenciesManifest(ProductManifest manifest) throws ArubaLicensingException, IOException {
        for (ProductModule dependency : manifest.getDependencies()) {
            logger.debug("PROCESSING DEPENDENCY: " + dependency.getName());
            GetManifestUrlRequest getManifestUrlRequest = buildGetManifestUrlRequest(dependency);
            GetManifestUrlResponse getManifestUrlResponse = updateTransaction.getManifestUrl(getManifestUrlRequest);

            File dependencyManifestFile = updateTransaction.downloadManifest(
                    getManifestUrlResponse.getManifestUrl(),
                    dependency.getName() + "-" + dependency.getClassifier() + "-" + dependency.getVersion() + "-Manifest.json",
                    updateTmpFolder, currentProgressIndicator
            );

            if (isSignatureInvalid(new File(dependencyManifestFile + ".p7m"), dependencyManifestFile)) {
                logger.error("manifest signature invalid");
                throw new ArubaLicensingException("manifest signature invalid");
            }

            ProductManifest dependencyManifest = readManifestFile(dependencyManifestFile);
            dependencyManifest.setApkgUrl(
                    calculateApkgUrl(dependencyManifest, getManifestUrlResponse.getManifestUrl())
            );

            // The updater-tool manifest goes into neither list, and a later one replaces an
            // earlier one. The continue branches skip manifests that are already listed, including
            // recursion into their dependencies, so a shared dependency is expanded only once.
            if (ArtifactType.UPDATER_TOOL.equals(dependencyManifest.getArtifactType())) {
                updateToolManifest = dependencyManifest;
            } else if (isProductManifestInList(remoteMandatoryManifests, dependencyManifest))
                continue;
            else if (dependency.isOptional()) {
                if (isProductManifestInList(remoteOptionalManifests, dependencyManifest))
                    continue;
                else
                    remoteOptionalManifests.add(dependencyManifest);
            } else {
                remoteMandatoryManifests.add(dependencyManifest);
            }

            if (dependencyManifest.getDependencies() != null && !dependencyManifest.getDependencies().isEmpty())
                downloadDependenciesManifest(dependencyManifest);
        }
    }


    /**
     * Two manifests count as the same when name, version and classifier are all equal.
     */
    public boolean isProductManifestInList(List<ProductManifest> list, ProductManifest target) {
        for (ProductManifest obj : list) {
            if (obj.getName().equals(target.getName()) &&
                    obj.getVersion().equals(target.getVersion()) &&
                    obj.getClassifier().equals(target.getClassifier())) {
                return true;
            }
        }
        return false;
    }

    // Retries the update after one minute when no update session is available
    private void rescheduleUpdate(List<ProductManifest> updatedModules, List<String> toRemove) {
        // One executor is reused across retries, and each retry that finds no session schedules a
        // single new attempt.
        if (service == null) {
            service = Executors.newSingleThreadScheduledExecutor();
        }
        service.schedule(() -> {
            try {
                tryUpdate(updatedModules, toRemove);
            } catch (Throwable ex) {
                logger.error(ex.getMessage(), ex);
                setTotalProgressState("Error: " + ex.getMessage(), 100);
                notifyEndState(false);
            }
        }, 1, TimeUnit.MINUTES);
    }

    private StartUpdateRequest buildStartUpdateRequest(List<ProductManifest> updatedModules) {
        StartUpdateRequest startUpdateRequest = new StartUpdateRequest();
        List<Module> modules = new ArrayList<>();
        for (ProductManifest productManifest : updatedModules) {
            Module module = new Module();
            module.setName(productManifest.getName());

            // Same four-part split as isUpdatedVersionLowerThanCurrent, so a version with fewer
            // parts or non-numeric numbers throws here.
            String[] versionSplit = UpdaterUtils.splitVersion(productManifest.getVersion());
            module.setMajor(Integer.parseInt(versionSplit[0]));
            module.setMinor(Integer.parseInt(versionSplit[1]));
            module.setBugfix(Integer.parseInt(versionSplit[2]));
            module.setVersionType(versionSplit[3]);

            module.setClassifier(productManifest.getClassifier());

            modules.add(module);

        }

        startUpdateRequest.setProductModuleList(modules);
        return startUpdateRequest;
    }

    /**
     * Keeps the manifest URL up to and including its last slash and appends
     * name-classifier-version.apkg. For example, ".../dir/x-Manifest.json" for module "mod",
     * classifier "A", version "1.2.3" gives ".../dir/mod-A-1.2.3.apkg".
     */
    private String calculateApkgUrl(ProductManifest manifest, String manifestUrl) {
        return manifestUrl.substring(0, manifestUrl.lastIndexOf("/") + 1) +
                manifest.getName() + "-" +
                manifest.getClassifier() + "-" +
                manifest.getVersion() + ".apkg";
    }

    private GetManifestUrlRequest buildGetManifestUrlRequest(ProductModule dependency) {
        GetManifestUrlRequest getManifestUrlRequest = new GetManifestUrlRequest();
        getManifestUrlRequest.setProductName(dependency.getName());
        String[] versionSplit = UpdaterUtils.splitVersion(dependency.getVersion());
        getManifestUrlRequest.setMajor(Integer.parseInt(versionSplit[0]));
        getManifestUrlRequest.setMinor(Integer.parseInt(versionSplit[1]));
        getManifestUrlRequest.setBugfix(Integer.parseInt(versionSplit[2]));
        getManifestUrlRequest.setVersionType(versionSplit[3]);

        getManifestUrlRequest.setClassifier(dependency.getClassifier());
        return getManifestUrlRequest;
    }

    /**
     * Same request as the overload below, but it uses the preferred classifier field.
     */
    private GetUpdateRequest buildGetUpdateRequest() {
        GetUpdateRequest getUpdateRequest = new GetUpdateRequest();
        getUpdateRequest.setUpdateType(updateType.getValue());
        getUpdateRequest.setClassifier(classifier.getValue());

        String[] versionSplit = UpdaterUtils.splitVersion(version);
        getUpdateRequest.setMajorVersion(Integer.parseInt(versionSplit[0]));
        getUpdateRequest.setMinorVersion(Integer.parseInt(versionSplit[1]));
        getUpdateRequest.setBugfixVersion(Integer.parseInt(versionSplit[2]));
        getUpdateRequest.setVersionType(versionSplit[3]);

        getUpdateRequest.setMachineId(machineId.getIdentifier());
        return getUpdateRequest;
    }

    /**
     * The parameter shadows the field, so the request names the classifier being checked, while
     * version, update type and machine id come from the fields.
     */
    private GetUpdateRequest buildGetUpdateRequest(Classifier classifier) {
        GetUpdateRequest getUpdateRequest = new GetUpdateRequest();
        getUpdateRequest.setUpdateType(updateType.getValue());
        getUpdateRequest.setClassifier(classifier.getValue());

        String[] versionSplit = UpdaterUtils.splitVersion(version);
        getUpdateRequest.setMajorVersion(Integer.parseInt(versionSplit[0]));
        getUpdateRequest.setMinorVersion(Integer.parseInt(versionSplit[1]));
        getUpdateRequest.setBugfixVersion(Integer.parseInt(versionSplit[2]));
        getUpdateRequest.setVersionType(versionSplit[3]);

        getUpdateRequest.setMachineId(machineId.getIdentifier());
        return getUpdateRequest;
    }

    // Keeps already downloaded packages and deletes everything else in the temporary folder
    private void deleteOldManifests() {
        // The walk includes the folder root and its subfolders. Found .apkg files are registered
        // in downloadedApkgs so downloadUpdate can reuse them after a hash check.
        try (Stream<Path> tmpPaths = Files.walk(updateTmpFolder)) {
            tmpPaths.forEach(filePath -> {
                if (filePath.toString().endsWith(".apkg"))
                    downloadedApkgs.add(filePath.toFile());
                else
                    UpdaterUtils.deleteFile(filePath);
            });
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void shutdownService() {
        // shutdownNow also cancels a retry that is scheduled but not yet started.
        if (service != null)
            service.shutdownNow();
    }

    private void notifyEndState(boolean state) {
        // Without a notifier, the outcome is visible only through the progress indicator and the
        // log.
        if (endUpdateNotifier != null)
            endUpdateNotifier.notify(state);
        else
            logger.debug("no notification callback");
    }
}
