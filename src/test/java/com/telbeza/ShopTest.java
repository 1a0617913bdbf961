package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeza.enchant.CustomEnchant;
import com.telbeza.menu.*;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandinInventoryView;
import standin.StandinPlayer;
import standin.StandinServer;

/**
 * Issue 4: the shop. The main menu's eight pages and the 23 tier menus that sell books for money
 * (the simulated economy: 100000 for each player), all driven by clicks in the open inventory.
 */
class ShopTest extends PluginTestBase {

    /**
     * The balance the simulated economy gives every new player; `VaultHook` balances are compared
     * against it exactly.
     */
    private static final double START = 100000.0;

    /** An enchant's button: main menu page and slot, and its tier menu. */
    private record Shop(String id, int page, int slot, Class<? extends Menu> menu) {
    }

    /**
     * Order matters within a page: `mainMenuPagesArrowsProfileAndHiddenButtons` expects the slots
     * of one page in this order, e.g. page 8 gives [11, 15].
     */
    private static final List<Shop> SHOPS = List.of(
            new Shop("lava_walk", 1, 10, LavaWalkTierMenu.class),
            new Shop("lifesteal", 1, 13, LifestealTierMenu.class),
            new Shop("knowledge_of_earth", 1, 16, KnowledgeOfEarthTierMenu.class),
            new Shop("veinminer", 2, 10, VeinMinerTierMenu.class),
            new Shop("sonic_blast", 2, 13, SonicBlastTierMenu.class),
            new Shop("abyssal_slam", 2, 16, AbyssalSlamTierMenu.class),
            new Shop("bundle_plus", 3, 10, BundlePlusTierMenu.class),
            new Shop("meteorite", 3, 13, MeteoriteTierMenu.class),
            new Shop("natures_blessing", 3, 16, NaturesBlessingTierMenu.class),
            new Shop("auto_smelt", 4, 10, AutoSmeltTierMenu.class),
            new Shop("sonic_beam", 4, 13, SonicBeamTierMenu.class),
            new Shop("wall_breaker", 4, 16, WallBreakerTierMenu.class),
            new Shop("void_protection", 5, 10, VoidProtectionTierMenu.class),
            new Shop("bedrock_breaker", 5, 13, BedrockBreakerTierMenu.class),
            new Shop("double_jump", 5, 16, DoubleJumpTierMenu.class),
            new Shop("night_vision", 6, 10, NightVisionTierMenu.class),
            new Shop("berserk", 6, 13, BerserkTierMenu.class),
            new Shop("shadow_cloak", 6, 16, ShadowCloakTierMenu.class),
            new Shop("gravity_crush", 7, 10, GravityCrushTierMenu.class),
            new Shop("time_freeze", 7, 13, TimeFreezeTierMenu.class),
            new Shop("warp_sight", 7, 16, WarpSightTierMenu.class),
            new Shop("blade_storm", 8, 11, BladeStormTierMenu.class),
            new Shop("soul_extraction", 8, 15, SoulExtractionTierMenu.class));

    /**
     * Counts joins so each new player gets a distinct name: Buyer1, Buyer2 and so on.
     */
    private int joined;

    private StandinPlayer newPlayer() {
        return server.join("Buyer" + (++joined), false);
    }

    private static String caps(String text) {
        return SmallFont.toSmallCaps(text);
    }

    private static StandinInventoryView view(StandinPlayer p) {
        return (StandinInventoryView) p.getOpenView();
    }

    private static Object holder(StandinPlayer p) {
        return view(p).getTopInventory().getHolder();
    }

    private static ItemStack top(StandinPlayer p, int slot) {
        return view(p).getTopInventory().getItem(slot);
    }

    private static void click(StandinPlayer p, int slot) {
        view(p).click(slot, ClickType.LEFT);
    }

