/*
 * Holds AtomicLong counters that other code increments directly, so the cleanup thread and the
 * main thread can both add to them.
 */
package dranonex.chunks;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the cleanup runs and the chunk marks, from enable on.
 */
public final class Statistics {

    public final AtomicLong cleanupRunsStarted = new AtomicLong();
    public final AtomicLong cleanupRunsCompleted = new AtomicLong();
    public final AtomicLong worldsSkipped = new AtomicLong();
    public final AtomicLong keptForceSaved = new AtomicLong();
    public final AtomicLong keptLoaded = new AtomicLong();
    public final AtomicLong keptInhabited = new AtomicLong();
    /**
     * In CleanupTest this counts a chunk kept only because it is not marked managed while
     * clean-unmanaged is false.
     */
    public final AtomicLong keptUnmanaged = new AtomicLong();
    public final AtomicLong chunksDeleted = new AtomicLong();
    public final AtomicLong forceSaveMarked = new AtomicLong();
    public final AtomicLong managedMarked = new AtomicLong();
}
