// Stand-in for the Paper server API: the 128x128 palette pixels that one renderer draws.
package org.bukkit.map;

import java.awt.Image;
import java.awt.image.BufferedImage;

public final class MapCanvas {
    private final byte[] pixels = new byte[128 * 128];

    public byte getPixel(int x, int y) { return pixels[y * 128 + x]; }

    private void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    /** Matches each pixel to the palette; pixels less than half opaque draw as transparent. */
    public void drawImage(int x, int y, Image image) {
        BufferedImage source = (BufferedImage) image;
        for (int py = 0; py < source.getHeight(); py++) {
            for (int px = 0; px < source.getWidth(); px++) {
                int argb = source.getRGB(px, py);
                setPixel(x + px, y + py, (argb >>> 24) < 128 ? MapPalette.TRANSPARENT
                        : MapPalette.matchColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF));
            }
        }
    }
}
