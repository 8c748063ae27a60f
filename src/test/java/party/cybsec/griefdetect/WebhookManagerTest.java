/*
 * Points the webhook at a local endpoint, or at a closed port, and checks what the plug-in posts
 * and logs for lava-cast detections. The first test switches the webhook on with a config reload,
 * reads the posted JSON embed, and then exercises the area cooldown and a status switched to 500.
 * The second test counts retries after refused connections.
 */
package party.cybsec.griefdetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebhookManagerTest {

    @Test
    void detectionsPostTheEmbedOncePerAreaAndLogErrorStatuses(@TempDir File root) throws Exception {
        // A thread-safe list is used because the handler runs on the HTTP server's own thread
        // while the test reads the list.
        List<String> posts = new CopyOnWriteArrayList<>();
        AtomicInteger status = new AtomicInteger(204);
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        hook.start();
        // %s takes the enabled flag: false for the first server start and true after the reload.
        String webhook = "webhook:\n  enabled: %s\n  url: http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\n";
        try (ServerHarness harness = new ServerHarness(root, webhook.formatted(false) + ServerHarness.FAST)) {
            harness.run("join Steve 5 60 5", "break Steve 5 60 5");
            harness.cast(0);
            harness.await("Chat alert sent");

            harness.writeConfig(webhook.formatted(true) + ServerHarness.FAST);
            harness.run("griefdetect");
            harness.cast(0);
            harness.await("Webhook sent successfully for LavaCast");
            // Exactly one post arrives, because the earlier detection, made while the webhook was
            // disabled, sent nothing.
            assertEquals(1, posts.size());
            JsonNode embed = new ObjectMapper().readTree(posts.get(0)).get("embeds").get(0);
            assertEquals("LavaCast Detection", embed.get("title").asText());
            // The bounding box counts blocks inclusively across the cast: x 1–14 is 14, y 60–90 is
            // 31 and z 1–14 is 14.
            assertEquals("**Type:** LavaCast\n**Confidence:** 100.0%\n**Location:** world:1,60,1\n"
                + "**Blocks:** 4\n**Bounding Box:** 14x31x14", embed.get("description").asText());
            assertEquals(0xFF0000, embed.get("color").asInt());
            // Steve's distance from 1,60,1 is √32 ≈ 5.66, shown to one decimal place as 5.7m.
            assertEquals("[{\"name\":\"Players\",\"value\":\"- Steve (5.7m, Survival)\\n\"},"
                + "{\"name\":\"Teleport\",\"value\":\"`/tp 1 60 1`\"}]", embed.get("fields").toString());
            assertTrue(embed.has("timestamp"));
            assertEquals("GriefDetect v1.0.0", embed.get("footer").get("text").asText());

            // A new detection in the area within the cooldown posts nothing
            harness.cast(0);
            harness.await("Chat alert sent", 3);
            Thread.sleep(200);
            assertEquals(1, posts.size());

            status.set(500);
            // The cast at x 32 lies away from the cooled-down area, so this detection posts and
            // gets the 500.
            harness.cast(32);
            harness.await("Webhook failed with code: 500");
        } finally {
            hook.stop(0);
        }
    }

    @Test
    void aRefusedConnectionIsRetriedAtMostRetryAttemptsTimes(@TempDir File root) throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a free port where connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // areaCooldown 0 lets both detections in the same area send.
        String config = "webhook:\n  enabled: true\n  url: http://127.0.0.1:" + closedPort
            + "\n  retryAttempts: 1\n  retryDelay: 100\n  areaCooldown: 0\n" + ServerHarness.FAST;
        try (ServerHarness harness = new ServerHarness(root, config)) {
            // Two detections in the area fail: only the first is retried
            for (int failures = 1; failures <= 2; failures++) {
                harness.cast(0);
                // Counts are cumulative, so the loop waits for at least one failure line and then
                // for at least two.
                harness.await("Webhook request failed: ", failures);
            }
            harness.await("Retrying webhook for LavaCast");
            // Waiting three retry delays leaves time for a second retry line to show up.
            Thread.sleep(300);
            assertEquals(1, harness.count("Retrying webhook for LavaCast"));
        }
    }
}
