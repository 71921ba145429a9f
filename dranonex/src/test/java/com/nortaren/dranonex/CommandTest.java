/*
 * Drives the /dranonex command through TestServer.run, which returns the lines sent back, and
 * through a player that records its messages. The first test runs stats, reload, cleanup, reset
 * and forcesave in that order, so later checks rely on the state left by earlier ones. The second
 * covers usage lines, forcesave from the console, and tab completion.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @TempDir
    Path dir;

    @Test
    void subcommandsAnswerAndAct() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\n")) {
            World world = server.world("world");
            DranoNexPlugin plugin = server.plugin;
            world.getChunkAt(0, 0);
            // One load and unload with nothing marked gives one unload and one skipped save.
            world.unloadChunk(0, 0);
            assertEquals("Unloads: 1, saves skipped: 1", server.run("dranonex stats").get(0));

            List<String> logged = new ArrayList<>();
            // Captures the plugin's log so the restart of the cleaner on reload can be checked.
            plugin.getLogger().addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    logged.add(record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            server.writeConfig("cleanup:\n  interval-minutes: 5\n");
            assertEquals(List.of("DranoNex configuration reloaded (cleanup every 5 minutes)"),
                    server.run("dranonex reload"));
            assertTrue(logged.contains("Chunk cleaner started - running every 5 minutes"));

            File region = dir.resolve("world/region/r.0.0.mca").toFile();
            Regions.write(region, Map.of(0, Regions.chunk(10)));
            // The cleanup runs off the calling thread, so the test waits for the completed count.
            // The region's only chunk is below 100, so the whole file goes.
            assertEquals(List.of("Cleanup started"), server.run("dranonex cleanup"));
            TestServer.await(() -> plugin.statistics.cleanupRunsCompleted.get() == 1);
            assertFalse(region.exists());
            // Setting the running flag by hand makes the command see a run in progress.
            plugin.getChunkCleaner().running.set(true);
            assertEquals(List.of("A cleanup is already running"), server.run("dranonex cleanup"));
            plugin.getChunkCleaner().running.set(false);

            assertEquals(List.of("Statistics reset"), server.run("dranonex reset"));
            // After reset, both the unload counts and the cleaner counts read zero.
            assertEquals(List.of("Unloads: 0, saves skipped: 0",
                    "Cleaner: scanned 0 chunks, cleaned 0 chunks, saved 0.00 MB, running: no"),
                    server.run("dranonex stats").subList(0, 2));

            List<String> told = new ArrayList<>();
            // Block 8, 64, 8 is in chunk 0, 0, so forcesave with no radius marks just that chunk.
            Player player = new Player("p", new Location(world, 8, 64, 8)) {
                @Override
                public void sendMessage(String message) {
                    told.add(message);
                }
            };
            server.server.dispatchCommand(player, "dranonex forcesave");
            assertTrue(server.marked(world, 0, 0));
            assertFalse(server.marked(world, 1, 1));
            // Radius 1 marks the 3 by 3 square around the player, nine chunks, which includes
            // chunk 1, 1.
            server.server.dispatchCommand(player, "dranonex forcesave 1");
            assertTrue(server.marked(world, 1, 1));
            server.server.dispatchCommand(player, "dranonex forcesave -1");
            // A negative radius and a non-number radius get the same message, which names the
            // argument as typed.
            server.server.dispatchCommand(player, "dranonex forcesave two");
            assertEquals(List.of("Marked 1 chunk for saving", "Marked 9 chunks for saving",
                    "The radius must be a whole number of 0 or more: -1",
                    "The radius must be a whole number of 0 or more: two"), told);
        }
    }

    @Test
    void wrongUseGetsOneLineAndTabCompletionFollowsThePrefix() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            List<String> usage = List.of("Usage: /dranonex reload | stats | cleanup | reset",
                    "Usage: /dranonex forcesave [radius]");
            assertEquals(usage, server.run("dranonex"));
            assertEquals(usage, server.run("dranonex purge"));
            // The console has no position to mark around.
            assertEquals(List.of("Only a player can mark chunks with forcesave"), server.run("dranonex forcesave"));

            PluginCommand command = server.plugin.getCommand("dranonex");
            // Matching ignores case: "RE" gives reload and reset, in that order.
            assertEquals(List.of("reload", "reset"), command.tabComplete(null, "dranonex", new String[] { "RE" }));
            // No suggestions are offered for the radius.
            assertEquals(List.of(), command.tabComplete(null, "dranonex", new String[] { "forcesave", "" }));
        }
    }
}
