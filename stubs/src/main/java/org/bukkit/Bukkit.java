// Stand-in for the Paper server API: static access to the one running stand-in server.
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.map.MapView;
import org.bukkit.plugin.ServicesManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Calling this again replaces the server here; Bukkit's setServer throws once a server is set.
     */
    static void setServer(Server running) { server = running; }

    public static MapView getMap(int id) { return server.getMap(id); }

    public static MapView createMap(World world) { return server.createMap(world); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static Logger getLogger() { return server.getLogger(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
}
