// Stand-in of Paper 1.21.1's org.bukkit.entity.Display (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setTeleportDuration(int duration);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setGlowColorOverride(Color color);

    /**
     * Only FIXED exists in this stub; Bukkit also defines VERTICAL, HORIZONTAL and CENTER.
     */
    enum Billboard {
        FIXED
    }

    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15) throw new IllegalArgumentException("Block brightness out of range: " + blockLight);
            if (skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Sky brightness out of range: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        @Override
        public int hashCode() { return blockLight * 31 + skyLight; }
    }
}
