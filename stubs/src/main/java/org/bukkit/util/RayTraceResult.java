// Stand-in of Paper 1.21.1's org.bukkit.util.RayTraceResult (only what TelbeZa calls); not the real API.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit's, this stub has no getHitPosition and overrides neither equals nor hashCode, so
 * two results for the same hit compare unequal.
 */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        if (hitPosition == null) throw new IllegalArgumentException("hitPosition is null");
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity) { this(hitPosition, null, null, hitEntity); }

    public Block getHitBlock() { return hitBlock; }

    public BlockFace getHitBlockFace() { return hitBlockFace; }

    public Entity getHitEntity() { return hitEntity; }

    @Override
    public String toString() {
        return "RayTraceResult[hitPosition=" + hitPosition + ",hitBlock=" + hitBlock + ",hitBlockFace=" + hitBlockFace
                + ",hitEntity=" + hitEntity + "]";
    }
}
