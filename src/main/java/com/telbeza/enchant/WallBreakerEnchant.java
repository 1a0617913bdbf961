/*
 * Mines extra blocks in a flat rectangle around a block broken with an enchanted pickaxe, with the
 * rectangle turned to face the block side the player is looking at. The rectangle can auto-smelt
 * drops when the pickaxe also has AutoSmelt. It then wears the pickaxe once per extra block, with
 * Unbreaking rolls. A thread-local flag rejects nested calls on the same thread while a wall is
 * being mined. applyToItem refuses pickaxes that carry Bedrock Breaker and rewrites the lore line,
 * and createBook builds the enchanted book that carries the level.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;

public class WallBreakerEnchant extends CustomEnchant {

    private static WallBreakerEnchant instance;

    /**
     * True only inside handleBlockBreak's try block and reset in its finally, so an exception
     * cannot leave it stuck on.
     */
    private static final ThreadLocal<Boolean> IS_MINING_WALL =
            ThreadLocal.withInitial(() -> false);

    public WallBreakerEnchant() {
        super("wall_breaker",
              "&6" + SmallFont.toSmallCaps("Wall Breaker"),
              "Pickaxes", 5, 10_000.0);
        instance = this;
    }

    public static WallBreakerEnchant getInstance() { return instance; }

    @Override
    public boolean isApplicable(Material mat) {
        if (mat == null) return false;
        return mat.name().endsWith("_PICKAXE");
    }

    /**
     * Linear cost: level 3 needs 15 levels.
     */
    @Override public int getRequiredXpLevels(int level) { return level * 5; }

    /**
     * Sideways radius w; the rectangle is 2w+1 wide, so level 5 gives 7 columns.
     */
    public int getWidthRadius(int level) {
        return switch (level) {
            case 1, 2 -> 1;
            case 3, 4 -> 2;
            case 5    -> 3;
            default   -> 1;
        };
    }

    /**
     * Radius h along the second axis, giving 2h+1 rows; level 5 gives 7×5 = 35 blocks, matching
     * getPatternDescription. The centre is excluded from the targets, so 34 blocks are extra.
     */
    public int getHeightRadius(int level) {
        return switch (level) {
            case 1     -> 0;
            case 2, 3  -> 1;
            case 4, 5  -> 2;
            default    -> 0;
        };
    }

    public String getPatternDescription(int level) {
        return switch (level) {
            case 1 -> "3x1 Wall Pattern (3 blocks)";
            case 2 -> "3x3 Wall Pattern (9 blocks)";
            case 3 -> "5x3 Wall Pattern (15 blocks)";
            case 4 -> "5x5 Wall Pattern (25 blocks)";
            case 5 -> "7x5 Wall Pattern (35 blocks)";
            default -> "3x1 Wall Pattern";
        };
    }

    public static boolean isPickaxeMineable(Block block, ItemStack pickaxe) {
        if (block == null) return false;
        Material m = block.getType();
        if (m.isAir()) return false;
        if (m == Material.WATER || m == Material.LAVA) return false;
        // Negative hardness marks unbreakable blocks.
        if (m.getHardness() < 0) return false;
        if (m == Material.BEDROCK)              return false;
        if (m == Material.BARRIER)              return false;
        if (m == Material.END_PORTAL_FRAME)     return false;
        if (m == Material.STRUCTURE_BLOCK)      return false;
        if (m == Material.COMMAND_BLOCK)        return false;
        if (m == Material.REINFORCED_DEEPSLATE) return false;
        // A block also tagged for shovel, axe or hoe is rejected even if it is tagged for pickaxe,
        // so only pickaxe-only blocks pass.
        if (Tag.MINEABLE_SHOVEL.isTagged(m)) return false;
        if (Tag.MINEABLE_AXE.isTagged(m))   return false;
        if (Tag.MINEABLE_HOE.isTagged(m))   return false;
        return Tag.MINEABLE_PICKAXE.isTagged(m);
    }

    public void handleBlockBreak(Player player, Block centerBlock,
                                  ItemStack pickaxe, int level) {
        if (level <= 0) return;
        if (pickaxe == null || !isApplicable(pickaxe.getType())) return;
        // A nested call made while a wall is being mined on this thread returns here, so extra
        // breaks cannot fan out.
        if (IS_MINING_WALL.get()) return;
        // Sneaking turns the enchant off for that break.
        if (player.isSneaking()) return;
        if (!isPickaxeMineable(centerBlock, pickaxe)) return;

        RayTraceResult rtr = player.rayTraceBlocks(5.5);
        // The ray trace gives the block side the player is looking at; when it misses, steep pitch
        // picks the top or bottom face and otherwise the horizontal facing.
        BlockFace face = (rtr != null && rtr.getHitBlockFace() != null)
                         ? rtr.getHitBlockFace() : null;

        if (face == null) {
            float pitch = player.getLocation().getPitch();
            if (pitch > 55f)       face = BlockFace.UP;
            else if (pitch < -55f) face = BlockFace.DOWN;
            else                   face = player.getFacing();
        }

        final int w = getWidthRadius(level);
        final int h = getHeightRadius(level);
        List<Block> targets = new ArrayList<>();

        // For a top or bottom face the rectangle lies flat (y offset 0). Facing north or south
        // puts the width on x and the rows on z, and facing east or west swaps them.
        if (face == BlockFace.UP || face == BlockFace.DOWN) {
            BlockFace fwd = player.getFacing();
            boolean fwdIsX = (fwd == BlockFace.NORTH || fwd == BlockFace.SOUTH);
            for (int wi = -w; wi <= w; wi++) {
                for (int hi = -h; hi <= h; hi++) {
                    // The centre block is broken by the triggering break itself.
                    if (wi == 0 && hi == 0) continue;
                    Block b = fwdIsX
                        ? centerBlock.getRelative(wi, 0, hi)
                        : centerBlock.getRelative(hi, 0, wi);
                    if (isPickaxeMineable(b, pickaxe)) targets.add(b);
                }
            }
        } else if (face == BlockFace.NORTH || face == BlockFace.SOUTH) {
            for (int wi = -w; wi <= w; wi++) {
                for (int hi = -h; hi <= h; hi++) {
                    if (wi == 0 && hi == 0) continue;
                    Block b = centerBlock.getRelative(wi, hi, 0);
                    if (isPickaxeMineable(b, pickaxe)) targets.add(b);
                }
            }
        } else {
            for (int wi = -w; wi <= w; wi++) {
                for (int hi = -h; hi <= h; hi++) {
                    if (wi == 0 && hi == 0) continue;
                    Block b = centerBlock.getRelative(0, hi, wi);
                    if (isPickaxeMineable(b, pickaxe)) targets.add(b);
                }
            }
        }

        if (targets.isEmpty()) return;

        AutoSmeltEnchant smelt = AutoSmeltEnchant.getInstance();
        boolean hasSmelt = (smelt != null && smelt.getLevel(pickaxe) > 0);

        IS_MINING_WALL.set(true);
        int broken = 0;
        try {
            for (Block b : targets) {
                // Damage is only written after the loop, and the server wears the pickaxe for the
                // mined block after this event, so both are counted here. The pickaxe ends at its
                // last point of durability.
                if (pickaxe.getItemMeta() instanceof Damageable damageable) {
                    int maxDur = pickaxe.getType().getMaxDurability();
                    // For a pickaxe with max durability 1561, damage 1557 and 2 blocks already
                    // broken, 1557 + 2 + 1 = 1560 reaches 1560, so mining stops.
                    if (damageable.getDamage() + broken + 1 >= maxDur - 1) {
                        player.sendMessage(ItemBuilder.parseText(
                            "&c[Glitch-Enc] " + SmallFont.toSmallCaps("Tool durability critically low! Wall Breaker paused.")));
                        break;
                    }
                }
                // A container breaks naturally below, which spills its contents; setType would
                // lose them.
                if (hasSmelt && !(b.getState() instanceof Container)) {
                    // Drops are computed for this pickaxe and player before the block is removed.
                    Collection<ItemStack> drops = b.getDrops(pickaxe, player);
                    boolean smelted = false;
                    int totalExp = 0;
                    Location tloc = b.getLocation().add(0.5, 0.5, 0.5);
                    for (ItemStack drop : drops) {
                        ItemStack smeltedItem = AutoSmeltEnchant.getSmeltedResult(drop);
                        if (smeltedItem != null) {
                            // Experience from every smelted stack in this block goes into one orb;
                            // a stack of 3 adds three times the per-item value.
                            totalExp += AutoSmeltEnchant.getSmeltingExp(drop.getType()) * drop.getAmount();
                            b.getWorld().dropItemNaturally(tloc, smeltedItem);
                            smelted = true;
                        } else {
                            b.getWorld().dropItemNaturally(tloc, drop);
                        }
                    }
                    if (smelted) {
                        b.getWorld().spawnParticle(Particle.FLAME, tloc, 3, 0.2, 0.2, 0.2, 0.02);
                        if (totalExp > 0) {
                            int orbExp = totalExp;
                            b.getWorld().spawn(tloc, ExperienceOrb.class,
                                orb -> orb.setExperience(orbExp));
                        }
                    }
                    // The drops were already spawned by hand, so the block is cleared without
                    // physics updates to its neighbours.
                    b.setType(Material.AIR, false);
                } else {
                    // Drops items as if this pickaxe mined the block.
                    b.breakNaturally(pickaxe);
                }
                broken++;
            }

            if (broken > 0) {
                // Durability is written once for the whole wall, after the loop.
                applyDurabilityDamage(player, pickaxe, broken);
                Location soundLoc = centerBlock.getLocation().add(0.5, 0.5, 0.5);
                player.playSound(soundLoc, Sound.BLOCK_STONE_BREAK, 0.6f, 1.1f);
                if (level >= 3) {
                    player.playSound(soundLoc, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.3f, 1.8f);
                }
            }
        } finally {
            IS_MINING_WALL.set(false);
        }
    }

    /**
     * Rolls once per block and writes the total. With Unbreaking III the chance is 0.25, so 8
     * blocks cost about 2 points on average. Reaching max durability removes the pickaxe from the
     * inventory with a break sound.
     */
    private void applyDurabilityDamage(Player player, ItemStack pickaxe, int amount) {
        if (!(pickaxe.getItemMeta() instanceof Damageable damageable)) return;

        int unbreaking = pickaxe.getEnchantmentLevel(Enchantment.UNBREAKING);
        int ticksToApply = 0;
        for (int i = 0; i < amount; i++) {
            if (unbreaking > 0) {
                // Each block only costs durability with a chance of 1 / (unbreaking + 1)
                double chance = 1.0 / (unbreaking + 1);
                // A roll at or above the chance skips the cost for this block.
                if (Math.random() >= chance) continue;
            }
            ticksToApply++;
        }

        int maxDur = pickaxe.getType().getMaxDurability();
        int newDmg = damageable.getDamage() + ticksToApply;

        if (newDmg >= maxDur) {
            player.getInventory().remove(pickaxe);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
        } else {
            damageable.setDamage(newDmg);
            // Damageable is the item's meta copy, so it must be written back.
            pickaxe.setItemMeta(damageable);
        }
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        if (item == null || !isApplicable(item.getType())) return false;

        BedrockBreakerEnchant bedrockBreaker = BedrockBreakerEnchant.getInstance();
        // Pickaxes that already have Bedrock Breaker are refused.
        if (bedrockBreaker != null && bedrockBreaker.getLevel(item) > 0) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        meta.getPersistentDataContainer()
            .set(key, PersistentDataType.INTEGER, level);

        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();
        Component newLine = ItemBuilder.parseText(
            "&6" + SmallFont.toSmallCaps("Wall Breaker " + toRoman(level)));
        // Plain text of the name without a level, so an older Wall Breaker line at any level is
        // removed before the new line goes to the top.
        String namePrefix = PlainTextComponentSerializer
            .plainText().serialize(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Wall Breaker")));
        lore.removeIf(c -> {
            String plain = PlainTextComponentSerializer
                .plainText().serialize(c);
            return plain.startsWith(namePrefix);
        });
        lore.add(0, newLine);
        meta.lore(lore);
        item.setItemMeta(meta);
        return true;
    }

    @Override
    public ItemStack createBook(int level) {
        String levelStr = toRoman(level);
        int anvilCost = getRequiredXpLevels(level);
        return new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(name + " " + levelStr)
                .lore("&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCost + " " + SmallFont.toSmallCaps("XP Levels"),
                        "&7" + SmallFont.toSmallCaps("Applicable To:") + " &f" + SmallFont.toSmallCaps(targetDescription),
                        "&c" + SmallFont.toSmallCaps("Incompatible with: Bedrock Breaker"),
                        "&7" + SmallFont.toSmallCaps("Combine with equipment in an anvil"),
                        "&7" + SmallFont.toSmallCaps("to apply this custom enchantment."),
                        "",
                        "&d✦ " + SmallFont.toSmallCaps("Glitch-Enc Special Book") + " ✦")
                .addEnchantGlow()
                .build(meta -> {
                    meta.setEnchantmentGlintOverride(true);
                    meta.setCustomModelData(1001);
                    PersistentDataContainer pdc = meta.getPersistentDataContainer();
                    pdc.set(key, PersistentDataType.INTEGER, level);
                    pdc.set(new NamespacedKey(TelbeZaPlugin.getInstance(), "is_glitch_book"), PersistentDataType.BYTE, (byte) 1);
                });
    }
}
