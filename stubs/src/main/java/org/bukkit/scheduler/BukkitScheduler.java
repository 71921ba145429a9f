// Stand-in for the server, not the server itself: its main thread and task scheduler.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * A main thread that ticks 20 times a second. Each tick it runs the calls handed to it and hands
 * the async tasks that are due to a pool of other threads.
 */
public class BukkitScheduler {

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(0, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Queue<FutureTask<?>> syncCalls = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    public void start() {
        mainThread.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        currentTick++;
        for (FutureTask<?> call = syncCalls.poll(); call != null; call = syncCalls.poll()) {
            call.run();
        }
        for (Task task : tasks) {
            if (task.cancelled || async.isShutdown()) {
                tasks.remove(task);
            } else if (currentTick >= task.nextTick) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
                async.execute(task.runnable);
            }
        }
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(new Task(plugin, task, delay, 0));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(new Task(plugin, task, delay, Math.max(1, period)));
    }

    private Task schedule(Task task) {
        tasks.add(task);
        return task;
    }

    /** The future completes once the main thread has run the call. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        FutureTask<T> future = new FutureTask<>(call);
        syncCalls.add(future);
        return future;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    /** Host side: lets running async tasks finish for up to 30 seconds, then stops the main thread. */
    public void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mainThread.shutdownNow();
    }
}
