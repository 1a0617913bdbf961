/*
 * Sells Lava Walk enchanted books in three tiers for boots through a 36-slot chest menu with Vault
 * prices. open must create the inventory before setupLayout, since setButton writes into it.
 * setupLayout covers all slots with panes, then places the books, a back arrow and a profile head.
 * Each book's handler checks money and inventory space, withdraws the price, gives the tier's book
 * and reopens the menu to refresh the shown balance.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.LavaWalkerEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class LavaWalkTierMenu extends Menu {

    public LavaWalkTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // The menu is the inventory's holder, so getHolder on this inventory returns it.
        inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Lava Walk")));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack border = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // A null handler drops any handler stored for the slot, so the panes are inert until later
        // calls replace slots 10, 13, 16, 27 and 31.
        for (int i = 0; i < 36; i++) {
            setButton(i, border, null);
        }

        // Row 1 (Slots 10, 13, 16)
        setupTierBook(10, 1, 5000.0, 4, "2 blocks", "5 seconds", "Turns lava into temporary magma.");
        // Defaults scale with the tier: the price is 5000 times the tier and the anvil cost is 4
        // levels per tier, so tier 2 gets 10000.0 and 8 levels.
        setupTierBook(13, 2, 10000.0, 8, "3 blocks", "7 seconds", "Extended freeze radius & longer duration.");
        setupTierBook(16, 3, 15000.0, 12, "4 blocks", "9 seconds", "Maximum freeze radius for larger groups.");

        // Back Button at Slot 27
        ItemStack back = new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."),
                        "",
                        "&e" + SmallFont.toSmallCaps("Click to return!")
                ).build();
        setButton(27, back, e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Unlike the Knowledge of Earth menu, this uses the one-argument constructor.
            new TelbeZaMenu(player).open();
        });

        // User profile Head at Slot 31
        double balance = VaultHook.getBalance(player);
        // The balance is read once when the layout is built. After a purchase it updates only
        // because the menu is reopened.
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
     * radius, duration and extraEffect are lore text only. The enchantment's real effect does not
     * read them. Config key example: tier 2 reads enchantments.lava_walk.prices.tier-2, else
     * 10000.0. The enabled flag defaults to true when absent.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int levelCost, String radius, String duration, String extraEffect) {
        String roman = LavaWalkerEnchant.toRoman(tier);
        String displayName = "&d" + SmallFont.toSmallCaps("Lava Walk " + roman);

        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.lava_walk.enabled", true);
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble(
                "enchantments.lava_walk.prices.tier-" + tier, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK).name(displayName);

        // The enabled flag is shared by all three tiers. When it is false, every book shows locked
        // lore with no price or glow, and a click only plays a refusal sound and message.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Boots Enchantment"),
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
            // Returning here skips the sale lore, the glow and the buy handler.
            return;
        }

        bookBuilder.lore(
                "&7" + SmallFont.toSmallCaps("Category: Boots Enchantment"),
                "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + levelCost + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&7" + SmallFont.toSmallCaps("Radius:") + " &f" + radius,
                "&7" + SmallFont.toSmallCaps("Duration:") + " &f" + duration,
                "&8" + SmallFont.toSmallCaps(extraEffect),
                "",
                "&c" + SmallFont.toSmallCaps("Risk: Sprint-jumping will cause you to fall into lava!"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                "&8" + SmallFont.toSmallCaps("Apply onto boots inside an anvil.")
        );
        bookBuilder.addEnchantGlow();
        ItemStack book = bookBuilder.build();

        // The lambda captures the price read when the layout was built, not the value in config at
        // click time.
        setButton(slot, book, e -> {
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + formattedPrice));
                return;
            }

            // firstEmpty gives -1 when no storage slot is free. The book is only handed over after
            // this check, so the player is never charged with no room for it.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // The withdrawal comes after both checks, and the tier passed to createBook matches
            // the tier shown in the lore.
            VaultHook.withdraw(player, price);
            ItemStack purchased = LavaWalkerEnchant.getInstance().createBook(tier);
            player.getInventory().addItem(purchased);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Purchased Lava Walk") + " " + roman + " " + SmallFont.toSmallCaps("for") + " &e" + formattedPrice + "&a!"));
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your boots and this book in an Anvil (" + levelCost + " XP Levels) to forge!")));

            // Reopening builds a new menu, so the profile head and the book slots show current
            // values.
            new LavaWalkTierMenu(player).open();
        });
    }
}
