package party.cybsec.griefdetect.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import party.cybsec.griefdetect.GriefDetectPlugin;

/**
 * Centralized configuration management system for GriefDetect.
 * 
 * <p>This class handles configuration loading and access for the
 * plugin. It provides accessor methods with defaults and
 * automatic configuration file management.</p>
 * 
 * <h3>Configuration Categories:</h3>
 * <ul>
 * <li><strong>Global Settings:</strong> Plugin-wide enable/disable and async configuration</li>
 * <li><strong>Permissions:</strong> Permission node configuration</li>
 * <li><strong>Webhook:</strong> Webhook integration settings and retry configuration</li>
 * <li><strong>Chat Alerts:</strong> In-game alert system configuration</li>
 * <li><strong>Engine:</strong> Detection engine tuning</li>
 * <li><strong>Modules:</strong> Per-module configuration and thresholds</li>
 * </ul>
 * 
 * <h3>Configuration File Structure:</h3>
 * <pre>{@code
 * global:
 *   enable: true
 *   async: true
 * 
 * permissions:
 *   admin: "griefdetect.admin"
 *   reload: "griefdetect.reload"
 *   alerts: "griefdetect.alerts"
 *   bypass: "griefdetect.bypass"
 * 
 * webhook:
 *   enabled: false
 *   url: ""
 *   threshold: 75.0
 * 
 * chat:
 *   enabled: true
 *   threshold: 50.0
 * }</pre>
 */
public class PluginConfig {
    
    private final GriefDetectPlugin plugin;
    /**
     * Null until load() runs; every getter dereferences it, so a call before load() throws
     * NullPointerException.
     */
    private FileConfiguration config;
    private File configFile;
    
    private static final String GLOBAL_ENABLE = "global.enable";
    private static final String GLOBAL_ASYNC = "global.async";
    
    private static final String PERMISSIONS_ADMIN = "permissions.admin";
    private static final String PERMISSIONS_RELOAD = "permissions.reload";
    private static final String PERMISSIONS_ALERTS = "permissions.alerts";
    private static final String PERMISSIONS_BYPASS = "permissions.bypass";
    
    private static final String WEBHOOK_ENABLED = "webhook.enabled";
    private static final String WEBHOOK_URL = "webhook.url";
    private static final String WEBHOOK_THRESHOLD = "webhook.threshold";
    private static final String WEBHOOK_RETRY_ATTEMPTS = "webhook.retryAttempts";
    private static final String WEBHOOK_RETRY_DELAY = "webhook.retryDelay";
    private static final String WEBHOOK_COOLDOWN = "webhook.areaCooldown";
    
    private static final String CHAT_ENABLED = "chat.enabled";
    private static final String CHAT_THRESHOLD = "chat.threshold";
    private static final String CHAT_FORMAT = "chat.format";
    
    private static final String ENGINE_INTERVAL = "engine.analysisInterval";
    private static final String ENGINE_TIMEOUT = "engine.clusterTimeout";
    private static final String ENGINE_MAX_CLUSTERS = "engine.maxClustersPerWorld";
    
    /**
     * Module keys are nested as modules.<moduleName>.<setting>; isModuleEnabled builds the path
     * the same way.
     */
    private static final String MODULES_PREFIX = "modules.";
    
    private static final boolean DEFAULT_GLOBAL_ENABLE = true;
    private static final boolean DEFAULT_GLOBAL_ASYNC = true;
    
    private static final String DEFAULT_PERMISSIONS_ADMIN = "griefdetect.admin";
    private static final String DEFAULT_PERMISSIONS_RELOAD = "griefdetect.reload";
    private static final String DEFAULT_PERMISSIONS_ALERTS = "griefdetect.alerts";
    private static final String DEFAULT_PERMISSIONS_BYPASS = "griefdetect.bypass";
    
