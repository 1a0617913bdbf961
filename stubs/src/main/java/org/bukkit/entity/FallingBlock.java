// Stand-in of Paper 1.21.1's org.bukkit.entity.FallingBlock (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {

    BlockData getBlockData();

    void setDropItem(boolean drop);

    /** Whether the block neither places nor drops when it lands. */
    boolean getCancelDrop();

    void setCancelDrop(boolean cancelDrop);

    void setHurtEntities(boolean hurtEntities);
}
