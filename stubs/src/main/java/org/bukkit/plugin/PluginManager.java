// Stand-in for the server, not the server itself: loads plug-ins and delivers events.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Host side: loads the plug-in whose plugin.yml the class loader holds. */
    public JavaPlugin loadPlugin(ClassLoader classLoader, File pluginsFolder) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(server, classLoader, pluginsFolder);
        plugins.add(plugin);
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public void enablePlugin(JavaPlugin plugin) {
        JavaPluginLoader.setEnabled(plugin, true);
    }

    /** Disables the plug-in, dropping its listeners and scheduled tasks as the server does. */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            JavaPluginLoader.setEnabled(plugin, false);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Registers every method of the listener marked {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    /** Runs the handlers for the event by priority, skipping ignoreCancelled ones once cancelled. */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.annotation().priority() != priority
                        || !handler.method().getParameterTypes()[0].isInstance(event)
                        || (handler.annotation().ignoreCancelled() && event instanceof Cancellable c
                                && c.isCancelled())) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // As on the server, a failing handler is logged and the others still run.
                    Logger.getLogger("Server").log(Level.SEVERE,
                            "Could not pass event to " + handler.plugin().getName(), e);
                }
            }
        }
    }
}
