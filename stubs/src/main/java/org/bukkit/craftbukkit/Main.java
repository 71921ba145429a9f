// Stand-in for the server, not the server itself: a runner that loads one plug-in jar.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * java -jar stubs.jar PLUGIN_JAR WORLD_FOLDER...
 *
 * Loads the worlds and the plug-in (data in ./plugins), enables it, then runs each console line
 * as a command on the main thread until "stop" or the end of input, and shuts down.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar stubs.jar <plugin jar> <world folder>...");
            System.exit(2);
        }
        // One line a log record: "[INFO] [DranoNex] message"
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server();
        for (int i = 1; i < args.length; i++) {
            server.loadWorld(new File(args[i]));
        }
        ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
                Main.class.getClassLoader());
        server.start();
        JavaPlugin plugin = server.getPluginManager().loadPlugin(loader, new File("plugins"));
        server.getPluginManager().enablePlugin(plugin);

        CommandSender console = System.out::println;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String command = line.trim();
            if (!command.isEmpty()) {
                server.getScheduler().callSyncMethod(plugin, () -> server.dispatchCommand(console, command)).get();
            }
        }
        server.shutdown();
    }
}
