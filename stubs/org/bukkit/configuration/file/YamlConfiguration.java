// Stand-in for the Bukkit server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    YamlConfiguration(Map<?, ?> map) { super(map); }

    public static YamlConfiguration loadConfiguration(File file) {
        Object root = null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Parse errors pass silently; Bukkit logs them.
            root = new Yaml().load(reader);
        } catch (Exception e) {
            // a missing or unreadable file gives an empty configuration
        }
        return new YamlConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
    }
}
