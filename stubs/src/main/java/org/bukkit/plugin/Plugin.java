// Stand-in of Paper 1.21.1's org.bukkit.plugin.Plugin (only what TelbeZa calls); not the real API.
package org.bukkit.plugin;

public interface Plugin {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void onDisable();

    void onEnable();

    String getName();
}
