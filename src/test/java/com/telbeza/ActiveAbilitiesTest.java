/*
 * Drives the Time Freeze clock and the Soul Extraction and Blade Storm swords by firing Bukkit
 * events through the inherited server and advancing it tick by tick. It then checks AI flags, walk
 * speed, potion effects, health, item wear, cooldowns and the newest action-bar text. The helpers
 * build main-hand click events, spawn entities at height 65, read durability damage and fire the
 * five events a freeze guard must cancel. Expected bar texts go through the small-caps converter
 * so they match what players are shown. Cooldowns and frozen state carry over between the calls
 * inside a test, so the order of steps in each test matters.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeza.enchant.TimeFreezeEnchant;
import com.telbeza.util.SmallFont;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandinAnvilInventory;
import standin.StandinPlayer;
import standin.StandinTameable;

/**
 * Issue 9: the active sword and clock abilities (Time Freeze and its guards, Soul Extraction, Blade Storm),
 * fired as the server fires the player's clicks, moves and actions.
 */
class ActiveAbilitiesTest extends PluginTestBase {

    /**
     * Expected texts go through the same small-caps conversion as the bars the player sees; player
     * names are appended outside it, because the bars carry them unconverted.
     */
    private static String sc(String text) {
        return SmallFont.toSmallCaps(text);
    }

    /**
     * Builds a main-hand click with whatever the player holds. Only RIGHT_CLICK_BLOCK gets a
     * clicked block, the one at (0, 64, 3) with face UP, while air clicks pass null for both. The
     * event is returned after the server fires it, so callers can read whether a listener
     * cancelled it.
     */
    private PlayerInteractEvent click(StandinPlayer who, Action action) {
        ItemStack hand = who.getInventory().getItemInMainHand();
        Block block = action == Action.RIGHT_CLICK_BLOCK ? world.getBlockAt(0, 64, 3) : null;
        return server.call(new PlayerInteractEvent(who, action, hand, block, block == null ? null : BlockFace.UP, EquipmentSlot.HAND));
    }

    private PlayerInteractEvent rightClick(StandinPlayer who) {
        return click(who, Action.RIGHT_CLICK_AIR);
    }

    /**
     * Returns the newest action bar, or an empty string when none was sent, so a contains check
     * fails with a readable message instead of an index error.
     */
    private String lastBar(StandinPlayer who) {
        List<String> bars = who.getActionBars();
        return bars.isEmpty() ? "" : bars.get(bars.size() - 1);
    }

    /**
     * Every spawn stands at y 65, so only x and z set its distance and direction from the player.
     */
    private <T extends Entity> T spawn(double x, double z, Class<T> type) {
        return world.spawn(new Location(world, x, 65, z), type);
    }

    /**
     * Reads the durability used so far from the item's Damageable meta; a fresh item reads 0, so
     * the value after an ability equals the wear it cost.
     */
    private int wear(ItemStack item) {
        return ((Damageable) item.getItemMeta()).getDamage();
    }

    /** Every event a guard watches, fired for that player; true when all of them were cancelled. */
    private boolean allBlocked(StandinPlayer who, Entity target) {
        // The block at (3, 64, 3) is broken, and it is also the surface the place event builds on
        // one block above.
        Block block = world.getBlockAt(3, 64, 3);
        Arrow arrow = spawn(0.5, 1.5, Arrow.class);
        // The arrow gets the player as its shooter so the launch event can be traced back to that
        // player.
        arrow.setShooter(who);
        // All five events are fired while the list is built, before any result is checked.
        List<Cancellable> events = List.of(
                server.call(new BlockBreakEvent(block, who)),
                server.call(new BlockPlaceEvent(world.getBlockAt(3, 65, 3), block, new ItemStack(Material.STONE), who, true, EquipmentSlot.HAND)),
                server.call(new EntityShootBowEvent(who, new ItemStack(Material.BOW), new ItemStack(Material.ARROW), arrow, EquipmentSlot.HAND, 1f, true)),
                server.call(new ProjectileLaunchEvent(arrow)),
                server.call(new PlayerInteractEntityEvent(who, target, EquipmentSlot.HAND)));
        // allMatch yields false as soon as one event was left uncancelled.
        return events.stream().allMatch(Cancellable::isCancelled);
    }

    // ---- Time Freeze ----

