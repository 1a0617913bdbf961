/*
 * Builds and runs a 36-slot shop inventory that sells Meteorite enchanted books in three tiers for
 * Vault money. open creates the inventory, then setupLayout fills every slot with glass panes and
 * overwrites five of them with buttons. Each tier button is built by setupTierBook, which reads
 * the enabled flag and that tier's price from the plugin config. If the enchant is enabled, a
 * click checks the balance, then checks for a free inventory slot, then withdraws, gives the book
 * and reopens a fresh menu. The back button opens TelbeZaMenu with 3, and the head button shows
 * the balance and XP level read when the layout was built.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.MeteoriteEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Each instance serves one player; a purchase opens a new instance instead of rebuilding this one.
 */
public class MeteoriteTierMenu extends Menu {

    public MeteoriteTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // Passing this as the holder means getHolder() on the open inventory returns this menu.
        inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&d" + SmallFont.toSmallCaps("Glitch-Enc » Meteorite")));
        // The layout must be filled before openInventory, or the player would first see an empty
        // window.
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // This runs before any real button is placed; later setButton calls on slots 10, 13, 16,
        // 27 and 31 then replace the filler in those slots.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // Slots 10, 13 and 16 hold tiers 1 to 3. Tier 1 has a default price of 20000 and an anvil
        // cost of 8, and the three text lines are shown only in the lore. The config can replace
        // the price, but the anvil cost is fixed here.
        setupTierBook(10, 1, 20000, 8, "Cinematic 2.5x Magma Meteor Strike", "4.5m Radius Blast + 7 Hearts Damage + Sky Night Effect", "Cooldown: 20s");

        setupTierBook(13, 2, 35000, 16, "Colossal 3.6x Magma Meteor Strike", "6.5m Radius Blast + 11 Hearts Damage + Fire Rain", "Cooldown: 16s");

        setupTierBook(16, 3, 50000, 24, "Giant 5.0x Apocalyptic Meteorite", "9.5m Radius Blast + 16 Hearts Damage + Lightning Strike", "Cooldown: 12s");

        // Back button (slot 27)
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
            .name("&6« " + SmallFont.toSmallCaps("Back to Menu"))
            .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
            .build(), event -> {
                player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                // A new TelbeZaMenu is built with 3 and opened, which replaces this inventory
                // view.
                new TelbeZaMenu(player, 3).open();
            });

        // Profile head (slot 31)
        String balStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The balance text is computed once here, so it stays stale after a purchase until the
        // menu is reopened.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
            .skullOwner(player)
            .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
            .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balStr,
                  "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                  "",
                  "&a" + SmallFont.toSmallCaps("Tridents forged in Anvil require XP."))
            .build(), event -> {
                // The head only plays a sound; it changes no state.
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
            });
    }

    /**
     * Builds one tier button in slot. The tier number picks the config price key and is passed to
     * createBook, and defaultPrice is used when that key is absent.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilCost, String line1, String line2, String line3) {
        String roman = MeteoriteEnchant.toRoman(tier);
        String name = "&d" + SmallFont.toSmallCaps("Meteorite " + roman);
        
        // Retrieve configuration
        boolean isEnabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.meteorite.enabled", true);
        // A missing enabled flag counts as enabled. For example, tier 2 reads
        // "enchantments.meteorite.prices.tier-2" and falls back to 35000 when that key is not set.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.meteorite.prices.tier-" + tier, defaultPrice);
        // The formatted price is reused in the lore and in both chat messages, so every place
        // shows the same value that will be charged.
        String priceStr = VaultHook.formatMoney(price);
        
        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(name);

        // When the enchant is disabled, the button shows no price and its click only refuses.
        if (!isEnabled) {
            builder.lore("&7" + SmallFont.toSmallCaps("Category: Tridents"),
                         "",
                         "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                         "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                         "",
                         "&8" + SmallFont.toSmallCaps("Forbidden by server configuration."));
            
            setButton(slot, builder.build(), event -> {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("This enchantment is currently locked by server administrators.")));
            });
            // Returning here keeps the disabled button from being replaced by the purchasable one
            // below.
            return;
        }

        // Active
        builder.lore("&7" + SmallFont.toSmallCaps("Category: Tridents"),
                     "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + priceStr,
                     "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilCost + " " + SmallFont.toSmallCaps("XP Levels"),
                     "",
                     "&f" + SmallFont.toSmallCaps(line1),
                     "&7" + SmallFont.toSmallCaps(line2),
                     "&c" + SmallFont.toSmallCaps(line3),
                     "",
                     "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                     "&8" + SmallFont.toSmallCaps("Combine with Trident in an anvil."))
               .addEnchantGlow();

        // The click handler captures the price and tier from this build, so a config change only
        // takes effect the next time the menu is opened.
        setButton(slot, builder.build(), event -> {
            // Balance is checked before inventory space, so a player who is both broke and full
            // sees only the balance message.
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + priceStr));
                return;
            }

            // firstEmpty returns -1 when no slot is empty; refusing here means the money is never
            // taken for a book that has no room.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // The money is withdrawn only after both checks pass, and just before the book is
            // added.
            VaultHook.withdraw(player, price);
            // The tier number passed from the layout goes straight to createBook, so slot 10
            // yields a tier 1 book.
            ItemStack book = MeteoriteEnchant.getInstance().createBook(tier);
            player.getInventory().addItem(book);

            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Purchased Meteorite") + " " + roman + " " + SmallFont.toSmallCaps("for") + " &e" + priceStr + "&a!"));
            // Reopening afterwards rebuilds every button, which rereads the balance for the head
            // and rereads the config prices.
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your Trident and this book in an Anvil (" + anvilCost + " XP) to forge!")));

            // Re-open to refresh balance display
            new MeteoriteTierMenu(player).open();
        });
    }
}
