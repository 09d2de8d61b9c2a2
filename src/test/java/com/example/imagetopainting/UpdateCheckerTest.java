/*
 * Drives UpdateChecker through a FakeRuntime that queues async work until drain runs it, runs
 * main-thread work at once and ignores timers, so lookups run only when the test drains.
 * Recipients are records whose permission may be unset, explicitly refused or granted, and they
 * collect the components sent to them. The version lookup is a lambda, so each test chooses the
 * answers.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {
    /** Async work waits in a queue until the test runs it; main-thread work runs at once. */
    private static final class FakeRuntime implements UpdateChecker.Runtime {
        /**
         * Mutable, and settings() builds a new value from it on each call, so a test can change
         * the audience rule between notifications.
         */
        UpdateChecker.Audience audience = UpdateChecker.Audience.ALL;
        final Deque<Runnable> async = new ArrayDeque<>();
        final List<String> console = new ArrayList<>();
        final List<UpdateChecker.Recipient> players = new ArrayList<>();

        public String installedVersion() { return "1.4.0"; }
        public UpdateChecker.Settings settings() { return new UpdateChecker.Settings(true, audience, 72_000L); }
        public boolean enabled() { return true; }
        public void async(Runnable action) { async.add(action); }
        public void main(Runnable action) { action.run(); }
        /**
         * Timers do nothing, so no repeating check ever runs.
         */
        public void repeating(Runnable action, long ticks) {}
        public void cancelTimer() {}
        public List<UpdateChecker.Recipient> players() { return players; }
        public void console(String message) { console.add(message); }

        /**
         * Tasks queued while draining also run, because the loop continues until the queue is
         * empty.
         */
        void drain() { while (!async.isEmpty()) async.poll().run(); }
    }

    /**
     * permissionSet false models a permission nobody assigned, which the audience rules treat
     * apart from an explicit false.
     */
    private record Player(UUID id, boolean permissionSet, boolean permission, List<Component> got) implements UpdateChecker.Recipient {
        Player(boolean permissionSet, boolean permission) { this(UUID.randomUUID(), permissionSet, permission, new ArrayList<>()); }
        public boolean online() { return true; }
        public void send(Component message) { got.add(message); }
    }

    @Test
    void aNewerVersionReachesTheConsoleOnceAndEachPlayerUnderTheAudienceRule() {
        FakeRuntime runtime = new FakeRuntime();
        // The lookup ignores the installed version and always answers 1.5.0.
        UpdateChecker checker = new UpdateChecker(runtime, installed -> "1.5.0");
        Player unset = new Player(false, false), refused = new Player(true, false), granted = new Player(true, true);
        runtime.players.addAll(List.of(unset, refused, granted));
        checker.start();
        runtime.drain();
        checker.checkNow();
        runtime.drain();
        // The console holds a single line even after start and checkNow, so the same newer version
        // is announced there only once.
        assertEquals(List.of("Image To Painting update available: installed 1.4.0, latest 1.5.0. " + UpdateChecker.SPIGOT_URL), runtime.console);
        // Under ALL an unset permission still receives the notice, while an explicit refusal does
        // not.
        assertEquals(1, unset.got().size());
        assertEquals(0, refused.got().size());
        assertTrue(PlainTextComponentSerializer.plainText().serialize(granted.got().get(0)).contains("Installed: v1.4.0  Latest: v1.5.0"));

        // Under ADMIN only an explicitly granted player is told, and DISABLED reaches nobody, even
        // a granted player.
        runtime.audience = UpdateChecker.Audience.ADMIN;
        Player adminUnset = new Player(false, false), admin = new Player(true, true);
        checker.notifyRecipient(adminUnset);
        checker.notifyRecipient(admin);
        runtime.audience = UpdateChecker.Audience.DISABLED;
        Player anyone = new Player(true, true);
        checker.notifyRecipient(anyone);
        assertEquals(List.of(0, 1, 0), List.of(adminUnset.got().size(), admin.got().size(), anyone.got().size()));
    }

    @Test
    void latestNeverMovesBackwardsAndAResultAfterStopIsDropped() {
        FakeRuntime runtime = new FakeRuntime();
        // Successive lookups take 1.6.0, 1.5.0 and 2.0.0 in turn; poll returns null once the deque
        // is empty.
        Deque<String> answers = new ArrayDeque<>(List.of("1.6.0", "1.5.0", "2.0.0"));
        UpdateChecker checker = new UpdateChecker(runtime, installed -> answers.poll());
        checker.start();
        runtime.drain();
        checker.checkNow();
        runtime.drain();
        assertEquals("1.6.0", checker.getLatestCached());
        checker.checkNow();
        // stop comes before the queued lookup is drained, so that lookup's answer arrives after
        // the checker has stopped.
        checker.stop();
        runtime.drain();
        // The cache stays at 1.6.0 and the console at one line, so no later answer, lower or
        // post-stop, has replaced or re-announced it.
        assertEquals("1.6.0", checker.getLatestCached());
        assertEquals(1, runtime.console.size());
    }
}
