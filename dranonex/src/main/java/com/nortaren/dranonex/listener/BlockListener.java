/*
 * Turns block placing and breaking into force-save marks on the chunk save manager, only in worlds
 * the config enables. Each handler checks its own config toggle and then the block's world. It
 * then marks either an area around the block or only the block's chunk, as that event's configured
 * range decides.
 */
package com.nortaren.dranonex.listener;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.config.DranoNexConfig;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockListener implements Listener {
    
    private final DranoNexPlugin plugin;
    private final ChunkSaveManager saveManager;
    private final DranoNexConfig config;
    
    public BlockListener(DranoNexPlugin plugin, ChunkSaveManager saveManager, DranoNexConfig config) {
        this.plugin = plugin;
        this.saveManager = saveManager;
        this.config = config;
    }
    
    /**
     * MONITOR with ignoreCancelled makes this run after every other handler, and only when the
     * placement was not cancelled, so only blocks that really change are marked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!config.isBlockPlaceEnabled()) return;
        
        if (!config.isWorldEnabled(event.getBlock().getWorld())) {
            return;
        }
        
        Location loc = event.getBlock().getLocation();
        int range = config.getBlockPlaceRange();
        
        // A positive range marks the area around the block: range 2 calls markForceSaveRadius(loc,
        // 2). Zero or a negative value marks only the block's own chunk.
        if (range > 0) {
            saveManager.markForceSaveRadius(loc, range);
        } else {
            saveManager.markForceSave(loc.getChunk());
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!config.isBlockBreakEnabled()) return;
        
        if (!config.isWorldEnabled(event.getBlock().getWorld())) {
            return;
        }
        
        Location loc = event.getBlock().getLocation();
        int range = config.getBlockBreakRange();
        
        // Breaking follows the same range rule as placing, but reads the break range.
        if (range > 0) {
            saveManager.markForceSaveRadius(loc, range);
        } else {
            saveManager.markForceSave(loc.getChunk());
        }
    }
}
