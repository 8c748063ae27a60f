package party.cybsec.griefdetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.griefdetect.core.ConfidenceEngine;

class ConfidenceEngineTest {

    @Test
    void bandsProximityBoundsAndThresholds(@TempDir File root) throws Exception {
        try (ServerHarness harness = new ServerHarness(root, null)) {
            harness.run("join Steve 0 64 0");
            // No config is written, so the engine scores with the plugin's default settings.
            ConfidenceEngine engine = ((GriefDetectPlugin) harness.server.getPlugin()).getConfidenceEngine();
            World near = Bukkit.getOnlinePlayers().iterator().next().getLocation().getWorld();
            // A world made here holds none of the online players, unlike Steve's world.
            World empty = new World("empty");

            // Just under the edges: volume 10, growth 25, radius 5, duration 5, span 5, irregularity 5
            assertEquals(55.0, score(engine, near, 99, 9999, 9, 1, 0));
            // On the edges: 25 + 40 + 15 + 15 + 15 + 5, halved with no player within 50 blocks
            assertEquals(57.5, score(engine, empty, 100, 10000, 6, 8, 0));
            // A fill of exactly 0.8 scores 15 and of exactly 0.1 scores 70; no duration, no growth
            assertEquals(40.0, score(engine, near, 8, 0, 9, 0, 0));
            assertEquals(95.0, score(engine, near, 1, 0, 9, 0, 0));
            // Top bands add up to 280, held at 100
            assertEquals(100.0, score(engine, near, 2000, 1000, 100, 24, 0));

            // Each threshold counts as reached at its exact value: 25 is kept, 50 alerts chat and
            // 75 posts the webhook.
            assertTrue(engine.shouldIgnore(24.9));
            assertFalse(engine.shouldIgnore(25.0));
            assertFalse(engine.shouldAlertChat(49.9));
            assertTrue(engine.shouldAlertChat(50.0));
            assertFalse(engine.shouldWebhook(74.9));
            assertTrue(engine.shouldWebhook(75.0));
        }
    }

    /** Scores a cluster spanning (0, 64, 0) to (dx, 64 + dy, dz) around its first block. */
    private static double score(ConfidenceEngine engine, World world, int blocks, long duration, int dx, int dy, int dz) {
        // The box is inclusive, 1 + dx by 1 + dy by 1 + dz, so dx 9 with dy = dz = 0 gives volume
        // 10, and 8 blocks fill 0.8.
        return engine.calculateConfidence("LavaCast", world, new Location(world, 0, 64, 0),
            0, 64, 0, dx, 64 + dy, dz, blocks, duration);
    }
}
