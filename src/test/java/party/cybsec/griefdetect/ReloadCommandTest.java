/*
 * Checks who may run the griefdetect reload command: the console, ops, and players holding the
 * reload node named in config.yml. A reload makes a renamed node take effect.
 */
package party.cybsec.griefdetect;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloadCommandTest {

    @Test
    void onlyTheConsoleOpsAndHoldersOfTheConfiguredNodeReload(@TempDir File root) throws Exception {
        try (ServerHarness harness = new ServerHarness(root, null)) {
            harness.run("join Op 0 60 0 op", "join Bob 0 60 0", "join Carl 0 60 0", "as Bob griefdetect", "as Op griefdetect");
            harness.await("[to Bob] \u00A7cYou don't have permission to use this command.");
            harness.await("[to Op] \u00A7aGriefDetect configuration reloaded successfully!");
            assertFalse(harness.output().contains("Plugin reloaded by Bob"));

            // Rename the reload node: after a reload the new node is the one checked
            harness.writeConfig(Files.readString(harness.configFile.toPath()).replace("reload: griefdetect.reload", "reload: gd.reload"));
            // The console reload has to run before Bob and Carl try, so gd.reload is the node
            // checked. Carl's old griefdetect.reload then no longer lets him reload.
            harness.run("grant Bob gd.reload", "grant Carl griefdetect.reload", "griefdetect", "as Bob griefdetect", "as Carl griefdetect");
            harness.await("Plugin reloaded by CONSOLE");
            harness.await("Plugin reloaded by Bob");
            harness.await("[to Carl] \u00A7cYou don't have permission to use this command.");
        }
    }
}
