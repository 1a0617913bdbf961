/*
 * Tests for four mining enchantments that replay the events the server fires when a block is
 * broken or dug. mine() sends BlockBreakEvent; unless that is cancelled, it drops the block's
 * items, sets the block to air and sends BlockDropItemEvent, which gives listeners the chance to
 * break extra blocks or change the drops. startMining() and swing() model digging while the button
 * is held: one arm swing and one server tick per step. The tests then count block types in a box,
 * sum the dropped amounts and the orb experience over the world's entities, and read the tool
 * damage and the last message.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

import com.telbeza.util.SmallFont;

/** Vein Miner, Wall Breaker, Auto Smelt and Bedrock Breaker, driven by the events a player's mining fires. */
class MiningEnchantsTest extends PluginTestBase {

    // ---- Vein Miner ----

    @Test
    void veinMinerBreaksTheOreVeinNearestFirstUpToItsCap() {
        // The stack hold() returns is kept here, and damage() reads it at the end.
        ItemStack pick = hold(enchanted(Material.IRON_PICKAXE, "veinminer", 1));
        // The wall is 5 wide and 4 high at z=3, which is 20 ores.
        world.fill(-2, 65, 3, 2, 68, 3, Material.IRON_ORE); // 20 ores

        mine(world.getBlockAt(0, 65, 3));

        // 16 with the root: the 15 nearest go with it, the 4 left are all in the farthest row.
        List<Block> left = blocksOf(Material.IRON_ORE, -2, 65, 3, 2, 68, 3);
        // Rows 65 to 67 hold 15 ores including the root, so the 16th comes from row 68 and 4 are
        // left there.
        assertEquals(4, left.size());
        assertTrue(left.stream().allMatch(b -> b.getY() == 68), left::toString);
        // Each iron ore drops one raw iron here, 16 in all.
        assertEquals(16, dropped(Material.RAW_IRON));
        // 15 is one point of wear per extra block. mine() applies no wear for the root.
        assertEquals(15, damage(pick));
    }

    @Test
    void veinMinerFellsTheTrunkWithAnAxe() {
        ItemStack axe = hold(enchanted(Material.IRON_AXE, "veinminer", 1));
        // The trunk is 8 logs from y=65 to y=72, with a 3x3 of leaves at y=73.
        world.fill(3, 65, 3, 3, 72, 3, Material.OAK_LOG);
        world.fill(2, 73, 2, 4, 73, 4, Material.OAK_LEAVES);

        mine(world.getBlockAt(3, 65, 3));

        assertTrue(blocksOf(Material.OAK_LOG, 3, 65, 3, 3, 72, 3).isEmpty());
        // All 9 leaves remain, so only the logs are felled.
        assertEquals(9, blocksOf(Material.OAK_LEAVES, 2, 73, 2, 4, 73, 4).size());
        assertEquals(8, dropped(Material.OAK_LOG));
        // 7 is the wear for the 8 logs minus the root.
        assertEquals(7, damage(axe));
    }

    @Test
    void veinMinerIgnoresWrongToolsBareTrunksAndWornTools() {
        world.fill(-2, 65, 3, 2, 68, 3, Material.IRON_ORE);
        world.fill(5, 65, 5, 5, 70, 5, Material.OAK_LOG);
        world.getBlockAt(5, 72, 5).setType(Material.OAK_LEAVES);
        world.fill(-5, 65, -5, -5, 70, -5, Material.OAK_LOG); // no foliage near

        hold(enchanted(Material.IRON_PICKAXE, "veinminer", 3));
        mine(world.getBlockAt(5, 65, 5)); // pickaxe on a log
        // The pickaxe on a log breaks only the root: 6 - 1 = 5.
        assertEquals(5, blocksOf(Material.OAK_LOG, 5, 65, 5, 5, 70, 5).size());

        hold(enchanted(Material.IRON_AXE, "veinminer", 3));
        mine(world.getBlockAt(-2, 65, 3)); // axe on an ore
        // The axe on an ore breaks only the root: 20 - 1 = 19.
        assertEquals(19, blocksOf(Material.IRON_ORE, -2, 65, 3, 2, 68, 3).size());
        mine(world.getBlockAt(-5, 65, -5)); // bare trunk
        // With no leaves near, only the root goes: 6 - 1 = 5.
        assertEquals(5, blocksOf(Material.OAK_LOG, -5, 65, -5, -5, 70, -5).size());

        ItemStack worn = hold(enchanted(Material.IRON_PICKAXE, "veinminer", 3));
        // The tool is set one point short of its maximum damage, which leaves one use.
        setDamage(worn, Material.IRON_PICKAXE.getMaxDurability() - 1);
        mine(world.getBlockAt(2, 65, 3));
        // One more ore goes, the root, so 18 remain and the vein stops there.
        assertEquals(18, blocksOf(Material.IRON_ORE, -2, 65, 3, 2, 68, 3).size());
        assertTrue(lastMessage(player).contains(SmallFont.toSmallCaps("Vein Miner paused")), lastMessage(player));

        // Three uses left: the root and two more blocks. The server's wear for the root, after the
        // event, then leaves the tool at its last point.
        setDamage(worn, Material.IRON_PICKAXE.getMaxDurability() - 4);
        mine(world.getBlockAt(1, 65, 3));
        // The root and two more break, so 18 - 3 = 15 remain.
        assertEquals(15, blocksOf(Material.IRON_ORE, -2, 65, 3, 2, 68, 3).size());
        // The two extra blocks take the damage from max-4 to max-2.
        assertEquals(Material.IRON_PICKAXE.getMaxDurability() - 2, damage(player.getInventory().getItemInMainHand()));
    }

