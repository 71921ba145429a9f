// Stand-in for the server, not the server itself: its chunk class, which NMSChunkHandler looks up.
package org.bukkit.craftbukkit;

import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class CraftChunk implements Chunk {

    private final World world;
    private final int x;
    private final int z;
    private final LevelChunk handle = new LevelChunk();
    private final PersistentDataContainer persistentDataContainer = new PersistentDataContainer();
    private volatile long inhabitedTime;

    public CraftChunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** The server's own chunk object behind this one. */
    public LevelChunk getHandle() {
        return handle;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public long getInhabitedTime() {
        return inhabitedTime;
    }

    /** Host side: the server counts this up while players are near. */
    public void setInhabitedTime(long inhabitedTime) {
        this.inhabitedTime = inhabitedTime;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentDataContainer;
    }
}