    private static final boolean DEFAULT_WEBHOOK_ENABLED = false;
    private static final String DEFAULT_WEBHOOK_URL = "";
    /**
     * Thresholds share the percentage scale of the fixed 25.0 returned by getIgnoreThreshold.
     */
    private static final double DEFAULT_WEBHOOK_THRESHOLD = 75.0;
    private static final int DEFAULT_WEBHOOK_RETRY_ATTEMPTS = 3;
    private static final int DEFAULT_WEBHOOK_RETRY_DELAY = 5000;
    private static final int DEFAULT_WEBHOOK_COOLDOWN = 300;
    
    private static final boolean DEFAULT_CHAT_ENABLED = true;
    private static final double DEFAULT_CHAT_THRESHOLD = 50.0;
    /**
     * Takes, in order, two strings and four integers; %% prints a literal percent sign. Passing a
     * non-integer to a %d slot throws IllegalFormatConversionException.
     */
    private static final String DEFAULT_CHAT_FORMAT = "&c[GriefDetect] &7%s &fat &6%s:%d,%d,%d &7(%d%%)";
    
    private static final int DEFAULT_ENGINE_INTERVAL = 5000;
    private static final int DEFAULT_ENGINE_TIMEOUT = 300000;
    private static final int DEFAULT_ENGINE_MAX_CLUSTERS = 50;
    
    /**
     * Creates a new configuration manager.
     * 
     * @param plugin the plugin instance
     */
    public PluginConfig(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        // Fixed at construction; load() and reload() both read this path in the plugin's data
        // folder.
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }
    
    /**
     * Loads the configuration file, sets up defaults and saves it back.
     * Creates the configuration file if it doesn't exist.
     */
    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        if (!configFile.exists()) {
            // Copies the bundled config.yml out of the jar without overwriting. Bukkit throws
            // IllegalArgumentException if the jar has no such resource.
            plugin.saveResource("config.yml", false);
        }
        
        // For a missing or malformed file Bukkit logs the problem and returns an empty
        // configuration instead of throwing, so the save below then writes out only defaults.
        config = YamlConfiguration.loadConfiguration(configFile);
        
        // Defaults must be registered before saving so that any missing keys are written into the
        // file; values already set are kept.
        setDefaults();
        
