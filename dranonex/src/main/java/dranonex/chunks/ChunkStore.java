/*
 * Keeps two per-world sets of packed chunk keys: one holds force-saved marks and one holds managed
 * marks. The sets are concurrent and sit inside concurrent maps, so marking and querying need no
 * locks. Every mark, query and clear goes through chunks(), which creates a world's set on first
 * use, so even a query on an unknown world adds an empty set. key() packs x and z into one long.
 * load() fills the sets from the file and save() writes both back in the same line form.
 */
package dranonex.chunks;

import com.nortaren.dranonex.DranoNexPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per world, the chunks marked force-saved and the chunks marked managed. Safe to use from the
 * cleanup thread while the main thread marks. Kept in a plain file, one mark a line
 * ("force 3 -7 world"), read on enable and written on disable.
 */
public final class ChunkStore {

    private final DranoNexPlugin plugin;
    private final File file;
    /**
     * World name to packed chunk keys; managed below has the same shape.
     */
    private final Map<String, Set<Long>> forceSaved = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> managed = new ConcurrentHashMap<>();

    public ChunkStore(DranoNexPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    public void markForceSaved(String world, int x, int z) {
        chunks(forceSaved, world).add(key(x, z));
    }

    public boolean isForceSaved(String world, int x, int z) {
        return chunks(forceSaved, world).contains(key(x, z));
    }

    /**
     * @return true when the chunk was not marked managed before
     */
    public boolean markManaged(String world, int x, int z) {
        // Set.add returns false for a key already present, so marking the same chunk a second time
        // returns false.
        return chunks(managed, world).add(key(x, z));
    }

    public boolean isManaged(String world, int x, int z) {
        return chunks(managed, world).contains(key(x, z));
    }

    /**
     * Forget both marks of a chunk.
     */
    public void clear(String world, int x, int z) {
        chunks(forceSaved, world).remove(key(x, z));
        chunks(managed, world).remove(key(x, z));
    }

    public void load() {
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                // The limit of 4 leaves any spaces of the world name in parts[3]: "force 3 -7 my
                // world" gives the world "my world".
                String[] parts = line.split(" ", 4);
                if (parts.length != 4) {
                    continue;
                }
                long key = key(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // Any first word other than "force" is read as a managed mark.
                chunks(parts[0].equals("force") ? forceSaved : managed, parts[3]).add(key);
            }
        } catch (IOException | NumberFormatException e) {
            plugin.getLogger().warning("Could not read " + file.getName() + ": " + e.getMessage());
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        write(lines, "force", forceSaved);
        write(lines, "managed", managed);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write " + file.getName() + ": " + e.getMessage());
        }
    }

    private static void write(List<String> lines, String kind, Map<String, Set<Long>> marks) {
        marks.forEach((world, keys) -> {
            for (long key : keys) {
                // Unpacks key(): the shift gives x back from the high half and the int cast keeps
                // the low half as z. For x 3 and z -7, the key 0x00000003FFFFFFF9 gives 3 and -7.
                lines.add(kind + " " + (int) (key >> 32) + " " + (int) key + " " + world);
            }
        });
    }

    private static Set<Long> chunks(Map<String, Set<Long>> marks, String world) {
        return marks.computeIfAbsent(world, w -> ConcurrentHashMap.newKeySet());
    }

    private static long key(int x, int z) {
        // The mask stops a negative z from sign-extending over x. Without it, z -7 would set every
        // high bit and turn x into -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
