/*
 * Tests for two tool enchantments that fire the events a player's right-click causes, then check
 * inventories, crop ages and messages. The rightClick helper builds the interact event from
 * whatever is in the main hand. The Bundle+ tests then click through the player's open view to
 * move items and read the storage back. The Nature's Blessing tests lay a farmland-and-crop grid
 * and read crop ages. The server, world, player, plugin and enchanted() come from PluginTestBase,
 * so each test sets the hand and the view before acting on them.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeza.menu.BundleHolder;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinAnvilInventory;
import standin.StandinInventoryView;
import standin.StandinPlayer;

/**
 * Issue 10: Bundle+ and Nature's Blessing, fired as the server fires a player's right-click.
 */
class ItemEnchantsTest extends PluginTestBase {

    /** Right-click with the main-hand item, in the air or on a block, as the server fires it. */
    private PlayerInteractEvent rightClick(StandinPlayer who, Block block) {
        // The hand is read when the event is built, so a test must set the main-hand item before
        // calling this.
        ItemStack hand = who.getInventory().getItemInMainHand();
        // A null block means a click in the air; only a block click gets the UP face, and an air
        // click gets a null face.
        Action action = block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
        // Callers check isCancelled on the returned event to tell whether the plugin suppressed
        // the vanilla use.
        return server.call(new PlayerInteractEvent(who, action, hand, block, block == null ? null : BlockFace.UP, EquipmentSlot.HAND));
    }

    private StandinInventoryView openView() {
        // The cast is needed because click and numberKey exist only on this view type.
        return (StandinInventoryView) player.getOpenView();
    }

