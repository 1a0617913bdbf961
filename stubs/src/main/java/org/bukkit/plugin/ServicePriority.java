// Stand-in of Paper 1.21.1's org.bukkit.plugin.ServicePriority (only what TelbeZa calls); not the real API.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
