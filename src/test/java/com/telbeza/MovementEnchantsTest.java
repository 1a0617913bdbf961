/*
 * Drives six movement and utility enchants through the real listener by firing the events the
 * server would fire for a player's steps, jumps, sneaks, hits, armor swaps and spyglass use. After
 * each event the tests check blocks, velocity, potion effects, health, location and the text sent
 * to the player. Each test starts from the base class's fresh server, with its stone floor at y 64
 * and its single op player, and ticks or sleeps only where a timed effect needs it. The helpers
 * build locations, replay a move and read the last action bar, and expected text goes through the
 * same small-caps conversion the plugin uses.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.telbeza.util.SmallFont;

import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.StandinWorld;

/**
 * Lava Walk, Double Jump, Shadow Cloak, Void Protection, Night Vision and Warp Sight, driven through
 * EnchantmentListener by the events the server fires for the player's actions.
 */
class MovementEnchantsTest extends PluginTestBase {

    /**
     * Expected strings pass through the same SmallFont conversion the plugin applies, so styled
     * text is compared with styled text.
     */
    private static String sc(String text) {
        return SmallFont.toSmallCaps(text);
    }

    /**
     * Returns an empty string rather than throwing when no action bar was sent, so a failed check
     * reports a plain mismatch.
     */
    private String lastActionBar() {
        var bars = player.getActionBars();
        return bars.isEmpty() ? "" : bars.get(bars.size() - 1);
    }

    /**
     * Locations are always built in the default world, so block lookups and teleports refer to the
     * same blocks.
     */
    private Location at(double x, double y, double z) {
        return new Location(world, x, y, z);
    }

    /** The player steps from one spot to the next, as the server reports a move: the event, then the new position. */
    private PlayerMoveEvent walk(Location from, Location to) {
        // The player is placed at the start first, so the player's own location and the event's
        // from agree while the listeners run.
        player.teleport(from);
        // server.call returns the event after every listener has seen it, so a cancellation or a
        // changed destination is visible here.
        PlayerMoveEvent event = server.call(new PlayerMoveEvent(player, from, to));
        // As on a real server, a cancelled move leaves the player at the start.
        if (!event.isCancelled()) player.teleport(event.getTo());
        return event;
    }

    // ---- Lava Walk ----

    /** A pool of still lava two deep at x 4..12, z -6..6, sunk into the stone floor. */
    private void lavaPool() {
        // The fill covers y 63 and 64 and replaces the floor's stone inside that box, so a player
        // standing at y 65 has lava beneath the feet and more lava below that.
        world.fill(4, 63, -6, 12, 64, 6, Material.LAVA);
    }

    /**
     * Reads the top layer of the pool, which is the block under a player standing at y 65.
     */
    private Material at64(int x, int z) {
        return world.getBlockAt(x, 64, z).getType();
    }

    @Test
    void lavaWalkFreezesStillLavaAroundTheFeetThenItMeltsBack() throws InterruptedException {
        lavaPool();
        player.getInventory().setBoots(enchanted(Material.IRON_BOOTS, "lava_walk", 1));

        walk(at(7.5, 65, 0.5), at(8.5, 65, 0.5));

        int magma = 0;
        // Counting over the whole pool, not just checking a few blocks, catches any extra frozen
        // block outside the expected shape.
        for (int x = 4; x <= 12; x++) for (int z = -6; z <= 6; z++) if (at64(x, z) == Material.MAGMA_BLOCK) magma++;
        assertEquals(13, magma, "radius 2 at level I");
        assertEquals(Material.MAGMA_BLOCK, at64(10, 0));
        assertEquals(Material.MAGMA_BLOCK, at64(8, 2));
        assertEquals(Material.LAVA, at64(10, 1));
        assertEquals(Material.LAVA, world.getBlockAt(8, 63, 0).getType(), "only the layer under the feet");

        // HOT_FLOOR is the cause magma damage carries; the cancel shows that the wearer is
        // shielded from the blocks the enchant placed.
        assertTrue(player.hurt(DamageCause.HOT_FLOOR, 1).isCancelled(), "magma does not burn the wearer");

        Thread.sleep(5100); // level I magma lasts 5 s of wall-clock time
        // Sleeping only passes the deadline; the melt is applied by a scheduled task, so ticks
        // must run before the block reverts.
        server.tick(20);
        assertEquals(Material.LAVA, at64(8, 0));
        // Level 0 means the restored block is still-lava source rather than flowing lava, so a
        // later walk could freeze it again.
        assertEquals(0, ((Levelled) world.getBlockAt(8, 64, 0).getBlockData()).getLevel());
    }

