// Stand-in server: base of the in-memory arrows and tridents of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/** Keeps its shooter and item; it never flies by itself. */
public abstract class StandinProjectile extends StandinEntity implements AbstractArrow {
    private ProjectileSource shooter;
    private ItemStack itemStack;

    protected StandinProjectile(EntityType type, StandinWorld world, Location loc, ItemStack item) {
        super(type, world, loc, 0.5, 0.5);
        this.itemStack = item;
    }

    @Override
    public ProjectileSource getShooter() { return shooter; }

    @Override
    public void setShooter(ProjectileSource source) { this.shooter = source; }
}
