/*
 * Checks that a force-save mark from a block place outlasts a chunk unload and a disable and
 * enable. A later cleanup should still keep that chunk while dropping an equally low unmarked one.
 */
package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkStoreTest {

    @TempDir
    Path dir;

    @Test
    void aChunkBuiltInIsKeptByCleanupAfterItsUnloadAndARestart() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\nforce-save:\n  block-place:\n    range: 0\n")) {
            World world = server.world("world");
            // Range 0 marks only chunk -1, the chunk of block x -8.
            server.server.getPluginManager().callEvent(new BlockPlaceEvent(new Block(new Location(world, -8, 64, 8))));
            // Saved once; the unload clears the chunk's own flag.
            assertTrue(world.unloadChunk(-1, 0));
            // Disable saves the store and enable reads it back, so the mark has to survive the
            // save and the load.
            server.disable();
            server.enable();

            File region = dir.resolve("world/region/r.-1.0.mca").toFile();
            // In region -1, index 31 is chunk -1 and index 0 is chunk -32; both have InhabitedTime
            // 10, below 100.
            Regions.write(region, Map.of(0, Regions.chunk(10), 31, Regions.chunk(10)));
            server.plugin.getChunkCleaner().runCleanup();

            assertEquals(Set.of(31), Regions.read(region).keySet());
        }
    }
}
