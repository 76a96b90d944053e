// Stand-in for the Bukkit server API.
package org.bukkit.configuration;

import java.util.Set;

/**
 * Only five of Bukkit's section methods.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
}
