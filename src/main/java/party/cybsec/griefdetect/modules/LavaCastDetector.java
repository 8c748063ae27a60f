/*
 * Listens to block flow, block formation and block breaking while enabled. It also offers a
 * size-and-fill test that tells small cobblestone generators apart from other cobblestone areas.
 * Settings are copied from PluginConfig in loadConfiguration. initialize registers the listeners
 * only if the module is enabled at that moment, so enabling it later through reload alone
 * registers nothing. Each handler returns early when a reload has disabled the module.
 * getModuleConfig reports the current values.
 */
package party.cybsec.griefdetect.modules;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;
import party.cybsec.griefdetect.core.DetectionEngine;
import party.cybsec.griefdetect.core.ModuleManager;

public class LavaCastDetector implements ModuleManager.DetectionModule, Listener {
    private final GriefDetectPlugin plugin;
    private final PluginConfig config;
    private final DetectionEngine detectionEngine;
    
    private boolean enabled;
    private int minBlockCount;
    private int minDuration;
    private double suppressionThreshold;
    
    public LavaCastDetector(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
        this.detectionEngine = plugin.getDetectionEngine();
        loadConfiguration();
    }
    
    @Override
    public String getModuleName() {
        return "LavaCastDetector";
    }
    
    @Override
    public void initialize() {
        if (enabled) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            plugin.getLogger().info("LavaCastDetector initialized");
        }
    }
    
    @Override
    public void reload() {
        loadConfiguration();
        plugin.getLogger().info("LavaCastDetector configuration reloaded");
    }
    
    @Override
    public void shutdown() {
        plugin.getLogger().info("LavaCastDetector shutdown");
    }
    
    @Override
    public Map<String, Object> getModuleConfig() {
        // A new map on each call, so callers that edit it do not change the module's settings.
        Map<String, Object> moduleConfig = new HashMap<>();
        moduleConfig.put("enabled", enabled);
        moduleConfig.put("minBlockCount", minBlockCount);
        moduleConfig.put("minDuration", minDuration);
        moduleConfig.put("suppressionThreshold", suppressionThreshold);
        return moduleConfig;
    }
    
    private void loadConfiguration() {
        this.enabled = config.isModuleEnabled("LavaCastDetector");
        this.minBlockCount = config.getLavaCastMinBlockCount();
        this.minDuration = config.getLavaCastMinDuration();
        this.suppressionThreshold = config.getLavaCastSuppressionThreshold();
    }
    
    /**
     * MONITOR with ignoreCancelled means the handler runs after all other listeners and only for
     * events none of them cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        if (!enabled) return;
        
        // Check if this could be part of lava mixing
        if (isLavaSource(event.getBlock()) && isWaterTarget(event.getToBlock())) {
            // This might be part of a lava cast setup
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        if (!enabled) return;
        
        // Check for relevant block formations
        String blockType = event.getNewState().getType().name();
        if (isRelevantFormation(blockType)) {
            // This could be part of a lava cast
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled) return;
        
        Block block = event.getBlock();
        
        // Check for removal of relevant blocks
        String blockType = block.getType().name();
        if (isRelevantFormation(blockType)) {
        }
    }
    
    private boolean isLavaSource(Block block) {
        String type = block.getType().name();
        // Accepts plain LAVA or any name that contains LAVA and ends in _SOURCE. A name such as
        // LAVA_CAULDRON fails both tests.
        return type.contains("LAVA") && (type.endsWith("_SOURCE") || type.equals("LAVA"));
    }
    
    private boolean isWaterTarget(Block block) {
        String type = block.getType().name();
        // Substring matching also counts names like PACKED_ICE, BLUE_ICE or WATER_CAULDRON as
        // water targets.
        return type.contains("WATER") || type.contains("ICE");
    }
    
    private boolean isRelevantFormation(String blockType) {
        // Substring matching also covers MOSSY_COBBLESTONE and COBBLESTONE_WALL, not only plain
        // cobblestone.
        return blockType.contains("COBBLESTONE");
    }
    
    /**
     * Check if area looks like a cobblestone generator
     */
    public boolean isLikelyCobbleGenerator(
        int blockCount, 
        int minX, int minY, int minZ, 
        int maxX, int maxY, int maxZ,
        int miningActivity
    ) {
        // Extents are inclusive, so minX 4 and maxX 6 give a width of 3.
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int depth = maxZ - minZ + 1;
        
        // Only small areas count as generators
        if (width > 10 || height > 10 || depth > 10) return false;
        
        // Mining activity above suppressionThreshold (10% by default) of the block count rules out a generator
        if (miningActivity > blockCount * suppressionThreshold) return false;
        
        // Check if it looks like a regular structure
        int expectedVolume = width * height * depth;
        // A 3x3x3 box holds 27 positions, so 24 blocks give a fill of about 0.889.
        double fillRatio = (double) blockCount / expectedVolume;
        
        // Generators need a high fill ratio
        return fillRatio > 0.8;
    }
}
