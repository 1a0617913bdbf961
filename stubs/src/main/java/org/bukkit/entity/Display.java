// Stand-in of Paper 1.21.1's org.bukkit.entity.Display (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDuration();

    void setInterpolationDuration(int duration);

    int getTeleportDuration();

    void setTeleportDuration(int duration);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    Brightness getBrightness();

    void setBrightness(Brightness brightness);

    Color getGlowColorOverride();

    void setGlowColorOverride(Color color);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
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

        public int getBlockLight() { return blockLight; }

        public int getSkyLight() { return skyLight; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        @Override
        public int hashCode() { return blockLight * 31 + skyLight; }
    }
}
