/*
 * Holds the plugin's settings as fields copied from the plugin's FileConfiguration. The
 * constructor loads them once, and reload re-reads the file and copies them again, so callers that
 * keep this object see the new values after a reload. Each getter returns its copied field and
 * never reads the file itself. The settings cover general switches, the cleanup schedule and
 * threshold, which worlds are enabled, and an on/off switch plus a range for each force-save
 * trigger.
 */
package com.nortaren.dranonex.config;

import com.nortaren.dranonex.DranoNexPlugin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The plugin's settings, read from config.yml. A missing key takes the default given here.
 */
public class DranoNexConfig {
    
    private final DranoNexPlugin plugin;
    
    private boolean enabled;
    private boolean debug;
    private long minInhabitedTime;
    /**
     * An empty set means every world is enabled.
     */
    private Set<String> worlds;
    private int cleanupIntervalMinutes;
    private boolean runOnStartup;
    private boolean cleanUnmanaged;
    
    private boolean blockPlaceEnabled;
    private int blockPlaceRange;
    private boolean blockBreakEnabled;
    private int blockBreakRange;
    private boolean entityDamageEnabled;
    private int entityDamageRange;
    private boolean itemPickupEnabled;
    private int itemPickupRange;
    private boolean itemDropEnabled;
    private int itemDropRange;
    private boolean containerOpenEnabled;
    private int containerOpenRange;
    
    public DranoNexConfig(DranoNexPlugin plugin) {
        this.plugin = plugin;
        // load runs in the constructor, so every getter has a value before its first use.
        load();
    }
    
    /**
     * Re-read config.yml from the data folder
     */
    public void reload() {
        // reloadConfig must come first. Without it, load would copy from the configuration already
        // in memory rather than from the file.
        plugin.reloadConfig();
        load();
    }
    
    private void load() {
        FileConfiguration config = plugin.getConfig();
        enabled = config.getBoolean("enabled", true);
        debug = config.getBoolean("debug", false);
        // The default of 6000 ticks is 300 seconds, or 5 minutes, at 20 ticks per second.
        minInhabitedTime = config.getLong("min-inhabited-time", 6000);
        // getStringList gives an empty list when the key is missing, and through isWorldEnabled
        // that enables every world. Copying into a HashSet gives lookups by name.
        worlds = new HashSet<>(config.getStringList("worlds"));
        // No bounds are applied, so a value of 0 or less is stored unchanged.
        cleanupIntervalMinutes = config.getInt("cleanup.interval-minutes", 30);
        runOnStartup = config.getBoolean("cleanup.run-on-startup", false);
        cleanUnmanaged = config.getBoolean("cleanup.clean-unmanaged", true);
        
        blockPlaceEnabled = config.getBoolean("force-save.block-place.enabled", true);
        // Ranges are stored as read. The default is 1 for placing and breaking blocks and 0 for
        // the other four triggers.
        blockPlaceRange = config.getInt("force-save.block-place.range", 1);
        blockBreakEnabled = config.getBoolean("force-save.block-break.enabled", true);
        blockBreakRange = config.getInt("force-save.block-break.range", 1);
        entityDamageEnabled = config.getBoolean("force-save.entity-damage.enabled", true);
        entityDamageRange = config.getInt("force-save.entity-damage.range", 0);
        itemPickupEnabled = config.getBoolean("force-save.item-pickup.enabled", true);
        itemPickupRange = config.getInt("force-save.item-pickup.range", 0);
        itemDropEnabled = config.getBoolean("force-save.item-drop.enabled", true);
        itemDropRange = config.getInt("force-save.item-drop.range", 0);
        containerOpenEnabled = config.getBoolean("force-save.container-open.enabled", true);
        containerOpenRange = config.getInt("force-save.container-open.range", 0);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isDebugEnabled() {
        return debug;
    }
    
    public boolean isWorldEnabled(World world) {
        // Names are compared exactly, so the letter case in config.yml must match the world's
        // name.
        return worlds.isEmpty() || worlds.contains(world.getName());
    }
    
    /**
     * In ticks, 20 per second.
     */
    public long getMinInhabitedTime() {
        return minInhabitedTime;
    }
    
    public int getCleanupIntervalMinutes() {
        return cleanupIntervalMinutes;
    }
    
    public boolean isRunOnStartup() {
        return runOnStartup;
    }
    
    /**
     * When false, the cleanup removes only chunks stamped as managed.
     */
    public boolean isCleanUnmanaged() {
        return cleanUnmanaged;
    }
    
    public boolean isBlockPlaceEnabled() {
        return blockPlaceEnabled;
    }
    
    public int getBlockPlaceRange() {
        return blockPlaceRange;
    }
    
    public boolean isBlockBreakEnabled() {
        return blockBreakEnabled;
    }
    
    public int getBlockBreakRange() {
        return blockBreakRange;
    }
    
    public boolean isEntityDamageEnabled() {
        return entityDamageEnabled;
    }
    
    public int getEntityDamageRange() {
        return entityDamageRange;
    }
    
    public boolean isItemPickupEnabled() {
        return itemPickupEnabled;
    }
    
    public int getItemPickupRange() {
        return itemPickupRange;
    }
    
    public boolean isItemDropEnabled() {
        return itemDropEnabled;
    }
    
    public int getItemDropRange() {
        return itemDropRange;
    }
    
    public boolean isContainerOpenEnabled() {
        return containerOpenEnabled;
    }
    
    public int getContainerOpenRange() {
        return containerOpenRange;
    }
}
