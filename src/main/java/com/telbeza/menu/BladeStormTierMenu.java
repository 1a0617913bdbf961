package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.BladeStormEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Purchase menu for the Blade Storm enchantment tiers I-III.
 */
public class BladeStormTierMenu extends Menu {

    public BladeStormTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        String title = "&6" + SmallFont.toSmallCaps("Glitch-Enc » Blade Storm");
        // Using this as holder links the inventory to the menu. Each open() builds a new inventory
        // instead of reusing one.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText(title));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        // 1. Background Filler
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // All 36 slots get the filler with a null handler before anything else, so later buttons
        // overwrite it.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // 2. Tier Books
        setupTierBook(11, 1, 30000.0, 20, "Steel Vortex", "4 Swords | 8.0s Orbit | 6.0 Dmg | 35s Cooldown");
        setupTierBook(13, 2, 50000.0, 30, "Razor Cyclone", "6 Swords | 10.0s Orbit | 8.5 Dmg | 30s Cooldown");
        setupTierBook(15, 3, 85000.0, 40, "Infinite Tempest", "8 Swords | 12.0s Orbit | 12.0 Dmg | 25s Cooldown");

        // 3. Control Slots
        // Back Button at slot 27
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            new TelbeZaMenu(player, 8).open();
        });

        // Profile Head & Vault Balance at slot 31
        String balStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The head's balance is captured here and stays fixed until a new menu is built.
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
     * Builds the book for one tier in the given slot. The config key and createBook use tier,
     * while anvilCostLevels and the ability strings only shape the lore.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilCostLevels, String abilityName, String abilityDesc) {
        String roman = BladeStormEnchant.toRoman(tier);
        String tierTitle = "&6" + SmallFont.toSmallCaps("Blade Storm " + roman);

        // One enabled flag covers every tier, and a missing key counts as true.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.blade_storm.enabled", true);
        // For tier 2 the key is enchantments.blade_storm.prices.tier-2, with 50000.0 used when it
        // is missing.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.blade_storm.prices.tier-" + tier, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(tierTitle);

        // When disabled, the book gets a locked lore and a refusal handler, and the method returns
        // before the purchasable lore, glow or model data are added.
        if (!enabled) {
            builder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Swords"),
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
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Swords"),
                "&7" + SmallFont.toSmallCaps(abilityName) + ": &6" + SmallFont.toSmallCaps(abilityDesc),
                "&7" + SmallFont.toSmallCaps("Mechanic:") + " &f" + SmallFont.toSmallCaps("Right-Click to spawn orbiting blades that follow your movement!"),
                "&c✦ " + SmallFont.toSmallCaps("Slices any enemy entering or touching the barrier!") + " ✦",
                "&c✦ " + SmallFont.toSmallCaps("Incompatible with other right-click sword enchantments!") + " ✦",
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCostLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Blade Storm " + roman + "! «")
        );
        builder.addEnchantGlow();

        // Custom model data 1001 is set only on the purchasable book, through the build callback.
        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), e -> {
            double bal = VaultHook.getBalance(player);
            // price and formattedPrice are the values captured when the menu was built, while bal
            // is read fresh. Equal amounts pass this strict comparison.
            if (bal < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + formattedPrice));
                return;
            }

            // A return of -1 from firstEmpty() means every slot is filled, so the click stops
            // before withdrawing.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // Deduct and deliver
            BladeStormEnchant enchant = BladeStormEnchant.getInstance();
            // With no enchant instance the click returns quietly, before any money is withdrawn.
            if (enchant == null) return;
            // Money is withdrawn first, then the book is made and added.
            VaultHook.withdraw(player, price);
            ItemStack book = enchant.createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + tierTitle + "&7!"));
            // A new menu is opened so that prices, the lock state and the balance are all read
            // again.
            new BladeStormTierMenu(player).open(); // Refresh menu and book
        });
    }
}
