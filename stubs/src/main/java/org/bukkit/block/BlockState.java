// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {

    Location getLocation();
}
