// Stand-in of Paper 1.21.1's org.bukkit.event.entity.ProjectileLaunchEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

// Bukkit's extends EntitySpawnEvent; the stand-in goes straight to EntityEvent.
public class ProjectileLaunchEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public ProjectileLaunchEvent(Entity what) {
        super(what);
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }
}
