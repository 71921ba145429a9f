// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An item lying in the world. */
public class Item extends Entity {

    public Item(Location location) {
        super(location);
    }
}
