/*
 * Drives the plug-in end to end through TestServer. Each test starts a server in a fresh temporary
 * folder and runs commands, with a leading slash as the player Steve and without one as the
 * console. It checks the reply text, registry entries, cached tile files, and the map ids held in
 * inventories, dropped items and item frames. The extra arguments to TestServer.start are config
 * keys paired with values. The static helpers below read map ids out of items and find frames by
 * block.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each typed into the stand-in server with the plug-in loaded as a server loads it. */
class ImageToPaintingTest {
    @TempDir
    File root;

    /**
     * Only filled maps are kept, in slot order, so comparisons check order as well as content.
     */
    private static List<Integer> mapIds(ItemStack[] items) {
        List<Integer> ids = new ArrayList<>();
        for (ItemStack item : items) {
            if (item != null && item.getType() == Material.FILLED_MAP) ids.add(((MapMeta) item.getItemMeta()).getMapView().getId());
        }
        return ids;
    }

    /**
     * Scans every entity in the player's world for item frames.
     */
    private static List<ItemFrame> frames(TestServer t) {
        List<ItemFrame> frames = new ArrayList<>();
        for (Entity entity : t.player().getWorld().getEntities()) if (entity instanceof ItemFrame frame) frames.add(frame);
        return frames;
    }

    /**
     * Returns null when no frame occupies the block, so a later mapIdIn fails the test.
     */
    private static ItemFrame frameAt(TestServer t, int x, int y, int z) {
        for (ItemFrame frame : frames(t)) {
            if (frame.getLocation().getBlock().equals(t.player().getWorld().getBlockAt(x, y, z))) return frame;
        }
        return null;
    }

    private static int mapIdIn(ItemFrame frame) { return ((MapMeta) frame.getItem().getItemMeta()).getMapView().getId(); }

