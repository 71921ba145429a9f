package com.nortaren.dranonex;

import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.command.DranoNexCommand;
import com.nortaren.dranonex.command.DranoNexTabCompleter;
import com.nortaren.dranonex.config.DranoNexConfig;
import com.nortaren.dranonex.listener.BlockListener;
import com.nortaren.dranonex.listener.ChunkUnloadListener;
import com.nortaren.dranonex.listener.EntityListener;
import com.nortaren.dranonex.listener.InventoryListener;
import com.nortaren.dranonex.listener.ItemListener;
import com.nortaren.dranonex.nms.NMSChunkHandler;
import com.nortaren.dranonex.scheduler.SchedulerCompat;

import dranonex.chunks.ChunkCleaner;
import dranonex.chunks.ChunkMarker;
import dranonex.chunks.ChunkStore;
import dranonex.chunks.EventLog;
import dranonex.chunks.Statistics;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * DranoNex - Chunk inhabited time cleanup plugin
 * Automatically deletes chunks with low inhabited time (rarely visited areas)
 * to reduce world size.
 * 
 * Key features:
 * - Intercepts save requests for chunks with low inhabited time
 * - Periodically scans and deletes underused chunks from region files
 * - Supports manual force-save marking
 * - Configurable minimum inhabited time threshold
 */
public final class DranoNexPlugin extends JavaPlugin {
    
    private DranoNexConfig dranoNexConfig;
    private ChunkSaveManager chunkSaveManager;
    private ChunkCleaner chunkCleaner;
    private ChunkMarker chunkMarker;
    
    /**
     * Shared with the dranonex.chunks classes, which read them by name.
     */
    public ChunkStore chunkStore;
    public Statistics statistics;
    public EventLog eventLog;
    
    /**
     * Order matters: the config must exist before the managers, and the managers before the
     * listeners and command that receive them.
     */
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        
        // Initialize configuration
        this.dranoNexConfig = new DranoNexConfig(this);
        
        // Counters, event log and the chunk store, before anything that marks or cleans chunks
        this.statistics = new Statistics();
        this.eventLog = new EventLog(this);
        this.chunkStore = new ChunkStore(this, new File(getDataFolder(), "chunks.txt"));
        chunkStore.load();
        
        // Initialize NMS
        NMSChunkHandler.initialize();
        
        // Initialize managers
        this.chunkMarker = new ChunkMarker(this, dranoNexConfig);
        this.chunkSaveManager = new ChunkSaveManager(this, dranoNexConfig);
        this.chunkCleaner = new ChunkCleaner(this, dranoNexConfig);
        
        // Register listeners
        registerListeners();
        
        // Register command
        registerCommands();
        
        // Start the cleaner
        chunkCleaner.start();
        
        // Run startup cleanup if enabled
        if (dranoNexConfig.isRunOnStartup()) {
            // 20 * 10 ticks is 10 seconds at 20 ticks per second. If the periodic run is already
            // active, runCleanup logs and skips, so the two never overlap.
            SchedulerCompat.runAsyncLater(this, () -> {
                getLogger().info("Running startup cleanup...");
                chunkCleaner.runCleanup();
            }, 20 * 10); // Wait 10 seconds after startup
        }
        
        getLogger().info("DranoNex enabled - Chunk cleanup mode");
        getLogger().info("Scheduler: " + SchedulerCompat.getSchedulerType());
        // Integer division by 20 ticks per second, e.g. 36000 ticks shows as 1800 seconds. Values
        // below 20 show as 0.
        getLogger().info("Min inhabited time: " + dranoNexConfig.getMinInhabitedTime() + " ticks (" + 
                         (dranoNexConfig.getMinInhabitedTime() / 20) + " seconds)");
        getLogger().info("Cleanup interval: " + dranoNexConfig.getCleanupIntervalMinutes() + " minutes");
    }
    
    @Override
    public void onDisable() {
        // Stop the cleaner
        if (chunkCleaner != null) {
            chunkCleaner.stop();
        }
        if (chunkStore != null) {
            chunkStore.save();
        }
        
        getLogger().info("DranoNex disabled");
    }
    
    /**
     * Listeners are chosen from the config only here. reloadDranoNex does not call this, so
     * toggling a listener takes effect on the next enable.
     */
    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        
        // Main chunk unload listener
        pm.registerEvents(new ChunkUnloadListener(this, chunkSaveManager), this);
        
        // Block listener for force-save marking
        if (dranoNexConfig.isBlockPlaceEnabled() || dranoNexConfig.isBlockBreakEnabled()) {
            pm.registerEvents(new BlockListener(this, chunkSaveManager, dranoNexConfig), this);
        }
        
        // Entity listener
        if (dranoNexConfig.isEntityDamageEnabled()) {
            pm.registerEvents(new EntityListener(this, chunkSaveManager, dranoNexConfig), this);
        }
        
        // Item listener
        if (dranoNexConfig.isItemPickupEnabled() || dranoNexConfig.isItemDropEnabled()) {
            pm.registerEvents(new ItemListener(this, chunkSaveManager, dranoNexConfig), this);
        }
        
        // Inventory listener
        if (dranoNexConfig.isContainerOpenEnabled()) {
            pm.registerEvents(new InventoryListener(this, chunkSaveManager, dranoNexConfig), this);
        }
    }
    
    private void registerCommands() {
        PluginCommand cmd = getCommand("dranonex");
        // getCommand returns null when the command is not declared in plugin.yml. In that case the
        // command is simply not wired up.
        if (cmd != null) {
            cmd.setExecutor(new DranoNexCommand(this, dranoNexConfig, chunkSaveManager, chunkCleaner));
            cmd.setTabCompleter(new DranoNexTabCompleter());
        }
    }
    
    public DranoNexConfig getDranoNexConfig() {
        return dranoNexConfig;
    }
    
    public ChunkSaveManager getChunkSaveManager() {
        return chunkSaveManager;
    }
    
    public ChunkCleaner getChunkCleaner() {
        return chunkCleaner;
    }
    
    public ChunkMarker getChunkMarker() {
        return chunkMarker;
    }
    
    /**
     * Reload the plugin configuration
     */
    public void reloadDranoNex() {
        dranoNexConfig.reload();
        // Stop comes before start because start returns early while a task handle exists.
        // Restarting is what applies a changed interval.
        chunkCleaner.stop();
        chunkCleaner.start();
        getLogger().info("Configuration reloaded");
    }
}
