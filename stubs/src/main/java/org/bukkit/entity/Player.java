// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements ProjectileSource, CommandSender {

    private final String name;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    /** The stand-in has no client to send to, so the message goes to the console. */
    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }
}
