/*
 * Dispatches the /dranonex subcommands. The first argument, lowercased, picks a branch, and an
 * empty or unknown one prints usage. Reload goes through the plugin, stats and reset read and
 * clear counters held by the save manager and the cleaner, cleanup hands a run to the scheduler,
 * and forcesave marks chunks around the calling player. onCommand always returns true, so Bukkit
 * never prints its own usage text for this command.
 */
package com.nortaren.dranonex.command;

import com.nortaren.dranonex.DranoNexPlugin;
import com.nortaren.dranonex.chunk.ChunkSaveManager;
import com.nortaren.dranonex.config.DranoNexConfig;
import com.nortaren.dranonex.scheduler.SchedulerCompat;

import dranonex.chunks.ChunkCleaner;
import dranonex.chunks.Statistics;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /dranonex reload | stats | cleanup | reset | forcesave [radius]
 */
public class DranoNexCommand implements CommandExecutor {
    
    private final DranoNexPlugin plugin;
    private final DranoNexConfig config;
    private final ChunkSaveManager chunkSaveManager;
    private final ChunkCleaner chunkCleaner;
    
    public DranoNexCommand(DranoNexPlugin plugin, DranoNexConfig config, ChunkSaveManager chunkSaveManager,
                           ChunkCleaner chunkCleaner) {
        this.plugin = plugin;
        this.config = config;
        this.chunkSaveManager = chunkSaveManager;
        this.chunkCleaner = chunkCleaner;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, sub is the empty string, which matches no case and falls to the usage
        // branch. Lowercasing lets input such as "STATS" match.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "reload" -> {
                plugin.reloadDranoNex();
                // The interval is read after reloadDranoNex returns, so the message shows whatever
                // value this config object holds at that point.
                sender.sendMessage("DranoNex configuration reloaded (cleanup every "
                        + config.getCleanupIntervalMinutes() + " minutes)");
            }
            case "stats" -> sendStats(sender);
            case "cleanup" -> {
                // runCleanup itself skips a run that overlaps another; this check only picks the answer.
                if (chunkCleaner.running.get()) {
                    sender.sendMessage("A cleanup is already running");
                } else {
                    // The reply is sent as soon as the run has been handed to the scheduler,
                    // without waiting for the run to begin or finish.
                    SchedulerCompat.runAsyncLater(plugin, chunkCleaner::runCleanup, 0);
                    sender.sendMessage("Cleanup started");
                }
            }
            case "reset" -> {
                chunkSaveManager.resetStatistics();
                // Only the save manager's statistics and the cleaner's three counters are cleared.
                // The plugin.statistics counters that stats also prints are left as they are.
                chunkCleaner.scannedChunks.set(0);
                chunkCleaner.cleanedChunks.set(0);
                chunkCleaner.savedBytes.set(0);
                sender.sendMessage("Statistics reset");
            }
            case "forcesave" -> forceSave(sender, args);
            default -> {
                sender.sendMessage("Usage: /" + label + " reload | stats | cleanup | reset");
                sender.sendMessage("Usage: /" + label + " forcesave [radius]");
            }
        }
        return true;
    }
    
    private void sendStats(CommandSender sender) {
        Statistics stats = plugin.statistics;
        sender.sendMessage("Unloads: " + chunkSaveManager.getTotalUnloads() + ", saves skipped: "
                + chunkSaveManager.getSkippedSaves());
        // Bytes are shown in megabytes, e.g. 3145728 / 1024 / 1024 = 3.00 MB.
        sender.sendMessage(String.format("Cleaner: scanned %d chunks, cleaned %d chunks, saved %.2f MB, running: %s",
                chunkCleaner.scannedChunks.get(), chunkCleaner.cleanedChunks.get(),
                chunkCleaner.savedBytes.get() / 1024.0 / 1024.0, chunkCleaner.running.get() ? "yes" : "no"));
        sender.sendMessage("Runs: " + stats.cleanupRunsStarted + " started, " + stats.cleanupRunsCompleted
                + " completed, " + stats.worldsSkipped + " worlds skipped");
        sender.sendMessage("Kept: " + stats.keptForceSaved + " force-saved, " + stats.keptLoaded + " loaded, "
                + stats.keptInhabited + " inhabited, " + stats.keptUnmanaged + " unmanaged; deleted: "
                + stats.chunksDeleted);
        sender.sendMessage("Marked: " + stats.forceSaveMarked + " force-saved, " + stats.managedMarked + " managed");
    }
    
    private void forceSave(CommandSender sender, String[] args) {
        // Marking needs the sender's location, so the console and other non-player senders are
        // refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player can mark chunks with forcesave");
            return;
        }
        Location location = player.getLocation();
        // With no radius given, only the chunk the player stands in is marked.
        if (args.length < 2) {
            chunkSaveManager.markForceSave(location.getChunk());
            sender.sendMessage("Marked 1 chunk for saving");
            return;
        }
        int radius;
        try {
            radius = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            // A non-number is mapped to -1, so the same check that rejects a negative radius also
            // rejects it.
            radius = -1;
        }
        if (radius < 0) {
            sender.sendMessage("The radius must be a whole number of 0 or more: " + args[1]);
            return;
        }
        chunkSaveManager.markForceSaveRadius(location, radius);
        // The count is worked out here as a square of chunks around the player, e.g. radius 2
        // gives 5 x 5 = 25. It is not a value returned by markForceSaveRadius.
        int side = 2 * radius + 1;
        sender.sendMessage("Marked " + side * side + " chunks for saving");
    }
}
