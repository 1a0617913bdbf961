/*
 * Sells the Double Jump enchanted book in three tiers through a 36-slot inventory paid for with
 * Vault money. open builds the inventory, and setupLayout covers it with glass and then places
 * three tier books in row 2, a back arrow and a profile head before the inventory is shown. Each
 * tier's enabled flag and price come from the plugin config at build time. A click on an enabled
 * book checks balance and free space, withdraws the price, gives the book and calls open again on
 * this same menu object.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.DoubleJumpEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DoubleJumpTierMenu extends Menu {

    public DoubleJumpTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // Created before setupLayout, because setButton fills this inventory. open can run again
        // on the same object after a purchase, and each run assigns a new inventory.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Double Jump")));
        setupLayout();
        player.openInventory(this.inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Glass goes into all 36 slots first, with no handler, so the buttons placed afterwards
        // are the final occupants of slots 11, 13, 15, 27 and 31.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // 3 Tiers centered in row 2 (index 11, 13, 15)
        setupTierBook(11, 1, 15000, 10, "Standard Leap", "Double jump in mid-air + 50% fall reduction");
        // Slots 11, 13 and 15 lie in row 2 (indices 9 to 17) at columns 2, 4 and 6, leaving one
        // empty column between books. Default price and XP run 15000/10, 30000/18 and 50000/25.
        setupTierBook(13, 2, 30000, 18, "Enhanced Leap", "High double leap + 75% fall reduction & sparks");
        setupTierBook(15, 3, 50000, 25, "Aerodynamic Master", "Colossal leap + 100% fall damage immunity!");

        // Back button (Slot 27)
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "",
                        "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // A click here opens a new TelbeZaMenu built with 5.
            new TelbeZaMenu(player, 5).open();
        });

        // Player Stats
        String formattedBalance = com.telbeza.vault.VaultHook.formatMoney(com.telbeza.vault.VaultHook.getBalance(player));
        // The balance and level are read once here, so this lore is only as current as the last
        // open. The purchase handler's call to open refreshes it.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + formattedBalance,
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "",
                        "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });
    }

    private void setupTierBook(int slot, int tier, double defaultPrice, int xpCost, String description1, String description2) {
        String romanStr = DoubleJumpEnchant.toRoman(tier);
        String displayTitle = "&b" + SmallFont.toSmallCaps("Double Jump " + romanStr);

        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.double_jump.enabled", true);
        // A missing tier key falls back to the default. For example, tier 3 with no
        // enchantments.double_jump.prices.tier-3 entry costs 50000.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.double_jump.prices.tier-" + tier, defaultPrice);
        String formattedPrice = com.telbeza.vault.VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(displayTitle);

        // A disabled enchantment keeps a visible, unpriced book in its slot. The return skips the
        // glow, the model data and the purchase handler, so a click can only refuse.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Boots"),
                    "",
                    "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                    "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                    "",
                    "&8" + SmallFont.toSmallCaps("Forbidden by server configuration.")
            );
            setButton(slot, bookBuilder.build(), e -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("This enchantment tier is currently locked.")));
            });
            return;
        }

        bookBuilder.lore(
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Boots"),
                "&7" + SmallFont.toSmallCaps("Ability:") + " &a" + SmallFont.toSmallCaps(description1),
                "&7" + SmallFont.toSmallCaps(description2),
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpCost + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&7" + SmallFont.toSmallCaps("Press Spacebar mid-air while jumping to leap!"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Tier " + romanStr + "! «")
        );
        // The glow has to be added before the build call below, because that call produces the
        // item passed to setButton.
        bookBuilder.addEnchantGlow();

        // Add custom model data to the displayed book
        setButton(slot, bookBuilder.build(meta -> meta.setCustomModelData(1001)), e -> {
            // The balance is compared directly with the price, so an equal amount passes. A
            // balance of 15000 buys tier 1 at its default 15000.
            if (com.telbeza.vault.VaultHook.getBalance(player) < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + formattedPrice));
                return;
            }

            // A full inventory stops the purchase before any withdrawal.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // Give physical enchanted book to player
            DoubleJumpEnchant enc = DoubleJumpEnchant.getInstance();
            // The enchant instance is checked after both player checks but before the withdrawal.
            // If it is missing, the click ends silently and nothing is charged.
            if (enc == null) return;
            // Withdraw payment
            com.telbeza.vault.VaultHook.withdraw(player, price);
            ItemStack book = enc.createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            // The message shows formattedPrice as captured when the button was built, which is the
            // same price that was withdrawn.
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + "&b" + SmallFont.toSmallCaps("Double Jump " + romanStr) + " &7" + SmallFont.toSmallCaps("for ") + "&a" + formattedPrice + "&7!"));
            // Rebuilding on the same object replaces its inventory and re-reads the config and the
            // balance for the new view.
            open(); // reload
        });
    }
}
