/*
 * Marks chunks for a force save when a player hurts an entity, either by hitting it or with a
 * projectile the player shot. Damage from mobs, or from projectiles whose shooter is not a player,
 * is ignored. The marked area centres on the victim and is sized by the configured entity-damage
 * range.
 */
package com.nortaren.dranonex.listener;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.config.DranoNexConfig;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public class EntityListener implements Listener {
    
    private final DranoNexPlugin plugin;
    private final ChunkSaveManager saveManager;
    private final DranoNexConfig config;
    
    public EntityListener(DranoNexPlugin plugin, ChunkSaveManager saveManager, DranoNexConfig config) {
        this.plugin = plugin;
        this.saveManager = saveManager;
        this.config = config;
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!config.isEntityDamageEnabled()) return;
        
        Entity damager = event.getDamager();
        Player player = null;
        // The attacking player is either the damager itself or a projectile's shooter. Any other
        // damager leaves player null, and the handler stops.
        if (damager instanceof Player p) {
            player = p;
        } else if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player p) {
                player = p;
            }
        }
        
        if (player == null) return;
        
        // The world and location used are the victim's, not the attacker's, so a hit with a
        // projectile marks the chunk where the hit lands.
        if (!config.isWorldEnabled(event.getEntity().getWorld())) {
            return;
        }
        
        Location loc = event.getEntity().getLocation();
        int range = config.getEntityDamageRange();
        
        if (range > 0) {
            saveManager.markForceSaveRadius(loc, range);
        } else {
            saveManager.markForceSave(loc.getChunk());
        }
    }
}
