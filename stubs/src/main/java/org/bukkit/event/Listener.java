// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
