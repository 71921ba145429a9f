// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.command;

public interface CommandExecutor {

    /** Returns false to have the usage shown. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
