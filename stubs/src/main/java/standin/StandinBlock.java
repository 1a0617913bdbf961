// Stand-in server: in-memory Block of the Paper stand-in (a view of one x,y,z of a StandinWorld); not the real server.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** A block position of a world; two blocks are equal when they share the world and x, y, z. */
public class StandinBlock implements Block {
    /** What a block drops when mined with a fitting tool (material name -> item name and count); unlisted blocks drop themselves. */
    private static final Map<String, String> DROPS = Map.ofEntries(
            Map.entry("STONE", "COBBLESTONE"), Map.entry("DEEPSLATE", "COBBLED_DEEPSLATE"),
            Map.entry("GRASS_BLOCK", "DIRT"), Map.entry("MYCELIUM", "DIRT"), Map.entry("PODZOL", "DIRT"),
            Map.entry("DIRT_PATH", "DIRT"), Map.entry("FARMLAND", "DIRT"),
            Map.entry("COAL_ORE", "COAL"), Map.entry("DEEPSLATE_COAL_ORE", "COAL"),
            Map.entry("IRON_ORE", "RAW_IRON"), Map.entry("DEEPSLATE_IRON_ORE", "RAW_IRON"),
            Map.entry("GOLD_ORE", "RAW_GOLD"), Map.entry("DEEPSLATE_GOLD_ORE", "RAW_GOLD"),
            Map.entry("COPPER_ORE", "RAW_COPPER*2"), Map.entry("DEEPSLATE_COPPER_ORE", "RAW_COPPER*2"),
            Map.entry("DIAMOND_ORE", "DIAMOND"), Map.entry("DEEPSLATE_DIAMOND_ORE", "DIAMOND"),
            Map.entry("EMERALD_ORE", "EMERALD"), Map.entry("DEEPSLATE_EMERALD_ORE", "EMERALD"),
            Map.entry("LAPIS_ORE", "LAPIS_LAZULI*4"), Map.entry("DEEPSLATE_LAPIS_ORE", "LAPIS_LAZULI*4"),
            Map.entry("REDSTONE_ORE", "REDSTONE*4"), Map.entry("DEEPSLATE_REDSTONE_ORE", "REDSTONE*4"),
            Map.entry("NETHER_QUARTZ_ORE", "QUARTZ"), Map.entry("NETHER_GOLD_ORE", "GOLD_NUGGET*2"),
            Map.entry("CARROTS", "CARROT"), Map.entry("POTATOES", "POTATO"), Map.entry("SWEET_BERRY_BUSH", "SWEET_BERRIES"));
    /** Blocks that drop nothing (without silk touch or shears, which the stand-in does not model). */
    private static final Set<String> NO_DROPS = Set.of("GLASS", "ICE", "BEDROCK", "BARRIER", "COMMAND_BLOCK",
            "STRUCTURE_BLOCK", "END_PORTAL_FRAME", "SPAWNER", "REINFORCED_DEEPSLATE", "SHORT_GRASS", "TALL_GRASS", "FERN",
            "VINE", "BUDDING_AMETHYST");
    /** Blocks that drop only for a pickaxe of at least this tier (0 wood/gold, 1 stone, 2 iron, 3 diamond). */
    private static final Map<String, Integer> PICKAXE_TIER = Map.ofEntries(
            Map.entry("OBSIDIAN", 3), Map.entry("CRYING_OBSIDIAN", 3), Map.entry("ANCIENT_DEBRIS", 3),
            Map.entry("NETHERITE_BLOCK", 3), Map.entry("RESPAWN_ANCHOR", 3),
            Map.entry("DIAMOND_ORE", 2), Map.entry("DEEPSLATE_DIAMOND_ORE", 2), Map.entry("EMERALD_ORE", 2),
            Map.entry("DEEPSLATE_EMERALD_ORE", 2), Map.entry("GOLD_ORE", 2), Map.entry("DEEPSLATE_GOLD_ORE", 2),
            Map.entry("REDSTONE_ORE", 2), Map.entry("DEEPSLATE_REDSTONE_ORE", 2), Map.entry("DIAMOND_BLOCK", 2),
            Map.entry("EMERALD_BLOCK", 2), Map.entry("GOLD_BLOCK", 2), Map.entry("RAW_GOLD_BLOCK", 2),
            Map.entry("IRON_ORE", 1), Map.entry("DEEPSLATE_IRON_ORE", 1), Map.entry("COPPER_ORE", 1),
            Map.entry("DEEPSLATE_COPPER_ORE", 1), Map.entry("LAPIS_ORE", 1), Map.entry("DEEPSLATE_LAPIS_ORE", 1),
            Map.entry("IRON_BLOCK", 1), Map.entry("RAW_IRON_BLOCK", 1), Map.entry("COPPER_BLOCK", 1),
            Map.entry("RAW_COPPER_BLOCK", 1), Map.entry("LAPIS_BLOCK", 1));
    /** Other blocks that need any pickaxe to drop (every *_ORE does too). */
    private static final Set<String> NEEDS_PICKAXE = Set.of("STONE", "COBBLESTONE", "MOSSY_COBBLESTONE", "DEEPSLATE",
            "COBBLED_DEEPSLATE", "GRANITE", "DIORITE", "ANDESITE", "TUFF", "CALCITE", "SANDSTONE", "RED_SANDSTONE",
            "TERRACOTTA", "NETHERRACK", "BASALT", "BLACKSTONE", "POLISHED_BLACKSTONE", "END_STONE", "BRICKS",
            "STONE_BRICKS", "MAGMA_BLOCK", "COAL_BLOCK", "SPAWNER", "ANVIL", "ENCHANTING_TABLE");

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StandinWorld getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }

    @Override
    public void setType(Material type) { setType(type, true); }

    /** No physics in the stand-in, so applyPhysics changes nothing. */
    @Override
    public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, type.createBlockData()); }

    /** A copy of the block's state; change it and hand it back with setBlockData. */
    @Override
    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    @Override
    public void setBlockData(BlockData data) { setBlockData(data, true); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }

    @Override
    public StandinBlock getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public StandinBlock getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** Passable = no collision: air, liquids, fire and plants (every non-solid material). */
    @Override
    public boolean isPassable() { return !getType().isSolid(); }

    /**
     * Grows a crop that is not yet ripe: grain crops and stems by 2 stages, berries, cocoa and the like by 1; nether
     * wart, cactus and other ageing blocks do not take bone meal. Returns whether the block grew.
     */
    @Override
    public boolean applyBoneMeal(BlockFace face) {
        StandinBlockData data = world.dataAt(x, y, z);
        if (!(data instanceof Ageable crop) || crop.getAge() >= crop.getMaximumAge()) return false;
        int step = switch (data.getMaterial().name()) {
            case "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "MELON_STEM", "PUMPKIN_STEM" -> 2;
            case "SWEET_BERRY_BUSH", "COCOA", "TORCHFLOWER_CROP", "PITCHER_CROP" -> 1;
            default -> 0;
        };
        if (step == 0) return false;
        Ageable grown = (Ageable) data.clone();
        grown.setAge(Math.min(crop.getMaximumAge(), crop.getAge() + step));
        world.setData(x, y, z, grown);
        return true;
    }

    @Override
    public boolean breakNaturally() { return breakNaturally(null); }

    /**
     * Sets the block to AIR and drops what it yields for the tool at its centre, firing no event. Returns false (and
     * drops nothing of its own) for air or when the tool cannot harvest the block, as Paper does. A container spills
     * its contents either way.
     */
    @Override
    public boolean breakNaturally(ItemStack tool) {
        Material type = getType();
        boolean harvested = !type.isAir() && canHarvest(type, tool);
        List<ItemStack> drops = new ArrayList<>(harvested ? getDrops(tool) : List.of());
        if (getState() instanceof Container c) {
            for (ItemStack item : c.getInventory().getContents()) if (item != null) drops.add(item);
        }
        setType(Material.AIR);
        Location centre = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack drop : drops) world.dropItemNaturally(centre, drop);
        return harvested;
    }

    /** The drops for mining with this tool (null = any tool); empty when the tool cannot harvest the block. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        StandinBlockData data = world.dataAt(x, y, z);
        Material type = data.getMaterial();
        String name = type.name();
        if (type.isAir() || NO_DROPS.contains(name) || name.endsWith("_LEAVES") || name.endsWith("_GLASS_PANE")
                || !canHarvest(type, tool)) {
            return drops;
        }
        boolean ripe = data instanceof Ageable crop && crop.getAge() >= crop.getMaximumAge();
        if (type == Material.WHEAT || type == Material.BEETROOTS) {
            String crop = type == Material.WHEAT ? "WHEAT" : "BEETROOT";
            if (ripe) add(drops, crop, 1);
            add(drops, crop + "_SEEDS", 1);
            return drops;
        }
        if (type == Material.SWEET_BERRY_BUSH && ((Ageable) data).getAge() < 2) return drops;
        String drop = DROPS.get(name);
        if (drop != null) {
            int star = drop.indexOf('*');
            add(drops, star < 0 ? drop : drop.substring(0, star), star < 0 ? 1 : Integer.parseInt(drop.substring(star + 1)));
        } else if (type.isItem()) {
            drops.add(new ItemStack(type, 1));
        }
        return drops;
    }

    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) { return getDrops(tool); }

    /** A furnace's state is a Container holding the block's live inventory; other blocks' states hold nothing here. */
    @Override
    public BlockState getState() {
        if (getType() != Material.FURNACE) return new BlockState() { };
        StandinInventory inventory = world.containerAt(x, y, z);
        return new Container() {
            @Override
            public StandinInventory getInventory() { return inventory; }
        };
    }

    private static void add(List<ItemStack> drops, String material, int amount) {
        for (Material m : Material.values()) {
            if (m.name().equals(material)) {
                drops.add(new ItemStack(m, amount));
                return;
            }
        }
    }

    /** Whether mining with the tool yields drops: no tool given, or the block needs none, or a pickaxe of the tier. */
    private static boolean canHarvest(Material type, ItemStack tool) {
        if (tool == null) return true;
        String name = type.name();
        Integer tier = PICKAXE_TIER.get(name);
        if (tier == null && !NEEDS_PICKAXE.contains(name) && !name.endsWith("_ORE")) return true;
        String toolName = tool.getType().name();
        if (!toolName.endsWith("_PICKAXE")) return false;
        int toolTier = switch (toolName) {
            case "STONE_PICKAXE" -> 1;
            case "IRON_PICKAXE" -> 2;
            case "DIAMOND_PICKAXE", "NETHERITE_PICKAXE" -> 3;
            default -> 0;
        };
        return toolTier >= (tier == null ? 0 : tier);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((System.identityHashCode(world) * 31 + x) * 31 + y) * 31 + z; }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
