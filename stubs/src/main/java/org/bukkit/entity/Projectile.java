// Stand-in of Paper 1.21.1's org.bukkit.entity.Projectile (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {

    ProjectileSource getShooter();

    void setShooter(ProjectileSource source);
}
