/*
 * Stand-in for the Bukkit API, not the real one: an online player of the stand-in server,
 * whose messages are printed on the server console under the player's name.
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final Location location;
    private final boolean op;
    private final PrintStream console;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public Player(String name, Location location, boolean op, PrintStream console) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.op = op;
        this.console = console;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    public boolean isOp() {
        return op;
    }

    /**
     * Ops hold every node, as with a node whose default is op; others hold the nodes granted to them.
     */
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    /**
     * Stand-in hook: grants the player a permission node.
     */
    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public void sendMessage(String message) {
        console.println("[to " + name + "] " + message);
    }
}
