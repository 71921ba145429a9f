package com.nortaren.dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.config.DranoNexConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages the decision of whether a chunk should be saved based on inhabited time
 * and force-save markers.
 */
public class ChunkSaveManager {
    
    private final DranoNexPlugin plugin;
    private final DranoNexConfig config;
    private final ChunkDataKeys keys;
    
    private final AtomicLong skippedSaves = new AtomicLong(0);
    private final AtomicLong totalUnloads = new AtomicLong(0);
    
    public ChunkSaveManager(DranoNexPlugin plugin, DranoNexConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.keys = new ChunkDataKeys(plugin);
    }
    
    /**
     * Determine if a chunk should be saved.
     * Returns true if the chunk should be saved, false if it should be discarded.
     * 
     * @param chunk The chunk being unloaded
     * @return true if chunk should be saved, false to discard
     */
    public boolean shouldSaveChunk(Chunk chunk) {
        // This counts every call, including those that return true because the plugin or world is
        // disabled.
        totalUnloads.incrementAndGet();
        
        if (!config.isEnabled() || !config.isWorldEnabled(chunk.getWorld())) {
            return true; // If disabled or world not enabled, always save
        }
        
        // Check if chunk has been marked for force saving
        if (isForceSave(chunk)) {
            clearForceSave(chunk);
            return true;
        }
        
        // Check inhabited time
        long inhabitedTime = chunk.getInhabitedTime();
        // The threshold is inclusive: a chunk with exactly the minimum time is saved.
        if (inhabitedTime >= config.getMinInhabitedTime()) {
            return true;
        }
        
        skippedSaves.incrementAndGet();
        return false;
    }
    
    /**
     * Mark a chunk for force saving, in its PersistentDataContainer and in the chunk store the
     * cleaner consults
     */
    public void markForceSave(Chunk chunk) {
        plugin.getChunkMarker().markForceSaved(chunk);
    }
    
    /**
     * Mark chunks in a radius for force saving
     * @param location Center location
     * @param chunkRadius Radius in chunks (e.g., 2 means 5x5 chunks)
     */
    public void markForceSaveRadius(Location location, int chunkRadius) {
        if (location == null || location.getWorld() == null) return;
        
        World world = location.getWorld();
        // ">> 4" floor-divides by 16, also for negatives: block -1 is in chunk -1 and block 16 is
        // in chunk 1.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        
        // A radius r covers (2r+1)^2 chunks, e.g. 2 gives 25. A negative radius marks nothing.
        // getChunkAt loads each chunk so its container can be written.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                markForceSave(world.getChunkAt(centerX + dx, centerZ + dz));
            }
        }
    }
    
    /**
     * Check if a chunk is marked for force saving
     */
    public boolean isForceSave(Chunk chunk) {
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        Byte value = pdc.get(keys.getForceSaveKey(), PersistentDataType.BYTE);
        // Only the byte value 1 counts as marked. An absent key reads as null.
        return value != null && value == 1;
    }
    
    /**
     * Clear the force save marker from a chunk
     */
    public void clearForceSave(Chunk chunk) {
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        pdc.remove(keys.getForceSaveKey());
        pdc.remove(keys.getForceSaveTimeKey());
    }
    
    /**
     * Get statistics about chunk unloading
     */
    public long getSkippedSaves() {
        return skippedSaves.get();
    }
    
    public long getTotalUnloads() {
        return totalUnloads.get();
    }
    
    public void resetStatistics() {
        skippedSaves.set(0);
        totalUnloads.set(0);
    }
    
    public ChunkDataKeys getKeys() {
        return keys;
    }
}
