/*
 * Boots the plug-in inside a Server rooted at a temporary folder and gives tests ways to drive and
 * inspect it. The static start writes config.yml before booting; restart stops and boots again
 * over the same folder, so only state saved to disk carries across. Commands go in as typed lines
 * and come back as the newly printed output. Renders are checked by reading the registry from disk
 * and comparing each map's pixels with its cached tile PNG, while gradient PNGs and a loopback
 * HTTP server supply images.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.map.MapPalette;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in server with the plug-in loaded from the test classpath, as a server loads its jar. */
final class TestServer implements AutoCloseable {
    final File root;
    final File data;
    Server server;
    JavaPlugin plugin;

    TestServer(File root) {
        this.root = root;
        // Config, images and the render cache all live under plugins/ImageToPainting in the root.
        this.data = new File(root, "plugins/ImageToPainting");
    }

    /** Writes config.yml from the bundled one with updates off and the given key, value pairs set. */
    static TestServer start(File root, Object... settings) throws Exception {
        TestServer test = new TestServer(root);
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Set before the caller's pairs, so a pair may still switch updates back on.
        config.set("updates.enabled", false);
        // settings alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(new File(test.data, "config.yml"));
        test.start();
        return test;
    }

    void start() throws Exception {
        server = new Server(root);
        // The plug-in classes come from the test class loader rather than a jar.
        plugin = server.load(getClass().getClassLoader());
        server.join();
        server.awaitIdle();
    }

    void restart() throws Exception {
        close();
        start();
    }

    Player player() { return server.getPlayer(); }

    /** Runs a typed line and returns what the server printed meanwhile. */
    String run(String line) throws Exception {
        // Counts the lines printed so far, so only lines added by this command are returned.
        int from = server.getOutput().size();
        server.run(line);
        List<String> printed = server.getOutput();
        // Strips each § and the character after it, the colour and format codes, leaving plain
        // text to compare.
        return String.join("\n", printed.subList(from, printed.size())).replaceAll("§.", "");
    }

    /**
     * Each call builds a fresh registry from the files, so it reflects what the plug-in has saved,
     * not its in-memory state.
     */
    RenderRegistry registry() { return new RenderRegistry(data, Logger.getAnonymousLogger()); }

    RenderRegistry.Entry entry(String name) { return registry().resolve(name); }

    File image(String name, int width, int height) throws IOException {
        File file = new File(data, "images/" + name);
        // The images folder must already exist, because Files.write does not create parent
        // folders.
        Files.write(file.toPath(), png(width, height));
        return file;
    }

    static BufferedImage gradient(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            // Red rises across, green rises down and blue stays 90; x * 255 / width stays below
            // 255, for example 253 at x 199 of 200.
            for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 90);
        }
        return image;
    }

    /** Each map of the render draws its cached tile, pixel for pixel in palette colours. */
    void assertMapsShowTiles(RenderRegistry.Entry entry) throws IOException {
        for (int i = 0; i < entry.tileCount(); i++) {
            // Tiles are read from cache/renders/<id>/<index>.png in the same order as
            // entry.mapIds.
            BufferedImage tile = ImageIO.read(new File(data, "cache/renders/" + entry.id + "/" + i + ".png"));
            byte[] expected = new byte[128 * 128];
            for (int p = 0; p < expected.length; p++) {
                // p walks the 128x128 tile row by row: p 130 is x 2, y 1.
                int argb = tile.getRGB(p % 128, p / 128);
                // Alpha under 128 becomes palette index 0, the transparent entry; any other pixel
                // goes to its nearest palette colour.
                expected[p] = (argb >>> 24) < 128 ? 0 : MapPalette.matchColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255);
            }
            // The map's render for the player must equal this byte for byte.
            assertArrayEquals(expected, server.getMap(entry.mapIds.get(i)).render(player()), "tile " + i);
        }
    }

    /** An HTTP server on 127.0.0.1 that answers every path with the given reply. */
    static HttpServer http(int status, String type, byte[] body) throws IOException {
        // Port 0 lets the OS pick a free port, which url reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // An empty body is sent with length -1, meaning no body, since 0 would mean chunked
            // output of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    static String url(HttpServer http, String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(gradient(width, height), "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() throws Exception { server.stop(); }
}
