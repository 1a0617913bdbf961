// Stand-in server: a generic in-memory Mob (any mob type the tests need) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

/** No AI is simulated: the AI flag is only kept. Size and health follow the type. */
public class StandinMob extends StandinLivingEntity implements Mob {

    public StandinMob(EntityType type, StandinWorld world, Location loc) {
        super(type, world, loc, width(type), height(type), height(type) * 0.85, maxHealth(type));
        this.deathExp = 1 + (int) (maxHealth(type) / 10);
    }

    static double maxHealth(EntityType type) {
        return switch (type) {
            case COW -> 10;
            case WOLF -> 8;
            case WARDEN -> 500;
            case WITHER -> 300;
            case ENDER_DRAGON -> 200;
            case ELDER_GUARDIAN -> 80;
            default -> 20;
        };
    }

    static double height(EntityType type) {
        return switch (type) {
            case COW -> 1.4;
            case WOLF -> 0.85;
            case WARDEN -> 2.9;
            case WITHER -> 3.5;
            case ENDER_DRAGON -> 8.0;
            case ELDER_GUARDIAN -> 1.9975;
            case ZOMBIE -> 1.95;
            default -> 1.8;
        };
    }

    static double width(EntityType type) {
        return switch (type) {
            case COW -> 0.9;
            case WOLF -> 0.6;
            case WARDEN -> 0.9;
            case WITHER -> 0.9;
            case ENDER_DRAGON -> 16.0;
            case ELDER_GUARDIAN -> 1.9975;
            default -> 0.6;
        };
    }
}
