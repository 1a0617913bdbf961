// Stand-in server: in-memory ArmorStand of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class StandinArmorStand extends StandinLivingEntity implements ArmorStand {
    public StandinArmorStand(StandinWorld world, Location loc) {
        super(EntityType.ARMOR_STAND, world, loc, 0.5, 1.975, 1.7775, 20.0);
    }
}
