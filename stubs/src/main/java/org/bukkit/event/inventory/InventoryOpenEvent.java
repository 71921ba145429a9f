// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends Event implements Cancellable {

    private final Entity player;
    private final Inventory inventory;

    public InventoryOpenEvent(Entity player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    /** The viewer, a player or another entity. */
    public Entity getPlayer() {
        return player;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
