// Stand-in server: in-memory BlockData of the Paper stand-in (plain, Ageable crops, Levelled fluids); not the real server.
package standin;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

/** The state of one block: its material, plus an age for crops or a level for fluids. */
public class StandinBlockData implements BlockData {
    /** Maximum age of the ageing blocks, by material name (names absent from Material are simply never used). */
    private static final Map<String, Integer> MAX_AGE = Map.ofEntries(
            Map.entry("WHEAT", 7), Map.entry("CARROTS", 7), Map.entry("POTATOES", 7), Map.entry("BEETROOTS", 3),
            Map.entry("NETHER_WART", 3), Map.entry("MELON_STEM", 7), Map.entry("PUMPKIN_STEM", 7),
            Map.entry("SWEET_BERRY_BUSH", 3), Map.entry("COCOA", 2), Map.entry("TORCHFLOWER_CROP", 1),
            Map.entry("PITCHER_CROP", 4), Map.entry("CACTUS", 15), Map.entry("SUGAR_CANE", 15), Map.entry("FIRE", 15),
            Map.entry("FROSTED_ICE", 3), Map.entry("KELP", 25), Map.entry("CHORUS_FLOWER", 5));

    protected final Material material;

    protected StandinBlockData(Material material) {
        this.material = material;
    }

    /** The default state of a material: age 0 for crops, level 0 (a source) for water and lava. */
    public static BlockData create(Material material) {
        Integer maxAge = MAX_AGE.get(material.name());
        if (maxAge != null) return new Crop(material, 0, maxAge);
        if (material == Material.WATER || material == Material.LAVA) return new Fluid(material, 0);
        return new StandinBlockData(material);
    }

    @Override
    public Material getMaterial() { return material; }

    protected String properties() { return ""; }

    /** Like Minecraft's state string, e.g. minecraft:wheat[age=3]. */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + properties();
    }

    @Override
    public StandinBlockData clone() {
        try {
            return (StandinBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData d && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() { return getAsString().hashCode(); }

    @Override
    public String toString() { return "StandinBlockData{" + getAsString() + "}"; }

    /** A block with an age 0..max: crops, stems, berries, cactus, fire... */
    public static class Crop extends StandinBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        Crop(Material material, int age, int maximumAge) {
            super(material);
            this.age = age;
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() { return age; }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge) {
                throw new IllegalArgumentException("age " + age + " is not in 0.." + maximumAge + " for " + material);
            }
            this.age = age;
        }

        @Override
        public int getMaximumAge() { return maximumAge; }

        @Override
        protected String properties() { return "[age=" + age + "]"; }

        @Override
        public Crop clone() { return (Crop) super.clone(); }
    }

    /** Water or lava: level 0 is a source block, 1..7 flowing, 8..15 falling. */
    public static class Fluid extends StandinBlockData implements Levelled {
        private int level;

        Fluid(Material material, int level) {
            super(material);
            this.level = level;
        }

        @Override
        public int getLevel() { return level; }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > 15) throw new IllegalArgumentException("level " + level + " is not in 0..15");
            this.level = level;
        }

        @Override
        protected String properties() { return "[level=" + level + "]"; }

        @Override
        public Fluid clone() { return (Fluid) super.clone(); }
    }
}
