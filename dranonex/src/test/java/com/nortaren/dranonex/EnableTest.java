/*
 * Checks what enable sets up. The bundled config.yml is copied byte for byte into the data folder
 * and the dranonex command is wired. The force-save listeners are chosen from the config as it
 * stands at enable.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableTest {

    @TempDir
    Path dir;

    @Test
    void enableWritesTheDefaultConfigAndWiresTheCommand() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // The resource on the test classpath is the default the plugin is expected to write.
            byte[] bundled = getClass().getResourceAsStream("/config.yml").readAllBytes();
            assertArrayEquals(bundled, Files.readAllBytes(dir.resolve("plugins/DranoNex/config.yml")));
            assertEquals(List.of("Usage: /dranonex reload | stats | cleanup | reset",
                    "Usage: /dranonex forcesave [radius]"), server.run("dranonex"));
        }
    }

    @Test
    void aListenerSwitchedOffAtEnableStaysUnregisteredAfterReload() throws Exception {
        try (TestServer server = new TestServer(dir, "force-save:\n  container-open:\n    enabled: false\n")) {
            World world = server.world("world");
            server.writeConfig("force-save:\n  container-open:\n    enabled: true\n");
            // The reload turns container-open on in the config but registers no listener for it.
            server.run("dranonex reload");
            Location at = new Location(world, 8, 64, 8);
            Container chest = () -> at;
            server.server.getPluginManager().callEvent(new InventoryOpenEvent(new Player("p", at), () -> chest));
            // Opening a chest in chunk 0, 0 marks nothing, yet a block place there still does, so
            // the other listeners are live.
            assertFalse(server.marked(world, 0, 0));
            server.server.getPluginManager().callEvent(new BlockPlaceEvent(new Block(at)));
            assertTrue(server.marked(world, 0, 0));
        }
    }
}
