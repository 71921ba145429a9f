/*
 * Marks a container's chunk for a force save when a player opens its inventory. A double chest is
 * split into its two chests. Each holder that is a Container block with a world is marked by
 * radius or as a single chunk, as the container-open range sets. Holders that are not Container
 * blocks, such as a player's own inventory, mark nothing.
 */
package com.nortaren.dranonex.listener;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.config.DranoNexConfig;

import org.bukkit.Location;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.InventoryHolder;

public class InventoryListener implements Listener {
    
    private final DranoNexPlugin plugin;
    private final ChunkSaveManager saveManager;
    private final DranoNexConfig config;
    
    public InventoryListener(DranoNexPlugin plugin, ChunkSaveManager saveManager, DranoNexConfig config) {
        this.plugin = plugin;
        this.saveManager = saveManager;
        this.config = config;
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!config.isContainerOpenEnabled()) return;
        
        // Only players count, so a HumanEntity that is not a Player ends the handler.
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        
        InventoryHolder holder = event.getInventory().getHolder();
        // A double chest is two chests, each with its own items and maybe in its own chunk, so each
        // half is marked as a chest.
        InventoryHolder[] holders = holder instanceof DoubleChest chest
                ? new InventoryHolder[] { chest.getLeftSide(), chest.getRightSide() }
                : new InventoryHolder[] { holder };
        for (InventoryHolder half : holders) {
            if (half instanceof Container container) {
                Location loc = container.getLocation();
                // A holder without a location or world cannot be checked against the enabled
                // worlds, so it is skipped.
                if (loc != null && loc.getWorld() != null) {
                    if (!config.isWorldEnabled(loc.getWorld())) {
                        // This return ends the whole handler, so when one half lies in a disabled
                        // world, no later half is marked either.
                        return;
                    }
                
                    int range = config.getContainerOpenRange();
                
                    if (range > 0) {
                        saveManager.markForceSaveRadius(loc, range);
                    } else {
                        saveManager.markForceSave(loc.getChunk());
                    }
                }
            }
        }
    }
}
