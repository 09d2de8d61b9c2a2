// Stand-in for the Paper server API: an entity at a location of a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final Location location;
    private boolean dead;
    private boolean persistent;

    protected Entity(Location location) { this.location = location; }

    public UUID getUniqueId() { return uniqueId; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean isDead() { return dead; }

    public void remove() {
        dead = true;
        getWorld().remove(this);
    }

    /**
     * Only stored here; Paper skips saving a non-persistent entity with its chunk.
     */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
