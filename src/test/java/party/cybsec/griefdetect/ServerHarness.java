package party.cybsec.griefdetect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Runs GriefDetect in the stand-in server in a folder of its own, driven by console lines
 * and read back through the console output.
 */
class ServerHarness implements AutoCloseable {

    /** Quick analysis for tests: a cluster is evaluated 200 ms after its first block. */
    static final String FAST = """
        engine:
          analysisInterval: 50
        modules:
          LavaCastDetector:
            minBlockCount: 100000
            minDuration: 200
        """;

    final File configFile;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final StandInServer server;

    /**
     * Starts the server after writing config.yml, when one is given.
     */
    ServerHarness(File root, String config) throws Exception {
        configFile = new File(root, "plugins/GriefDetect/config.yml");
        // With null nothing is written, and the plugin is left to create its own config.
        if (config != null) {
            writeConfig(config);
        }
        // Autoflush and UTF-8 keep output() current and the section signs intact for matching.
        server = new StandInServer(root, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.start();
    }

    void writeConfig(String yaml) throws IOException {
        // The plugin folder may not exist yet when this runs before start.
        configFile.getParentFile().mkdirs();
        Files.writeString(configFile.toPath(), yaml);
    }

    void run(String... lines) {
        for (String line : lines) {
            server.dispatch(line);
        }
    }

    /**
     * Builds a tall, sparse lava cast of four blocks in the chunk whose west edge is x0:
     * its shape alone scores it above every default threshold.
     */
    void cast(int x0) {
        // The blocks span x0+1 to x0+14, y 60 to 90 and z 1 to 14: a 14x31x14 box, 6076 in volume,
        // holding four blocks. The first, (x0+1, 60, 1), is where alerts point.
        run("flow " + (x0 + 1) + " 60 1", "flow " + (x0 + 14) + " 60 14 ICE",
            "form " + (x0 + 1) + " 90 14 STONE", "form " + (x0 + 14) + " 90 1 OBSIDIAN");
    }

    String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    int count(String text) {
        // Pattern.quote makes the text literal, and limit -1 keeps trailing empty parts, so a
        // match at the very end still counts: "ab ab" split on "ab" gives three parts, so two
        // matches.
        return output().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Waits until the output holds the text the given number of times.
     */
    void await(String text, int times) throws InterruptedException {
        // Waits at most four seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 4000;
        while (count(text) < times) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("No \"" + text + "\" in:\n" + output());
            }
            Thread.sleep(20);
        }
    }

    void await(String text) throws InterruptedException {
        await(text, 1);
    }

    @Override
    public void close() {
        server.stop();
    }
}
