package it.ralvanex.armpclient.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.os.OSUtils.RegistryRoot;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSUtilsTest {

    @Test
    void theRegistryOfTheCurrentUserIsAFileUnderItsHome(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            OSUtils.writeRegistry(RegistryRoot.CURRENT_USER, "Vendor\\App", "key", "value");

            assertTrue(Files.exists(home.resolve(".agilibJava/Vendor/App/agilib.conf")));
            assertEquals("value", OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "Vendor\\App", "key"));
            assertNull(OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "Vendor\\App", "other"));
            assertEquals("REGISTRY_ROOT_NOT_VALID", assertThrows(ArubaLicensingException.class,
                    () -> OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "Vendor\\None", "key")).getCodeError());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void launchStartsAnExecutableWithItsArguments(@TempDir Path dir) throws Exception {
        Path script = Files.writeString(dir.resolve("tool.sh"), "#!/bin/sh\necho \"$@\" > \"$1\"\n");
        Path out = dir.resolve("out.txt");

        assertTrue(OSUtils.launch(script.toString(), new String[]{out.toString(), "second"}));

        assertEquals(out + " second", TestSupport.awaitContent(out));
        assertEquals(ProcessHandle.current().pid(), OSUtils.getCurrentProcessPid());
    }
}