    @Test
    void timeFreezeStopsMobsAndPlayersInRangeForTheLevelsSecondsThenRestoresThem() {
        // Four entities surround the caster: a zombie, an armour stand, a pet owned by the caster
        // and one owned by Alex. Counting Alex himself, the freeze should catch three: the zombie,
        // Alex's pet and Alex, which is the count in the caster's bar below.
        StandinPlayer alex = server.join("Alex", false);
        Zombie zombie = spawn(5.5, 5.5, Zombie.class);
        ArmorStand stand = spawn(-5.5, 5.5, ArmorStand.class);
        StandinTameable ownPet = (StandinTameable) spawn(3.5, -3.5, Tameable.class);
        StandinTameable alexPet = (StandinTameable) spawn(-3.5, -3.5, Tameable.class);
        ownPet.setOwnerUniqueId(player.getUniqueId());
        alexPet.setOwnerUniqueId(alex.getUniqueId());
        player.getInventory().setItemInMainHand(enchanted(Material.CLOCK, "time_freeze", 1));

        assertTrue(rightClick(player).isCancelled(), "the clock's own use does not run");
        assertFalse(zombie.hasAI());
        assertFalse(alexPet.hasAI(), "another player's pet is frozen");
        assertTrue(ownPet.hasAI(), "the caster's pet is spared");
        // A frozen player is held by zero walk speed plus slowness; 0.2 is the default walk speed
        // a player returns to.
        assertEquals(0f, alex.getWalkSpeed());
        assertTrue(alex.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertTrue(lastBar(alex).contains(sc("Frozen in time as a statue by ") + "Steve"), lastBar(alex));
        assertEquals(0.2f, player.getWalkSpeed(), "not the caster");
        assertFalse(player.hasPotionEffect(PotionEffectType.SLOWNESS));
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        // The armour stand, the caster and the caster's pet are all left unfrozen.
        assertFalse(tf.isEntityFrozen(stand) || tf.isEntityFrozen(player) || tf.isEntityFrozen(ownPet));
        assertTrue(lastBar(player).contains(sc("Petrified 3 Entities within 150m for 6s!")), lastBar(player));

        // Level I lasts 6 seconds, 120 ticks.
        server.tick(119);
        // After 119 of the 120 ticks everything is still held; the next single tick is the
        // boundary where the freeze ends.
        assertFalse(zombie.hasAI());
        assertEquals(0f, alex.getWalkSpeed());
        server.tick(1);
        // AI, walk speed, slowness and mining fatigue are all restored on the same tick, and each
        // side gets its own end message.
        assertTrue(zombie.hasAI() && alexPet.hasAI());
        assertEquals(0.2f, alex.getWalkSpeed());
        assertFalse(alex.hasPotionEffect(PotionEffectType.SLOWNESS) || alex.hasPotionEffect(PotionEffectType.MINING_FATIGUE));
        assertTrue(lastBar(alex).contains(sc("Time flow restored!")), lastBar(alex));
        assertTrue(lastBar(player).contains(sc("Time Freeze ended: Normal actions restored!")), lastBar(player));
    }

    @Test
    void timeFreezeOnCooldownSaysTheTimeLeftButOpsBypassIt() {
        // Alex, joined with false, is held to the cooldown, while the default player casts again
        // at once as an op.
        StandinPlayer alex = server.join("Alex", false);
        alex.getInventory().setItemInMainHand(enchanted(Material.CLOCK, "time_freeze", 1));
        player.getInventory().setItemInMainHand(enchanted(Material.CLOCK, "time_freeze", 1));

        rightClick(alex);
        assertEquals(0f, player.getWalkSpeed());
        // Waiting out the 120-tick freeze frees the player, so a refused second cast shows as the
        // default speed below.
        server.tick(120);
        rightClick(alex);
        assertTrue(lastBar(alex).contains(sc("Time Freeze Cooldown: 3m 0s left")), lastBar(alex));
        assertEquals(0.2f, player.getWalkSpeed(), "no second freeze");

        rightClick(player);
        assertEquals(0f, alex.getWalkSpeed());
        server.tick(120);
        // Alex was restored by the 120 ticks above, so a zero speed here can only come from the
        // second cast.
        rightClick(player);
        assertEquals(0f, alex.getWalkSpeed(), "the op casts again at once");
        // Only Alex is in range this time, hence a count of 1.
        assertTrue(lastBar(player).contains(sc("Petrified 1 Entities")), lastBar(player));
    }

    @Test
    void frozenEntitiesTakeNoDamageAndFrozenPlayersCanDoNothingButLookAround() {
        StandinPlayer alex = server.join("Alex", false);
        Zombie zombie = spawn(5.5, 5.5, Zombie.class);
        player.getInventory().setItemInMainHand(enchanted(Material.CLOCK, "time_freeze", 1));
        rightClick(player);
        player.getInventory().setItemInMainHand(null);
        // The cow is spawned after the cast, so it was never frozen and serves as an unfrozen
        // target for Alex.
        Mob cow = spawn(-5.5, 5.5, Mob.class);

        // The caster's hit on the frozen zombie is refused too; the bar names the target's stasis
        // and its health stays at 20.
        zombie.damage(5, player);
        assertEquals(20.0, zombie.getHealth());
        assertTrue(lastBar(player).contains(sc("Target is frozen in stasis and immune to damage!")), lastBar(player));
        // Damage with no source is also cancelled for a frozen player.
        alex.damage(5);
        assertEquals(20.0, alex.getHealth());

        Location from = alex.getLocation();
        // A frozen player's move keeps the old position but takes yaw and pitch from the
        // destination, so he can look around but cannot walk.
        PlayerMoveEvent step = server.call(new PlayerMoveEvent(alex, from, new Location(world, 1.5, 65, 0.5, 90, 10)));
        assertEquals(from.getX(), step.getTo().getX());
        assertEquals(90f, step.getTo().getYaw(), "looking around stays");
        assertEquals(10f, step.getTo().getPitch());

        assertTrue(click(alex, Action.LEFT_CLICK_AIR).isCancelled());
        // Dropping an item is cancelled as well; the item entity is created only to build the
        // event.
        assertTrue(server.call(new PlayerDropItemEvent(alex, world.dropItem(from, new ItemStack(Material.DIRT)))).isCancelled());
        assertTrue(allBlocked(alex, cow), "break, place, shoot, launch and interact with an entity");
        cow.damage(3, alex);
        // The cow starts at 10 health here, so an unchanged 10 shows that Alex's hit was
        // cancelled.
        assertEquals(10.0, cow.getHealth(), "a frozen player cannot hit");

        // Once the 120 ticks pass, the move keeps its destination and the zombie takes the full 5
        // damage, going from 20 to 15.
        server.tick(120);
        Location to = new Location(world, 1.5, 65, 0.5);
        assertEquals(to, server.call(new PlayerMoveEvent(alex, alex.getLocation(), to)).getTo());
        zombie.damage(5, player);
        assertEquals(15.0, zombie.getHealth());
    }

    @Test
    void theCasterCannotHitBreakPlaceShootOrUseItemsWhileTheFreezeLasts() {
        player.getInventory().setItemInMainHand(enchanted(Material.CLOCK, "time_freeze", 1));
        rightClick(player);
        // Spawned after the cast, so it is not frozen and any health it loses would come from the
        // caster.
        Mob cow = spawn(-5.5, 5.5, Mob.class);
        // An ender pearl gives the caster an item whose use must be blocked.
        player.getInventory().setItemInMainHand(new ItemStack(Material.ENDER_PEARL));

        // The caster's 4 damage is cancelled and the bar gives the reason.
        cow.damage(4, player);
        assertEquals(10.0, cow.getHealth());
        assertTrue(lastBar(player).contains(sc("Cannot deal damage while Time Freeze is active!")), lastBar(player));
        assertTrue(server.call(new BlockBreakEvent(world.getBlockAt(3, 64, 3), player)).isCancelled());
        assertTrue(lastBar(player).contains(sc("Cannot break blocks while Time Freeze is active!")), lastBar(player));
        assertTrue(allBlocked(player, cow));
        assertTrue(rightClick(player).isCancelled(), "no item use");
        assertTrue(click(player, Action.RIGHT_CLICK_BLOCK).isCancelled());
        Location to = new Location(world, 2.5, 65, 0.5);
        // Movement is the one action the caster keeps.
        assertEquals(to, server.call(new PlayerMoveEvent(player, player.getLocation(), to)).getTo(), "the caster still moves");

        // After the freeze every guard lifts: right-click and block breaking are no longer
        // cancelled, and the cow drops from 10 to 6.
        server.tick(120);
        assertFalse(rightClick(player).isCancelled());
        assertFalse(server.call(new BlockBreakEvent(world.getBlockAt(3, 64, 3), player)).isCancelled());
        cow.damage(4, player);
        assertEquals(6.0, cow.getHealth());
    }

    @Test
    void timeFreezeRestoresAPlayerWhoLeavesOrAMobThatUnloadsAndLeavesAMobPlacedWithoutAIStill() {
        StandinPlayer alex = server.join("Alex", false);
        // This zombie has its AI switched off before the cast, so restoring must leave it as it
        // was rather than turn AI on.
        Zombie dummy = spawn(5.5, 5.5, Zombie.class);
        dummy.setAI(false);
        Zombie walker = spawn(4.5, 5.5, Zombie.class);
        player.getInventory().setItemInMainHand(enchanted(Material.CLOCK, "time_freeze", 1));
        rightClick(player);

        // Quitting restores the frozen player at once, which is checked through both walk speed
        // and the freeze registry.
        server.quit(alex);
        assertEquals(0.2f, alex.getWalkSpeed(), "restored before the server saves the player");
        assertFalse(TimeFreezeEnchant.getInstance().isPlayerFrozen(alex));
        // The unload event fires before the entity is removed, so the mob's AI must already be
        // back by the time it leaves the world.
        server.call(new EntitiesUnloadEvent(List.of(walker)));
        world.removeEntity(walker);
        assertTrue(walker.hasAI(), "restored before its chunk is saved");
        assertFalse(TimeFreezeEnchant.getInstance().isMobFrozen(walker.getUniqueId()));
        server.tick(120);
        // Even after the full 120 ticks, the zombie that had no AI before the cast still has none.
        assertFalse(dummy.hasAI());
    }

    // ---- Soul Extraction ----

    @Test
    void soulExtractionHoldsTheTargetWhileClickingThenKillsItWearsTheSwordAndCoolsDown() {
        // Op is taken away so the 45-second cooldown really applies at the end.
        player.setOp(false);
        ItemStack sword = enchanted(Material.DIAMOND_SWORD, "soul_extraction", 1);
        player.getInventory().setItemInMainHand(sword);
        // The zombie is placed on +Z, where the crosshair rests; the no-target test puts one on
        // -Z, out of sight.
        Zombie zombie = spawn(0.5, 5.5, Zombie.class);

        // Starting the extraction cancels the click, stops the target's AI, slows it and shows 0%
        // progress.
        assertTrue(rightClick(player).isCancelled());
        assertFalse(zombie.hasAI(), "held still");
        assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals("0%", lastBar(player));

        // Level I on 20 health takes 80 ticks; a click every 4 ticks keeps it going.
        for (int t = 1; t < 80; t++) {
            // Ticks advance one at a time and a click lands on ticks 4, 8 and so on up to 76, so
            // no gap between clicks exceeds 4 ticks; the next test shows that a nine-tick gap
            // breaks the hold.
            server.tick(1);
            if (t % 4 == 0) assertTrue(rightClick(player).isCancelled());
        }
        // After 79 ticks the zombie lives; the 80th tick finishes it and the bar reaches 100%.
        assertFalse(zombie.isDead());
        server.tick(1);
        assertTrue(zombie.isDead());
        assertEquals("100%", lastBar(player));
        // 20 health and 2 armour at level I: (15 + 2.4) x 1.1 = 19 wear.
        assertEquals(19, wear(player.getInventory().getItemInMainHand()));
        // The player carries no slowness after the kill.
        assertFalse(player.hasPotionEffect(PotionEffectType.SLOWNESS));

        // A fresh zombie in the same spot is not held, because the non-op player is now on a
        // 45-second cooldown.
        Zombie next = spawn(0.5, 5.5, Zombie.class);
        rightClick(player);
        assertTrue(lastBar(player).contains(sc("Soul Extraction Cooldown: 45s left")), lastBar(player));
        assertTrue(next.hasAI());
    }

    @Test
    void soulExtractionBreaksWithTheReasonWhenTheCasterLetsGo() {
        ItemStack sword = enchanted(Material.DIAMOND_SWORD, "soul_extraction", 1);
        // A clone goes into the hand so the original stays untouched and can be cloned again after
        // respawn.
        player.getInventory().setItemInMainHand(sword.clone());
        Location home = player.getLocation();

        Zombie zombie = startExtraction();
        // Nine ticks without a click count as letting go.
        server.tick(9);
        assertBroken(zombie, "Right-click released");

        zombie = startExtraction();
        // Turning to yaw 180 faces away from the +Z target.
        player.teleport(new Location(world, 0.5, 65, 0.5, 180, 0));
        server.tick(1);
        assertBroken(zombie, "Lost aim on target");
        player.teleport(home);

        zombie = startExtraction();
        // At z -15 the player is 20.5 blocks from the zombie at z 5.5, beyond the 15 m limit that
        // the no-target message names.
        player.teleport(new Location(world, 0.5, 65, -15));
        server.tick(1);
        assertBroken(zombie, "Target moved out of range");
        player.teleport(home);

        zombie = startExtraction();
        // Damage breaks the hold at once, with no tick needed.
        player.damage(1);
        assertBroken(zombie, "You took damage!");

        zombie = startExtraction();
        // Changing the held slot from 0 to 1 breaks it immediately.
        server.call(new PlayerItemHeldEvent(player, 0, 1));
        assertBroken(zombie, "Switched item");

        zombie = startExtraction();
        player.setHealth(0);
        assertBroken(zombie, "Died");
        // After respawn the player is moved back and given a fresh sword, so the last case starts
        // like the others.
        player.respawn();
        player.teleport(home);
        player.getInventory().setItemInMainHand(sword.clone());

        zombie = startExtraction();
        server.quit(player);
        assertBroken(zombie, "Disconnected");
    }

    @Test
    void soulExtractionBreaksWhenTheTargetChangesWorldOrUnloadsAndCanHoldItAgainOnceBack() {
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "soul_extraction", 1));
        Zombie zombie = startExtraction();
        // Moving the target into another world is reported the same way as leaving range.
        zombie.teleport(new Location(server.addWorld("world_nether"), 0.5, 65, 5.5));
        server.tick(1);
        assertBroken(zombie, "Target moved out of range");

