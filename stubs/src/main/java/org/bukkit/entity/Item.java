// Stand-in for the Paper server API: a dropped item stack lying in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class Item extends Entity {
    private final ItemStack stack;
    private Vector velocity = new Vector(0, 0.2, 0);
    private int pickupDelay = 10;
    private UUID owner;
    private boolean canMobPickup = true;

    public Item(Location location, ItemStack stack) {
        super(location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }

    /**
     * Only stored: the item never moves here, while Paper moves it by this velocity.
     */
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    public void setPickupDelay(int ticks) { pickupDelay = ticks; }

    public UUID getOwner() { return owner; }

    public void setOwner(UUID owner) { this.owner = owner; }

    public void setCanMobPickup(boolean canMobPickup) { this.canMobPickup = canMobPickup; }
}
