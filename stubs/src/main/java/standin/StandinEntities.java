// Stand-in server: factory of the in-memory entities of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Zombie;

/** Creates entities for World.spawn and friends; they are not yet added to the world. */
public final class StandinEntities {

    private StandinEntities() {
    }

    public static Entity create(Class<? extends Entity> type, StandinWorld world, Location loc) {
        // Abstract types such as Monster, Mob, LivingEntity, Projectile and Display get a fixed
        // concrete kind here (a zombie, a cow, an arrow, an item display), whereas a real server
        // refuses to spawn abstract entity types and supports many kinds this stub rejects.
        if (type == Zombie.class || type == Monster.class) return new StandinZombie(world, loc);
        if (type == Tameable.class) return new StandinTameable(world, loc);
        if (type == Mob.class || type == LivingEntity.class) return new StandinMob(EntityType.COW, world, loc);
        if (type == ArmorStand.class) return new StandinArmorStand(world, loc);
        if (type == Item.class) return new StandinItem(world, loc);
        if (type == ExperienceOrb.class) return new StandinExperienceOrb(world, loc);
        if (type == FallingBlock.class) return new StandinFallingBlock(world, loc);
        if (type == Trident.class) return new StandinTrident(world, loc);
        if (type == Arrow.class || type == AbstractArrow.class || type == Projectile.class) return new StandinArrow(world, loc);
        if (type == BlockDisplay.class) return new StandinBlockDisplay(world, loc);
        if (type == ItemDisplay.class || type == Display.class) return new StandinItemDisplay(world, loc);
        if (type == LightningStrike.class) return new StandinLightningStrike(world, loc, false);
        if (HumanEntity.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Players join through StandinServer.join, they are not spawned");
        }
        throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
    }
}
