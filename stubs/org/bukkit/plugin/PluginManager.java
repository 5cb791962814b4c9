/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Holds the enabled plug-ins and hands events to their {@link EventHandler} methods. */
public final class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers private handler methods.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                // Handlers run in registration order; Bukkit orders them by priority.
                handlers.add(new Object[] { plugin, listener, m });
            }
        }
    }

    public void callEvent(Event event) {
        for (Object[] h : handlers) {
            Method m = (Method) h[2];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(h[1], event);
            } catch (ReflectiveOperationException e) {
                ((Plugin) h[0]).getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getPluginMeta().getName(), plugin);
        plugin.onEnable();
    }

    /** Disables the plug-in, cancels its tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        try {
            plugin.onDisable();
        } finally {
            Bukkit.getScheduler().cancelTasks(plugin);
            handlers.removeIf(h -> h[0] == plugin);
            plugins.remove(plugin.getPluginMeta().getName());
        }
    }
}
