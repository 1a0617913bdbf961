/*
 * Runs a 36-slot shop where a player buys Void Protection enchanted books in three tiers, paid
 * from their Vault balance. open() creates the inventory, and setupLayout() fills it with panes,
 * three tier books, a back button and a profile head. Each tier button comes from setupTierBook(),
 * which reads the enabled flag and the price from the plugin config. A purchase click checks the
 * balance and looks for a free slot, withdraws the price, gives the book made by the
 * VoidProtectionEnchant instance, and then calls open() again so every button is rebuilt.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.VoidProtectionEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VoidProtectionTierMenu extends Menu {
    public VoidProtectionTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // A new inventory is created on every call, so reopening after a purchase drops the old
        // buttons and rebuilds them from the current config and balance.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Void Protection")));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack glass = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // All 36 slots first get a pane with no click handler, and the later setButton calls on
        // slots 11, 13, 15, 27 and 31 put the real buttons over them.
        for (int i = 0; i < 36; i++) {
            setButton(i, glass, null);
        }

        // The arguments are slot, tier, fallback price, anvil XP levels, cooldown text and buffs
        // text. For example, tier 1 sits in slot 11 and costs 25000 unless the config sets a
        // tier-1 price.
        setupTierBook(11, 1, 25000, 10, "60s Cooldown", "+2 Hearts, Slow Falling & Resistance I");
        setupTierBook(13, 2, 45000, 18, "35s Cooldown", "+4 Hearts, Slow Falling, Regen & Resistance II");
        setupTierBook(15, 3, 75000, 25, "15s Cooldown", "Full Health, Slow Falling, Absorption & Res III");

        // Back to Main Menu Button
        ItemStack backBtn = new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build();
        setButton(27, backBtn, e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // Passes 5 to TelbeZaMenu as it stands, where the Wall Breaker and Warp Sight menus
            // pass 4 and 7.
            new TelbeZaMenu(player, 5).open();
        });

        // Player Profile Head
        String balanceStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        ItemStack profileHead = new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balanceStr, "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(), "", "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build();
        setButton(31, profileHead, e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });
    }

    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilLevels, String cooldown, String buffs) {
        String roman = VoidProtectionEnchant.toRoman(tier);
        String title = "&5" + SmallFont.toSmallCaps("Void Protection " + roman);
        // The enabled flag belongs to the whole enchantment, not to one tier, so false locks all
        // three books at once, and a missing key counts as enabled.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.void_protection.enabled", true);
        // Each tier has its own key: tier 2 reads enchantments.void_protection.prices.tier-2 and
        // falls back to 45000. The value is captured here, so a click charges the price shown when
        // the menu was built, even if the config changes while the menu is open.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.void_protection.prices.tier-" + tier, defaultPrice);
        String priceStr = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(title);

        // A locked book gets no glow and no custom model data, and clicking it only plays a
        // refusal sound and sends a message.
        if (!enabled) {
            builder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Leggings"),
                    "",
                    "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                    "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                    "",
                    "&8" + SmallFont.toSmallCaps("Forbidden by server configuration.")
            );
            setButton(slot, builder.build(), e -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("This enchantment tier is currently locked.")));
            });
            return;
        }

        builder.lore(
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Leggings"),
                "&7" + SmallFont.toSmallCaps("Rescue:") + " &d" + SmallFont.toSmallCaps("Teleports instantly when taking void damage"),
                "&7" + SmallFont.toSmallCaps("Cooldown:") + " &e" + SmallFont.toSmallCaps(cooldown),
                "&7" + SmallFont.toSmallCaps("Buffs:") + " &a" + SmallFont.toSmallCaps(buffs),
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + priceStr,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Tier " + roman + "! «")
        );
        builder.addEnchantGlow();

        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), e -> {
            double balance = VaultHook.getBalance(player);

            // Both refusal checks run before any money moves, so a player who is short of funds or
            // has no free slot loses nothing.
            if (balance < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + priceStr));
                return;
            }

            // firstEmpty() returns -1 when no inventory slot is empty, and checking this first
            // keeps the book from being paid for with nowhere to put it.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            VoidProtectionEnchant ench = VoidProtectionEnchant.getInstance();
            // If no enchant instance exists, the click ends here with no message, after both
            // checks pass but before anything is withdrawn.
            if (ench == null) return;
            VaultHook.withdraw(player, price);
            ItemStack book = ench.createBook(tier);
            player.getInventory().addItem(book);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + "&5" + SmallFont.toSmallCaps("Void Protection " + roman) + " &7" + SmallFont.toSmallCaps("for ") + "&a" + priceStr + "&7!"));
            // Rebuilding the menu makes the profile head show the reduced balance.
            open();
        });
    }
}
