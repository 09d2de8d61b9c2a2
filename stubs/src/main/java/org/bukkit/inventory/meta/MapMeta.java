// Stand-in for the Paper server API: the map view that a filled map item shows.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public final class MapMeta extends ItemMeta {
    private MapView mapView;

    public MapView getMapView() { return mapView; }

    public void setMapView(MapView mapView) { this.mapView = mapView; }
}