    @Test
    void enableRegistersTheCommandAndARestartRestoresMapsFromTheCache() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            assertTrue(new File(t.data, "config.yml").isFile());
            assertTrue(new File(t.data, "images").isDirectory());
            t.image("logo.png", 256, 128);
            assertTrue(t.run("/itp render logo logo.png 2 1 fill").contains("Created render logo"));
            Files.delete(new File(t.data, "renders.yml").toPath());
            t.restart();
            RenderRegistry.Entry entry = t.entry("logo");
            assertEquals(List.of(0, 1), entry.mapIds);
            t.assertMapsShowTiles(entry);
        }
    }

    @Test
    void helpShowsColouredLinesToThePlayerAndPlainOnesToTheConsole() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run("/itp help");
            // The player's help line carries § colour codes; the console version below is plain
            // text.
            assertTrue(t.server.getOutput().contains("[Steve] §d/itp §frender §f<§bname§f> §f<§bURL§f|§bfile§f> §f<§bwidth§f> "
                    + "§f<§bheight§f> §f<§bfit§f|§bfill§f> §7[§f<§bquality§f>§7]"));
            assertTrue(t.run("itp help").contains("/itp list | info <name> | give <name>"));
            assertEquals("[Steve] Image To Painting>>> Help page must be a positive whole number.", t.run("/itp help x"));
            assertTrue(t.run("itp render a b 1 1 fit").contains("Players only."));
        }
    }

    @Test
    void renderFromAFileAndFromAUrl() throws Exception {
        // The HTTP server listens locally, which is why the start below allows private network
        // URLs.
        HttpServer http = TestServer.http(200, "image/png", TestServer.png(128, 128));
        try (TestServer t = TestServer.start(root, "limits.allow_private_network_urls", true)) {
            t.image("logo.png", 256, 128);
            String out = t.run("/itp render logo logo.png 2 2 fit");
            // A 256x128 image at 2x2 FIT becomes 2x1, because the width limits.
            assertTrue(out.contains("FIT adjusted the requested 2x2 mosaic to 2x1"), out);
            assertTrue(out.contains("Created render logo (2x1, fit, high)."), out);
            t.assertMapsShowTiles(t.entry("logo"));
            String url = TestServer.url(http, "/web.png");
            assertTrue(t.run("/itp render web " + url + " 1 1 fill photo").contains("Created render web (1x1, fill, photo)."));
            RenderRegistry.Entry web = t.entry("web");
            assertEquals(url, web.source);
            assertEquals(ImageUtil.SourceType.URL, web.sourceType);
            // The URL render's tiles must be cached under its numeric id.
            assertTrue(new File(t.data, "cache/renders/" + web.id + "/0.png").isFile());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void listAndInfo() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 128, 128);
            t.run("/itp render logo logo.png 1 1 fill fast");
            // A list line shows the name, size, mode, preset and source.
            assertTrue(t.run("/itp list").contains("Stored renders (1):\n[Steve] Image To Painting>>>  - logo  1x1 fill  fast  images/logo.png"));
            // "LOGO" finds logo, so names are looked up without regard to case.
            String info = t.run("/itp info LOGO");
            assertTrue(info.contains("Source: images/logo.png") && info.contains("Size: 1x1 fill") && info.contains("Maps: 1"), info);
            assertTrue(t.run("/itp info nothing").contains("No render nothing."));
        }
    }

    @Test
    void giveHandsOutTheWholeRenderARowOrAColumnAndDropsWhatDoesNotFit() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 256, 256);
            t.run("/itp render logo logo.png 2 2 fill");
            List<Integer> maps = t.entry("logo").mapIds;
            assertTrue(t.run("/itp give logo").contains("Gave 4 map tiles from logo."));
            t.run("/itp give logo row 2");
            t.run("/itp give logo column 1");
            // full gives ids 0-3 in row-major order, row 2 adds ids 2 and 3, and column 1 adds ids
            // 0 and 2.
            assertEquals(List.of(maps.get(0), maps.get(1), maps.get(2), maps.get(3), maps.get(2), maps.get(3), maps.get(0), maps.get(2)),
                    mapIds(t.player().getInventory().getContents()));
            // 2304 is 36 stacks of 64, more than the free slots, so the inventory is full and both
            // tiles of column 2 must be dropped.
            t.run("give Steve diamond_block 2304");
            assertTrue(t.run("/itp give logo col 2").contains("Gave 0 map tiles and dropped 2 at your feet."));
            List<Integer> dropped = new ArrayList<>();
            for (Entity entity : t.player().getWorld().getEntities()) {
                // Only dropped items owned by the player count.
                if (entity instanceof Item item && t.player().getUniqueId().equals(item.getOwner())) dropped.addAll(mapIds(new ItemStack[] {item.getItemStack()}));
            }
            assertEquals(List.of(maps.get(1), maps.get(3)), dropped);
        }
    }

    @Test
    void placeOnTheWallInTheAirAndAgainAtTheSavedPlacement() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 256, 256);
            t.run("/itp render logo logo.png 2 2 fill");
            List<Integer> maps = t.entry("logo").mapIds;
            assertTrue(t.run("/itp place logo wall").contains("Placed render logo (2x2) against a wall facing south."));
            // The wall is at z=-4 and Steve looks at (0, 65); that block is the lower-left corner.
            assertEquals(maps.get(0), mapIdIn(frameAt(t, 0, 66, -3)));
            assertEquals(maps.get(1), mapIdIn(frameAt(t, 1, 66, -3)));
            assertEquals(maps.get(2), mapIdIn(frameAt(t, 0, 65, -3)));
            // Facing north, columns run west, so map 1 lands at x=-1.
            assertTrue(t.run("/itp place logo air north 2").contains("in open air facing north."));
            // Frames facing north are seen looking south, so the columns run west.
            assertEquals(maps.get(1), mapIdIn(frameAt(t, -1, 65, 2)));
            List<String> placed = t.entry("logo").placement.entityIds;
            // With no mode, the saved placement is reused. The frame count stays at 8, four on the
            // wall and four in the air, and the entity ids are unchanged, so no frames are added.
            assertTrue(t.run("/itp place logo").contains("at its saved placement facing north."));
            assertEquals(8, frames(t).size());
            assertEquals(placed, t.entry("logo").placement.entityIds);
        }
    }

    @Test
    void frameSpawnsFixedFramesAndRefusesWhereOneStands() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 128, 128);
            t.run("/itp render logo logo.png 1 1 fill");
            // An east-facing frame sits one block west of the player; a second call on the same
            // block is refused.
            assertTrue(t.run("/itp frame logo east").contains("Placed 1 fixed frame(s) for render logo."));
            ItemFrame frame = frameAt(t, -1, 65, 0);
            assertTrue(frame.isFixed());
            assertEquals(t.entry("logo").mapIds.get(0), mapIdIn(frame));
            assertTrue(t.run("/itp frame logo east").contains("Item frame already exists at world -1,65,0."));
            assertEquals(1, frames(t).size());
        }
    }

    @Test
    void rebuildAtANewSizeAndMode() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 256, 128);
            t.run("/itp render logo logo.png 2 2 fill");
            int firstMap = t.entry("logo").mapIds.get(0);
            // Shrinking to 1x1 keeps the first map id and leaves exactly one cached tile file.
            assertTrue(t.run("/itp rebuild logo 1 1 fit").contains("Rebuilt render logo (1x1, fit, high)."));
            RenderRegistry.Entry entry = t.entry("logo");
            assertEquals("fit", entry.mode);
            assertEquals(List.of(firstMap), entry.mapIds);
            assertEquals(1, new File(t.data, "cache/renders/" + entry.id).list().length);
            t.assertMapsShowTiles(entry);
        }
    }

    @Test
    void qualityReprocessesARenderAtAnotherPreset() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 128, 128);
            t.run("/itp render logo logo.png 1 1 fill fast");
            // The first render in a fresh folder gets id 1, so its tile is cache/renders/1/0.png.
            byte[] fast = Files.readAllBytes(new File(t.data, "cache/renders/1/0.png").toPath());
            assertTrue(t.run("/itp quality logo photo").contains("Rebuilt render logo (1x1, fill, photo)."));
            RenderRegistry.Entry entry = t.entry("logo");
            // The photo preset uses FS dithering, and the cached tile bytes must differ from the
            // fast result.
            assertTrue(entry.qualityKey.startsWith("preset=photo|dither=FS"), entry.qualityKey);
            assertFalse(Arrays.equals(fast, Files.readAllBytes(new File(t.data, "cache/renders/1/0.png").toPath())));
            t.assertMapsShowTiles(entry);
        }
    }

    @Test
    void renameThenDeleteWithItsCache() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 128, 128);
            t.run("/itp render logo logo.png 1 1 fill");
            assertTrue(t.run("/itp rename logo art").contains("Renamed render to art."));
            assertNull(t.entry("logo"));
            assertTrue(t.run("/itp delete art").contains("Deleted render art."));
            assertNull(t.entry("art"));
            // Deleting a render also removes its cache directory.
            assertFalse(new File(t.data, "cache/renders/1").exists());
        }
    }

    @Test
    void reloadAppliesAChangedConfig() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            File file = new File(t.data, "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // Lowering the width limit to 1 and reloading makes a width of 2 fail. logo.png was
            // never created here, so the width check runs before the image is loaded.
            config.set("limits.max_mosaic_width", 1);
            config.save(file);
            assertTrue(t.run("/itp reload").contains("Configuration reloaded."));
            assertTrue(t.run("/itp render logo logo.png 2 1 fill").contains("Width 2 is over the limit of 1."));
        }
    }

    @Test
    void tabCompletesSubcommandsNamesAndArguments() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.image("logo.png", 128, 128);
            t.run("/itp render logo logo.png 1 1 fill");
            var itp = t.plugin.getCommand("itp");
            // Suggestions keep the subcommand order and are filtered by prefix.
            assertEquals(List.of("render", "rebuild", "rename", "reload"), itp.tabComplete(t.player(), "itp", new String[] {"re"}));
            assertEquals(List.of("logo"), itp.tabComplete(t.player(), "itp", new String[] {"give", "L"}));
            assertEquals(List.of("north"), itp.tabComplete(t.player(), "itp", new String[] {"place", "logo", "air", "n"}));
            assertEquals(List.of("fit", "fill"), itp.tabComplete(t.player(), "itp", new String[] {"render", "a", "b", "1", "1", ""}));
            assertEquals(List.of("photo"), itp.tabComplete(t.player(), "itp", new String[] {"quality", "logo", "p"}));
            assertEquals(List.of("row"), itp.tabComplete(t.player(), "itp", new String[] {"give", "logo", "r"}));
        }
    }

    @Test
    void paymentThroughVaultThroughPlainItemsAndTheBypass() throws Exception {
        // At 10 per map, a 2x2 render costs 40 and leaves a balance of 60, so the starting balance
        // is 100. 3x3 would cost 90, which is more than 60, so it is refused, nothing is charged
        // and no entry is made. The bypass permission renders without charging.
        try (TestServer t = TestServer.start(root, "economy.mode", "vault", "economy.price_per_map", 10)) {
            t.image("logo.png", 128, 128);
            Economy economy = t.server.getServicesManager().getRegistration(Economy.class).getProvider();
            assertTrue(t.run("/itp render a logo.png 2 2 fill").contains("Charged 40.00 money."));
            assertEquals(60.0, economy.getBalance(t.player()));
            assertTrue(t.run("/itp render b logo.png 3 3 fill").contains("Not enough money for this operation (90.00)."));
            assertEquals(60.0, economy.getBalance(t.player()));
            assertNull(t.entry("b"));
            t.player().setPermission("imagetopainting.economy.bypass", true);
            assertFalse(t.run("/itp render c logo.png 3 3 fill").contains("Charged"));
            assertEquals(60.0, economy.getBalance(t.player()));
        }
        // A separate folder gives the second server its own data. The stack given item meta is
        // ignored, so the plain block pays for the first render, the second is refused, and only
        // the meta stack remains.
        try (TestServer t = TestServer.start(new File(root, "items"), "economy.mode", "items")) {
            t.image("logo.png", 128, 128);
            ItemStack custom = new ItemStack(Material.DIAMOND_BLOCK, 1);
            custom.setItemMeta(custom.getItemMeta());
            t.player().getInventory().addItem(custom);
            t.run("give Steve diamond_block 1");
            assertTrue(t.run("/itp render a logo.png 1 1 fill").contains("Charged 1.00 plain diamond block."));
            assertTrue(t.run("/itp render b logo.png 1 1 fill").contains("Not enough plain diamond block; need 1."));
            List<ItemStack> left = Arrays.stream(t.player().getInventory().getContents()).filter(i -> i != null).toList();
            assertTrue(left.size() == 1 && left.get(0).hasItemMeta());
        }
    }

    @Test
    void migratesLegacyRendersUploadsAndAnOldConfig() throws Exception {
        // Built without starting, so the legacy files exist before enable. Legacy id 7 becomes
        // itp-7 shown as legacy-7. _nextId 8 gives the JSON entry abc the name legacy-8 as well.
        // The old upload must reappear under images/.
        TestServer t = new TestServer(root);
        File uploads = new File(t.data, "uploads");
        uploads.mkdirs();
        Files.write(new File(uploads, "old.png").toPath(), TestServer.png(256, 128));
        Files.writeString(new File(t.data, "renders.yml").toPath(), "_nextId: 8\n'7':\n  source: uploads/old.png\n"
                + "  sizes:\n    2x1:\n      mode: fit\n      maps: [3, 4]\n");
        Files.writeString(new File(t.data, "renders.json").toPath(),
                "{\"abc\": {\"source\": \"uploads/old.png\", \"tilesW\": 1, \"tilesH\": 1, \"mapIds\": [9]}}");
        String oldConfig = "economy:\n  price_per_map: 25.0\nupdates:\n  enabled: false\n";
        Files.writeString(new File(t.data, "config.yml").toPath(), oldConfig);
        t.start();
        // try (t) closes the server that was started by hand.
        try (t) {
            RenderRegistry.Entry legacy = t.entry("itp-7");
            assertEquals("legacy-7", legacy.displayName());
            assertEquals("images/old.png", legacy.source);
            assertEquals(t.entry("abc").id, t.entry("legacy-8").id);
            assertTrue(new File(t.data, "images/old.png").isFile());
            assertTrue(t.run("/itp rebuild 7").contains("Rebuilt render legacy-7 (2x1, fit, high)."));

            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(t.data, "config.yml"));
            assertEquals("1.4.0", config.getString("config-version"));
            // The old price of 25.0 survives the migration, and the missing max_mosaic_width is
            // filled in with 16 from the bundled defaults.
            assertEquals(25.0, config.getDouble("economy.price_per_map", 0));
            assertEquals(16, config.getInt("limits.max_mosaic_width"));
            String backup = t.server.getOutput().stream().filter(l -> l.contains("Migrated Image To Painting config to 1.4.0; backup: "))
                    .findFirst().orElseThrow().replaceAll(".*backup: ", "");
            // The backup named in the log must hold the original text byte for byte.
            assertEquals(oldConfig, Files.readString(new File(t.data, backup).toPath()));
        }
    }

    @Test
    void placeRequestsAndTheRightHandOfEachFace() {
        // Mode and direction match in any case, and "e" stands for east. Extra words, a missing
        // direction and a vertical face are all refused.
        assertEquals(new ImageToPainting.PlaceRequest(ImageToPainting.PlaceMode.WALL, null, 0),
                ImageToPainting.parsePlaceRequest(new String[] {"place", "a", "WALL"}, 1));
        assertEquals(new ImageToPainting.PlaceRequest(ImageToPainting.PlaceMode.AIR, BlockFace.EAST, 3),
                ImageToPainting.parsePlaceRequest(new String[] {"place", "a", "air", "e", "3"}, 1));
        assertEquals(new ImageToPainting.PlaceRequest(ImageToPainting.PlaceMode.AIR, BlockFace.SOUTH, 2),
                ImageToPainting.parsePlaceRequest(new String[] {"place", "a", "south"}, 2));
        for (String[] bad : new String[][] {{"place", "a", "wall", "x"}, {"place", "a", "air"}, {"place", "a", "north", "1", "2"}}) {
            assertThrows(IllegalArgumentException.class, () -> ImageToPainting.parsePlaceRequest(bad, 1));
        }
        assertEquals("Direction must be north, east, south, or west.", assertThrows(IllegalArgumentException.class,
                () -> ImageToPainting.parsePlaceRequest(new String[] {"place", "a", "up"}, 1)).getMessage());
        // North maps to west, east to north, south to east and west to south; UP has no right-hand
        // side and is refused.
        assertEquals(List.of(BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH),
                List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST).stream().map(ImageToPainting::rightOf).toList());
        assertThrows(IllegalArgumentException.class, () -> ImageToPainting.rightOf(BlockFace.UP));
    }
}
