/*
 * Sells Life Steal enchanted books in two tiers for diamond and netherite swords through a 36-slot
 * chest menu priced with Vault. open makes the inventory before setupLayout because every
 * setButton call writes into it. The layout paints all slots with panes, then adds the books, a
 * back arrow and a profile head. A book click checks funds and free space, withdraws, gives the
 * tier's book and reopens the menu. The enabled flag and prices are read from the plugin config
 * only when the menu is built.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.LifestealEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class LifestealTierMenu extends Menu {

    public LifestealTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // With this menu as holder, the inventory's getHolder returns it, which links clicks back
        // to this menu.
        inventory = Bukkit.createInventory(this, 36, 
                ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Life Steal")));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack border = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // The null handler clears each slot's handler, so only slots given a handler later respond
        // to clicks.
        for (int i = 0; i < 36; i++) {
            setButton(i, border, null);
        }

        // Defaults double from tier 1 to tier 2: price is 15000 times the tier and anvil cost is 6
        // levels per tier, giving 15000.0 and 6 levels, then 30000.0 and 12 levels.
        setupTierBook(10, 1, 15000.0, 6, "Steals 1 Heart upon killing a player.", "Drops 1 Nether Star Heart.");
        setupTierBook(13, 2, 30000.0, 12, "Steals 2 Hearts upon killing a player.", "Drops 2 Nether Star Hearts.");

        ItemStack btn = new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."),
                        "",
                        "&e" + SmallFont.toSmallCaps("Click to return!")
                ).build();
        setButton(27, btn, e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new TelbeZaMenu(player).open();
        });

        // This is a snapshot taken at build time, and it is refreshed only by reopening.
        double balance = VaultHook.getBalance(player);
        String formattedBal = VaultHook.formatMoney(balance);
        ItemStack userStack = new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + formattedBal,
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "",
                        "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels.")
                ).build();
        setButton(31, userStack, e -> player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f));
    }

    /**
     * For tier 1 the price key is enchantments.lifesteal.prices.tier-1 with 15000.0 as fallback. A
     * missing enabled key counts as true.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int levelCost, String effectLore1, String effectLore2) {
        String roman = LifestealEnchant.toRoman(tier);
        String displayName = "&d" + SmallFont.toSmallCaps("Life Steal " + roman);

        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean(
                "enchantments.lifesteal.enabled", true);
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble(
                "enchantments.lifesteal.prices.tier-" + tier, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(displayName);

        // Disabling applies to both tiers at once. Their books lose the price, the anvil cost and
        // the glow, and a click only refuses.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Diamond & Netherite Swords"),
                    "",
                    "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                    "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                    "",
                    "&8" + SmallFont.toSmallCaps("Forbidden by server configuration.")
            );

            setButton(slot, bookBuilder.build(), e -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("This enchantment is currently locked by server administrators.")));
            });
            return;
        }

        bookBuilder.lore(
                "&7" + SmallFont.toSmallCaps("Category: Diamond & Netherite Swords"),
                "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + levelCost + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&c" + SmallFont.toSmallCaps(effectLore1),
                "&6" + SmallFont.toSmallCaps(effectLore2),
                "&7" + SmallFont.toSmallCaps("Right-click heart to gain +1 Max Heart."),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                "&8" + SmallFont.toSmallCaps("Combine with sword in an anvil.")
        );
        bookBuilder.addEnchantGlow();
        ItemStack book = bookBuilder.build();

        // price is fixed when the menu is built, so the amount checked and withdrawn is the one
        // shown on the book.
        setButton(slot, book, e -> {
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + formattedPrice));
                return;
            }

            // -1 from firstEmpty means a full inventory. The purchase stops before any money
            // moves.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // The withdrawal happens only once both checks have passed, just before the book is
            // added.
            VaultHook.withdraw(player, price);
            ItemStack purchased = LifestealEnchant.getInstance().createBook(tier);
            player.getInventory().addItem(purchased);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Purchased Life Steal") + " " + roman + " " + SmallFont.toSmallCaps("for") + " &e" + formattedPrice + "&a!"));
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your Diamond/Netherite Sword and this book in an Anvil (" + levelCost + " XP) to forge!")));
            
            // A fresh menu replaces this one so the profile shows the new balance.
            new LifestealTierMenu(player).open();
        });
    }
}
