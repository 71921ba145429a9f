// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkUnloadEvent extends Event {

    private final Chunk chunk;
    private boolean saveChunk;

    public ChunkUnloadEvent(Chunk chunk, boolean saveChunk) {
        this.chunk = chunk;
        this.saveChunk = saveChunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public boolean isSaveChunk() {
        return saveChunk;
    }

    public void setSaveChunk(boolean saveChunk) {
        this.saveChunk = saveChunk;
    }
}
