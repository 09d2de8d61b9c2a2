package com.example.imagetopainting;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.bukkit.map.MapPalette;

/** Turns an image into map colours: every opaque pixel becomes a colour of the map palette. */
public final class DitherRenderer {
    /** How far the 8x8 ordered threshold moves a channel, from -SPREAD/2 to +SPREAD/2. */
    private static final double BAYER_SPREAD = 32.0D;
    private static final int[][] BAYER = bayer8();

    private DitherRenderer() {}

    public enum Dither { NONE, FS, BAYER8 }

    /**
     * Pixels under half opacity become fully transparent. FS spreads each pixel's error to its
     * unvisited neighbours by 7/16, 3/16, 5/16 and 1/16.
     */
    public static BufferedImage toMapTile(BufferedImage image, Dither dither) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        double[][] error = new double[3][width * (height + 1) + 1];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getRGB(x, y);
                if ((pixel >>> 24) < 128) continue;
                int index = y * width + x;
                double offset = dither == Dither.BAYER8 ? ((BAYER[y % 8][x % 8] + 0.5D) / 64.0D - 0.5D) * BAYER_SPREAD : 0.0D;
                int[] wanted = new int[3];
                for (int c = 0; c < 3; c++) {
                    double value = ((pixel >> (16 - 8 * c)) & 0xFF) + error[c][index] + offset;
                    wanted[c] = ImageUtil.clamp(value);
                }
                Color match = MapPalette.getColor(MapPalette.matchColor(wanted[0], wanted[1], wanted[2]));
                out.setRGB(x, y, 0xFF000000 | (match.getRGB() & 0xFFFFFF));
                if (dither != Dither.FS) continue;
                int[] got = {match.getRed(), match.getGreen(), match.getBlue()};
                for (int c = 0; c < 3; c++) {
                    double diff = wanted[c] - got[c];
                    if (x + 1 < width) error[c][index + 1] += diff * 7 / 16;
                    if (x > 0) error[c][index + width - 1] += diff * 3 / 16;
                    error[c][index + width] += diff * 5 / 16;
                    if (x + 1 < width) error[c][index + width + 1] += diff / 16;
                }
            }
        }
        return out;
    }

    /** Each doubling puts the four quarters in the order 0, 2, 3, 1 of the smaller matrix. */
    private static int[][] bayer8() {
        int[][] matrix = {{0}};
        for (int size = 1; size < 8; size *= 2) {
            int[][] next = new int[size * 2][size * 2];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int base = 4 * matrix[y][x];
                    next[y][x] = base;
                    next[y][x + size] = base + 2;
                    next[y + size][x] = base + 3;
                    next[y + size][x + size] = base + 1;
                }
            }
            matrix = next;
        }
        return matrix;
    }
}
