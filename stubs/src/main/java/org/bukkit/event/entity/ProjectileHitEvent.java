// Stand-in of Paper 1.21.1's org.bukkit.event.entity.ProjectileHitEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private final Entity hitEntity;
    private final Block hitBlock;
    /**
     * hitFace is never readable and there is no setCancelled, unlike Bukkit's getHitBlockFace and
     * setCancelled.
     */
    private final BlockFace hitFace;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) {
        super(projectile);
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
        this.hitFace = hitFace;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }
}
