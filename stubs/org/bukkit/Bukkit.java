/*
 * Stand-in for the Bukkit API, not the real one: the static server access that GriefDetect
 * calls, backed by the stand-in server in standin.StandInServer.
 */
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;
    private static final Map<UUID, Player> players = new ConcurrentHashMap<>();

    private Bukkit() {
    }

    /**
     * Stand-in hook: a starting server hands over its managers; nobody is online yet.
     */
    public static void setServer(PluginManager manager, BukkitScheduler taskScheduler) {
        pluginManager = manager;
        scheduler = taskScheduler;
        players.clear();
    }

    /**
     * Stand-in hook: a player joins the server, or rejoins it under the same name.
     */
    public static void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    public static Player getPlayer(UUID id) {
        return players.get(id);
    }
}
