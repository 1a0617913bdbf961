package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.BedrockBreakerEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Purchase menu for the Bedrock Breaker (Tier I).
 */
public class BedrockBreakerTierMenu extends Menu {

    public BedrockBreakerTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        String title = "&8" + SmallFont.toSmallCaps("Glitch-Enc » Bedrock Breaker");
        // Passing this as the holder ties the inventory to this menu object. A new inventory is
        // made on every open() call, so a refresh replaces the old one rather than editing it.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText(title));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        // 1. Background Filler
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Every slot first gets the filler with no handler. The later setButton calls must run
        // after this loop so that they overwrite the filler in slots 13, 27 and 31.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // 2. Tier Book
        setupTierBook(13, 1, 50000.0, 25);

        // 3. Control Slots
        // Back Button at slot 27
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            new TelbeZaMenu(player, 5).open();
        });

        // Profile Head & Vault Balance at slot 31
        String balStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The balance is read once, at layout time, so the head shows the balance as of the last
        // open(). The purchase handler's call to open() is what updates it.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balStr,
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "",
                        "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });


    }

    /**
     * Puts either a locked book or a purchasable book in the slot. tier reaches only createBook,
     * while the title and the config path are written for tier I. defaultPrice is used only when
     * the config key is missing: with no tier-1 price the book costs 50000.0. anvilCostLevels
     * appears only in the lore.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilCostLevels) {
        String tierTitle = "&8" + SmallFont.toSmallCaps("Bedrock Breaker I");

        // A missing enabled key counts as true, so the book is on sale unless the config sets it
        // to false.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.bedrock_breaker.enabled", true);
        String path = "enchantments.bedrock_breaker.prices.tier-1";
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble(path, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(tierTitle);

        // The locked handler only refuses and returns early, so this book gets no price check and
        // no custom model data.
        if (!enabled) {
            builder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Pickaxes"),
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
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Pickaxes"),
                "&7" + SmallFont.toSmallCaps("Break unbreakable Bedrock & collect it as drops!"),
                "&7" + SmallFont.toSmallCaps("Cooldown:") + " &e5 " + SmallFont.toSmallCaps("Minutes"),
                "&a✦ " + SmallFont.toSmallCaps("Server Owners & Admins bypass cooldown!") + " ✦",
                "&c" + SmallFont.toSmallCaps("⚠ Incompatible with Wall Breaker!"),
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCostLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Bedrock Breaker! «")
        );
        builder.addEnchantGlow();

        // Only the purchasable book gets custom model data 1001, applied through the build
        // callback.
        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), e -> {
            // The balance is read again at click time, so money spent since the menu opened is
            // taken into account.
            double bal = VaultHook.getBalance(player);
            // The test is strictly less-than, so a balance equal to the price passes: 50000.0
            // against 50000.0 buys.
            if (bal < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + formattedPrice));
                return;
            }

            // firstEmpty() gives -1 when no slot is free. Checking this before withdraw means a
            // full inventory refuses the sale without charging.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // Deduct and deliver
            BedrockBreakerEnchant enchant = BedrockBreakerEnchant.getInstance();
            // A null singleton ends the click silently, before withdraw, so no money is taken.
            if (enchant == null) return;
            // The money is taken before the book is created and added.
            VaultHook.withdraw(player, price);
            ItemStack book = enchant.createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + "&8" + SmallFont.toSmallCaps("Bedrock Breaker I") + " &7" + SmallFont.toSmallCaps("for ") + "&a" + formattedPrice + "&7!"));
            // Reopening on the same object rebuilds all slots, including the head's balance line.
            open(); // Refresh balance and book in menu
        });
    }
}
