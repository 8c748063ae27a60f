package party.cybsec.griefdetect.core;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Represents a detected grief event
 * Contains all relevant information about the detection
 */
public class DetectionEvent {
    
    private final String detectionType;
    private final World world;
    private final Location center;
    private final int minX, minY, minZ;
    private final int maxX, maxY, maxZ;
    private final int blockCount;
    private final double confidence;
    private final long timestamp;
    /**
     * The list and Location are stored as passed in, not copied.
     */
    private final List<NearestPlayerInfo> nearestPlayers;
    
    public DetectionEvent(String detectionType, World world, Location center,
                      int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                      int blockCount, double confidence, List<NearestPlayerInfo> nearestPlayers) {
        this.detectionType = detectionType;
        this.world = world;
        this.center = center;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.blockCount = blockCount;
        this.confidence = confidence;
        // The time the event was built, not when the blocks appeared.
        this.timestamp = System.currentTimeMillis();
        this.nearestPlayers = nearestPlayers;
    }
    
    /**
     * Gets the type of detection
     */
    public String getDetectionType() {
        return detectionType;
    }
    
    /**
     * Gets the world where detection occurred
     */
    public World getWorld() {
        return world;
    }
    
    /**
     * Gets the center location of the detection
     */
    public Location getCenter() {
        return center;
    }
    
    /**
     * Gets the minimum X coordinate
     */
    public int getMinX() {
        return minX;
    }
    
    /**
     * Gets the minimum Y coordinate
     */
    public int getMinY() {
        return minY;
    }
    
    /**
     * Gets the minimum Z coordinate
     */
    public int getMinZ() {
        return minZ;
    }
    
    /**
     * Gets the maximum X coordinate
     */
    public int getMaxX() {
        return maxX;
    }
    
    /**
     * Gets the maximum Y coordinate
     */
    public int getMaxY() {
        return maxY;
    }
    
    /**
     * Gets the maximum Z coordinate
     */
    public int getMaxZ() {
        return maxZ;
    }
    
    /**
     * Gets the number of blocks affected
     */
    public int getBlockCount() {
        return blockCount;
    }
    
    /**
     * Gets the confidence score (0-100)
     */
    public double getConfidence() {
        return confidence;
    }
    
    /**
     * Gets the timestamp of detection
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Gets the nearest players
     */
    public List<NearestPlayerInfo> getNearestPlayers() {
        return nearestPlayers;
    }
    
    /**
     * Gets the bounding box size
     */
    public int getBoundingBoxSize() {
        // Inclusive: a single block gives 1, and a 10x2x5 box gives 100.
        return (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }
    
    /**
     * Gets the expansion radius
     */
    public double getExpansionRadius() {
        // Same farthest-corner formula as ConfidenceEngine.calculateExpansionRadius; keep the two
        // in step.
        double dx = Math.max(Math.abs(center.getBlockX() - minX),
                           Math.abs(center.getBlockX() - maxX));
        double dy = Math.max(Math.abs(center.getBlockY() - minY),
                           Math.abs(center.getBlockY() - maxY));
        double dz = Math.max(Math.abs(center.getBlockZ() - minZ),
                           Math.abs(center.getBlockZ() - maxZ));
        
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Gets a formatted teleport command
     */
    public String getTeleportCommand() {
        // Block coordinates only, with no world name.
        return String.format("/tp %d %d %d",
            center.getBlockX(), center.getBlockY(), center.getBlockZ());
    }
    
    /**
     * Represents information about a nearby player
     */
    public static class NearestPlayerInfo {
        private final UUID playerId;
        private final String playerName;
        /**
         * Distance in blocks from the player's last recorded position.
         */
        private final double distance;
        private final boolean isSurvival;
        
        public NearestPlayerInfo(UUID playerId, String playerName, double distance, boolean isSurvival) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.distance = distance;
            this.isSurvival = isSurvival;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public String getPlayerName() {
            return playerName;
        }
        
        public double getDistance() {
            return distance;
        }
        
        public boolean isSurvival() {
            return isSurvival;
        }
    }
}
