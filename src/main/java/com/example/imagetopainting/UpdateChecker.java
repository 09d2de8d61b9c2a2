/*
 * Periodically asks a remote endpoint for the newest release, compares it with the installed
 * version, and reports a newer one to the console and to eligible online players once per
 * installed/latest pair. start activates the checker, reload installs the repeating timer, and
 * checkNow runs the lookup through Runtime.async and hands the result back through Runtime.main to
 * accept, which caches the newest version and triggers notices. Runtime and Recipient keep server
 * calls behind interfaces, with Bukkit-backed implementations nested at the end. A generation
 * counter bumped by stop makes accept drop results from lookups that began before the stop.
 */
package com.example.imagetopainting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Asynchronously performs and broadcasts Spigot version checks without blocking the server thread. */
public final class UpdateChecker {
    public static final int RESOURCE_ID = 127934;
    public static final String SPIGOT_URL = "https://www.spigotmc.org/resources/image-to-painting." + RESOURCE_ID + "/";
    public static final String LOOKUP_URL = "https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID;
    public static final String FALLBACK_URL = "https://api.spiget.org/v2/resources/" + RESOURCE_ID + "/versions/latest";
    public static final String NOTIFY_PERMISSION = "imagetopainting.update.notify";

    /**
     * DISABLED sends no in-game notices, ADMIN only to holders of NOTIFY_PERMISSION, ALL to
     * everyone except players whose permission is explicitly set and denied.
     */
    public enum Audience {
        ALL,
        ADMIN,
        DISABLED
    }
    public record Settings(boolean enabled, Audience audience, long intervalTicks) {}
    /**
     * permissionSet separates an explicit permission value from a default one, which the ALL
     * audience depends on.
     */
    public interface Recipient {
        UUID id();
        boolean online();
        boolean permissionSet();
        boolean permission();
        void send(Component message);
    }
    public interface Runtime {
        String installedVersion();
        Settings settings();
        boolean enabled();
        void async(Runnable action);
        void main(Runnable action);
        void repeating(Runnable action, long ticks);
        void cancelTimer();
        List<Recipient> players();
        void console(String message);
    }
    /**
     * A thrown exception is turned into a null result by checkNow, which accept then handles as an
     * unavailable lookup.
     */
    @FunctionalInterface
    public interface Lookup {
        String latest(String installedVersion) throws Exception;
    }

    private final Runtime runtime;
    private final Lookup lookup;
    /**
     * Allows at most one lookup at a time; a checkNow arriving while one is pending is dropped,
     * not queued.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * Last installed/latest key sent to each player, so a player is told again only after either
     * version changes.
     */
    private final Map<UUID, String> notified = new HashMap<>();
    private volatile boolean active;
    /**
     * Read by the async path and the main thread, hence volatile; stop increments it to invalidate
     * pending results.
     */
    private volatile long generation;
    /**
     * Written only in accept, which runs through Runtime.main, and holds the newest version seen
     * so far.
     */
    private String latest;
    private String consoleKey;
    /**
     * Suppresses repeated console warnings until a successful lookup clears it.
     */
    private boolean unavailableLogged;

    public UpdateChecker(JavaPlugin plugin) { this(new BukkitRuntime(plugin), UpdateChecker::fetchLatest); }

    public UpdateChecker(Runtime runtime, Lookup lookup) {
        this.runtime = runtime;
        this.lookup = lookup;
    }

    /**
     * A second call returns early; reload installs the timer and checkNow performs an immediate
     * check instead of waiting a full interval.
     */
    public void start() {
        if (active) return;
        active = true;
        reload();
        checkNow();
    }

    /**
     * Cancelling first means repeated reloads never leave two timers running; when inactive or
     * disabled it returns with no timer. Online players are re-checked against the cached version,
     * so a changed audience applies at once.
     */
    public void reload() {
        runtime.cancelTimer();
        if (!active || !runtime.settings().enabled()) return;
        runtime.repeating(this::checkNow, runtime.settings().intervalTicks());
        notifyOnline();
    }

    /**
     * Lookups already running still clear inFlight themselves; the bumped generation makes accept
     * ignore what they return.
     */
    public void stop() {
        active = false;
        generation++;
        runtime.cancelTimer();
    }

