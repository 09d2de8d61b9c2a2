/*
 * Takes a count of one material from a player's inventory and returns a receipt whose refund gives
 * the same count back. It first totals the qualifying stacks and refuses without touching anything
 * when they fall short; only then does it take from the slots in order.
 */
package com.example.imagetopainting;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Payment in items: only plain stacks, with no item meta, count and are taken. */
public final class ItemPayments {
    private ItemPayments() {}

    public static PaymentReceipt charge(Player player, Material material, int amount) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        int available = 0;
        // A renamed or otherwise metadata-bearing stack is neither counted nor taken.
        for (ItemStack item : contents) if (isPlain(item, material)) available += item.getAmount();
        if (available < amount) return EconomyHook.Charge.refused();
        int left = amount;
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack item = contents[slot];
            if (!isPlain(item, material)) continue;
            int taken = Math.min(left, item.getAmount());
            left -= taken;
            // Example, 5 needed from stacks of 3 and 64: the first slot is emptied and the second
            // is left with 62.
            if (taken == item.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - taken);
                inventory.setItem(slot, item);
            }
        }
        // The refund builds fresh stacks of the material rather than restoring the original slots.
        return new EconomyHook.Charge(true, true, amount, () -> {
            // What no longer fits the inventory is dropped at the player's feet.
            for (ItemStack rest : inventory.addItem(new ItemStack(material, amount)).values()) {
                player.getWorld().dropItem(player.getLocation(), rest, dropped -> { });
            }
        });
    }

    private static boolean isPlain(ItemStack item, Material material) {
        return item != null && item.getType() == material && !item.hasItemMeta();
    }
}
