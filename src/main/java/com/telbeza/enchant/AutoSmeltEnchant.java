/*
 * Replaces smeltable drops from a broken block with their furnace output and grants matching
 * experience, for tools whose material name ends in _PICKAXE. handleBlockDrops walks the drop
 * entities of a BlockDropItemEvent. For each stack it asks getSmeltedResult for a replacement and
 * getSmeltingExp for its experience. It then plays one sound and spawns a single orb holding the
 * summed experience. applyToItem stores the level in the item's persistent data under the
 * inherited key and rewrites the matching lore line.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class AutoSmeltEnchant extends CustomEnchant {

    /**
     * Set by the constructor and null until one has run; a later construction replaces it.
     */
    private static AutoSmeltEnchant instance;

    public AutoSmeltEnchant() {
        super(
                "auto_smelt",
                "&6" + SmallFont.toSmallCaps("Auto Smelt"),
                "Pickaxes",
                1,
                15000.0 // book cost
        );
        instance = this;
    }

    public static AutoSmeltEnchant getInstance() {
        return instance;
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // The cost does not depend on the level; it is always 10.
        return 10;
    }

    @Override
    public boolean isApplicable(Material mat) {
        if (mat == null) return false;
        // Matches by enum name suffix, so every pickaxe material, such as IRON_PICKAXE or
        // NETHERITE_PICKAXE, qualifies without a list.
        return mat.name().endsWith("_PICKAXE");
    }

    /**
     * Maps a mined item to its smelted version.
     */
    public static ItemStack getSmeltedResult(ItemStack input) {
        // Returns null for a null input and for any type without a case below; handleBlockDrops
        // treats null as leaving that drop unchanged.
        if (input == null) return null;
        Material type = input.getType();
        int amount = input.getAmount();
        // Each result is a fresh stack of the output material with the input's amount, so 3 raw
        // iron become 3 iron ingots, and any name or other meta on the input is not carried over.
        ItemStack smelted = null;
        switch (type) {
            // Ores (Single drops mapping directly to smelted items)
            case IRON_ORE:
            case DEEPSLATE_IRON_ORE:
                smelted = new ItemStack(Material.IRON_INGOT, amount);
                break;
            case GOLD_ORE:
            case DEEPSLATE_GOLD_ORE:
            case NETHER_GOLD_ORE:
                smelted = new ItemStack(Material.GOLD_INGOT, amount);
                break;
            case COPPER_ORE:
            case DEEPSLATE_COPPER_ORE:
                smelted = new ItemStack(Material.COPPER_INGOT, amount);
                break;
            case RAW_IRON:
                smelted = new ItemStack(Material.IRON_INGOT, amount);
                break;
            case RAW_GOLD:
                smelted = new ItemStack(Material.GOLD_INGOT, amount);
                break;
            case RAW_COPPER:
                smelted = new ItemStack(Material.COPPER_INGOT, amount);
                break;
            // Raw ore blocks map one to one to the metal's storage block, not to nine ingots.
            case RAW_IRON_BLOCK:
                smelted = new ItemStack(Material.IRON_BLOCK, amount);
                break;
            case RAW_GOLD_BLOCK:
                smelted = new ItemStack(Material.GOLD_BLOCK, amount);
                break;
            case RAW_COPPER_BLOCK:
                smelted = new ItemStack(Material.COPPER_BLOCK, amount);
                break;
            case ANCIENT_DEBRIS:
                smelted = new ItemStack(Material.NETHERITE_SCRAP, amount);
                break;
            // Blocks
            case COBBLESTONE:
                smelted = new ItemStack(Material.STONE, amount);
                break;
            case COBBLED_DEEPSLATE:
                smelted = new ItemStack(Material.DEEPSLATE, amount);
                break;
            case SAND:
            case RED_SAND:
                smelted = new ItemStack(Material.GLASS, amount);
                break;
            case CLAY_BALL:
                smelted = new ItemStack(Material.BRICK, amount);
                break;
            case WET_SPONGE:
                smelted = new ItemStack(Material.SPONGE, amount);
                break;
        }
        return smelted;
    }

    /**
     * Experience dropped for smelted items.
     */
    public static int getSmeltingExp(Material type) {
        // Experience is per unit of input: ores and raw metals give 1, ancient debris gives 2, and
        // everything else, including raw ore blocks, sand and cobblestone, gives 0.
        if (type == null) return 0;
        switch (type) {
            case IRON_ORE:
            case DEEPSLATE_IRON_ORE:
            case GOLD_ORE:
            case DEEPSLATE_GOLD_ORE:
            case NETHER_GOLD_ORE:
            case COPPER_ORE:
            case DEEPSLATE_COPPER_ORE:
            case RAW_IRON:
            case RAW_GOLD:
            case RAW_COPPER:
                return 1;
            case ANCIENT_DEBRIS:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Modifies drops of a broken block if it has Auto Smelt enchant.
     */
    public void handleBlockDrops(Player player, BlockDropItemEvent event, int level) {
        // A non-positive level means the tool lacks the enchant, so the drops are left untouched.
        if (level <= 0) return;

        boolean smeltedAny = false;
        int totalExp = 0;

        for (Item droppedItem : event.getItems()) {
            ItemStack drop = droppedItem.getItemStack();
            ItemStack smelted = getSmeltedResult(drop);
            if (smelted != null) {
                // Experience is read from the original drop before it is replaced, scaled by its
                // amount; 4 raw gold give 1 × 4 = 4.
                totalExp += getSmeltingExp(drop.getType()) * drop.getAmount();

                // Replace drop
                droppedItem.setItemStack(smelted);
                // The stack is swapped on the existing dropped entity, so the item stays where the
                // block dropped it.
                smeltedAny = true;

                // Add visual magic glow particles to indicate auto-smelt
                droppedItem.getWorld().spawnParticle(
                        Particle.FLAME,
                        droppedItem.getLocation().add(0, 0.2, 0),
                        3, 0.1, 0.1, 0.1, 0.02
                );
                droppedItem.getWorld().spawnParticle(
                        Particle.SMOKE,
                        droppedItem.getLocation().add(0, 0.2, 0),
                        2, 0.1, 0.1, 0.1, 0.01
                );
            }
        }

        // The sound and the experience happen once per block, not once per smelted stack, and only
        // if at least one stack was converted.
        if (smeltedAny) {
            // Play a cool extinguishing furnace sound effect to confirm smelting
            player.playSound(event.getBlock().getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.4f, 1.8f);

            // Spawn Experience Orb representing extracted smelting XP
            if (totalExp > 0) {
                // Copied into a final local so the spawn callback can read it; Bukkit runs that
                // callback before the orb is added, and the orb appears at the block's centre
                // (+0.5 on each axis).
                final int spawnedExp = totalExp;
                event.getBlock().getWorld().spawn(
                        event.getBlock().getLocation().add(0.5, 0.5, 0.5),
                        ExperienceOrb.class,
                        orb -> orb.setExperience(spawnedExp)
                );
            }
        }
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        if (item == null || !isApplicable(item.getType())) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Stores the level as an INTEGER under the inherited key, overwriting any earlier value.
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        // Stylized Gold lore
        List<Component> lore = meta.lore() != null ? meta.lore() : new ArrayList<>();
        Component autoSmeltStyledName = ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Auto Smelt " + toRoman(level)));
        
        // Plain text of the unlevelled name, without colour codes, used as a prefix so an earlier
        // Auto Smelt line is found whatever its numeral.
        String baseName = PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Auto Smelt")));

        // Remove existing entries if present
        lore.removeIf(comp -> {
            String plainStr = PlainTextComponentSerializer.plainText().serialize(comp);
            return plainStr.startsWith(baseName);
        });
        // The new line is inserted first after old ones are removed, so re-applying moves it to
        // the top instead of leaving a duplicate.
        lore.add(0, autoSmeltStyledName);
        meta.lore(lore);

        // Lore and data reach the item only once the edited meta is set back, because getItemMeta
        // hands out a copy.
        item.setItemMeta(meta);
        return true;
    }
}
