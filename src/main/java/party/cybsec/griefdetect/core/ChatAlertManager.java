package party.cybsec.griefdetect.core;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;

/**
 * Manages chat alerts for staff members
 * Sends formatted messages to players allowed to receive alerts
 */
public class ChatAlertManager {
    
    private final GriefDetectPlugin plugin;
    private final PluginConfig config;
    private final PermissionManager permissionManager;
    private boolean enabled;
    private String format;
    
    public ChatAlertManager(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
        this.permissionManager = plugin.getPermissionManager();
        loadConfiguration();
    }
    
    /**
     * Caches the toggle and format so each alert skips a config lookup; reload() re-reads both.
     */
    private void loadConfiguration() {
        enabled = config.isChatEnabled();
        format = config.getChatFormat();
    }
    
    /**
     * Sends a chat alert to all players allowed to receive alerts
     * 
     * @param event the detection event
     */
    public void sendAlert(DetectionEvent event) {
        if (!enabled) {
            return;
        }
        
        // Built once before the loop, so every recipient gets identical text.
        String message = formatMessage(event);
        
        // Send to all online players with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permissionManager.canReceiveAlerts(player)) {
                // The format uses '&' colour codes, translated here per recipient; the log line
                // below keeps the raw '&' codes.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }
        
        plugin.getLogger().info("Chat alert sent: " + message);
    }
    
    /**
     * Formats the chat message with event data
     * 
     * @param event the detection event
     * @return formatted message
     */
    private String formatMessage(DetectionEvent event) {
        // Replace placeholders in format
        String detectionType = event.getDetectionType();
        String worldName = event.getWorld().getName();
        int x = event.getCenter().getBlockX();
        int y = event.getCenter().getBlockY();
        int z = event.getCenter().getBlockZ();
        // Truncated rather than rounded, so 87.9 shows as 87.
        int confidence = (int) event.getConfidence();
        
        // Get nearest players info (up to 3)
        StringBuilder playersList = new StringBuilder();
        // An empty list adds nothing, not even brackets. At most three names are shown, and a
        // fourth or more adds ", ...", e.g. " [Alex (12m), Sam (30m), Kim (41m), ...]". Distances
        // are truncated to whole blocks.
        if (!event.getNearestPlayers().isEmpty()) {
            playersList.append(" [");
            for (int i = 0; i < Math.min(event.getNearestPlayers().size(), 3); i++) {
                DetectionEvent.NearestPlayerInfo player = event.getNearestPlayers().get(i);
                if (i > 0) playersList.append(", ");
                playersList.append(player.getPlayerName())
                    .append(" (")
                    .append((int) player.getDistance())
                    .append("m)");
            }
            if (event.getNearestPlayers().size() > 3) {
                playersList.append(", ...");
            }
            playersList.append("]");
        }
        
        // Arguments go in this order: type and world as strings, then x, y, z and confidence as
        // ints. The configured format must match them, e.g. %s %s %d %d %d %d, or String.format
        // throws. The player list is appended afterwards, so the format cannot place it.
        return String.format(format, 
            detectionType, worldName, x, y, z, confidence) + playersList.toString();
    }
    
    /**
     * Reloads configuration
     */
    public void reload() {
        loadConfiguration();
        plugin.getLogger().info("Chat alert configuration reloaded");
    }
}
