/*
 * Shows a 36-slot shop inventory that sells the single Auto Smelt tier as an enchanted book for
 * Vault money. open creates the inventory, setupLayout fills it and it is shown to the player. The
 * book's click handler checks the balance, then for a free slot, then withdraws and gives a book
 * built by the plugin's AutoSmeltEnchant. Config decides price and availability when the layout is
 * built, and the menu is not reopened after a purchase.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.AutoSmeltEnchant;
import com.telbeza.enchant.CustomEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AutoSmeltTierMenu extends Menu {

    public AutoSmeltTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        this.inventory = Bukkit.createInventory(this, 36,
                ItemBuilder.parseText("&d" + SmallFont.toSmallCaps("Glitch-Enc » Auto Smelt")));
        setupLayout();
        player.openInventory(this.inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE)
                .name(" ")
                .build();
        // Every slot first gets a pane with no click action, so only the book and back button are
        // interactive.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // The only tier sits in slot 13, column five of the second row; the XP level count is only
        // shown in the lore.
        setupTierBook(13, 1, 15000.0, 10, "Instant Ore Smelting", "Converts mined ores into ingots", "Grants furnace smelting XP");

        // Slot 27 is the first slot of the bottom row; the click returns to TelbeZaMenu opened
        // with 4.
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."),
                        "",
                        "&e" + SmallFont.toSmallCaps("Click to return!")
                )
                .build(), (clickEvent) -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new TelbeZaMenu(player, 4).open();
        });
    }

    private void setupTierBook(int slot, int tier, double defaultPrice, int xpLevels, String loreDesc1, String loreDesc2, String loreDesc3) {
        // Tier 1 reads enchantments.auto_smelt.prices.tier-1 and falls back to 15000 when absent;
        // the enabled flag defaults to true.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.auto_smelt.prices.tier-" + tier, defaultPrice);
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.auto_smelt.enabled", true);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&6" + SmallFont.toSmallCaps("Auto Smelt " + CustomEnchant.toRoman(tier)));

        // The early return leaves a locked book without glow or price whose click only plays a
        // sound and sends a message.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Pickaxes"),
                    "",
                    "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                    "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                    "",
                    "&8" + SmallFont.toSmallCaps("Forbidden by server configuration."));

            setButton(slot, bookBuilder.build(), (clickEvent) -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
                player.sendMessage(ItemBuilder.parseText(
                        "&c[Glitch-Enc] " + SmallFont.toSmallCaps("This enchantment is currently locked by server administrators.")
                ));
            });
            return;
        }

        bookBuilder.lore(
                "&7" + SmallFont.toSmallCaps("Category: Pickaxes"),
                "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&f" + SmallFont.toSmallCaps(loreDesc1),
                "&7" + SmallFont.toSmallCaps(loreDesc2),
                "&e" + SmallFont.toSmallCaps(loreDesc3),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                "&8" + SmallFont.toSmallCaps("Combine with Pickaxe in an anvil.")
        ).addEnchantGlow();

        ItemStack bookItem = bookBuilder.build();

        setButton(slot, bookItem, (clickEvent) -> {
            // Compares against the price captured when the layout was built, the same value shown
            // in the lore.
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText(
                        "&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + formattedPrice
                ));
                return;
            }

            // firstEmpty returns -1 when no slot is empty; checked before the withdrawal so a full
            // inventory never costs money.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText(
                        "&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full! Make space before purchasing.")
                ));
                return;
            }

            // Runs only after both checks pass.
            VaultHook.withdraw(player, price);

            AutoSmeltEnchant enchantObj = TelbeZaPlugin.getInstance().getAutoSmelt();
            // When the plugin returns no AutoSmeltEnchant, the shop's own display book, with its
            // lore and glow, is given instead, so the player still receives an item after the
            // withdrawal above.
            ItemStack purchasedBook = (enchantObj != null) ? enchantObj.createBook(tier) : bookItem;

            player.getInventory().addItem(purchasedBook);

            // The menu stays open as it is after a purchase, so a later click uses the same
            // captured price and enabled state.
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText(
                    "&a[Glitch-Enc] " + SmallFont.toSmallCaps("Successfully purchased Auto Smelt Tier ") + CustomEnchant.toRoman(tier) + "!"
            ));
        });
    }
}
