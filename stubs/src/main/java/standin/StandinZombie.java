// Stand-in server: in-memory Zombie of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;

/** Eye height 1.74, 20 health, 2 armour; drops one rotten flesh and 5 experience when a player kills it. */
public class StandinZombie extends StandinMonster implements Zombie {
    private boolean adult = true;

    public StandinZombie(StandinWorld world, Location loc) {
        super(EntityType.ZOMBIE, world, loc);
        getAttribute(Attribute.GENERIC_ARMOR).setBaseValue(2);
        deathDrops.add(new ItemStack(Material.ROTTEN_FLESH));
    }

    @Override
    public double getEyeHeight() { return adult ? 1.74 : 0.93; }

    @Override
    public void setAdult() {
        adult = true;
        height = 1.95;
        width = 0.6;
    }
}
