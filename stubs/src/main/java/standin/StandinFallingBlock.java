// Stand-in server: in-memory FallingBlock of the Paper stand-in (it never falls or lands by itself); not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;

public class StandinFallingBlock extends StandinEntity implements FallingBlock {
    /**
     * Stays null until setBlockData is called; a falling block on a real server always carries
     * block data.
     */
    private BlockData blockData;
    private boolean dropItem = true;
    private boolean hurtEntities;
    private boolean cancelDrop;

    public StandinFallingBlock(StandinWorld world, Location loc) {
        super(EntityType.FALLING_BLOCK, world, loc, 0.98, 0.98);
    }

    @Override
    public BlockData getBlockData() { return blockData; }

    public void setBlockData(BlockData data) { this.blockData = data; }

    @Override
    public void setDropItem(boolean drop) { this.dropItem = drop; }

    @Override
    public boolean getCancelDrop() { return cancelDrop; }

    @Override
    public void setCancelDrop(boolean cancelDrop) { this.cancelDrop = cancelDrop; }

    @Override
    public void setHurtEntities(boolean hurtEntities) { this.hurtEntities = hurtEntities; }
}
