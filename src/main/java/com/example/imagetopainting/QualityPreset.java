package com.example.imagetopainting;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The processing presets a render is made with; ImageToPainting.qualitySettings maps each one. */
public enum QualityPreset {
    FAST,
    BALANCED,
    HIGH,
    PHOTO;

    public String key() { return name().toLowerCase(Locale.ROOT); }

    public static List<String> keys() { return Arrays.stream(values()).map(QualityPreset::key).toList(); }

    /** Null or blank gives the fallback; anything that is not a preset key is refused. */
    public static QualityPreset parse(String raw, QualityPreset fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        for (QualityPreset preset : values()) if (preset.key().equalsIgnoreCase(raw.trim())) return preset;
        throw new IllegalArgumentException("Quality must be " + String.join(", ", keys()) + ".");
    }
}
