// Stand-in for the Paper server API: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    /** Nested sections are kept as maps of their own, so a section is a view into its parent. */
    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) { this.values = values; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof Map<?, ?>) {
                for (String child : section(entry.getValue()).getKeys(true)) keys.add(entry.getKey() + "." + child);
            }
        }
        return keys;
    }

    public Object get(String path) {
        Object current = values;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }

    public boolean contains(String path) { return get(path) != null; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = values;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = map.get(parts[i]);
            if (!(child instanceof Map<?, ?>)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                map.put(parts[i], child);
            }
            map = (Map<String, Object>) child;
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value instanceof List<?> list ? new ArrayList<>(list) : value);
    }

    /**
     * Any Map counts as a section here, even one passed to set; Bukkit counts only
     * ConfigurationSection values, so a plain Map stays a plain value there.
     */
    public boolean isConfigurationSection(String path) { return get(path) instanceof Map<?, ?>; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map<?, ?> ? section(value) : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map<?, ?> ? def : value.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Bukkit keeps only strings and primitive wrappers; this stub adds any non-null item's
        // text, so a nested list or map becomes a string too.
        if (get(path) instanceof List<?> list) for (Object item : list) if (item != null) result.add(item.toString());
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number n) result.add(n.intValue());
                else if (item instanceof String text) {
                    try { result.add(Integer.parseInt(text.trim())); } catch (NumberFormatException ignored) { }
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static ConfigurationSection section(Object map) { return new ConfigurationSection((Map<String, Object>) map); }
}
