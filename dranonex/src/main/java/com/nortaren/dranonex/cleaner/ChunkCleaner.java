package com.nortaren.dranonex.cleaner;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.config.DranoNexConfig;
import com.nortaren.dranonex.scheduler.SchedulerCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
 * Scans region files and rewrites them to remove chunks with low inhabited time
 * that are NOT currently loaded. This is the main mechanism for reducing world size.
 */
public class ChunkCleaner {
    
    private final DranoNexPlugin plugin;
    private final DranoNexConfig config;
    /**
     * This flag guards against overlapping runs from the timer, the startup task and commands
     * alike.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicInteger totalCleaned = new AtomicInteger(0);
    private final AtomicInteger totalScanned = new AtomicInteger(0);
    private final AtomicLong totalBytesSaved = new AtomicLong(0);
    
    private SchedulerCompat.TaskHandle taskHandle = null;
    
    public ChunkCleaner(DranoNexPlugin plugin, DranoNexConfig config) {
        this.plugin = plugin;
        this.config = config;
    }
    
    /**
     * Start the periodic cleaning task
     */
    public void start() {
        // While a task is scheduled, start does nothing. Call stop first to apply a new interval.
        if (taskHandle != null) return;
        
        // For example, 30 minutes * 60 * 20 = 36000 ticks, used both as the first delay and as the
        // period.
        long intervalTicks = config.getCleanupIntervalMinutes() * 60 * 20L;
        
        taskHandle = SchedulerCompat.runAsyncTimer(
            plugin,
            this::runCleanup,
            intervalTicks,  // Initial delay
            intervalTicks   // Repeat interval
        );
        
        plugin.getLogger().info("Chunk cleaner started - running every " + config.getCleanupIntervalMinutes() + " minutes");
    }
    
