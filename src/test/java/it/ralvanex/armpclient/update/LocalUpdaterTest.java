/*
 * Checks that LocalUpdater, given an application folder whose update.tmp names an existing
 * download folder, starts the signed updater tool on the packages found there. The download folder
 * holds a published ApkgTool and a bare demo package. The update runs in a child JVM because a
 * successful update ends that JVM with code 0. The test then compares the arguments the tool
 * recorded, including the child's pid.
 */
package it.ralvanex.armpclient.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.update.bean.manifest.ArtifactType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalUpdaterTest {

    /**
     * The child JVM: LocalUpdater ends it with exit code 0 once it launched the tool, else 3.
     */
    public static void main(String[] args) throws Exception {
        new LocalUpdater(args[0]).update();
        // Reached only if update returns without ending the JVM, giving 3 so the parent's check
        // for 0 fails.
        System.exit(3);
    }

    @Test
    void updateLaunchesTheVerifiedUpdaterToolAndEndsTheJvm(@TempDir Path appDir, @TempDir Path downloaded)
            throws Exception {
        TestSupport.publish(downloaded, "ApkgTool", "win", "1.0.0", TestSupport.updaterTool(), ArtifactType.UPDATER_TOOL);
        Files.write(downloaded.resolve("demo-win-2.0.0.apkg"), TestSupport.zip("demo.jar", "2.0.0"));
        // update.tmp names the download folder, followed by a newline.
        Files.writeString(appDir.resolve("update.tmp"), downloaded + "\n");

        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), LocalUpdaterTest.class.getName(),
                appDir.toString()).inheritIO().start();
        // If the child is still running after the wait, exitValue throws
        // IllegalThreadStateException.
        child.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, child.exitValue());

        Path toolArgs = appDir.resolve("tool-args.txt");
        Path app = appDir.toRealPath();
        // The pid is the child's, since the tool was launched from there. Only demo's package is
        // listed, because ApkgTool's is the tool itself.
        assertEquals("-install " + app + " -apkgs " + downloaded.toRealPath().resolve("demo-win-2.0.0.apkg")
                + " -pid " + child.pid() + " -tmpFile " + app.resolve("update.tmp"), TestSupport.awaitContent(toolArgs));
    }
}
