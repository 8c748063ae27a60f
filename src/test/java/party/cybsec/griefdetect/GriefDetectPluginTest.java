/*
 * Starts the plug-in with no config.yml and checks the default settings it writes, that the
 * LavaCastDetector module is registered and that a console reload answers. It then stops the
 * server and checks that the shutdown is logged and that no live GriefDetect-Async thread is left.
 */
package party.cybsec.griefdetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class GriefDetectPluginTest {

    @Test
    void enablingWritesTheDefaultConfigAndRegistersTheCommandAndModule(@TempDir File root) throws Exception {
        ServerHarness harness = new ServerHarness(root, null);
        GriefDetectPlugin plugin = (GriefDetectPlugin) harness.server.getPlugin();

        // SnakeYAML keeps the file's key order, so comparing the flattened list checks both which
        // settings are written and the order they appear in.
        Map<String, Object> written = new Yaml().load(Files.readString(harness.configFile.toPath()));
        assertEquals(List.of("global.enable", "global.async", "permissions.admin", "permissions.reload",
            "permissions.alerts", "permissions.bypass", "webhook.enabled", "webhook.url", "webhook.threshold",
            "webhook.retryAttempts", "webhook.retryDelay", "webhook.areaCooldown", "chat.enabled", "chat.threshold",
            "chat.format", "engine.analysisInterval", "engine.clusterTimeout", "engine.maxClustersPerWorld",
            "modules.LavaCastDetector.enabled", "modules.LavaCastDetector.minBlockCount",
            "modules.LavaCastDetector.minDuration", "modules.LavaCastDetector.suppressionThreshold"),
            keys("", written));

        assertNotNull(plugin.getModuleManager().getModule("LavaCastDetector"));
        harness.run("griefdetect");
        harness.await("GriefDetect configuration reloaded successfully!");

        // The harness is closed by hand, not by try-with-resources, so its output can still be
        // read after the stop.
        harness.close();
        // Gives the async thread time to end after the stop.
        Thread.sleep(100);
        assertTrue(harness.output().contains("GriefDetect disabled"));
        assertFalse(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> thread.getName().equals("GriefDetect-Async") && thread.isAlive()));
    }

    @SuppressWarnings("unchecked")
    private static List<String> keys(String prefix, Map<String, Object> section) {
        List<String> keys = new ArrayList<>();
        section.forEach((key, value) -> {
            if (value instanceof Map) {
                keys.addAll(keys(prefix + key + ".", (Map<String, Object>) value));
            } else {
                keys.add(prefix + key);
            }
        });
        return keys;
    }
}
