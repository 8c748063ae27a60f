package party.cybsec.griefdetect;

import org.bukkit.plugin.java.JavaPlugin;

import party.cybsec.griefdetect.commands.ReloadCommand;
import party.cybsec.griefdetect.config.PluginConfig;
import party.cybsec.griefdetect.core.ChatAlertManager;
import party.cybsec.griefdetect.core.ConfidenceEngine;
import party.cybsec.griefdetect.core.DetectionEngine;
import party.cybsec.griefdetect.core.ModuleManager;
import party.cybsec.griefdetect.core.PermissionManager;
import party.cybsec.griefdetect.core.WebhookManager;
import party.cybsec.griefdetect.modules.LavaCastDetector;

/**
 * Main plugin class for GriefDetect.
 * 
 * <p>This is the central coordinator for all plugin systems including the detection engine,
 * permission management, webhook integration, and alert systems.</p>
 * 
 * <h3>Architecture Overview:</h3>
 * <ul>
 * <li><strong>DetectionEngine:</strong> Analysis of world events</li>
 * <li><strong>ConfidenceEngine:</strong> Scoring system</li>
 * <li><strong>ModuleManager:</strong> Detection modules</li>
 * <li><strong>WebhookManager:</strong> Webhook integration</li>
 * <li><strong>PermissionManager:</strong> Permission checks</li>
 * </ul>
 */
public class GriefDetectPlugin extends JavaPlugin {
    
    /**
     * Set in onEnable and never cleared, so it still points at this instance after onDisable.
     */
    private static GriefDetectPlugin instance;
    
    private PluginConfig config;
    private ModuleManager moduleManager;
    private WebhookManager webhookManager;
    private PermissionManager permissionManager;
    private ConfidenceEngine confidenceEngine;
    private DetectionEngine detectionEngine;
    
    /**
     * Called when the plugin is enabled. Initializes all core systems in the correct order.
     * 
     * <p>Initialization sequence:</p>
     * <ol>
     * <li>Configuration loading</li>
     * <li>Core systems (Permission, Confidence, Webhook, Detection, Module managers)</li>
     * <li>Detection modules and engine start</li>
     * <li>Command registration</li>
     * </ol>
     */
    @Override
    public void onEnable() {
        // Assigned before any subsystem is built, so getInstance() already returns this plugin
        // while their constructors run.
        instance = this;
        
        initializeConfig();
        initializeCoreSystems();
        initializeModules();
        // Runs last because ReloadCommand copies the manager references when it is constructed;
        // built any earlier it would hold nulls.
        registerCommands();
        
        getLogger().info("GriefDetect enabled - " + getDescription().getVersion());
    }
    
    /**
     * Called when the plugin is disabled. Shuts down the detection engine.
     */
    @Override
    public void onDisable() {
        // Null when onEnable stopped before the core systems were created.
        if (detectionEngine != null) {
            detectionEngine.shutdown();
        }
        
        getLogger().info("GriefDetect disabled");
    }
    
    private void initializeConfig() {
        config = new PluginConfig(this);
        config.load();
    }
    
    private void initializeCoreSystems() {
        // Built in this order; while one of these constructors runs, the getters for systems
        // created after it still return null.
        permissionManager = new PermissionManager(this);
        confidenceEngine = new ConfidenceEngine(this);
        webhookManager = new WebhookManager(this);
        detectionEngine = new DetectionEngine(this);
        moduleManager = new ModuleManager(this);
    }
    
    private void initializeModules() {
        moduleManager.registerModule(new LavaCastDetector(this));
        // Started only once the LavaCast module has been registered.
        detectionEngine.start();
    }
    
    private void registerCommands() {
        // getCommand returns null unless griefdetect is declared in plugin.yml, which makes this
        // line throw.
        getCommand("griefdetect").setExecutor(new ReloadCommand(this));
    }
    
    /**
     * Gets the plugin instance.
     * 
     * @return the plugin instance
     */
    public static GriefDetectPlugin getInstance() {
        return instance;
    }
    
    /**
     * Gets the plugin configuration.
     * 
     * @return the plugin configuration
     */
    public PluginConfig getPluginConfig() {
        return config;
    }
    
    /**
     * Gets the module manager.
     * 
     * @return the module manager
     */
    public ModuleManager getModuleManager() {
        return moduleManager;
    }
    
    /**
     * Gets the webhook manager.
     * 
     * @return the webhook manager
     */
    public WebhookManager getWebhookManager() {
        return webhookManager;
    }
    
    /**
     * Gets the permission manager.
     * 
     * @return the permission manager
     */
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }
    
    /**
     * Gets the confidence engine.
     * 
     * @return the confidence engine
     */
    public ConfidenceEngine getConfidenceEngine() {
        return confidenceEngine;
    }
    
    /**
     * Gets the detection engine.
     * 
     * @return the detection engine
     */
    public DetectionEngine getDetectionEngine() {
        return detectionEngine;
    }
    
    /**
     * Creates a new chat alert manager.
     * 
     * @return a new chat alert manager
     */
    public ChatAlertManager getChatAlertManager() {
        // Builds a fresh manager on every call; callers do not share its state, so reloading one
        // instance leaves the others untouched.
        return new ChatAlertManager(this);
    }
}
