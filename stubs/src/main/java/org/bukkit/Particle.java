// Stand-in of Paper 1.21.1's org.bukkit.Particle (only the constants TelbeZa names); not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    ANGRY_VILLAGER, BLOCK(BlockData.class), CAMPFIRE_COSY_SMOKE, CLOUD, COMPOSTER, CRIMSON_SPORE, CRIT,
    DAMAGE_INDICATOR, DRAGON_BREATH, DUST(DustOptions.class), ENCHANT, END_ROD, EXPLOSION, EXPLOSION_EMITTER,
    FIREWORK, FLAME, GUST, GUST_EMITTER_LARGE, HAPPY_VILLAGER, HEART, ITEM(ItemStack.class), LARGE_SMOKE, LAVA,
    PORTAL, REVERSE_PORTAL, SCULK_SOUL, SMOKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SQUID_INK, SWEEP_ATTACK;

    private final Class<?> dataType;

    Particle() { this(Void.class); }

    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** The class of the data the particle needs; Void when it takes none. */
    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }
    }
}
