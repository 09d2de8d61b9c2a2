// Stand-in for the Paper server API: Minecraft's map colours, each base colour in four shades.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    public static final byte TRANSPARENT = 0;

    /** The game's base map colours as RGB; index 0 is transparent. */
    private static final int[] BASE = {
        0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
        0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
        0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
        0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
        0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
        0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
        0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
        0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796
    };
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] COLORS = new Color[BASE.length * SHADES.length];

    static {
        for (int i = 0; i < COLORS.length; i++) {
            int rgb = BASE[i / 4], shade = SHADES[i % 4];
            COLORS[i] = new Color(((rgb >> 16) & 0xFF) * shade / 255, ((rgb >> 8) & 0xFF) * shade / 255,
                    (rgb & 0xFF) * shade / 255, i < 4 ? 0 : 255);
        }
    }

    private MapPalette() {}

    public static Color getColor(byte index) { return COLORS[index & 0xFF]; }

    /** The opaque palette colour nearest by RGB distance. */
    public static byte matchColor(int r, int g, int b) {
        int best = 4;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 4; i < COLORS.length; i++) {
            long dr = r - COLORS[i].getRed(), dg = g - COLORS[i].getGreen(), db = b - COLORS[i].getBlue();
            // Plain squared RGB distance; Bukkit weights each channel by the mean red value, so a
            // colour may match a different shade here.
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return (byte) best;
    }
}
