/*
 * Builds a four-row shop screen for the Shadow Cloak enchantment and sells its tier books for
 * Vault money. open creates the inventory with this menu as holder, and setupLayout fills it with
 * filler panes, five tier books, a back arrow and a profile head. Each book reads its enabled flag
 * and price from the plugin config while the layout is built. A purchase first checks the balance,
 * then a free slot, then the enchantment instance. Only then does it withdraw the money, add the
 * book and open a new copy of this menu.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.ShadowCloakEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Purchase menu for the Shadow Cloak enchantment tiers I-V.
 */
public class ShadowCloakTierMenu extends Menu {

    /**
     * Nothing is built here. open must be called to create the inventory and show it.
     */
    public ShadowCloakTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        String title = "&8" + SmallFont.toSmallCaps("Glitch-Enc » Shadow Cloak");
        // Passing this as the holder lets MenuListener recognise the inventory as a Menu, cancel
        // each click and hand it to handleClick. The 36 slots make four rows of nine, numbered 0
        // to 35.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText(title));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        // 1. Background Filler
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Each slot first gets the pane with a null handler. Slots 11 to 15, 27 and 31 are set
        // again below with their own handlers.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // 2. Tier Books
        // Five tiers fill slots 11 to 15 of the second row. The cloak gets longer and the cooldown
        // shorter with each tier; at tier V the 20s cloak outlasts its own 10s cooldown.
        setupTierBook(11, 1, 10000.0, 10, "Faded Step", "4s Invisibility & Speed | 35s Cooldown");
        // Default prices climb by 10000.0 per tier. Anvil levels climb by 8 up to tier IV and by
        // 11 to tier V. Config can override the price but not the anvil figure, which only appears
        // in lore and is never charged here.
        setupTierBook(12, 2, 20000.0, 18, "Dusk Walker", "7s Invisibility & Speed | 28s Cooldown");
        setupTierBook(13, 3, 30000.0, 26, "Night Veil", "10s Invisibility & Speed | 22s Cooldown");
        setupTierBook(14, 4, 40000.0, 34, "Phantom Shroud", "14s Invisibility & Speed | 16s Cooldown");
        setupTierBook(15, 5, 50000.0, 45, "Umbral Eclipse", "20s Invisibility & Speed | 10s Cooldown");

        // 3. Control Slots
        // Back Button at slot 27
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // Shadow Cloak's button sits on page 6 of the main menu.
            new TelbeZaMenu(player, 6).open();
        });

        // Profile Head & Vault Balance at slot 31
        String balStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The balance is read once while the layout is built, so this lore keeps that figure until
        // a new menu is opened.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balStr,
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "",
                        "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });
    }

    /**
     * The enabled flag covers the whole enchantment, so setting it to false locks all five tiers
     * at once.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilCostLevels, String abilityName, String abilityDesc) {
        String roman = ShadowCloakEnchant.toRoman(tier);
        String tierTitle = "&8" + SmallFont.toSmallCaps("Shadow Cloak " + roman);

        // A missing key counts as enabled, so a config without this section puts every tier on
        // sale.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.shadow_cloak.enabled", true);
        // Example: tier 5 reads enchantments.shadow_cloak.prices.tier-5 and uses 50000.0 if that
        // key is absent.
        String path = "enchantments.shadow_cloak.prices.tier-" + tier;
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble(path, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(tierTitle);

        // A locked book gets no glow and no custom model data, and its handler only refuses. The
        // return skips all selling code for this slot.
        if (!enabled) {
            builder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Boots"),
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
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Boots"),
                "&7" + SmallFont.toSmallCaps(abilityName) + ": &f" + SmallFont.toSmallCaps(abilityDesc),
                "&7" + SmallFont.toSmallCaps("Mechanic:") + " &f" + SmallFont.toSmallCaps("Sneak to vanish with Invisibility & Speed I"),
                "&8✦ " + SmallFont.toSmallCaps("Attacking an entity breaks the cloak early!") + " ✦",
                "&7" + SmallFont.toSmallCaps("Cooldown counts from the moment you vanish."),
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCostLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Shadow Cloak " + roman + "! «")
        );
        builder.addEnchantGlow();

        // The handler keeps the price read when the menu was built, so editing the config while
        // the menu is open does not change what this click charges.
        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), e -> {
            double bal = VaultHook.getBalance(player);
            // Example: a balance of 49999.99 against the 50000.0 tier V default is refused, while
            // a balance exactly equal to the price passes.
            if (bal < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + formattedPrice));
                return;
            }

            // firstEmpty returns -1 when no slot is free. Checking it before the withdrawal means
            // a full inventory costs nothing, and the single book added below has room.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // Deduct and deliver
            ShadowCloakEnchant enchant = ShadowCloakEnchant.getInstance();
            if (enchant == null) return;
            VaultHook.withdraw(player, price);
            ItemStack book = enchant.createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + tierTitle + "&7!"));
            new ShadowCloakTierMenu(player).open(); // Refresh menu and book
        });
    }
}
