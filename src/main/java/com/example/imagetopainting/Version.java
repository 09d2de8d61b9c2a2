/*
 * Parses an optional v prefix and dot-separated numbers, then orders versions part by part with
 * missing parts as zero. So 1.10 sorts after 1.9, and 1.4 equals 1.4.0. ConfigMigrator compares
 * config-version with it.
 */
package com.example.imagetopainting;

import java.util.Optional;
import java.util.regex.Pattern;

/** A dotted version such as 1.4.0 or v1.10; a missing part counts as 0, so 1.4 equals 1.4.0. */
public final class Version implements Comparable<Version> {
    private static final Pattern FORMAT = Pattern.compile("[vV]?\\d+(\\.\\d+)*");

    private final long[] parts;

    private Version(long[] parts) { this.parts = parts; }

    public static Optional<Version> parse(String text) {
        // Text such as "1.4-beta" or "" gives empty rather than throwing.
        if (text == null || !FORMAT.matcher(text.trim()).matches()) return Optional.empty();
        String[] pieces = text.trim().replaceFirst("^[vV]", "").split("\\.");
        long[] parts = new long[pieces.length];
        try {
            // Only digits pass the pattern, so the one failure left here is a part too large for a
            // long.
            for (int i = 0; i < pieces.length; i++) parts[i] = Long.parseLong(pieces[i]);
        } catch (NumberFormatException tooLong) {
            return Optional.empty();
        }
        return Optional.of(new Version(parts));
    }

    @Override
    public int compareTo(Version other) {
        // Example, 1.10 against 1.9: the first parts tie at 1, then 10 beats 9.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int order = Long.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (order != 0) return order;
        }
        return 0;
    }
}
