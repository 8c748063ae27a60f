/*
 * Stand-in for the Bukkit API, not the real one: the block types that the stand-in console uses.
 */
package org.bukkit;

public enum Material {
    AIR, LAVA, WATER, ICE, STONE, COBBLESTONE, OBSIDIAN, SNOW
}
