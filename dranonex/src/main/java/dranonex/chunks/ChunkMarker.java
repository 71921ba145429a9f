package dranonex.chunks;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.config.DranoNexConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Chunk flags: force-save marking, managed stamping, and the protection checks
 * the cleaner consults. Flags are written to the chunk PDC and to the plugin's
 * chunk store; checks consult the store first and fall back to the PDC.
 */
public class ChunkMarker {

    public final DranoNexPlugin plugin;
    public final DranoNexConfig config;

    public final ChunkKeys keys;

    public final AtomicLong forceSaveCount = new AtomicLong(0);
    public final AtomicLong managedCount = new AtomicLong(0);

    public ChunkMarker(DranoNexPlugin plugin, DranoNexConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.keys = new ChunkKeys(plugin);
    }

    public final void markForceSaved(Chunk chunk) {
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        // Read before the set below, so the statistic and debug line fire only on the first
        // marking. The timestamp and store entry are rewritten on every call.
        boolean wasJustMarked = !pdc.has(keys.forceSaveKey, PersistentDataType.BYTE);

        pdc.set(keys.forceSaveKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(keys.forceSaveTimeKey, PersistentDataType.LONG, System.currentTimeMillis());

        // Also record in the plugin's chunk store
        plugin.chunkStore.markForceSaved(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());

        if (wasJustMarked) {
            plugin.statistics.forceSaveMarked.incrementAndGet();
            plugin.eventLog.debug("ForceSave",
                    String.format("Marked [%d,%d] in %s", chunk.getX(), chunk.getZ(), chunk.getWorld().getName()));
        }
    }

    public final void markAround(Location center, int radius) {
        if (center == null || center.getWorld() == null) {
            return;
        }

        World world = center.getWorld();
        // An arithmetic shift floors toward negative infinity: block x -17 gives chunk -2, where
        // -17 / 16 would give -1.
        int cx = center.getBlockX() >> 4;
        int cz = center.getBlockZ() >> 4;

        // Covers a (2r+1) square, so radius 2 marks 25 chunks. A negative radius marks nothing.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                markForceSaved(world.getChunkAt(cx + x, cz + z));
            }
        }
    }

    /**
     * Check if a chunk has been marked for force-save.
     */
    public final boolean isForceSaved(Chunk chunk) {
        // Check the chunk store first
        if (plugin.chunkStore.isForceSaved(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            // Either source is enough; the PDC is read only when the store has no entry.
            return true;
        }

        // Fall back to PDC check
        Byte mark = chunk.getPersistentDataContainer().get(keys.forceSaveKey, PersistentDataType.BYTE);
        return mark != null && mark == 1;
    }

    /**
     * Stamp a chunk as DranoNex-managed.
     */
    public final void markManaged(Chunk chunk) {
        // Record in the plugin's chunk store; true when the chunk was newly added.
        boolean newlyTracked = plugin.chunkStore.markManaged(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());

        // Stamp the PDC too, only when it isn't already there.
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        if (!pdc.has(keys.managedKey, PersistentDataType.BYTE)) {
            pdc.set(keys.managedKey, PersistentDataType.BYTE, (byte) 1);
        }

        if (newlyTracked) {
            plugin.statistics.managedMarked.incrementAndGet();
            plugin.eventLog.debug("Managed",
                    String.format("Marked [%d,%d] in %s", chunk.getX(), chunk.getZ(), chunk.getWorld().getName()));
        }
    }

    /**
     * Check if a chunk carries the pre-existing mark.
     */
    public final boolean isPreExisting(Chunk chunk) {
        Byte marker = chunk.getPersistentDataContainer().get(keys.preExistingKey, PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    /**
     * Check if a chunk is managed, either in the plugin's chunk store or by its
     * PDC stamp.
     */
    public final boolean isProtected(Chunk chunk) {
        // Same store-then-PDC order as isForceSaved; a chunk flagged in only one of the two still
        // counts as managed.
        if (plugin.chunkStore.isManaged(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            return true;
        }
        Byte pdcManaged = chunk.getPersistentDataContainer().get(keys.managedKey, PersistentDataType.BYTE);
        return pdcManaged != null && pdcManaged == 1;
    }
}
