// Stand-in for the server's internal chunk, not the server itself.
package net.minecraft.world.level.chunk;

/** A loaded chunk of a world. */
public class LevelChunk extends ChunkAccess {
}
