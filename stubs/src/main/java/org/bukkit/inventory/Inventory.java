// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.inventory;

public interface Inventory {

    /** The block or entity this inventory belongs to, or null. */
    InventoryHolder getHolder();
}
