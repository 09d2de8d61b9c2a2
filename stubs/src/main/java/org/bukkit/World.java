// Stand-in for the Paper server API: one flat world of stone below y=64 with a stone wall across
// z=-4 from y=64 up, blocks that can be set, and the entities that live in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

public final class World {
    private static final int WALL_Z = -4;

    private final String name;
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public synchronized Material typeAt(int x, int y, int z) {
        Material set = changed.get(List.of(x, y, z));
        if (set != null) return set;
        return y < 64 || z == WALL_Z ? Material.STONE : Material.AIR;
    }

    public synchronized void setTypeAt(int x, int y, int z, Material type) { changed.put(List.of(x, y, z), type); }

    /** Only item frames are spawned by the plug-in; the consumer runs before the entity is added. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != ItemFrame.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T entity = type.cast(new ItemFrame(location.clone()));
        return add(entity, function);
    }

    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        return add(new Item(location.clone(), item), function);
    }

    private <T extends Entity> T add(T entity, Consumer<? super T> function) {
        if (function != null) function.accept(entity);
        entities.add(entity);
        return entity;
    }

    public void remove(Entity entity) { entities.remove(entity); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                    && Math.abs(at.getZ() - center.getZ()) <= z) found.add(entity);
        }
        return found;
    }
}
