// Stand-in of Paper 1.21.1's org.bukkit.projectiles.ProjectileSource (only what TelbeZa calls); not the real API.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
