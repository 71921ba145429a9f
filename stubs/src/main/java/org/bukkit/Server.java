// Stand-in for the server, not the server itself: worlds, plug-ins, events, scheduler and commands.
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The host: holds the worlds, the plug-in manager and the scheduler. Creating one makes it the
 * server that {@link Bukkit} answers for.
 */
public class Server {

    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server() {
        Bukkit.setServer(this);
    }

    /** Starts the main thread, which ticks 20 times a second. */
    public void start() {
        scheduler.start();
    }

    /** Disables every plug-in, lets running async tasks finish, then stops the main thread. */
    public void shutdown() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }

    /** Loads the world kept in a folder; the folder's name is the world's name. */
    public World loadWorld(File folder) {
        World world = new World(folder);
        worlds.add(world);
        return world;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Runs a command line such as "dranonex stats" through the enabled plug-in that declares it.
     * Returns false when no plug-in declares the command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
            if (command != null) {
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }
}
