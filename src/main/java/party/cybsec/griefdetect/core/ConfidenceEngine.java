package party.cybsec.griefdetect.core;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;

/**
 * Engine that calculates confidence scores for grief detections
 * Uses multiple factors to determine the likelihood of intentional griefing
 */
public class ConfidenceEngine {
    
    private final GriefDetectPlugin plugin;
    private final PluginConfig config;
    
    // Confidence factors
    private static final double PLAYER_PROXIMITY_RADIUS = 50.0;
    /**
     * Halves the summed score when no player stands within PLAYER_PROXIMITY_RADIUS blocks of the
     * center.
     */
    private static final double NO_PLAYERS_MULTIPLIER = 0.5;
    
    public ConfidenceEngine(GriefDetectPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
    }
    
    /**
     * Calculates confidence score for a detection
     * 
     * @param detectionType type of detection
     * @param world the world
     * @param center center location of the detection
     * @param minX minimum X coordinate
     * @param minY minimum Y coordinate
     * @param minZ minimum Z coordinate
     * @param maxX maximum X coordinate
     * @param maxY maximum Y coordinate
     * @param maxZ maximum Z coordinate
     * @param blockCount number of blocks involved
     * @param duration duration of the event
     * @return confidence score (0-100)
     */
    public double calculateConfidence(String detectionType, World world, Location center,
                                    int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                    int blockCount, long duration) {
        
        // The six factors can sum to 80+60+70+60+50+70 = 390. Even halved that is 195, so the
        // final clamp to 0–100 often applies.
        double confidence = 0.0;
        
        // Factor 1: Volume affected
        confidence += calculateVolumeFactor(blockCount);
        
        // Factor 2: Growth speed pattern
        confidence += calculateGrowthSpeedFactor(blockCount, duration);
        
        // Factor 3: Expansion radius
        confidence += calculateExpansionRadiusFactor(center, minX, minY, minZ, maxX, maxY, maxZ);
        
        // Factor 4: Event duration
        confidence += calculateDurationFactor(duration);
        
        // Factor 5: Vertical span
        confidence += calculateVerticalSpanFactor(minY, maxY);
        
        // Factor 6: Irregular structure bonus
        confidence += calculateIrregularityFactor(minX, minY, minZ, maxX, maxY, maxZ, blockCount);

        // Factor 7: Apply player proximity modifier
        confidence = applyPlayerProximityModifier(confidence, world, center);

        // Ensure confidence is within bounds
        return Math.max(0.0, Math.min(100.0, confidence));
    }
    
    /**
     * Calculates volume-based confidence factor
     */
    private double calculateVolumeFactor(int blockCount) {
        // Small volumes are less likely to be intentional griefing
        if (blockCount < 100) {
            // Bands are half-open: 99 blocks scores 10, while 100 scores 25.
            return 10.0;
        } else if (blockCount < 500) {
            return 25.0;
        } else if (blockCount < 1000) {
            return 40.0;
        } else if (blockCount < 2000) {
            return 60.0;
        } else {
            return 80.0;
        }
    }
    
    /**
     * Calculates growth speed factor
     */
    private double calculateGrowthSpeedFactor(int blockCount, long duration) {
        // Zero or negative duration scores nothing and avoids dividing by zero below.
        if (duration <= 0) return 0.0;
        
        // Duration is in milliseconds: 600 blocks over 30000 ms is 20 blocks/s, which falls in the
        // top band and scores 60.
        double blocksPerSecond = blockCount / (duration / 1000.0);
        
        // Faster growth scores higher
        if (blocksPerSecond < 1.0) {
            return 5.0;
        } else if (blocksPerSecond < 5.0) {
            return 15.0;
        } else if (blocksPerSecond < 10.0) {
            return 25.0;
        } else if (blocksPerSecond < 20.0) {
            return 40.0;
        } else {
            return 60.0;
        }
    }
    
    /**
     * Calculates expansion radius factor
     */
    private double calculateExpansionRadiusFactor(Location center, int minX, int minY, int minZ,
                                              int maxX, int maxY, int maxZ) {
        double radius = calculateExpansionRadius(center, minX, minY, minZ, maxX, maxY, maxZ);
        
        // Larger expansion radius suggests intentional action
        if (radius < 10) {
            return 5.0;
        } else if (radius < 25) {
            return 15.0;
        } else if (radius < 50) {
            return 30.0;
        } else if (radius < 100) {
            return 50.0;
        } else {
            return 70.0;
        }
    }
    
