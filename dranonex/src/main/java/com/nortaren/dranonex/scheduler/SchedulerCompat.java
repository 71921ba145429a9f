package com.nortaren.dranonex.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * One place for the plugin's scheduling, on the server's scheduler.
 */
public final class SchedulerCompat {
    
    /**
     * A scheduled task that can be stopped.
     */
    public interface TaskHandle {
        void cancel();
    }
    
    private SchedulerCompat() {
    }
    
    /**
     * Run a task off the main thread after delayTicks, then every periodTicks
     */
    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }
    
    /**
     * Run a task once off the main thread after delayTicks
     */
    public static TaskHandle runAsyncLater(Plugin plugin, Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks)::cancel;
    }
    
    /**
     * Run a call on the main thread; the future completes once it has run there.
     */
    public static <T> Future<T> callOnMainThread(Plugin plugin, Callable<T> call) {
        return Bukkit.getScheduler().callSyncMethod(plugin, call);
    }
    
    public static String getSchedulerType() {
        return "Bukkit";
    }
}
