/*
 * Turns an image, from a URL or from a file in the data folder, into a grid of 128x128 map tiles
 * and shows it as filled maps, either in item frames or as map items handed to the player. The
 * render, rebuild and quality subcommands load and process the image on an async task and write
 * the tiles as PNG files into a cache folder. They then return to the main thread through
 * completeTask, which charges the player, binds the tiles to MapViews and records the result in
 * RenderRegistry. The give, place and frame subcommands read cached tiles back through
 * ensureMapForTile, and placement builds a FramePlan of frame slots before any money is taken or
 * any frame is spawned. processingTasks is shared by the async jobs and keeps two jobs on the same
 * render apart, and startup tries to rebuild each stored render's maps from its cached tiles.
 */
package com.example.imagetopainting;

import com.example.imagetopainting.model.Region;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Image To Painting.
 *
 * Image processing runs asynchronously; world and map changes are applied on
 * the main thread, and every map is drawn by a MapRenderer.
 */
public final class ImageToPainting extends JavaPlugin implements Listener, TabExecutor {
    /**
     * These usage strings are also thrown as IllegalArgumentException messages, so onCommand shows
     * them to the sender as ordinary error text.
     */
    static final String RENDER_USAGE =
            "Usage: /itp render <name> <URL|file> <width> <height> <fit|fill> [quality]";
    static final String GIVE_USAGE =
            "Usage: /itp give <name> [full|row <row>|column <column>]";
    static final String PLACE_USAGE =
            "Usage: /itp place <name> wall OR /itp place <name> air <north|east|south|west> [distance]";

    /**
     * Reach of the look ray used by planWallGrid, in blocks; a wall further away than this gives
     * no hit, and the wall form of place is refused.
     */
    private static final double WALL_TRACE_DISTANCE = 8.0D;

    /**
     * parsePlaceRequest yields WALL or AIR; doPlace picks SAVED when only a name is given, which
     * reuses the placement stored on the render entry.
     */
    enum PlaceMode { WALL, AIR, SAVED }

    private RenderRegistry registry;
    private EconomyHook economy;
    private UpdateChecker updateChecker;
    /**
     * Holds "render:<lowercase name>" and "rebuild:<id>" keys for jobs in flight. It is a
     * concurrent set because keys are added on the main thread but may be removed from an async
     * thread when the plugin is disabled mid-job.
     */
    private final Set<String> processingTasks = ConcurrentHashMap.newKeySet();

    /**
     * These defaults apply only until reloadLocal runs in onEnable; every reload overwrites them
     * from config.yml.
     */
    private QualityPreset defaultQuality = QualityPreset.HIGH;
    private boolean allowQualitySelection = true;
    private DitherRenderer.Dither highDither = DitherRenderer.Dither.BAYER8;
    private DitherRenderer.Dither photoDither = DitherRenderer.Dither.FS;
    private double configuredSharpenStrength = 0.35D;
    private int maxProcessingTimeSeconds = 20;

    /**
     * After reloadLocal this is one of disabled, vault or items, in lower case; chargeIfNeeded
     * branches on it.
     */
    private String paymentMode = "disabled";
    private Material paymentMaterial = Material.DIAMOND_BLOCK;
    private int itemsPerMap = 1;
    private double pricePerMap = 10.0D;
    private String currencyName = "money";

    /**
     * maxTotalTiles caps width times height separately from the per-axis limits; all three are
     * passed to MosaicUtil.validateMosaicSize before any job starts.
     */
    private int maxMosaicWidth = 16;
    private int maxMosaicHeight = 16;
    private int maxTotalTiles = 256;
    private int defaultFrameDistance = 1;
    private MosaicUtil.RenderMode defaultMode = MosaicUtil.RenderMode.FILL;
    private ImageUtil.Limits imageLimits = ImageUtil.Limits.defaults();

    @Override
    public void onEnable() {
        // Folders are created and legacy uploads are copied before the registry opens, so image
        // files named in commands are already in images/ when the first render runs.
        saveDefaultConfig();
        getDataFolder().mkdirs();
        new File(getDataFolder(), "images").mkdirs();
        migrateUploadsDirectory();

        // The registry and economy hook must exist before commands and events are registered,
        // since every subcommand and the delayed restore read them.
        registry = new RenderRegistry(getDataFolder(), getLogger());
        economy = new EconomyHook();
        economy.init();
        reloadLocal();
        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull makes enabling fail at once if the itp command is missing from the plugin
        // description, instead of failing later on first use.
        Objects.requireNonNull(getCommand("itp")).setExecutor(this);
        Objects.requireNonNull(getCommand("itp")).setTabCompleter(this);

        // Restore cached maps shortly after startup.
        getServer().getScheduler().runTaskLater(this, this::restoreMapsFromCacheAsync, 40L);
        // The update checker is created last; onDisable and onJoin guard against it being null
        // because enabling can stop before this line.
        updateChecker = new UpdateChecker(this);
        updateChecker.start();
    }

    @Override
    public void onDisable() {
        // Saving the registry here keeps map ids and placements that changed since the last save.
        if (updateChecker != null) updateChecker.stop();
        if (registry != null) registry.save();
    }