    /**
     * Joins the plain text of each lore line with newlines, so tests can search it with
     * `contains`. An item with no lore gives an empty string, making those checks fail rather than
     * throw.
     */
    private static String lore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return meta.lore() == null ? "" : meta.lore().stream().map(StandinServer::plain).collect(Collectors.joining("\n"));
    }

    private static boolean isBook(ItemStack item) {
        return item != null && item.getType() == Material.ENCHANTED_BOOK;
    }

    /** The top inventory's slots holding a book, in order: the enchant buttons or the tier books. */
    private static List<Integer> bookSlots(StandinPlayer p) {
        // Only slots 0 to 26 are scanned. The row from 27 to 35 holds the arrows and the profile
        // head, never an enchant button or tier book.
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 27; i++) if (isBook(top(p, i))) slots.add(i);
        return slots;
    }

    /**
     * Builds a key such as `enchantments.lifesteal.prices.tier-2` and reads the price straight
     * from the plugin's live config.
     */
    private double price(Shop s, int tier) {
        return plugin.getConfig().getDouble("enchantments." + s.id + ".prices.tier-" + tier);
    }

    /** /telbeza, then the next arrow up to the shop's page. */
    private void openPage(StandinPlayer p, int page) {
        // Each call dispatches the command again, so it always starts from page 1, even if a menu
        // is already open. Reaching page 3, for example, takes two clicks on slot 35.
        server.dispatch(p, "/telbeza");
        for (int i = 1; i < page; i++) click(p, 35);
        assertTrue(view(p).getPlainTitle().endsWith(caps("Page ") + page), view(p).getPlainTitle());
    }

    private void openTierMenu(StandinPlayer p, Shop s) {
        openPage(p, s.page);
        click(p, s.slot);
        // Passing `s.id` as the assertion message names the enchant whose button opened the wrong
        // menu.
        assertInstanceOf(s.menu, holder(p), s.id);
    }

    /** Every book the player carries that holds this enchant. */
    private List<ItemStack> booksOf(StandinPlayer p, CustomEnchant enchant) {
        // Counts any stack whose enchant level is above zero, so a purchase must leave exactly one
        // such book.
        return Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> enchant.getLevel(i) > 0).toList();
    }

    @Test
    void mainMenuPagesArrowsProfileAndHiddenButtons() {
        // Level 12 and the five stones set up later checks: the profile head must show the level,
        // and the stone count must survive shift-clicks.
        player.setLevel(12);
        player.getInventory().setItem(0, new ItemStack(Material.STONE, 5));
        openPage(player, 1);
        for (int page = 1; page <= 8; page++) {
            assertInstanceOf(TelbeZaMenu.class, holder(player));
            assertTrue(view(player).getPlainTitle().endsWith(caps("Page ") + page));
            final int p = page;
            List<Integer> buttons = SHOPS.stream().filter(s -> s.page == p).map(Shop::slot).toList();
            assertEquals(buttons, bookSlots(player), "page " + page);
            // The back arrow appears only from page 2 on, and the forward arrow only up to page 7.
            // Elsewhere those slots hold glass-pane filler.
            assertEquals(page > 1 ? Material.SPECTRAL_ARROW : Material.PURPLE_STAINED_GLASS_PANE, top(player, 27).getType());
            assertEquals(page < 8 ? Material.SPECTRAL_ARROW : Material.PURPLE_STAINED_GLASS_PANE, top(player, 35).getType());
            String head = lore(top(player, 31));
            // The head's lore must show both the XP level and the balance in `VaultHook`'s money
            // format.
            assertTrue(head.contains(caps("XP Level:") + " 12") && head.contains("$100,000.00"), head);
            if (page < 8) click(player, 35);
        }
        // The loop stops on page 8 without clicking forward, so this click lands on the filler and
        // must leave the page unchanged.
        click(player, 35); // filler on the last page
        assertTrue(view(player).getPlainTitle().endsWith(caps("Page ") + 8));
        click(player, 27);
        assertTrue(view(player).getPlainTitle().endsWith(caps("Page ") + 7));
        // Clicking the profile head sends the balance as a chat message.
        click(player, 31);
        assertEquals(caps("Current Balance:") + " $100,000.00", lastMessage(player));

        // Clicks never move an item: not a pane to the cursor, not a stone into the menu.
        click(player, 0);
        view(player).click(0, ClickType.SHIFT_LEFT);
        // Raw slot numbers count the 36 top slots first, then the 27 main-inventory slots, so 63
        // is the first hotbar slot.
        view(player).click(36 + 27, ClickType.SHIFT_LEFT); // hotbar slot 0
        assertEquals(Material.PURPLE_STAINED_GLASS_PANE, top(player, 0).getType());
        assertEquals(Material.AIR, player.getItemOnCursor().getType());
        assertEquals(5, player.getInventory().getItem(0).getAmount());
        // Page 7 must still show its own three buttons after the clicks.
        assertEquals(List.of(10, 13, 16), bookSlots(player));

        // A disabled enchant, or one not sold in the GUI, leaves filler that opens nothing.
        plugin.getConfig().set("enchantments.lava_walk.enabled", false);
        plugin.getConfig().set("enchantments.lifesteal.obtainable-from.gui-shop", false);
        // Reopening rebuilds page 1 from the changed config.
        openPage(player, 1);
        assertEquals(List.of(16), bookSlots(player));
        click(player, 10);
        click(player, 13);
        // Clicking the hidden slots must leave the main menu open.
        assertInstanceOf(TelbeZaMenu.class, holder(player));
    }

    @Test
    void everyButtonOpensItsTierMenuThatSellsEachTier() {
        NamespacedKey mark = new NamespacedKey(plugin, "is_glitch_book");
        for (Shop s : SHOPS) {
            CustomEnchant enchant = plugin.getEnchantById(s.id);
            // A new buyer for each tier means each purchase starts from `START` and an empty
            // inventory. The number of players is therefore the sum of all the enchants' max
            // levels.
            for (int tier = 1; tier <= enchant.getMaxLevel(); tier++) {
                double price = price(s, tier);
                StandinPlayer buyer = newPlayer();
                openTierMenu(buyer, s);
                List<Integer> tiers = bookSlots(buyer);
                assertEquals(enchant.getMaxLevel(), tiers.size(), s.id + " tiers " + tiers);
                String where = s.id + " tier " + tier;
                // Tier books fill the book slots in tier order, so tier n is the nth book slot.
                String shown = lore(top(buyer, tiers.get(tier - 1)));
                assertTrue(shown.contains(VaultHook.formatMoney(price)), where + ": " + shown);
                assertTrue(shown.contains(" " + enchant.getRequiredXpLevels(tier) + " " + caps("XP Levels")), where + ": " + shown);
                if (price > START) continue; // more than a simulated purse holds (Soul Extraction III): see the refusals

                click(buyer, tiers.get(tier - 1));
                // Only the tier's price is taken: a price of 2500 would leave 97500.
                assertEquals(START - price, VaultHook.getBalance(buyer), where);
                List<ItemStack> books = booksOf(buyer, enchant);
                assertEquals(1, books.size(), where);
                ItemStack book = books.get(0);
                assertEquals(Material.ENCHANTED_BOOK, book.getType());
                assertEquals(tier, enchant.getLevel(book), where);
                // Bought books must carry the `is_glitch_book` byte in their persistent data.
                assertTrue(book.getItemMeta().getPersistentDataContainer().has(mark, PersistentDataType.BYTE), where);
                assertTrue(buyer.getMessages().stream().anyMatch(m -> m.contains(caps("purchased"))), where + ": " + buyer.getMessages());
                // After a purchase the tier menu stays open, and nothing is left on the cursor.
                assertInstanceOf(s.menu, holder(buyer), where);
                assertEquals(Material.AIR, buyer.getItemOnCursor().getType());

                // The back arrow returns to the page the enchant is on.
                click(buyer, 27);
                assertInstanceOf(TelbeZaMenu.class, holder(buyer), where);
                assertTrue(view(buyer).getPlainTitle().endsWith(caps("Page ") + s.page), where);
                // The enchant's button must be back in the slot it was clicked from.
                assertTrue(isBook(top(buyer, s.slot)), where);
            }
        }
    }

    @Test
    void tierMenusRefuseWithoutMoneyWithFullInventoryAndWhenLocked() {
        for (Shop s : SHOPS) {
            CustomEnchant enchant = plugin.getEnchantById(s.id);

            StandinPlayer poor = newPlayer();
            // Withdrawing all but 1000 leaves a purse that every tier here is expected to exceed.
            VaultHook.withdraw(poor, START - 1000);
            openTierMenu(poor, s);
            for (int slot : bookSlots(poor)) {
                click(poor, slot);
                // A refused click must not charge anything, so the balance stays 1000 after each
                // tier.
                assertEquals(1000, VaultHook.getBalance(poor), s.id);
                assertTrue(lastMessage(poor).contains(caps("Insufficient")), s.id + ": " + lastMessage(poor));
            }
            assertTrue(booksOf(poor, enchant).isEmpty(), s.id);

            StandinPlayer full = newPlayer();
            // Fills all 36 storage slots with full stacks, so a bought book has nowhere to go.
            for (int i = 0; i < 36; i++) full.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
            openTierMenu(full, s);
            click(full, bookSlots(full).get(0));
            // The balance is unchanged, so the full-inventory refusal must come before any charge.
            assertEquals(START, VaultHook.getBalance(full), s.id);
            assertTrue(lastMessage(full).contains(caps("inventory is full")), s.id + ": " + lastMessage(full));
            assertTrue(booksOf(full, enchant).isEmpty(), s.id);

            // Disabled while the player has the menu page open: the tier menu opens locked.
            StandinPlayer late = newPlayer();
            // The page is rendered while the enchant is still enabled, so its button is present
            // when the config changes.
            openPage(late, s.page);
            plugin.getConfig().set("enchantments." + s.id + ".enabled", false);
            // The tier menu still opens from that button, but it reads the new config and shows
            // every tier as locked.
            click(late, s.slot);
            assertInstanceOf(s.menu, holder(late), s.id);
            for (int slot : bookSlots(late)) {
                assertTrue(lore(top(late, slot)).contains(caps("LOCKED BY SERVER")), s.id);
                click(late, slot);
                assertEquals(START, VaultHook.getBalance(late), s.id);
                assertTrue(lastMessage(late).contains(caps("locked")), s.id + ": " + lastMessage(late));
            }
            assertTrue(booksOf(late, enchant).isEmpty(), s.id);
            // Re-enabled at the end of each iteration, so this shop's setting does not leak into
            // later checks.
            plugin.getConfig().set("enchantments." + s.id + ".enabled", true);
        }
        // All buying here was done by fresh players, so the base player never opened a menu.
        assertNull(player.getOpenView());
    }
}
