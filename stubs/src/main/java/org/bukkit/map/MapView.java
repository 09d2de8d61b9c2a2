// Stand-in for the Paper server API: a map with its renderers, each drawing on its own canvas.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public final class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<MapRenderer, MapCanvas> canvases = new IdentityHashMap<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }

    public synchronized List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public synchronized void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    public synchronized boolean removeRenderer(MapRenderer renderer) {
        canvases.remove(renderer);
        return renderers.remove(renderer);
    }

    /** What the server sends the player: every renderer's canvas laid over the ones before it. */
    public synchronized byte[] render(Player player) {
        byte[] map = new byte[128 * 128];
        for (MapRenderer renderer : renderers) {
            MapCanvas canvas = canvases.computeIfAbsent(renderer, r -> new MapCanvas());
            renderer.render(this, canvas, player);
            for (int i = 0; i < map.length; i++) {
                byte pixel = canvas.getPixel(i % 128, i / 128);
                if (pixel != MapPalette.TRANSPARENT) map[i] = pixel;
            }
        }
        return map;
    }
}
