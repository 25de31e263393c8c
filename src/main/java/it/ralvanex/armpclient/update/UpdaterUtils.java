/*
 * Static helpers for the updater: a write check, version splitting, and a delete that reports
 * failure as false and does not throw.
 */
package it.ralvanex.armpclient.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterUtils {

    private static final Logger logger = LoggerFactory.getLogger(UpdaterUtils.class);

    /**
     * Files.isWritable is also false when the file does not exist.
     */
    public static boolean canWrite(final File file) {
        return Files.isWritable(file.toPath());
    }

    /**
     * Splits "major.minor.bugfix" with an optional version type after a '-' or '.', for example
     * "2.3.1-RC1" gives {"2", "3", "1", "RC1"} and "2.3.1" gives {"2", "3", "1", null}.
     */
    public static String[] splitVersion(final String version) {
        // The limit 4 keeps any further '-' or '.' in the fourth part, so "2.3.1-RC-2" gives
        // {"2","3","1","RC-2"}, and copyOf pads a short split with null, so "2.3" gives
        // {"2","3",null,null}.
        return Arrays.copyOf(version.split("[.-]", 4), 4);
    }

    /**
     * Deletes the file if it exists; false when it could not be deleted.
     */
    public static boolean deleteFile(final Path path) {
        try {
            // Any IOException, such as a non-empty directory or a locked file, is logged and gives
            // false.
            Files.deleteIfExists(path);
            return true;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }
}
