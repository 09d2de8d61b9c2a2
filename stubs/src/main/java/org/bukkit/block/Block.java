// Stand-in for the Paper server API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() { return getWorld.typeAt(getX, getY, getZ); }

    public void setType(Material type) { getWorld.setTypeAt(getX, getY, getZ, type); }

    public boolean isEmpty() { return getType().isAir(); }

    /**
     * Only air is passable here; Paper also counts blocks without collision, such as flowers.
     */
    public boolean isPassable() { return getType().isAir(); }

    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return new Block(getWorld, getX + face.getModX() * distance, getY + face.getModY() * distance,
                getZ + face.getModZ() * distance);
    }

    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
}
