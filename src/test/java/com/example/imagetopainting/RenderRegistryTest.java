/*
 * Checks RenderRegistry's name rules, renaming and its loading of renders.yml from a temporary
 * data folder. registryWith builds a registry over that folder and creates one render per name,
 * each with a freshly reserved id and a 1x1 FILL layout; refusal returns the
 * IllegalArgumentException message.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderRegistryTest {
    @TempDir
    File data;

    private RenderRegistry registryWith(String... names) {
        RenderRegistry registry = new RenderRegistry(data, Logger.getAnonymousLogger());
        for (String name : names) {
            registry.createRender(registry.reserveId(), new ImageUtil.LoadedImage(null, "images/a.png", ImageUtil.SourceType.LOCAL, "h"),
                    1, 1, MosaicUtil.RenderMode.FILL, List.of(), name, QualityPreset.HIGH, "key");
        }
        return registry;
    }

    private static String refusal(Runnable action) {
        return assertThrows(IllegalArgumentException.class, action::run).getMessage();
    }

    @Test
    void namesMustHaveTheFormatAvoidReservedWordsAndIdsAndBeFreeInAnyCase() {
        RenderRegistry registry = registryWith("Logo");
        assertTrue(refusal(() -> RenderRegistry.validateRenderName("two words")).startsWith("Render names must be 1-32 characters"));
        assertTrue(refusal(() -> RenderRegistry.validateRenderName("x".repeat(33))).startsWith("Render names must be"));
        // A row keyword in any case, a bare number and a value shaped like itp-3 are all refused
        // as reserved.
        for (String reserved : List.of("Row", "12", "itp-3")) {
            assertEquals("Render name '" + reserved + "' is reserved. Try a descriptive name like spawn-logo.",
                    refusal(() -> RenderRegistry.validateRenderName(reserved)));
        }
        assertEquals("Render name 'LOGO' is already in use.", refusal(() -> registry.validateNewName("LOGO")));
        // A second, empty registry over the same folder still refuses "logo", so the render
        // created by the first one was saved to disk and read back.
        assertEquals("Render name 'logo' is already in use.", refusal(() -> registryWith().validateNewName("logo")));
    }

    @Test
    void renameRefusesAnotherRendersNameButTakesACaseVariantOfItsOwn() {
        RenderRegistry registry = registryWith("logo", "banner");
        // Another render's name is refused in any case, yet a render may take a case variant of
        // its own name, which changes its display name.
        assertEquals("Render name 'Banner' is already in use.", refusal(() -> registry.rename("logo", "Banner")));
        assertEquals("LOGO", registry.rename("logo", "LOGO").displayName());
        assertEquals("No render nope.", refusal(() -> registry.rename("nope", "other")));
    }

    @Test
    void aNewerOrCorruptRendersFileIsRefusedAndKept() throws Exception {
        Path file = data.toPath().resolve("renders.yml");
        // A higher schema version, unparseable YAML and an entry with a malformed id each make the
        // constructor throw IllegalStateException, and the file must still hold the exact text
        // written, so a failed load leaves it untouched.
        for (String text : List.of("_schemaVersion: 4\nrenders: {}\n", "renders: [unclosed\n", "renders:\n  x:\n    id: y\n")) {
            Files.writeString(file, text);
            assertThrows(IllegalStateException.class, () -> new RenderRegistry(data, Logger.getAnonymousLogger()));
            assertEquals(text, Files.readString(file));
        }
    }
}
