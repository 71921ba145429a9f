// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side with one inventory; each half is a chest with its own items. */
public class DoubleChest implements InventoryHolder {

    private final InventoryHolder left;
    private final InventoryHolder right;

    public DoubleChest(InventoryHolder left, InventoryHolder right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }
}
