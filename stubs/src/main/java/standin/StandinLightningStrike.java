// Stand-in server: in-memory LightningStrike of the Paper stand-in (recorded, deals nothing); not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public class StandinLightningStrike extends StandinEntity implements LightningStrike {
    private final boolean effect;

    public StandinLightningStrike(StandinWorld world, Location loc, boolean effect) {
        super(EntityType.LIGHTNING_BOLT, world, loc, 0, 0);
        this.effect = effect;
    }
}
