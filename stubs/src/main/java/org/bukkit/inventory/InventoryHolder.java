// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.inventory;

public interface InventoryHolder {
}
