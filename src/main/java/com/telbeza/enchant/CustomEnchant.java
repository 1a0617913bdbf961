/*
 * Base class for the plugin's custom enchantments. Each instance stores its level on an item as an
 * integer in the persistent data container, under a plugin-namespaced key built from its id, and
 * mirrors that level as a lore line that players can read. Config entries under enchantments.<id>
 * decide whether the enchant is enabled and which sources can give it, and every missing entry
 * counts as true. createBook writes the key and a book marker onto an enchanted book, and
 * applyToItem writes the key onto gear. The static helpers walk the plugin's registered enchant
 * list to detect or refresh these marks on any item.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public abstract class CustomEnchant {
    /**
     * The path is "enc_" plus the id, so two enchants that share an id would read and overwrite
     * the same stored level.
     */
    protected final NamespacedKey key;
    protected final String id;
    protected final String name;
    protected final String targetDescription;
    protected final int maxLevel;
    protected final double baseCost;

    public CustomEnchant(String id, String name, String targetDescription, int maxLevel, double baseCost) {
        this.id = id;
        // The plugin instance must already be available before any enchant is constructed, because
        // the key's namespace comes from it.
        this.key = new NamespacedKey(TelbeZaPlugin.getInstance(), "enc_" + id);
        this.name = name;
        this.targetDescription = targetDescription;
        this.maxLevel = maxLevel;
        this.baseCost = baseCost;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public double getBaseCost() {
        return baseCost;
    }

    /**
     * Cost grows linearly with level: a base cost of 15000 at level 3 gives 45000.
     */
    public double getCostForLevel(int level) {
        return baseCost * level;
    }

    /**
     * XP levels required in the Anvil to combine with the enchant book.
     */
    public abstract int getRequiredXpLevels(int level);

    /**
     * Checks if this enchant can be applied to the given Material type.
     */
    public abstract boolean isApplicable(Material material);

    /**
     * A missing config entry counts as enabled.
     */
    public boolean isEnabled() {
        return TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments." + id + ".enabled", true);
    }

    /**
     * The GUI shop has no global acquisition switch, so only the enchant's own two flags apply.
     */
    public boolean isObtainableFromGui() {
        if (!isEnabled()) return false;
        return TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments." + id + ".obtainable-from.gui-shop", true);
    }

    /**
     * Three flags are checked in order: the enchant is enabled, the global enchanting-table switch
     * is on, then this enchant's own entry; any one set to false blocks the source, and all
     * default to true.
     */
    public boolean isObtainableFromEnchantingTable() {
        if (!isEnabled()) return false;
        if (!TelbeZaPlugin.getInstance().getConfig().getBoolean("acquisition.enchanting-table.enabled", true)) return false;
        return TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments." + id + ".obtainable-from.enchanting-table", true);
    }

    public boolean isObtainableFromVillagers() {
        if (!isEnabled()) return false;
        if (!TelbeZaPlugin.getInstance().getConfig().getBoolean("acquisition.villager-trades.enabled", true)) return false;
        return TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments." + id + ".obtainable-from.villager-trades", true);
    }

    public boolean isObtainableFromLootChests() {
        if (!isEnabled()) return false;
        if (!TelbeZaPlugin.getInstance().getConfig().getBoolean("acquisition.loot-chests.enabled", true)) return false;
        return TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments." + id + ".obtainable-from.loot-chests", true);
    }

    /**
     * Gets the enchant level on a given ItemStack (by checking PersistentData).
     */
    public int getLevel(ItemStack item) {
        // Items without meta, and items that lack the key, report level 0, so callers can treat 0
        // as not enchanted.
        if (item == null || !item.hasItemMeta()) return 0;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.getOrDefault(key, PersistentDataType.INTEGER, 0);
    }

    /**
     * Creates the Custom Glitch Enchanted Book item representation.
     */
    public ItemStack createBook(int level) {
        // Levels 1 to 5 print as numerals; any other level prints as a plain number.
        String romanLevel = toRoman(level);
        int xpLevels = getRequiredXpLevels(level);

        return new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(name + " " + romanLevel)
                .lore(
                        "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                        "&7" + SmallFont.toSmallCaps("Applicable To:") + " &f" + SmallFont.toSmallCaps(targetDescription),
                        "&7" + SmallFont.toSmallCaps("Combine with equipment in an anvil"),
                        "&7" + SmallFont.toSmallCaps("to apply this custom enchantment."),
                        "",
                        "&d✦ " + SmallFont.toSmallCaps("Glitch-Enc Special Book") + " ✦"
                )
                .addEnchantGlow()
                .build(meta -> {
                    meta.setEnchantmentGlintOverride(true);
                    // Model data 1001 is also reapplied by updateItemGlintAndVisuals to any
                    // enchanted book that carries the is_glitch_book flag.
                    meta.setCustomModelData(1001);
                    PersistentDataContainer container = meta.getPersistentDataContainer();
                    // The book stores its level under the enchant's own key, so getLevel and
                    // hasAnyGlitchEnchant read a book the same way they read enchanted gear.
                    container.set(key, PersistentDataType.INTEGER, level);
                    NamespacedKey bookKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "is_glitch_book");
                    container.set(bookKey, PersistentDataType.BYTE, (byte) 1);
                });
    }

    /**
     * Applies or levels up this enchant on a player's equipment.
     * Displays the enchant name at the top of the item's lore.
     */
    public boolean applyToItem(ItemStack item, int level) {
        // Unlike the boots-only override in DoubleJumpEnchant, this base version accepts any
        // non-air item, and isApplicable is not consulted here.
        if (item == null || item.getType() == Material.AIR) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Store in persistent data
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        List<Component> lore = meta.lore();
        // lore() gives null when the item has no lore, so the method starts from an empty list.
        if (lore == null) lore = new ArrayList<>();

        // The stored level is overwritten rather than added to, and the lore line is rebuilt to
        // match it.
        String newEnchantLore = name + " " + toRoman(level);
        Component newEnchantLoreComponent = ItemBuilder.parseText(newEnchantLore);

        // Remove older versions of this specific enchant in the lore text
        String nameStripped = PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText(name));
        // The match uses plain text, so colour codes do not matter. Every line that starts with
        // the enchant's name is dropped, which stops reapplying from stacking lines such as "Name
        // I" and "Name II".
        lore.removeIf(comp -> {
            String compStripped = PlainTextComponentSerializer.plainText().serialize(comp);
            return compStripped.startsWith(nameStripped);
        });

        // Add glow
        meta.setEnchantmentGlintOverride(true);

        // Insert at top of the item lore
        lore.add(0, newEnchantLoreComponent);
        meta.lore(lore);

        // The edited lore and data only take effect on the item once the meta is set back on it.
        item.setItemMeta(meta);
        return true;
    }

    /**
     * Checks whether the given item has any Glitch-Enc custom enchantment applied to it.
     */
    public static boolean hasAnyGlitchEnchant(ItemStack item) {
        // Only registered enchants are checked. A book made by createBook also counts, because it
        // carries the same integer key.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        for (CustomEnchant customEnchant : TelbeZaPlugin.getEnchantmentList()) {
            if (container.has(customEnchant.getKey(), PersistentDataType.INTEGER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks all registered Glitch-Enc custom enchantments on an item and sets
     * the enchantment glint override (foil effect) to true if any custom enchant is present.
     * Additionally enforces Custom Model Data on books and hearts,
     * and re-applies colored item lore labels for existing items.
     */
    public static boolean updateItemGlintAndVisuals(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        PersistentDataContainer container = meta.getPersistentDataContainer();

        // 1. Enforce Custom Model Data models and glint for Glitch Books & Hearts
        if (item.getType() == Material.ENCHANTED_BOOK) {
            // A flagged book returns early here without any gear lore being rewritten, even though
            // the book also holds an enchant key.
            NamespacedKey bookKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "is_glitch_book");
            if (container.has(bookKey, PersistentDataType.BYTE)) {
                meta.setCustomModelData(1001);
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
                return true;
            }
        } else if (item.getType() == Material.NETHER_STAR) {
            // Hearts use their own flag and model data 1002, and they are only recognised on
            // nether stars.
            NamespacedKey heartKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "is_lifesteal_heart");
            if (container.has(heartKey, PersistentDataType.BYTE)) {
                meta.setCustomModelData(1002);
                meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
                return true;
            }
        }

        // 2. Iterate and re-apply standard custom gear enchantments (to fix/update old colored lore tags)
        boolean hasEnchant = false;
        // Each enchant found is reapplied at its stored level. applyToItem inserts at the top of
        // the lore, so with A registered before B, the item ends with B's line above A's.
        for (CustomEnchant customEnchant : TelbeZaPlugin.getEnchantmentList()) {
            if (container.has(customEnchant.getKey(), PersistentDataType.INTEGER)) {
                hasEnchant = true;
                int level = container.getOrDefault(customEnchant.getKey(), PersistentDataType.INTEGER, 1);
                customEnchant.applyToItem(item, level);
            }
        }

        if (hasEnchant) {
            // The meta read at the start is stale, because each applyToItem call replaced the
            // item's meta. It is read again so the glint is added on top of the rewritten lore
            // instead of reverting it. Overrides such as DoubleJumpEnchant's do not set the glint
            // themselves, so it is forced here.
            ItemMeta updatedMeta = item.getItemMeta();
            if (updatedMeta != null) {
                updatedMeta.setEnchantmentGlintOverride(true);
                item.setItemMeta(updatedMeta);
            }
            return true;
        }
        return false;
    }

    /**
     * Only 1 to 5 become numerals: 6 gives "6" and 0 gives "0".
     */
    public static String toRoman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }
}
