// Stand-in of Paper 1.21.1's org.bukkit.Material (only what TelbeZa and the stand-in server use); not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    // Kinds: 'A' air, 'S' solid block with item, 'N' non-solid block with item, 'X' block without item, 'I' item only.
    AIR('A', 0), CAVE_AIR('A', 0), VOID_AIR('A', 0),
    // Stone and terrain
    STONE('S', 1.5f), COBBLESTONE('S', 2), MOSSY_COBBLESTONE('S', 2), DEEPSLATE('S', 3), COBBLED_DEEPSLATE('S', 3.5f),
    GRANITE('S', 1.5f), DIORITE('S', 1.5f), ANDESITE('S', 1.5f), TUFF('S', 1.5f), CALCITE('S', 0.75f),
    SANDSTONE('S', 0.8f), RED_SANDSTONE('S', 0.8f), TERRACOTTA('S', 1.25f), NETHERRACK('S', 0.4f), BASALT('S', 1.25f),
    BLACKSTONE('S', 1.5f), POLISHED_BLACKSTONE('S', 2), END_STONE('S', 3), OBSIDIAN('S', 50), CRYING_OBSIDIAN('S', 50),
    BEDROCK('S', -1), REINFORCED_DEEPSLATE('S', 55), BRICKS('S', 2), STONE_BRICKS('S', 1.5f), MAGMA_BLOCK('S', 0.5f),
    DIRT('S', 0.5f), GRASS_BLOCK('S', 0.6f), COARSE_DIRT('S', 0.5f), PODZOL('S', 0.5f), MYCELIUM('S', 0.6f),
    ROOTED_DIRT('S', 0.5f), MUD('S', 0.5f), PACKED_MUD('S', 1), FARMLAND('S', 0.6f), DIRT_PATH('S', 0.65f),
    SAND('S', 0.5f), RED_SAND('S', 0.5f), GRAVEL('S', 0.6f), CLAY('S', 0.6f), SOUL_SAND('S', 0.5f), SOUL_SOIL('S', 0.5f),
    SNOW_BLOCK('S', 0.2f), POWDER_SNOW('X', 0.25f), ICE('S', 0.5f), PACKED_ICE('S', 0.5f), BLUE_ICE('S', 2.8f),
    // Ores and mineral blocks
    COAL_ORE('S', 3), DEEPSLATE_COAL_ORE('S', 4.5f), IRON_ORE('S', 3), DEEPSLATE_IRON_ORE('S', 4.5f),
    COPPER_ORE('S', 3), DEEPSLATE_COPPER_ORE('S', 4.5f), GOLD_ORE('S', 3), DEEPSLATE_GOLD_ORE('S', 4.5f),
    REDSTONE_ORE('S', 3), DEEPSLATE_REDSTONE_ORE('S', 4.5f), EMERALD_ORE('S', 3), DEEPSLATE_EMERALD_ORE('S', 4.5f),
    LAPIS_ORE('S', 3), DEEPSLATE_LAPIS_ORE('S', 4.5f), DIAMOND_ORE('S', 3), DEEPSLATE_DIAMOND_ORE('S', 4.5f),
    NETHER_GOLD_ORE('S', 3), NETHER_QUARTZ_ORE('S', 3), ANCIENT_DEBRIS('S', 30),
    COAL_BLOCK('S', 5), IRON_BLOCK('S', 5), COPPER_BLOCK('S', 3), GOLD_BLOCK('S', 3), DIAMOND_BLOCK('S', 5),
    EMERALD_BLOCK('S', 5), NETHERITE_BLOCK('S', 50), RAW_IRON_BLOCK('S', 5), RAW_COPPER_BLOCK('S', 5), RAW_GOLD_BLOCK('S', 5),
    // Trees and plants
    OAK_LOG('S', 2), SPRUCE_LOG('S', 2), BIRCH_LOG('S', 2), JUNGLE_LOG('S', 2), ACACIA_LOG('S', 2), DARK_OAK_LOG('S', 2),
    MANGROVE_LOG('S', 2), CHERRY_LOG('S', 2), STRIPPED_OAK_LOG('S', 2), OAK_WOOD('S', 2), CRIMSON_STEM('S', 2),
    WARPED_STEM('S', 2), OAK_PLANKS('S', 2), OAK_FENCE('S', 2),
    OAK_LEAVES('S', 0.2f), SPRUCE_LEAVES('S', 0.2f), BIRCH_LEAVES('S', 0.2f), JUNGLE_LEAVES('S', 0.2f),
    ACACIA_LEAVES('S', 0.2f), DARK_OAK_LEAVES('S', 0.2f), MANGROVE_LEAVES('S', 0.2f), CHERRY_LEAVES('S', 0.2f),
    AZALEA_LEAVES('S', 0.2f), NETHER_WART_BLOCK('S', 1), WARPED_WART_BLOCK('S', 1), SHROOMLIGHT('S', 1),
    SHORT_GRASS('N', 0), TALL_GRASS('N', 0), FERN('N', 0),
    VINE('N', 0.2f), CACTUS('S', 0.4f), WHEAT('N', 0), NETHER_WART('N', 0), CARROTS('X', 0), POTATOES('X', 0),
    BEETROOTS('X', 0), SWEET_BERRY_BUSH('X', 0),
    // Other blocks
    GLASS('S', 0.3f), PURPLE_STAINED_GLASS_PANE('S', 0.3f), SPONGE('S', 0.6f), WET_SPONGE('S', 0.6f), SPAWNER('S', 5),
    BARRIER('S', -1), COMMAND_BLOCK('S', -1), STRUCTURE_BLOCK('S', -1), END_PORTAL_FRAME('S', -1), END_PORTAL('X', -1),
    NETHER_PORTAL('X', -1), FIRE('X', 0), SOUL_FIRE('X', 0), WATER('X', 100), LAVA('X', 100), CHEST('S', 2.5f),
    TRAPPED_CHEST('S', 2.5f), SHULKER_BOX('S', 2), FURNACE('S', 3.5f), ENCHANTING_TABLE('S', 5), ANVIL('S', 5), CRAFTING_TABLE('S', 2.5f),
    PLAYER_HEAD('S', 1),
    // Items
    ARROW, SPECTRAL_ARROW, BOOK, ENCHANTED_BOOK, CLOCK, ECHO_SHARD, EMERALD, DIAMOND, COAL, IRON_INGOT, GOLD_INGOT,
    COPPER_INGOT, NETHERITE_SCRAP, RAW_IRON, RAW_GOLD, RAW_COPPER, CLAY_BALL, BRICK, NETHER_STAR,
    LAPIS_LAZULI, REDSTONE, QUARTZ, WHEAT_SEEDS, CARROT, POTATO, BEETROOT, BEETROOT_SEEDS, SWEET_BERRIES,
    ROTTEN_FLESH, BUNDLE, SPYGLASS, BUCKET, WATER_BUCKET, LAVA_BUCKET, ENDER_PEARL, SNOWBALL,
    SHIELD(336), BOW(384), TRIDENT(250), MACE(500),
    STONE_PICKAXE(131),
    IRON_SWORD(250), IRON_PICKAXE(250), IRON_AXE(250), IRON_HOE(250),
    DIAMOND_SWORD(1561), DIAMOND_SHOVEL(1561), DIAMOND_PICKAXE(1561), DIAMOND_HOE(1561),
    NETHERITE_SWORD(2031), NETHERITE_PICKAXE(2031), NETHERITE_HOE(2031),
    LEATHER_BOOTS(65),
    IRON_HELMET(165), IRON_CHESTPLATE(240), IRON_LEGGINGS(225), IRON_BOOTS(195),
    DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528), DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429),
    NETHERITE_HELMET(407), NETHERITE_CHESTPLATE(592), NETHERITE_LEGGINGS(555), NETHERITE_BOOTS(481),
    TURTLE_HELMET(275);

    private final char kind;
    /**
     * Non-block materials keep 0 here and getHardness returns it, whereas Bukkit's getHardness
     * throws IllegalArgumentException for any material that is not a block.
     */
    private final float hardness;
    private final short durability;

    Material(char kind, float hardness) { this.kind = kind; this.hardness = hardness; this.durability = 0; }
    Material(int durability) { this.kind = 'I'; this.hardness = 0; this.durability = (short) durability; }
    Material() { this('I', 0); }

    public boolean isAir() { return kind == 'A'; }
    public boolean isBlock() { return kind != 'I'; }
    public boolean isItem() { return kind == 'S' || kind == 'N' || kind == 'I' || this == AIR; }
    public boolean isSolid() { return kind == 'S'; }
    /** Real-ish break hardness; negative for unbreakable blocks, 0 for items. */
    public float getHardness() { return hardness; }
    public short getMaxDurability() { return durability; }

    public int getMaxStackSize() {
        if (durability > 0) return 1;
        return switch (this) {
            case ENCHANTED_BOOK, BUNDLE, SPYGLASS, WATER_BUCKET, LAVA_BUCKET -> 1;
            case ENDER_PEARL, SNOWBALL, BUCKET -> 16;
            case AIR, CAVE_AIR, VOID_AIR -> 0;
            // SHULKER_BOX has no durability and is not listed above, so it falls through to 64 in
            // this stub, while the game's shulker box item stacks to only 1.
            default -> 64;
        };
    }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return standin.StandinBlockData.create(this);
    }
}
