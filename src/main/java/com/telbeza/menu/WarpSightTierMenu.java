/*
 * Runs a 36-slot shop that sells Warp Sight enchanted books in three tiers at slots 11, 13 and 15.
 * open() creates the inventory and setupLayout() fills it: panes first, then the tier books from
 * setupTierBook(), a back button and a profile head. Each tier reads the enchantment's enabled
 * flag and its own configured price, and shows either a locked book or a glowing purchasable one.
 * A purchase click checks the funds and looks for a free slot, withdraws the price, adds a book
 * from the WarpSightEnchant instance, and then opens a new WarpSightTierMenu.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.WarpSightEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WarpSightTierMenu extends Menu {
    public WarpSightTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // The title uses colour code &3 where the other tier menus use &8, and a new inventory is
        // built on every open.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&3" + SmallFont.toSmallCaps("Glitch-Enc » Warp Sight")));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack glass = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Every slot starts as a pane with no handler, and slots 11, 13, 15, 27 and 31 are then
        // set again with real buttons.
        for (int i = 0; i < 36; i++) {
            setButton(i, glass, null);
        }

        // Display 3 Tiers
        setupTierBook(11, 1, 25000, 20, "Spatial Blink", "60m Range | 25s Cooldown");
        // Each call passes a label and a details string that setupTierBook joins into one lore
        // line. For example, tier 2 shows the label Horizon Rift followed by a colon and its
        // details. Anvil cost rises 20, 30, 45 across the tiers.
        setupTierBook(13, 2, 48000, 30, "Horizon Rift", "110m Range | 45s Cooldown");
        setupTierBook(15, 3, 75000, 45, "Dimensional Translocation", "180m Colossal Range | 70s Cooldown");

        // Back to Main Menu Button
        ItemStack backBtn = new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build();
        setButton(27, backBtn, e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // Passes 7 to TelbeZaMenu as it stands, where the other tier menus pass 4 and 5.
            new TelbeZaMenu(player, 7).open();
        });

        // Player Profile Head
        String balanceStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        ItemStack profileHead = new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balanceStr, "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(), "", "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build();
        setButton(31, profileHead, e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });
    }

    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilLevels, String label, String details) {
        String roman = WarpSightEnchant.toRoman(tier);
        String title = "&3" + SmallFont.toSmallCaps("Warp Sight " + roman);
        // A single flag locks or unlocks all three tiers, and an absent key leaves them for sale.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.warp_sight.enabled", true);
        // Tier 3, for example, reads enchantments.warp_sight.prices.tier-3 with 75000 as the
        // fallback, and the click handler charges this captured value.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.warp_sight.prices.tier-" + tier, defaultPrice);
        String priceStr = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(title);

        // The locked book has no glow or custom model data, and its handler only refuses with a
        // sound and a message before the method returns.
        if (!enabled) {
            builder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Spyglasses"),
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
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Spyglasses"),
                "&7" + SmallFont.toSmallCaps(label) + ": &3" + SmallFont.toSmallCaps(details),
                "&7" + SmallFont.toSmallCaps("Mechanic:") + " &f" + SmallFont.toSmallCaps("Scope through Spyglass, aim at a block, and Shift"),
                "&7" + SmallFont.toSmallCaps("to warp directly onto the targeted distant block!"),
                "&3✦ " + SmallFont.toSmallCaps("Only teleports while actively scoping!") + " ✦",
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + priceStr,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Warp Sight " + roman + "! «")
        );
        builder.addEnchantGlow();

        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), e -> {
            double balance = VaultHook.getBalance(player);
            // Funds are checked against the live balance at click time, before the inventory
            // check, so neither refusal takes any money.
            if (balance < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + priceStr));
                return;
            }
            // firstEmpty() gives -1 when every slot is occupied, and the purchase then stops
            // before the withdrawal.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }
            WarpSightEnchant ench = WarpSightEnchant.getInstance();
            // A missing enchant instance ends the click silently after both checks, with nothing
            // withdrawn.
            if (ench == null) return;
            VaultHook.withdraw(player, price);
            ItemStack book = ench.createBook(tier);
            player.getInventory().addItem(book);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            // The message reuses the colour-coded tier title built above instead of rebuilding the
            // name.
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + title + "&7!"));
            // Unlike the other tier menus, which call open() on themselves, this opens a new menu
            // object, which rebuilds the layout so the head shows the new balance.
            new WarpSightTierMenu(player).open();
        });
    }
}