        try {
            // A save failure is only logged; the in-memory configuration stays usable.
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save config to " + configFile);
        }
    }
    
    private void setDefaults() {
        config.addDefault(GLOBAL_ENABLE, DEFAULT_GLOBAL_ENABLE);
        config.addDefault(GLOBAL_ASYNC, DEFAULT_GLOBAL_ASYNC);
        
        config.addDefault(PERMISSIONS_ADMIN, DEFAULT_PERMISSIONS_ADMIN);
        config.addDefault(PERMISSIONS_RELOAD, DEFAULT_PERMISSIONS_RELOAD);
        config.addDefault(PERMISSIONS_ALERTS, DEFAULT_PERMISSIONS_ALERTS);
        config.addDefault(PERMISSIONS_BYPASS, DEFAULT_PERMISSIONS_BYPASS);
        
        config.addDefault(WEBHOOK_ENABLED, DEFAULT_WEBHOOK_ENABLED);
        config.addDefault(WEBHOOK_URL, DEFAULT_WEBHOOK_URL);
        config.addDefault(WEBHOOK_THRESHOLD, DEFAULT_WEBHOOK_THRESHOLD);
        config.addDefault(WEBHOOK_RETRY_ATTEMPTS, DEFAULT_WEBHOOK_RETRY_ATTEMPTS);
        config.addDefault(WEBHOOK_RETRY_DELAY, DEFAULT_WEBHOOK_RETRY_DELAY);
        config.addDefault(WEBHOOK_COOLDOWN, DEFAULT_WEBHOOK_COOLDOWN);
        
        config.addDefault(CHAT_ENABLED, DEFAULT_CHAT_ENABLED);
        config.addDefault(CHAT_THRESHOLD, DEFAULT_CHAT_THRESHOLD);
        config.addDefault(CHAT_FORMAT, DEFAULT_CHAT_FORMAT);
        
        config.addDefault(ENGINE_INTERVAL, DEFAULT_ENGINE_INTERVAL);
        config.addDefault(ENGINE_TIMEOUT, DEFAULT_ENGINE_TIMEOUT);
        config.addDefault(ENGINE_MAX_CLUSTERS, DEFAULT_ENGINE_MAX_CLUSTERS);
        
        // These LavaCast defaults repeat the literals in the LavaCast getters below, so change
        // both together.
        config.addDefault(MODULES_PREFIX + "LavaCastDetector.enabled", true);
        config.addDefault(MODULES_PREFIX + "LavaCastDetector.minBlockCount", 10);
        config.addDefault(MODULES_PREFIX + "LavaCastDetector.minDuration", 5000);
        config.addDefault(MODULES_PREFIX + "LavaCastDetector.suppressionThreshold", 0.1);
        
        // Makes save() include the registered defaults for keys absent from the file.
        config.options().copyDefaults(true);
    }
    
    /**
     * Reloads the configuration from disk.
     */
    public void reload() {
        // Unlike load(), this does not save, so new default keys reach the file only on the next
        // load(). The field is replaced, so a FileConfiguration taken from getConfig() earlier
        // keeps the old values.
        config = YamlConfiguration.loadConfiguration(configFile);
        setDefaults();
    }
    
    /**
     * Checks if the plugin is globally enabled.
     * 
     * @return true if the plugin is enabled
     */
    public boolean isGlobalEnabled() {
        // The explicit default is returned when the key is missing or holds a value of the wrong
        // type; the other getters follow the same rule.
        return config.getBoolean(GLOBAL_ENABLE, DEFAULT_GLOBAL_ENABLE);
    }
    
    /**
     * Checks if async processing is enabled.
     * 
     * @return true if async processing is enabled
     */
    public boolean isAsyncEnabled() {
        return config.getBoolean(GLOBAL_ASYNC, DEFAULT_GLOBAL_ASYNC);
    }
    
    /**
     * Gets the admin permission node.
     * 
     * @return the admin permission node
     */
    public String getPermissionAdmin() {
        return config.getString(PERMISSIONS_ADMIN, DEFAULT_PERMISSIONS_ADMIN);
    }
    
    /**
     * Gets the reload permission node.
     * 
     * @return the reload permission node
     */
    public String getPermissionReload() {
        return config.getString(PERMISSIONS_RELOAD, DEFAULT_PERMISSIONS_RELOAD);
    }
    
    /**
     * Gets the alerts permission node.
     * 
     * @return the alerts permission node
     */
    public String getPermissionAlerts() {
        return config.getString(PERMISSIONS_ALERTS, DEFAULT_PERMISSIONS_ALERTS);
    }
    
    /**
     * Gets the bypass permission node.
     * 
     * @return the bypass permission node
     */
    public String getPermissionBypass() {
        return config.getString(PERMISSIONS_BYPASS, DEFAULT_PERMISSIONS_BYPASS);
    }
    
    /**
     * Checks if webhook integration is enabled.
     * 
     * @return true if webhook integration is enabled
     */
    public boolean isWebhookEnabled() {
        return config.getBoolean(WEBHOOK_ENABLED, DEFAULT_WEBHOOK_ENABLED);
    }
    
    /**
     * Gets the webhook URL.
     * 
     * @return the webhook URL
     */
    public String getWebhookUrl() {
        return config.getString(WEBHOOK_URL, DEFAULT_WEBHOOK_URL);
    }
    
    /**
     * Gets the minimum confidence threshold for webhook notifications.
     * 
     * @return the webhook threshold percentage
     */
    public double getWebhookThreshold() {
        return config.getDouble(WEBHOOK_THRESHOLD, DEFAULT_WEBHOOK_THRESHOLD);
    }
    
    /**
     * Gets the number of retry attempts for failed webhook requests.
     * 
     * @return the retry attempts
     */
    public int getWebhookRetryAttempts() {
        return config.getInt(WEBHOOK_RETRY_ATTEMPTS, DEFAULT_WEBHOOK_RETRY_ATTEMPTS);
    }
    
    /**
     * Gets the delay between webhook retry attempts.
     * 
     * @return the retry delay
     */
    public int getWebhookRetryDelay() {
        return config.getInt(WEBHOOK_RETRY_DELAY, DEFAULT_WEBHOOK_RETRY_DELAY);
    }
    
    /**
     * Gets the cooldown between webhook notifications for the same area.
     * 
     * @return the webhook cooldown
     */
    public int getWebhookCooldown() {
        return config.getInt(WEBHOOK_COOLDOWN, DEFAULT_WEBHOOK_COOLDOWN);
    }
    
    /**
     * Checks if in-game chat alerts are enabled.
     * 
     * @return true if chat alerts are enabled
     */
    public boolean isChatEnabled() {
        return config.getBoolean(CHAT_ENABLED, DEFAULT_CHAT_ENABLED);
    }
    
    /**
     * Gets the minimum confidence threshold for chat alerts.
     * 
     * @return the chat alert threshold percentage
     */
    public double getChatAlertThreshold() {
        return config.getDouble(CHAT_THRESHOLD, DEFAULT_CHAT_THRESHOLD);
    }
    
    /**
     * Gets the fixed confidence threshold for ignoring detections.
     * 
     * @return the ignore threshold percentage
     */
    public double getIgnoreThreshold() {
        // Fixed at 25.0 and not read from the file, so neither config.yml nor reload() changes it.
        return 25.0;
    }
    
    /**
     * Gets the chat alert format string.
     * 
     * @return the chat format
     */
    public String getChatFormat() {
        return config.getString(CHAT_FORMAT, DEFAULT_CHAT_FORMAT);
    }
    
    /**
     * Gets the engine analysis interval.
     * 
     * @return the analysis interval
     */
    public int getEngineAnalysisInterval() {
        return config.getInt(ENGINE_INTERVAL, DEFAULT_ENGINE_INTERVAL);
    }
    
    /**
     * Gets the cluster timeout.
     * 
     * @return the cluster timeout
     */
    public int getEngineClusterTimeout() {
        return config.getInt(ENGINE_TIMEOUT, DEFAULT_ENGINE_TIMEOUT);
    }
    
    /**
     * Gets the maximum number of clusters per world.
     * 
     * @return the maximum clusters per world
     */
    public int getEngineMaxClustersPerWorld() {
        return config.getInt(ENGINE_MAX_CLUSTERS, DEFAULT_ENGINE_MAX_CLUSTERS);
    }
    
    /**
     * Checks if a specific module is enabled.
     * 
     * @param moduleName the module name
     * @return true if the module is enabled
     */
    public boolean isModuleEnabled(String moduleName) {
        // Defaults to true, so any module name without an entry counts as enabled.
        return config.getBoolean(MODULES_PREFIX + moduleName + ".enabled", true);
    }
    
    /**
     * Gets the minimum block count for LavaCast detection.
     * 
     * @return the minimum block count
     */
    public int getLavaCastMinBlockCount() {
        return config.getInt(MODULES_PREFIX + "LavaCastDetector.minBlockCount", 10);
    }
    
    /**
     * Gets the minimum duration for LavaCast detection.
     * 
     * @return the minimum duration
     */
    public int getLavaCastMinDuration() {
        return config.getInt(MODULES_PREFIX + "LavaCastDetector.minDuration", 5000);
    }
    
    /**
     * Gets the suppression threshold for LavaCast detection.
     * 
     * @return the suppression threshold
     */
    public double getLavaCastSuppressionThreshold() {
        return config.getDouble(MODULES_PREFIX + "LavaCastDetector.suppressionThreshold", 0.1);
    }
    
    /**
     * Gets the underlying Bukkit configuration object.
     * 
     * @return the raw configuration object
     */
    public FileConfiguration getConfig() {
        // Returns the live object; reload() replaces it with a new one, so a cached reference goes
        // stale after a reload.
        return config;
    }
}
