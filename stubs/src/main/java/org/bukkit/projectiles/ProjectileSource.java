// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.projectiles;

/** Whatever can shoot a projectile. */
public interface ProjectileSource {
}