    public void checkNow() {
        // compareAndSet claims the in-flight flag atomically, so two concurrent callers cannot
        // both start a lookup.
        if (!active || !runtime.enabled() || !runtime.settings().enabled() || !inFlight.compareAndSet(false, true)) return;
        // Generation and installed version are captured on the calling thread, so the async task
        // reads no runtime state before its lookup.
        long requestGeneration = generation;
        String installed = runtime.installedVersion();
        try {
            runtime.async(() -> {
                String result = null;
                try {
                    result = lookup.latest(installed);
                } catch (Exception ignored) {
                }
                String fetched = result;
                // Cleared before scheduling the callback, so the next timer tick can start a fresh
                // lookup even if the main-thread task never runs.
                inFlight.set(false);
                runtime.main(() -> accept(requestGeneration, fetched));
            });
        } catch (RuntimeException ignored) {
            // If scheduling itself throws, the flag is released so future checks are not blocked
            // for good.
            inFlight.set(false);
        }
    }

    private void accept(long requestGeneration, String result) {
        // Example: a lookup starts at generation 0, stop raises it to 1, and the returned result
        // is discarded here.
        if (!active || requestGeneration != generation || !runtime.enabled() || !runtime.settings().enabled()) return;
        Optional<Version> parsed = Version.parse(result);
        if (parsed.isEmpty()) {
            if (!unavailableLogged) runtime.console("Image To Painting update check unavailable; retrying on the next scheduled refresh.");
            unavailableLogged = true;
            return;
        }
        unavailableLogged = false;
        // The cache only moves forward: with 1.4.0 cached, a fetched 1.3.9 leaves it unchanged,
        // while an equal or newer result replaces it.
        if (latest == null || parsed.get().compareTo(Version.parse(latest).orElseThrow()) >= 0) latest = result.trim();
        String installed = runtime.installedVersion();
        if (!outdated(installed, latest)) return;
        // Joining both versions means the console line appears once per pair, e.g. once for
        // installed 1.0 and latest 1.2, and again if latest becomes 1.3.
        String key = installed + "\n" + latest;
        if (!key.equals(consoleKey)) {
            runtime.console("Image To Painting update available: installed " + installed + ", latest " + latest + ". " + SPIGOT_URL);
            consoleKey = key;
        }
        notifyOnline();
    }

    public String getLatestCached() { return latest; }

    public boolean isOutdated(String current) { return outdated(current, latest); }

    /**
     * True only when both values parse and remote is strictly greater; an unparsable value on
     * either side gives false.
     */
    public static boolean outdated(String installed, String remote) {
        Optional<Version> local = Version.parse(installed);
        Optional<Version> latest = Version.parse(remote);
        return local.isPresent() && latest.isPresent() && latest.get().compareTo(local.get()) > 0;
    }

    private void notifyOnline() { runtime.players().forEach(this::notifyRecipient); }

    public void notifyPlayerIfOutdated(Player player) { if (player != null) notifyRecipient(new BukkitRecipient(player)); }

    /**
     * Under ALL, a player whose permission is explicitly set to false is skipped while one with no
     * setting is notified.
     */
    public void notifyRecipient(Recipient recipient) {
        if (!active || !runtime.enabled() || !runtime.settings().enabled() || !recipient.online()) return;
        Audience audience = runtime.settings().audience();
        if (audience == Audience.DISABLED) return;
        if (audience == Audience.ADMIN && !recipient.permission()) return;
        if (audience == Audience.ALL && recipient.permissionSet() && !recipient.permission()) return;
        String installed = runtime.installedVersion();
        if (!outdated(installed, latest)) return;
        String key = installed + "\n" + latest;
        if (key.equals(notified.get(recipient.id()))) return;
        recipient.send(notification(installed, latest));
        // The key is stored only after sending, so a recipient skipped by any earlier check can
        // still be told later.
        notified.put(recipient.id(), key);
    }

    /**
     * Builds a title line, a version line and an underlined link that opens the resource page,
     * with hover text describing it.
     */
    public static Component notification(String installed, String latest) {
        return Component.text("Image To Painting Update Available!", NamedTextColor.LIGHT_PURPLE)
                .append(Component.newline())
                .append(Component.text("Installed: v" + installed + "  Latest: v" + latest, NamedTextColor.WHITE))
                .append(Component.newline())
                .append(Component.text("[Click here to update]", NamedTextColor.AQUA).decorate(TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl(SPIGOT_URL))
                        .hoverEvent(HoverEvent.showText(Component.text("Open the official Image To Painting Spigot page"))));
    }

