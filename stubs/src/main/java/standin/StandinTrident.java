// Stand-in server: in-memory thrown Trident of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.ItemStack;

public class StandinTrident extends StandinProjectile implements Trident {

    public StandinTrident(StandinWorld world, Location loc) {
        super(EntityType.TRIDENT, world, loc, new ItemStack(Material.TRIDENT));
    }
}