    /**
     * Covers a square with sides of 2*radius+1 centred on x=0, z=0; for example, radius 3 gives
     * 7x7 = 49 blocks at height y.
     */
    private void fill(int radius, int y, Material crop) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) world.getBlockAt(x, y, z).setType(crop);
        }
    }

    private int age(int x, int y, int z) {
        // The cast to Ageable only holds for crop blocks, which are the only blocks these tests
        // read.
        return ((Ageable) world.getBlockAt(x, y, z).getBlockData()).getAge();
    }

    private String lastActionBar(StandinPlayer who) {
        List<String> bars = who.getActionBars();
        // Returns an empty string when no action bar was sent, so the contains checks fail with a
        // message instead of throwing.
        return bars.isEmpty() ? "" : bars.get(bars.size() - 1);
    }

    // ---- Bundle+ ----

    @Test
    void bundleOpensStorageByLevelAndKeepsItsItemsAcrossReopenAndUpgrade() {
        // The sword carries an enchantment, so the later equality checks show that its item data
        // survives the save.
        ItemStack sword = enchanted(Material.DIAMOND_SWORD, "lifesteal", 2);
        player.getInventory().setItemInMainHand(enchanted(Material.BUNDLE, "bundle_plus", 1));
        player.getInventory().setItem(9, sword.clone());
        player.getInventory().setItem(10, new ItemStack(Material.DIAMOND, 20));

        assertTrue(rightClick(player, null).isCancelled(), "the vanilla bundle use does not run");
        Inventory storage = openView().getTopInventory();
        assertInstanceOf(BundleHolder.class, storage.getHolder());
        assertEquals(18, storage.getSize());

        // Put the sword and the diamonds in by clicking, as the player would (player slot 9 = raw 18 + 0).
        openView().click(18, ClickType.LEFT);
        // The first click lifted the sword onto the cursor, and this click drops it into storage
        // slot 0.
        openView().click(0, ClickType.LEFT);
        // Raw 19 is player slot 10. Shift-click sends the diamonds to the first free storage slot,
        // which is 1 because the sword fills 0.
        openView().click(19, ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.DIAMOND, 20), storage.getItem(1));
        player.closeInventory();

        // The second right-click opens a new view, so these checks read what was saved back from
        // the bundle item.
        rightClick(player, null);
        Inventory reopened = openView().getTopInventory();
        assertEquals(sword, reopened.getItem(0), "every item field survives the save");
        assertEquals(new ItemStack(Material.DIAMOND, 20), reopened.getItem(1));
        player.closeInventory();

        // Upgrade to III on the anvil: the stored items come along and the storage grows to 54.
        player.setLevel(30);
        StandinAnvilInventory anvil = new StandinAnvilInventory(null);
        anvil.setItem(0, player.getInventory().getItemInMainHand().clone());
        anvil.setItem(1, plugin.getEnchantById("bundle_plus").createBook(3));
        // The hand is cleared so that the bundle exists only in the anvil while the result is
        // taken.
        player.getInventory().setItemInMainHand(null);
        player.openInventory(anvil);
        // The result that listeners leave on the prepare event is copied into the result slot, as
        // the server would show it.
        anvil.setResult(server.call(new PrepareAnvilEvent(openView(), null)).getResult());
        // Clicking raw slot 2, the result, puts the upgraded bundle on the cursor.
        openView().click(2, ClickType.LEFT);
        // The bundle moves from the cursor to the hand, and the cursor is cleared, so the next
        // right-click opens the upgraded bundle.
        player.getInventory().setItemInMainHand(player.getItemOnCursor());
        player.setItemOnCursor(null);
        player.closeInventory();

        rightClick(player, null);
        Inventory upgraded = openView().getTopInventory();
        assertEquals(54, upgraded.getSize());
        assertEquals(sword, upgraded.getItem(0));
        assertEquals(new ItemStack(Material.DIAMOND, 20), upgraded.getItem(1));
        player.closeInventory();

        // A fresh level II bundle opens 36 slots, which confirms the size is worked out from the
        // level.
        player.getInventory().setItemInMainHand(enchanted(Material.BUNDLE, "bundle_plus", 2));
        rightClick(player, null);
        assertEquals(36, openView().getTopInventory().getSize());
    }

    @Test
    void clickingABundlePlusItemInTheStorageIsRefused() {
        ItemStack bundle = enchanted(Material.BUNDLE, "bundle_plus", 1);
        // The second Bundle+ is put straight into storage, without a click, so only the refusal of
        // clicks on it is tested.
        ItemStack inner = enchanted(Material.BUNDLE, "bundle_plus", 2);
        player.getInventory().setItemInMainHand(bundle);
        player.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 5));
        rightClick(player, null);
        Inventory storage = openView().getTopInventory();
        storage.setItem(0, inner);

        // A Bundle+ in the storage and the open bundle in the hotbar (raw 18 + 27) stay where they are.
        assertTrue(openView().click(0, ClickType.LEFT).isCancelled());
        assertTrue(openView().click(0, ClickType.SHIFT_LEFT).isCancelled());
        // Raw 45 = 18 + 27, which is player slot 0: the hotbar slot that holds the open bundle.
        assertTrue(openView().click(45, ClickType.LEFT).isCancelled());
        // The cursor is still air, so none of the refused clicks picked anything up.
        assertEquals(Material.AIR, player.getItemOnCursor().getType());
        assertEquals(inner, storage.getItem(0));
        assertEquals(bundle, player.getInventory().getItemInMainHand());

        // Nor does a number key swap the open bundle into an empty storage slot.
        assertTrue(openView().numberKey(5, 0).isCancelled()); // key 1: the held hotbar slot
        // Storage slot 5 stays empty, and the hand keeps the bundle.
        assertNull(storage.getItem(5));
        assertEquals(bundle, player.getInventory().getItemInMainHand());

        // Plain items move freely.
        assertFalse(openView().click(18, ClickType.SHIFT_LEFT).isCancelled());
        assertEquals(new ItemStack(Material.DIAMOND, 5), storage.getItem(1));
    }

    // ---- Nature's Blessing ----

    @Test
    void sneakRightClickGrowsTheCropsAroundByLevelThenBoneMeal() {
        // The 7x7 of farmland at y=64 sits under the 7x7 of wheat at y=65.
        world.fill(-3, 64, -3, 3, 64, 3, Material.FARMLAND);
        fill(3, 65, Material.WHEAT);
        world.getBlockAt(0, 65, 1).setType(Material.NETHER_WART);
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_HOE, "natures_blessing", 2));
        player.setSneaking(true);

        // The click is on farmland, so the cancel shows that the hoe's tilling is suppressed while
        // sneaking.
        assertTrue(rightClick(player, world.getBlockAt(0, 64, 0)).isCancelled(), "no tilling");

        // Level 2 is 5x5: age +2, then two bone meals of +2 each; nether wart takes no bone meal.
        assertEquals(6, age(2, 65, -2));
        // The nether wart inside the area gets only the +2 growth.
        assertEquals(2, age(0, 65, 1));
        // The blocks at x=3 and z=-3 lie outside the 5x5 area (radius 2), so they stay at age 0.
        assertEquals(0, age(3, 65, 0));
        assertEquals(0, age(0, 65, -3));
        assertTrue(lastActionBar(player).contains("(5x5)") && lastActionBar(player).contains(" 25 "), lastActionBar(player));
    }

    @Test
    void topLevelCoversElevenByElevenFromOneLayerBelowToTwoAbove() {
        world.fill(-6, 64, -6, 6, 64, 6, Material.FARMLAND);
        fill(6, 65, Material.WHEAT);
        // The carrot column at (0, 4) runs from y=63 to y=68 and replaces the farmland at 64 and
        // the wheat at 65.
        for (int y = 63; y <= 68; y++) world.getBlockAt(0, y, 4).setType(Material.CARROTS);
        player.getInventory().setItemInMainHand(enchanted(Material.NETHERITE_HOE, "natures_blessing", 3));
        player.setSneaking(true);

        rightClick(player, world.getBlockAt(0, 65, 0));

        // Corners at ±5 lie inside the 11x11 area and reach wheat's top age of 7; cells at 6 lie
        // outside it.
        assertEquals(7, age(5, 65, -5));
        assertEquals(7, age(-5, 65, 5));
        assertEquals(0, age(6, 65, 0));
        assertEquals(0, age(0, 65, -6));
        // Relative to the clicked y=65, layers 64 to 67 grow and layers 63 and 68 do not.
        assertEquals(List.of(0, 7, 7, 7, 7, 0), List.of(age(0, 63, 4), age(0, 64, 4), age(0, 65, 4), age(0, 66, 4), age(0, 67, 4), age(0, 68, 4)));
        // 124 = 121 cells on the clicked layer plus the carrots at y=64, 66 and 67.
        assertTrue(lastActionBar(player).contains(" 124 "), lastActionBar(player));
    }

    @Test
    void withoutSneakingItIsAPlainHoeAndOnCooldownItSaysTheSecondsLeft() {
        world.fill(-1, 64, -1, 1, 64, 1, Material.FARMLAND);
        fill(1, 65, Material.WHEAT);
        StandinPlayer alex = server.join("Alex", false);
        alex.getInventory().setItemInMainHand(enchanted(Material.IRON_HOE, "natures_blessing", 1));
        Block farmland = world.getBlockAt(0, 64, 0);

        // Without sneaking the enchantment does nothing, and the event goes on to vanilla tilling.
        assertFalse(rightClick(alex, farmland).isCancelled(), "vanilla tilling goes ahead");
        assertEquals(0, age(0, 65, 0));
        assertTrue(alex.getActionBars().isEmpty());

        alex.setSneaking(true);
        rightClick(alex, farmland);
        assertEquals(3, age(0, 65, 0));
        // Level 1 covers 3x3, so 9 crops are counted.
        assertTrue(lastActionBar(alex).contains(" 9 "), lastActionBar(alex));

        assertTrue(rightClick(alex, farmland).isCancelled());
        assertEquals(3, age(0, 65, 0), "nothing grows on cooldown");
        // The cooldown message ends in the seconds left, and either 9 or 10 is accepted.
        assertTrue(lastMessage(alex).matches("\\[Glitch-Enc] .*: (9|10)s"), lastMessage(alex));

        // Ops bypass the cooldown.
        player.getInventory().setItemInMainHand(enchanted(Material.IRON_HOE, "natures_blessing", 1));
        player.setSneaking(true);
        int messages = player.getMessages().size();
        rightClick(player, farmland);
        rightClick(player, farmland);
        // Starting from age 3, two uses in a row reach wheat's top age of 7, so the second use was
        // not blocked.
        assertEquals(7, age(0, 65, 0));
        // The message count is unchanged, so no cooldown notice was sent.
        assertEquals(messages, player.getMessages().size(), "no cooldown message");
    }
}
