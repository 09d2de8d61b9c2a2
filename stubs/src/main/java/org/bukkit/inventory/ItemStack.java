// Stand-in for the Paper server API: a stack of one material, with item meta once set.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public final class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return 64; }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() {
        if (meta != null) return meta;
        return type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) { this.meta = meta; }

    /** Stacks merge only when they are of one material and neither carries item meta. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta == null && other.meta == null;
    }

    public ItemStack withAmount(int newAmount) {
        ItemStack copy = new ItemStack(type, newAmount);
        copy.meta = meta;
        return copy;
    }
}
