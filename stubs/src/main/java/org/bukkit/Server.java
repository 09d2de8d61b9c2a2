// Stand-in for the Paper server: one world, one online operator "Steve", maps, a scheduler, an
// in-memory Vault economy, and a console that reads typed commands. It loads plug-in jars from
// ./plugins, or a plug-in from a class loader when the tests run it in-process.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File root;
    private final World world = new World("world");
    private final Player player;
    private final CommandSender console = new Console();
    private final Logger logger = logger("Server");
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<Integer, MapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final List<String> output = new CopyOnWriteArrayList<>();

    /** The server's folder holds plugins/, where each plug-in gets its data folder. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        // Yaw 180 looks north, at the wall across z=-4.
        player = new Player("Steve", new Location(world, 0.5D, 64.0D, 0.5D, 180.0F, 0.0F), true);
        servicesManager.register(Economy.class, new MemoryEconomy());
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.loadPlugins();
        server.join();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public List<World> getWorlds() { return List.of(world); }

    public List<Player> getOnlinePlayers() { return List.of(player); }

    public Player getPlayer() { return player; }

    public Logger getLogger() { return logger; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public MapView getMap(int id) { return maps.get(id); }

    public MapView createMap(World in) {
        MapView view = new MapView(nextMapId.getAndIncrement());
        maps.put(view.getId(), view);
        return view;
    }

    /** Every line the server printed, messages, console replies and logs, with their colour codes. */
    public List<String> getOutput() { return output; }

    /** Prints a line with its colour codes removed. */
    public void print(String line) {
        output.add(line);
        System.out.println(line.replaceAll("§.", ""));
    }

    /** A logger that prints each record with the given name in front. */
    public Logger logger(String name) {
        Logger named = Logger.getAnonymousLogger();
        named.setUseParentHandlers(false);
        named.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[" + name + "] " + level + record.getMessage() + thrown);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return named;
    }

    /** Loads and enables each jar in plugins/. */
    public void loadPlugins() throws Exception {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader finds. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        return sync(() -> pluginManager.load(loader, new File(root, "plugins")));
    }

    /** The player joins: PlayerJoinEvent reaches the plug-ins' listeners. */
    public void join() throws Exception {
        sync(() -> {
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return null;
        });
    }

    /**
     * Runs one typed line on the server thread, a player's command when it starts with "/" and the
     * console's otherwise, then waits until the tasks that it started are done.
     */
    public void run(String line) throws Exception {
        CommandSender sender = line.startsWith("/") ? player : console;
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        sync(() -> {
            PluginCommand command = pluginManager.command(words[0]);
            if (command != null) execute(command, sender, words[0], args);
            else if (words[0].equalsIgnoreCase("give")) give(sender, args);
            else sender.sendMessage("Unknown command: " + words[0]);
            return null;
        });
        awaitIdle();
    }

    /** Like Paper, a command that throws is reported to its sender and logged; the server goes on. */
    private void execute(PluginCommand command, CommandSender sender, String label, String[] args) {
        try {
            command.execute(sender, label, args);
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", ex);
        }
    }

    /** Waits until no async task runs and no main-thread task that runs once is waiting. */
    public void awaitIdle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!scheduler.isIdle()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("Tasks still running after 60 s");
            Thread.sleep(10L);
        }
    }

    /** Disables every plug-in, then stops the scheduler. */
    public void stop() throws Exception {
        sync(() -> {
            for (JavaPlugin plugin : pluginManager.getPlugins()) pluginManager.disable(plugin);
            return null;
        });
        scheduler.shutdown();
    }

    private <T> T sync(Callable<T> action) throws Exception {
        if (scheduler.isPrimaryThread()) return action.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        try {
            return result.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception cause ? cause : ex;
        }
    }

    /** give <player> <material> [amount]: what does not fit is dropped at the player's feet. */
    private void give(CommandSender sender, String[] args) {
        Material material = args.length >= 2 ? Material.matchMaterial(args[1]) : null;
        if (args.length < 2 || !args[0].equalsIgnoreCase(player.getName()) || material == null || !material.isItem()) {
            sender.sendMessage("Usage: give " + player.getName() + " <material> [amount]");
            return;
        }
        int amount = args.length >= 3 ? Integer.parseInt(args[2]) : 1;
        for (ItemStack left : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            world.dropItem(player.getLocation(), left, null);
        }
        sender.sendMessage("Gave " + amount + " " + material.name() + " to " + player.getName());
    }

    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) { print(message); }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    }

    /** Vault's economy as the stand-in serves it: every player starts at 100.00. */
    private static final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public double getBalance(Player player) { return balances.getOrDefault(player.getUniqueId(), 100.0D); }

        @Override
        public EconomyResponse withdrawPlayer(Player player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || balance < amount) return new EconomyResponse(0, balance, false);
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, true);
        }

        @Override
        public EconomyResponse depositPlayer(Player player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), false);
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), true);
        }
    }
}
