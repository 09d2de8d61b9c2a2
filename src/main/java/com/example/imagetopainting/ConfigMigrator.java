package com.example.imagetopainting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Brings a config.yml from before 1.4.0 up to date, keeping every value that it sets. */
public final class ConfigMigrator {
    static final String CONFIG_VERSION = "1.4.0";

    private ConfigMigrator() {}

    /**
     * Returns the backup's path after a migration, or null when the file is missing or current.
     * The file is replaced only by a complete new one, so a failure leaves it as it was.
     */
    public static Path migrate(Path config) throws IOException, InvalidConfigurationException {
        if (!Files.isRegularFile(config)) return null;
        YamlConfiguration current = new YamlConfiguration();
        current.loadFromString(Files.readString(config, StandardCharsets.UTF_8));
        Version target = Version.parse(CONFIG_VERSION).orElseThrow();
        if (Version.parse(current.getString("config-version")).filter(v -> v.compareTo(target) >= 0).isPresent()) return null;

        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = ConfigMigrator.class.getResourceAsStream("/config.yml")) {
            if (in == null) throw new IOException("The bundled config.yml is missing.");
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        Path backup = config.resolveSibling("config.yml.backup-" + stamp);
        Files.copy(config, backup, StandardCopyOption.REPLACE_EXISTING);
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key) && !current.contains(key)) current.set(key, defaults.get(key));
        }
        current.set("config-version", CONFIG_VERSION);
        Path tmp = config.resolveSibling(config.getFileName() + ".tmp");
        Files.writeString(tmp, current.saveToString(), StandardCharsets.UTF_8);
        Files.move(tmp, config, StandardCopyOption.REPLACE_EXISTING);
        return backup;
    }
}
