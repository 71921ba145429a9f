package com.nortaren.dranonex;

import static com.nortaren.dranonex.Regions.chunk;
import static com.nortaren.dranonex.Regions.nbt;
import static com.nortaren.dranonex.Regions.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dranonex.chunks.ChunkCleaner;
import dranonex.chunks.Statistics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupTest {

    @TempDir
    Path dir;

    private File region(String path) {
        return dir.resolve(path).toFile();
    }

    @Test
    void cleanupRemovesLowChunksAndKeepsTheRest() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\n")) {
            World world = server.world("world");
            server.world("world_nether");
            Map<Integer, byte[]> chunks = Map.of(
                    0, chunk(10),
                    1, record(nbt(10), 1),
                    2, record(nbt(99), 3),
                    3, chunk(100),
                    4, chunk(10, "dranonex:force_save"),
                    5, chunk(10),
                    6, new byte[] { 2, 1, 2, 3 });
            Regions.write(region("world/region/r.0.0.mca"), chunks);
            server.plugin.chunkStore.markForceSaved("world", 5, 0);
            Regions.write(region("world/region/r.1.0.mca"), Map.of(0, chunk(10), 1, chunk(10)));
            world.getChunkAt(33, 0);
            byte[] withLoadedChunk = Files.readAllBytes(dir.resolve("world/region/r.1.0.mca"));
            Regions.write(region("world/region/r.2.0.mca"), Map.of(0, chunk(10), 1, chunk(10)));
            Regions.write(region("world_nether/DIM-1/region/r.0.0.mca"), Map.of(0, chunk(10)));

            ChunkCleaner cleaner = server.plugin.getChunkCleaner();
            assertTrue(cleaner.runCleanup());

            Map<Integer, byte[]> kept = Regions.read(region("world/region/r.0.0.mca"));
            assertEquals(Set.of(3, 4, 5, 6), kept.keySet());
            kept.forEach((index, data) -> assertArrayEquals(chunks.get(index), data));
            assertEquals(8192 + 4 * 4096, region("world/region/r.0.0.mca").length());
            assertArrayEquals(withLoadedChunk, Files.readAllBytes(dir.resolve("world/region/r.1.0.mca")));
            assertFalse(region("world/region/r.2.0.mca").exists());
            assertFalse(region("world_nether/DIM-1/region/r.0.0.mca").exists());

            assertEquals(10, cleaner.scannedChunks.get());
            assertEquals(6, cleaner.cleanedChunks.get());
            Statistics stats = server.plugin.statistics;
            assertEquals(2, stats.keptForceSaved.get());
            assertEquals(2, stats.keptInhabited.get());
            assertEquals(1, stats.cleanupRunsCompleted.get());
            assertTrue(Files.readString(dir.resolve("plugins/DranoNex/events.log")).contains("Run completed"));
        }
    }

    @Test
    void withoutCleanUnmanagedOnlyManagedChunksAreRemoved() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\ncleanup:\n  clean-unmanaged: false\n")) {
            World world = server.world("world");
            server.plugin.getChunkMarker().markManaged(world.getChunkAt(0, 0));
            world.unloadChunk(0, 0);
            Regions.write(region("world/region/r.0.0.mca"),
                    Map.of(0, chunk(10), 1, chunk(10, "dranonex:managed"), 2, chunk(10)));

            server.plugin.getChunkCleaner().runCleanup();

            assertEquals(Set.of(2), Regions.read(region("world/region/r.0.0.mca")).keySet());
            assertEquals(1, server.plugin.statistics.keptUnmanaged.get());
        }
    }
}
