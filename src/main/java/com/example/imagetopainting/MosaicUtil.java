/*
 * Parses and checks the numbers and words of mosaic commands, and cuts a scaled image into 128x128
 * map tiles. parsePositiveInt and validateMosaicSize guard the requested tile counts.
 * chooseFitGrid narrows one side of a FIT request to the image's shape. extractTiles slices an
 * image that must already be 128 pixels per tile on each axis. parseGiveRegion turns give
 * arguments into a 1-based Region. Bad input raises IllegalArgumentException, and its message is
 * the text reported back.
 */
package com.example.imagetopainting;

import com.example.imagetopainting.model.Region;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Mosaic sizes, grids, tiles and the regions that /itp give hands out. */
public final class MosaicUtil {
    private MosaicUtil() {}

    public enum RenderMode {
        FIT,
        FILL;

        public String storageName() { return name().toLowerCase(Locale.ROOT); }

        /**
         * "fit" and "fill" match in any case with spaces trimmed; null or blank gives the
         * fallback.
         */
        public static RenderMode parse(String raw, RenderMode fallback) {
            if (raw == null || raw.isBlank()) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "fit" -> FIT;
                case "fill" -> FILL;
                default -> throw new IllegalArgumentException("Mode must be fit or fill.");
            };
        }
    }

    public record FitGrid(int width, int height) {}

    public static int parsePositiveInt(String raw, String label) {
        try {
            // raw must not be null. " 3 " is accepted, while "0", "-1" and "2.5" all get the same
            // refusal.
            int value = Integer.parseInt(raw.trim());
            if (value >= 1) return value;
        } catch (NumberFormatException ignored) {
            // Refused below with the same message as a value under 1.
        }
        throw new IllegalArgumentException(label + " must be a positive whole number.");
    }

    public static void validateMosaicSize(int width, int height, int maxWidth, int maxHeight, int maxTotal) {
        if (width > maxWidth) throw new IllegalArgumentException("Width " + width + " is over the limit of " + maxWidth + ".");
        if (height > maxHeight) throw new IllegalArgumentException("Height " + height + " is over the limit of " + maxHeight + ".");
        // The product is a long, so two large sides cannot overflow past the check.
        if ((long) width * height > maxTotal) {
            throw new IllegalArgumentException(width + "x" + height + " is " + ((long) width * height)
                    + " tiles, over the limit of " + maxTotal + ".");
        }
    }

    /**
     * The largest grid within the request that keeps the image's aspect ratio: the side that
     * limits keeps the requested count and the other is rounded, so a 4:3 image at 4x4 gives 4x3.
     */
    public static FitGrid chooseFitGrid(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
        // Aspect ratios are compared by cross-multiplying in long, with no division. Example, a
        // 256x128 image at 2x2: 2*128 = 256 is at most 2*256 = 512, so the width limits and the
        // height is round(2*128/256) = 1, giving 2x1.
        if ((long) requestedWidth * sourceHeight <= (long) requestedHeight * sourceWidth) {
            long height = Math.round((double) requestedWidth * sourceHeight / sourceWidth);
            // The rounded side is held between 1 and the requested count.
            return new FitGrid(requestedWidth, (int) Math.max(1, Math.min(requestedHeight, height)));
        }
        long width = Math.round((double) requestedHeight * sourceWidth / sourceHeight);
        return new FitGrid((int) Math.max(1, Math.min(requestedWidth, width)), requestedHeight);
    }

    /** Cuts width x height tiles of 128x128, row by row. */
    public static List<BufferedImage> extractTiles(BufferedImage image, int width, int height) {
        List<BufferedImage> tiles = new ArrayList<>(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                // The image must be at least width*128 by height*128 pixels, or getRGB throws.
                // Each tile gets its own copy of the pixels.
                int[] pixels = image.getRGB(x * 128, y * 128, 128, 128, null, 0, 128);
                tile.setRGB(0, 0, 128, 128, pixels, 0, 128);
                tiles.add(tile);
            }
        }
        return tiles;
    }

    /**
     * Matches the order of extractTiles. Example: x=1, y=1 in a grid 2 wide is index 3.
     */
    public static int rowMajorIndex(int x, int y, int width) { return y * width + x; }

    public static List<String> giveSelectors() { return List.of("full", "row", "column"); }

    /** No selector or "full" is the whole render, "row N" one row, "column N" or "col N" one column. */
    public static Region parseGiveRegion(String[] args, int start, int width, int height, String displayName) {
        // Missing arguments mean the whole render.
        if (args.length <= start || args[start].equalsIgnoreCase("full")) return new Region(1, 1, width, height);
        String selector = args[start].toLowerCase(Locale.ROOT);
        boolean row = selector.equals("row");
        if (!row && !selector.equals("column") && !selector.equals("col")) {
            throw new IllegalArgumentException(ImageToPainting.GIVE_USAGE);
        }
        int number;
        try {
            // A missing number (ArrayIndexOutOfBoundsException) and a non-number both give the
            // usage text.
            number = Integer.parseInt(args[start + 1].trim());
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
            throw new IllegalArgumentException(ImageToPainting.GIVE_USAGE);
        }
        int limit = row ? height : width;
        if (number < 1 || number > limit) {
            throw new IllegalArgumentException("Render " + displayName + " is " + width + "x" + height + "; "
                    + (row ? "row" : "column") + " must be 1-" + limit + ".");
        }
        // Row N spans every column at y=N; column N spans every row at x=N.
        return row ? new Region(1, number, width, number) : new Region(number, 1, number, height);
    }
}
