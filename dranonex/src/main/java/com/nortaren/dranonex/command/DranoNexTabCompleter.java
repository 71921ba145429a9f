/*
 * Suggests the /dranonex subcommand names that start with what the sender has typed as the first
 * argument, in any letter case. Later arguments get no suggestions.
 */
package com.nortaren.dranonex.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Completes the subcommand of /dranonex by the typed prefix.
 */
public class DranoNexTabCompleter implements TabCompleter {
    
    private static final List<String> SUBCOMMANDS = List.of("reload", "stats", "cleanup", "reset", "forcesave");
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The forcesave radius, like any other argument after the first, gets an empty list.
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase();
        // An empty prefix matches all five names.
        return SUBCOMMANDS.stream().filter(name -> name.startsWith(prefix)).toList();
    }
}