    private void reloadLocal() {
        // Migration rewrites config.yml on disk before it is read; a returned backup path means
        // the file was changed. Any failure stops the reload with IllegalStateException so no
        // half-migrated values are used.
        try {
            Path backup = ConfigMigrator.migrate(new File(getDataFolder(), "config.yml").toPath());
            if (backup != null) {
                getLogger().info("Migrated Image To Painting config to 1.4.0; backup: " + backup.getFileName());
            }
        } catch (IOException | InvalidConfigurationException ex) {
            throw new IllegalStateException("Config migration failed; original config preserved: " + ex.getMessage(), ex);
        }
        // reloadConfig runs only after migration, so the values below come from the migrated file
        // rather than the cached copy.
        reloadConfig();

        defaultQuality = QualityPreset.parse(getConfig().getString("default-quality", "high"), QualityPreset.HIGH);
        allowQualitySelection = getConfig().getBoolean("quality.allow-player-selection", true);
        highDither = parseDither(getConfig().getString("quality.high-dithering", "ordered"), DitherRenderer.Dither.BAYER8);
        photoDither = parseDither(getConfig().getString("quality.photo-dithering", "floyd-steinberg"), DitherRenderer.Dither.FS);
        // The sharpening strength is clamped to 0..1, e.g. 1.7 becomes 1.0 and -0.2 becomes 0.0;
        // the processing-time limit is at least one second.
        configuredSharpenStrength = Math.max(0.0D, Math.min(1.0D, getConfig().getDouble("quality.sharpening-strength", 0.35D)));
        maxProcessingTimeSeconds = Math.max(1, getConfig().getInt("quality.max-processing-time-seconds", 20));

        // An unknown economy.mode aborts the reload with IllegalArgumentException, which doReload
        // shows to the sender as an error.
        paymentMode = getConfig().getString("economy.mode", "disabled").toLowerCase(Locale.ROOT);
        if (!Set.of("disabled", "vault", "items").contains(paymentMode)) {
            throw new IllegalArgumentException("economy.mode must be disabled, vault or items.");
        }
        // matchMaterial returns null for an unknown name; that is rejected only when item payment
        // is active, so a bad material is tolerated in the other modes.
        paymentMaterial = Material.matchMaterial(getConfig().getString("economy.items.material", "DIAMOND_BLOCK"));
        itemsPerMap = getConfig().getInt("economy.items.amount_per_map", 1);
        if ("items".equals(paymentMode) && (paymentMaterial == null || !paymentMaterial.isItem() || paymentMaterial.isAir() || itemsPerMap < 1)) {
            throw new IllegalArgumentException("Item economy requires a valid item material and a positive amount_per_map.");
        }
        pricePerMap = Math.max(0.0D, getConfig().getDouble("economy.price_per_map", 10.0D));
        if (!Double.isFinite(pricePerMap)) {
            throw new IllegalArgumentException("economy.price_per_map must be finite.");
        }
        currencyName = getConfig().getString("economy.currency_name", "money");
        // In item mode the currency label is derived from the material, e.g. DIAMOND_BLOCK becomes
        // "plain diamond block", overriding economy.currency_name.
        if ("items".equals(paymentMode)) {
            currencyName = "plain " + paymentMaterial.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }

        maxMosaicWidth = getConfig().getInt("limits.max_mosaic_width", 16);
        maxMosaicHeight = getConfig().getInt("limits.max_mosaic_height", 16);
        // When no total is configured it defaults to the product of the two axis limits just read,
        // e.g. 16 x 16 = 256.
        maxTotalTiles = getConfig().getInt("limits.max_total_tiles", maxMosaicWidth * maxMosaicHeight);
        defaultFrameDistance = Math.max(1, getConfig().getInt("render.default_frame_distance", 1));
        defaultMode = MosaicUtil.RenderMode.parse(getConfig().getString("render.mode", "fill"), MosaicUtil.RenderMode.FILL);
        // Timeouts are configured in seconds and stored in milliseconds with a one-second floor,
        // e.g. 10 becomes 10000 and 0 becomes 1000; the byte, pixel and dimension limits also get
        // fixed floors.
        imageLimits = new ImageUtil.Limits(
                Math.max(1_000, getConfig().getInt("limits.connect_timeout_seconds", 10) * 1_000),
                Math.max(1_000, getConfig().getInt("limits.read_timeout_seconds", 20) * 1_000),
                Math.max(0, getConfig().getInt("limits.redirect_limit", 4)),
                Math.max(1_024L, getConfig().getLong("limits.max_download_bytes", 10_485_760L)),
                Math.max(16_384L, getConfig().getLong("limits.max_decoded_pixels", 16_777_216L)),
                Math.max(128, getConfig().getInt("limits.max_source_width", 8_192)),
                Math.max(128, getConfig().getInt("limits.max_source_height", 8_192)),
                getConfig().getBoolean("limits.allow_private_network_urls", false),
                ImageUtil.normalizeContentTypes(getConfig().getStringList("limits.allowed_content_types"))
        );
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, or "help", shows paged help to players and three plain summary lines to
        // the console, which cannot use the Ui help pages.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (sender instanceof Player player) {
                int page;
                try {
                    // A bad page number is reported and the command ends here rather than falling
                    // back to page 1.
                    page = args.length >= 2 ? MosaicUtil.parsePositiveInt(args[1], "Help page") : 1;
                } catch (IllegalArgumentException ex) {
                    Ui.err(player, ex.getMessage());
                    return true;
                }
                Ui.help(player, page);
            } else {
                sender.sendMessage("/itp render <name> <URL|file> <width> <height> <fit|fill> [quality]");
                sender.sendMessage("/itp place <name> wall | /itp place <name> air <north|south|east|west> [distance]");
                sender.sendMessage("/itp list | info <name> | give <name> | rename <name> <new-name> | delete <name> | reload");
            }
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Subcommands that need a world or inventory go through requirePlayer, which throws
        // IllegalArgumentException for the console and so ends up as a normal error message below.
        try {
            switch (sub) {
                case "render" -> doRender(requirePlayer(sender), args);
                case "rebuild" -> doRebuild(requirePlayer(sender), args);
                case "give" -> doGive(requirePlayer(sender), args);
                case "frame" -> doFrame(requirePlayer(sender), args);
                case "place" -> doPlace(requirePlayer(sender), args);
                case "rename" -> doRename(sender, args);
                case "list" -> doList(sender);
                case "info" -> doInfo(sender, args);
                case "delete" -> doDelete(sender, args);
                case "quality" -> doQuality(requirePlayer(sender), args);
                case "reload" -> doReload(sender);
                default -> {
                    if (sender instanceof Player player) Ui.help(player, 1);
                    else sender.sendMessage("Unknown /itp subcommand.");
                }
            }
        } catch (IllegalArgumentException ex) {
            // IllegalArgumentException carries a message meant for users (usage, permission,
            // validation), so it is shown unchanged; any other exception is prefixed and logged
            // with its stack trace.
            Ui.err(sender, ex.getMessage());
        } catch (Exception ex) {
            Ui.err(sender, "Error: " + ex.getMessage());
            getLogger().log(Level.SEVERE, "Unhandled /itp command exception", ex);
        }
        // Always returns true, so the server never prints the command's own usage line on top of
        // these messages.
        return true;
    }

    private boolean doReload(CommandSender sender) {
        // Only the local settings, the economy provider and the update checker are refreshed;
        // stored renders and live maps are left as they are.
        requirePermission(sender, "imagetopainting.reload");
        reloadLocal();
        economy.init();
        if (updateChecker != null) updateChecker.reload();
        migrateUploadsDirectory();
        Ui.ok(sender, "Configuration reloaded.");
        return true;
    }

    private boolean doList(CommandSender sender) {
        requirePermission(sender, "imagetopainting.list");
        // An empty registry gets a warning instead of a "(0)" header.
        if (registry.all().isEmpty()) {
            Ui.warn(sender, "No stored renders.");
            return true;
        }
        Ui.tell(sender, Ui.white("Stored renders (" + registry.all().size() + "):"));
        for (RenderRegistry.Entry e : registry.all()) {
            Ui.tell(sender, Ui.yellow(" - ") + Ui.white(e.displayName())
                    + Ui.gray("  " + e.width + "x" + e.height + " " + e.mode + "  ")
                    + Ui.gray(e.qualityPreset + "  ") + Ui.blue(e.source));
        }
        return true;
    }

    private boolean doInfo(CommandSender sender, String[] args) {
        requirePermission(sender, "imagetopainting.list");
        if (args.length < 2) throw new IllegalArgumentException("Usage: /itp info <name>");
        // requireEntry resolves the token through registry.resolve, so compatibility aliases
        // listed below also find the entry.
        RenderRegistry.Entry e = requireEntry(args[1]);
        Ui.tell(sender, Ui.white("Render " + e.displayName()));
        Ui.tell(sender, Ui.gray("Source: ") + Ui.blue(e.source));
        Ui.tell(sender, Ui.gray("Size: ") + Ui.white(e.width + "x" + e.height + " " + e.mode));
        Ui.tell(sender, Ui.gray("Quality: ") + Ui.white(e.qualityPreset));
        Ui.tell(sender, Ui.gray("Maps: ") + Ui.white(String.valueOf(e.mapIds.size())));
        if (!e.aliases.isEmpty()) {
            Ui.tell(sender, Ui.gray("Compatibility aliases: ") + Ui.white(String.join(", ", e.aliases)));
        }
        if (e.placement != null) {
            Ui.tell(sender, Ui.gray("Placement: ") + Ui.white(e.placement.world + " "
                    + e.placement.originX + "," + e.placement.originY + "," + e.placement.originZ + " " + e.placement.face));
        }
        return true;
    }

    private boolean doDelete(CommandSender sender, String[] args) {
        requirePermission(sender, "imagetopainting.delete");
        if (args.length < 2) throw new IllegalArgumentException("Usage: /itp delete <name>");
        RenderRegistry.Entry e = requireEntry(args[1]);
        // The entry is looked up first so its display name can still be printed after deletion; a
        // false return from deleteEntry reports it as missing.
        if (registry.deleteEntry(args[1])) {
            Ui.ok(sender, "Deleted render " + Ui.white(e.displayName()) + ".");
        } else {
            Ui.err(sender, "No render " + Ui.white(args[1]) + ".");
        }
        return true;
    }

    private boolean doRename(CommandSender sender, String[] args) {
        requirePermission(sender, "imagetopainting.rename");
        if (args.length < 3) throw new IllegalArgumentException("Usage: /itp rename <current-name> <new-name>");
        // rename validates both names and throws IllegalArgumentException itself on failure, so
        // only success needs handling here.
        RenderRegistry.Entry e = registry.rename(args[1], args[2]);
        Ui.ok(sender, "Renamed render to " + Ui.white(e.displayName()) + ".");
        return true;
    }

    private boolean doRender(Player player, String[] args) {
        requirePermission(player, "imagetopainting.render");
        // Every argument is parsed and validated on the main thread before any job is queued, so a
        // bad size, mode or quality fails at once and costs nothing.
        if (args.length < 6) throw new IllegalArgumentException(RENDER_USAGE);
        String name = RenderRegistry.validateRenderName(args[1]);
        registry.validateNewName(name);
        String source = args[2];
        int width = MosaicUtil.parsePositiveInt(args[3], "Width");
        int height = MosaicUtil.parsePositiveInt(args[4], "Height");
        MosaicUtil.RenderMode mode = MosaicUtil.RenderMode.parse(args[5], defaultMode);
        QualityPreset quality = parseRequestedQuality(player, args.length >= 7 ? args[6] : null);
        MosaicUtil.validateMosaicSize(width, height, maxMosaicWidth, maxMosaicHeight, maxTotalTiles);

        // The key uses the lowercase name, so two concurrent renders of "Logo" and "logo" collide
        // here even before either is stored in the registry.
        String taskKey = "render:" + name.toLowerCase(Locale.ROOT);
        if (!processingTasks.add(taskKey)) {
            Ui.warn(player, "That render is already processing.");
            return true;
        }
        // The id is reserved up front so the async task can write tiles into that render's cache
        // folder; cleanup deletes the folder on any failure or abandonment.
        int renderId = registry.reserveId();
        Runnable cleanup = () -> deleteQuietly(registry.renderCacheFolder(renderId));
        Ui.tell(player, Ui.blue("Validating and processing image with " + quality.key() + " quality..."));

        // Download, decoding, scaling, dithering and tile writing all happen off the main thread;
        // only completeTask reaches back to it.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ImageUtil.LoadedImage loaded = ImageUtil.load(source, getDataFolder(), imageLimits);
                PreparedMosaic prepared = prepareMosaic(loaded.image(), width, height, mode, quality);
                writeTiles(registry.renderCacheFolder(renderId), prepared.tiles());
                // finishRender runs on the main thread with everything it needs captured, and the
                // task key is released after it returns.
                completeTask(taskKey, () -> finishRender(player, loaded, renderId, name, width, height, mode, quality, prepared), cleanup);
            } catch (Exception ex) {
                // Partly written tiles are removed before the error is reported, so a failed
                // render leaves no cache folder behind.
                cleanup.run();
                completeTask(taskKey, () -> Ui.err(player, "Render failed: " + ex.getMessage()), cleanup);
            }
        });
        return true;
    }

    private void completeTask(String key, Runnable completion, Runnable abandoned) {
        // When the plugin is already disabled the main-thread completion can never run, so the
        // abandon action cleans up and the key is freed directly.
        if (!isEnabled()) {
            abandoned.run();
            processingTasks.remove(key);
            return;
        }
        try {
            // The key is removed in finally, so a completion that throws still frees the render
            // for the next attempt.
            getServer().getScheduler().runTask(this, () -> {
                try {
                    completion.run();
                } finally {
                    processingTasks.remove(key);
                }
            });
        } catch (IllegalPluginAccessException ex) {
            // Bukkit throws IllegalPluginAccessException when scheduling for a disabled plugin;
            // this covers a disable that happens between the isEnabled check and runTask.
            abandoned.run();
            processingTasks.remove(key);
        }
    }

    private void finishRender(Player player,
                              ImageUtil.LoadedImage loaded,
                              int renderId,
                              String name,
                              int requestedWidth,
                              int requestedHeight,
                              MosaicUtil.RenderMode mode,
                              QualityPreset quality,
                              PreparedMosaic prepared) {
        // A player who left while the image was processing is neither charged nor given a render;
        // the cached tiles are discarded.
        if (!player.isOnline()) {
            deleteQuietly(registry.renderCacheFolder(renderId));
            return;
        }
        int width = prepared.width();
        int height = prepared.height();
        int count = width * height;
        // Payment is taken only after processing succeeded, and for the final grid size, which FIT
        // may have changed from the requested size.
        PaymentReceipt charge = chargeIfNeeded(player, count);
        if (!charge.allowed()) {
            deleteQuietly(registry.renderCacheFolder(renderId));
            return;
        }
        try {
            // New maps are created for every tile because the existing id list is empty; they are
            // created in the player's current world.
            List<Integer> mapIds = createOrUpdateMaps(player.getWorld(), Collections.emptyList(), prepared.tiles());
            RenderRegistry.Entry entry = registry.createRender(
                    renderId,
                    loaded,
                    width,
                    height,
                    mode,
                    mapIds,
                    name,
                    quality,
                    qualityKey(quality)
            );
            if (charge.charged()) Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount())) + " " + currencyName + ".");
            if (prepared.adjusted()) {
                Ui.tell(player, Ui.gray("FIT adjusted the requested " + requestedWidth + "x" + requestedHeight
                        + " mosaic to " + width + "x" + height + " to preserve the image aspect ratio."));
            }
            Ui.ok(player, "Created render " + Ui.white(entry.displayName())
                    + Ui.gray(" (" + width + "x" + height + ", " + mode.storageName() + ", " + quality.key() + ")."));
        } catch (Exception ex) {
            // Any failure after the charge refunds it and removes the tile cache, so the reserved
            // id ends up with no stored files.
            charge.refund();
            deleteQuietly(registry.renderCacheFolder(renderId));
            Ui.err(player, "Map creation failed: " + ex.getMessage());
            getLogger().log(Level.WARNING, "Map creation failed", ex);
        }
    }

    private boolean doRebuild(Player player, String[] args) {
        requirePermission(player, "imagetopainting.rebuild");
        if (args.length < 2) throw new IllegalArgumentException("Usage: /itp rebuild <name> [width height [fit|fill]]");
        // Without new arguments the rebuild reuses the stored size, mode and quality; a stored
        // mode or quality that no longer parses falls back to the configured defaults.
        RenderRegistry.Entry entry = requireEntry(args[1]);
        final int width = entry.width;
        final int height = entry.height;
        final MosaicUtil.RenderMode mode = MosaicUtil.RenderMode.parse(entry.mode, defaultMode);
        final QualityPreset quality = QualityPreset.parse(entry.qualityPreset, defaultQuality);
        int newWidth = width;
        int newHeight = height;
        MosaicUtil.RenderMode newMode = mode;
        // Width and height are replaced only when both are given (four or more arguments); a fifth
        // argument changes the mode.
        if (args.length >= 4) {
            newWidth = MosaicUtil.parsePositiveInt(args[2], "Width");
            newHeight = MosaicUtil.parsePositiveInt(args[3], "Height");
        }
        if (args.length >= 5) newMode = MosaicUtil.RenderMode.parse(args[4], newMode);
        MosaicUtil.validateMosaicSize(newWidth, newHeight, maxMosaicWidth, maxMosaicHeight, maxTotalTiles);

        // doQuality uses the same "rebuild:<id>" key, so a rebuild and a quality change on one
        // render cannot run at the same time.
        final String taskKey = "rebuild:" + entry.id;
        if (!processingTasks.add(taskKey)) {
            Ui.warn(player, "Render " + entry.displayName() + " is already processing.");
            return true;
        }
        final int finalWidth = newWidth;
        final int finalHeight = newHeight;
        final MosaicUtil.RenderMode finalMode = newMode;
        // A uniquely named pending folder receives the new tiles, so the live cache stays intact
        // until finishRebuild swaps it in after the maps are updated.
        File pending = registry.pendingFolder("rebuild-" + entry.id + "-" + UUID.randomUUID());
        Ui.tell(player, Ui.blue("Rebuilding render " + entry.displayName()
                + " with " + quality.key() + " quality..."));

        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ImageUtil.LoadedImage loaded = ImageUtil.load(entry.source, getDataFolder(), imageLimits);
                PreparedMosaic prepared = prepareMosaic(loaded.image(), finalWidth, finalHeight, finalMode, quality);
                writeTiles(pending, prepared.tiles());
                // The render id is passed rather than the entry, because finishRebuild looks the
                // entry up again and the render may have been deleted or renamed in the meantime.
                completeTask(taskKey, () -> finishRebuild(player, entry.id, loaded, finalWidth, finalHeight,
                        finalMode, quality, prepared, pending), () -> deleteQuietly(pending));
            } catch (Exception ex) {
                deleteQuietly(pending);
                completeTask(taskKey, () -> Ui.err(player, "Rebuild failed: " + ex.getMessage()), () -> deleteQuietly(pending));
            }
        });
        return true;
    }

    private void finishRebuild(Player player, int id, ImageUtil.LoadedImage loaded, int width, int height,
                               MosaicUtil.RenderMode mode, QualityPreset quality, PreparedMosaic prepared, File pending) {
        if (!player.isOnline()) { deleteQuietly(pending); return; }
        // A render deleted while the job ran cannot be updated; the pending tiles are discarded
        // and the player is told.
        RenderRegistry.Entry current = registry.byId(id);
        if (current == null) { deleteQuietly(pending); Ui.err(player, "Render " + id + " no longer exists."); return; }
        try {
            // Tiles were already decoded and scaled off-thread; here they are
            // only bound to the map views.
            List<Integer> mapIds = createOrUpdateMaps(player.getWorld(), current.mapIds, prepared.tiles());
            // The pending folder replaces the cache only after the map views hold the new images,
            // so a failed map update leaves the old cached tiles in place.
            replaceDirectory(pending, registry.renderCacheFolder(id));
            registry.updateRender(id, prepared.width(), prepared.height(), mode, mapIds,
                    loaded.contentHash(), quality, qualityKey(quality));
            // The note appears only when FIT produced a different grid from the requested one,
            // e.g. 4x4 asked for and a different size built.
            if (prepared.adjusted() && (prepared.width() != width || prepared.height() != height)) {
                Ui.tell(player, Ui.gray("FIT adjusted the requested " + width + "x" + height
                        + " mosaic to " + prepared.width() + "x" + prepared.height() + "."));
            }
            Ui.ok(player, "Rebuilt render " + Ui.white(current.displayName())
                    + Ui.gray(" (" + prepared.width() + "x" + prepared.height() + ", "
                    + mode.storageName() + ", " + quality.key() + ")."));
        } catch (Exception ex) {
            deleteQuietly(pending);
            Ui.err(player, "Rebuild failed during map update: " + ex.getMessage());
            getLogger().log(Level.WARNING, "Rebuild map update failed", ex);
        }
    }

    private boolean doGive(Player player, String[] args) throws IOException {
        requirePermission(player, "imagetopainting.give");
        if (args.length < 2) throw new IllegalArgumentException(GIVE_USAGE);
        RenderRegistry.Entry entry = requireEntry(args[1]);
        // Renders with duplicate map ids are refused, since handing those out would put the same
        // map on two tiles.
        ensureComplete(entry);
        Region region = MosaicUtil.parseGiveRegion(args, 2,
                entry.width, entry.height, entry.displayName());
        int requestedTiles = region.tileCount();
        List<ItemStack> items = new ArrayList<>(requestedTiles);
        // Region coordinates are one-based and inclusive, hence the -1; e.g. row 2 of a 3-wide
        // render walks x 0..2 at y 1. Building the items may create missing maps and store their
        // new ids.
        for (int y = region.y1() - 1; y <= region.y2() - 1; y++) {
            for (int x = region.x1() - 1; x <= region.x2() - 1; x++) {
                int tileIndex = MosaicUtil.rowMajorIndex(x, y, entry.width);
                items.add(mapItem(ensureMapForTile(entry, tileIndex, player.getWorld())));
            }
        }
        // As with place, economy precedes delivery. Any unexpected map/item-API
        // failure returns the already-withdrawn charge before propagating.
        PaymentReceipt charge = chargeIfNeeded(player, requestedTiles);
        // A refused charge has already told the player why, so the command simply ends without
        // delivering anything.
        if (!charge.allowed()) return true;
        try {
            // addItem returns the stacks that did not fit, keyed by argument index; those are
            // dropped at the player's feet and counted by amount so the message splits inventory
            // and ground.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(items.toArray(new ItemStack[0]));
            int dropped = 0;
            for (ItemStack item : overflow.values()) {
                dropped += item.getAmount();
                dropAtFeet(player, item);
            }
            int inInventory = requestedTiles - dropped;
            if (charge.charged()) Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount())) + " " + currencyName + ".");
            if (dropped > 0) Ui.ok(player, "Gave " + inInventory + " map tiles and dropped " + dropped + " at your feet.");
            else Ui.ok(player, "Gave " + inInventory + " map tiles from " + Ui.white(entry.displayName()) + ".");
            return true;
        } catch (Exception ex) {
            charge.refund();
            throw new IOException("Delivery failed: " + ex.getMessage(), ex);
        }
    }


    private boolean doFrame(Player player, String[] args) throws IOException {
        requirePermission(player, "imagetopainting.frame");
        // Accepted forms are "<face>", "<face> <distance>" and "<face> <width> <height>
        // <distance>"; the size defaults to the whole stored render.
        if (args.length < 3) throw new IllegalArgumentException("Usage: /itp frame <name> <north|east|south|west> [distance]");
        RenderRegistry.Entry entry = requireEntry(args[1]);
        ensureComplete(entry);
        BlockFace face = parseFace(args[2]);
        int width = entry.width;
        int height = entry.height;
        int distance = defaultFrameDistance;
        if (args.length >= 6) {
            width = MosaicUtil.parsePositiveInt(args[3], "Width");
            height = MosaicUtil.parsePositiveInt(args[4], "Height");
            distance = MosaicUtil.parsePositiveInt(args[5], "Distance");
        } else if (args.length == 4) {
            distance = MosaicUtil.parsePositiveInt(args[3], "Distance");
        }
        // A smaller area is allowed and shows the top-left part of the render, because
        // applyToSlots maps slots by the stored render width.
        if (width > entry.width || height > entry.height) {
            throw new IllegalArgumentException("Requested frame area exceeds stored render size " + entry.width + "x" + entry.height + ".");
        }
        // CREATE_ONLY makes planning fail if any target block already has an item frame, and it
        // checks obstructions before any money is taken.
        FramePlan plan = planGrid(player, face, distance, width, height,
                PlanMode.CREATE_ONLY); // create raw frames only; map items are bound only after funds/creation succeed.
        // The price is per frame placed, so a 2x3 area charges for 6 maps even when the render is
        // larger.
        PaymentReceipt charge = chargeIfNeeded(player, width * height);
        if (!charge.allowed()) return true;
        List<ItemFrame> created = new ArrayList<>();
        try {
            created.addAll(ensureFrames(player, plan));
            applyToSlots(entry, plan.slots, width);
            registry.updatePlacement(entry.id, plan.origin.getWorld(), plan.origin.getX(), plan.origin.getY(), plan.origin.getZ(), face, frameIds(plan.slots));
            if (charge.charged()) Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount())) + " " + currencyName + ".");
            Ui.ok(player, "Placed " + (width * height) + " fixed frame(s) for render " + Ui.white(entry.displayName()) + ".");
        } catch (Exception ex) {
            charge.refund();
            // Rollback removes only frames spawned by this command and refunds the charge;
            // registry changes already made by ensureMapForTile stay.
            for (ItemFrame frame : created) if (!frame.isDead()) frame.remove();
            Ui.err(player, "Frame placement failed and was rolled back: " + ex.getMessage());
            getLogger().log(Level.WARNING, "Frame placement failed", ex);
        }
        return true;
    }

    private boolean doPlace(Player player, String[] args) throws IOException {
        requirePermission(player, "imagetopainting.place");
        if (args.length < 2) {
            throw new IllegalArgumentException(PLACE_USAGE);
        }
        RenderRegistry.Entry entry = requireEntry(args[1]);
        ensureComplete(entry);
        // Only a name means SAVED; anything more goes through parsePlaceRequest, which also
        // accepts a bare direction as shorthand for air placement.
        PlaceRequest request = args.length >= 3
                ? parsePlaceRequest(args, defaultFrameDistance)
                : new PlaceRequest(PlaceMode.SAVED, null, 0);
        FramePlan plan = switch (request.mode()) {
            case WALL -> planWallGrid(player, entry.width, entry.height, PlanMode.CREATE_OR_USE);
            case AIR -> planAirGrid(player, request.face(), request.distance(), entry.width, entry.height, PlanMode.CREATE_OR_USE);
            case SAVED -> {
                if (entry.placement == null) throw new IllegalArgumentException(PLACE_USAGE);
                yield planFromPlacement(player.getWorld(), entry, PlanMode.CREATE_OR_USE);
            }
        };

        // Placement is charged for the full render, entry width times height, even when some
        // frames already exist and are reused.
        PaymentReceipt charge = chargeIfNeeded(player, entry.tileCount());
        if (!charge.allowed()) return true;
        List<ItemFrame> created = new ArrayList<>();
        try {
            // CREATE_OR_USE planning lets existing, correctly facing frames be reused, so
            // ensureFrames spawns frames only for empty slots.
            created.addAll(ensureFrames(player, plan));
            applyToSlots(entry, plan.slots, entry.width);
            registry.updatePlacement(entry.id, plan.origin.getWorld(),
                    plan.origin.getX(), plan.origin.getY(), plan.origin.getZ(),
                    plan.face, frameIds(plan.slots));
            if (charge.charged()) Ui.ok(player, "Charged " + Ui.yellow(String.format(Locale.US, "%.2f", charge.amount())) + " " + currencyName + ".");
            String where = switch (request.mode()) {
                case WALL -> "against a wall facing ";
                case AIR -> "in open air facing ";
                case SAVED -> "at its saved placement facing ";
            };
            Ui.ok(player, "Placed render " + Ui.white(entry.displayName()) + " ("
                    + entry.width + "x" + entry.height + ") " + where
                    + plan.face.name().toLowerCase(Locale.ROOT) + ".");
        } catch (Exception ex) {
            charge.refund();
            for (ItemFrame frame : created) if (!frame.isDead()) frame.remove();
            Ui.err(player, "Place failed: " + ex.getMessage());
        }
        return true;
    }

    private boolean doQuality(Player player, String[] args) {
        requirePermission(player, "imagetopainting.quality");
        // The requested quality is checked against allow-player-selection before any work is
        // queued.
        if (args.length < 3) throw new IllegalArgumentException("Usage: /itp quality <name> <fast|balanced|high|photo>");
        RenderRegistry.Entry entry = requireEntry(args[1]);
        QualityPreset quality = parseRequestedQuality(player, args[2]);
        MosaicUtil.RenderMode mode = MosaicUtil.RenderMode.parse(entry.mode, defaultMode);
        // Shares the rebuild key, so a quality change waits for no one and is refused while a
        // rebuild of the same render is running.
        String taskKey = "rebuild:" + entry.id;
        if (!processingTasks.add(taskKey)) {
            Ui.warn(player, "Render " + entry.displayName() + " is already processing.");
            return true;
        }
        File pending = registry.pendingFolder("quality-" + entry.id + "-" + UUID.randomUUID());
        Ui.tell(player, Ui.blue("Reprocessing render " + entry.displayName() + " with " + quality.key() + " quality..."));
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                ImageUtil.LoadedImage loaded = ImageUtil.load(entry.source, getDataFolder(), imageLimits);
                // The stored size and mode are reused; only the quality preset changes, and FIT
                // may still adjust the grid.
                PreparedMosaic prepared = prepareMosaic(loaded.image(), entry.width, entry.height, mode, quality);
                writeTiles(pending, prepared.tiles());
                completeTask(taskKey, () -> finishRebuild(player, entry.id, loaded, entry.width, entry.height,
                        mode, quality, prepared, pending), () -> deleteQuietly(pending));
            } catch (Exception ex) {
                deleteQuietly(pending);
                completeTask(taskKey, () -> Ui.err(player, "Quality rebuild failed: " + ex.getMessage()),
                        () -> deleteQuietly(pending));
            }
        });
        return true;
    }

    private PreparedMosaic prepareMosaic(BufferedImage source, int requestedWidth, int requestedHeight,
                                         MosaicUtil.RenderMode mode, QualityPreset quality) {
        // Elapsed time is measured only for logging; a slow run is still completed and returned.
        long started = System.nanoTime();
        int width = requestedWidth;
        int height = requestedHeight;
        boolean adjusted = false;
        // FIT asks MosaicUtil for a grid matching the image shape; FILL keeps the requested grid
        // and lets fitOrFill crop.
        if (mode == MosaicUtil.RenderMode.FIT) {
            MosaicUtil.FitGrid grid = MosaicUtil.chooseFitGrid(
                    source.getWidth(), source.getHeight(), requestedWidth, requestedHeight);
            width = grid.width();
            height = grid.height();
            adjusted = width != requestedWidth || height != requestedHeight;
        }
        QualitySettings settings = qualitySettings(quality);
        // Each map tile is 128 pixels square, so a 3x2 grid is scaled to a 384x256 image before
        // sharpening, colour adjustment and dithering.
        BufferedImage target = ImageUtil.fitOrFill(source, width * 128, height * 128,
                mode == MosaicUtil.RenderMode.FIT, settings.interpolation(), settings.multistep());
        if (settings.sharpenAmount() > 0.0D) {
            target = ImageUtil.unsharpMask(target, settings.sharpenAmount());
        }
        target = ImageUtil.adjustColor(target, settings.contrast(), settings.saturation());
        // Dithering to the map palette happens once on the whole image, not per tile, so the
        // pattern continues across tile edges.
        BufferedImage palette = DitherRenderer.toMapTile(target, settings.dither());
        // Integer division truncates, e.g. 20.9 seconds counts as 20 and does not pass a 20-second
        // limit.
        long elapsedSeconds = (System.nanoTime() - started) / 1_000_000_000L;
        if (elapsedSeconds > maxProcessingTimeSeconds) {
            getLogger().info("Image preprocessing took " + elapsedSeconds + " seconds for "
                    + width + "x" + height + " at " + quality.key() + " quality.");
        }
        // The dithered image is cut into width x height tiles; adjusted tells callers that FIT
        // changed the requested size.
        return new PreparedMosaic(MosaicUtil.extractTiles(palette, width, height), width, height, adjusted);
    }

    private QualitySettings qualitySettings(QualityPreset preset) {
        // FAST and BALANCED ignore the configured sharpening and dithering; only HIGH and PHOTO
        // read the config values.
        return switch (preset) {
            case FAST -> new QualitySettings(ImageUtil.Interp.BILINEAR, false, 0.0D,
                    DitherRenderer.Dither.NONE, 1.0D, 1.0D);
            case BALANCED -> new QualitySettings(ImageUtil.Interp.BICUBIC, true, 0.0D,
                    DitherRenderer.Dither.BAYER8, 1.0D, 1.0D);
            case HIGH -> new QualitySettings(ImageUtil.Interp.BICUBIC, true, configuredSharpenStrength,
                    highDither, 1.0D, 1.0D);
            // PHOTO caps sharpening at 0.25, e.g. a configured 0.35 gives 0.25, and adds slight
            // contrast (1.06) and saturation (1.08) boosts.
            case PHOTO -> new QualitySettings(ImageUtil.Interp.BICUBIC, true,
                    Math.min(configuredSharpenStrength, 0.25D), photoDither, 1.06D, 1.08D);
        };
    }

    private QualityPreset parseRequestedQuality(Player player, String raw) {
        // A null or blank choice gets the default preset and skips the permission check; only an
        // explicit choice needs selection enabled or the admin permission.
        QualityPreset preset = QualityPreset.parse(raw, defaultQuality);
        if (raw != null && !raw.isBlank() && !allowQualitySelection && !player.hasPermission("imagetopainting.admin")) {
            throw new IllegalArgumentException("Player-selected quality presets are disabled by config.");
        }
        return preset;
    }

    private DitherRenderer.Dither parseDither(String raw, DitherRenderer.Dither fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        // Several spellings map to each algorithm; an unknown spelling silently uses the fallback
        // given by reloadLocal.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "none", "off" -> DitherRenderer.Dither.NONE;
            case "fs", "floyd", "floyd-steinberg", "floyd_steinberg" -> DitherRenderer.Dither.FS;
            case "ordered", "bayer", "bayer8" -> DitherRenderer.Dither.BAYER8;
            default -> fallback;
        };
    }

    private void dropAtFeet(Player player, ItemStack item) {
        // The consumer configures the item before it is added to the world.
        player.getWorld().dropItem(player.getLocation(), item, dropped -> configureDroppedMap(player, dropped));
    }

    private void configureDroppedMap(Player player, Item dropped) {
        dropped.setVelocity(new Vector(0, 0, 0));
        // A 20-tick pickup delay is one second at the normal tick rate; setting the owner stops
        // other players from picking the map up.
        dropped.setPickupDelay(20);
        dropped.setOwner(player.getUniqueId());
        // Keep mobs from picking up the dropped maps.
        dropped.setCanMobPickup(false);
    }

    /**
     * Bind cached, already-decoded tiles to live MapView renderers, creating
     * map views for missing or unknown IDs. No image decoding or resizing
     * happens here.
     */
    private List<Integer> createOrUpdateMaps(World world, List<Integer> existingIds, List<BufferedImage> tiles) {
        // The id list is padded with -1 or cut to the tile count, e.g. ids [5, 7] with four tiles
        // become [5, 7, -1, -1] and two new maps are created.
        List<Integer> ids = new ArrayList<>(existingIds);
        while (ids.size() < tiles.size()) ids.add(-1);
        if (ids.size() > tiles.size()) ids = new ArrayList<>(ids.subList(0, tiles.size()));
        for (int i = 0; i < tiles.size(); i++) {
            // An id whose map view no longer exists is treated like -1 and gets a fresh map, so
            // the returned list can differ from the input.
            MapView view = ids.get(i) >= 0 ? Bukkit.getMap(ids.get(i)) : null;
            if (view == null) {
                view = Bukkit.createMap(world);
                ids.set(i, view.getId());
            }
            bindRenderer(view, tiles.get(i));
        }
        return ids;
    }

    private MapView ensureMapForTile(RenderRegistry.Entry entry, int tileIndex, World fallbackWorld) throws IOException {
        // Used by give, place and frame; it creates a map only for the requested tile and reads
        // that tile back from the disk cache.
        List<Integer> ids = new ArrayList<>(entry.mapIds);
        while (ids.size() <= tileIndex) ids.add(-1);
        MapView view = ids.get(tileIndex) >= 0 ? Bukkit.getMap(ids.get(tileIndex)) : null;
        if (view == null) {
            view = Bukkit.createMap(worldFor(entry, fallbackWorld));
            ids.set(tileIndex, view.getId());
            // A new id is saved to the registry and copied into the caller's entry, so later tiles
            // in the same command see the updated list.
            registry.updateMapIds(entry.id, ids);
            entry.mapIds.clear();
            entry.mapIds.addAll(ids);
        }
        // The renderer is rebound every time, so a view restored without an image still shows the
        // cached tile; a missing cache file throws IOException here.
        bindRenderer(view, readTile(entry.id, tileIndex));
        return view;
    }

    private void bindRenderer(MapView view, BufferedImage image) {
        // The renderer list is copied before removal because removing while iterating the live
        // list would fail; this also drops the world renderer so only the image is drawn.
        new ArrayList<>(view.getRenderers()).forEach(view::removeRenderer);
        view.addRenderer(new StaticImageRenderer(image));
    }

    private ItemStack mapItem(MapView view) {
        ItemStack item = new ItemStack(Material.FILLED_MAP, 1);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        item.setItemMeta(meta);
        return item;
    }

    private void applyToSlots(RenderRegistry.Entry entry, List<FrameSlot> slots, int appliedWidth) throws IOException {
        List<ItemStack> maps = new ArrayList<>(slots.size());
        // Prepare the entire op before mutating frames. A missing cache file is
        // surfaced before any item frame is changed.
        for (int i = 0; i < slots.size(); i++) {
            // Slot i sits at column i % appliedWidth and row i / appliedWidth; e.g. with
            // appliedWidth 2, slot 3 is column 1, row 1, and that position is turned into a tile
            // index with the stored render width.
            int x = i % appliedWidth;
            int y = i / appliedWidth;
            int tileIndex = MosaicUtil.rowMajorIndex(x, y, entry.width);
            maps.add(mapItem(ensureMapForTile(entry, tileIndex, slots.get(i).frame.getWorld())));
        }
        // Frames change only after every map item was built, so a missing tile aborts without
        // touching any frame.
        for (int i = 0; i < slots.size(); i++) {
            slots.get(i).frame.setItem(maps.get(i));
            slots.get(i).frame.setRotation(Rotation.NONE);
        }
    }

    private void restoreMapsFromCacheAsync() {
        // The entry list is copied on the main thread before the async task starts, so the
        // background loop never iterates the live registry.
        List<RenderRegistry.Entry> entries = new ArrayList<>(registry.all());
        // Decode files off-thread, then create live maps on the main thread.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            List<PreparedRestore> prepared = new ArrayList<>();
            for (RenderRegistry.Entry entry : entries) {
                try {
                    List<BufferedImage> tiles = new ArrayList<>();
                    for (int i = 0; i < entry.tileCount(); i++) tiles.add(readTile(entry.id, i));
                    prepared.add(new PreparedRestore(entry.id, tiles));
                } catch (Exception ex) {
                    getLogger().warning("Render " + entry.displayName() + " could not be restored from cache: " + ex.getMessage());
                }
            }
            // MapView creation and renderer binding go back to the main thread once all entries
            // have been read.
            getServer().getScheduler().runTask(this, () -> {
                for (PreparedRestore restore : prepared) {
                    // Each entry is looked up again by id because it may have been deleted while
                    // tiles were being read.
                    RenderRegistry.Entry entry = registry.byId(restore.renderId);
                    if (entry == null) continue;
                    try {
                        List<Integer> ids = createOrUpdateMaps(worldFor(entry, firstWorld()), entry.mapIds, restore.tiles);
                        // The registry is written only when a map had to be recreated, leaving
                        // unchanged entries untouched.
                        if (!ids.equals(entry.mapIds)) registry.updateMapIds(entry.id, ids);
                    } catch (Exception ex) {
                        getLogger().warning("Map restore failed for " + entry.displayName() + ": " + ex.getMessage());
                    }
                }
            });
        });
    }

    private BufferedImage readTile(int renderId, int tileIndex) throws IOException {
        File tile = registry.tileFile(renderId, tileIndex);
        // A missing tile file and an unreadable one give different messages; ImageIO.read returns
        // null when no reader accepts the file.
        if (!tile.isFile()) throw new IOException("Missing cached tile " + tileIndex + " for render " + renderId + ".");
        BufferedImage image = ImageIO.read(tile);
        if (image == null) throw new IOException("Cached tile " + tileIndex + " is corrupt.");
        return image;
    }

    private void writeTiles(File folder, List<BufferedImage> tiles) throws IOException {
        folder.mkdirs();
        for (int i = 0; i < tiles.size(); i++) {
            File target = new File(folder, i + ".png");
            File tmp = new File(folder, i + ".png.tmp");
            // Writing to a .tmp file and moving it into place means a tile file is either the old
            // complete PNG or the new one, never half written.
            ImageIO.write(tiles.get(i), "png", tmp);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** Rejects a render whose stored map IDs contain duplicates. */
    private void ensureComplete(RenderRegistry.Entry entry) {
        // Lists shorter than the tile count pass, since ensureMapForTile creates missing maps;
        // only duplicates among the first tileCount ids are rejected.
        int expected = entry.tileCount();
        if (entry.mapIds.size() < expected) return;
        Set<Integer> seen = new HashSet<>();
        for (int id : entry.mapIds.subList(0, expected)) if (!seen.add(id)) {
            throw new IllegalArgumentException("Render " + entry.displayName() + " has duplicate map IDs and needs rebuild.");
        }
    }

    private FramePlan planGrid(Player player, BlockFace face, int distance, int width, int height, PlanMode mode) {
        // Fixed-frame placement uses the same geometry as air placement.
        return planAirGrid(player, face, distance, width, height, mode);
    }

    private FramePlan planAirGrid(Player player, BlockFace face, int distance, int width, int height, PlanMode mode) {
        // The top-left corner is the player's eye block moved distance blocks opposite to face;
        // e.g. face north with distance 1 puts the grid one block south of the eye, with frames
        // facing back toward the player.
        Block origin = player.getEyeLocation().getBlock().getRelative(face.getOppositeFace(), distance);
        return planFromOrigin(player.getWorld(), origin, face, width, height, mode);
    }

    private FramePlan planWallGrid(Player player, int width, int height, PlanMode mode) {
        // The trace stops at the first block within WALL_TRACE_DISTANCE; a hit on a top or bottom
        // face is refused because frames are laid out only on vertical faces.
        RayTraceResult hit = player.rayTraceBlocks(WALL_TRACE_DISTANCE);
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null || !isPlacementFace(hit.getHitBlockFace())) {
            throw new IllegalArgumentException("Look directly at the wall face where the lower-left corner of the image should be placed.");
        }
        BlockFace face = hit.getHitBlockFace();
        // Frames occupy the block in front of the wall face; the grid origin is moved up height -
        // 1 blocks, e.g. 2 blocks for a 3-tall image, because planFromOrigin lays rows downward.
        Block lowerLeftFront = hit.getHitBlock().getRelative(face);
        Block topLeftFront = lowerLeftFront.getRelative(BlockFace.UP, height - 1);
        return planFromOrigin(player.getWorld(), topLeftFront, face, width, height, mode);
    }

    private FramePlan planFromPlacement(World fallbackWorld, RenderRegistry.Entry entry, PlanMode mode) {
        if (entry.placement == null || entry.placement.face == null) throw new IllegalArgumentException("Render has no stored placement.");
        World world = Bukkit.getWorld(entry.placement.world);
        if (world == null) world = fallbackWorld;
        Block origin = world.getBlockAt(entry.placement.originX, entry.placement.originY, entry.placement.originZ);
        return planFromOrigin(world, origin, parseFace(entry.placement.face), entry.width, entry.height, mode);
    }

    private FramePlan planFromOrigin(World world, Block origin, BlockFace face, int width, int height, PlanMode mode) {
        // Columns run toward rightOf(face) and rows run downward from the origin, so slots come
        // out row by row from the top-left, the order applyToSlots expects.
        BlockFace right = rightOf(face);
        List<FrameSlot> slots = new ArrayList<>(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Block front = offset(origin, right, x).getRelative(BlockFace.DOWN, y);
                // Passable blocks such as grass count as free; any other solid block stops the
                // whole plan before anything is spawned.
                if (!front.isEmpty() && !front.isPassable()) {
                    throw new IllegalArgumentException("Frame space is obstructed at " + coords(front) + ".");
                }
                // findFrameAt may itself throw for a frame that faces the wrong way or for two
                // frames in one block.
                ItemFrame existing = findFrameAt(world, front, face);
                if (mode == PlanMode.REQUIRE_EXISTING && existing == null) {
                    throw new IllegalArgumentException("Missing item frame at " + coords(front) + ".");
                }
                if (mode == PlanMode.CREATE_ONLY && existing != null) {
                    throw new IllegalArgumentException("Item frame already exists at " + coords(front) + ".");
                }
                slots.add(new FrameSlot(front, existing));
            }
        }
        return new FramePlan(origin, face, slots);
    }

    private List<ItemFrame> ensureFrames(Player player, FramePlan plan) {
        List<ItemFrame> created = new ArrayList<>();
        try {
            for (FrameSlot slot : plan.slots) {
                // Slots that already hold a live frame are kept as they are; only empty slots get
                // a new frame.
                if (slot.frame != null && !slot.frame.isDead()) continue;
                // The consumer runs before the frame enters the world; throwing there when the
                // facing cannot be set stops that spawn and triggers the rollback below.
                ItemFrame frame = slot.front.getWorld().spawn(slot.front.getLocation().add(0.5, 0.5, 0.5), ItemFrame.class, entity -> {
                    entity.setFixed(true);
                    if (!entity.setFacingDirection(plan.face, true)) {
                        throw new IllegalStateException("Could not orient item frame " + plan.face.name().toLowerCase(Locale.ROOT) + ".");
                    }
                    entity.setPersistent(true);
                });
                // Fixed, persistent and facing are set again after spawning so the frame matches
                // the plan even if the spawn changed them.
                frame.setFixed(true);
                frame.setPersistent(true);
                frame.setFacingDirection(plan.face, true);
                created.add(frame);
                slot.frame = frame;
            }
            return created;
        } catch (RuntimeException ex) {
            // Only frames spawned in this call are removed, leaving reused frames and the world as
            // they were before the call.
            for (ItemFrame frame : created) if (!frame.isDead()) frame.remove();
            throw ex;
        }
    }

    private List<UUID> frameIds(List<FrameSlot> slots) {
        List<UUID> ids = new ArrayList<>(slots.size());
        // Missing or dead frames are skipped, so the stored UUID list can be shorter than the slot
        // count.
        for (FrameSlot slot : slots) if (slot.frame != null && !slot.frame.isDead()) ids.add(slot.frame.getUniqueId());
        return ids;
    }

    private static Block offset(Block origin, BlockFace direction, int distance) {
        return origin.getRelative(direction, distance);
    }

    private ItemFrame findFrameAt(World world, Block front, BlockFace face) {
        Location center = front.getLocation().add(0.5, 0.5, 0.5);
        ItemFrame found = null;
        // The 0.7 box finds candidates near the block centre; the squared distance under 1.0 then
        // keeps only frames within one block of the centre.
        for (Entity entity : world.getNearbyEntities(center, 0.7, 0.7, 0.7)) {
            if (!(entity instanceof ItemFrame frame) || frame.getLocation().distanceSquared(center) >= 1.0) continue;
            // Checks run in order, so a wrong-facing frame is reported before a duplicate in the
            // same block.
            if (frame.getFacing() != face) throw new IllegalArgumentException("Wrong-facing item frame at " + coords(front) + ".");
            if (found != null) throw new IllegalArgumentException("Duplicate item frames at " + coords(front) + ".");
            found = frame;
        }
        return found;
    }

    static BlockFace rightOf(BlockFace face) {
        // Right is as seen by someone facing the frame front, e.g. a north-facing frame is viewed
        // looking south, so its right is west.
        return switch (face) {
            case NORTH -> BlockFace.WEST;
            case SOUTH -> BlockFace.EAST;
            case EAST -> BlockFace.NORTH;
            case WEST -> BlockFace.SOUTH;
            default -> throw new IllegalArgumentException("Only north, east, south, and west are supported.");
        };
    }

    static Vector visualOffset(BlockFace face, int x, int y) {
        BlockFace right = rightOf(face);
        // The x step follows rightOf and y goes down; e.g. face north, x 2, y 1 gives (-2, -1, 0).
        return new Vector(right.getModX() * x, -y, right.getModZ() * x);
    }

    /**
     * A wall target is always the image's lower-left corner. The grid therefore
     * extends upward from this block on the wall plane.
     */
    static Vector wallTopLeftOffsetFromLowerLeft(int height) {
        // e.g. height 3 gives (0, 2, 0); heights of zero or less give no offset.
        return new Vector(0, Math.max(0, height - 1), 0);
    }

    static Vector wallFrontOffset(BlockFace face) {
        if (!isPlacementFace(face)) throw new IllegalArgumentException("Only north, east, south, and west are supported.");
        // The offset is the unit step out of the wall face, e.g. east gives (1, 0, 0).
        return new Vector(face.getModX(), face.getModY(), face.getModZ());
    }

    static BlockFace parseFace(String raw) {
        // One-letter forms are accepted, and case is ignored through the lowercase switch.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "n", "north" -> BlockFace.NORTH;
            case "e", "east" -> BlockFace.EAST;
            case "s", "south" -> BlockFace.SOUTH;
            case "w", "west" -> BlockFace.WEST;
            default -> throw new IllegalArgumentException("Direction must be north, east, south, or west.");
        };
    }

    static boolean isPlacementFace(BlockFace face) {
        return face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST || face == BlockFace.WEST;
    }

    record PlaceRequest(PlaceMode mode, BlockFace face, int distance) {}

    static PlaceRequest parsePlaceRequest(String[] args, int defaultDistance) {
        if (args.length < 3) throw new IllegalArgumentException(PLACE_USAGE);
        String modeOrFace = args[2].toLowerCase(Locale.ROOT);
        // "wall" takes no further arguments; any extra argument makes it a usage error.
        if ("wall".equals(modeOrFace)) {
            if (args.length != 3) throw new IllegalArgumentException("Usage: /itp place <name> wall");
            return new PlaceRequest(PlaceMode.WALL, null, 0);
        }
        if ("air".equals(modeOrFace)) {
            if (args.length < 4 || args.length > 5) {
                throw new IllegalArgumentException("Usage: /itp place <name> air <north|east|south|west> [distance]");
            }
            BlockFace face = parseFace(args[3]);
            int distance = args.length == 5 ? MosaicUtil.parsePositiveInt(args[4], "Distance") : defaultDistance;
            return new PlaceRequest(PlaceMode.AIR, face, distance);
        }
        // The remaining form is "<direction> [distance]" treated as air placement, e.g. "place
        // logo north 3" is AIR facing north at distance 3.
        if (args.length > 4) throw new IllegalArgumentException(PLACE_USAGE);
        BlockFace face = parseFace(args[2]);
        int distance = args.length == 4 ? MosaicUtil.parsePositiveInt(args[3], "Distance") : defaultDistance;
        return new PlaceRequest(PlaceMode.AIR, face, distance);
    }

    /** Charges the player for the given number of maps according to the configured payment mode. */
    private PaymentReceipt chargeIfNeeded(Player player, int maps) {
        // The disabled mode and the bypass permission both return a free receipt, so callers
        // always get a receipt whose allowed() is true here.
        if ("disabled".equals(paymentMode) || player.hasPermission("imagetopainting.economy.bypass")) {
            return EconomyHook.Charge.free();
        }
        if ("items".equals(paymentMode)) {
            // multiplyExact throws ArithmeticException instead of charging a wrapped total; e.g. 6
            // maps at 2 items each asks for 12 items.
            PaymentReceipt charge = ItemPayments.charge(player, paymentMaterial,
                    Math.multiplyExact(maps, itemsPerMap));
            if (!charge.allowed()) {
                Ui.err(player, "Not enough plain " + paymentMaterial.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                        + "; need " + (maps * itemsPerMap) + ". Customized items are not used for payment.");
            }
            return charge;
        }
        // Vault cost is price times maps, e.g. 10.0 x 6 = 60.00 in the message format.
        double total = pricePerMap * maps;
        // With Vault mode on but no provider the operation is free, with a warning, instead of
        // being blocked.
        if (!economy.hasEconomy()) {
            Ui.warn(player, "Economy is enabled but Vault has no economy provider; no charge was made.");
            return EconomyHook.Charge.free();
        }
        EconomyHook.Charge charge = economy.charge(player, total);
        if (!charge.allowed()) {
            Ui.err(player, "Not enough " + currencyName + " for this operation ("
                    + String.format(Locale.US, "%.2f", total) + ").");
        }
        return charge;
    }

    private World worldFor(RenderRegistry.Entry entry, World fallback) {
        // The placement world is used only when it is still loaded; otherwise the fallback, and
        // without one the first loaded world.
        if (entry.placement != null && entry.placement.world != null) {
            World world = Bukkit.getWorld(entry.placement.world);
            if (world != null) return world;
        }
        return fallback == null ? firstWorld() : fallback;
    }

    private World firstWorld() {
        if (Bukkit.getWorlds().isEmpty()) throw new IllegalStateException("No worlds are loaded.");
        return Bukkit.getWorlds().get(0);
    }

    private RenderRegistry.Entry requireEntry(String token) {
        RenderRegistry.Entry entry = registry.resolve(token);
        if (entry == null) throw new IllegalArgumentException("No render " + token + ".");
        return entry;
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        throw new IllegalArgumentException("Players only.");
    }

    private void requirePermission(CommandSender sender, String permission) {
        // The admin permission grants every subcommand permission checked here.
        if (!sender.hasPermission(permission) && !sender.hasPermission("imagetopainting.admin")) {
            throw new IllegalArgumentException("Missing permission: " + permission);
        }
    }

    private String qualityKey(QualityPreset quality) {
        QualitySettings s = qualitySettings(quality);
        // Joins the preset key and each resolved setting as name=value pairs separated by |, so
        // two renders with the same preset but different configured sharpening or dithering get
        // different keys.
        return "preset=" + quality.key() + "|dither=" + s.dither() + "|interp=" + s.interpolation()
                + "|multistep=" + s.multistep() + "|sharpen=" + s.sharpenAmount()
                + "|contrast=" + s.contrast() + "|saturation=" + s.saturation();
    }

    private String coords(Block block) {
        return block.getWorld().getName() + " " + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    private void migrateUploadsDirectory() {
        File uploads = new File(getDataFolder(), "uploads");
        if (!uploads.isDirectory()) return;
        File images = new File(getDataFolder(), "images");
        images.mkdirs();
        // The extension filter is case-insensitive because the name is lowercased first; listFiles
        // returns null on an I/O error, which ends the migration.
        File[] files = uploads.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg|jpeg|gif|bmp)$"));
        if (files == null) return;
        int copied = 0;
        for (File file : files) {
            File target = new File(images, file.getName());
            // Existing files in images/ are never overwritten, and uploads/ itself is never
            // changed, so repeating the migration on every reload only copies new files.
            if (!target.exists()) {
                try {
                    Files.copy(file.toPath(), target.toPath());
                    copied++;
                } catch (IOException ex) {
                    getLogger().warning("Could not migrate upload " + file.getName() + ": " + ex.getMessage());
                }
            }
        }
        if (copied > 0) {
            getLogger().info("Copied " + copied + " legacy upload(s) into images/. uploads/ was left intact.");
        }
    }

    private void replaceDirectory(File source, File target) throws IOException {
        // The old cache is removed first, and missing parent folders are created, before the
        // pending folder is moved into its place.
        deleteQuietly(target);
        target.getParentFile().mkdirs();
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void deleteQuietly(File file) {
        if (file == null || !file.exists()) return;
        try {
            // Children are deleted depth first because a directory must be empty before
            // Files.deleteIfExists can remove it.
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) deleteQuietly(child);
            }
            Files.deleteIfExists(file.toPath());
        } catch (IOException ignored) {
            // Cleanup is best-effort and must not change command success.
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The config flag is read on each join, so turning notices off takes effect after a reload
        // without a restart.
        if (!getConfig().getBoolean("updates.enabled", true) || updateChecker == null) return;
        updateChecker.notifyPlayerIfOutdated(event.getPlayer());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("help", "render", "list", "info", "delete", "give",
                    "place", "rebuild", "frame", "rename", "reload", "quality"), args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Render names are offered as the second argument of every subcommand that takes a name.
        if (args.length == 2 && Set.of("info", "delete", "give", "place", "rebuild", "frame", "quality", "rename").contains(sub)) {
            return filter(registry.renderNames(), args[1]);
        }
        if (("frame".equals(sub) || "place".equals(sub)) && args.length == 3) {
            return filter("place".equals(sub)
                    ? List.of("wall", "air", "north", "south", "east", "west")
                    : List.of("north", "east", "south", "west"), args[2]);
        }
        if ("place".equals(sub) && args.length == 4 && "air".equalsIgnoreCase(args[2])) {
            return filter(List.of("north", "south", "east", "west"), args[3]);
        }
        if ("render".equals(sub) && args.length == 6) {
            return filter(List.of("fit", "fill"), args[5]);
        }
        if ("render".equals(sub) && args.length == 7) {
            return filter(QualityPreset.keys(), args[6]);
        }
        if ("give".equals(sub) && args.length == 3) {
            return filter(MosaicUtil.giveSelectors(), args[2]);
        }
        if ("quality".equals(sub) && args.length == 3) return filter(QualityPreset.keys(), args[2]);
        return Collections.emptyList();
    }

    private List<String> filter(List<String> values, String prefix) {
        // Matching is a case-insensitive prefix test, e.g. "PL" offers "place".
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).collect(Collectors.toList());
    }

    /**
     * REQUIRE_EXISTING fails on an empty slot, CREATE_ONLY fails on an existing frame,
     * CREATE_OR_USE accepts both.
     */
    private enum PlanMode { REQUIRE_EXISTING, CREATE_ONLY, CREATE_OR_USE }

    /**
     * width and height are the final grid after any FIT adjustment, and adjusted records whether
     * that grid differs from the request.
     */
    private record PreparedMosaic(List<BufferedImage> tiles, int width, int height, boolean adjusted) {}
    private record QualitySettings(ImageUtil.Interp interpolation, boolean multistep, double sharpenAmount,
                                   DitherRenderer.Dither dither, double contrast, double saturation) {}
    private record FramePlan(Block origin, BlockFace face, List<FrameSlot> slots) {}
    /**
     * frame starts as the existing frame found by planning, or null, and ensureFrames fills in the
     * frame it spawns.
     */
    private static final class FrameSlot {
        private final Block front;
        private ItemFrame frame;
        private FrameSlot(Block front, ItemFrame frame) {
            this.front = front;
            this.frame = frame;
        }
    }
    private record PreparedRestore(int renderId, List<BufferedImage> tiles) {}

    /**
     * super(false) makes the renderer non-contextual, so one canvas serves all players; the image
     * is drawn on the first call and later calls return at once.
     */
    private static final class StaticImageRenderer extends MapRenderer {
        private final BufferedImage image;
        private boolean rendered;

        private StaticImageRenderer(BufferedImage image) {
            super(false);
            this.image = image;
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            if (rendered) return;
            canvas.drawImage(0, 0, image);
            rendered = true;
        }
    }
}
