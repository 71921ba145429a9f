/*
 * Marks chunks for a force save when players pick up or drop items, each action with its own
 * config toggle and range. Both handlers centre on the item entity's location. They mark an area
 * for a positive range and only that chunk otherwise.
 */
package com.nortaren.dranonex.listener;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.config.DranoNexConfig;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public class ItemListener implements Listener {
    
    private final DranoNexPlugin plugin;
    private final ChunkSaveManager saveManager;
    private final DranoNexConfig config;
    
    public ItemListener(DranoNexPlugin plugin, ChunkSaveManager saveManager, DranoNexConfig config) {
        this.plugin = plugin;
        this.saveManager = saveManager;
        this.config = config;
    }
    
    /**
     * Because this runs at MONITOR with ignoreCancelled, only pickups that no other handler
     * cancelled are marked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!config.isItemPickupEnabled()) return;
        
        // Pickups by mobs or other non-player entities are ignored.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        if (!config.isWorldEnabled(event.getItem().getWorld())) {
            return;
        }
        
        Location loc = event.getItem().getLocation();
        int range = config.getItemPickupRange();
        
        if (range > 0) {
            saveManager.markForceSaveRadius(loc, range);
        } else {
            saveManager.markForceSave(loc.getChunk());
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        if (!config.isItemDropEnabled()) return;
        
        // The world check reads the dropping player's world, while the marked spot is the dropped
        // item entity's location.
        if (!config.isWorldEnabled(event.getPlayer().getWorld())) {
            return;
        }
        
        Location loc = event.getItemDrop().getLocation();
        int range = config.getItemDropRange();
        
        if (range > 0) {
            saveManager.markForceSaveRadius(loc, range);
        } else {
            saveManager.markForceSave(loc.getChunk());
        }
    }
}
