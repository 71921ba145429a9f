package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * The stand-in server with the plug-in loaded and enabled through its loader, as the runner does.
 * A config given here is written to the data folder first; keys it leaves out take their defaults.
 */
final class TestServer implements AutoCloseable {

    final Path dir;
    final Server server = new Server();
    DranoNexPlugin plugin;

    TestServer(Path dir, String config) throws Exception {
        this.dir = dir;
        if (config != null) {
            writeConfig(config);
        }
        server.start();
        enable();
    }

    void writeConfig(String config) throws Exception {
        Path file = dir.resolve("plugins/DranoNex/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    void enable() throws Exception {
        plugin = (DranoNexPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader(),
                dir.resolve("plugins").toFile());
        server.getPluginManager().enablePlugin(plugin);
    }

    void disable() {
        server.getPluginManager().disablePlugin(plugin);
    }

    World world(String name) {
        return server.loadWorld(dir.resolve(name).toFile());
    }

    /** Runs a command line from the console and returns what the console was told. */
    List<String> run(String line) {
        List<String> said = new ArrayList<>();
        CommandSender console = said::add;
        server.dispatchCommand(console, line);
        return said;
    }

    boolean marked(World world, int x, int z) {
        return plugin.chunkStore.isForceSaved(world.getName(), x, z);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