        zombie = startExtraction();
        // An entity removed from the world is reported as died on the next tick.
        world.removeEntity(zombie);
        server.tick(1);
        assertTrue(lastBar(player).contains(sc("Soul Extraction Broken: Target died")), lastBar(player));
        // Back in the world, the same zombie can be held again with one click.
        world.addEntity(zombie);
        rightClick(player);
        assertEquals("0%", lastBar(player), "held again once loaded again");
        // Unloading while held gives the zombie its AI back.
        server.call(new EntitiesUnloadEvent(List.of(zombie)));
        assertTrue(zombie.hasAI(), "restored before its chunk is saved");
    }

    /**
     * Needs the sword in hand and the player facing +Z; it checks that the click froze the new
     * zombie before returning it.
     */
    private Zombie startExtraction() {
        Zombie zombie = spawn(0.5, 5.5, Zombie.class);
        rightClick(player);
        assertFalse(zombie.hasAI(), "extraction started");
        return zombie;
    }

    /**
     * Besides the reason in the bar, a break must leave the target alive with its AI and neither
     * side slowed. The zombie is then removed so the next one spawned is the only target.
     */
    private void assertBroken(Zombie zombie, String reason) {
        assertTrue(lastBar(player).contains(sc("Soul Extraction Broken: " + reason)), lastBar(player));
        assertTrue(zombie.hasAI() && !zombie.isDead());
        assertFalse(zombie.hasPotionEffect(PotionEffectType.SLOWNESS) || player.hasPotionEffect(PotionEffectType.SLOWNESS));
        zombie.remove();
    }

    @Test
    void soulExtractionWithNoTargetInSightSaysSoAndUsesNoCooldown() {
        player.setOp(false);
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "soul_extraction", 1));
        // This zombie is behind the player on -Z, out of the crosshair.
        spawn(0.5, -5.5, Zombie.class);

        rightClick(player);
        assertTrue(lastBar(player).contains(sc("No target in crosshair (Max 15m)!")), lastBar(player));

        // An immediate second click on a zombie ahead starts at 0%, which shows the miss started
        // no cooldown for this non-op player.
        Zombie ahead = spawn(0.5, 5.5, Zombie.class);
        rightClick(player);
        assertFalse(ahead.hasAI());
        assertEquals("0%", lastBar(player));
    }

    // ---- Blade Storm ----

    @Test
    void bladeStormOrbitsSwordsThatHitWhatTouchesTheRingThenVanishes() {
        // onRing is 2.3 blocks from the player's column at (0.5, 0.5), exactly the orbit radius
        // checked below; far is 8 blocks out, and the armour stand sits on the ring at the same
        // distance along X.
        Zombie onRing = spawn(0.5, 2.8, Zombie.class);
        Zombie far = spawn(0.5, 8.5, Zombie.class);
        ArmorStand stand = spawn(2.8, 0.5, ArmorStand.class);
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "blade_storm", 1));

        assertTrue(rightClick(player).isCancelled());
        List<ItemDisplay> swords = world.getEntities().stream()
                .filter(ItemDisplay.class::isInstance).map(ItemDisplay.class::cast).toList();
        assertEquals(4, swords.size(), "level I: 4 swords");
        // Casting costs 2 durability and puts a 35-second cooldown, 700 ticks, on the diamond
        // sword material.
        assertEquals(2, wear(player.getInventory().getItemInMainHand()));
        assertEquals(35 * 20, player.getCooldown(Material.DIAMOND_SWORD));
        Location before = swords.get(0).getLocation();

        server.tick(1);
        // Level I: 6 damage and a push away from the player. The hit cooldown runs on the wall clock,
        // so only the first hit is certain.
        assertEquals(14.0, onRing.getHealth());
        // The push is along +Z, away from the player, because onRing lies on the +Z side.
        assertEquals(0.32, onRing.getVelocity().getZ(), 1e-9);
        assertEquals(20.0, far.getHealth());
        // The armour stand on the ring is left untouched.
        assertEquals(20.0, stand.getHealth());
        Location after = swords.get(0).getLocation();
        assertFalse(before.equals(after), "the swords orbit");
        // After a tick the first sword is still 2.3 blocks from the centre column; only its angle
        // has changed.
        assertEquals(2.3, Math.hypot(after.getX() - 0.5, after.getZ() - 0.5), 1e-9);
        onRing.remove();

        // Level I lasts 8 seconds, 160 ticks.
        server.tick(159);
        // 1 + 159 = 160 ticks have passed and the swords still stand; the next tick removes them
        // all.
        assertTrue(swords.stream().allMatch(Entity::isValid));
        server.tick(1);
        assertTrue(swords.stream().noneMatch(Entity::isValid));
        assertTrue(world.getEntities().stream().noneMatch(ItemDisplay.class::isInstance));
        assertTrue(lastBar(player).contains(sc("Blade Storm Expired")), lastBar(player));
    }

    @Test
    void bladeStormRefusesASecondStormAndUseOnCooldown() {
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "blade_storm", 1));
        rightClick(player);

        // A second cast while the storm runs is refused without further wear, which stays at 2.
        rightClick(player);
        assertTrue(lastBar(player).contains(sc("Blade Storm is already swirling!")), lastBar(player));
        assertEquals(2, wear(player.getInventory().getItemInMainHand()));

        // 161 ticks take the storm past its end.
        server.tick(161);
        rightClick(player);
        String bar = lastBar(player);
        assertTrue(bar.startsWith(sc("Blade Storm on cooldown: ")), bar);
        // The seconds left are the text between the prefix and the final character, parsed as a
        // decimal; the value must lie above 30 and at most 35.
        double left = Double.parseDouble(bar.substring(sc("Blade Storm on cooldown: ").length(), bar.length() - 1));
        assertTrue(left > 30 && left <= 35, bar);
        // The refused cast spawns no swords.
        assertTrue(world.getEntities().stream().noneMatch(ItemDisplay.class::isInstance));
    }

    @Test
    void aSwordCannotCarryBothBladeStormAndSoulExtraction() {
        // An anvil inventory is opened so the event's view has the item in slot 0 and the book in
        // slot 1.
        StandinAnvilInventory anvil = new StandinAnvilInventory(null);
        player.openInventory(anvil);
        ItemStack vanilla = new ItemStack(Material.DIAMOND_SWORD);

        anvil.setItem(0, enchanted(Material.DIAMOND_SWORD, "soul_extraction", 1));
        anvil.setItem(1, plugin.getEnchantById("blade_storm").createBook(1));
        // A Blade Storm book on a Soul Extraction sword leaves no result, even though the event
        // starts with a plain sword as its result.
        assertNull(server.call(new PrepareAnvilEvent(player.getOpenView(), vanilla)).getResult());

        anvil.setItem(0, enchanted(Material.DIAMOND_SWORD, "blade_storm", 1));
        anvil.setItem(1, plugin.getEnchantById("soul_extraction").createBook(1));
        // The reverse pairing is refused the same way.
        assertNull(server.call(new PrepareAnvilEvent(player.getOpenView(), vanilla)).getResult());

        // Slot 1 still holds the Soul Extraction book, so a plain sword takes it and the result
        // carries level 1.
        anvil.setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        ItemStack result = server.call(new PrepareAnvilEvent(player.getOpenView(), vanilla)).getResult();
        assertNotNull(result);
        assertEquals(1, plugin.getEnchantById("soul_extraction").getLevel(result));
    }
}
