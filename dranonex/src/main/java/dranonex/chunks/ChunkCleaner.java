/*
 * Periodically shrinks the region files of enabled worlds by dropping chunks whose inhabited time
 * is below a configured minimum. start puts runCleanup on a repeating async timer, and each run
 * walks the worlds, fetches the loaded-chunk keys on the main thread and hands each .mca file to
 * processRegion. processRegion reads the 8 KB header, decompresses each chunk just far enough for
 * readChunkData and parseChunkNbt to pull InhabitedTime and the managed and force-save PDC flags,
 * and combines them with the plugin's chunk store to decide what stays. Each region is then left
 * untouched, deleted outright, or rewritten compactly to a temporary file that is swapped in. The
 * running flag stops runs from overlapping, and the public counters add up results across runs.
 */
package dranonex.chunks;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.config.DranoNexConfig;
import com.nortaren.dranonex.scheduler.SchedulerCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Region-rewriting cleanup engine. Scans a world's region files, decides per
 * chunk whether to keep it, and rewrites each region file.
 */
public final class ChunkCleaner {

    private final DranoNexPlugin plugin;
    private final DranoNexConfig config;

    // Run state
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * These three totals grow over the lifetime of the object; a run adds its sums only after it
     * has walked every world, so a run that throws before then adds nothing.
     */
    public final AtomicInteger cleanedChunks = new AtomicInteger(0);
    public final AtomicInteger scannedChunks = new AtomicInteger(0);
    public final AtomicLong savedBytes = new AtomicLong(0);

    /**
     * Non-null exactly while a timer is scheduled; start checks it to stay idempotent and stop
     * nulls it so start can schedule again.
     */
    private SchedulerCompat.TaskHandle task = null;

    public ChunkCleaner(DranoNexPlugin plugin, DranoNexConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Start the cleanup task.
     */
    public void start() {
        if (task != null) {
            return;
        }

        // Minutes become server ticks at 20 per second, so a 30-minute setting gives 30 * 60 * 20
        // = 36000 ticks.
        long intervalTicks = config.getCleanupIntervalMinutes() * 60 * 20L;
        // The interval is passed as both the initial delay and the repeat period, so the first
        // cleanup happens one full interval after start, and runCleanup runs off the main thread.
        task = SchedulerCompat.runAsyncTimer(plugin, this::runCleanup, intervalTicks, intervalTicks);

        plugin.getLogger().info("Chunk cleaner started - running every " + config.getCleanupIntervalMinutes() + " minutes");
    }

    /**
     * Stop the cleanup task.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Run the cleanup process.
     */
    public boolean runCleanup() {
        // getAndSet makes the check-and-claim a single atomic step; if two timer ticks race, only
        // the one that saw false proceeds.
        if (running.getAndSet(true)) {
            plugin.getLogger().info("Cleanup already in progress, skipping...");
            plugin.eventLog.warn("Cleanup",
                    "Cleanup already in progress - skipped. If this persists, a prior run may have stalled; restart the server and report this.");
            return false;
        }

        plugin.statistics.cleanupRunsStarted.incrementAndGet();
        final long runStartedAt = System.currentTimeMillis();

        try {
            plugin.getLogger().info("Starting chunk cleanup (rewrite mode)...");
            plugin.eventLog.info("Cleanup", "Run started");

            int totalScanned = 0;
            int totalCleaned = 0;
            long totalSaved = 0;

            for (World world : Bukkit.getWorlds()) {
                if (!config.isWorldEnabled(world)) {
                    continue;
                }

                // Get the correct region folder based on environment
                World.Environment environment = world.getEnvironment();
                // Nether and End region files live in DIM-1 and DIM1 subfolders of the world
                // folder; every other environment uses the plain region folder.
                File regionFolder = switch (environment) {
                    case NETHER -> new File(world.getWorldFolder(), "DIM-1/region");
                    case THE_END -> new File(world.getWorldFolder(), "DIM1/region");
                    default -> new File(world.getWorldFolder(), "region");
                };

                if (!regionFolder.exists() || !regionFolder.isDirectory()) {
                    continue;
                }

                // listFiles returns null on an I/O error, which the next check turns into a
                // skipped world.
                File[] regionFiles = regionFolder.listFiles((dir, name) -> name.endsWith(".mca"));
                if (regionFiles == null) {
                    continue;
                }

                plugin.getLogger().info("Processing " + regionFiles.length + " region files in " + world.getName());

                // Keys of the loaded chunks; regions holding any of them are left alone
                Set<Long> loadedChunkKeys = getLoadedChunkKeys(world.getName());
                // Null means the main-thread call timed out or failed; without a loaded set no
                // region of the world could be checked, so the whole world is skipped and counted.
                if (loadedChunkKeys == null) {
                    plugin.statistics.worldsSkipped.incrementAndGet();
                    plugin.eventLog.warn("Cleanup",
                            "Skipping world '" + world.getName() + "' - main-thread call timed out or failed");
                    continue;
                }

                plugin.getLogger().info("Found " + loadedChunkKeys.size() + " loaded chunks to protect");
                plugin.eventLog.debug("Cleanup", "World " + world.getName() + ": " + regionFiles.length
                        + " region files, " + loadedChunkKeys.size() + " loaded chunks");

                for (File regionFile : regionFiles) {
                    try {
                        // Each result is {scanned, cleaned, bytesSaved} for one file and is summed
                        // into the run totals.
                        long[] result = processRegion(regionFile, world.getName(), loadedChunkKeys);
                        totalScanned += result[0];
                        totalCleaned += result[1];
                        totalSaved += result[2];
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING,
                                "Error processing region file: " + regionFile.getName(), e);
                    }
                }
            }

            scannedChunks.addAndGet(totalScanned);
            cleanedChunks.addAndGet(totalCleaned);
            savedBytes.addAndGet(totalSaved);

            plugin.getLogger().info(String.format(
                    "Cleanup complete: scanned %d chunks, cleaned %d chunks, saved %.2f MB",
                    totalScanned, totalCleaned, totalSaved / 1024.0 / 1024.0));
            plugin.statistics.cleanupRunsCompleted.incrementAndGet();
            plugin.eventLog.info("Cleanup", String.format(
                    "Run completed in %d ms: scanned=%d, cleaned=%d, saved=%.2f MB",
                    System.currentTimeMillis() - runStartedAt, totalScanned, totalCleaned,
                    totalSaved / 1024.0 / 1024.0));
        } finally {
            // Clearing the flag in finally means an exception escaping the loop still lets later
            // timer runs start.
            running.set(false);
        }
        return true;
    }

