/*
 * Writes region files by hand with Regions, runs the chunk cleaner directly, and compares the
 * files and counters afterwards. The first test mixes chunks below min-inhabited-time with chunks
 * kept for a higher time, a PDC flag, a store mark, or a record that does not decompress. It also
 * has a region holding a loaded chunk and regions that empty out. The second test shows regions
 * left byte for byte as they were when a record can't be read or a chunk loads mid-scan. The third
 * covers the clean-unmanaged switch.
 */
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
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
            // Index 1 is gzip and index 2 is uncompressed with 99, just under the limit. Index 3
            // sits at the limit of 100 and is kept. Index 6 is a zlib type byte over bytes that
            // are not zlib data.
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
            // Chunk 33 lies in region 1 (33 / 32 = 1), so r.1.0 holds a loaded chunk; its bytes
            // are read after the load for the comparison below.
            world.getChunkAt(33, 0);
            byte[] withLoadedChunk = Files.readAllBytes(dir.resolve("world/region/r.1.0.mca"));
            Regions.write(region("world/region/r.2.0.mca"), Map.of(0, chunk(10), 1, chunk(10)));
            // Nether regions sit under DIM-1 in the world folder; this one empties out and must be
            // deleted.
            Regions.write(region("world_nether/DIM-1/region/r.0.0.mca"), Map.of(0, chunk(10)));

            ChunkCleaner cleaner = server.plugin.getChunkCleaner();
            assertTrue(cleaner.runCleanup());

            Map<Integer, byte[]> kept = Regions.read(region("world/region/r.0.0.mca"));
            assertEquals(Set.of(3, 4, 5, 6), kept.keySet());
            kept.forEach((index, data) -> assertArrayEquals(chunks.get(index), data));
            // The rewritten file is compacted: two header sectors plus one 4096-byte sector for
            // each of the four kept chunks.
            assertEquals(8192 + 4 * 4096, region("world/region/r.0.0.mca").length());
            assertArrayEquals(withLoadedChunk, Files.readAllBytes(dir.resolve("world/region/r.1.0.mca")));
            assertFalse(region("world/region/r.2.0.mca").exists());
            assertFalse(region("world_nether/DIM-1/region/r.0.0.mca").exists());

            // Ten scanned is 7 in r.0.0, 2 in r.2.0 and 1 in the nether, so the region with a
            // loaded chunk is not scanned. Six cleaned is indexes 0 to 2 plus those three.
            assertEquals(10, cleaner.scannedChunks.get());
            assertEquals(6, cleaner.cleanedChunks.get());
            Statistics stats = server.plugin.statistics;
            // Chunks 4 (PDC flag) and 5 (store mark).
            assertEquals(2, stats.keptForceSaved.get());
            assertEquals(2, stats.keptInhabited.get());
            assertEquals(1, stats.cleanupRunsCompleted.get());
            assertTrue(Files.readString(dir.resolve("plugins/DranoNex/events.log")).contains("Run completed"));
        }
    }

    @Test
    void regionsWithUnreadChunksOrChunksLoadedDuringTheScanStayAsTheyAre() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\n")) {
            World world = server.world("world");
            // r.0.0 is cut short inside its second chunk; r.1.0 holds a chunk stored outside the
            // file; a chunk of r.2.0 is loaded once the loaded chunks have been counted.
            Regions.write(region("world/region/r.0.0.mca"), Map.of(0, chunk(10), 1, chunk(10)));
            try (RandomAccessFile file = new RandomAccessFile(region("world/region/r.0.0.mca"), "rw")) {
                // Each record fills one sector from sector 2 on, so cutting the file 8 bytes into
                // sector 3 leaves the record stored there short.
                file.setLength(3 * 4096 + 8);
            }
            Regions.write(region("world/region/r.1.0.mca"), Map.of(0, chunk(10), 1, new byte[] { (byte) 0x82 }));
            Regions.write(region("world/region/r.2.0.mca"), Map.of(0, chunk(10)));
            byte[][] before = new byte[3][];
            for (int x = 0; x < 3; x++) {
                before[x] = Files.readAllBytes(dir.resolve("world/region/r." + x + ".0.mca"));
            }
            Logger logger = server.plugin.getLogger();
            Handler playerArrives = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (record.getMessage().startsWith("Found")) {
                        // Chunk (70, 5) falls in r.2.0, since 70 / 32 = 2 and 5 / 32 = 0.
                        world.getChunkAt(70, 5);
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            logger.addHandler(playerArrives);
            try {
                server.plugin.getChunkCleaner().runCleanup();
            } finally {
                // Removed in finally so that a failing run does not leave the handler loading
                // chunks on later log calls.
                logger.removeHandler(playerArrives);
            }

            for (int x = 0; x < 3; x++) {
                assertArrayEquals(before[x], Files.readAllBytes(dir.resolve("world/region/r." + x + ".0.mca")));
            }
            assertEquals(0, server.plugin.getChunkCleaner().cleanedChunks.get());
            assertEquals(0, server.plugin.statistics.chunksDeleted.get());
        }
    }

    @Test
    void withoutCleanUnmanagedOnlyManagedChunksAreRemoved() throws Exception {
        try (TestServer server = new TestServer(dir, "min-inhabited-time: 100\ncleanup:\n  clean-unmanaged: false\n")) {
            World world = server.world("world");
            // Marked managed through the marker while loaded and then unloaded, so chunk 0 has a
            // store mark. Index 1 carries the flag in its PDC instead, and index 2 has neither.
            server.plugin.getChunkMarker().markManaged(world.getChunkAt(0, 0));
            world.unloadChunk(0, 0);
            Regions.write(region("world/region/r.0.0.mca"),
                    Map.of(0, chunk(10), 1, chunk(10, "dranonex:managed"), 2, chunk(10)));

            server.plugin.getChunkCleaner().runCleanup();

            // Only the unmarked chunk at index 2 stays, and it is counted as kept unmanaged.
            assertEquals(Set.of(2), Regions.read(region("world/region/r.0.0.mca")).keySet());
            assertEquals(1, server.plugin.statistics.keptUnmanaged.get());
        }
    }
}