    // ---- Wall Breaker ----

    @Test
    void wallBreakerBreaksTheWallFacingThePlayer() {
        ItemStack pick = hold(enchanted(Material.IRON_PICKAXE, "wall_breaker", 2));
        // The wall is 7 wide and 4 high at z=2, which is 28 stones.
        world.fill(-3, 65, 2, 3, 68, 2, Material.STONE); // the player looks south at (0, 66, 2)

        mine(world.getBlockAt(0, 66, 2));

        // The player faces along z, so the 3x3 lies in the x-y plane.
        assertTrue(blocksOf(Material.STONE, -1, 65, 2, 1, 67, 2).isEmpty(), "3x3 around the mined block");
        assertEquals(28 - 9, blocksOf(Material.STONE, -3, 65, 2, 3, 68, 2).size());
        // Each stone drops cobblestone, 9 in all.
        assertEquals(9, dropped(Material.COBBLESTONE));
        // 8 is one point of wear per block other than the mined one.
        assertEquals(8, damage(pick));
    }

    @Test
    void wallBreakerWithAutoSmeltDropsSmeltedBlocksAndSpillsContainers() {
        ItemStack pick = enchanted(Material.IRON_PICKAXE, "wall_breaker", 2);
        // Both enchantments go on one pickaxe before it is held.
        plugin.getEnchantById("auto_smelt").applyToItem(pick, 1);
        hold(pick);
        world.fill(-1, 65, 2, 1, 67, 2, Material.STONE);
        world.getBlockAt(1, 66, 2).setType(Material.IRON_ORE);
        world.getBlockAt(-1, 66, 2).setType(Material.FURNACE);
        ((Container) world.getBlockAt(-1, 66, 2).getState()).getInventory().setItem(0, new ItemStack(Material.COAL, 5));

        mine(world.getBlockAt(0, 66, 2));

        // The 3x3 holds 7 stone, 1 iron ore and 1 furnace; the stone's cobblestone comes out as
        // stone.
        assertEquals(7, dropped(Material.STONE));
        assertEquals(1, dropped(Material.IRON_INGOT));
        assertEquals(1, dropped(Material.FURNACE));
        assertEquals(5, dropped(Material.COAL), "the furnace's contents spill");
        // No unsmelted drop is left behind.
        assertEquals(0, dropped(Material.COBBLESTONE) + dropped(Material.RAW_IRON));
        assertEquals(1, orbExperience());
    }

    @Test
    void wallBreakerSkipsSneakingAndBlocksNotForAPickaxe() {
        hold(enchanted(Material.IRON_PICKAXE, "wall_breaker", 5));
        world.fill(-3, 65, 2, 3, 68, 2, Material.STONE);

        player.setSneaking(true);
        mine(world.getBlockAt(0, 66, 2));
        // While sneaking, only the mined block goes: 28 - 1 = 27.
        assertEquals(27, blocksOf(Material.STONE, -3, 65, 2, 3, 68, 2).size());

        player.setSneaking(false);
        world.getBlockAt(0, 66, 2).setType(Material.DIRT);
        mine(world.getBlockAt(0, 66, 2));
        // With dirt in the mined spot, the stone wall is untouched and 27 stones remain.
        assertEquals(27, blocksOf(Material.STONE, -3, 65, 2, 3, 68, 2).size());
    }

