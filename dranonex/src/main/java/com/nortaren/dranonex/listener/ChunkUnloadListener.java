/*
 * Decides at chunk unload whether the chunk is written to disk, leaving the choice to the save
 * manager. When the manager rejects a chunk, the event's save is turned off and the chunk's
 * unsaved flag is cleared through NMSChunkHandler. A debug log of the outcome is optional.
 */
package com.nortaren.dranonex.listener;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.nms.NMSChunkHandler;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkUnloadListener implements Listener {
    
    private final DranoNexPlugin plugin;
    private final ChunkSaveManager saveManager;
    
    public ChunkUnloadListener(DranoNexPlugin plugin, ChunkSaveManager saveManager) {
        this.plugin = plugin;
        this.saveManager = saveManager;
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // A chunk the server will not save anyway needs no decision.
        if (!event.isSaveChunk()) {
            return;
        }
        
        Chunk chunk = event.getChunk();
        // 使用 ChunkSaveManager 的 shouldSaveChunk 统一判断
        if (!saveManager.shouldSaveChunk(chunk)) {
            // The event's save stays off even when nmsSuccess is false. That happens when
            // NMSChunkHandler found no unsaved field or the reflective write failed.
            event.setSaveChunk(false);
            
            // 使用 NMS 确保区块不会被标记为脏
            boolean nmsSuccess = NMSChunkHandler.markChunkNotDirty(chunk);
            
            if (plugin.getDranoNexConfig().isDebugEnabled()) {
                plugin.getLogger().info(String.format(
                        "[Debug] Skipped saving chunk [%d, %d] in %s (inhabited: %d ticks, NMS: %s)",
                        chunk.getX(), chunk.getZ(), chunk.getWorld().getName(), 
                        chunk.getInhabitedTime(),
                        nmsSuccess ? "success" : "failed"
                ));
            }
        }
    }
}
