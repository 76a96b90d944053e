// Stand-in for the Bukkit server API.
package org.bukkit.configuration.file;

import java.util.*;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Paths are plain top-level keys and deep is ignored; Bukkit resolves dotted paths and nested
 * keys.
 */
public abstract class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    FileConfiguration(Map<?, ?> map) { map.forEach((key, value) -> values.put(String.valueOf(key), value)); }

    public Set<String> getKeys(boolean deep) { return values.keySet(); }

    public ConfigurationSection getConfigurationSection(String path) {
        return values.get(path) instanceof Map<?, ?> map ? new YamlConfiguration(map) : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }
}
