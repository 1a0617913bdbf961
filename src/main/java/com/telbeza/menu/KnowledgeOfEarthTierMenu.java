/*
 * Sells Knowledge of Earth enchanted books in five tiers through a 36-slot chest menu paid with
 * Vault money. open creates the inventory first, because setButton writes straight into it, and
 * then setupLayout fills every slot before placing the books, a back arrow and a profile head. The
 * config is read only when the menu is built. A purchase checks the balance and free space,
 * withdraws the money, gives the book and reopens a fresh menu.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.KnowledgeOfEarthEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class KnowledgeOfEarthTierMenu extends Menu {

    public KnowledgeOfEarthTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // Passing this menu as holder means getHolder on the inventory returns it, so the menu can
        // be found again from a click on this inventory.
        inventory = Bukkit.createInventory(this, 36, 
                ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Knowledge of Earth")));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack border = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Each slot first gets the pane with a null handler, which also clears any old handler;
        // later calls overwrite slots 11 to 15, 27 and 31.
        for (int i = 0; i < 36; i++) {
            setButton(i, border, null);
        }

        // Defaults follow a pattern: price is 4000 times the tier and anvil cost is 3 levels per
        // tier, so tier 4 gets 16000.0 and 12 levels. The two strings appear only as lore.
        setupTierBook(11, 1, 4000.0, 3, "+50 Base Kill XP", "36+ XP per converted item");
        setupTierBook(12, 2, 8000.0, 6, "+100 Base Kill XP", "52+ XP per converted item");
        setupTierBook(13, 3, 12000.0, 9, "+150 Base Kill XP", "68+ XP per converted item");
        setupTierBook(14, 4, 16000.0, 12, "+200 Base Kill XP", "84+ XP per converted item");
        setupTierBook(15, 5, 20000.0, 15, "+250 Base Kill XP", "100+ XP per converted item (High Synergy)");

        ItemStack btn = new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."),
                        "",
                        "&e" + SmallFont.toSmallCaps("Click to return!")
                ).build();
        setButton(27, btn, e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new TelbeZaMenu(player, 1).open();
        });

        // The balance is read once, so the head shows it as it was at opening; a purchase
        // refreshes it by reopening the menu.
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
     * Reads the enabled flag and this tier's price. Tier 2 reads
     * enchantments.knowledge_of_earth.prices.tier-2 and falls back to 8000.0 when that key is
     * absent. enabled defaults to true.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int levelCost, String effectLore1, String effectLore2) {
        String roman = KnowledgeOfEarthEnchant.toRoman(tier);
        String displayName = "&b" + SmallFont.toSmallCaps("Knowledge of Earth " + roman);

        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean(
                "enchantments.knowledge_of_earth.enabled", true);
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble(
                "enchantments.knowledge_of_earth.prices.tier-" + tier, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(displayName);

        // One flag covers every tier. When it is false, each book shows locked lore with no price
        // and no glow, and a click only refuses.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Swords"),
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
                "&7" + SmallFont.toSmallCaps("Category: Swords"),
                "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + levelCost + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&a" + SmallFont.toSmallCaps("Transmutes all mob loot into pure XP!"),
                "&e" + SmallFont.toSmallCaps(effectLore1),
                "&b" + SmallFont.toSmallCaps(effectLore2),
                "&d" + SmallFont.toSmallCaps("Looting multiplies extra XP gain!"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                "&8" + SmallFont.toSmallCaps("Combine with sword in an anvil.")
        );
        bookBuilder.addEnchantGlow();
        ItemStack book = bookBuilder.build();

        // price and formattedPrice are captured when the menu is built, so a config change only
        // reaches a menu opened afterwards.
        setButton(slot, book, e -> {
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + formattedPrice));
                return;
            }

            // firstEmpty returns -1 when no storage slot is free. Checking before the withdrawal
            // keeps a player from paying for a book with no room for it.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // The money is taken only after both checks pass. The book for this tier comes from
            // the enchantment's shared instance.
            VaultHook.withdraw(player, price);
            ItemStack purchased = KnowledgeOfEarthEnchant.getInstance().createBook(tier);
            player.getInventory().addItem(purchased);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Purchased Knowledge of Earth") + " " + roman + " " + SmallFont.toSmallCaps("for") + " &e" + formattedPrice + "&a!"));
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your Sword and this book in an Anvil (" + levelCost + " XP) to forge!")));
            
            // A new instance rebuilds every slot, so the head shows the lowered balance.
            new KnowledgeOfEarthTierMenu(player).open();
        });
    }
}
