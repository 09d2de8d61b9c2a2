// Stand-in for the Paper server API: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final JavaPlugin owner;
    final Runnable action;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable action, long nextTick, long period) {
        this.owner = owner;
        this.action = action;
        this.nextTick = nextTick;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }

    public void cancel() { cancelled = true; }
}