    /**
     * Stop the cleaning task
     */
    public void stop() {
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
        }
    }
    
    /**
     * Run the cleanup process - scans and rewrites region files
     */
    public void runCleanup() {
        // getAndSet returns the previous value, so only the caller that flips false to true
        // proceeds. The finally block always clears the flag.
        if (running.getAndSet(true)) {
            plugin.getLogger().info("Cleanup already in progress, skipping...");
            return;
        }
        
        try {
            plugin.getLogger().info("Starting chunk cleanup (rewrite mode)...");
            int cleaned = 0;
            int scanned = 0;
            long bytesSaved = 0;
            
            for (World world : Bukkit.getWorlds()) {
                if (!config.isWorldEnabled(world)) continue;
                
                File regionDir = new File(world.getWorldFolder(), "region");
                if (!regionDir.exists() || !regionDir.isDirectory()) continue;
                
                // listFiles returns null on an I/O error, not an empty array.
                File[] regionFiles = regionDir.listFiles((dir, name) -> name.endsWith(".mca"));
                if (regionFiles == null) continue;
                
                plugin.getLogger().info("Processing " + regionFiles.length + " region files in " + world.getName());
                
                // This snapshot is taken once per world. It is queried again for each region just
                // before the original file is replaced.
                Set<Long> loadedChunks = getLoadedChunks(world.getName());
                if (loadedChunks == null) continue;
                plugin.getLogger().info("Found " + loadedChunks.size() + " loaded chunks to protect");
                
                for (File regionFile : regionFiles) {
                    try {
                        long[] result = rewriteRegionFile(regionFile, world.getName(), loadedChunks);
                        scanned += result[0];
                        cleaned += result[1];
                        bytesSaved += result[2];
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Error processing region file: " + regionFile.getName(), e);
                    }
                }
            }
            
            // The cumulative totals are updated once, at the end of a complete run.
            totalScanned.addAndGet(scanned);
            totalCleaned.addAndGet(cleaned);
            totalBytesSaved.addAndGet(bytesSaved);
            
            plugin.getLogger().info(String.format(
                "Cleanup complete: scanned %d chunks, cleaned %d chunks, saved %.2f MB",
                scanned, cleaned, bytesSaved / 1024.0 / 1024.0
            ));
        } finally {
            running.set(false);
        }
    }
    
    /**
     * Get set of loaded chunk coordinates (must query from main thread)
     */
    private Set<Long> getLoadedChunks(String worldName) {
        try {
            // get() blocks this thread until the main thread has run the lambda.
            return SchedulerCompat.callOnMainThread(plugin, () -> {
                Set<Long> loaded = new HashSet<>();
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    for (Chunk chunk : world.getLoadedChunks()) {
                        loaded.add(chunkKey(chunk.getX(), chunk.getZ()));
                    }
                }
                return loaded;
            }).get();
        } catch (Exception e) {
            // On any failure there is no set, and the world or region is left alone.
            return null;
        }
    }
    
    private static long chunkKey(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x, e.g. (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
    
    /**
     * Check if a region contains any loaded chunks
     */
    private boolean hasLoadedChunksInRegion(int regionX, int regionZ, Set<Long> loadedChunks) {
        // Check all chunks in this region (32x32)
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                // A region covers 32x32 chunks, e.g. region -1 spans chunks -32 to -1.
                int chunkX = regionX * 32 + lx;
                int chunkZ = regionZ * 32 + lz;
                if (loadedChunks.contains(chunkKey(chunkX, chunkZ))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Rewrite a region file, removing chunks that should be cleaned up.
     * This creates a new file to guarantee actual space reclamation.
     * 
     * @return [scanned, cleaned, bytesSaved]
     */
    private long[] rewriteRegionFile(File regionFile, String worldName, Set<Long> loadedChunks) throws IOException {
        int scanned = 0;
        int cleaned = 0;
        
        // Parse region coordinates from filename
        String[] parts = regionFile.getName().replace(".mca", "").split("\\.");
        // "r.X.Z.mca" splits into ["r", "X", "Z"]. Any other name yields zero counts and the file
        // is left untouched.
        if (parts.length != 3) return new long[]{0, 0, 0};
        
        int regionX, regionZ;
        try {
            regionX = Integer.parseInt(parts[1]);
            regionZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return new long[]{0, 0, 0};
        }
        
        // Skip entire region if any chunk in it is loaded
        if (hasLoadedChunksInRegion(regionX, regionZ, loadedChunks)) {
            if (config.isDebugEnabled()) {
                plugin.getLogger().info("[Debug] Skipping region r." + regionX + "." + regionZ + ".mca - contains loaded chunks");
            }
            return new long[]{0, 0, 0};
        }
        
        // The size is captured before any change, for the bytes-saved figure.
        long originalSize = regionFile.length();
        List<ChunkData> chunksToKeep = new ArrayList<>();
        // A chunk that cannot be read cannot be copied into a new file, so its region stays as it is.
        boolean unreadChunk = false;
        
        // Read existing region file
        try (RandomAccessFile raf = new RandomAccessFile(regionFile, "r")) {
            // Header (location and timestamp tables) takes 8KB
            if (raf.length() < 8192) return new long[]{0, 0, 0}; // Invalid region file
            
            // Read location table (first 4KB)
            int[] locations = new int[1024];
            // The header holds 1024 four-byte location entries followed by 1024 four-byte
            // timestamps, 8192 bytes in total.
            for (int i = 0; i < 1024; i++) {
                locations[i] = raf.readInt();
            }
            
            // Read timestamp table (second 4KB)
            int[] timestamps = new int[1024];
            for (int i = 0; i < 1024; i++) {
                timestamps[i] = raf.readInt();
            }
            
            // Process each chunk
            for (int i = 0; i < 1024; i++) {
                int location = locations[i];
                if (location == 0) continue;
                
                // Upper 24 bits are the sector offset and the low 8 bits the sector count. E.g.
                // 0x00000201 means byte offset 8192, 1 sector.
                int offset = (location >> 8) * 4096;
                int sectorCount = location & 0xFF;
                
                if (offset == 0 || sectorCount == 0) continue;
                
                scanned++;
                
                try {
                    // Read chunk header
                    raf.seek(offset);
                    int length = raf.readInt();
                    byte compressionType = raf.readByte();
                    
                    // The length includes the compression byte, so at least one data byte must
                    // follow, and it must fit within the sectors the entry claims. A chunk that fails
                    // this, such as one stored outside the file (length 1), is left alone.
                    if (length <= 1 || length > sectorCount * 4096) {
                        unreadChunk = true;
                        continue;
                    }
                    
                    // Read chunk data (length includes compression type byte)
                    byte[] chunkRawData = new byte[length - 1];
                    raf.readFully(chunkRawData);
                    
                    // Get inhabited time
                    long inhabitedTime = getInhabitedTime(chunkRawData, compressionType);
                    
                    // Calculate chunk coordinates
                    int localX = i % 32;
                    int localZ = i / 32;
                    int chunkX = regionX * 32 + localX;
                    int chunkZ = regionZ * 32 + localZ;
                    
                    // Check conditions:
                    // 1. Inhabited time below threshold
                    // 2. NOT currently loaded
                    boolean isLoaded = loadedChunks.contains(chunkKey(chunkX, chunkZ));
                    
                    // -1 means unreadable data, an unknown compression or no InhabitedTime tag.
                    // Such chunks go to the keep list.
                    if (inhabitedTime >= 0 && inhabitedTime < config.getMinInhabitedTime() && !isLoaded) {
                        // This chunk should be removed
                        cleaned++;
                        
                        if (config.isDebugEnabled()) {
                            plugin.getLogger().info(String.format(
                                "[Debug] Removing chunk [%d, %d] (inhabited: %d ticks)",
                                chunkX, chunkZ, inhabitedTime
                            ));
                        }
                    } else {
                        // Keep this chunk
                        chunksToKeep.add(new ChunkData(i, timestamps[i], compressionType, chunkRawData));
                    }
                    
                } catch (Exception e) {
                    // Failed to read chunk, keep it to be safe
                    unreadChunk = true;
                    if (config.isDebugEnabled()) {
                        plugin.getLogger().warning("[Debug] Error reading chunk " + i + ", keeping it");
                    }
                }
            }
        }
        
        // If no chunks to clean, don't rewrite
        if (cleaned == 0 || unreadChunk) {
            return new long[]{scanned, 0, 0};
        }
        
        // If all chunks are cleaned, delete the file
        if (chunksToKeep.isEmpty()) {
            // The same double-check as before replacing a rewritten file below
            Set<Long> currentLoaded = getLoadedChunks(worldName);
            if (currentLoaded == null || hasLoadedChunksInRegion(regionX, regionZ, currentLoaded)) {
                return new long[]{scanned, 0, 0};
            }
            long saved = regionFile.length();
            if (regionFile.delete()) {
                plugin.getLogger().info("Deleted empty region file: " + regionFile.getName());
                return new long[]{scanned, cleaned, saved};
            }
            return new long[]{scanned, 0, 0};
        }
        
        // Create temporary file for rewritten region
        File tempFile = new File(regionFile.getParent(), regionFile.getName() + ".tmp");
        
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            // Pre-allocate header space
            // Zeroed tables mean every entry not set below reads as an absent chunk. Data starts
            // at sector 2.
            raf.write(new byte[8192]);
            
            // Track new locations and sectors
            int[] newLocations = new int[1024];
            int[] newTimestamps = new int[1024];
            // Kept chunks are packed back to back with no free sectors between them, which is what
            // shrinks the file.
            int currentSector = 2; // Start after header (sectors 0-1)
            
            // Write kept chunks
            for (ChunkData chunk : chunksToKeep) {
                // Calculate required sectors
                int dataLength = chunk.data.length + 1; // Include compression type byte
                int paddedLength = dataLength + 4; // Include length field
                // For 5000 data bytes: 5000 + 1 + 4 = 5005 bytes, which needs 2 sectors, with 3187
                // bytes of padding.
                int sectorsNeeded = (paddedLength + 4095) / 4096; // Round up
                
                // Write chunk at current sector position
                raf.seek(currentSector * 4096L);
                raf.writeInt(dataLength);
                raf.writeByte(chunk.compressionType);
                raf.write(chunk.data);
                
                // Pad to sector boundary
                int padding = (sectorsNeeded * 4096) - paddedLength;
                if (padding > 0) {
                    raf.write(new byte[padding]);
                }
                
                // Update location entry
                newLocations[chunk.index] = (currentSector << 8) | sectorsNeeded;
                newTimestamps[chunk.index] = chunk.timestamp;
                
                currentSector += sectorsNeeded;
            }
            
            // Write location table
            raf.seek(0);
            for (int loc : newLocations) {
                raf.writeInt(loc);
            }
            
            // Write timestamp table
            for (int ts : newTimestamps) {
                raf.writeInt(ts);
            }
        }
        
        // Double-check no chunks were loaded during rewrite
        Set<Long> currentLoaded = getLoadedChunks(worldName);
        if (currentLoaded == null || hasLoadedChunksInRegion(regionX, regionZ, currentLoaded)) {
            // Abort - chunks were loaded while we processed
            tempFile.delete();
            if (config.isDebugEnabled()) {
                plugin.getLogger().info("[Debug] Aborted rewrite of r." + regionX + "." + regionZ + ".mca - chunks loaded during processing");
            }
            return new long[]{scanned, 0, 0};
        }
        
        // Replace original file with new file
        long newSize = tempFile.length();
        
        // Try atomic move first
        try {
            // ATOMIC_MOVE throws AtomicMoveNotSupportedException, an IOException, where
            // unsupported, which leads to the plain move below.
            Files.move(tempFile.toPath(), regionFile.toPath(), 
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Fallback to regular move
            try {
                Files.move(tempFile.toPath(), regionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (AccessDeniedException ade) {
                // Fallback: delete then rename
                Files.deleteIfExists(regionFile.toPath());
                Files.move(tempFile.toPath(), regionFile.toPath());
            }
        }
        
        // Can be negative. The returned figure is clamped to zero.
        long saved = originalSize - newSize;
        if (saved > 0) {
            plugin.getLogger().info(String.format(
                "Rewrote %s: removed %d chunks, saved %.2f KB",
                regionFile.getName(), cleaned, saved / 1024.0
            ));
        }
        
        return new long[]{scanned, cleaned, Math.max(0, saved)};
    }
    
    /**
     * Data class for holding chunk information during rewrite
     */
    private static class ChunkData {
        final int index;
        final int timestamp;
        final byte compressionType;
        final byte[] data;
        
        ChunkData(int index, int timestamp, byte compressionType, byte[] data) {
            this.index = index;
            this.timestamp = timestamp;
            this.compressionType = compressionType;
            this.data = data;
        }
    }
    
    /**
     * Get the inhabited time from chunk NBT data
     */
    private long getInhabitedTime(byte[] compressedData, byte compressionType) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
            InputStream inflater;
            
            // Region compression ids: 1 gzip, 2 zlib, 3 uncompressed. Any other value yields -1.
            if (compressionType == 1) {
                inflater = new GZIPInputStream(bis);
            } else if (compressionType == 2) {
                inflater = new InflaterInputStream(bis);
            } else if (compressionType == 3) {
                inflater = bis;
            } else {
                return -1;
            }
            
            // Read the decompressed data
            byte[] data;
            // The whole chunk is decompressed into memory before parsing.
            try (InputStream in = inflater; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                data = bos.toByteArray();
            }
            
            // Parse the NBT data to find InhabitedTime
            return parseNBTForInhabitedTime(data);
            
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Simple NBT parser to find InhabitedTime tag
     */
    private long parseNBTForInhabitedTime(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            
            // Read root compound tag
            byte rootType = dis.readByte();
            // The root must be TAG_Compound (10). Its name is skipped, not checked.
            if (rootType != 10) return -1; // Should be TAG_Compound
            
            // Skip root tag name
            int nameLen = dis.readUnsignedShort();
            dis.skipBytes(nameLen);
            
            // Scan the root compound's direct children
            return findInhabitedTimeInCompound(dis);
            
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Only direct children of the root are searched. A tag nested inside a child compound is not
     * found, and the result is -1.
     */
    private long findInhabitedTimeInCompound(DataInputStream dis) throws IOException {
        while (true) {
            byte tagType = dis.readByte();
            if (tagType == 0) break; // TAG_End
            
            int nameLen = dis.readUnsignedShort();
            byte[] nameBytes = new byte[nameLen];
            dis.readFully(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);
            
            // The name must match and the type must be TAG_Long. A same-named tag of another type
            // is skipped.
            if (name.equals("InhabitedTime") && tagType == 4) {
                // TAG_Long
                return dis.readLong();
            }
            
            skipTag(dis, tagType);
        }
        return -1;
    }
    
    /**
     * Types 0 and unknown types consume nothing. Array lengths are element counts, hence the * 4
     * and * 8 for int and long arrays.
     */
    private void skipTag(DataInputStream dis, byte tagType) throws IOException {
        switch (tagType) {
            case 1: dis.skipBytes(1); break;  // TAG_Byte
            case 2: dis.skipBytes(2); break;  // TAG_Short
            case 3: dis.skipBytes(4); break;  // TAG_Int
            case 4: dis.skipBytes(8); break;  // TAG_Long
            case 5: dis.skipBytes(4); break;  // TAG_Float
            case 6: dis.skipBytes(8); break;  // TAG_Double
            case 7:  // TAG_Byte_Array
                int byteArrayLen = dis.readInt();
                dis.skipBytes(byteArrayLen);
                break;
            case 8:  // TAG_String
                int strLen = dis.readUnsignedShort();
                dis.skipBytes(strLen);
                break;
            case 9:  // TAG_List
                byte listType = dis.readByte();
                int listLen = dis.readInt();
                for (int i = 0; i < listLen; i++) {
                    // The element type is given once in the list header, and each element is
                    // payload only, with no name.
                    skipTag(dis, listType);
                }
                break;
            case 10: // TAG_Compound
                while (true) {
                    byte innerType = dis.readByte();
                    if (innerType == 0) break;
                    int innerNameLen = dis.readUnsignedShort();
                    dis.skipBytes(innerNameLen);
                    skipTag(dis, innerType);
                }
                break;
            case 11: // TAG_Int_Array
                int intArrayLen = dis.readInt();
                dis.skipBytes(intArrayLen * 4);
                break;
            case 12: // TAG_Long_Array
                int longArrayLen = dis.readInt();
                dis.skipBytes(longArrayLen * 8);
                break;
        }
    }
    
    /**
     * These are cumulative across runs until resetStats.
     */
    public int getTotalCleaned() {
        return totalCleaned.get();
    }
    
    public int getTotalScanned() {
        return totalScanned.get();
    }
    
    public long getTotalBytesSaved() {
        return totalBytesSaved.get();
    }
    
    public boolean isRunning() {
        return running.get();
    }
    
    public void resetStats() {
        totalCleaned.set(0);
        totalScanned.set(0);
        totalBytesSaved.set(0);
    }
}
