/*
 * Adds a vein-mining enchant for pickaxes and axes: when an ore is broken with a pickaxe, or a log
 * near leaves with an axe, handleBlockBreak finds connected matching blocks by breadth-first
 * search up to a level-based cap and breaks them with the tool. Before each extra block it stops
 * if the tool's damage is near its maximum; applyDurabilityDamage then applies the wear for the
 * whole batch at once, honouring Unbreaking's chance. applyToItem stores the level in the item's
 * persistent data and puts one fresh lore line at the top.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class VeinMinerEnchant extends CustomEnchant {

    /**
     * Set by the constructor; getInstance returns the most recently constructed enchant, or null
     * before any exists.
     */
    private static VeinMinerEnchant instance;

    public VeinMinerEnchant() {
        // Hands the id, a colour-coded small-caps name and fixed values to CustomEnchant, then
        // records this object as the shared instance.
        super("veinminer", "&b" + SmallFont.toSmallCaps("Vein Miner"), "Pickaxes & Axes", 3, 10000.0);
        instance = this;
    }

    public static VeinMinerEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        String name = material.name();
        // "_PICKAXE" does not end with "_AXE", so the two suffix checks never match the same tool.
        return name.endsWith("_PICKAXE") || name.endsWith("_AXE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // For example level 1 needs 5 levels and level 3 needs 15.
        return level * 5;
    }

    public int getMaxBlocks(int level) {
        // The cap includes the block the player broke, so level 1 breaks at most 15 extra blocks.
        return switch (level) {
            case 1 -> 16;
            case 2 -> 32;
            case 3 -> 64;
            default -> 16;
        };
    }

    public static boolean isOre(Material material) {
        if (material == null) return false;
        String name = material.name();
        // Matches deepslate and nether ore variants by suffix; ancient debris is named explicitly
        // because it has no "_ORE" suffix.
        return name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS");
    }

    public static boolean isLog(Material material) {
        if (material == null) return false;
        String name = material.name();
        // Counts nether stems and hyphae as logs, along with the "_WOOD" blocks, but never
        // stripped variants.
        return (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE"))
                && !name.startsWith("STRIPPED_");
    }

    /**
     * Checks up to 7 × 11 × 7 = 539 blocks, from the origin's level upward; wart blocks and
     * shroomlight let nether fungi count as trees.
     */
    public static boolean isTreeLeavesNearby(Block origin) {
        // Search a 7x11x7 box from the origin block upward
        for (int y = 0; y <= 10; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    Block b = origin.getRelative(x, y, z);
                    Material type = b.getType();
                    String name = type.name();
                    if (name.endsWith("_LEAVES") || name.endsWith("_WART_BLOCK") || type == Material.SHROOMLIGHT) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void handleBlockBreak(Player player, Block rootBlock, ItemStack tool, int level) {
        if (level <= 0 || tool == null) return;

        Material toolMaterial = tool.getType();
        Material rootMaterial = rootBlock.getType();

        boolean isPickaxe = toolMaterial.name().endsWith("_PICKAXE");
        boolean isAxe = toolMaterial.name().endsWith("_AXE");

        // Determine if we should proceed
        boolean validTarget = false;
        boolean orePattern = false;
        boolean logPattern = false;

        // Ore veins must match the root's exact material, so iron ore and deepslate iron ore are
        // not joined, while any log type joins a log vein.
        if (isPickaxe && isOre(rootMaterial)) {
            validTarget = true;
            orePattern = true;
        } else if (isAxe && isLog(rootMaterial)) {
            validTarget = true;
            logPattern = true;
        }

        if (!validTarget) return;

        // Axes only trigger on logs with foliage nearby
        if (logPattern) {
            if (!isTreeLeavesNearby(rootBlock)) {
                return;
            }
        }

        int maxBlocks = getMaxBlocks(level);
        // Insertion order follows the search, so blocks nearest the root break first and the
        // durability stop cuts off the farthest ones.
        Set<Block> vein = new LinkedHashSet<>();

        // Breadth First Search (BFS) to find connected blocks in a 3x3x3 neighborhood
        Queue<Block> queue = new ArrayDeque<>();
        queue.add(rootBlock);
        vein.add(rootBlock);

        // Each block checks all 26 neighbours, diagonals included; the vein set doubles as the
        // visited set, and non-matching neighbours are not recorded, so they can be checked again.
        while (!queue.isEmpty() && vein.size() < maxBlocks) {
            Block current = queue.poll();

            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) continue;

                        Block relative = current.getRelative(x, y, z);
                        if (vein.contains(relative)) continue;

                        boolean matches = false;
                        if (orePattern && relative.getType() == rootMaterial) {
                            matches = true;
                        } else if (logPattern && isLog(relative.getType())) {
                            matches = true;
                        }

                        if (matches) {
                            vein.add(relative);
                            queue.add(relative);
                        }

                        // Together with the two checks below, this leaves all three loops as soon
                        // as the cap is reached, and the while condition then ends the search.
                        if (vein.size() >= maxBlocks) {
                            break;
                        }
                    }
                    if (vein.size() >= maxBlocks) break;
                }
                if (vein.size() >= maxBlocks) break;
            }
        }

        // Remove the root block from vein since it's already broken by the player
        vein.remove(rootBlock);

        // Now break all connected blocks one-by-one
        int blocksBroken = 0;
        for (Block target : vein) {
            // Check durability before breaking each block to ensure tool does not break!
            if (tool.getItemMeta() instanceof Damageable) {
                Damageable damageMeta = (Damageable) tool.getItemMeta();
                short maxDurability = tool.getType().getMaxDurability();
                // The wear of the blocks broken so far is only applied after the loop, and the
                // server wears the tool for the root block after this event, so both are counted
                // here. For example a tool with max durability 1561 ends at damage 1560.
                if (damageMeta.getDamage() + blocksBroken + 1 >= maxDurability - 1) {
                    player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Tool durability critically low! Vein Miner paused.")));
                    break;
                }
            }
            // Drops items as if the block were mined with this tool.
            target.breakNaturally(tool);
            blocksBroken++;
        }

        // Apply durability penalty to the tool based on blocks broken
        if (blocksBroken > 0) {
            // The sound plays once per batch, whatever the number of blocks.
            applyDurabilityDamage(player, tool, blocksBroken);
            player.playSound(player.getLocation(), Sound.BLOCK_WOOD_BREAK, 0.4f, 1.2f);
        }
    }

    private void applyDurabilityDamage(Player player, ItemStack tool, int blocksBroken) {
        if (!(tool.getItemMeta() instanceof Damageable)) return;

        int enchantmentLevel = tool.getEnchantmentLevel(Enchantment.UNBREAKING);
        int actualDamage = 0;

        for (int i = 0; i < blocksBroken; i++) {
            if (enchantmentLevel > 0) {
                // Probability to take damage = 1 / (enchantmentLevel + 1)
                double chance = 1.0 / (enchantmentLevel + 1);
                if (Math.random() < chance) {
                    actualDamage++;
                }
            } else {
                actualDamage++;
            }
        }

        short maxDurability = tool.getType().getMaxDurability();
        int newDamage = ((Damageable) tool.getItemMeta()).getDamage() + actualDamage;

        // When the total wear reaches the maximum, the tool is removed from the inventory instead
        // of having its damage set.
        if (newDamage >= maxDurability) {
            // Break the tool
            player.getInventory().remove(tool);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
        } else {
            // Fetches the meta again and writes it back with setItemMeta, because changes to a
            // meta take effect on the item only once it is set back.
            Damageable meta = (Damageable) tool.getItemMeta();
            meta.setDamage(newDamage);
            tool.setItemMeta(meta);
        }
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        // Returns false for tools that are neither pickaxes nor axes, and for items without meta.
        if (item == null || !isApplicable(item.getType())) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Store enchant under specific NamespacedKey ID
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        // Inject a clean, vibrant lore line for Vein Miner
        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();

        Component vibrantLine = ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Vein Miner " + toRoman(level)));
        // Plain-text name without the level, so old lore lines can be found whatever level they
        // show.
        String cleanNamePlain = PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Vein Miner")));

        // Remove old Vein Miner lore
        lore.removeIf(line -> PlainTextComponentSerializer.plainText().serialize(line).startsWith(cleanNamePlain));

        // Add as first line
        lore.add(0, vibrantLine);
        meta.lore(lore);

        item.setItemMeta(meta);
        return true;
    }
}
