// Stand-in server: base of the in-memory display entities of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Keeps the transformation, durations, billboard, brightness and glow colour the code sets. */
public abstract class StandinDisplay extends StandinEntity implements Display {
    /**
     * Only stored here; on a Paper server the new transformation is also sent to every client that
     * can see the display.
     */
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDuration;
    private int teleportDuration;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private Color glowColorOverride;

    protected StandinDisplay(EntityType type, StandinWorld world, Location loc) {
        super(type, world, loc, 0, 0);
    }

    @Override
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    @Override
    public void setInterpolationDuration(int duration) { this.interpolationDuration = duration; }

    @Override
    public void setTeleportDuration(int duration) {
        if (duration < 0 || duration > 59) throw new IllegalArgumentException("duration must be between 0 and 59");
        this.teleportDuration = duration;
    }

    @Override
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    @Override
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }

    @Override
    public void setGlowColorOverride(Color color) { this.glowColorOverride = color; }
}
