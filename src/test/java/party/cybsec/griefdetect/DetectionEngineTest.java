/*
 * Runs the plug-in in ServerHarness and checks, only through console and player output, which lava
 * casts end in chat alerts and who gets them. Each test writes config.yml before the server starts
 * or before a console "griefdetect" reload, then places blocks by console lines. Positive checks
 * wait for an expected line, while negative ones sleep past the analysis time and then count
 * lines.
 */
package party.cybsec.griefdetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectionEngineTest {

    /**
     * Inserts "enabled: false" at minDuration's four-space indent, making it a key of
     * LavaCastDetector beside FAST's thresholds.
     */
    private static final String MODULE_OFF = ServerHarness.FAST.replace("minDuration", "enabled: false\n    minDuration");

    @Test
    void castAlertsStaffWithTheNearestPlayers(@TempDir File root) throws Exception {
        // A ten-minute minDuration outlasts every four-second await, so this alert comes from the
        // cluster reaching minBlockCount 4.
        String config = """
            engine:
              analysisInterval: 50
            modules:
              LavaCastDetector:
                minBlockCount: 4
                minDuration: 600000
            """;
        try (ServerHarness harness = new ServerHarness(root, config)) {
            harness.run("join Steve 5 60 5 op", "join Alice 20 60 20", "join Bob 6 60 6",
                "grant Alice griefdetect.alerts", "break Steve 5 60 5", "break Alice 20 60 20");
            // Snow is no lava cast: these four blocks start no cluster in chunk 1
            harness.run("form 17 60 1 SNOW", "form 30 60 14 SNOW", "form 17 90 14 SNOW", "form 30 90 1 SNOW");
            harness.cast(0);

            // Distances run from 1,60,1, the cast's first block, cut to whole metres: Steve at √32
            // ≈ 5.66 gives 5m and Alice at √722 ≈ 26.87 gives 26m. Bob, at √50 ≈ 7.07, is nearer
            // than Alice yet absent from the list, and he is the one joiner who breaks no block.
            harness.await("[to Alice] \u00A7c[GriefDetect] \u00A77LavaCast \u00A7fat \u00A76world:1,60,1 \u00A77(100%) [Steve (5m), Alice (26m)]");
            harness.await("[to Steve] \u00A7c[GriefDetect] \u00A77LavaCast \u00A7fat \u00A76world:1,60,1");
            // Four more blocks in the alerted cluster make its next detection
            harness.cast(0);
            harness.await("Chat alert sent: &c[GriefDetect] &7LavaCast &fat &6world:1,60,1", 2);
            assertFalse(harness.output().contains("[to Bob]"));
            assertFalse(harness.output().contains("world:17,60,1"));
        }
    }

    @Test
    void noAlertWhilePluginOrModuleIsDisabled(@TempDir File root, @TempDir File otherRoot) throws Exception {
        try (ServerHarness harness = new ServerHarness(root, "global:\n  enable: false\n" + ServerHarness.FAST)) {
            harness.run("join Steve 5 60 5 op");
            harness.cast(0);
            // A negative check has no line to await, so it sleeps well past FAST's 200 ms
            // evaluation time.
            Thread.sleep(500);
            assertEquals(0, harness.count("Chat alert sent"));

            harness.writeConfig(ServerHarness.FAST);
            harness.run("griefdetect");
            // No new cast follows the reload, so this alert comes from the four blocks placed
            // while the plug-in was disabled.
            harness.await("Chat alert sent");

            harness.writeConfig(MODULE_OFF);
            harness.run("griefdetect");
            harness.cast(32);
            Thread.sleep(500);
            assertEquals(1, harness.count("Chat alert sent"));
        }
        try (ServerHarness harness = new ServerHarness(otherRoot, MODULE_OFF)) {
            assertTrue(harness.output().contains("Module registered but disabled: LavaCastDetector"));
            harness.run("join Steve 5 60 5 op");
            harness.cast(0);
            Thread.sleep(500);
            assertEquals(0, harness.count("Chat alert sent"));
        }
    }

    @Test
    void generatorsClustersPastTheWorldLimitAndAlertedClustersWithoutNewBlocksAreNotAlerted(@TempDir File root) throws Exception {
        String config = """
            engine:
              analysisInterval: 50
              maxClustersPerWorld: 2
            modules:
              LavaCastDetector:
                minBlockCount: 100000
                minDuration: 200
                suppressionThreshold: 0.0
            """;
        try (ServerHarness harness = new ServerHarness(root, config)) {
            harness.run("join Steve 17 60 1 op");
            // A full 4x4x4 cube in chunk 1, formed fast enough to score 100, looks like a cobblestone generator
            for (int i = 0; i < 64; i++) {
                if (i == 63) {
                    Thread.sleep(30);
                }
                // Block i lands at x 16 + i/16, y 60 + (i/4)%4, z i%4, which fills x 16–19, y
                // 60–63 and z 0–3.
                harness.run("flow " + (16 + i / 16) + " " + (60 + i / 4 % 4) + " " + i % 4);
            }
            harness.cast(0);
            // After the cube and the chunk-0 cast, this chunk-2 cast is a third cluster in the
            // world, past maxClustersPerWorld 2.
            harness.cast(32);

            harness.await("&6world:1,60,1");
            Thread.sleep(400);
            // Once alerted, a cluster waits for new blocks before it is scored again
            assertEquals(1, harness.count("&6world:1,60,1"));
            assertFalse(harness.output().contains("world:16,60,0"));
            assertFalse(harness.output().contains("world:33,60,1"));

            // Mining above suppressionThreshold (0 here) of its blocks makes it no generator
            harness.run("break Steve 17 61 1");
            // Breaking one of the cube's 64 blocks mines 1/64 ≈ 0.016 of it, above 0.0, so the
            // cube now alerts under its first block, 16,60,0.
            harness.await("&6world:16,60,0");
        }
    }
}
