// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
