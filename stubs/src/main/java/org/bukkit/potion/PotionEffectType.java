// Stand-in of Paper 1.21.1's org.bukkit.potion.PotionEffectType (only what TelbeZa calls); not the real API.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = new Simple("speed");
    public static final PotionEffectType SLOWNESS = new Simple("slowness");
    public static final PotionEffectType MINING_FATIGUE = new Simple("mining_fatigue");
    public static final PotionEffectType JUMP_BOOST = new Simple("jump_boost");
    public static final PotionEffectType REGENERATION = new Simple("regeneration");
    public static final PotionEffectType RESISTANCE = new Simple("resistance");
    public static final PotionEffectType INVISIBILITY = new Simple("invisibility");
    public static final PotionEffectType NIGHT_VISION = new Simple("night_vision");
    public static final PotionEffectType WEAKNESS = new Simple("weakness");
    public static final PotionEffectType ABSORPTION = new Simple("absorption");
    public static final PotionEffectType SLOW_FALLING = new Simple("slow_falling");
    public static final PotionEffectType DARKNESS = new Simple("darkness");

    /** The effect's key name, e.g. "slowness" (upper case, like Bukkit's legacy getName). */
    public abstract String getName();

    @Override
    public String toString() {
        return "PotionEffectType[" + getName() + "]";
    }

    private static final class Simple extends PotionEffectType {
        private final String key;

        Simple(String key) {
            this.key = key;
        }

        @Override
        public String getName() {
            // Upper-cases the key for every type (slowness gives SLOWNESS), whereas Bukkit's
            // legacy names differ for some types, such as SLOW and JUMP.
            return key.toUpperCase(java.util.Locale.ROOT);
        }
    }
}
