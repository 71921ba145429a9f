// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.event;

/**
 * Base of all events. The cancelled state lives here for brevity; only events that implement
 * {@link Cancellable} count as cancellable.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
