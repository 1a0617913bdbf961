// Stand-in of Paper 1.21.1's org.bukkit.block.Block (only what TelbeZa and the stand-in use); not the real API.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    /** A new Location at the block's lower north-west corner. */
    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    boolean isLiquid();

    boolean isPassable();

    boolean applyBoneMeal(BlockFace face);

    boolean breakNaturally();

    boolean breakNaturally(ItemStack tool);

    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);

    BlockState getState();
}
