// Stand-in server: an in-memory tameable mob (a wolf) of the Paper stand-in; not the real server.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;

public class StandinTameable extends StandinMob implements Tameable {
    private boolean tamed;
    private UUID owner;

    public StandinTameable(StandinWorld world, Location loc) {
        super(EntityType.WOLF, world, loc);
    }

    @Override
    public boolean isTamed() { return tamed; }

    @Override
    public UUID getOwnerUniqueId() { return owner; }

    /** Tames it for that owner (null untames it). */
    public void setOwnerUniqueId(UUID owner) {
        this.owner = owner;
        this.tamed = owner != null;
    }
}
