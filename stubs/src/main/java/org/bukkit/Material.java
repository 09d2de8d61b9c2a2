// Stand-in for the Paper server API: the materials the world, the payments and the maps use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIAMOND_BLOCK, FILLED_MAP;

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return this != AIR; }

    /** Matches a name case-insensitively, with or without the "minecraft:" namespace. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }
}
