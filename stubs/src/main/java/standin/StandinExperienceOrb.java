// Stand-in server: in-memory ExperienceOrb of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;

public class StandinExperienceOrb extends StandinEntity implements ExperienceOrb {
    private int experience;

    public StandinExperienceOrb(StandinWorld world, Location loc) {
        super(EntityType.EXPERIENCE_ORB, world, loc, 0.5, 0.5);
    }

    @Override
    public int getExperience() { return experience; }

    @Override
    public void setExperience(int value) { this.experience = value; }
}