    @Test
    void wallBreakerPausesAtTheWornPickaxesLastPoint() {
        ItemStack worn = hold(enchanted(Material.IRON_PICKAXE, "wall_breaker", 2));
        // The pickaxe is set four points short of its maximum damage, which leaves three uses.
        setDamage(worn, Material.IRON_PICKAXE.getMaxDurability() - 4);
        world.fill(-1, 65, 2, 1, 67, 2, Material.GRANITE);

        // Three uses left: the mined block and two more. The server's wear for the mined block,
        // after the event, then leaves the pickaxe at its last point.
        mine(world.getBlockAt(0, 66, 2));

        // 9 - 3 = 6 granite remain.
        assertEquals(6, blocksOf(Material.GRANITE, -1, 65, 2, 1, 67, 2).size());
        assertEquals(Material.IRON_PICKAXE.getMaxDurability() - 2, damage(player.getInventory().getItemInMainHand()));
        assertTrue(lastMessage(player).contains(SmallFont.toSmallCaps("Wall Breaker paused")), lastMessage(player));
    }

    // ---- Auto Smelt ----

    @Test
    void autoSmeltSwapsDropsForTheirSmeltedFormWithExperience() {
        hold(enchanted(Material.IRON_PICKAXE, "auto_smelt", 1));
        world.getBlockAt(0, 65, 2).setType(Material.COPPER_ORE);
        world.getBlockAt(1, 65, 2).setType(Material.STONE);

        mine(world.getBlockAt(0, 65, 2));
        mine(world.getBlockAt(1, 65, 2));

        assertEquals(2, dropped(Material.COPPER_INGOT));
        assertEquals(1, dropped(Material.STONE));
        assertEquals(0, dropped(Material.RAW_COPPER) + dropped(Material.COBBLESTONE));
        // The experience is summed over every orb in the world, so it covers both blocks.
        assertEquals(2, orbExperience());
    }

    @Test
    void autoSmeltLeavesDropsWithNoSmeltedForm() {
        hold(enchanted(Material.IRON_PICKAXE, "auto_smelt", 1));
        world.getBlockAt(0, 65, 2).setType(Material.DIAMOND_ORE);

        mine(world.getBlockAt(0, 65, 2));

        assertEquals(1, dropped(Material.DIAMOND));
        // Diamond ore has no smelted form here, so no experience orb appears.
        assertEquals(0, orbExperience());
    }

    // ---- Bedrock Breaker ----

    @Test
    void bedrockBreakerShattersBedrockAfterItsTicks() {
        player.setOp(false);
        ItemStack pick = enchanted(Material.DIAMOND_PICKAXE, "bedrock_breaker", 1);
        pick.addUnsafeEnchantment(Enchantment.EFFICIENCY, 3); // 230 - 30 = 200 ticks
        pick = hold(pick);
        Block bedrock = world.getBlockAt(0, 66, 2);
        bedrock.setType(Material.BEDROCK);

        startMining(bedrock);
        swing(198); // 99 runs of the 2-tick session
        assertEquals(Material.BEDROCK, bedrock.getType());
        // Block damage is keyed as "x,y,z". After 198 of the 200 ticks the cracks show more than
        // 0.98 progress.
        assertTrue(player.getBlockDamage().get("0,66,2") > 0.98f, "cracks shown");
        swing(2);

        assertEquals(Material.AIR, bedrock.getType());
        assertEquals(1, dropped(Material.BEDROCK));
        assertTrue(player.getBlockDamage().isEmpty(), "cracks cleared");
        // Breaking the bedrock costs the pickaxe 3 points of wear.
        assertEquals(3, damage(pick));
        assertTrue(lastMessage(player).contains(SmallFont.toSmallCaps("Cooldown: ") + "5 "), lastMessage(player));
    }

