/*
 * Builds a 36-slot shop inventory that sells Bundle+ enchanted books in three tiers for Vault
 * money. open creates the inventory with this menu as its holder, and setupLayout covers every
 * slot with glass before placing the three tier books, a back arrow and a profile head. The
 * inventory is shown to the player only after that. Each tier book reads its enabled flag and
 * price from the plugin config while the layout is built. An enabled book's click checks funds and
 * free space, withdraws the price, hands over the book and opens a fresh copy of this menu.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.BundlePlusEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BundlePlusTierMenu extends Menu {

    public BundlePlusTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // The inventory has to exist before setupLayout runs, because every setButton call places
        // items into it. 36 slots give four rows of nine, indexed 0 to 35.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Bundle+")));
        setupLayout();
        // Opened last, once every button has been placed.
        player.openInventory(this.inventory);
    }

    private void setupLayout() {
        // Fill all slots with purple stained glass panes
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Every index from 0 to 35 gets the filler with a null handler. The fill runs first so
        // that the buttons set below for slots 10, 13, 16, 27 and 31 are the last ones placed in
        // those slots.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // Row 2: Tier Books showcase (Slots 10, 13, 16)
        setupTierBook(10, 1, 12000, 5, "Right-click bundle to open 18 slots", "Portable 2-row custom storage pouch", "Combine with Bundle in Anvil.");
        // Tier, default price and XP cost grow together: tier 1 costs 12000 and 5 levels, tier 2
        // costs 24000 and 10, and tier 3 costs 36000 and 15. The price is only a fallback for when
        // the config has no entry for that tier.
        setupTierBook(13, 2, 24000, 10, "Right-click bundle to open 36 slots", "Portable 4-row custom storage pouch", "Combine with Bundle in Anvil.");
        setupTierBook(16, 3, 36000, 15, "Right-click bundle to open 54 slots", "Portable 6-row Double Chest pouch", "Combine with Bundle in Anvil.");

        // Row 4: Navigation controls
        
        // Back button (Slot 27)
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", 
                      "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), e -> {
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                    // Slot 27 is the first column of the bottom row. A click here opens a new
                    // TelbeZaMenu built with 3 in place of this inventory.
                    new TelbeZaMenu(player, 3).open();
                });

        // Player Stats Status Head (Slot 31)
        String formattedBalance = com.telbeza.vault.VaultHook.formatMoney(com.telbeza.vault.VaultHook.getBalance(player));
        // Slot 31 is the middle of the bottom row (27 + 4). The balance and XP level in this lore
        // are read once, when the layout is built, so they change only when the menu is opened
        // again, which the purchase handler does.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + formattedBalance,
                      "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                      "",
                      "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build(), e -> {
                    // The head only shows information; clicking it just plays a sound.
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
                });
    }

    /**
     * The config is read every time the layout is built, so price or enabled changes show on the
     * next open. price and formattedPrice are fixed for this button, so the click charges what the
     * lore displayed.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int xpCost, String description1, String description2, String description3) {
        // The same numeral appears in the book title and in the purchase message, so both name the
        // tier the player actually receives.
        String romanStr = BundlePlusEnchant.toRoman(tier);
        String displayTitle = "&b" + SmallFont.toSmallCaps("Bundle+ " + romanStr);

        // Config checks
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.bundle_plus.enabled", true);
        // The key is built from the tier. Tier 2 reads enchantments.bundle_plus.prices.tier-2 and
        // falls back to defaultPrice, here 24000, when that key is absent.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.bundle_plus.prices.tier-" + tier, defaultPrice);
        String formattedPrice = com.telbeza.vault.VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(displayTitle);

        // A disabled book still fills its slot, but with a locked lore that shows no price and no
        // glow. Its click only plays a refusal sound and sends a message, and the early return
        // keeps the purchase handler from being installed.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Bundles"),
                    "",
                    "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                    "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                    "",
                    "&8" + SmallFont.toSmallCaps("Forbidden by server configuration.")
            );
            setButton(slot, bookBuilder.build(), e -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("This enchantment is currently locked by server administrators.")));
            });
            return;
        }

        bookBuilder.lore(
                "&7" + SmallFont.toSmallCaps("Category: Bundles"),
                "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpCost + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&f" + SmallFont.toSmallCaps(description1),
                "&7" + SmallFont.toSmallCaps(description2),
                "&8" + SmallFont.toSmallCaps(description3),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                "&8" + SmallFont.toSmallCaps("Right-click bundle in hand to access storage.")
        ).addEnchantGlow();

        setButton(slot, bookBuilder.build(), e -> {
            // Funds are checked before free space. A player who is short of money and also has a
            // full inventory sees only the balance message, and neither failure withdraws
            // anything.
            if (!com.telbeza.vault.VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + formattedPrice));
                return;
            }

            // firstEmpty returns -1 when the player's storage has no empty slot. Checking it here
            // stops the purchase before any money is taken.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // Withdraw payment
            com.telbeza.vault.VaultHook.withdraw(player, price);

            // Give physical enchanted book to player
            ItemStack book = BundlePlusEnchant.getInstance().createBook(tier);
            // The book is created for the same tier as the button, after the withdrawal above. For
            // example, tier 3 pays the tier-3 price and receives a tier-3 book.
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Purchased Bundle+") + " " + romanStr + " " + SmallFont.toSmallCaps("for") + " &e" + formattedPrice + "&a!"));
            // This menu takes only money; the XP figure is the same xpCost shown in the lore,
            // repeated for the later anvil step. Afterwards a fresh menu is built and opened,
            // which re-reads the config and the balance.
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your Bundle and this book in an Anvil (" + xpCost + " XP) to forge!")));

            // Reopen or update menu layout
            new BundlePlusTierMenu(player).open();
        });
    }
}
