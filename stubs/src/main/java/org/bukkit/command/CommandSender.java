// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.command;

/** The console or a player running a command. */
public interface CommandSender {

    void sendMessage(String message);
}
