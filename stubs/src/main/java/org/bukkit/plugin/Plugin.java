// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
