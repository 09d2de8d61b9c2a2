// Stand-in for the Paper server API: the one online player. Messages print as "[name] text".
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class Player extends Entity implements CommandSender, Audience {
    private static final double EYE_HEIGHT = 1.62D;

    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, Location location, boolean op) {
        super(location);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }

    /**
     * Fixed at true here; Paper returns false once the player has left.
     */
    public boolean isOnline() { return true; }

    public PlayerInventory getInventory() { return inventory; }

    public Location getEyeLocation() { return getLocation().add(0, EYE_HEIGHT, 0); }

    /** Sets a permission on the player, which hasPermission takes before any default. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public boolean isPermissionSet(String permission) { return permissions.containsKey(permission); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String fallback = Bukkit.getServer().getPluginManager().permissionDefault(permission);
        return switch (fallback == null ? "op" : fallback.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + message); }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Walks the look direction in small steps to the first block that is not air. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        // Tests whole blocks every 0.05 blocks of travel; Paper traces the blocks' exact shapes,
        // so hits near edges and on slabs or plants can differ.
        Location eye = getEyeLocation();
        Vector step = eye.getDirection();
        Block previous = eye.getBlock();
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05D) {
            Block block = eye.clone().add(step.getX() * travelled, step.getY() * travelled, step.getZ() * travelled).getBlock();
            if (!block.isEmpty()) return new RayTraceResult(block, faceBetween(block, previous));
            previous = block;
        }
        return null;
    }

    private static BlockFace faceBetween(Block hit, Block from) {
        for (BlockFace face : BlockFace.values()) {
            if (hit.getRelative(face).equals(from)) return face;
        }
        return null;
    }
}
