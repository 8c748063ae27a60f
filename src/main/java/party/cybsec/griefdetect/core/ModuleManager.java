package party.cybsec.griefdetect.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;

/**
 * Management system for detection modules
 * Handles loading, unloading, and configuration of detection modules
 */
public class ModuleManager {
    
    private final GriefDetectPlugin plugin;
    private final PluginConfig config;
    /**
     * Holds only enabled modules, so getModule returns null for a disabled one.
     */
    private final Map<String, DetectionModule> modules;
    
    public ModuleManager(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
        this.modules = new ConcurrentHashMap<>();
    }
    
    /**
     * Registers a detection module
     * 
     * @param module the detection module to register
     */
    public void registerModule(DetectionModule module) {
        String moduleName = module.getModuleName();
        
        // A disabled module is neither stored nor initialized.
        if (!config.isModuleEnabled(moduleName)) {
            plugin.getLogger().info("Module registered but disabled: " + moduleName);
            return;
        }
        
        // Stored before initialize(), so it stays registered even if initialize throws. A
        // duplicate name replaces the earlier module without calling its shutdown().
        modules.put(moduleName, module);
        module.initialize();
        
        plugin.getLogger().info("Module registered and enabled: " + moduleName);
    }
    
    /**
     * Gets a registered module by name
     * 
     * @param moduleName the module name
     * @return the module or null if not found
     */
    public DetectionModule getModule(String moduleName) {
        return modules.get(moduleName);
    }
    
    /**
     * Gets all registered modules
     * 
     * @return list of modules
     */
    public List<DetectionModule> getAllModules() {
        // A copy, so callers cannot change the registry.
        return new ArrayList<>(modules.values());
    }
    
    /**
     * Reloads all modules
     */
    public void reloadModules() {
        // Enabled flags are not re-checked, so a module disabled since registration stays loaded.
        for (DetectionModule module : modules.values()) {
            module.reload();
        }
        plugin.getLogger().info("All modules reloaded");
    }
    
    /**
     * Shuts down all modules
     */
    public void shutdownModules() {
        for (DetectionModule module : modules.values()) {
            module.shutdown();
        }
        // Runs only after every shutdown() returns; if one throws, later modules are not shut down
        // and the map keeps its entries.
        modules.clear();
        plugin.getLogger().info("All modules shutdown");
    }
    
    /**
     * Interface for detection modules
     */
    public interface DetectionModule {
        
        /**
         * Gets the module name
         * 
         * @return the module name
         */
        String getModuleName();
        
        /**
         * Initializes the module
         */
        void initialize();
        
        /**
         * Reloads the module configuration
         */
        void reload();
        
        /**
         * Shuts down the module
         */
        void shutdown();
        
        /**
         * Gets the module configuration
         * 
         * @return module configuration
         */
        Map<String, Object> getModuleConfig();
    }
}
