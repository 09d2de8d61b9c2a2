// Stand-in for the Paper server API: a player's 36 inventory slots.
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /**
     * Only the 36 storage slots; Paper's getContents also holds the armour and off-hand slots, 41
     * in all.
     */
    public synchronized ItemStack[] getContents() { return slots.clone(); }

    public synchronized void setItem(int index, ItemStack item) { slots[index] = item; }

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    ItemStack held = slots[slot];
                    int room = items[i].getMaxStackSize() - (held == null ? 0 : held.getAmount());
                    boolean fits = pass == 0 ? held != null && held.isSimilar(items[i]) : held == null;
                    if (!fits || room <= 0) continue;
                    int put = Math.min(left, room);
                    if (held == null) slots[slot] = items[i].withAmount(put);
                    else held.setAmount(held.getAmount() + put);
                    left -= put;
                }
            }
            if (left > 0) overflow.put(i, items[i].withAmount(left));
        }
        return overflow;
    }
}
