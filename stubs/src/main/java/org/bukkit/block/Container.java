// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A block that holds an inventory, such as a chest. */
public interface Container extends BlockState, InventoryHolder {
}
