// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit;

import org.bukkit.persistence.PersistentDataContainer;

public interface Chunk {

    World getWorld();

    int getX();

    int getZ();

    /** Ticks players have spent near this chunk. */
    long getInhabitedTime();

    PersistentDataContainer getPersistentDataContainer();
}
