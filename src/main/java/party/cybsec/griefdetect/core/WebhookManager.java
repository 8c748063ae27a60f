/*
 * Builds an embed-style JSON message for each detection event and posts it asynchronously to the
 * configured webhook URL. Each event is sent at most once per world chunk within a cooldown
 * window. sendWebhook checks the enabled flag and URL, then keys the event by world and chunk and
 * skips it while that key's last send time is inside the cooldown. It then builds the body with
 * createWebhookPayload and enqueues an OkHttp call whose WebhookCallback logs the outcome and
 * counts failures per chunk and detection type. Settings are copied from PluginConfig at
 * construction and again by reload.
 */
package party.cybsec.griefdetect.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;

public class WebhookManager {
    private final GriefDetectPlugin plugin;
    private final PluginConfig config;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Time in milliseconds when a request was last queued, per "world:chunkX:chunkZ" key.
     */
    private final ConcurrentHashMap<String, Long> areaCooldowns;
    /**
     * Failure count per area key plus detection type. It is written from OkHttp callback threads,
     * hence the concurrent map.
     */
    private final ConcurrentHashMap<String, Integer> retryCounts;
    
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    
    /**
     * Copies of PluginConfig values that change only through loadConfiguration, so edits to the
     * config take effect after reload().
     */
    private boolean enabled;
    private String webhookUrl;
    private int retryAttempts;
    private long retryDelay;
    private long areaCooldown;
    
    public WebhookManager(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
        this.objectMapper = new ObjectMapper();
        this.areaCooldowns = new ConcurrentHashMap<>();
        this.retryCounts = new ConcurrentHashMap<>();
        loadConfiguration();
    }
    
    private void loadConfiguration() {
        this.enabled = config.isWebhookEnabled();
        this.webhookUrl = config.getWebhookUrl();
        this.retryAttempts = config.getWebhookRetryAttempts();
        this.retryDelay = config.getWebhookRetryDelay();
        // The config value is in seconds, for example 30 becomes 30000 ms. That matches the
        // millisecond differences taken from System.currentTimeMillis.
        this.areaCooldown = config.getWebhookCooldown() * 1000L; // Convert to milliseconds
    }
    
