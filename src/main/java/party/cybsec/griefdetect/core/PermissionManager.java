package party.cybsec.griefdetect.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import party.cybsec.griefdetect.GriefDetectPlugin;

/**
 * Caches permission results per player UUID and node until cleared; operators get true before the
 * cache is read or written.
 */
public class PermissionManager {
    private final GriefDetectPlugin plugin;
    
    // Permission nodes
    public static final String ADMIN = "griefdetect.admin";
    public static final String RELOAD = "griefdetect.reload";
    public static final String ALERTS = "griefdetect.alerts";
    public static final String BYPASS = "griefdetect.bypass";
    
    // Cached permissions
    private final Map<UUID, Map<String, Boolean>> permissionCache;
    
    public PermissionManager(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.permissionCache = new ConcurrentHashMap<>();
    }
    
    /**
     * Check if player has permission
     */
    public boolean hasPermission(Player player, String permission) {
        // OPs have all permissions
        if (player.isOp()) {
            return true;
        }
        
        // Check cache first
        UUID playerId = player.getUniqueId();
        // A cached answer wins over the live check, so a changed permission takes effect only
        // after clearCache or clearAllCache for that player.
        if (permissionCache.containsKey(playerId) && 
            permissionCache.get(playerId).containsKey(permission)) {
            return permissionCache.get(playerId).get(permission);
        }
        
        // Check actual permission
        boolean hasPermission = player.hasPermission(permission);
        
        // Cache result
        permissionCache.computeIfAbsent(playerId, k -> new HashMap<>())
            .put(permission, hasPermission);
        
        return hasPermission;
    }
    
    /**
     * Check if player can bypass detection
     */
    public boolean canBypass(Player player) {
        // The node name is read from the config on every call, so after a config change results
        // cached under the old name stay in the map but are no longer consulted.
        return hasPermission(player, plugin.getPluginConfig().getPermissionBypass());
    }
    
    /**
     * Check if player receives alerts
     */
    public boolean canReceiveAlerts(Player player) {
        return hasPermission(player, plugin.getPluginConfig().getPermissionAlerts());
    }
    
    /**
     * Check if player can reload plugin
     */
    public boolean canReload(Player player) {
        return hasPermission(player, plugin.getPluginConfig().getPermissionReload());
    }
    
    /**
     * Check if player has admin permission
     */
    public boolean isAdmin(Player player) {
        return hasPermission(player, plugin.getPluginConfig().getPermissionAdmin());
    }
    
    /**
     * Clear permission cache for a player
     */
    public void clearCache(Player player) {
        // Drops every cached node for this player; the next check asks the player again.
        permissionCache.remove(player.getUniqueId());
    }
    
    /**
     * Clear all permission cache
     */
    public void clearAllCache() {
        permissionCache.clear();
    }
}
