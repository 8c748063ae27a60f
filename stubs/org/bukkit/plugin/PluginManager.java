/*
 * Stand-in for the Bukkit API, not the real one: registers listeners and passes each event that
 * the stand-in server fires to every @EventHandler method that takes it.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method, plugin));
            }
        }
    }

    /**
     * Stand-in hook: the server fires an event; a handler that throws is logged and the rest still run.
     */
    public void callEvent(Object event) {
        for (RegisteredHandler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin().getLogger().log(Level.SEVERE,
                    "Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener().getClass().getSimpleName(), cause);
            }
        }
    }

    private record RegisteredHandler(Listener listener, Method method, JavaPlugin plugin) {
    }
}
