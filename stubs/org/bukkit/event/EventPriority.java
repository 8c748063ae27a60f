/*
 * Stand-in for the Bukkit API, not the real one: when a handler runs.
 */
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit also has LOWEST through HIGHEST.
     */
    MONITOR
}
