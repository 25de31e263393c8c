/*
 * Tests OSUtils' file-backed registry and its process launching. The registry test points
 * user.home at a temporary folder and restores it afterwards. main lets the launch test run
 * OSUtils.launch again in a child JVM, with os.name set to Mac OS X and a fake screen placed first
 * on PATH. This way the Mac path is observed on any host, and the child's exit code reports
 * whether launch succeeded.
 */
package it.ralvanex.armpclient.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.os.OSUtils.RegistryRoot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSUtilsTest {

    /**
     * The child JVM: launches args[0] with the other arguments, and exits 0 when that started.
     */
    public static void main(String[] args) {
        // Exit code 3 marks launch returning false. The parent expects 0.
        System.exit(OSUtils.launch(args[0], Arrays.copyOfRange(args, 1, args.length)) ? 0 : 3);
    }

    @Test
    void theRegistryOfTheCurrentUserIsAFileUnderItsHome(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // user.home is a JVM-wide property, so it is restored in finally even when an assertion
        // fails.
        System.setProperty("user.home", home.toString());
        try {
            OSUtils.writeRegistry(RegistryRoot.CURRENT_USER, "Vendor\\App", "key", "value");

            // The backslash-separated path maps to nested folders under .agilibJava, ending in
            // agilib.conf.
            assertTrue(Files.exists(home.resolve(".agilibJava/Vendor/App/agilib.conf")));
            assertEquals("value", OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "Vendor\\App", "key"));
            // A missing key in an existing path gives null, while a missing path throws
            // REGISTRY_ROOT_NOT_VALID.
            assertNull(OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "Vendor\\App", "other"));
            assertEquals("REGISTRY_ROOT_NOT_VALID", assertThrows(ArubaLicensingException.class,
                    () -> OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "Vendor\\None", "key")).getCodeError());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void launchStartsAnExecutableWithItsArguments(@TempDir Path dir) throws Exception {
        // The script writes all its arguments into the file named by its first argument.
        Path script = Files.writeString(dir.resolve("tool.sh"), "#!/bin/sh\necho \"$@\" > \"$1\"\n");
        Path out = dir.resolve("out.txt");

        assertTrue(OSUtils.launch(script.toString(), new String[]{out.toString(), "second"}));

        // echo joins the arguments with single spaces, giving "<dir>/out.txt second".
        assertEquals(out + " second", TestSupport.awaitContent(out));
        assertEquals(ProcessHandle.current().pid(), OSUtils.getCurrentProcessPid());

        // On a Mac the executable and its arguments are handed to screen, which detaches it
        Path screen = Files.writeString(dir.resolve("screen"), "#!/bin/sh\necho \"$@\" > " + dir + "/screen.txt\n");
        // The fake screen must be executable to be found and run through PATH.
        screen.toFile().setExecutable(true);
        // Starts a child JVM with the same classpath that runs main above. The -D flag overrides
        // os.name for that JVM only.
        ProcessBuilder mac = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dos.name=Mac OS X", "-cp", System.getProperty("java.class.path"), OSUtilsTest.class.getName(),
                script.toString(), "second").inheritIO();
        // Putting the folder first on PATH makes the child find the fake screen before any real
        // one.
        mac.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
        assertEquals(0, mac.start().waitFor());
        // The fake screen records what it received, so this checks the -d -m flags put before the
        // script and its argument.
        assertEquals("-d -m " + script + " second", TestSupport.awaitContent(dir.resolve("screen.txt")));
    }
}
