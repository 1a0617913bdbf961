// Stand-in server: a generic in-memory Monster (warden, wither, elder guardian...) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;

public class StandinMonster extends StandinMob implements Monster {

    public StandinMonster(EntityType type, StandinWorld world, Location loc) {
        super(type, world, loc);
        this.deathExp = 5;
    }
}
