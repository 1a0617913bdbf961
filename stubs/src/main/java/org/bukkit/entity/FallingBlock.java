// Stand-in of Paper 1.21.1's org.bukkit.entity.FallingBlock (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {

    BlockData getBlockData();

    void setDropItem(boolean drop);

    void setHurtEntities(boolean hurtEntities);
}
