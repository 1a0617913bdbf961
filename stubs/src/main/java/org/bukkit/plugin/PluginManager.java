// Stand-in of Paper 1.21.1's org.bukkit.plugin.PluginManager (only what TelbeZa calls); not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