    /**
     * Sprinting on the ground narrows the freeze to radius 1 whatever the level: (9, 0) and (8, 1)
     * freeze, while the diagonal (9, 1) and (10, 0) do not. Walking at level III reaches radius 4,
     * so (12, 0) and (8, -4) freeze while (11, 3) stays lava.
     */
    @Test
    void lavaWalkFreezesRadiusOneWhenSprintingAndByLevelOtherwiseAndMeltsOnDisable() {
        lavaPool();
        player.getInventory().setBoots(enchanted(Material.IRON_BOOTS, "lava_walk", 3));
        player.setSprinting(true);
        player.setOnGround(true); // sprinting only freezes on the ground
        walk(at(7.5, 65, 0.5), at(8.5, 65, 0.5));
        assertEquals(Material.MAGMA_BLOCK, at64(9, 0), "radius 1 when sprinting");
        assertEquals(Material.MAGMA_BLOCK, at64(8, 1));
        assertEquals(Material.LAVA, at64(9, 1));
        assertEquals(Material.LAVA, at64(10, 0));

        player.setSprinting(false);
        walk(at(7.5, 65, 0.5), at(8.5, 65, 0.5));
        assertEquals(Material.MAGMA_BLOCK, at64(12, 0), "radius 4 at level III");
        assertEquals(Material.MAGMA_BLOCK, at64(8, -4));
        assertEquals(Material.LAVA, at64(11, 3));

        // Shutdown runs onDisable, which must turn every magma block back into lava before its
        // timer ends, as the loop over the whole pool checks.
        server.shutdown();
        for (int x = 4; x <= 12; x++) for (int z = -6; z <= 6; z++) assertEquals(Material.LAVA, at64(x, z));
    }

    /**
     * Three conditions each prevent freezing: lava whose level is not 0, a fall distance above
     * zero, and feet inside the lava at y 64.2 instead of standing above it.
     */
    @Test
    void lavaWalkFreezesNothingOverFlowingLavaWhileFallingOrInLava() {
        lavaPool();
        player.getInventory().setBoots(enchanted(Material.IRON_BOOTS, "lava_walk", 3));
        Levelled flowing = (Levelled) Material.LAVA.createBlockData();
        flowing.setLevel(2);
        // Every top-layer block is overwritten with level 2 lava, so no still lava remains that
        // could be frozen.
        for (int x = 4; x <= 12; x++) for (int z = -6; z <= 6; z++) world.getBlockAt(x, 64, z).setBlockData(flowing);
        walk(at(7.5, 65, 0.5), at(8.5, 65, 0.5));
        assertEquals(Material.LAVA, at64(8, 0), "flowing lava");

        // Refilling with still lava separates the falling case from the flowing one.
        lavaPool();
        player.setFallDistance(3f);
        walk(at(7.5, 65, 0.5), at(8.5, 65, 0.5));
        assertEquals(Material.LAVA, at64(8, 0), "falling");

        player.setFallDistance(0f);
        // At y 64.2 the feet are inside the lava block at y 64, and neither that layer nor the one
        // below it freezes.
        walk(at(7.5, 64.2, 0.5), at(8.5, 64.2, 0.5));
        assertEquals(Material.LAVA, world.getBlockAt(8, 63, 0).getType(), "wading in lava");
        assertEquals(Material.LAVA, at64(8, 0));
    }

    // ---- Double Jump ----

