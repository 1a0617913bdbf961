/*
 * Tests how custom enchantment books are combined at an anvil and how enchanting tables, villager
 * trades and loot chests hand them out, all by firing events at the plugin that PluginTestBase
 * sets up and reading back slots, recipes, loot lists, XP and the last chat message. The helpers
 * build an anvil, a table, a trade or a loot list, fire the matching event and return what
 * changed. alwaysRoll sets every acquisition chance to 100 percent, so a path always adds a book
 * and only the enchant and level chosen stay random. Tests edit the live plugin config, and where
 * later checks need a value back they set it back themselves.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeza.enchant.CustomEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Zombie;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandinAnvilInventory;
import standin.StandinEnchantingInventory;
import standin.StandinInventoryView;

/**
 * Issue 5: anvil combining, and TelbeZa books from enchanting tables, villagers and loot chests,
 * all through EnchantmentListener as onEnable registers it.
 */
class AcquisitionTest extends PluginTestBase {

    /** One item of each kind some enchant applies to. */
    private static final Material[] GEAR = {Material.DIAMOND_BOOTS, Material.DIAMOND_SWORD, Material.DIAMOND_PICKAXE,
            Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_HELMET, Material.DIAMOND_HOE,
            Material.BUNDLE, Material.TRIDENT, Material.BOW, Material.MACE, Material.CLOCK, Material.SPYGLASS};
    /** No enchant applies to shovels; it also stands for whatever vanilla would show in the result slot. */
    private static final ItemStack VANILLA_RESULT = new ItemStack(Material.DIAMOND_SHOVEL);

    /**
     * Expected messages are built with the same small-caps mapping as the plugin, so any digits or
     * spaces between the parts stay plain on both sides.
     */
    private static String caps(String text) {
        return SmallFont.toSmallCaps(text);
    }

