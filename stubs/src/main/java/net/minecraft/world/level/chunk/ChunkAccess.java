// Stand-in for the server's internal chunk, not the server itself: the field NMSChunkHandler finds.
package net.minecraft.world.level.chunk;

/** A chunk as the server holds it; {@code unsaved} is true while it has changes to write. */
public abstract class ChunkAccess {

    private volatile boolean unsaved;

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }
}
