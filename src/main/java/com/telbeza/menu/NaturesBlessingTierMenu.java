/*
 * Sells Nature's Blessing enchanted books in three tiers for Vault money through a 36-slot
 * inventory shop. open creates the inventory, and setupLayout paints glass filler before placing
 * the tier, back and profile buttons over it. setupTierBook reads the natures_blessing enabled
 * flag and the per-tier price from the plugin config. When enabled, a click checks the funds, then
 * checks for a free slot, then withdraws, hands over the book from NaturesBlessingEnchant and
 * reopens a new menu. The back button returns to TelbeZaMenu with 3.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.NaturesBlessingEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Each instance is tied to one player; after a purchase a new instance is opened so its balance
 * and prices are read again.
 */
public class NaturesBlessingTierMenu extends Menu {

    public NaturesBlessingTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // This menu is the holder, so getHolder() on the open inventory returns it.
        inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&d" + SmallFont.toSmallCaps("Glitch-Enc » Nature's Blessing")));
        // The slots are filled before the window is shown, so the player never sees an empty
        // inventory.
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // All 36 slots get the filler first, with no click handler. The tier, back and profile
        // buttons placed afterwards take over their slots.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // Tier 1 is 10000 by default with an anvil cost of 6, tier 2 is 20000 with 12, and tier 3
        // is 35000 with 18. Only the prices can be changed in the config.
        setupTierBook(10, 1, 10000, 6, "3x3 Area Bonemeal Surge", "Applies 1 Bonemeal cycle per crop", "Cooldown: 10s");

        setupTierBook(13, 2, 20000, 12, "5x5 Area Bonemeal Surge", "Applies 2 Bonemeal cycles per crop", "Cooldown: 10s");

        setupTierBook(16, 3, 35000, 18, "10x10 Massive Harvest Surge", "Applies 3 Bonemeal cycles per crop", "Cooldown: 10s");

        // Back button (slot 27)
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), event -> {
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                    // This opens the TelbeZaMenu built with 3, the same value the Meteorite menu
                    // uses for its back button.
                    new TelbeZaMenu(player, 3).open();
                });

        // Profile head (slot 31)
        String balStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The balance shown here is read once at layout time and is refreshed only by reopening.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balStr,
                      "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                      "",
                      "&a" + SmallFont.toSmallCaps("Hoes forged in Anvil require XP."))
                .build(), event -> {
                    // The click only plays a sound; nothing is bought or changed.
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
                });
    }

    /**
     * Creates the book button for one tier. The tier number selects both the config price key and
     * the book given by createBook.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilCost, String line1, String line2, String line3) {
        String roman = NaturesBlessingEnchant.toRoman(tier);
        String name = "&b" + SmallFont.toSmallCaps("Nature's Blessing " + roman);
        
        // Retrieve configuration
        boolean isEnabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.natures_blessing.enabled", true);
        // For tier 3 the key is "enchantments.natures_blessing.prices.tier-3", with 35000 used
        // when it is unset. A missing enabled flag defaults to true.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.natures_blessing.prices.tier-" + tier, defaultPrice);
        // The formatted price is shared by the lore and the chat messages so the text matches the
        // amount withdrawn.
        String priceStr = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(name);

        // A disabled enchant gets the locked lore and a refusal-only click, and shows no price.
        if (!isEnabled) {
            builder.lore("&7" + SmallFont.toSmallCaps("Category: Hoes"),
                         "",
                         "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                         "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                         "",
                         "&8" + SmallFont.toSmallCaps("Forbidden by server configuration."));
            
            setButton(slot, builder.build(), event -> {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("This enchantment is currently locked by server administrators.")));
            });
            // Stops here so the locked button is not overwritten by the purchasable version.
            return;
        }

        // Active
        builder.lore("&7" + SmallFont.toSmallCaps("Category: Hoes"),
                     "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + priceStr,
                     "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCost + " " + SmallFont.toSmallCaps("XP Levels"),
                     "",
                     "&f" + SmallFont.toSmallCaps(line1),
                     "&7" + SmallFont.toSmallCaps(line2),
                     "&c" + SmallFont.toSmallCaps(line3),
                     "",
                     "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                     "&8" + SmallFont.toSmallCaps("Combine with Hoe in an anvil."))
               .addEnchantGlow();

        // The price and tier used on click are the ones captured when this button was built.
        setButton(slot, builder.build(), event -> {
            // Checked first: without enough money the inventory check never runs and nothing is
            // withdrawn.
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + priceStr));
                return;
            }

            // A value of -1 means there is no empty slot, so the purchase is refused before any
            // money moves.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // The withdrawal happens after both checks pass, so no refusal path charges the
            // player.
            VaultHook.withdraw(player, price);
            // The book for the clicked tier comes from the NaturesBlessingEnchant instance.
            ItemStack book = NaturesBlessingEnchant.getInstance().createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Purchased Nature's Blessing") + " " + roman + " " + SmallFont.toSmallCaps("for") + " &e" + priceStr + "&a!"));
            // The anvil cost shown in chat is the same fixed value passed in from setupLayout.
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your Hoe and this book in an Anvil (" + anvilCost + " XP) to forge!")));

            // Re-open to refresh balance display
            new NaturesBlessingTierMenu(player).open();
        });
    }
}
