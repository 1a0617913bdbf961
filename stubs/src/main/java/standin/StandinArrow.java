// Stand-in server: in-memory Arrow of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class StandinArrow extends StandinProjectile implements Arrow {

    public StandinArrow(StandinWorld world, Location loc) {
        super(EntityType.ARROW, world, loc, new ItemStack(Material.ARROW));
    }
}
