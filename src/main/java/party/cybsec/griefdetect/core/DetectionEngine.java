/*
 * Groups lava-related block events into per-chunk clusters on the server's event thread, then
 * scores those clusters on one background thread and raises alerts. The block listeners add blocks
 * to clusters keyed by world and chunk. Block breaks add mining counts to existing clusters and
 * record the breaker's position, throttled per player. Each analysis run reads the LavaCast
 * module's settings and scores ready clusters with the confidence engine. It drops generator-like
 * shapes, attaches recorded players within 50 blocks, and sends chat or webhook alerts. start must
 * be called before any analysis or cleanup runs.
 */
package party.cybsec.griefdetect.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;
import party.cybsec.griefdetect.modules.LavaCastDetector;

/**
 * Core detection engine that processes block events and detects grief patterns
 * Uses async processing to avoid blocking the main thread
 */
public class DetectionEngine implements Listener {
    
    private final GriefDetectPlugin plugin;
    private final PluginConfig config;
    /**
     * One daemon thread runs both the analysis and cleanup schedules, so those two never overlap
     * each other, though both run alongside the event handlers.
     */
    private final ScheduledExecutorService asyncExecutor;
    /**
     * Keyed by the world:chunkX:chunkZ string from getClusterKey; event handlers write it while
     * background tasks read and remove entries, hence the concurrent map.
     */
    private final Map<String, Cluster> activeClusters;
    /**
     * Last recorded position per player, written by async tasks; entries are never removed here,
     * which is why getNearestPlayers skips players who are no longer online.
     */
    private final Map<UUID, PlayerPosition> playerPositions;
    /**
     * Milliseconds, used as both the initial delay and the period of the analysis schedule.
     */
    private final int analysisInterval;
    /**
     * Compared against elapsed milliseconds since a cluster's last activity in
     * cleanupInactiveClusters.
     */
    private final int clusterTimeout;
    private final int maxClustersPerWorld;
    /**
     * Time of the last accepted position update per player; this is the throttle checked in
     * schedulePlayerPositionUpdate.
     */
    private final Map<UUID, Long> playerPositionUpdateCooldown;
    private static final long POSITION_UPDATE_COOLDOWN_MS = 5000; // Update player position at most once every 5 seconds
    
