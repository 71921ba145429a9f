/*
 * Appends one line per call to events.log in the plugin's data folder, in the form "[time] [LEVEL]
 * [category] message". The four level methods all funnel into write(). write() is synchronized, so
 * calls on one instance from several threads append whole lines one after another.
 */
package dranonex.chunks;

import com.nortaren.dranonex.DranoNexPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Timestamped lines appended to events.log in the data folder. Debug lines are written only while
 * debug is on.
 */
public final class EventLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final DranoNexPlugin plugin;
    private final File file;

    public EventLog(DranoNexPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "events.log");
    }

    public void debug(String category, String message) {
        // Read on every call, so a reload that turns debug on or off takes effect at once.
        if (plugin.getDranoNexConfig().isDebugEnabled()) {
            write("DEBUG", category, message);
        }
    }

    public void info(String category, String message) {
        write("INFO", category, message);
    }

    public void warn(String category, String message) {
        write("WARN", category, message);
    }

    public void error(String category, String message) {
        write("ERROR", category, message);
    }

    private synchronized void write(String level, String category, String message) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] [" + level + "] [" + category + "] " + message
                + System.lineSeparator();
        try {
            // CREATE makes the file on the first write; APPEND keeps earlier lines.
            Files.writeString(file.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write loses the line, and the caller is not told.
            plugin.getLogger().warning("Could not write events.log: " + e.getMessage());
        }
    }
}
