/*
 * Checks that Version.parse accepts and orders dotted numeric versions, then runs
 * ConfigMigrator.migrate on a temporary config.yml that is missing, current or not valid YAML.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.configuration.InvalidConfigurationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Version ordering, and ConfigMigrator, which compares config-version with it. */
class VersionTest {
    /**
     * Both strings must parse, or orElseThrow fails the test.
     */
    private static int compare(String a, String b) { return Version.parse(a).orElseThrow().compareTo(Version.parse(b).orElseThrow()); }

    @Test
    void partsCompareAsNumbersAndAMissingPartIsZero() {
        assertEquals(0, compare("1.4", " v1.4.0 "));
        assertTrue(compare("1.10.0", "1.9.2") > 0);
        // A lone 2 ranks above 1.99.99 because the first part decides.
        assertTrue(compare("2", "1.99.99") > 0);
        // Arrays.asList accepts the null entry, which List.of would reject with a
        // NullPointerException.
        assertTrue(Arrays.asList(null, "", "1.4-beta", "1..4", "version").stream().allMatch(t -> Version.parse(t).isEmpty()));
        assertTrue(UpdateChecker.outdated("1.4.0", "1.4.1"));
        // 1.4 equals 1.4.0, and a latest version that does not parse is not counted as newer.
        assertTrue(!UpdateChecker.outdated("1.4.0", "1.4") && !UpdateChecker.outdated("1.4.0", "soon"));
    }

    @Test
    void aCurrentConfigIsLeftAloneAndInvalidYamlIsRefusedAndKept(@TempDir Path folder) throws Exception {
        Path config = folder.resolve("config.yml");
        assertNull(ConfigMigrator.migrate(config));
        for (String current : new String[] {"config-version: 1.4.0\nlimits: {}\n", "config-version: '1.5'\n"}) {
            Files.writeString(config, current);
            // A current config gives null and its text stays unchanged.
            assertNull(ConfigMigrator.migrate(config));
            assertEquals(current, Files.readString(config));
        }
        Files.writeString(config, "economy: [broken\n");
        assertThrows(InvalidConfigurationException.class, () -> ConfigMigrator.migrate(config));
        assertEquals("economy: [broken\n", Files.readString(config));
        try (var files = Files.list(folder)) {
            // Exactly one entry proves no backup or temporary file was left beside config.yml.
            assertEquals(1, files.count());
        }
    }
}