    @Test
    void doubleJumpAllowsFlightOnTheGroundAndTurnsTheAirToggleIntoAJump() {
        // Putting on the boots does not grant flight by itself; the move event does, which is why
        // flight is checked before walking.
        player.getInventory().setBoots(enchanted(Material.DIAMOND_BOOTS, "double_jump", 2));
        assertFalse(player.getAllowFlight());

        walk(at(0.5, 65, 0.5), at(0.5, 65, 1.2));
        assertTrue(player.getAllowFlight(), "grounded wearer may press jump in the air");

        player.teleport(at(0.5, 66.5, 1.2)); // yaw 0: facing south (+z)
        player.setOnGround(false);
        // With the player airborne, the flight toggle a second jump press produces is cancelled
        // and turned into a launch. Flight is withdrawn again, and the velocity is set to 0.90
        // upward and 1.05 along the facing direction, so x stays 0 at yaw 0.
        PlayerToggleFlightEvent toggle = server.call(new PlayerToggleFlightEvent(player, true));

        assertTrue(toggle.isCancelled());
        assertFalse(player.getAllowFlight());
        assertFalse(player.isFlying());
        Vector v = player.getVelocity();
        assertEquals(0.0, v.getX(), 1e-9);
        assertEquals(0.90, v.getY(), 1e-9, "level II upward power");
        assertEquals(1.05, v.getZ(), 1e-9, "level II forward multiplier");
        // The bar's ✦ decoration is removed and the rest trimmed, so only the styled name and
        // level are compared.
        assertEquals(sc("Double Jump II"), lastActionBar().replace("✦", "").trim());
    }

    /**
     * Starting from 20 health, 8 fall damage is halved to 4 at level I, leaving 16, and quartered
     * to 2 at level II, leaving 18. Level III cancels the event, leaving 20. Only level III
     * cancels; the lower levels change the amount instead.
     */
    @Test
    void doubleJumpHalvesFallDamageAtOneQuartersAtTwoCancelsAtThree() {
        double[] expectedHealth = {16, 18, 20};
        for (int level = 1; level <= 3; level++) {
            player.getInventory().setBoots(enchanted(Material.DIAMOND_BOOTS, "double_jump", level));
            // Health is reset each round, so each level's result is measured from 20.
            player.setHealth(20);
            boolean cancelled = player.hurt(DamageCause.FALL, 8).isCancelled();
            assertEquals(expectedHealth[level - 1], player.getHealth(), 1e-9, "level " + level);
            assertEquals(level == 3, cancelled);
        }
    }

    /**
     * In creative mode the toggle is left alone: the player keeps real flight and gets no launch.
     * Boots without the enchant also leave the toggle untouched, even when flight is allowed.
     */
    @Test
    void doubleJumpLeavesCreativeAndPlainBootsAlone() {
        player.getInventory().setBoots(enchanted(Material.DIAMOND_BOOTS, "double_jump", 3));
        player.setGameMode(GameMode.CREATIVE);
        player.setOnGround(false);
        PlayerToggleFlightEvent creative = server.call(new PlayerToggleFlightEvent(player, true));
        assertFalse(creative.isCancelled(), "creative flight");
        assertTrue(player.getAllowFlight());
        assertEquals(new Vector(0, 0, 0), player.getVelocity());

        player.setGameMode(GameMode.SURVIVAL);
        player.getInventory().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
        // Flight is allowed by hand because, without Double Jump, nothing in the test would grant
        // it.
        player.setAllowFlight(true);
        PlayerToggleFlightEvent plain = server.call(new PlayerToggleFlightEvent(player, true));
        assertFalse(plain.isCancelled(), "boots without Double Jump");
        assertEquals(new Vector(0, 0, 0), player.getVelocity());
    }

    // ---- Shadow Cloak ----

