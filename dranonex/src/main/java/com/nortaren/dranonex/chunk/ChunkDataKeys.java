/*
 * Builds the two plugin-namespaced keys for a chunk's force-save mark and its time;
 * ChunkSaveManager creates one instance and reads and clears both.
 */
package com.nortaren.dranonex.chunk;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.NamespacedKey;

/**
 * Centralized namespace keys for chunk PersistentDataContainer
 */
public final class ChunkDataKeys {
    
    private final NamespacedKey forceSaveKey;
    private final NamespacedKey forceSaveTimeKey;
    
    public ChunkDataKeys(DranoNexPlugin plugin) {
        // isForceSave reads only this key, as a byte equal to 1; clearForceSave removes both keys
        // together.
        this.forceSaveKey = new NamespacedKey(plugin, "force_save");
        this.forceSaveTimeKey = new NamespacedKey(plugin, "force_save_time");
    }
    
    public NamespacedKey getForceSaveKey() {
        return forceSaveKey;
    }
    
    public NamespacedKey getForceSaveTimeKey() {
        return forceSaveTimeKey;
    }
}