    /**
     * Calculates duration factor
     */
    private double calculateDurationFactor(long duration) {
        // Milliseconds to seconds: 45000 ms is 45 s, which scores 25.
        double seconds = duration / 1000.0;
        
        // Longer duration suggests more intentional effort
        if (seconds < 10) {
            return 5.0;
        } else if (seconds < 30) {
            return 15.0;
        } else if (seconds < 60) {
            return 25.0;
        } else if (seconds < 120) {
            return 40.0;
        } else {
            return 60.0;
        }
    }
    
    /**
     * Calculates vertical span factor
     */
    private double calculateVerticalSpanFactor(int minY, int maxY) {
        // Inclusive span: minY 60 and maxY 62 give 3, which scores 15.
        int verticalSpan = maxY - minY + 1;
        
        // Larger vertical spans score higher
        if (verticalSpan < 3) {
            return 5.0;
        } else if (verticalSpan < 10) {
            return 15.0;
        } else if (verticalSpan < 25) {
            return 30.0;
        } else {
            return 50.0;
        }
    }
    
    /**
     * Calculates irregularity factor
     */
    private double calculateIrregularityFactor(int minX, int minY, int minZ,
                                            int maxX, int maxY, int maxZ, int blockCount) {
        // Inclusive box volume, at least 1 whenever max >= min on every axis.
        int volume = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume == 0) return 0.0;
        
        // Fraction of the box actually filled: 200 blocks in a 10x10x10 box is 0.2, which scores
        // 50. Sparser fills score higher.
        double efficiency = (double) blockCount / volume;
        
        // Low efficiency suggests irregular patterns (more likely intentional)
        if (efficiency > 0.8) {
            return 5.0;
        } else if (efficiency > 0.5) {
            return 15.0;
        } else if (efficiency > 0.3) {
            return 30.0;
        } else if (efficiency > 0.1) {
            return 50.0;
        } else {
            return 70.0;
        }
    }
    
    /**
     * Applies player proximity modifier
     */
    private double applyPlayerProximityModifier(double baseConfidence,
                        World world, Location center) {
        // Check if players are nearby
        List<Player> nearbyPlayers = world.getPlayers().stream()
                .filter(player -> player.getLocation().distance(center) <= PLAYER_PROXIMITY_RADIUS)
            .collect(Collectors.toList());

        if (nearbyPlayers.isEmpty()) {
            // No players nearby reduces confidence
            return baseConfidence * NO_PLAYERS_MULTIPLIER;
        }

        return baseConfidence;
    }
    
    /**
     * Calculates expansion radius
     */
    private double calculateExpansionRadius(Location center, int minX, int minY, int minZ,
                                        int maxX, int maxY, int maxZ) {
        // Distance to the farthest corner, using the larger gap on each axis. Center (0,64,0) with
        // x -3..5, y 60..64, z 0..4 gives 5, 4, 4 and a radius of sqrt(57) ≈ 7.55.
        double dx = Math.max(Math.abs(center.getBlockX() - minX),
                           Math.abs(center.getBlockX() - maxX));
        double dy = Math.max(Math.abs(center.getBlockY() - minY),
                           Math.abs(center.getBlockY() - maxY));
        double dz = Math.max(Math.abs(center.getBlockZ() - minZ),
                           Math.abs(center.getBlockZ() - maxZ));
        
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Checks if the detection should be ignored based on confidence
     * 
     * @param confidence the confidence score
     * @return true if should be ignored
     */
    public boolean shouldIgnore(double confidence) {
        // Strictly below: a score equal to the ignore threshold is kept.
        return confidence < config.getIgnoreThreshold();
    }
    
    /**
     * Checks if chat alert should be sent
     * 
     * @param confidence the confidence score
     * @return true if chat alert should be sent
     */
    public boolean shouldAlertChat(double confidence) {
        // Inclusive: a score equal to the threshold alerts; the same holds for the webhook check.
        return confidence >= config.getChatAlertThreshold();
    }
    
    /**
     * Checks if webhook should be triggered
     * 
     * @param confidence the confidence score
     * @return true if webhook should be triggered
     */
    public boolean shouldWebhook(double confidence) {
        return confidence >= config.getWebhookThreshold();
    }
}