    public void sendWebhook(DetectionEvent event) {
        // An empty URL disables sending just as the flag does. The URL must not be null here.
        if (!enabled || webhookUrl.isEmpty()) {
            return;
        }
        
        String areaKey = getAreaKey(event.getWorld(), event.getCenter());
        long currentTime = System.currentTimeMillis();
        
        // Check area cooldown
        if (areaCooldowns.containsKey(areaKey) && 
            currentTime - areaCooldowns.get(areaKey) < areaCooldown) {
            return;
        }
        
        // Create webhook payload
        ObjectNode payload = createWebhookPayload(event);
        
        try {
            String jsonPayload = objectMapper.writeValueAsString(payload);
            RequestBody body = RequestBody.create(JSON, jsonPayload);
            
            Request request = new Request.Builder()
                .url(webhookUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build();
            
            // Send asynchronously
            httpClient.newCall(request).enqueue(new WebhookCallback(areaKey, event.getDetectionType()));
            
            // Update cooldown
            areaCooldowns.put(areaKey, currentTime);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to send webhook: " + e.getMessage());
        }
    }
    
    private ObjectNode createWebhookPayload(DetectionEvent event) {
        ObjectNode embed = objectMapper.createObjectNode();
        
        // Set embed properties
        embed.put("title", "LavaCast Detection");
        // Bounding box sides are inclusive: minX 10 and maxX 12 give a width of 3.
        embed.put("description", String.format(
            "**Type:** %s\n**Confidence:** %.1f%%\n**Location:** %s:%d,%d,%d\n" +
            "**Blocks:** %d\n**Bounding Box:** %dx%dx%d",
            event.getDetectionType(),
            event.getConfidence(),
            event.getWorld().getName(),
            event.getCenter().getBlockX(),
            event.getCenter().getBlockY(),
            event.getCenter().getBlockZ(),
            event.getBlockCount(),
            event.getMaxX() - event.getMinX() + 1,
            event.getMaxY() - event.getMinY() + 1,
            event.getMaxZ() - event.getMinZ() + 1
        ));
        
        // Set color based on confidence
        embed.put("color", getConfidenceColor(event.getConfidence()));
        
        // Add fields
        ArrayNode fields = objectMapper.createArrayNode();
        
        // The Players field appears only when there are nearby players. Any player not in survival
        // is labelled Creative.
        if (!event.getNearestPlayers().isEmpty()) {
            StringBuilder fieldsText = new StringBuilder();
            for (DetectionEvent.NearestPlayerInfo player : event.getNearestPlayers()) {
                String gamemode = player.isSurvival() ? "Survival" : "Creative";
                fieldsText.append(String.format("- %s (%.1fm, %s)\n", 
                    player.getPlayerName(), player.getDistance(), gamemode));
            }
            fields.addObject().put("name", "Players").put("value", fieldsText.toString());
        }
        
        // The Teleport field is always added, so the size check below always passes.
        fields.addObject().put("name", "Teleport").put("value", "`" + event.getTeleportCommand() + "`");
        
        if (fields.size() > 0) {
            embed.set("fields", fields);
        }
        
        // Set timestamp
        embed.put("timestamp", Instant.now().toString());
        
        // Set footer
        ObjectNode footer = objectMapper.createObjectNode();
        footer.put("text", "GriefDetect v" + plugin.getDescription().getVersion());
        embed.set("footer", footer);
        
        ObjectNode payload = objectMapper.createObjectNode();
        // The payload wraps the single embed in a one-element "embeds" array.
        payload.set("embeds", objectMapper.createArrayNode().add(embed));
        
        return payload;
    }
    
    /**
     * Thresholds are inclusive percentages: 90.0 gives red, 89.9 and 75 give orange, 50 gives
     * yellow, and 49.9 gives green.
     */
    private int getConfidenceColor(double confidence) {
        if (confidence >= 90) return 0xFF0000; // Red
        if (confidence >= 75) return 0xFFA500; // Orange
        if (confidence >= 50) return 0xFFFF00; // Yellow
        return 0x00FF00; // Green
    }
    
    private String getAreaKey(World world, Location location) {
        // The shift by 4 floors the division by 16, also for negatives: block 17 maps to chunk 1,
        // block -1 to chunk -1.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return world.getName() + ":" + chunkX + ":" + chunkZ;
    }
    
    private class WebhookCallback implements Callback {
        private final String areaKey;
        private final String detectionType;
        
        public WebhookCallback(String areaKey, String detectionType) {
            this.areaKey = areaKey;
            this.detectionType = detectionType;
        }
        
        @Override
        public void onFailure(Call call, IOException e) {
            plugin.getLogger().warning("Webhook request failed: " + e.getMessage());
            
            // Count retry attempts per area and detection type
            String retryKey = areaKey + ":" + detectionType;
            // The key looks like "world:3:-2:" followed by the detection type, so separate types
            // in one chunk are counted apart.
            int retries = retryCounts.getOrDefault(retryKey, 0);
            
            // With retryAttempts 3, the first three failures for a key schedule a log line. Later
            // failures only log the warning above.
            if (retries < retryAttempts) {
                retryCounts.put(retryKey, retries + 1);
                
                // Log the retry after the configured delay; the request is not resent
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    plugin.getLogger().info("Retrying webhook for " + detectionType);
                }, retryDelay / 50); // Convert to ticks
            }
        }
        
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                plugin.getLogger().info("Webhook sent successfully for " + detectionType);
            } else {
                plugin.getLogger().warning("Webhook failed with code: " + response.code());
            }
            // Closing releases the connection; the response body is never read.
            response.close();
        }
    }
    
    /**
     * Existing cooldown stamps and retry counts are kept across a reload.
     */
    public void reload() {
        loadConfiguration();
        plugin.getLogger().info("Webhook configuration reloaded");
    }
}