    @Test
    void shadowCloakSneakGivesInvisibilityAndSpeedForTheLevelsSeconds() {
        // Pressing sneak with the boots on gives invisibility and speed for 80 ticks at level I,
        // which is 4 s at 20 ticks a second, plus a chat message naming the seconds. Once 80 ticks
        // have run, both effects are gone.
        player.getInventory().setBoots(enchanted(Material.LEATHER_BOOTS, "shadow_cloak", 1));

        server.call(new PlayerToggleSneakEvent(player, true));

        PotionEffect invisibility = player.getPotionEffect(PotionEffectType.INVISIBILITY);
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        assertEquals(80, invisibility.getDuration(), "4 s at level I");
        assertEquals(80, speed.getDuration());
        // The prefix stays as written, while the text around the number is in small caps.
        assertEquals("[Glitch-Enc] " + sc("You vanished into the shadows for ") + "4" + sc(" seconds!"), lastMessage(player));

        server.tick(80);
        assertFalse(player.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertFalse(player.hasPotionEffect(PotionEffectType.SPEED));
    }

    /**
     * A damage event with the wearer as the source ends both effects at once and reports the break
     * on the action bar.
     */
    @Test
    void shadowCloakBreaksWhenTheWearerHitsAnEntity() {
        player.getInventory().setBoots(enchanted(Material.LEATHER_BOOTS, "shadow_cloak", 3));
        Zombie zombie = world.spawn(at(1.5, 65, 0.5), Zombie.class);
        server.call(new PlayerToggleSneakEvent(player, true));
        assertTrue(player.hasPotionEffect(PotionEffectType.INVISIBILITY));

        // Damaging the zombie with the player as the source raises the damage-by-entity event,
        // just as a melee hit does.
        zombie.damage(2, player);

        assertFalse(player.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertFalse(player.hasPotionEffect(PotionEffectType.SPEED));
        assertTrue(lastActionBar().contains(sc("Shadow Cloak Broken!")));
    }

    /**
     * While cloaked, a second press neither renews the effects nor sends a message: after 20 ticks
     * the 80 has dropped to 60 and stays there. After the cloak is broken by a hit, sneaking gives
     * nothing, which shows that a cooldown follows the break.
     */
    @Test
    void shadowCloakIgnoresSneakingWhileCloakedOrOnCooldown() {
        player.getInventory().setBoots(enchanted(Material.LEATHER_BOOTS, "shadow_cloak", 1));
        server.call(new PlayerToggleSneakEvent(player, true));
        int messages = player.getMessages().size();

        server.tick(20);
        // Releasing sneak first makes the next call a fresh press rather than a repeat.
        server.call(new PlayerToggleSneakEvent(player, false));
        server.call(new PlayerToggleSneakEvent(player, true));
        assertEquals(60, player.getPotionEffect(PotionEffectType.INVISIBILITY).getDuration(), "cloaked: not renewed");
        assertEquals(messages, player.getMessages().size());

        world.spawn(at(1.5, 65, 0.5), Zombie.class).damage(1, player);
        server.call(new PlayerToggleSneakEvent(player, true));
        assertFalse(player.hasPotionEffect(PotionEffectType.INVISIBILITY), "on cooldown");
        assertEquals(messages, player.getMessages().size());
    }

    // ---- Void Protection ----

    @Test
    void voidProtectionReturnsThePlayerToTheLastSafeSpotThenCoolsDown() {
        // Void damage at y -70 is cancelled, and the player returns to the spot recorded at (3.5,
        // 65, 3.5) with 100 ticks of slow falling at level I, resistance, and 4 health restored:
        // 10 + 4 = 14. A second fall right away is not caught: 4 damage brings 14 back down to 10,
        // and the player stays at y -70.
        player.getInventory().setLeggings(enchanted(Material.IRON_LEGGINGS, "void_protection", 1));
        player.teleport(at(3.5, 65, 3.5));
        server.tick(20); // the spot is recorded every second
        player.teleport(at(3.5, -70, 3.5));
        player.setHealth(10);

        // hurt returns the damage event, which is cancelled when the enchant intercepts the void
        // damage.
        assertTrue(player.hurt(DamageCause.VOID, 4).isCancelled());

        Location now = player.getLocation();
        assertEquals(3.5, now.getX(), 1e-9);
        assertEquals(65, now.getY(), 1e-9);
        assertEquals(3.5, now.getZ(), 1e-9);
        assertEquals(100, player.getPotionEffect(PotionEffectType.SLOW_FALLING).getDuration(), "level I slow falling");
        assertTrue(player.hasPotionEffect(PotionEffectType.RESISTANCE));
        assertEquals(14, player.getHealth(), 1e-9, "two hearts healed");
        assertTrue(lastMessage(player).contains(sc("saved you from the void and teleported you to safety!")));

        player.teleport(at(3.5, -70, 3.5));
        assertFalse(player.hurt(DamageCause.VOID, 4).isCancelled(), "cooldown: void damage goes through");
        assertEquals(10, player.getHealth(), 1e-9);
        assertEquals(-70, player.getLocation().getY(), 1e-9);
    }

    @Test
    void voidProtectionWithoutARecordedSpotScansForGroundElseUsesSpawn() {
        // With no tick run, no spot has been recorded, so the enchant searches for ground instead.
        // Starting beyond the floor's edge at x 20.5, it still lands the player on a stone block
        // at y 64, standing at y 65. Level III restores the full 20 health.
        player.getInventory().setLeggings(enchanted(Material.IRON_LEGGINGS, "void_protection", 3));
        player.teleport(at(20.5, -70, 0.5)); // beside the floor, which ends at x 16
        assertTrue(player.hurt(DamageCause.VOID, 4).isCancelled());
        Location landed = player.getLocation();
        assertEquals(65, landed.getY(), 1e-9);
        assertEquals(Material.STONE, world.getBlockAt(landed.getBlockX(), 64, landed.getBlockZ()).getType());
        assertEquals(20, player.getHealth(), 1e-9, "level III heals fully");

        // In a world with no blocks the search finds nothing, and the player is sent to that same
        // world's spawn point; a second player keeps the first player's state out of this case.
        StandinWorld empty = server.addWorld("void");
        StandinPlayer alex = server.join("Alex", false);
        alex.getInventory().setLeggings(enchanted(Material.IRON_LEGGINGS, "void_protection", 2));
        alex.teleport(new Location(empty, 0.5, -70, 0.5));
        assertTrue(alex.hurt(DamageCause.VOID, 4).isCancelled());
        assertSame(empty, alex.getWorld());
        assertEquals(empty.getSpawnLocation(), alex.getLocation());
    }

    // ---- Night Vision ----

    private void wearHelmet(ItemStack helmet) {
        // The armor-change event takes AIR rather than null for an empty side, so removing the
        // helmet passes null here and AIR to the event. The inventory is set first, so listeners
        // already see the new helmet as worn.
        ItemStack old = player.getInventory().getHelmet();
        player.getInventory().setHelmet(helmet);
        server.call(new PlayerArmorChangeEvent(player, PlayerArmorChangeEvent.SlotType.HEAD,
                old == null ? new ItemStack(Material.AIR) : old, helmet == null ? new ItemStack(Material.AIR) : helmet));
    }

    /**
     * Amplifier 9 is shown as level X, because potion levels display one above the amplifier.
     * Ticking 600 outlasts the effect's 15 s twice over, so the effect still being present shows
     * the periodic refresh renewed it. Counting the action bars shows that renewing does not
     * repeat the notice.
     */
    @Test
    void nightVisionHelmetGivesTheEffectAndTheHeartbeatKeepsIt() {
        wearHelmet(enchanted(Material.IRON_HELMET, "night_vision", 1));

        PotionEffect effect = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
        assertEquals(9, effect.getAmplifier());
        assertTrue(lastActionBar().contains(sc("Night Vision X Active")));

        server.tick(600); // twice the effect's own 15 s
        assertEquals(9, player.getPotionEffect(PotionEffectType.NIGHT_VISION).getAmplifier());
        assertEquals(1, player.getActionBars().stream().filter(b -> b.contains(sc("Night Vision X Active"))).count(),
                "the notice is shown once");
    }

    /**
     * The effect is removed on three paths: the helmet swapped for nothing, death from 100 damage,
     * and leaving the server.
     */
    @Test
    void nightVisionEndsWhenTheHelmetComesOffOnDeathAndOnQuit() {
        wearHelmet(enchanted(Material.IRON_HELMET, "night_vision", 1));
        wearHelmet(null);
        assertNull(player.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertTrue(lastActionBar().contains(sc("Night Vision Deactivated")));

        wearHelmet(enchanted(Material.IRON_HELMET, "night_vision", 1));
        player.damage(100);
        assertTrue(player.isDead());
        assertNull(player.getPotionEffect(PotionEffectType.NIGHT_VISION), "death");

        // Respawning before the next swap lets the quit case start from a living player who has
        // the effect.
        player.respawn();
        wearHelmet(enchanted(Material.IRON_HELMET, "night_vision", 1));
        server.quit(player);
        assertNull(player.getPotionEffect(PotionEffectType.NIGHT_VISION), "quit");
    }

    // ---- Warp Sight ----

    private final ItemStack[] spyglass = new ItemStack[1];

    /** Holds a level-I Warp Sight spyglass and right-clicks it, as raising it to the eye does. */
    private PlayerInteractEvent scope() {
        // The spyglass is created and put in the main hand on the first call only. Later calls
        // reuse that same item, which the stop-using event below also refers to.
        if (spyglass[0] == null) {
            spyglass[0] = enchanted(Material.SPYGLASS, "warp_sight", 1);
            player.getInventory().setItemInMainHand(spyglass[0]);
        }
        // A right-click in the air with the spyglass is what marks the player as scoping; the
        // returned event shows whether raising it was cancelled.
        return server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, spyglass[0], null, null, EquipmentSlot.HAND));
    }

    private void sneak() {
        server.call(new PlayerToggleSneakEvent(player, true));
    }

    /**
     * Without the bypass permission, the op player is held to the cooldown. The stone sits
     * straight ahead at eye height, so sneaking warps the player onto its top, centred at (0.5,
     * 67, 10.5), and sets a 25 s spyglass cooldown: 25 × 20 = 500 ticks.
     */
    @Test
    void warpSightSneakWhileScopingWarpsOnTopOfTheAimedBlockThenCoolsDown() {
        player.setPermission("telbeza.bypass.warpsight", false);
        world.getBlockAt(0, 66, 10).setType(Material.STONE); // at eye level, straight ahead (south)
        scope();
        sneak();

        Location landed = player.getLocation();
        assertEquals(0.5, landed.getX(), 1e-9);
        assertEquals(67, landed.getY(), 1e-9);
        assertEquals(10.5, landed.getZ(), 1e-9);
        assertEquals(25 * 20, player.getCooldown(Material.SPYGLASS), "level I cooldown");
        assertTrue(lastActionBar().contains(sc("Warp Sight I: Warped ")));
    }

    /**
     * With stone at y 66 and 67 there is no two-high room on top, so the landing moves to the air
     * in front of the face the ray hit, at z 9.5. An arm swing while already sneaking triggers the
     * warp as well.
     */
    @Test
    void warpSightLandsBesideTheHitFaceWhenTheTopIsBlocked() {
        world.fill(0, 66, 10, 0, 67, 10, Material.STONE); // two high: no room on top
        scope();
        player.setSneaking(true);
        server.call(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING)); // swing while sneaking

        Location landed = player.getLocation();
        assertEquals(0.5, landed.getX(), 1e-9);
        assertEquals(66, landed.getY(), 1e-9);
        assertEquals(9.5, landed.getZ(), 1e-9);
    }