    /**
     * Tries the primary endpoint under a 256-byte cap; an IOException or unparsable text there
     * falls through to the JSON endpoint under an 8192-byte cap. That JSON must carry a matching
     * resource id when one is present and a parsable "name". Gson RuntimeExceptions from malformed
     * or incomplete JSON are wrapped as IOException, while the IOExceptions thrown inside pass
     * through unchanged.
     */
    public static String fetchLatest(String installedVersion) throws IOException {
        try {
            String value = request(LOOKUP_URL, installedVersion, 256).trim();
            if (Version.parse(value).isPresent()) return value;
        } catch (IOException ignored) {
            // Fall back to Spiget below.
        }
        String body = request(FALLBACK_URL, installedVersion, 8192);
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("resource") && json.get("resource").getAsInt() != RESOURCE_ID) throw new IOException("Unexpected update resource.");
            String value = json.get("name").getAsString().trim();
            if (Version.parse(value).isEmpty()) throw new IOException("Invalid update version.");
            return value;
        } catch (RuntimeException ex) { throw new IOException("Invalid update metadata.", ex); }
    }

    /**
     * Redirects are not followed, so a 3xx counts as a non-200 failure. Reading limit + 1 bytes
     * makes an oversized body detectable: with limit 256, a 257th byte triggers the rejection. The
     * connection is disconnected in every case.
     */
    private static String request(String url, String installed, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ImageToPainting/" + installed);
            if (connection.getResponseCode() != 200) throw new IOException("Update endpoint HTTP " + connection.getResponseCode());
            try (InputStream stream = connection.getInputStream()) {
                byte[] bytes = stream.readNBytes(limit + 1);
                if (bytes.length > limit) throw new IOException("Update response too large.");
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Adapts a server Player to Recipient, checking NOTIFY_PERMISSION for both permission queries.
     */
    private record BukkitRecipient(Player player) implements Recipient {
        public UUID id() { return player.getUniqueId(); }
        public boolean online() { return player.isOnline(); }
        public boolean permissionSet() { return player.isPermissionSet(NOTIFY_PERMISSION); }
        public boolean permission() { return player.hasPermission(NOTIFY_PERMISSION); }
        public void send(Component message) { player.sendMessage(message); }
    }

    private static final class BukkitRuntime implements Runtime {
        private final JavaPlugin plugin;
        private BukkitTask timer;

        private BukkitRuntime(JavaPlugin plugin) { this.plugin = plugin; }
        public String installedVersion() { return plugin.getPluginMeta().getVersion(); }
        /**
         * Re-read from config on each call, so reload picks up edits; an unrecognized audience
         * falls back to ALL. Minutes are clamped to 15..10080 and converted at 1200 ticks per
         * minute, so the default 60 gives 72000 ticks.
         */
        public Settings settings() {
            Audience audience;
            try {
                audience = Audience.valueOf(plugin.getConfig().getString("updates.audience", "all").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                audience = Audience.ALL;
            }
            long minutes = Math.max(15, Math.min(10080, plugin.getConfig().getLong("updates.refresh-minutes", 60)));
            return new Settings(plugin.getConfig().getBoolean("updates.enabled", true), audience, minutes * 1200L);
        }
        public boolean enabled() { return plugin.isEnabled(); }
        public void async(Runnable action) { plugin.getServer().getScheduler().runTaskAsynchronously(plugin, action); }
        /**
         * Once the plugin is disabled the callback is dropped instead of scheduled.
         */
        public void main(Runnable action) {
            if (!enabled()) return;
            // Keep late async completion quiet only for lifecycle cancellation;
            // unexpected scheduler failures must still be visible, not discarded.
            try { plugin.getServer().getScheduler().runTask(plugin, action); } catch (IllegalPluginAccessException ignored) {}
        }
        /**
         * Delay and period are both the interval, so the first timed run comes one interval after
         * scheduling; the handle is kept for cancelTimer.
         */
        public void repeating(Runnable action, long ticks) { timer = plugin.getServer().getScheduler().runTaskTimer(plugin, action, ticks, ticks); }
        public void cancelTimer() { if (timer != null) { timer.cancel(); timer = null; } }
        /**
         * Returns a snapshot of the players online at call time, each wrapped as a Recipient.
         */
        public List<Recipient> players() { return plugin.getServer().getOnlinePlayers().stream().map(BukkitRecipient::new).map(Recipient.class::cast).toList(); }
        public void console(String message) { plugin.getLogger().info(message); }
    }
}
