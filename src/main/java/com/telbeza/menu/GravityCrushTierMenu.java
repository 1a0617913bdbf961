/*
 * Offers three tiers of the Gravity Crush enchanted book for Vault money in a 36-slot inventory.
 * open creates the inventory, and setupLayout paints it with glass before setting the tier books
 * in row 2, a back arrow in the bottom-left and a profile head in the bottom middle; the inventory
 * opens only after that. Each book's availability and price come from the plugin config when the
 * layout is built. An enabled book's click runs the balance check, the space check, the withdrawal
 * and book delivery, then opens a fresh menu.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.GravityCrushEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GravityCrushTierMenu extends Menu {

    public GravityCrushTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // Built before setupLayout, whose setButton calls fill this inventory.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&5" + SmallFont.toSmallCaps("Glitch-Enc » Gravity Crush")));
        setupLayout();
        player.openInventory(this.inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // The fill covers indices 0 to 35 before any button is set, so the books, arrow and head
        // placed afterwards are the final items in their slots.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // Arguments are slot, tier, default price, XP cost, ability name and stats text. Defaults
        // climb from 25000/15 to 45000/25 to 75000/35, and the price is used only when the config
        // has no entry for that tier.
        setupTierBook(11, 1, 25000, 15, "Gravity Pulse", "6m Pull Radius | +4 Hit / +3 AOE DMG | 8s CD");
        setupTierBook(13, 2, 45000, 25, "Vortex Collapse", "9m Pull Radius | +7 Hit / +6 AOE DMG | 6s CD");
        setupTierBook(15, 3, 75000, 35, "Singularity Implosion", "12m Pull Radius | +11 Hit / +9 AOE + Slowness | 4s CD");

        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "",
                        "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // A click here opens a new TelbeZaMenu built with 7 in place of this inventory.
            new TelbeZaMenu(player, 7).open();
        });

        // The balance is read once per build; the menu opened after a purchase shows the new
        // value.
        String formattedBalance = com.telbeza.vault.VaultHook.formatMoney(com.telbeza.vault.VaultHook.getBalance(player));
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + formattedBalance,
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "",
                        "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build(), e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });
    }

    /**
     * ability becomes the label and stats the value of one lore line, for example "Gravity Pulse:
     * 6m Pull Radius…". The enabled flag and price are read on every call, so a rebuilt menu picks
     * up config changes.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int xpCost, String ability, String stats) {
        String romanStr = GravityCrushEnchant.toRoman(tier);
        String displayTitle = "&5" + SmallFont.toSmallCaps("Gravity Crush " + romanStr);

        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.gravity_crush.enabled", true);
        // With no enchantments.gravity_crush.prices.tier-2 entry, tier 2 costs its default of
        // 45000.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.gravity_crush.prices.tier-" + tier, defaultPrice);
        String formattedPrice = com.telbeza.vault.VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(displayTitle);

        // A disabled book gets only the locked lore. Returning here leaves out the glow, the model
        // data and the purchase handler, so its click only plays a sound and sends a message.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Maces"),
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
                "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Maces"),
                "&7" + SmallFont.toSmallCaps(ability) + ": &d" + SmallFont.toSmallCaps(stats),
                "&7" + SmallFont.toSmallCaps("Mechanic:") + " &f" + SmallFont.toSmallCaps("Smashes create gravity bursts pulling all nearby foes inward"),
                "&5✦ " + SmallFont.toSmallCaps("Sonic shockwave & vacuum vortex implosion") + " ✦",
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpCost + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Gravity Crush " + romanStr + "! «")
        );
        bookBuilder.addEnchantGlow();

        setButton(slot, bookBuilder.build(meta -> meta.setCustomModelData(1001)), e -> {
            // Because the test is strictly less-than, a balance exactly equal to the price is
            // enough.
            if (com.telbeza.vault.VaultHook.getBalance(player) < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + formattedPrice));
                return;
            }

            // A full inventory is rejected before any money moves.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            GravityCrushEnchant enc = GravityCrushEnchant.getInstance();
            // A null enchant instance ends the click after both checks but before the withdrawal,
            // so the player keeps the money and gets no message.
            if (enc == null) return;
            com.telbeza.vault.VaultHook.withdraw(player, price);
            ItemStack book = enc.createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            // The confirmation reuses displayTitle, so it carries the same colour code and tier
            // numeral as the book's name. A new menu is then opened so the head and prices are
            // rebuilt.
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + displayTitle + "&7!"));
            new GravityCrushTierMenu(player).open();
        });
    }
}