    @Test
    void bedrockBreakerRefusesWornToolsCancelsAndKeepsItsCooldown() {
        player.setOp(false);
        ItemStack pick = hold(enchanted(Material.DIAMOND_PICKAXE, "bedrock_breaker", 1));
        Block bedrock = world.getBlockAt(0, 66, 2);
        bedrock.setType(Material.BEDROCK);
        String cancelled = SmallFont.toSmallCaps("Mining cancelled");

        // The pickaxe is set two points short of its maximum damage, which starts the "Tool
        // durability too low" case.
        setDamage(pick, Material.DIAMOND_PICKAXE.getMaxDurability() - 2);
        startMining(bedrock);
        assertTrue(lastMessage(player).contains(SmallFont.toSmallCaps("Tool durability too low")), lastMessage(player));
        // A full 230 ticks pass, which is the time without Efficiency, and the bedrock still
        // stands.
        swing(230);
        assertEquals(Material.BEDROCK, bedrock.getType());
        // The pickaxe is set back to no damage before the next attempt.
        setDamage(pick, 0);

        startMining(bedrock);
        swing(20);
        // Yaw 180 faces north, away from the block at z=2, so the next swings end the session.
        player.teleport(new Location(world, 0.5, 65, 0.5, 180, 0)); // looks away, north
        swing(2);
        assertTrue(lastActionBar().contains(cancelled), lastActionBar());
        // Ending the session also clears the cracks shown to the player.
        assertTrue(player.getBlockDamage().isEmpty());

        // Yaw 0 faces south, back toward the block.
        player.teleport(new Location(world, 0.5, 65, 0.5, 0, 0));
        startMining(bedrock);
        swing(20);
        server.call(new BlockDamageAbortEvent(player, bedrock, pick)); // stops mining
        assertTrue(lastActionBar().contains(cancelled), lastActionBar());
        // Ticks pass with no swings after the abort, and the bedrock stands.
        server.tick(230);
        assertEquals(Material.BEDROCK, bedrock.getType());

        startMining(bedrock);
        // With no Efficiency, 230 ticks break the bedrock.
        swing(230);
        assertEquals(Material.AIR, bedrock.getType());
        Block next = world.getBlockAt(0, 66, 2);
        next.setType(Material.BEDROCK);
        startMining(next);
        // The break just made starts the cooldown, so the new attempt shows 5m 0s left.
        assertTrue(lastActionBar().contains("5m 0s " + SmallFont.toSmallCaps("left")), lastActionBar());
        swing(230);
        // The attempt during the cooldown breaks nothing.
        assertEquals(Material.BEDROCK, next.getType());
    }

    // ---- the server's part of a player's mining ----

    private ItemStack hold(ItemStack tool) {
        player.getInventory().setItemInMainHand(tool);
        // The stack is read back from the hand, so callers get the item the player holds.
        return player.getInventory().getItemInMainHand();
    }

    /** What the server does when the player breaks a block: BlockBreakEvent, then the block's drops and BlockDropItemEvent. */
    private void mine(Block block) {
        // The tool is read before the event, so the drops are worked out for the item held when
        // the block breaks.
        ItemStack tool = player.getInventory().getItemInMainHand();
        // A cancelled break leaves the block standing and drops nothing.
        if (server.call(new BlockBreakEvent(block, player)).isCancelled()) return;
        List<Item> items = new ArrayList<>();
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        // The drops are worked out before the block is cleared, because they depend on its type.
        for (ItemStack drop : block.getDrops(tool, player)) items.add(world.dropItemNaturally(centre, drop));
        block.setType(Material.AIR);
        // Listeners get the item entities already in the world, after the block has turned to air.
        server.call(new BlockDropItemEvent(block, player, items));
    }

    /** A left click on the block starts digging it. */
    private void startMining(Block block) {
        ItemStack tool = player.getInventory().getItemInMainHand();
        // The left click comes first and the damage event second, the order in which digging
        // starts. The last false is the event's instant-break flag.
        server.call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, tool, block, BlockFace.NORTH, EquipmentSlot.HAND));
        server.call(new BlockDamageEvent(player, block, tool, false));
    }

    /** Holding the button: the arm swings every tick. */
    private void swing(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.call(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
            // Each step sends one swing and then advances one tick, so the plugin's ticking work
            // sees a swing before every tick.
            server.tick(1);
        }
    }

    private List<Block> blocksOf(Material type, int x1, int y1, int z1, int x2, int y2, int z2) {
        List<Block> found = new ArrayList<>();
        // The box includes both corners and needs each first coordinate to be no larger than the
        // second.
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    if (world.getBlockAt(x, y, z).getType() == type) found.add(world.getBlockAt(x, y, z));
        return found;
    }

    private int dropped(Material type) {
        int n = 0;
        for (Entity e : world.getEntities())
            if (e instanceof Item item && item.getItemStack().getType() == type) n += item.getItemStack().getAmount();
        return n;
    }

    private int orbExperience() {
        int n = 0;
        for (Entity e : world.getEntities()) if (e instanceof ExperienceOrb orb) n += orb.getExperience();
        return n;
    }

    private static int damage(ItemStack tool) {
        // The cast assumes a damageable tool; the damage is counted in points used.
        return ((Damageable) tool.getItemMeta()).getDamage();
    }

    private static void setDamage(ItemStack tool, int damage) {
        // getItemMeta returns a copy, so the changed meta must be set back on the item.
        Damageable meta = (Damageable) tool.getItemMeta();
        meta.setDamage(damage);
        tool.setItemMeta(meta);
    }

    private String lastActionBar() {
        List<String> bars = player.getActionBars();
        // Returns an empty string when no action bar was sent, so contains checks fail with a
        // message.
        return bars.isEmpty() ? "" : bars.get(bars.size() - 1);
    }
}
