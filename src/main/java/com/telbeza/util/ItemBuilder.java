package com.telbeza.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Fluent builder for menu and book items. Each setter changes this builder and returns it, so a
 * caller may chain the calls or ignore the result.
 */
public class ItemBuilder {

    private final ItemStack item;
    private String name;
    private List<String> lore;
    private boolean glow;
    private Player skullOwner;

    public ItemBuilder(Material material) {
        this(material, 1);
    }

    public ItemBuilder(Material material, int amount) {
        this.item = new ItemStack(material, amount);
    }

    public ItemBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ItemBuilder lore(String... lines) {
        this.lore = List.of(lines);
        return this;
    }

    public ItemBuilder addEnchantGlow() {
        this.glow = true;
        return this;
    }

    public ItemBuilder skullOwner(Player player) {
        this.skullOwner = player;
        return this;
    }

    public ItemStack build() {
        return build(null);
    }

    /**
     * The extra step runs last, on the same meta, before the meta is written back to the item.
     */
    public ItemStack build(Consumer<ItemMeta> extra) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item.clone();
        if (name != null) meta.displayName(parseText(name));
        if (lore != null) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) lines.add(parseText(line));
            meta.lore(lines);
        }
        if (glow) meta.setEnchantmentGlintOverride(true);
        if (skullOwner != null && meta instanceof SkullMeta skull) skull.setOwningPlayer(skullOwner);
        if (extra != null) extra.accept(meta);
        item.setItemMeta(meta);
        return item.clone();
    }

    /**
     * Reads '&' colour and format codes into a component; the codes never reach its plain text.
     */
    public static Component parseText(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text == null ? "" : text);
    }
}
