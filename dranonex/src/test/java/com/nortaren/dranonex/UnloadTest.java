package com.nortaren.dranonex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.World;
import org.bukkit.craftbukkit.CraftChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnloadTest {

    @TempDir
    Path dir;

    @Test
    void unloadSavesChunksFromTheThresholdOnForceSavedOnceAndOutsideEnabledWorlds() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\nworlds: [world]\n")) {
            World world = server.world("world");
            CraftChunk low = (CraftChunk) world.getChunkAt(0, 0);
            low.setInhabitedTime(99);
            // 99 is one below the threshold, so the chunk is dropped and its handle no longer
            // counts as unsaved.
            assertFalse(world.unloadChunk(0, 0));
            assertFalse(low.getHandle().isUnsaved());

            ((CraftChunk) world.getChunkAt(1, 0)).setInhabitedTime(100);
            assertTrue(world.unloadChunk(1, 0));

            server.plugin.getChunkSaveManager().markForceSave(world.getChunkAt(2, 0));
            assertTrue(world.unloadChunk(2, 0));
            // Reloading returns the saved chunk, still at inhabited time 0, so the second unload
            // goes unsaved because the mark is spent.
            world.getChunkAt(2, 0);
            assertFalse(world.unloadChunk(2, 0));

            World other = server.world("other");
            other.getChunkAt(0, 0);
            // "other" is not listed under worlds, so its chunk saves despite inhabited time 0.
            assertTrue(other.unloadChunk(0, 0));
        }
    }
}
