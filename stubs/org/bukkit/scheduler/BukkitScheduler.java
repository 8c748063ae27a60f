/*
 * Stand-in for the Bukkit API, not the real one: runs plug-in tasks on its own threads,
 * counting 50 ms to a tick.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Scheduler-Async");
        thread.setDaemon(true);
        return thread;
    });

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        executor.execute(task);
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks) {
        executor.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Stand-in hook: the server stops, dropping the tasks not yet run.
     */
    public void shutdown() {
        executor.shutdownNow();
    }
}
