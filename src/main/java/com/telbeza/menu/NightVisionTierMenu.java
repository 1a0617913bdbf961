/*
 * Sells a single Night Vision book, tier 1, through a 36-slot inventory shop. open builds the
 * inventory; setupLayout lays down glass filler and then places the book in slot 13, a back button
 * to TelbeZaMenu with 6, and a profile head. setupTierBook reads the night_vision enabled flag and
 * the tier-1 price from the plugin config. A click on the active book checks the balance, then
 * checks for a free slot, then checks that the enchant instance exists before withdrawing and
 * giving the book. It then reopens a new menu.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.NightVisionEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Glitch-Enc - Night Vision Tier Selection Menu.
 */
public class NightVisionTierMenu extends Menu {

    /**
     * The player passed here is the one whose balance, level and inventory every button uses.
     */
    public NightVisionTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // With this as the holder, getHolder() on the open inventory returns this menu.
        inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&a" + SmallFont.toSmallCaps("Glitch-Enc » Night Vision")));
        setupLayout();
        // The inventory is fully populated by setupLayout before it is shown.
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // The filler covers every slot first; slots 13, 27 and 31 are then replaced by real
        // buttons.
        for (int i = 0; i < 36; i++) setButton(i, filler, null);

        // Night Vision I at Slot 13
        setupTierBook(13, 1, 15000, 15);

        // Back Button at Slot 27
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
            .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
            .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
            .build(), event -> {
                player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                // The back button opens TelbeZaMenu built with 6, unlike the other tier menus,
                // which pass 3.
                new TelbeZaMenu(player, 6).open();
            });

        // Info head at Slot 31
        String balStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The balance text is fixed at layout time and refreshes only when a new menu is opened.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
            .skullOwner(player)
            .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
            .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balStr,
                  "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                  "",
                  "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
            .build(), event -> {
                // This button only plays a sound.
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
            });
    }

    /**
     * The price key is fixed to tier-1 and the display name to "Night Vision I", so the tier
     * argument affects only which book createBook returns.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilCost) {
        String name = "&a" + SmallFont.toSmallCaps("Night Vision I");
        
        // Config checks
        boolean isEnabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.night_vision.enabled", true);
        // The price falls back to defaultPrice, 15000 as called from setupLayout, when the config
        // key is absent. A missing enabled flag counts as enabled.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.night_vision.prices.tier-1", defaultPrice);
        String priceStr = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(name);

        // A disabled enchant shows the locked lore with no price, and its click only refuses.
        if (!isEnabled) {
            builder.lore("&7" + SmallFont.toSmallCaps("Category: Helmets"),
                         "",
                         "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                         "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                         "",
                         "&8" + SmallFont.toSmallCaps("Forbidden by server configuration."));
            
            setButton(slot, builder.build(), event -> {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("This enchantment tier is currently locked.")));
            });
            // Returning keeps the locked button in place instead of the purchasable one.
            return;
        }

        // Active
        builder.lore("&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps("Helmets"),
                     "&7" + SmallFont.toSmallCaps("Grants permanent Level 10 (X) Night Vision while worn!"),
                     "&7" + SmallFont.toSmallCaps("Crystal clear sight in complete darkness without flickering."),
                     "&a✦ " + SmallFont.toSmallCaps("Automatic equip & unequip detection") + " ✦",
                     "",
                     "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + priceStr,
                     "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCost + " " + SmallFont.toSmallCaps("XP Levels"),
                     "",
                     "&e" + SmallFont.toSmallCaps("» Click to Purchase Night Vision! «"))
               .addEnchantGlow();

        // The custom model data 1001 is set only on the display item in the menu; the purchased
        // book is whatever createBook returns.
        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), event -> {
            // Check vault funds
            if (VaultHook.getBalance(player) < price) {
                // Funds are compared directly against the balance before any other check, so
                // nothing is withdrawn on this path.
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + priceStr));
                return;
            }
            
            // Check inventory space
            if (player.getInventory().firstEmpty() == -1) {
                // A result of -1 from firstEmpty means the inventory is full.
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }
            
            // Perform purchase
            NightVisionEnchant enchant = NightVisionEnchant.getInstance();
            // If no enchant instance exists, the click ends here before the withdrawal, so the
            // player is not charged and gets no message.
            if (enchant == null) return;
            VaultHook.withdraw(player, price);
            ItemStack book = enchant.createBook(tier);
            // The withdrawal happens before the book is added, and only after all three checks
            // have passed.
            player.getInventory().addItem(book);
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + name + "&7!"));
            // A new menu is opened so the head shows the reduced balance and the price is read
            // again from the config.
            new NightVisionTierMenu(player).open();
        });
    }
}
