/*
 * Stand-in for the Bukkit API, not the real one: the game mode that stand-in players join in.
 */
package org.bukkit;

public enum GameMode {
    SURVIVAL
}
