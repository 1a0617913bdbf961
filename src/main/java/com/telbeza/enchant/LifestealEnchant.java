/*
 * Defines a sword enchant that, on a player kill, lowers the victim's base max health and drops
 * heart items. Heart items are nether stars tagged with a persistent data byte under a key built
 * in the constructor, and both createHeartItem and isHeartItem rely on that same key. applyToItem
 * stores the tier under the inherited key and keeps exactly one Life Steal lore line at the top of
 * the item.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class LifestealEnchant extends CustomEnchant {
    private static LifestealEnchant instance;
    /**
     * isHeartItem only checks that a byte exists under this key, not what the byte's value is.
     */
    private final NamespacedKey heartKey;

    public LifestealEnchant() {
        super("lifesteal", "&d" + SmallFont.toSmallCaps("Life Steal"), "Diamond & Netherite Swords", 2, 15000.0);
        instance = this;
        // The key is namespaced to the plugin, so the plugin instance must already be set before
        // this enchant is constructed.
        this.heartKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "is_lifesteal_heart");
    }

    public static LifestealEnchant getInstance() {
        // Returns whichever instance was constructed last, or null if none has been built yet.
        return instance;
    }

    public NamespacedKey getHeartKey() {
        return heartKey;
    }

    @Override
    public int getRequiredXpLevels(int tier) {
        return tier * 6; // 6, 12
    }

    @Override
    public boolean isApplicable(Material type) {
        return type == Material.DIAMOND_SWORD || type == Material.NETHERITE_SWORD;
    }

    /**
     * Creates a stack of the custom heart item.
     */
    public ItemStack createHeartItem(int amount) {
        return new ItemBuilder(Material.NETHER_STAR, amount)
                .name("&c❤ " + SmallFont.toSmallCaps("Heart"))
                .lore(
                    "&7" + SmallFont.toSmallCaps("A stolen crystallized life essence."),
                    "&7" + SmallFont.toSmallCaps("Increases maximum health by +1 Heart."),
                    "",
                    "&e" + SmallFont.toSmallCaps("» Right-click to consume «")
                ).addEnchantGlow()
                .build(meta -> {
                    meta.setCustomModelData(1002);
                    // This flag, not the name, lore or model data, is what makes isHeartItem
                    // recognise the stack.
                    meta.getPersistentDataContainer().set(heartKey, PersistentDataType.BYTE, (byte) 1);
                });
    }

    /**
     * Verify if an ItemStack is an LifeSteal Item (Heart).
     */
    public boolean isHeartItem(ItemStack item) {
        if (item == null || item.getType() != Material.NETHER_STAR || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(heartKey, PersistentDataType.BYTE);
    }

    /**
     * Handles the player death combat event.
     */
    public void handleKill(Player killer, Player victim, int heartsCount) {
        if (heartsCount <= 0) return;

        double healthToMinus = heartsCount * 2.0; // 1 Heart = 2.0 HP in Minecraft

        AttributeInstance maxHealthAttr = victim.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // If the attribute is missing, the victim gets no message and heartsCount stays unclamped,
        // so the full requested count is still dropped.
        if (maxHealthAttr != null) {
            double currentMax = maxHealthAttr.getBaseValue();
            // The drop is clamped to what the floor allows: with 20 max and 3 hearts, 20-6=14 and
            // 3 hearts are lost, but with 4 max and 3 hearts, max(2,-2)=2 and (4-2)/2=1 heart is
            // lost.
            double nextMax = Math.max(2.0, currentMax - healthToMinus); // Minimum limit of 1 Heart
            // Only the whole hearts the floor lets the victim lose are told and dropped.
            heartsCount = (int) ((currentMax - nextMax) / 2.0);
            maxHealthAttr.setBaseValue(nextMax);

            // Notify the victim
            victim.sendMessage(ItemBuilder.parseText(
                    "&c[Glitch-Enc] " + SmallFont.toSmallCaps("You were slain with Life Steal and lost") + " &e" + heartsCount + " " + SmallFont.toSmallCaps("Heart(s)! New Max:") + " &c" + (int) (nextMax / 2.0) + " ❤"));
        }

        // A victim already at the floor has no heart left to steal.
        if (heartsCount <= 0) return;

        // Drop Custom Heart items directly in the world at victim drop point!
        ItemStack heartItems = createHeartItem(heartsCount);
        // The stack is dropped at the victim's location, so it does not go straight to the killer
        // and anyone nearby can pick it up.
        victim.getWorld().dropItemNaturally(victim.getLocation(), heartItems);

        killer.sendMessage(ItemBuilder.parseText(
                "&a[Glitch-Enc] " + SmallFont.toSmallCaps("Life Steal triggered! Stole") + " &c" + heartsCount + " " + SmallFont.toSmallCaps("Heart(s) from") + " &e" + victim.getName() + "&a!"));
    }

    @Override
    public boolean applyToItem(ItemStack item, int tier) {
        if (item == null || !isApplicable(item.getType())) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Writes the tier under the key inherited from CustomEnchant and replaces any earlier
        // tier.
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, tier);

        // Replace any existing Life Steal lore line with the new one at the top
        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();

        Component loreItem = ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Life Steal " + toRoman(tier)));
        // This prefix has no numeral, so lore lines from every tier match it, as does any other
        // line whose plain text begins the same way.
        String baseTarget = PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Life Steal")));

        lore.removeIf(c -> PlainTextComponentSerializer.plainText().serialize(c).startsWith(baseTarget));
        // Old lines are removed before the new one is inserted at index 0, so the item is left
        // with a single Life Steal line at the top.
        lore.add(0, loreItem);

        meta.lore(lore);
        // Meta changes take effect only after the meta is written back with setItemMeta.
        item.setItemMeta(meta);
        return true;
    }
}