    public DetectionEngine(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
        // A daemon thread does not by itself keep the JVM alive, so an engine that is never shut
        // down cannot block process exit.
        this.asyncExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GriefDetect-Async");
            t.setDaemon(true);
            return t;
        });
        this.activeClusters = new ConcurrentHashMap<>();
        this.playerPositions = new ConcurrentHashMap<>();
        this.playerPositionUpdateCooldown = new ConcurrentHashMap<>();
        // These settings are read once into final fields, so later config changes only take effect
        // in a newly built engine.
        this.analysisInterval = config.getEngineAnalysisInterval();
        this.clusterTimeout = config.getEngineClusterTimeout();
        this.maxClustersPerWorld = config.getEngineMaxClustersPerWorld();
        
        // Register event listeners
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Starts the detection engine
     */
    public void start() {
        // Schedule periodic analysis
        asyncExecutor.scheduleAtFixedRate(
            this::performAsyncAnalysis,
            analysisInterval,
            analysisInterval,
            TimeUnit.MILLISECONDS
        );
        
        // Schedule cluster cleanup
        asyncExecutor.scheduleAtFixedRate(
            this::cleanupInactiveClusters,
            60, 60,
            TimeUnit.SECONDS
        );
        
        plugin.getLogger().info("Detection engine started with " + analysisInterval + "ms analysis interval");
    }
    
    /**
     * Shuts down the detection engine
     */
    public void shutdown() {
        // shutdown lets a running task finish and starts no new runs; the code waits up to 5
        // seconds before interrupting it.
        asyncExecutor.shutdown();
        try {
            if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag so the caller can still see that this thread was
            // interrupted.
            asyncExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Handles block from-to events (lava flowing into water or ice)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Matching is by substring of the material name, so any source type containing LAVA and
        // any target containing WATER or ICE qualifies. The cluster is keyed by the target block's
        // location.
        if (event.getBlock().getType().name().contains("LAVA") && 
            (event.getToBlock().getType().name().contains("WATER") || 
             event.getToBlock().getType().name().contains("ICE"))) {
            processBlockEvent(event.getBlock(), event.getToBlock().getLocation());
        }
    }
    
    /**
     * Handles block form events (cobblestone, etc.)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        String blockType = event.getNewState().getType().name();
        // The STONE check alone already covers COBBLESTONE and any other material whose name
        // contains STONE.
        if (blockType.contains("COBBLESTONE") || blockType.contains("STONE") || blockType.contains("OBSIDIAN")) {
            processBlockEvent(event.getBlock(), event.getBlock().getLocation());
        }
    }
    
    /**
     * Handles block break events for mining detection
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Mining only adds to a cluster that lava events already created in this chunk; it never
        // starts one.
        processMiningEvent(event.getBlock());
        schedulePlayerPositionUpdate(event.getPlayer());
    }
    
    /**
     * Processes a block event and adds it to the appropriate cluster
     */
    private void processBlockEvent(Block block, Location location) {
        // A chunk that already has a cluster always accepts more blocks; the per-world cap only
        // stops new chunks from starting clusters.
        String clusterKey = getClusterKey(location);
        // Start no new cluster in a world that already holds the maximum
        if (!activeClusters.containsKey(clusterKey) && activeClusters.values().stream()
                .filter(c -> c.getWorld().equals(location.getWorld())).count() >= maxClustersPerWorld) {
            return;
        }
        // The cluster's center stays fixed at the location of the event that created it.
        Cluster cluster = activeClusters.computeIfAbsent(clusterKey, k -> new Cluster(location));
        cluster.addBlock(location);
        // lastActivity drives both getDuration and the cleanup timeout.
        cluster.setLastActivity(System.currentTimeMillis());
    }
    
    /**
     * Processes a mining event for mining activity tracking
     */
    private void processMiningEvent(Block block) {
        String clusterKey = getClusterKey(block.getLocation());
        Cluster cluster = activeClusters.get(clusterKey);
        if (cluster != null) {
            cluster.incrementMiningActivity();
            cluster.setLastActivity(System.currentTimeMillis());
        }
    }
    
    /**
     * Schedules a player position update
     */
    private void schedulePlayerPositionUpdate(Player player) {
        UUID playerId = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Only update if not in cooldown
        if (now - playerPositionUpdateCooldown.getOrDefault(playerId, 0L) > POSITION_UPDATE_COOLDOWN_MS) {
            // The timestamp is stored before the task runs, so further breaks inside the cooldown
            // do not queue more tasks.
            playerPositionUpdateCooldown.put(playerId, now);
            
            // Schedule async update
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Only the exact game mode name SURVIVAL counts as survival.
                playerPositions.put(playerId, new PlayerPosition(player.getLocation(), 
                    player.getGameMode().name().equals("SURVIVAL")));
            });
        }
    }
    
    /**
     * Performs async analysis of clusters
     */
    private void performAsyncAnalysis() {
        try {
            // The module is absent when it was never registered or was disabled at registration,
            // since registerModule does not store disabled modules.
            LavaCastDetector lavaCast = (LavaCastDetector) plugin.getModuleManager().getModule("LavaCastDetector");
            // With the empty map, settings.get("enabled") is null, so the check below ends the
            // run.
            Map<String, Object> settings = lavaCast == null ? Map.of() : lavaCast.getModuleConfig();
            // No alerts while the plugin or the LavaCast module is disabled
            if (!config.isGlobalEnabled() || !Boolean.TRUE.equals(settings.get("enabled"))) {
                return;
            }
            
            // Iterating over a snapshot copy keeps this pass over a fixed list while handlers keep
            // adding clusters.
            List<Cluster> clustersToEvaluate = new ArrayList<>(activeClusters.values());
            
            for (Cluster cluster : clustersToEvaluate) {
                // If either key is missing or not an Integer, the unboxing cast throws, and the
                // catch below logs it and ends this run.
                if (cluster.shouldEvaluate((int) settings.get("minBlockCount"), (int) settings.get("minDuration"))) {
                    evaluateCluster(cluster, lavaCast);
                }
            }
        } catch (Exception e) {
            // Catching here keeps the schedule alive, because scheduleAtFixedRate stops all future
            // runs once a run throws.
            plugin.getLogger().severe("Error in async analysis: " + e.getMessage());
        }
    }
    
    /**
     * Evaluates a cluster and triggers detection if it meets criteria
     */
    private void evaluateCluster(Cluster cluster, LavaCastDetector lavaCast) {
        // Calculate confidence using ConfidenceEngine
        double confidence = plugin.getConfidenceEngine().calculateConfidence(
            "LavaCast", 
            cluster.getWorld(), 
            cluster.getCenter(),
            cluster.getMinX(), cluster.getMinY(), cluster.getMinZ(),
            cluster.getMaxX(), cluster.getMaxY(), cluster.getMaxZ(),
            cluster.getBlockCount(), 
            cluster.getDuration()
        );
        
        // Check if should ignore
        if (plugin.getConfidenceEngine().shouldIgnore(confidence)) {
            // Ignored clusters are not reset, so they keep growing and are scored again next
            // interval.
            return;
        }
        
        // Check if it looks like a cobblestone generator
        if (lavaCast.isLikelyCobbleGenerator(cluster.getBlockCount(),
                cluster.getMinX(), cluster.getMinY(), cluster.getMinZ(),
                cluster.getMaxX(), cluster.getMaxY(), cluster.getMaxZ(),
                cluster.getMiningActivity())) {
            // Generator-shaped clusters are also left unreset and keep their counts for the next
            // pass.
            return;
        }
        
        // Get nearest players
        List<DetectionEvent.NearestPlayerInfo> nearestPlayers = getNearestPlayers(cluster.getCenter());
        
        // Create and trigger detection event
        DetectionEvent event = new DetectionEvent(
            "LavaCast",
            cluster.getWorld(),
            cluster.getCenter(),
            cluster.getMinX(), cluster.getMinY(), cluster.getMinZ(),
            cluster.getMaxX(), cluster.getMaxY(), cluster.getMaxZ(),
            cluster.getBlockCount(),
            confidence,
            nearestPlayers
        );
        
        // Send alerts based on confidence
        if (plugin.getConfidenceEngine().shouldAlertChat(confidence)) {
            // The chat and webhook thresholds are checked separately, so one event can reach both,
            // either or neither; both calls happen on the background thread.
            plugin.getChatAlertManager().sendAlert(event);
        }
        
        if (plugin.getConfidenceEngine().shouldWebhook(confidence)) {
            plugin.getWebhookManager().sendWebhook(event);
        }
        
        // Reset cluster for next detection
        cluster.resetEvaluation();
    }
    
    /**
     * Gets nearest players to a location
     */
    private List<DetectionEvent.NearestPlayerInfo> getNearestPlayers(Location center) {
        List<DetectionEvent.NearestPlayerInfo> players = new ArrayList<>();
        World world = center.getWorld();
        
        // Uses positions recorded at block breaks, which can be stale, unlike ConfidenceEngine's
        // proximity check, which reads live player locations.
        for (Map.Entry<UUID, PlayerPosition> entry : playerPositions.entrySet()) {
            PlayerPosition pos = entry.getValue();
            if (pos.getWorld().equals(world)) {
                double distance = pos.getLocation().distance(center);
                // Same 50-block radius as the proximity check in ConfidenceEngine, measured from
                // the cluster center.
                if (distance <= 50) { // Within 50 blocks
                    Player onlinePlayer = Bukkit.getPlayer(entry.getKey());
                    // Skip players who have logged off since their position was recorded
                    if (onlinePlayer == null) {
                        // Positions linger after logout, so the live player lookup filters those
                        // entries out.
                        continue;
                    }
                    players.add(new DetectionEvent.NearestPlayerInfo(
                        entry.getKey(),
                        onlinePlayer.getName(),
                        distance,
                        pos.isSurvival()
                    ));
                }
            }
        }
        
        // Sort by distance
        players.sort((a, b) -> Double.compare(a.getDistance(), b.getDistance()));
        
        // Sorted nearest first, so ChatAlertManager's first-three listing shows the closest
        // players.
        return players;
    }
    
    /**
     * Cleans up inactive clusters
     */
    private void cleanupInactiveClusters() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Cluster>> iterator = activeClusters.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<String, Cluster> entry = iterator.next();
            Cluster cluster = entry.getValue();
            
            // For example, with a timeout of 300 000 ms, a cluster last active 400 seconds ago is
            // removed along with any count not yet alerted on.
            if (now - cluster.getLastActivity() > clusterTimeout) {
                // ConcurrentHashMap iterators support remove, and iteration does not fail while
                // handlers add clusters.
                iterator.remove();
            }
        }
    }
    
    /**
     * Gets cluster key for a location
     */
    private String getClusterKey(Location location) {
        // The arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk -1,
        // x = 15 to chunk 0 and x = 16 to chunk 1. A flow crossing a chunk border splits into
        // separate clusters.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return location.getWorld().getName() + ":" + chunkX + ":" + chunkZ;
    }
    
    /**
     * Represents a cluster of activity
     */
    private static class Cluster {
        private final Location center;
        private final World world;
        /**
         * The bounds start at the creating location even though blockCount starts at 0, so that
         * location is always inside the box.
         */
        private int minX, minY, minZ;
        private int maxX, maxY, maxZ;
        private int blockCount;
        private int miningActivity;
        /**
         * Reset on each evaluation, so duration and the time test in shouldEvaluate count from the
         * last alert.
         */
        private long firstActivity;
        private long lastActivity;
        
        public Cluster(Location location) {
            this.center = location;
            this.world = location.getWorld();
            this.minX = this.maxX = location.getBlockX();
            this.minY = this.maxY = location.getBlockY();
            this.minZ = this.maxZ = location.getBlockZ();
            this.blockCount = 0;
            this.miningActivity = 0;
            this.firstActivity = System.currentTimeMillis();
            this.lastActivity = System.currentTimeMillis();
        }
        
        public void addBlock(Location location) {
            // Counts events, not distinct blocks, so two events at one location add 2.
            this.blockCount++;
            updateBounds(location);
        }
        
        public void incrementMiningActivity() {
            this.miningActivity++;
        }
        
        public void setLastActivity(long time) {
            this.lastActivity = time;
        }
        
        /**
         * Bounds, center and lastActivity are kept, so later scores combine the box accumulated
         * since creation with the count since this reset.
         */
        public void resetEvaluation() {
            this.firstActivity = System.currentTimeMillis();
            this.blockCount = 0;
            this.miningActivity = 0;
        }
        
        public boolean shouldEvaluate(int minBlockCount, int minDuration) {
            // For example, with minBlockCount 50 and minDuration 10 000, 50 blocks are evaluated
            // at once, and 3 blocks are evaluated once 10 seconds have passed since firstActivity.
            // A cluster with 0 blocks is never evaluated.
            return this.blockCount >= minBlockCount || 
                   (this.blockCount > 0 && (System.currentTimeMillis() - firstActivity) >= minDuration);
        }
        
        private void updateBounds(Location location) {
            this.minX = Math.min(this.minX, location.getBlockX());
            this.minY = Math.min(this.minY, location.getBlockY());
            this.minZ = Math.min(this.minZ, location.getBlockZ());
            this.maxX = Math.max(this.maxX, location.getBlockX());
            this.maxY = Math.max(this.maxY, location.getBlockY());
            this.maxZ = Math.max(this.maxZ, location.getBlockZ());
        }
        
        public Location getCenter() { return center; }
        public World getWorld() { return world; }
        public int getMinX() { return minX; }
        public int getMinY() { return minY; }
        public int getMinZ() { return minZ; }
        public int getMaxX() { return maxX; }
        public int getMaxY() { return maxY; }
        public int getMaxZ() { return maxZ; }
        public int getBlockCount() { return blockCount; }
        public int getMiningActivity() { return miningActivity; }
        public long getFirstActivity() { return firstActivity; }
        public long getLastActivity() { return lastActivity; }
        /**
         * Milliseconds from the start of the current evaluation window to the latest block or
         * mining event.
         */
        public long getDuration() { return lastActivity - firstActivity; }
    }
    
    /**
     * Represents a player's position
     */
    private static class PlayerPosition {
        /**
         * A snapshot taken when the async task runs; it is not updated as the player moves.
         */
        private final Location location;
        private final boolean isSurvival;
        
        public PlayerPosition(Location location, boolean isSurvival) {
            this.location = location;
            this.isSurvival = isSurvival;
        }
        
        public Location getLocation() { return location; }
        public boolean isSurvival() { return isSurvival; }
        public World getWorld() { return location.getWorld(); }
    }
}
