// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
