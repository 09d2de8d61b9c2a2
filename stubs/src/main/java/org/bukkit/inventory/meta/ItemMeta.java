// Stand-in for the Paper server API: the extra data of an item stack.
package org.bukkit.inventory.meta;

public class ItemMeta {}
