// Stand-in for the server, not the server itself: loads a plug-in as the server would.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml through the plug-in's class loader, creates its main class and gives it its
 * name, its data folder (the plug-ins folder and the name) and the commands it declares.
 */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, ClassLoader classLoader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml found");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Class<?> main = Class.forName((String) description.get("main"), true, classLoader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();

        Map<String, PluginCommand> commands = new HashMap<>();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object command : map.keySet()) {
                commands.put(command.toString(), new PluginCommand(command.toString(), plugin));
            }
        }
        plugin.init(server, name, new File(pluginsFolder, name), classLoader, commands);
        return plugin;
    }

    /** Enables or disables the plug-in, calling its onEnable or onDisable. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (enabled) {
            plugin.setEnabledState(true);
            plugin.onEnable();
        } else {
            plugin.onDisable();
            plugin.setEnabledState(false);
        }
    }
}
