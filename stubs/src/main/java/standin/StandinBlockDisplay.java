// Stand-in server: in-memory BlockDisplay of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;

public class StandinBlockDisplay extends StandinDisplay implements BlockDisplay {
    private BlockData block = Material.AIR.createBlockData();

    public StandinBlockDisplay(StandinWorld world, Location loc) {
        super(EntityType.BLOCK_DISPLAY, world, loc);
    }

    @Override
    public void setBlock(BlockData block) { this.block = block; }
}