    /**
     * Parsing and then serializing to plain text drops the '&' codes, so an enchant name that
     * carries colours compares equal to the code-free expected message text.
     */
    private static String plain(String legacy) {
        return PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText(legacy));
    }

    /**
     * The first GEAR entry that matches wins, so array order decides the gear; an enchant that
     * fits both boots and swords is tested on boots. An enchant that fits none fails with the
     * thrown AssertionError.
     */
    private static Material gearFor(CustomEnchant enchant) {
        for (Material m : GEAR) if (enchant.isApplicable(m)) return m;
        throw new AssertionError("no gear for " + enchant.getId());
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    private CustomEnchant enchant(String id) {
        return plugin.getEnchantById(id);
    }

    /**
     * A book is recognised only by the is_glitch_book byte key in its persistent data under the
     * plugin's namespace, not by name or lore; null, other materials and items without meta give
     * false.
     */
    private boolean isTelbezaBook(ItemStack item) {
        return item != null && item.getType() == Material.ENCHANTED_BOOK && item.hasItemMeta() && item.getItemMeta()
                .getPersistentDataContainer().has(new NamespacedKey(plugin, "is_glitch_book"), PersistentDataType.BYTE);
    }

    /** The one custom enchant an item or book carries. */
    private CustomEnchant enchantOn(ItemStack item) {
        // Every registered enchant with a level above zero on the item is collected, so the check
        // below fails when an item carries none or more than one.
        List<CustomEnchant> found = new ArrayList<>();
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) if (e.getLevel(item) > 0) found.add(e);
        // The message supplier is only evaluated when the assertion fails, so the list is printed
        // just for a failing case.
        assertEquals(1, found.size(), () -> "custom enchants on " + item + ": " + found);
        return found.get(0);
    }

    /**
     * Slots 0 and 1 are the inputs and slot 2 is the result; the cast is needed because
     * openInventory is declared to return a plain InventoryView.
     */
    private StandinInventoryView openAnvil(ItemStack left, ItemStack right) {
        StandinAnvilInventory anvil = new StandinAnvilInventory(null);
        anvil.setItem(0, left);
        anvil.setItem(1, right);
        return (StandinInventoryView) player.openInventory(anvil);
    }

    /** Puts the two items in an anvil and returns what its result slot shows. */
    private ItemStack preview(ItemStack left, ItemStack right) {
        StandinInventoryView view = openAnvil(left, right);
        // Seeding the result with the shovel lets a test tell a result left alone (the shovel
        // comes back) from one the plugin cleared (null).
        view.prepareAnvil(VANILLA_RESULT);
        return view.getItem(2);
    }

    /** Enchants what the table holds at the given cost; vanilla turns a book into an enchanted book. */
    private ItemStack enchantAtTable(Material item, int cost) {
        StandinEnchantingInventory table = new StandinEnchantingInventory(null);
        table.setItem(new ItemStack(item));
        InventoryView view = player.openInventory(table);
        // The event carries the table's current item and the given cost, so the cost argument is
        // what min-level and the level caps are checked against.
        server.call(new EnchantItemEvent(player, view, world.getBlockAt(2, 65, 0), table.getItem(), cost, new HashMap<>(), 2));
        // Only a plain book is swapped for an enchanted book, and only after the event, as vanilla
        // would do; the item is then read after one server tick rather than straight after the
        // event.
        if (item == Material.BOOK) table.setItem(new ItemStack(Material.ENCHANTED_BOOK));
        server.tick(1);
        return table.getItem();
    }

    private MerchantRecipe trade(MerchantRecipe offer) {
        // A zombie serves as the trading entity; getRecipe returns the event's recipe, which is
        // the same object as the offer when nothing replaced it.
        Zombie trader = world.spawn(new Location(world, 3, 65, 0), Zombie.class);
        return server.call(new VillagerAcquireTradeEvent(trader, offer)).getRecipe();
    }

    private static MerchantRecipe bookOffer() {
        // Arguments are result, uses 0, max uses 12, experience reward, villager XP 5 and price
        // multiplier 0.2; the trade test checks that uses and max uses survive the rewrite.
        MerchantRecipe offer = new MerchantRecipe(new ItemStack(Material.ENCHANTED_BOOK), 0, 12, true, 5, 0.2f);
        offer.addIngredient(new ItemStack(Material.EMERALD, 9));
        return offer;
    }

    private List<ItemStack> lootChest() {
        // The list must be mutable because a book is appended to it; a bare List.of would reject
        // the addition.
        List<ItemStack> loot = new ArrayList<>(List.of(new ItemStack(Material.IRON_INGOT, 3)));
        server.call(new LootGenerateEvent(world, null, null, loot));
        return loot;
    }

    private void alwaysRoll() {
        // At 100 percent every path rolls in, so only the enchant chosen and its level vary
        // between runs.
        cfg().set("acquisition.enchanting-table.chance-percent", 100.0);
        cfg().set("acquisition.villager-trades.chance-percent", 100.0);
        cfg().set("acquisition.loot-chests.chance-percent", 100.0);
    }

    // ===== Anvil =====

    @Test
    void anvilPreviewCombinesEveryEnchantsBook() {
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            int level = e.getMaxLevel();
            Material gear = gearFor(e);
            // An item a level below is upgraded; a one-level enchant goes on a bare item.
            ItemStack left = level > 1 ? enchanted(gear, e.getId(), level - 1) : new ItemStack(gear);
            StandinInventoryView view = openAnvil(left, e.createBook(level));
            // No vanilla result is given, so anything in slot 2 must come from the plugin.
            view.prepareAnvil(null);

            ItemStack result = view.getItem(2);
            assertNotNull(result, e.getId());
            assertEquals(gear, result.getType(), e.getId());
            assertEquals(level, e.getLevel(result), e.getId());
            // The enchant's own lore line for the book's level, in place of the old one.
            assertEquals(enchanted(gear, e.getId(), level).getItemMeta().lore(), result.getItemMeta().lore(), e.getId());
            // The repair cost shown is the enchant's own XP requirement for that level.
            assertEquals(e.getRequiredXpLevels(level), ((AnvilInventory) view.getTopInventory()).getRepairCost(), e.getId());
            // Example: a max-level-3 enchant put a level-2 item in slot 0, and that item must
            // still read 2; a one-level enchant started from a bare item and still reads 0.
            assertEquals(Math.max(level - 1, 0), e.getLevel(view.getItem(0)), e.getId() + ": the input is untouched");
        }
    }

    @Test
    void anvilPreviewRefusals() {
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            String id = e.getId();
            Material gear = gearFor(e);
            int max = e.getMaxLevel();
            // A book equal to or below the item's level gives no result, as does a disabled
            // enchant below.
            assertNull(preview(enchanted(gear, id, max), e.createBook(max)), id + ": book not above the item");
            if (max > 1) assertNull(preview(enchanted(gear, id, max), e.createBook(max - 1)), id + ": lower book");
            // On gear the enchant does not fit, the seeded shovel comes back unchanged rather than
            // being cleared.
            assertEquals(VANILLA_RESULT, preview(new ItemStack(Material.DIAMOND_SHOVEL), e.createBook(1)),
                    id + ": a book on an item it does not apply to leaves the result alone");

            cfg().set("enchantments." + id + ".enabled", false);
            assertNull(preview(new ItemStack(gear), e.createBook(1)), id + ": disabled");
            // Re-enabled before the next enchant, so only one enchant is disabled at a time.
            cfg().set("enchantments." + id + ".enabled", true);
        }
        String[][] exclusive = {{"wall_breaker", "bedrock_breaker"}, {"blade_storm", "soul_extraction"}};
        for (String[] pair : exclusive) {
            // Both directions are tried: i and 1 - i swap which enchant is held and which comes as
            // a book.
            for (int i = 0; i < 2; i++) {
                CustomEnchant held = enchant(pair[i]);
                CustomEnchant book = enchant(pair[1 - i]);
                ItemStack item = enchanted(gearFor(held), held.getId(), 1);
                assertNull(preview(item, book.createBook(1)), book.getId() + " onto " + held.getId());
            }
        }
    }

    @Test
    void takingTheResultChargesTheCostAndPutsItOnTheCursor() {
        // Survival mode makes the take cost XP; the creative case is tested separately.
        player.setGameMode(GameMode.SURVIVAL);
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            int level = e.getMaxLevel();
            Material gear = gearFor(e);
            // Level and cursor are reset each pass so each charge is measured from 100 on an empty
            // cursor.
            player.setLevel(100);
            player.setItemOnCursor(null);
            StandinInventoryView view = openAnvil(new ItemStack(gear), e.createBook(level));
            view.prepareAnvil(null);

            view.click(2, ClickType.LEFT);

            // Example: an enchant requiring 12 levels leaves the player at 88.
            assertEquals(100 - e.getRequiredXpLevels(level), player.getLevel(), e.getId());
            assertNull(view.getItem(0), e.getId());
            assertNull(view.getItem(1), e.getId() + ": the book is used");
            assertNull(view.getItem(2), e.getId());
            assertEquals(gear, player.getItemOnCursor().getType(), e.getId());
            assertEquals(level, e.getLevel(player.getItemOnCursor()), e.getId());
            assertEquals("[Glitch-Enc] " + caps("Successfully forged " + plain(e.getName()) + " " + CustomEnchant.toRoman(level)
                    + " onto your equipment!"), lastMessage(player), e.getId());
        }
    }

    @Test
    void takingTheResultWithTooFewLevelsOrOntoAHeldItemIsRefusedWhileCreativePaysNothing() {
        player.setGameMode(GameMode.SURVIVAL);
        // Lava Walk III needs 12 levels, per the expected message, so 11 is one short.
        player.setLevel(11);
        CustomEnchant lava = enchant("lava_walk");
        StandinInventoryView view = openAnvil(new ItemStack(Material.DIAMOND_BOOTS), lava.createBook(3));
        view.prepareAnvil(null);

        assertTrue(view.click(2, ClickType.LEFT).isCancelled());
        assertEquals("[Glitch-Enc] " + caps("You need at least") + " 12 " + caps("XP levels to forge this!"), lastMessage(player));
        assertEquals(11, player.getLevel());
        assertEquals(Material.DIAMOND_BOOTS, view.getItem(0).getType());
        // After the refusal the result stays in slot 2 and the inputs stay in place.
        assertEquals(3, lava.getLevel(view.getItem(2)));
        assertTrue(player.getItemOnCursor().isEmpty());

        // An item already held on the cursor is kept: the take is refused and costs nothing.
        player.setLevel(30);
        player.setItemOnCursor(new ItemStack(Material.DIRT, 3));
        assertTrue(view.click(2, ClickType.LEFT).isCancelled());
        assertEquals(new ItemStack(Material.DIRT, 3), player.getItemOnCursor());
        assertEquals(30, player.getLevel());
        assertEquals(Material.DIAMOND_BOOTS, view.getItem(0).getType());
        player.setLevel(11);
        player.setItemOnCursor(null);

        // In creative the take succeeds at level 11 and the level does not drop, while the book in
        // slot 1 is still used.
        player.setGameMode(GameMode.CREATIVE);
        view.click(2, ClickType.LEFT);
        assertEquals(11, player.getLevel());
        assertEquals(3, lava.getLevel(player.getItemOnCursor()));
        assertNull(view.getItem(1));
    }

    // ===== Enchanting table, villagers, loot chests =====

    @Test
    void enchantingTableInfusesTheBookOrAnApplicableItem() {
        alwaysRoll();
        // A cost of 30 on a plain book yields a custom book whose level is at most III and never
        // above the enchant's maximum.
        ItemStack book = enchantAtTable(Material.BOOK, 30);
        assertTrue(isTelbezaBook(book), String.valueOf(book));
        CustomEnchant chosen = enchantOn(book);
        int level = chosen.getLevel(book);
        assertTrue(level >= 1 && level <= Math.min(3, chosen.getMaxLevel()), chosen.getId() + " " + level);
        assertEquals("[Glitch-Enc] " + caps("Your enchanting table infused ") + plain(chosen.getName()) + " "
                + CustomEnchant.toRoman(level) + "!", lastMessage(player));

        // At the minimum cost of 25 an item gets an enchant for its kind, at most level II.
        ItemStack sword = enchantAtTable(Material.DIAMOND_SWORD, 25);
        CustomEnchant onSword = enchantOn(sword);
        assertTrue(onSword.isApplicable(Material.DIAMOND_SWORD), onSword.getId());
        assertTrue(onSword.getLevel(sword) >= 1 && onSword.getLevel(sword) <= 2, onSword.getId());
        assertTrue(lastMessage(player).startsWith("[Glitch-Enc] " + caps("Your enchanting table infused ") + plain(onSword.getName())));
    }

    @Test
    void villagerBookTradeBecomesACustomBookForEmeraldsAndABook() {
        alwaysRoll();
        // Ten rounds because the enchant and level are chosen at random on each trade.
        for (int i = 0; i < 10; i++) {
            MerchantRecipe recipe = trade(bookOffer());
            assertTrue(isTelbezaBook(recipe.getResult()));
            int level = enchantOn(recipe.getResult()).getLevel(recipe.getResult());
            List<ItemStack> price = recipe.getIngredients();
            assertEquals(2, price.size());
            // The first ingredient is 20 + 10 × level emeralds capped at 64: level 1 costs 30,
            // level 4 costs 60, and level 5 would reach 70 and be capped at 64.
            assertEquals(new ItemStack(Material.EMERALD, Math.min(20 + 10 * level, 64)), price.get(0), "level " + level);
            assertEquals(new ItemStack(Material.BOOK, 1), price.get(1));
            assertEquals(12, recipe.getMaxUses());
            assertEquals(0, recipe.getUses());
        }
        // Every level costs at least 30, so a maximum of 25 caps every price.
        cfg().set("acquisition.villager-trades.max-emeralds", 25);
        // With the cap at 25, any level's price (30 or more) drops to exactly 25.
        assertEquals(25, trade(bookOffer()).getIngredients().get(0).getAmount());
    }

    @Test
    void lootChestGetsACustomBook() {
        alwaysRoll();
        List<ItemStack> loot = lootChest();
        // The existing iron stays first and one book is appended after it.
        assertEquals(2, loot.size());
        assertEquals(new ItemStack(Material.IRON_INGOT, 3), loot.get(0));
        assertTrue(isTelbezaBook(loot.get(1)), String.valueOf(loot.get(1)));
        CustomEnchant chosen = enchantOn(loot.get(1));
        assertTrue(chosen.getLevel(loot.get(1)) <= chosen.getMaxLevel());
    }

    @Test
    void acquisitionRespectsItsSwitchesFlagsAndLimits() {
        alwaysRoll();
        // Only Berserk may come from each path.
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            // Berserk is the only enchant left obtainable from all three paths; the other
            // enchants' flags stay off for the rest of this test.
            if (e.getId().equals("berserk")) continue;
            for (String path : List.of("enchanting-table", "villager-trades", "loot-chests")) {
                cfg().set("enchantments." + e.getId() + ".obtainable-from." + path, false);
            }
        }
        // Several rounds because the choice is random; with one candidate it must be Berserk every
        // time.
        for (int i = 0; i < 5; i++) {
            assertEquals("berserk", enchantOn(enchantAtTable(Material.BOOK, 30)).getId());
            assertEquals("berserk", enchantOn(trade(bookOffer()).getResult()).getId());
            assertEquals("berserk", enchantOn(lootChest().get(1)).getId());
        }
        // An item no obtainable enchant applies to is left alone.
        assertFalse(CustomEnchant.hasAnyGlitchEnchant(enchantAtTable(Material.DIAMOND_BOOTS, 30)));

        // Each path's switch off, then Berserk's flag off: nothing is added anywhere.
        for (String flag : List.of("acquisition.%s.enabled", "enchantments.berserk.obtainable-from.%s")) {
            // Both flags are tried in turn: the path-wide switches, then Berserk's own flag for
            // each path, each turned off on all three paths together.
            cfg().set(flag.formatted("enchanting-table"), false);
            cfg().set(flag.formatted("villager-trades"), false);
            cfg().set(flag.formatted("loot-chests"), false);
            // With nothing obtainable the table leaves the plain enchanted book, the trade stays
            // the same object and the loot keeps only its iron.
            assertEquals(new ItemStack(Material.ENCHANTED_BOOK), enchantAtTable(Material.BOOK, 30), flag);
            MerchantRecipe offer = bookOffer();
            assertSame(offer, trade(offer), flag);
            assertEquals(1, lootChest().size(), flag);
            // Restored before the next flag, so the second round tests Berserk's flag alone.
            cfg().set(flag.formatted("enchanting-table"), true);
            cfg().set(flag.formatted("villager-trades"), true);
            cfg().set(flag.formatted("loot-chests"), true);
        }

        // A table cost under acquisition.enchanting-table.min-level and a trade that is not a book.
        assertEquals(new ItemStack(Material.ENCHANTED_BOOK), enchantAtTable(Material.BOOK, 24));
        // The wheat trade has no enchanted book as its result, so it must come back as the same
        // object.
        MerchantRecipe wheat = new MerchantRecipe(new ItemStack(Material.WHEAT, 6), 16);
        assertSame(wheat, trade(wheat));
    }
}
