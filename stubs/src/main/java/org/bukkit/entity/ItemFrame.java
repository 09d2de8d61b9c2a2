// Stand-in for the Paper server API: an item frame that shows one item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public final class ItemFrame extends Entity {
    private BlockFace facing = BlockFace.SOUTH;
    private boolean fixed;
    private ItemStack item;
    private Rotation rotation = Rotation.NONE;

    public ItemFrame(Location location) { super(location); }

    public BlockFace getFacing() { return facing; }

    /**
     * Ignores force and always returns true; Paper returns false when the frame cannot hang facing
     * that way.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public boolean isFixed() { return fixed; }

    public void setFixed(boolean fixed) { this.fixed = fixed; }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    public void setRotation(Rotation rotation) { this.rotation = rotation; }
}