    /**
     * Four refusals in one sequence: no block within 60 when aiming straight up; a target whose
     * top and side both lack two free blocks; lava at the side spot even though the ray passes
     * through it; and a sneak after the spyglass was lowered. A real warp then starts the
     * cooldown, and the next raise is cancelled with the seconds left.
     */
    @Test
    void warpSightRefusesTheSkyBlockedOrHazardousLandingsAndScopingOnCooldown() {
        player.setPermission("telbeza.bypass.warpsight", false);
        Location start = player.getLocation();
        scope();

        // Pitch -90 aims straight up, where the floor-only world has nothing to hit.
        player.teleport(new Location(world, 0.5, 65, 0.5, 0, -90)); // straight up
        sneak();
        assertEquals(sc("No block in aim (Max 60m)!"), lastActionBar().replace("✘", "").trim());

        player.teleport(start);
        // Stone three blocks high leaves no space on top, and the stone at (0, 67, 9) leaves only
        // one block of air beside the hit face.
        world.fill(0, 66, 10, 0, 68, 10, Material.STONE); // no room on top
        world.getBlockAt(0, 67, 9).setType(Material.STONE); // a one-high gap beside
        sneak();
        String refused = sc("Target landing is obstructed or hazardous!");
        assertTrue(lastActionBar().contains(refused), "obstructed");

        world.getBlockAt(0, 67, 9).setType(Material.AIR);
        world.getBlockAt(0, 66, 9).setType(Material.LAVA); // the ray passes through, the feet would not
        // Counting the bars proves that the refusal sends exactly one notice.
        int bars = player.getActionBars().size();
        sneak();
        assertEquals(bars + 1, player.getActionBars().size());
        assertTrue(lastActionBar().contains(refused), "hazardous");
        assertEquals(start, player.getLocation());

        // Lowering the spyglass clears the scoping state, so the now-open side spot is not used on
        // the next sneak.
        server.call(new PlayerStopUsingItemEvent(player, spyglass[0], 40));
        world.getBlockAt(0, 66, 9).setType(Material.AIR);
        sneak();
        assertEquals(start, player.getLocation(), "lowered spyglass: sneaking is only sneaking");

        scope();
        sneak();
        assertEquals(9.5, player.getLocation().getZ(), 1e-9, "warped beside the wall");
        // The cooldown is checked when the spyglass is raised, and the interact is cancelled
        // before any sneak can happen.
        PlayerInteractEvent again = scope();
        assertTrue(again.isCancelled(), "the spyglass does not rise on cooldown");
        assertTrue(lastActionBar().contains(sc("Warp Sight Cooldown: 25s left")));
    }
}
