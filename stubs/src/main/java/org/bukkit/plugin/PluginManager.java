// Stand-in for the Paper server API: loads plug-ins from their plugin.yml, enables and disables
// them, and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<JavaPlugin, Map<String, PluginCommand>> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Reads plugin.yml through the loader, creates the main class, and enables it. */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        // Loads and enables in one call, with no onLoad step and no check for a duplicate name;
        // Paper loads every plug-in before enabling any and skips a second plug-in of the same
        // name.
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        // Only the labels are read, so aliases and the plugin-name prefix that Paper also accepts
        // find no command here.
        for (Object command : section(yml, "commands").keySet()) {
            String label = String.valueOf(command).toLowerCase(Locale.ROOT);
            declared.put(label, new PluginCommand(label));
        }
        for (Map.Entry<?, ?> permission : section(yml, "permissions").entrySet()) {
            Object fallback = permission.getValue() instanceof Map<?, ?> p ? p.get("default") : null;
            if (fallback != null) permissionDefaults.put(String.valueOf(permission.getKey()), String.valueOf(fallback));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, new PluginMeta(name, String.valueOf(yml.get("version"))),
                new File(pluginsFolder, name), server.logger(name), declared);
        plugins.add(plugin);
        commands.put(plugin, declared);
        server.getLogger().info("Enabling " + name + " v" + yml.get("version"));
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, ex);
            disable(plugin);
        }
        return plugin;
    }

    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins); }

    /**
     * Unlike Paper, this leaves the plug-in's services registered.
     */
    public void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getPluginMeta().getName(), ex);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** The command of an enabled plug-in with this label, or null. */
    public PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = commands.get(plugin).get(label.toLowerCase(Locale.ROOT));
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    /** The plugin.yml default of a permission (true, false, op, not op), or null when undeclared. */
    public String permissionDefault(String permission) { return permissionDefaults.get(permission); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // getMethods finds only public handlers; Paper also takes private ones declared on the
        // listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getPluginMeta().getName(), ex.getCause());
            }
        }
    }

    private static Map<?, ?> section(Map<String, Object> yml, String key) {
        return yml.get(key) instanceof Map<?, ?> map ? map : Map.of();
    }
}
