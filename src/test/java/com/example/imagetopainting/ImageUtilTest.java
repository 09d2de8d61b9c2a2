/*
 * Exercises ImageUtil.load against loopback HTTP servers from TestServer and a per-test temporary
 * data folder, and checks that every DitherRenderer.Dither mode yields only map palette colours or
 * full transparency. The limits helper varies just the private-URL switch, the byte cap and a
 * square side cap. refusal runs load expecting an IOException and hands back its message for exact
 * comparison.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilTest {
    @TempDir
    File data;

    /**
     * Only privateUrls, maxBytes and maxSide vary; maxSide fills both side limits, so a 200x100
     * image trips on its width, and image/png is the sole accepted content type.
     */
    private static ImageUtil.Limits limits(boolean privateUrls, long maxBytes, int maxSide) {
        return new ImageUtil.Limits(2_000, 2_000, 1, maxBytes, 16_777_216L, maxSide, maxSide, privateUrls, List.of("image/png"));
    }

    private String refusal(String source, ImageUtil.Limits limits) {
        return assertThrows(IOException.class, () -> ImageUtil.load(source, data, limits)).getMessage();
    }

    @Test
    void urlsAreRefusedOnPrivateNetworksForOtherContentTypesAndPastTheSizeLimits() throws Exception {
        byte[] png = TestServer.png(200, 100);
        HttpServer image = TestServer.http(200, "image/png", png);
        HttpServer text = TestServer.http(200, "text/html; charset=utf-8", png);
        try {
            String url = TestServer.url(image, "/a.png");
            assertEquals("URLs on private networks are not allowed.", refusal(url, limits(false, 1 << 20, 8192)));
            // The server sends "text/html; charset=utf-8" but the message names only text/html, so
            // parameters are dropped before the type is checked.
            assertEquals("Content type text/html is not allowed.", refusal(TestServer.url(text, "/a.png"), limits(true, 1 << 20, 8192)));
            // A cap one byte below the PNG size refuses the download.
            assertEquals("The download is larger than " + (png.length - 1) + " bytes.", refusal(url, limits(true, png.length - 1, 8192)));
            assertEquals("The image is 200x100 pixels; the limit is 128x128.", refusal(url, limits(true, 1 << 20, 128)));
            // Here the cap is exactly png.length and the load succeeds, so the byte limit is
            // inclusive; the content hash comes back as 64 characters.
            ImageUtil.LoadedImage loaded = ImageUtil.load(url, data, limits(true, png.length, 8192));
            assertEquals(200, loaded.image().getWidth());
            assertEquals(64, loaded.contentHash().length());
        } finally {
            image.stop(0);
            text.stop(0);
        }
    }

    @Test
    void redirectsAreFollowedUpToTheLimit() throws Exception {
        HttpServer http = TestServer.http(200, "image/png", TestServer.png(16, 16));
        // The "/hop" context also serves /hopx, because contexts match by path prefix.
        http.createContext("/hop", exchange -> {
            // Everything after "/hop" counts the redirects left: "/hop" sends straight to /a.png
            // (one redirect), while "/hopx" goes to "/hop" first (two redirects), which exceeds
            // the limit of 1.
            String hops = exchange.getRequestURI().getPath().substring(4);
            exchange.getResponseHeaders().add("Location", hops.isEmpty() ? "/a.png" : "/hop" + hops.substring(1));
            // Status 302 with length -1 sends headers only, no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            assertEquals(16, ImageUtil.load(TestServer.url(http, "/hop"), data, limits(true, 1 << 20, 8192)).image().getWidth());
            assertEquals("Too many redirects (limit 1).", refusal(TestServer.url(http, "/hopx"), limits(true, 1 << 20, 8192)));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void filesComeFromImagesOnly() {
        assertEquals("Image file not found: images/none.png", refusal("images/none.png", ImageUtil.Limits.defaults()));
        // "../config.yml" is refused for leaving the images folder, while a missing file inside it
        // gets a not-found message echoing the given path.
        assertEquals("Image files must lie in the images folder.", refusal("../config.yml", ImageUtil.Limits.defaults()));
    }

    @Test
    void ditheringGivesOnlyPaletteColoursAndTransparency() {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) {
            // Columns below 4 get alpha 0x70, under half opacity; red climbs 8 per column to at
            // most 248, green 8 per row, and blue stays 77, so each mode sees a spread of colours.
            for (int x = 0; x < 32; x++) image.setRGB(x, y, (x < 4 ? 0x70 : 0xFF) << 24 | x * 8 << 16 | y * 8 << 8 | 77);
        }
        for (DitherRenderer.Dither dither : DitherRenderer.Dither.values()) {
            BufferedImage tile = DitherRenderer.toMapTile(image, dither);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    int argb = tile.getRGB(x, y);
                    if (x < 4) {
                        // Those partly transparent pixels must come out as 0, fully transparent.
                        assertEquals(0, argb);
                        continue;
                    }
                    Color palette = MapPalette.getColor(MapPalette.matchColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255));
                    // Matching an output pixel's own RGB back to the palette must return that same
                    // colour, made opaque, which holds only if the pixel already is a palette
                    // colour.
                    assertTrue(argb == (palette.getRGB() | 0xFF000000), dither + " at " + x + "," + y);
                }
            }
        }
    }
}
