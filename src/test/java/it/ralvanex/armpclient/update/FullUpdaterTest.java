package it.ralvanex.armpclient.update;

import static it.ralvanex.armpclient.TestSupport.dependency;
import static it.ralvanex.armpclient.TestSupport.publish;
import static it.ralvanex.armpclient.TestSupport.zip;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.protobuf.MachineIDProto;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.StartUpdateRequest;
import it.ralvanex.armpclient.update.bean.UpdateType;
import it.ralvanex.armpclient.update.bean.manifest.ArtifactType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BackEndStandIn;

class FullUpdaterTest {

    /**
     * Instance fields, so every test gets new folders.
     */
    @TempDir
    Path repository;

    @TempDir
    Path appDir;

    private BackEndStandIn standIn;
    /**
     * A thread-safe list, because the end of an update is awaited through a future rather than on
     * return from update().
     */
    private final List<Double> totalProgress = new CopyOnWriteArrayList<>();

    @BeforeEach
    void publishAndStart() throws Exception {
        // demo has no artifact type. Only ApkgTool is published as the UPDATER_TOOL, carrying the
        // script that records its arguments.
        publish(repository, "demo", "win", "2.0.0", zip("demo.jar", "2.0.0"), null,
                dependency("ApkgTool", "win", "1.0.0"), dependency("lib", "noarch", "1.1.0"));
        publish(repository, "lib", "noarch", "1.1.0", zip("lib.jar", "1.1.0"), null);
        publish(repository, "ApkgTool", "win", "1.0.0", TestSupport.updaterTool(), ArtifactType.UPDATER_TOOL);
        standIn = BackEndStandIn.start(0, repository, repository, "demo", 1);
        TestSupport.pointAt(appDir, standIn.getBaseUrl());
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    /**
     * Built as ARMPClient builds it.
     */
    private FullUpdater updater(String version, DownloadUpdateGate downloadGate, ApplyUpdateGate applyGate,
            EndUpdateNotifier notifier) throws Exception {
        ProgressIndicator total = new ProgressIndicator() {
            public void setMinimum(int minimum) { }
            public void setMaximum(int maximum) { }
            public void setValue(int value) { totalProgress.add((double) value); }
            public void setValue(double value) { totalProgress.add(value); }
            public void setState(String state) { }
        };
        // Machine machine-1 with the WIN classifier and a FULL update. The same indicator is
        // passed twice, so both progress streams land in totalProgress.
        return new FullUpdater(MachineIDProto.MachineID.newBuilder().setIdentifier("machine-1").build(),
                appDir.toString(), downloadGate, applyGate, "demo", version, Classifier.WIN, UpdateType.FULL, null,
                total, total, notifier, null);
    }

    private boolean update(String version, DownloadUpdateGate downloadGate, ApplyUpdateGate applyGate) throws Exception {
        // The notifier completes this future with its boolean, which becomes update's result.
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        updater(version, downloadGate, applyGate, ended::complete).update();
        // If no end is notified within 60 seconds, get throws TimeoutException and the test fails.
        return ended.get(60, SECONDS);
    }

    @Test
    void updateDownloadsTheNewerVersionAndLaunchesTheUpdaterTool() throws Exception {
        // Installed 1.0.0 against published 2.0.0, with both gates agreeing.
        assertTrue(update("1.0.0", priority -> true, priority -> true));
        assertEquals(100.0, totalProgress.get(totalProgress.size() - 1));

        Path toolArgs = appDir.resolve("tool-args.txt");
        // update.tmp holds the download folder's path. Paths are compared as real paths, which is
        // how the tool receives them.
        Path tmp = Path.of(Files.readString(appDir.resolve("update.tmp")).trim()).toRealPath();
        Path app = appDir.toRealPath();
        // Only demo's and lib's packages are passed, not the tool's own. The pid is this JVM's
        // because the updater runs in it.
        assertEquals("-install " + app + " -apkgs " + tmp.resolve("demo-win-2.0.0.apkg") + " "
                + tmp.resolve("lib-noarch-1.1.0.apkg") + " -pid " + ProcessHandle.current().pid()
                + " -tmpFile " + app.resolve("update.tmp"), TestSupport.awaitContent(toolArgs));
    }

    @Test
    void aDownloadGateThatSaysNoEndsTheSession() throws Exception {
        // Refusing the download ends the update with false and leaves no update.tmp. A new
        // startUpdate afterwards still answers canUpdate, so the refused session left nothing
        // open.
        assertFalse(update("1.0.0", priority -> false, priority -> true));
        assertTrue(new UpdateTransaction(appDir.toString(), null).startUpdate(new StartUpdateRequest()).isCanUpdate());
        assertFalse(Files.exists(appDir.resolve("update.tmp")));
    }

    @Test
    void anApplyGateThatSaysNoKeepsTheDownloadAndLaunchesNothing() throws Exception {
        // Refusing to apply keeps the downloaded package and update.tmp but never starts the tool.
        assertFalse(update("1.0.0", priority -> true, priority -> false));
        Path tmp = Path.of(Files.readString(appDir.resolve("update.tmp")).trim());
        assertTrue(Files.exists(tmp.resolve("demo-win-2.0.0.apkg")));
        assertFalse(Files.exists(appDir.resolve("tool-args.txt")));
    }

    @Test
    void noNewerVersionOrABrokenSignatureEndsTheUpdate() throws Exception {
        // The installed version equals the published one, so there is nothing to update.
        assertFalse(update("2.0.0", priority -> true, priority -> true));

        // A signature that is valid but over lib's manifest must not pass for demo's.
        Files.copy(repository.resolve("lib-noarch-1.1.0-Manifest.json.p7m"),
                repository.resolve("demo-win-2.0.0-Manifest.json.p7m"), StandardCopyOption.REPLACE_EXISTING);
        assertFalse(update("1.0.0", priority -> true, priority -> true));

        // A CMS structure with no signer and empty content.
        Files.write(repository.resolve("demo-win-2.0.0-Manifest.json.p7m"), new CMSSignedDataGenerator()
                .generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded());
        assertFalse(update("1.0.0", priority -> true, priority -> true));

        // Re-signing restores demo, so only the dependency lib's signature is broken. The update
        // must still fail and no tool may run.
        TestSupport.sign(repository.resolve("demo-win-2.0.0-Manifest.json"));
        Files.copy(repository.resolve("ApkgTool-win-1.0.0-Manifest.json.p7m"),
                repository.resolve("lib-noarch-1.1.0-Manifest.json.p7m"), StandardCopyOption.REPLACE_EXISTING);
        assertFalse(update("1.0.0", priority -> true, priority -> true));
        assertFalse(Files.exists(appDir.resolve("tool-args.txt")));
    }

    @Test
    void getUpdateManifestsAnswersTheNewerManifestOfTheInstalledClassifier() throws Exception {
        // Gates and notifier may be null when only the manifests are queried.
        List<GetUpdateResponse> responses = updater("1.2.3", null, null, null).getUpdateManifests();

        assertEquals(1, responses.size());
        // Only the win manifest of demo 2.0.0 is returned.
        assertTrue(responses.get(0).getManifestUrl().endsWith("/demo-win-2.0.0-Manifest.json"));
    }
}
