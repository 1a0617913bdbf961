/*
 * Shows a 36-slot shop inventory that sells three tiers of the Abyssal Slam book for Vault money.
 * open creates the inventory with this menu as holder, setupLayout fills it, then it is shown to
 * the player. Each tier book's click handler checks the balance, then for a free slot, then
 * withdraws and gives a book made by AbyssalSlamEnchant, and reopens the menu so the profile head
 * shows the new balance. The enabled flag and prices are read from the plugin config when the
 * layout is built, not when a book is clicked.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.AbyssalSlamEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AbyssalSlamTierMenu extends Menu {

    public AbyssalSlamTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // Four rows of nine slots; the slot numbers used in setupLayout assume this size.
        this.inventory = Bukkit.createInventory(this, 36,
                ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Abyssal Slam")));
        setupLayout();
        player.openInventory(this.inventory);
    }

    private void setupLayout() {
        ItemStack filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE)
                .name(" ")
                .build();
        // Every slot first gets a pane with no click action, so slots not given a button below
        // still show filler.
        for (int i = 0; i < 36; i++) {
            setButton(i, filler, null);
        }

        // Slots 10, 13 and 16 are columns two, five and eight of the second row; the price
        // argument is only a default that config can replace, while the XP level count is only
        // shown in the lore.
        setupTierBook(10, 1, 20000.0, 6,
                "Anatomical demon hand grabs & slams enemy",
                "Crater blast + Flat 4 Hearts True Damage",
                "Triggers at <= 2 Hearts. Cooldown: 20s");

        setupTierBook(13, 2, 35000.0, 12,
                "Anatomical demon hand grabs & slams enemy",
                "Larger crater blast + Flat 6 Hearts True Damage",
                "Triggers at <= 2 Hearts. Cooldown: 20s");

        setupTierBook(16, 3, 50000.0, 18,
                "Anatomical demon hand grabs & slams enemy",
                "Titan crater explosion + Flat 8 Hearts True Damage",
                "Triggers at <= 2 Hearts. Cooldown: 20s");

        // Slot 27 is the first slot of the bottom row; the click returns to TelbeZaMenu opened
        // with 2.
        setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."),
                        "",
                        "&e" + SmallFont.toSmallCaps("Click to return!")
                )
                .build(), (clickEvent) -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new TelbeZaMenu(player, 2).open();
        });

        // The balance is read once per layout build, so the head shows the balance at open time
        // until the menu is reopened.
        String wealth = VaultHook.formatMoney(VaultHook.getBalance(player));
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + wealth,
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "",
                        "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels.")
                )
                .build(), (clickEvent) -> player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f));
    }

    /**
     * Installs one book at the given slot: a locked display when the enchantment is disabled in
     * config, otherwise a glowing buyable book whose lore shows the price, XP cost and the three
     * description lines.
     */
    private void setupTierBook(int slot, int tier, double defaultPrice, int xpLevels, String loreDesc1, String loreDesc2, String loreDesc3) {
        String roman = AbyssalSlamEnchant.toRoman(tier);
        String nameColor = "&d";
        String title = nameColor + SmallFont.toSmallCaps("Abyssal Slam " + roman);

        // One enabled switch covers all tiers of this enchantment and defaults to true when
        // absent; the price key is per tier, so tier 2 reads prices.tier-2 and falls back to
        // 35000.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.abyssal_slam.enabled", true);
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.abyssal_slam.prices.tier-" + tier, defaultPrice);
        String formattedPrice = VaultHook.formatMoney(price);

        ItemBuilder bookBuilder = new ItemBuilder(Material.ENCHANTED_BOOK).name(title);

        // The early return keeps the purchase handler from being installed, so clicking a disabled
        // book only plays a sound and sends a message.
        if (!enabled) {
            bookBuilder.lore(
                    "&7" + SmallFont.toSmallCaps("Category: Chestplate Armors"),
                    "",
                    "&c✦ " + SmallFont.toSmallCaps("LOCKED BY SERVER") + " ✦",
                    "&7" + SmallFont.toSmallCaps("This enchantment is currently not for sale."),
                    "",
                    "&8" + SmallFont.toSmallCaps("Forbidden by server configuration."));

            setButton(slot, bookBuilder.build(), (clickEvent) -> {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " +
                        SmallFont.toSmallCaps("This enchantment is currently locked by server administrators.")));
            });
            return;
        }

        bookBuilder.lore(
                "&7" + SmallFont.toSmallCaps("Category: Chestplate Armors"),
                "&7" + SmallFont.toSmallCaps("Vault Price:") + " &a" + formattedPrice,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&f" + SmallFont.toSmallCaps(loreDesc1),
                "&7" + SmallFont.toSmallCaps(loreDesc2),
                "&c" + SmallFont.toSmallCaps(loreDesc3),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to buy Enchanted Book «"),
                "&8" + SmallFont.toSmallCaps("Combine with chestplate in an anvil.")
        ).addEnchantGlow();

        ItemStack bookItem = bookBuilder.build();

        setButton(slot, bookItem, (clickEvent) -> {
            // Uses the price captured when the layout was built, which matches the price shown in
            // the lore.
            if (!VaultHook.hasEnough(player, price)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " +
                        SmallFont.toSmallCaps("Insufficient balance! Required:") + " &e" + formattedPrice));
                return;
            }

            // firstEmpty returns -1 when no slot is empty; checking this before withdrawing means
            // a full inventory never costs money.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            // Runs only after both checks pass, and before the book is created and added.
            VaultHook.withdraw(player, price);

            AbyssalSlamEnchant enchantObj = AbyssalSlamEnchant.getInstance();
            ItemStack purchasedBook = enchantObj.createBook(tier);

            player.getInventory().addItem(purchasedBook);

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " +
                    SmallFont.toSmallCaps("Purchased Abyssal Slam") + " " + roman + " " +
                    SmallFont.toSmallCaps("for") + " &e" + formattedPrice + "&a!"));
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Place your Chestplate and this book in an Anvil (" + xpLevels + " XP) to forge!")));

            // Rebuilding the menu rereads the balance, config prices and enabled flag for the new
            // layout.
            new AbyssalSlamTierMenu(player).open();
        });
    }
}
