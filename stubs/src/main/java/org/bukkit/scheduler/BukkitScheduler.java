// Stand-in for the Paper server API: main-thread tasks run on one server thread in 50 ms ticks,
// async tasks on a pool of other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50L;

    private final Logger logger;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    /** Async tasks not yet finished, and main-thread tasks that run once and have not yet run. */
    private final AtomicInteger outstanding = new AtomicInteger();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long tick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
        thread.start();
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(plugin, task, 0, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        requireEnabled(plugin);
        BukkitTask handle = new BukkitTask(plugin, task, 0, 0);
        outstanding.incrementAndGet();
        async.execute(() -> {
            try {
                if (!handle.isCancelled()) task.run();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Async task of " + name(plugin) + " threw", ex);
            } finally {
                outstanding.decrementAndGet();
            }
        });
        return handle;
    }

    /** Cancels every task of a plug-in that is being disabled. */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        // Only main-thread tasks are in this list, so async tasks still run; Paper cancels those
        // too.
        for (BukkitTask task : tasks) if (task.owner == plugin) task.cancel();
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    /** True when no async task is running and no main-thread task that runs once is waiting. */
    public boolean isIdle() { return outstanding.get() == 0; }

    public void shutdown() {
        running = false;
        async.shutdownNow();
    }

    private static void requireEnabled(JavaPlugin plugin) {
        // A null plug-in is let through and logged as the server; Paper rejects a null plug-in
        // with an exception.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    private static String name(JavaPlugin plugin) { return plugin == null ? "the server" : plugin.getPluginMeta().getName(); }

    private synchronized BukkitTask schedule(JavaPlugin plugin, Runnable action, long delay, long period) {
        requireEnabled(plugin);
        BukkitTask task = new BukkitTask(plugin, action, tick + Math.max(1, delay), period);
        if (period == 0) outstanding.incrementAndGet();
        tasks.add(task);
        return task;
    }

    private void loop() {
        while (running) {
            try {
                // A fixed sleep before each tick, so a tick lasts 50 ms plus the tasks' run time;
                // Paper aims at 20 ticks a second.
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException ex) {
                return;
            }
            for (BukkitTask task : due()) {
                try {
                    if (!task.isCancelled()) task.action.run();
                } catch (Throwable ex) {
                    logger.log(Level.WARNING, "Task of " + name(task.owner) + " threw", ex);
                } finally {
                    if (task.period == 0) outstanding.decrementAndGet();
                }
            }
        }
    }

    private synchronized List<BukkitTask> due() {
        tick++;
        List<BukkitTask> due = new ArrayList<>();
        tasks.removeIf(task -> {
            if (task.isCancelled()) {
                if (task.period == 0) outstanding.decrementAndGet();
                return true;
            }
            if (task.nextTick > tick) return false;
            due.add(task);
            if (task.period == 0) return true;
            task.nextTick = tick + task.period;
            return false;
        });
        return due;
    }
}
