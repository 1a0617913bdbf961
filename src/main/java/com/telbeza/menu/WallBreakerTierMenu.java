/*
 * Runs a 36-slot shop that sells Wall Breaker enchanted books in five tiers, laid out in a row
 * from slot 11 to slot 15. open() builds a new inventory, and setupLayout() covers it with panes
 * before placing the tier books, a back button and a profile head on top. setupTierBook() reads
 * the enchantment's enabled flag and the tier price from the plugin config, then makes either a
 * locked display or a purchasable book. A purchase click checks the funds and looks for a free
 * slot, withdraws the price, adds a book from the WallBreakerEnchant instance, and reopens the
 * menu to refresh it.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.WallBreakerEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WallBreakerTierMenu extends Menu {
    public WallBreakerTierMenu(Player player) {
        super(player);
    }

    @Override
    public void open() {
        // A new inventory on each call means the profile head and the prices always come from the
        // values at that moment, not from an earlier opening.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Glitch-Enc » Wall Breaker")));
        setupLayout();
        player.openInventory(inventory);
    }

    private void setupLayout() {
        ItemStack glass = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        // Filling all 36 slots with handler-less panes first leaves every slot not later given a
        // button inert, and the tier, back and profile buttons are placed over the panes
        // afterwards.
        for (int i = 0; i < 36; i++) {
            setButton(i, glass, null);
        }

        // Display 5 Tiers with their corresponding pattern descriptions
        setupTierBook(11, 1, 10000, 5, "3x1 Wall Pattern", "Mines 3 horizontal blocks at once");
        // The five tiers fill consecutive slots 12 to 15 after tier 1 in slot 11. Prices rise from
        // 10000 to 80000 and anvil cost from 5 to 25 levels, with each tier adding 5 levels. The
        // pattern and description arguments are used here only as lore text.
        setupTierBook(12, 2, 20000, 10, "3x3 Wall Pattern", "Mines 9 blocks in a 3x3 square");
        setupTierBook(13, 3, 35000, 15, "5x3 Wall Pattern", "Expands mining to a 5x3 corridor");
        setupTierBook(14, 4, 55000, 20, "5x5 Wall Pattern", "Clears large 5x5 chambers effortlessly");
        setupTierBook(15, 5, 80000, 25, "7x5 Wall Pattern", "Colossal 35-block quarry demolition");

        // Back to Main Menu Button
        ItemStack backBtn = new ItemBuilder(Material.SPECTRAL_ARROW)
                .name("&6&l« " + SmallFont.toSmallCaps("Back to Menu"))
                .lore("&7" + SmallFont.toSmallCaps("Return to main Glitch-Enc categories."), "", "&e" + SmallFont.toSmallCaps("Click to return!"))
                .build();
        setButton(27, backBtn, e -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // Passes 4 to TelbeZaMenu as it stands, where the other two tier menus pass 5 and 7.
            new TelbeZaMenu(player, 4).open();
        });

        // Player Profile Head
        String balanceStr = VaultHook.formatMoney(VaultHook.getBalance(player));
        // The balance and XP level on the head are read once at layout time, and clicking the head
        // only plays a sound.
        ItemStack profileHead = new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b&l" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore("&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + balanceStr, "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(), "", "&a" + SmallFont.toSmallCaps("Anvil forges require XP levels."))
                .build();
        setButton(31, profileHead, e -> {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        });
    }

    private void setupTierBook(int slot, int tier, double defaultPrice, int anvilLevels, String pattern, String description) {
        String roman = WallBreakerEnchant.toRoman(tier);
        String title = "&6" + SmallFont.toSmallCaps("Wall Breaker " + roman);
        // One flag covers all five tiers, so disabling it locks every book together, and the
        // default true keeps sales open when the key is absent.
        boolean enabled = TelbeZaPlugin.getInstance().getConfig().getBoolean("enchantments.wall_breaker.enabled", true);
        // For example, tier 5 reads enchantments.wall_breaker.prices.tier-5 and uses 80000 if that
        // key is missing. The handler below uses this captured value, so the shown price and the
        // charged price always match.
        double price = TelbeZaPlugin.getInstance().getConfig().getDouble("enchantments.wall_breaker.prices.tier-" + tier, defaultPrice);
        String priceStr = VaultHook.formatMoney(price);

        ItemBuilder builder = new ItemBuilder(Material.ENCHANTED_BOOK).name(title);

        // The locked branch returns early, so a disabled book never gets the glow, the model data
        // or the purchase handler.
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
                "&7" + SmallFont.toSmallCaps("Mining Pattern:") + " &a" + SmallFont.toSmallCaps(pattern),
                "&7" + SmallFont.toSmallCaps(description),
                "",
                "&7" + SmallFont.toSmallCaps("Cost:") + " &a" + priceStr,
                "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + anvilLevels + " " + SmallFont.toSmallCaps("XP Levels"),
                "",
                "&7" + SmallFont.toSmallCaps("Synergizes with Auto Smelt, Fortune & Silk Touch!"),
                "&7" + SmallFont.toSmallCaps("Crouch / Sneak to mine single blocks with precision."),
                "&c" + SmallFont.toSmallCaps("⚠ Incompatible with Bedrock Breaker!"),
                "",
                "&e" + SmallFont.toSmallCaps("» Click to Purchase Tier " + roman + "! «")
        );
        builder.addEnchantGlow();

        // Only purchasable books get custom model data 1001, which sets them apart from locked
        // ones that are built without it.
        setButton(slot, builder.build(meta -> meta.setCustomModelData(1001)), e -> {
            double balance = VaultHook.getBalance(player);

            // The funds check compares the live balance at click time with the captured price, so
            // a balance that dropped after opening is still refused.
            if (balance < price) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Insufficient funds! You need ") + "&a" + priceStr));
                return;
            }

            // A full inventory makes firstEmpty() return -1, and the purchase stops before any
            // withdrawal.
            if (player.getInventory().firstEmpty() == -1) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your inventory is full!")));
                return;
            }

            WallBreakerEnchant ench = WallBreakerEnchant.getInstance();
            // With no enchant instance, the click returns without a message and without charging,
            // even though both checks passed.
            if (ench == null) return;
            // The price is withdrawn before the book is created and added.
            VaultHook.withdraw(player, price);
            ItemStack book = ench.createBook(tier);
            player.getInventory().addItem(book);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Purchased ") + "&6" + SmallFont.toSmallCaps("Wall Breaker " + roman) + " &7" + SmallFont.toSmallCaps("for ") + "&a" + priceStr + "&7!"));
            // Calling open() on the same menu rebuilds its inventory, so the head shows the new
            // balance.
            open();
        });
    }
}