    /**
     * Get a set of loaded chunk keys for a world.
     * Uses scheduler to safely access on main thread.
     * Returns null if the main-thread call fails or times out (to prevent data loss).
     */
    private Set<Long> getLoadedChunkKeys(String worldName) {
        try {
            // World access is handed to the main thread and this async thread blocks on the result
            // for at most 5 seconds. A world that is not found by name yields an empty set rather
            // than null.
            return SchedulerCompat.callOnMainThread(plugin, () -> {
                Set<Long> keys = new HashSet<>();
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    for (Chunk chunk : world.getLoadedChunks()) {
                        keys.add(chunkKey(chunk.getX(), chunk.getZ()));
                    }
                }
                return keys;
            }).get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            plugin.getLogger().warning("Timed out waiting for loaded chunks in world '" + worldName
                    + "' - skipping cleanup for this world to avoid data loss");
            // Returning null rather than an empty set makes callers skip the world, since an empty
            // set would mark no chunk as loaded.
            return null;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get loaded chunks for world '" + worldName
                    + "' - skipping cleanup for this world to avoid data loss: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates a unique key for a chunk from its x,z coordinates.
     */
    private static long chunkKey(int x, int z) {
        // X fills the high 32 bits and z the low 32; masking z stops a negative z from
        // sign-extending over x. For x=1, z=-1 the key is 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Process a single region file - remove unused chunks and rewrite the file.
     * Skips processing if any chunks in the region are currently loaded.
     *
     * @return [scanned, cleaned, bytesSaved]
     */
    private long[] processRegion(File regionFile, String worldName, Set<Long> loadedChunkKeys) throws IOException {
        int scanned = 0;
        int cleaned = 0;

        // Parse region coordinates from filename (r.X.Z.mca)
        // "r.-1.2.mca" splits into ["r", "-1", "2"]. Any other shape is skipped untouched.
        String[] parts = regionFile.getName().replace(".mca", "").split("\\.");
        // Names that do not split into exactly three parts, such as a leftover temp or backup file
        // name with extra dots, are ignored and report nothing scanned.
        if (parts.length != 3) {
            return new long[] { 0, 0, 0 };
        }

        int regionX, regionZ;
        try {
            regionX = Integer.parseInt(parts[1]);
            regionZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return new long[] { 0, 0, 0 };
        }

        // Check if any chunks in this region are currently loaded
        boolean hasLoadedChunks = false;
        outer: for (int localX = 0; localX < 32; localX++) {
            for (int localZ = 0; localZ < 32; localZ++) {
                // A region covers 32x32 chunks, so region -1 spans chunk x from -32 to -1 and
                // region 2 spans chunk z from 64 to 95.
                int worldX = regionX * 32 + localX;
                int worldZ = regionZ * 32 + localZ;
                if (loadedChunkKeys.contains(chunkKey(worldX, worldZ))) {
                    hasLoadedChunks = true;
                    break outer;
                }
            }
        }

        // Regions with a loaded chunk are not even read, so their chunks are not counted as
        // scanned.
        if (hasLoadedChunks) {
            if (config.isDebugEnabled()) {
                plugin.getLogger()
                        .info("[Debug] Skipping region r." + regionX + "." + regionZ + ".mca - contains loaded chunks");
            }
            return new long[] { 0, 0, 0 };
        }

        // Taken before any change so the bytes saved by a rewrite can be measured afterwards.
        long originalSize = regionFile.length();

        // Read all chunks that should be kept
        List<ChunkEntry> chunksToKeep = new ArrayList<>();
        List<long[]> removedChunks = new ArrayList<>();
        // A chunk that cannot be read cannot be copied into a new file, so its region stays as it is.
        boolean unreadChunk = false;

        try (RandomAccessFile raf = new RandomAccessFile(regionFile, "r")) {
            // The header is 1024 location ints followed by 1024 timestamp ints, 4 bytes each, for
            // 8192 bytes; a shorter file has no complete header and is skipped.
            if (raf.length() < 8192) {
                return new long[] { 0, 0, 0 };
            }

            // Read header (location table)
            int[] locations = new int[1024];
            for (int i = 0; i < 1024; i++) {
                locations[i] = raf.readInt();
            }

            // Read timestamps
            int[] timestamps = new int[1024];
            for (int i = 0; i < 1024; i++) {
                timestamps[i] = raf.readInt();
            }

            // Process each chunk
            for (int i = 0; i < 1024; i++) {
                int location = locations[i];
                if (location == 0)
                    continue;

                // A location packs the starting 4096-byte sector in its upper 24 bits and the
                // sector count in its low 8 bits; 0x00000201 means sector 2, byte offset 8192, one
                // sector long.
                int offset = (location >> 8) * 4096;
                int sectorCount = location & 0xFF;
                if (offset == 0 || sectorCount == 0)
                    continue;

                // Only slots with a real location count as scanned, so an empty slot changes no
                // total.
                scanned++;

                try {
                    raf.seek(offset);
                    int length = raf.readInt();
                    byte compressionType = raf.readByte();

                    // The length field counts the compression byte plus the payload, so the
                    // payload is length - 1 bytes. A chunk stored outside the file (length 1) or a
                    // length beyond the reserved sectors is left alone.
                    if (length <= 1 || length > sectorCount * 4096) {
                        // Raising this flag makes the region be left as it is after the loop,
                        // because the rewrite could not copy a chunk it never read.
                        unreadChunk = true;
                        continue;
                    }

                    // Only the payload after the compression byte is kept, still compressed;
                    // ChunkEntry stores it so the rewrite copies these bytes without
                    // recompressing.
                    byte[] compressedData = new byte[length - 1];
                    raf.readFully(compressedData);

                    // Parse NBT to get InhabitedTime and PDC flags
                    ChunkInfo chunkInfo = readChunkData(compressedData, compressionType);

                    // Header slots are ordered x-first within each row of 32, so slot 33 is local
                    // chunk (1, 1).
                    int localX = i % 32;
                    int localZ = i / 32;
                    int worldX = regionX * 32 + localX;
                    int worldZ = regionZ * 32 + localZ;

                    // Unmanaged chunks are kept unless cleaning unmanaged chunks is enabled.
                    // Eligible chunks are kept when force-saved, loaded, or inhabited long enough;
                    // the rest are removed.
                    boolean managed = plugin.chunkStore.isManaged(worldName, worldX, worldZ) || chunkInfo.managed;
                    boolean forceSaved = plugin.chunkStore.isForceSaved(worldName, worldX, worldZ) || chunkInfo.forceSave;
                    // With cleaning of unmanaged chunks disabled, only managed chunks can ever be
                    // removed.
                    boolean eligible = managed || config.isCleanUnmanaged();
                    if (eligible) {
                        boolean isLoaded = loadedChunkKeys.contains(chunkKey(worldX, worldZ));
                        if (forceSaved) {
                            plugin.statistics.keptForceSaved.incrementAndGet();
                            chunksToKeep.add(new ChunkEntry(i, timestamps[i], compressionType, compressedData));
                        } else if (isLoaded) {
                            plugin.statistics.keptLoaded.incrementAndGet();
                            chunksToKeep.add(new ChunkEntry(i, timestamps[i], compressionType, compressedData));
                        } else if (chunkInfo.inhabitedTime >= 0 && chunkInfo.inhabitedTime < config.getMinInhabitedTime()) {
                            cleaned++;
                            // World coordinates are kept so the chunk store entries can be cleared
                            // once the file change has succeeded.
                            removedChunks.add(new long[] { worldX, worldZ });
                            plugin.eventLog.debug("Cleanup",
                                    String.format("Delete [%d,%d] %s inhabited=%d",
                                            worldX, worldZ, worldName, chunkInfo.inhabitedTime));
                            if (config.isDebugEnabled()) {
                                plugin.getLogger().info(String.format(
                                        "[Debug] Removing chunk [%d, %d] (inhabited: %d ticks)",
                                        worldX, worldZ, chunkInfo.inhabitedTime));
                            }
                        } else {
                            plugin.statistics.keptInhabited.incrementAndGet();
                            chunksToKeep.add(new ChunkEntry(i, timestamps[i], compressionType, compressedData));
                        }
                    } else {
                        plugin.statistics.keptUnmanaged.incrementAndGet();
                        chunksToKeep.add(new ChunkEntry(i, timestamps[i], compressionType, compressedData));
                    }

                } catch (Exception e) {
                    // Any read failure marks the region as unreadable, so nothing in this file
                    // will be removed this run.
                    unreadChunk = true;
                    if (config.isDebugEnabled()) {
                        plugin.getLogger().warning("[Debug] Error reading chunk " + i + ", keeping it");
                    }
                }
            }
        }

        // If no chunks were removed, don't rewrite
        if (cleaned == 0 || unreadChunk) {
            // The chunks are still reported as scanned even though the file is not touched.
            return new long[] { scanned, 0, 0 };
        }

        // A chunk of this region loaded while the file was read leaves the region alone too.
        Set<Long> loadedNow = getLoadedChunkKeys(worldName);
        // Loaded chunks are re-fetched because players may have loaded part of this region during
        // the read. Each key is decoded back to a region: high half for x, low half for z, then an
        // arithmetic shift by 5 divides by 32 with flooring, so chunk -1 maps to region -1 and
        // chunk 31 to region 0.
        if (loadedNow == null || loadedNow.stream()
                .anyMatch(key -> (int) (key >> 32) >> 5 == regionX && (int) (long) key >> 5 == regionZ)) {
            return new long[] { scanned, 0, 0 };
        }

        // If no chunks to keep, delete the region file
        if (chunksToKeep.isEmpty()) {
            // The size is taken before deleting, so the whole file counts as saved.
            long saved = regionFile.length();
            // Only clear tracking if we can actually delete the file
            if (regionFile.delete()) {
                // Chunk store flags are cleared only after the delete succeeded; a failed delete
                // keeps them and reports nothing cleaned.
                for (long[] chunk : removedChunks) {
                    plugin.chunkStore.clear(worldName, (int) chunk[0], (int) chunk[1]);
                }
                plugin.statistics.chunksDeleted.addAndGet(cleaned);
                plugin.getLogger().info("Deleted empty region file: " + regionFile.getName());
                return new long[] { scanned, cleaned, saved };
            }
            return new long[] { scanned, 0, 0 };
        }

        // Rewrite the region file with only the chunks we want to keep
        File tempFile = new File(regionFile.getParent(), regionFile.getName() + ".tmp");
        // The temporary file sits beside the region file with a .tmp suffix, and the header area
        // is first reserved with zeros because the final locations are known only after every
        // chunk is written.
        try (RandomAccessFile newRaf = new RandomAccessFile(tempFile, "rw")) {
            // Write headers placeholder
            newRaf.write(new byte[8192]);

            int[] newLocations = new int[1024];
            int[] newTimestamps = new int[1024];
            // Sectors 0 and 1 hold the header, so chunk data starts at sector 2.
            int currentSector = 2; // Start after header (2 sectors = 8KB)

            for (ChunkEntry chunk : chunksToKeep) {
                // A stored chunk needs a 4-byte length, the compression byte and the payload; a
                // 5000-byte payload needs 5005 bytes, which rounds up to 2 sectors with 3187 bytes
                // of padding.
                int totalSize = chunk.data.length + 1 + 4; // data + compression byte + length
                int sectorsNeeded = (totalSize + 4095) / 4096;

                newRaf.seek((long) currentSector * 4096);
                // The length counts the compression byte plus the payload, matching how the reader
                // derives length - 1 payload bytes.
                newRaf.writeInt(chunk.data.length + 1);
                newRaf.writeByte(chunk.compression);
                newRaf.write(chunk.data);

                // Pad to sector boundary
                int remaining = sectorsNeeded * 4096 - totalSize;
                if (remaining > 0) {
                    newRaf.write(new byte[remaining]);
                }

                // Chunks are laid out back to back in slot order, and each slot gets the same
                // sector-offset and count packing that the reader decodes.
                newLocations[chunk.index] = (currentSector << 8) | sectorsNeeded;
                newTimestamps[chunk.index] = chunk.timestamp;
                currentSector += sectorsNeeded;
            }

            // Write headers
            newRaf.seek(0);
            // Slots of removed chunks stay 0, which the reader treats as absent chunks.
            for (int loc : newLocations) {
                newRaf.writeInt(loc);
            }
            for (int ts : newTimestamps) {
                newRaf.writeInt(ts);
            }
        }

        // Measured before the move, while the new file is still at the temporary path.
        long newSize = tempFile.length();
        // Replacement tries an atomic move, then a plain replacing move, then a backup-and-swap.
        // An IOException from the plain move other than AccessDeniedException goes up to
        // runCleanup, and the chunk store is not cleared.
        try {
            // Atomic rename when the filesystem allows it.
            Files.move(tempFile.toPath(), regionFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            try {
                Files.move(tempFile.toPath(), regionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (AccessDeniedException denied) {
                // Direct replacement denied: stage the live file to a backup, swap, and roll back if the swap fails.
                File backupFile = new File(regionFile.getParent(), regionFile.getName() + ".wsbak");
                // If this first move throws, the exception leaves processRegion with the live file
                // still in place.
                Files.move(regionFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try {
                    // No replace option is needed because the region path was just vacated by
                    // moving it to the backup.
                    Files.move(tempFile.toPath(), regionFile.toPath());
                    Files.deleteIfExists(backupFile.toPath());
                } catch (IOException swapFailure) {
                    try {
                        // The original is moved back before the error is reported; if even that
                        // fails, the restore error is attached to the swap error as suppressed.
                        Files.move(backupFile.toPath(), regionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException restoreFailure) {
                        swapFailure.addSuppressed(restoreFailure);
                    }
                    plugin.eventLog.error("Cleanup", "Region replacement failed for " + regionFile.getName()
                            + " - restored from backup: " + swapFailure.getMessage());
                    // Rethrowing skips the chunk store clearing and statistics below, so flags
                    // stay for chunks that still exist on disk.
                    throw swapFailure;
                }
            }
        }

        // Forget the flags of the removed chunks
        for (long[] chunk : removedChunks) {
            // Reached only after the new file is in place, so the flags are cleared only for
            // chunks that are really gone.
            plugin.chunkStore.clear(worldName, (int) chunk[0], (int) chunk[1]);
        }
        plugin.statistics.chunksDeleted.addAndGet(cleaned);

        // Original 20480 bytes rewritten to 12288 gives 8192 saved, logged as 8.00 KB; a rewrite
        // that comes out no smaller is reported as 0.
        long saved = originalSize - newSize;
        if (saved > 0) {
            plugin.getLogger().info(String.format("Rewrote %s: removed %d chunks, saved %.2f KB",
                    regionFile.getName(), cleaned, saved / 1024.0));
        }

        return new long[] { scanned, cleaned, Math.max(0, saved) };
    }

    /**
     * Holds the chunk data read from a region file's NBT (the inhabited-time and
     * the dranonex PDC flags the cleanup scanner needs).
     */
    static final class ChunkInfo {
        /**
         * -1 when the tag is absent or the data could not be decompressed or parsed.
         */
        final long inhabitedTime;
        final boolean managed;
        final boolean forceSave;

        ChunkInfo(long inhabitedTime, boolean managed, boolean forceSave) {
            this.inhabitedTime = inhabitedTime;
            this.managed = managed;
            this.forceSave = forceSave;
        }
    }

    /**
     * Decompresses the payload by its compression byte: 1 is GZip, 2 is zlib and 3 is passed
     * through unchanged. Any other type, or any decompression error, yields the default info of -1
     * with no flags, which keeps the chunk instead of marking the region unreadable.
     */
    private ChunkInfo readChunkData(byte[] data, byte compressionType) {
        try {

            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            if (compressionType == 1) {
                // GZip
                try (GZIPInputStream gzis = new GZIPInputStream(bais);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = gzis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    data = baos.toByteArray();
                }
            } else if (compressionType == 2) {
                // Zlib
                try (InflaterInputStream iis = new InflaterInputStream(bais);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = iis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    data = baos.toByteArray();
                }
            } else if (compressionType != 3) {
                return new ChunkInfo(-1, false, false);
            }

            // Parse NBT to get InhabitedTime and the chunk PDC (BukkitValues).
            return parseChunkNbt(data);

        } catch (Exception e) {
            return new ChunkInfo(-1, false, false);
        }
    }

    /**
     * Parse minimal NBT to extract InhabitedTime and dranonex PDC flags.
     */
    private ChunkInfo parseChunkNbt(byte[] nbtData) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(nbtData));

            // Read root compound tag
            byte rootType = dis.readByte();
            // NBT tag type 10 is a compound; chunk data whose root is anything else gives the
            // default info.
            if (rootType != 10)
                return new ChunkInfo(-1, false, false); // Not a compound

            // Skip root name
            int nameLength = dis.readUnsignedShort();
            // The root name is not needed, only its length so the stream lands on the first child
            // tag.
            dis.skipBytes(nameLength);

            // Parse compound contents looking for InhabitedTime and BukkitValues
            long inhabitedTime = -1;
            boolean managed = false;
            boolean forceSave = false;

            // Only direct children of the root compound are inspected; a child compound is skipped
            // whole, so an InhabitedTime nested deeper inside one leaves the value at -1.
            while (true) {
                byte type = dis.readByte();
                if (type == 0)
                    break; // TAG_End

                int keyLength = dis.readUnsignedShort();
                byte[] keyBytes = new byte[keyLength];
                dis.readFully(keyBytes);
                String tagName = new String(keyBytes, StandardCharsets.UTF_8);

                // InhabitedTime is taken only when it is a LONG tag (type 4); under any other type
                // it is skipped like an unknown tag.
                if (tagName.equals("InhabitedTime") && type == 4) {
                    // LONG tag
                    inhabitedTime = dis.readLong();
                } else if (type == 10 && (tagName.equals("ChunkBukkitValues") || tagName.equals("BukkitValues"))) {
                    // This is the chunk PDC (BukkitValues compound)
                    boolean[] flags = parsePdcFlags(dis);
                    if (flags[0])
                        managed = true;
                    if (flags[1])
                        forceSave = true;
                } else {
                    // Skip this tag
                    skipTag(dis, type);
                }
            }

            // Reached on the root's TAG_End; truncated data throws instead, and the catch below
            // discards any flags already found.
            return new ChunkInfo(inhabitedTime, managed, forceSave);

        } catch (Exception e) {
            return new ChunkInfo(-1, false, false);
        }
    }

    /**
     * Parse the PDC compound and return [hasManaged, hasForceSave] flags.
     */
    private boolean[] parsePdcFlags(DataInputStream dis) throws IOException {
        // Reads the PDC compound to its TAG_End, which leaves the stream on the next sibling of
        // the outer compound for parseChunkNbt to continue.
        boolean hasManaged = false;
        boolean hasForceSave = false;

        while (true) {
            byte type = dis.readByte();
            if (type == 0)
                break; // TAG_End

            int keyLength = dis.readUnsignedShort();
            byte[] keyBytes = new byte[keyLength];
            dis.readFully(keyBytes);
            String key = new String(keyBytes, StandardCharsets.UTF_8);

            // Each flag must be a BYTE tag (type 1) and counts only when its value is exactly 1;
            // if a key appears twice, the later value wins.
            if (key.equals("dranonex:managed") && type == 1) {
                hasManaged = dis.readByte() == 1;
            } else if (key.equals("dranonex:force_save") && type == 1) {
                hasForceSave = dis.readByte() == 1;
            } else {
                skipTag(dis, type);
            }
        }

        return new boolean[] { hasManaged, hasForceSave };
    }

    /**
     * Consumes exactly the payload of a tag of the given type, with its name already read, so
     * parsing can resume at the next tag. Fixed-size types skip their width, strings and byte
     * arrays read a length first, lists recurse once per element with a shared element type, and
     * compounds read and drop each child name before recursing.
     */
    private void skipTag(DataInputStream dis, byte type) throws IOException {
        switch (type) {
            case 1 -> dis.skipBytes(1); // BYTE
            case 2 -> dis.skipBytes(2); // SHORT
            case 3 -> dis.skipBytes(4); // INT
            case 4 -> dis.skipBytes(8); // LONG
            case 5 -> dis.skipBytes(4); // FLOAT
            case 6 -> dis.skipBytes(8); // DOUBLE
            case 7 -> { // BYTE_ARRAY
                int length = dis.readInt();
                dis.skipBytes(length);
            }
            case 8 -> { // STRING
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
            }
            case 9 -> { // LIST
                byte elementType = dis.readByte();
                int length = dis.readInt();
                for (int i = 0; i < length; i++) {
                    skipTag(dis, elementType);
                }
            }
            case 10 -> { // COMPOUND
                while (true) {
                    byte innerType = dis.readByte();
                    if (innerType == 0)
                        break;
                    int nameLen = dis.readUnsignedShort();
                    dis.skipBytes(nameLen);
                    skipTag(dis, innerType);
                }
            }
            case 11 -> { // INT_ARRAY
                int length = dis.readInt();
                // The count is widened to long before multiplying so a large array length cannot
                // overflow int.
                skipBytes(dis, (long) length * 4);
            }
            case 12 -> { // LONG_ARRAY
                int length = dis.readInt();
                skipBytes(dis, (long) length * 8);
            }
        }
    }

    /**
     * Skips a long byte count through DataInputStream.skipBytes, which takes an int, in pieces of
     * at most Integer.MAX_VALUE; 8,000,000 bytes go in one call.
     */
    private static void skipBytes(DataInputStream dis, long bytes) throws IOException {
        while (bytes > 0) {
            int skipped = (int) Math.min(bytes, Integer.MAX_VALUE);
            dis.skipBytes(skipped);
            bytes -= skipped;
        }
    }

    /**
     * Simple holder for chunk data during rewrite.
     */
    static final class ChunkEntry {
        /**
         * Header slot from 0 to 1023; the rewrite uses it to put this chunk's new location and its
         * original timestamp back in the same slot.
         */
        final int index;
        final int timestamp;
        final byte compression;
        final byte[] data;

        ChunkEntry(int index, int timestamp, byte compression, byte[] data) {
            this.index = index;
            this.timestamp = timestamp;
            this.compression = compression;
            this.data = data;
        }
    }

}
