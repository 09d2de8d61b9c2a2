/*
 * Keeps a persistent catalogue of map-art renders keyed by an internal integer ID, stored in
 * renders.yml under the data folder, with a tile cache beside it for each render. The constructor
 * loads the file. It upgrades the current schema or migrates older YAML and JSON layouts after
 * backing them up, and it fails startup with IllegalStateException when the file is unreadable,
 * newer or corrupt. Each successful public mutation changes the in-memory entries, refreshes the
 * lowercase lookup index when names or membership change, and rewrites the whole file through a
 * temporary file and a move. Public methods that touch the maps synchronize on the registry, and
 * nextId only grows at runtime, so IDs handed out are not reused after a delete.
 */
package com.example.imagetopainting;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class RenderRegistry {
    /**
     * Written as _schemaVersion; load refuses files with a higher value and backs up and upgrades
     * files with a lower one.
     */
    public static final int SCHEMA_VERSION = 3;
    /**
     * The whole trimmed string must match 1 to 32 ASCII letters, digits, underscores or hyphens,
     * e.g. spawn-logo passes while 'my logo' fails on the space.
     */
    private static final Pattern RENDER_NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * Compared in lowercase by validateRenderName, so 'List' or 'N' is rejected as well as 'list'.
     */
    private static final Set<String> RESERVED_NAMES = Set.of(
            "help", "render", "list", "info", "delete", "give", "place", "frame", "rebuild", "quality",
            "rename", "reload", "full", "row", "column", "col", "region", "fit", "fill",
            "fast", "balanced", "high", "photo", "north", "south", "east", "west", "n", "s", "e", "w");

    private final File dataFolder;
    private final File file;
    /**
     * Root of the tile and pending caches; created in the constructor.
     */
    private final File cacheFolder;
    private final Logger logger;

    /**
     * Where a render was last placed: world name, origin block coordinates, the BlockFace constant
     * name and the spawned entity IDs; updatePlacement replaces the whole object each time.
     */
    public static final class Placement {
        public String world;
        public int originX;
        public int originY;
        public int originZ;
        public String face;
        /**
         * UUIDs held as strings, in the form written to YAML.
         */
        public final List<String> entityIds = new ArrayList<>();
    }

    /**
     * One render as persisted; fields are public and mutable, and the instances returned by
     * lookups are the live registry objects, so changes made to them outside the registry reach
     * the file only with the next save.
     */
    public static final class Entry {
        public int id;
        public String name;
        /**
         * Extra lookup keys, unique and in insertion order; migration fills them with old IDs.
         */
        public final Set<String> aliases = new LinkedHashSet<>();
        public String source;
        public ImageUtil.SourceType sourceType = ImageUtil.SourceType.LOCAL;
        public int width;
        public int height;
        /**
         * Default used for entries whose stored data has no mode.
         */
        public String mode = "fill";
        /**
         * Map IDs supplied by the caller; findByMapId scans these lists to trace a map ID back to
         * its render.
         */
        public final List<Integer> mapIds = new ArrayList<>();
        public String contentHash;
        public String qualityKey;
        /**
         * Stored as the preset key string; load re-parses it through QualityPreset.parse and falls
         * back to HIGH if that throws IllegalArgumentException.
         */
        public String qualityPreset = QualityPreset.HIGH.key();
        public long createdAt;
        public long updatedAt;
        public Placement placement;

        /** Returns the user-facing render name. */
        public String displayId() { return displayName(); }

        /**
         * Falls back to legacy-<id> when name is null or blank, e.g. legacy-7 for ID 7.
         */
        public String displayName() {
            return name != null && !name.isBlank() ? name : "legacy-" + id;
        }

        /**
         * Number of map tiles, e.g. a render 4 wide and 3 high needs 12 tiles.
         */
        public int tileCount() { return width * height; }
    }

    /**
     * Keyed by internal ID in insertion order, which decides which entry wins a shared alias
     * during indexing and which one findByMapId returns first.
     */
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    /**
     * Normalized (trimmed, lowercased) names and aliases mapped to IDs; resolve reads only this
     * map, so anything not indexed here cannot be found.
     */
    private final Map<String, Integer> aliasIndex = new HashMap<>();
    private final Map<String, Integer> nameIndex = new HashMap<>();
    /**
     * Next ID to hand out; raised past any ID seen during load, indexing or createRender, and
     * never lowered at runtime.
     */
    private int nextId = 1;

    /**
     * Loading happens inside the constructor, so a corrupt or too-new renders.yml surfaces here as
     * IllegalStateException and no registry is created.
     */
    public RenderRegistry(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.file = new File(dataFolder, "renders.yml");
        this.cacheFolder = new File(dataFolder, "cache");
        this.logger = logger;
        this.cacheFolder.mkdirs();
        load();
    }

    /**
     * Returns a fresh list sorted by ascending ID rather than by insertion order; the list is
     * read-only, but its Entry objects are the live ones.
     */
    public synchronized Collection<Entry> all() {
        List<Entry> sorted = new ArrayList<>(entries.values());
        sorted.sort(Comparator.comparingInt(e -> e.id));
        return Collections.unmodifiableList(sorted);
    }

    /**
     * Direct lookup by internal ID; names and aliases go through resolve.
     */
    public synchronized Entry byId(int id) { return entries.get(id); }

    /**
     * Matches names and aliases case-insensitively after trimming, e.g. ' Spawn-Logo ' finds
     * spawn-logo; a bare number resolves only if it was recorded as an alias during migration.
     */
    public synchronized Entry resolve(String token) {
        if (token == null || token.isBlank()) return null;
        String trimmed = token.trim();
        Integer id = aliasIndex.get(normalizeAlias(trimmed));
        return id == null ? null : entries.get(id);
    }

    /**
     * Display names in ascending ID order, as built by all().
     */
    public synchronized List<String> renderNames() {
        return all().stream().map(Entry::displayName).toList();
    }

    /**
     * Throws when the name fails the format or reserved checks, or when any existing name or alias
     * already claims it case-insensitively.
     */
    public synchronized void validateNewName(String name) {
        String clean = validateRenderName(name);
        Integer owner = aliasIndex.get(normalizeAlias(clean));
        if (owner != null) throw new IllegalArgumentException("Render name '" + clean + "' is already in use.");
    }

    /**
     * The owner check lets an entry take a different casing of its own name or one of its own
     * aliases. The old name is not kept as an alias, so it stops resolving once the indexes are
     * rebuilt.
     */
    public synchronized Entry rename(String currentToken, String newName) {
        Entry entry = resolve(currentToken);
        if (entry == null) throw new IllegalArgumentException("No render " + currentToken + ".");
        String clean = validateRenderName(newName);
        Integer owner = aliasIndex.get(normalizeAlias(clean));
        // owner is an Integer and entry.id an int, so this compares by value after unboxing.
        if (owner != null && owner != entry.id) throw new IllegalArgumentException("Render name '" + clean + "' is already in use.");
        entry.name = clean;
        entry.updatedAt = System.currentTimeMillis();
        rebuildIndexes();
        save();
        return entry;
    }

    /**
     * Saves at once so the advanced counter survives a restart even if createRender is never
     * called for this ID.
     */
    public synchronized int reserveId() {
        int id = nextId++;
        save();
        return id;
    }

    /**
     * Takes the ID from the caller, normally one from reserveId. The name is checked for format
     * and uniqueness before anything is stored, so a rejected name leaves memory and file
     * unchanged; a null preset is recorded as HIGH.
     */
    public synchronized Entry createRender(int id, ImageUtil.LoadedImage image, int width, int height,
                                           MosaicUtil.RenderMode mode, List<Integer> mapIds,
                                           String name, QualityPreset qualityPreset, String qualityKey) {
        String cleanName = validateRenderName(name);
        // Re-validates the cleaned name and then checks it against the alias index.
        validateNewName(cleanName);
        Entry entry = new Entry();
        entry.id = id;
        entry.name = cleanName;
        entry.source = image.canonicalSource();
        entry.sourceType = image.sourceType();
        entry.width = width;
        entry.height = height;
        entry.mode = mode.storageName();
        entry.mapIds.addAll(mapIds);
        entry.contentHash = image.contentHash();
        entry.qualityPreset = (qualityPreset == null ? QualityPreset.HIGH : qualityPreset).key();
        entry.qualityKey = qualityKey;
        entry.createdAt = System.currentTimeMillis();
        entry.updatedAt = entry.createdAt;
        entries.put(id, entry);
        // Keeps nextId ahead when the caller supplies an ID that did not come from reserveId.
        if (id >= nextId) nextId = id + 1;
        // Only this entry is indexed; nothing else changed, so a full rebuild is not needed.
        index(entry);
        save();
        return entry;
    }

    /**
     * Replaces the tile layout and content metadata of an existing render. Name, aliases, source
     * and placement stay as they are, so the indexes need no refresh; an unknown ID is ignored
     * without saving.
     */
    public synchronized void updateRender(int id, int width, int height, MosaicUtil.RenderMode mode,
                                          List<Integer> mapIds, String contentHash,
                                          QualityPreset qualityPreset, String qualityKey) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        entry.width = width;
        entry.height = height;
        entry.mode = mode.storageName();
        entry.mapIds.clear();
        entry.mapIds.addAll(mapIds);
        entry.contentHash = contentHash;
        entry.qualityPreset = (qualityPreset == null ? QualityPreset.HIGH : qualityPreset).key();
        entry.qualityKey = qualityKey;
        entry.updatedAt = System.currentTimeMillis();
        save();
    }

    /**
     * An unknown ID is ignored without saving; the IDs are copied into the entry's own list rather
     * than kept by reference.
     */
    public synchronized void updateMapIds(int id, List<Integer> mapIds) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        entry.mapIds.clear();
        entry.mapIds.addAll(mapIds);
        entry.updatedAt = System.currentTimeMillis();
        save();
    }

    /**
     * Builds a new Placement that replaces any earlier one; null UUIDs in the list are skipped and
     * a null list gives no entity IDs.
     */
    public synchronized void updatePlacement(int id, World world, int originX, int originY, int originZ,
                                             BlockFace face, List<UUID> entityIds) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        Placement p = new Placement();
        p.world = world.getName();
        p.originX = originX;
        p.originY = originY;
        p.originZ = originZ;
        p.face = face.name();
        if (entityIds != null) for (UUID uuid : entityIds) if (uuid != null) p.entityIds.add(uuid.toString());
        entry.placement = p;
        entry.updatedAt = System.currentTimeMillis();
        save();
    }

    /**
     * Returns false when the token resolves to nothing. The entry is removed and the file saved
     * before the tile cache folder is deleted; a cache deletion failure is only logged, so the
     * result is still true.
     */
    public synchronized boolean deleteEntry(String token) {
        Entry entry = resolve(token);
        if (entry == null) return false;
        entries.remove(entry.id);
        rebuildIndexes();
        save();
        deleteRenderCache(entry.id);
        return true;
    }

    /**
     * Linear scan in insertion order; if two entries list the same map ID, the earlier one is
     * returned.
     */
    public synchronized Entry findByMapId(int mapId) {
        for (Entry entry : entries.values()) if (entry.mapIds.contains(mapId)) return entry;
        return null;
    }

    /**
     * Tile cache layout is cache/renders/<id>/ with one PNG per tile index, e.g. tileFile(7, 3) is
     * cache/renders/7/3.png; these path helpers create nothing on disk.
     */
    public File renderCacheFolder(int id) {
        return new File(cacheFolder, "renders" + File.separator + id);
    }

    public File tileFile(int renderId, int tileIndex) {
        return new File(renderCacheFolder(renderId), tileIndex + ".png");
    }

    /**
     * Resolves cache/pending/<name> without checking the name; creating or clearing the folder is
     * up to the caller.
     */
    public File pendingFolder(String name) {
        return new File(cacheFolder, "pending" + File.separator + name);
    }

    /**
     * Rebuilds the whole document from memory each time, so keys that the model does not hold are
     * dropped from the file. The YAML goes to renders.yml.tmp and is then moved over renders.yml,
     * atomically where the file system allows. IOException is logged and swallowed, so callers
     * cannot tell that a save failed.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("_schemaVersion", SCHEMA_VERSION);
        yaml.set("_nextId", nextId);
        for (Entry entry : entries.values()) {
            String base = "renders." + entry.id;
            yaml.set(base + ".id", entry.id);
            // Stores displayName, so an entry with no name is written as legacy-<id>.
            yaml.set(base + ".name", entry.displayName());
            yaml.set(base + ".aliases", new ArrayList<>(entry.aliases));
            yaml.set(base + ".source.value", entry.source);
            yaml.set(base + ".source.type", entry.sourceType.name().toLowerCase(Locale.ROOT));
            yaml.set(base + ".width", entry.width);
            yaml.set(base + ".height", entry.height);
            yaml.set(base + ".mode", entry.mode);
            yaml.set(base + ".maps", entry.mapIds);
            yaml.set(base + ".contentHash", entry.contentHash);
            yaml.set(base + ".qualityPreset", entry.qualityPreset);
            yaml.set(base + ".qualityKey", entry.qualityKey);
            yaml.set(base + ".createdAt", entry.createdAt);
            yaml.set(base + ".updatedAt", entry.updatedAt);
            // The placement section is left out when there is none; loadCurrent treats a missing
            // section as no placement.
            if (entry.placement != null) {
                yaml.set(base + ".placement.world", entry.placement.world);
                yaml.set(base + ".placement.origin.x", entry.placement.originX);
                yaml.set(base + ".placement.origin.y", entry.placement.originY);
                yaml.set(base + ".placement.origin.z", entry.placement.originZ);
                yaml.set(base + ".placement.face", entry.placement.face);
                yaml.set(base + ".placement.entities", entry.placement.entityIds);
            }
        }
        try {
            dataFolder.mkdirs();
            File tmp = new File(dataFolder, file.getName() + ".tmp");
            yaml.save(tmp);
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicFailed) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            logger.warning("Failed saving render registry: " + ex.getMessage());
        }
    }

    /**
     * Chooses one of three paths. With no renders.yml, it imports renders.json if present. A
     * readable file with a renders section or schema 3 loads as the current format, after a backup
     * if its schema is older. Anything else is treated as the legacy per-image layout: it is
     * backed up, imported along with any renders.json, then rewritten in the current format.
     * Indexes are rebuilt last on every path.
     */
    private void load() {
        entries.clear();
        aliasIndex.clear();
        nameIndex.clear();
        if (!file.exists()) {
            migrateLegacyJsonIfPresent();
            // ensureSchema3Defaults(0) always reports a change, so this saves whenever the JSON
            // import produced entries.
            if (!entries.isEmpty() && ensureSchema3Defaults(0)) save();
            rebuildIndexes();
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // The exception aborts startup without writing, so the unreadable file stays in place.
            throw new IllegalStateException("Cannot load renders.yml; original file preserved. Restore a valid backup before starting the plugin.", ex);
        }
        int oldSchema = yaml.getInt("_schemaVersion", 0);
        if (oldSchema > SCHEMA_VERSION) {
            throw new IllegalStateException("renders.yml uses a newer schema; original file preserved. Use the matching plugin version.");
        }
        // A schema-3 file with no renders section still takes this path and simply loads zero
        // entries.
        if (yaml.isConfigurationSection("renders") || oldSchema == SCHEMA_VERSION) {
            if (oldSchema < SCHEMA_VERSION) backup(file);
            loadCurrent(yaml);
            // Saves when names or presets were repaired or when the file was older than schema 3,
            // which stamps the new schema version.
            if (ensureSchema3Defaults(oldSchema)) save();
        } else {
            backup(file);
            loadLegacyYaml(yaml);
            migrateLegacyJsonIfPresent();
            ensureSchema3Defaults(0);
            save();
        }
        rebuildIndexes();
    }

    /**
     * A failure in any single entry aborts the whole load, unlike the legacy importers, which skip
     * bad entries.
     */
    private void loadCurrent(YamlConfiguration yaml) {
        nextId = Math.max(1, yaml.getInt("_nextId", 1));
        ConfigurationSection section = yaml.getConfigurationSection("renders");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                Entry entry = new Entry();
                // The stored id takes precedence over the section key; a non-numeric key without
                // an id throws NumberFormatException and the load fails.
                entry.id = yaml.getInt("renders." + key + ".id", Integer.parseInt(key));
                entry.name = yaml.getString("renders." + key + ".name", null);
                entry.aliases.addAll(yaml.getStringList("renders." + key + ".aliases"));
                entry.source = yaml.getString("renders." + key + ".source.value");
                entry.sourceType = parseSourceType(yaml.getString("renders." + key + ".source.type", "local"));
                entry.width = yaml.getInt("renders." + key + ".width", 1);
                entry.height = yaml.getInt("renders." + key + ".height", 1);
                entry.mode = yaml.getString("renders." + key + ".mode", "fill");
                entry.mapIds.addAll(yaml.getIntegerList("renders." + key + ".maps"));
                entry.contentHash = yaml.getString("renders." + key + ".contentHash", null);
                entry.qualityPreset = yaml.getString("renders." + key + ".qualityPreset", QualityPreset.HIGH.key());
                entry.qualityKey = yaml.getString("renders." + key + ".qualityKey", null);
                entry.createdAt = yaml.getLong("renders." + key + ".createdAt", System.currentTimeMillis());
                entry.updatedAt = yaml.getLong("renders." + key + ".updatedAt", entry.createdAt);
                if (yaml.isConfigurationSection("renders." + key + ".placement")) {
                    Placement placement = new Placement();
                    placement.world = yaml.getString("renders." + key + ".placement.world", null);
                    placement.originX = yaml.getInt("renders." + key + ".placement.origin.x", 0);
                    placement.originY = yaml.getInt("renders." + key + ".placement.origin.y", 0);
                    placement.originZ = yaml.getInt("renders." + key + ".placement.origin.z", 0);
                    placement.face = yaml.getString("renders." + key + ".placement.face", null);
                    placement.entityIds.addAll(yaml.getStringList("renders." + key + ".placement.entities"));
                    entry.placement = placement;
                }
                // Two sections that map to the same ID, e.g. key 7 carrying id 3 next to key 3,
                // are rejected rather than merged.
                if (entries.putIfAbsent(entry.id, entry) != null) {
                    throw new IllegalArgumentException("Duplicate internal render ID " + entry.id);
                }
                if (entry.id >= nextId) nextId = entry.id + 1;
            } catch (Exception ex) {
                throw new IllegalStateException("Corrupt render entry '" + key + "'; original renders.yml preserved.", ex);
            }
        }
    }

    /**
     * This layout keys each image by a top-level ID with a sizes subsection, and every size
     * becomes its own render; keys starting with an underscore are skipped.
     */
    private void loadLegacyYaml(YamlConfiguration yaml) {
        nextId = Math.max(1, yaml.getInt("_nextId", 1));
        for (String key : yaml.getKeys(false)) {
            if (key.startsWith("_")) continue;
            try {
                ConfigurationSection sizes = yaml.getConfigurationSection(key + ".sizes");
                if (sizes == null) continue;
                boolean first = true;
                for (String sizeKey : sizes.getKeys(false)) {
                    Entry entry = new Entry();
                    // Only the first size may keep the old ID, and parsePublicId accepts both 12
                    // and itp-12. Later sizes, or a first size whose ID is taken or unparsable,
                    // get the next free ID.
                    Integer oldId = first ? parsePublicId(key) : null;
                    entry.id = oldId != null && !entries.containsKey(oldId) ? oldId : nextAvailableId();
                    // The old key is kept as an alias whenever it differs from the new ID, e.g.
                    // key itp-12 mapped to ID 12 keeps itp-12, so resolve still finds it.
                    if (!String.valueOf(entry.id).equals(key)) entry.aliases.add(key);
                    entry.name = "legacy-" + entry.id;
                    entry.source = migrateSourcePrefix(yaml.getString(key + ".source", ""));
                    entry.sourceType = ImageUtil.isHttpSource(entry.source) ? ImageUtil.SourceType.URL : ImageUtil.SourceType.LOCAL;
                    // Explicit width and height win; otherwise the size key is split on x, e.g.
                    // 4x3 gives width 4 and height 3, and a malformed key gives 1.
                    entry.width = yaml.getInt(key + ".sizes." + sizeKey + ".width", widthFromSizeKey(sizeKey));
                    entry.height = yaml.getInt(key + ".sizes." + sizeKey + ".height", heightFromSizeKey(sizeKey));
                    entry.mode = yaml.getString(key + ".sizes." + sizeKey + ".mode", "fill");
                    entry.mapIds.addAll(yaml.getIntegerList(key + ".sizes." + sizeKey + ".maps"));
                    entry.createdAt = System.currentTimeMillis();
                    entry.updatedAt = entry.createdAt;
                    String worldName = yaml.getString(key + ".sizes." + sizeKey + ".world", null);
                    String face = yaml.getString(key + ".sizes." + sizeKey + ".face", null);
                    // A placement is kept if either world or face was recorded; this importer
                    // reads no entity IDs, so its list stays empty.
                    if (worldName != null || face != null) {
                        Placement placement = new Placement();
                        placement.world = worldName;
                        placement.face = face;
                        placement.originX = yaml.getInt(key + ".sizes." + sizeKey + ".origin.x", 0);
                        placement.originY = yaml.getInt(key + ".sizes." + sizeKey + ".origin.y", 0);
                        placement.originZ = yaml.getInt(key + ".sizes." + sizeKey + ".origin.z", 0);
                        entry.placement = placement;
                    }
                    entries.put(entry.id, entry);
                    if (entry.id >= nextId) nextId = entry.id + 1;
                    first = false;
                }
            } catch (Exception ex) {
                logger.warning("Skipped legacy render entry '" + key + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Reads renders.json with regular expressions rather than a JSON parser. Each match is a
     * quoted key followed by a braced body that ends at the first closing brace, so only flat
     * objects are read whole. Each block gets a fresh ID with its old key as an alias, and the
     * result is saved at once; the JSON file is backed up but left in place.
     */
    private void migrateLegacyJsonIfPresent() {
        File json = new File(dataFolder, "renders.json");
        if (!json.isFile()) return;
        backup(json);
        try {
            String text = Files.readString(json.toPath());
            Matcher blocks = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{(.*?)\\}\\s*(?:,|$)", Pattern.DOTALL).matcher(text);
            while (blocks.find()) {
                try {
                    String oldId = blocks.group(1);
                    String body = blocks.group(2);
                    Entry entry = new Entry();
                    // Old JSON keys are never reused as IDs, unlike in the legacy YAML importer.
                    entry.id = nextAvailableId();
                    entry.aliases.add(oldId);
                    entry.name = "legacy-" + entry.id;
                    entry.source = migrateSourcePrefix(stringValue(body, "source", ""));
                    entry.sourceType = ImageUtil.isHttpSource(entry.source) ? ImageUtil.SourceType.URL : ImageUtil.SourceType.LOCAL;
                    // tilesW and tilesH are the tile counts; a missing or out-of-range value gives
                    // 1.
                    entry.width = intValue(body, "tilesW", 1);
                    entry.height = intValue(body, "tilesH", 1);
                    entry.mode = stringValue(body, "mode", "fill");
                    entry.mapIds.addAll(mapIdsValue(body));
                    entry.createdAt = System.currentTimeMillis();
                    entry.updatedAt = entry.createdAt;
                    entries.put(entry.id, entry);
                } catch (Exception ex) {
                    logger.warning("Skipped one legacy JSON render: " + ex.getMessage());
                }
            }
            save();
        } catch (Exception ex) {
            logger.warning("Could not migrate renders.json: " + ex.getMessage());
        }
    }

    /**
     * Later puts overwrite earlier ones for the same normalized key, so when two entries share a
     * name or alias, the entry indexed last wins.
     */
    private void index(Entry entry) {
        if (entry.name != null && !entry.name.isBlank()) {
            nameIndex.put(normalizeAlias(entry.name), entry.id);
            aliasIndex.put(normalizeAlias(entry.name), entry.id);
        }
        for (String alias : entry.aliases) {
            if (alias != null && !alias.isBlank()) aliasIndex.put(normalizeAlias(alias), entry.id);
        }
    }

    /**
     * Also raises nextId past every present ID but never lowers it, so the IDs of deleted renders
     * stay retired.
     */
    private void rebuildIndexes() {
        aliasIndex.clear();
        nameIndex.clear();
        for (Entry entry : entries.values()) {
            index(entry);
            if (entry.id >= nextId) nextId = entry.id + 1;
        }
    }

    /**
     * Normalizes loaded entries and reports whether the file needs rewriting. Entries from schemas
     * older than 3 gain the aliases <id>, itp-<id> and legacy-<id>. Names are then checked in
     * iteration order: a name that fails validateRenderName, or that repeats an earlier name
     * case-insensitively, is replaced by a unique legacy name, so the first holder keeps it.
     */
    private boolean ensureSchema3Defaults(int oldSchema) {
        boolean changed = false;
        Set<String> used = new LinkedHashSet<>();
        for (Entry entry : entries.values()) {
            boolean legacyName = oldSchema < 3;
            if (legacyName) {
                changed |= addAlias(entry, String.valueOf(entry.id));
                changed |= addAlias(entry, "itp-" + entry.id);
                changed |= addAlias(entry, "legacy-" + entry.id);
            }
            String candidate = entry.name == null ? "" : entry.name.trim();
            if (!isValidNameForLoad(candidate) || used.contains(normalizeAlias(candidate))) {
                String fallback = uniqueLegacyName(entry.id, used);
                entry.name = fallback;
                changed = true;
                logger.info("Assigned migrated render name '" + fallback + "' to internal ID " + entry.id + ".");
            } else {
                entry.name = candidate;
                used.add(normalizeAlias(candidate));
            }
            try {
                // A successful parse stores that preset's key; if parse throws
                // IllegalArgumentException, the preset resets to HIGH and counts as a change.
                entry.qualityPreset = QualityPreset.parse(entry.qualityPreset, QualityPreset.HIGH).key();
            } catch (IllegalArgumentException ex) {
                entry.qualityPreset = QualityPreset.HIGH.key();
                changed = true;
            }
        }
        // An older schema always forces a save so the file is restamped at version 3.
        return changed || oldSchema < SCHEMA_VERSION;
    }

    /**
     * True only when the alias is non-blank and was not already present.
     */
    private static boolean addAlias(Entry entry, String alias) {
        return alias != null && !alias.isBlank() && entry.aliases.add(alias);
    }

    /**
     * Appends -2, -3 and so on until the name is unused, e.g. legacy-5 then legacy-5-2, and claims
     * the result in used.
     */
    private String uniqueLegacyName(int id, Set<String> used) {
        String base = "legacy-" + id;
        String candidate = base;
        int suffix = 2;
        while (used.contains(normalizeAlias(candidate))) candidate = base + "-" + suffix++;
        used.add(normalizeAlias(candidate));
        return candidate;
    }

    /**
     * Returns the trimmed name. Names that parse as a positive public ID are rejected too, e.g.
     * 12, ITP-12 and itp-0012, while 0 does not parse as one.
     */
    public static String validateRenderName(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (!RENDER_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Render names must be 1-32 characters using letters, numbers, underscore, or hyphen. Example: spawn-logo");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (RESERVED_NAMES.contains(lower) || parsePublicIdToken(lower) != null) {
            throw new IllegalArgumentException("Render name '" + name + "' is reserved. Try a descriptive name like spawn-logo.");
        }
        return name;
    }

    /**
     * Used during load, where an invalid stored name is replaced rather than thrown.
     */
    private static boolean isValidNameForLoad(String raw) {
        try {
            validateRenderName(raw);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Skips IDs already present and consumes the returned one, e.g. with nextId 3 and entries 3
     * and 4 present, it returns 5 and leaves nextId at 6.
     */
    private int nextAvailableId() {
        while (entries.containsKey(nextId)) nextId++;
        return nextId++;
    }

    private static Integer parsePublicId(String token) { return parsePublicIdToken(token); }

    /**
     * Strips an optional itp- prefix in any case and accepts only positive integers, e.g. itp-7
     * gives 7, while 0, -3 and abc give null.
     */
    private static Integer parsePublicIdToken(String token) {
        String clean = token.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("itp-")) clean = clean.substring(4);
        try {
            int value = Integer.parseInt(clean);
            return value > 0 ? value : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Trim plus ROOT lowercase is the single key form for every index lookup; null maps to the
     * empty string.
     */
    private static String normalizeAlias(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Anything other than url in any case, null included, counts as a local source.
     */
    private static ImageUtil.SourceType parseSourceType(String raw) {
        return "url".equalsIgnoreCase(raw) ? ImageUtil.SourceType.URL : ImageUtil.SourceType.LOCAL;
    }

    /**
     * Backslashes become slashes, and sources under uploads/ are remapped to images/ keeping only
     * the file name, e.g. uploads\sub\cat.png becomes images/cat.png; a null source becomes empty.
     */
    private static String migrateSourcePrefix(String source) {
        if (source == null) return "";
        String normalized = source.replace('\\', '/');
        if (normalized.toLowerCase(Locale.ROOT).startsWith("uploads/")) {
            return "images/" + new File(normalized).getName();
        }
        return normalized;
    }

    private static int widthFromSizeKey(String key) {
        try { return Integer.parseInt(key.split("x", 2)[0]); } catch (Exception ex) { return 1; }
    }

    private static int heightFromSizeKey(String key) {
        try { return Integer.parseInt(key.split("x", 2)[1]); } catch (Exception ex) { return 1; }
    }

    /**
     * Finds the first quoted string value for the key anywhere in the body; the value ends at the
     * next double quote, and a missing key yields def.
     */
    private static String stringValue(String body, String key, String def) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : def;
    }

    /**
     * Reads an integer that may be negative; a missing key or a value outside int range yields
     * def.
     */
    private static int intValue(String body, String key, int def) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(body);
        if (!m.find()) return def;
        try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ex) { return def; }
    }

    /**
     * Takes the first mapIds array and collects every integer inside it, skipping tokens that
     * overflow int; a missing array gives an empty list.
     */
    private static List<Integer> mapIdsValue(String body) {
        List<Integer> ids = new ArrayList<>();
        Matcher array = Pattern.compile("\"mapIds\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL).matcher(body);
        if (!array.find()) return ids;
        Matcher nums = Pattern.compile("-?\\d+").matcher(array.group(1));
        while (nums.find()) {
            try { ids.add(Integer.parseInt(nums.group())); } catch (NumberFormatException ignored) { }
        }
        return ids;
    }

    /**
     * Copies into backups/migration-<UTC yyyyMMdd-HHmmss>/ under the same file name. Backups
     * within the same second share a folder, and a same-named file is overwritten; failures are
     * logged and do not stop the migration.
     */
    private void backup(File source) {
        try {
            File folder = new File(dataFolder, "backups" + File.separator + "migration-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now()));
            folder.mkdirs();
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info("Backed up " + source.getName() + " before migration.");
        } catch (IOException ex) {
            logger.warning("Could not back up " + source.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * A missing folder is ignored; failures are logged through the server logger rather than the
     * registry's own.
     */
    private void deleteRenderCache(int id) {
        File folder = renderCacheFolder(id);
        if (!folder.exists()) return;
        try { deleteRecursively(folder); }
        catch (IOException ex) { Bukkit.getLogger().warning("Could not delete render cache for " + id + ": " + ex.getMessage()); }
    }

    /**
     * Depth-first, so children are removed before their directory. If listing fails, the children
     * are skipped and deleting the non-empty directory throws, which the caller logs.
     */
    private static void deleteRecursively(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        Files.deleteIfExists(file.toPath());
    }
}
