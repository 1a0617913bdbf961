// Stand-in of Paper 1.21.1's org.bukkit.enchantments.Enchantment (only the vanilla enchantments TelbeZa reads, plus a few for tests); not the real API.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Enchantment {

    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment EFFICIENCY = vanilla("efficiency", 5);
    public static final Enchantment UNBREAKING = vanilla("unbreaking", 3);
    public static final Enchantment LOOTING = vanilla("looting", 3);

    private final String name;
    private final int maxLevel;

    protected Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
    }

    private static Enchantment vanilla(String name, int maxLevel) {
        Enchantment e = new Enchantment(name, maxLevel) { };
        BY_NAME.put(name, e);
        return e;
    }

    /** Stand-in helper: the enchantment with this minecraft key (e.g. "unbreaking"), or null. */
    public static Enchantment byName(String name) { return BY_NAME.get(name); }

    public String getName() { return name; }

    public int getMaxLevel() { return maxLevel; }

    public int getStartLevel() { return 1; }

    @Override
    public String toString() { return "Enchantment[minecraft:" + name + "]"; }
}
