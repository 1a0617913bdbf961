// Stand-in of Paper 1.21.1's org.bukkit.potion.PotionEffect (only what TelbeZa calls); not the real API.
package org.bukkit.potion;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true);
    }

    /**
     * This form marks the effect ambient, whereas Bukkit's three-argument constructor defaults
     * ambient to false; the display in toString then shows the duration in brackets.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, true);
    }

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isInfinite() { return duration == INFINITE_DURATION; }

    /** Copy with another duration (the stand-in keeps remaining ticks this way). */
    public PotionEffect withDuration(int newDuration) {
        return new PotionEffect(type, newDuration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
