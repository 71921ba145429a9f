// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * A world kept in a folder. Chunks load on request; a chunk unloaded with saving is kept in memory
 * and comes back on the next load, one unloaded without saving is gone.
 */
public class World {

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private final String name;
    private final File folder;
    private final Environment environment;
    private final Map<Long, CraftChunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, CraftChunk> saved = new ConcurrentHashMap<>();

    public World(File folder) {
        this.folder = folder;
        this.name = folder.getName();
        // As on the server, a world folder's suffix tells its dimension.
        this.environment = name.endsWith("_nether") ? Environment.NETHER
                : name.endsWith("_the_end") ? Environment.THE_END : Environment.NORMAL;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    /** Loads the chunk if it is not loaded yet. */
    public Chunk getChunkAt(int x, int z) {
        return loaded.computeIfAbsent(key(x, z), k -> {
            CraftChunk chunk = saved.remove(k);
            chunk = chunk != null ? chunk : new CraftChunk(this, x, z);
            chunk.getHandle().setUnsaved(true);
            return chunk;
        });
    }

    /**
     * Host side: unloads a loaded chunk, firing {@link ChunkUnloadEvent} with saving set.
     * Returns whether the chunk is saved; false also when it was not loaded.
     */
    public boolean unloadChunk(int x, int z) {
        CraftChunk chunk = loaded.get(key(x, z));
        if (chunk == null) {
            return false;
        }
        ChunkUnloadEvent event = new ChunkUnloadEvent(chunk, true);
        Bukkit.getServer().getPluginManager().callEvent(event);
        loaded.remove(key(x, z));
        if (event.isSaveChunk()) {
            saved.put(key(x, z), chunk);
        }
        return event.isSaveChunk();
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
