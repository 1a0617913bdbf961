// Stand-in of Paper 1.21.1's org.bukkit.plugin.ServicesManager (only what TelbeZa calls); not the real API.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
