package dranonex.chunks;

import com.nortaren.dranonex.DranoNexPlugin;

import org.bukkit.NamespacedKey;

/**
 * NamespacedKeys for the dranonex PDC flags.
 */
public final class ChunkKeys {

    final NamespacedKey forceSaveKey;
    final NamespacedKey forceSaveTimeKey;
    final NamespacedKey managedKey;
    public final NamespacedKey preExistingKey;

    public ChunkKeys(DranoNexPlugin plugin) {
        // ChunkCleaner.parsePdcFlags matches saved chunks by the literal strings
        // "dranonex:managed" and "dranonex:force_save", so renaming these keys hides the flags
        // from region scans.
        this.forceSaveKey = new NamespacedKey(plugin, "force_save");
        this.forceSaveTimeKey = new NamespacedKey(plugin, "force_save_time");
        this.managedKey = new NamespacedKey(plugin, "managed");
        this.preExistingKey = new NamespacedKey(plugin, "pre_existing");
    }
}
