// Stand-in for the Paper server API: draws onto a map's canvas when the map is rendered.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /** One player is online, so contextual and shared renderers draw alike here. */
    protected MapRenderer(boolean contextual) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
