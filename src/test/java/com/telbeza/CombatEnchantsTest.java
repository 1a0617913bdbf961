/*
 * Checks the combat enchants by equipping enchanted items on the inherited player, firing damage,
 * death, interact, bow, projectile and block-change events through the server, and advancing
 * ticks. It then checks health, velocity, potion effects, max health, experience, dropped items,
 * messages and action bars. Helpers spawn zombies at height 65, list world entities by type, sum
 * dropped item amounts, count echo shards in the player's inventory and turn a player to a yaw
 * with level pitch. Several tests use the same ability twice to prove a cooldown, so the order of
 * steps inside a test matters.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeza.enchant.LifestealEnchant;
import com.telbeza.util.SmallFont;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandinLivingEntity;
import standin.StandinPlayer;
import standin.StandinTameable;

/**
 * Issue 8: the combat enchants (Berserk, Gravity Crush, Life Steal, Knowledge of Earth, Sonic Blast,
 * Abyssal Slam, Sonic Beam, Meteorite), driven through EnchantmentListener by the events the server fires.
 */
class CombatEnchantsTest extends PluginTestBase {

    /**
     * Zombies stand at y 65, so only x and z set their distance from the player.
     */
    private Zombie zombie(double x, double z) {
        return world.spawn(new Location(world, x, 65, z), Zombie.class);
    }

    /**
     * Lists entities of one type currently in the world, such as item drops or display entities.
     */
    private <T extends Entity> List<T> all(Class<T> type) {
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Totals the amounts over every dropped item entity of the given material, rather than
     * counting the entities.
     */
    private int dropped(Material type) {
        return all(Item.class).stream().filter(i -> i.getItemStack().getType() == type)
                .mapToInt(i -> i.getItemStack().getAmount()).sum();
    }

    /**
     * Sums echo shards across every inventory slot; empty slots come back null and are skipped.
     */
    private int shards() {
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == Material.ECHO_SHARD) count += stack.getAmount();
        }
        return count;
    }

    /**
     * Sets the yaw, levels the pitch and teleports, so the player looks horizontally; -90 faces
     * +X.
     */
    private void face(StandinPlayer who, float yaw) {
        Location at = who.getLocation();
        at.setYaw(yaw);
        at.setPitch(0);
        who.teleport(at);
    }

    // ---- Berserk ----

    @Test
    void berserkHitGrowsWithMissingHealth() {
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "berserk", 3));
        player.setHealth(5); // three quarters lost: +130% * 0.75 = +97.5%
        Zombie target = zombie(2.5, 0.5);

        target.damage(8, player);

        // 8 x 1.975 = 15.8 damage, leaving 4.2 of 20.
        assertEquals(20 - 8 * 1.975, target.getHealth(), 1e-9);
        // The bar shows the 97.5% bonus rounded to 98%.
        assertTrue(player.getActionBars().get(0).contains("98%"), player.getActionBars().toString());
    }

    @Test
    void berserkLeavesHitsAtNearFullHealthAsTheyAre() {
        player.getInventory().setItemInMainHand(enchanted(Material.IRON_AXE, "berserk", 3));
        player.setHealth(19.5); // 2.5% lost, under the 5% threshold
        Zombie target = zombie(2.5, 0.5);

        target.damage(8, player);

        // The 8 damage lands plain, 20 to 12, and no bar is sent.
        assertEquals(12, target.getHealth(), 1e-9);
        assertTrue(player.getActionBars().isEmpty());
    }

    // ---- Gravity Crush ----

    @Test
    void gravityCrushAddsDamagePullsAndSlowsAroundTheVictim() {
        player.getInventory().setItemInMainHand(enchanted(Material.MACE, "gravity_crush", 3));
        // The victim stands at x 3.5; nearby is 5 blocks beyond it, the armour stand 3 blocks
        // beyond, and the two pets 4 blocks off to either side.
        Zombie victim = zombie(3.5, 0.5);
        Zombie nearby = zombie(8.5, 0.5);
        ArmorStand stand = world.spawn(new Location(world, 6.5, 65, 0.5), ArmorStand.class);
        // One pet belongs to the player and one to a random owner, so only the caster's own pet
        // should be spared.
        StandinTameable pet = (StandinTameable) world.spawn(new Location(world, 3.5, 65, 4.5), Tameable.class);
        pet.setOwnerUniqueId(player.getUniqueId());
        StandinTameable stray = (StandinTameable) world.spawn(new Location(world, 3.5, 65, -4.5), Tameable.class);
        stray.setOwnerUniqueId(UUID.randomUUID());

        victim.damage(5, player);

        // At level III the victim takes its 5 plus 11 extra, leaving 4, and is not slowed itself.
        assertEquals(20 - 5 - 11, victim.getHealth(), 1e-9);
        assertNull(victim.getPotionEffect(PotionEffectType.SLOWNESS));
        // nearby takes 9, is pulled toward lower X where the victim is, and gets slowness
        // amplifier 1.
        assertEquals(20 - 9, nearby.getHealth(), 1e-9);
        assertTrue(nearby.getVelocity().getX() < 0, "pulled toward the victim: " + nearby.getVelocity());
        assertEquals(1, nearby.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(20, stand.getHealth(), 1e-9);
        // The caster's pet keeps its starting 8 health and is not moved.
        assertEquals(8, pet.getHealth(), 1e-9);
        assertEquals(0, pet.getVelocity().lengthSquared(), 1e-9);
        assertTrue(stray.isDead()); // another player's pet is not spared (9 damage, 8 health)
        // The caster is not hurt by its own crush.
        assertEquals(20, player.getHealth(), 1e-9);
        // nearby and the stray pet are the two entities hit around the victim; the bar is only
        // checked for a 2.
        assertTrue(player.getActionBars().get(0).contains("2"), player.getActionBars().toString());
    }

    @Test
    void gravityCrushHitsDuringTheCooldownArePlain() {
        // Level I: 4 extra on the victim, and 3 to nearby, which is 3 blocks away.
        player.getInventory().setItemInMainHand(enchanted(Material.MACE, "gravity_crush", 1));
        Zombie victim = zombie(3.5, 0.5);
        Zombie nearby = zombie(6.5, 0.5);
        victim.damage(2, player);
        assertEquals(20 - 2 - 4, victim.getHealth(), 1e-9);
        assertEquals(20 - 3, nearby.getHealth(), 1e-9);

        // The second hit inside the cooldown deals only its own 2, leaves nearby alone and sends
        // no second bar.
        victim.damage(2, player);

        assertEquals(20 - 2 - 4 - 2, victim.getHealth(), 1e-9);
        assertEquals(20 - 3, nearby.getHealth(), 1e-9);
        assertEquals(1, player.getActionBars().size());
    }

    // ---- Life Steal ----

    @Test
    void lifeStealKillOfAPlayerTakesMaxHealthAndDropsHearts() {
        StandinPlayer alex = server.join("Alex", false);
        alex.teleport(new Location(world, 2.5, 65, 0.5));
        // Level II takes 4 max health, which is two hearts.
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "lifesteal", 2));

        // 40 damage is lethal from 20 health.
        alex.damage(40, player);

        assertTrue(alex.isDead());
        // Alex's max health falls from 20 to 16.
        assertEquals(16, alex.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue(), 1e-9);
        Item hearts = all(Item.class).stream().filter(i -> LifestealEnchant.getInstance().isHeartItem(i.getItemStack()))
                .findFirst().orElseThrow();
        // The dropped heart stack holds 2, one per heart taken.
        assertEquals(2, hearts.getItemStack().getAmount());
        // 16 max health is 8 hearts, the number Alex's message is checked for.
        assertTrue(lastMessage(alex).contains("8"), alex.getMessages().toString());
        assertTrue(lastMessage(player).contains("Alex"), player.getMessages().toString());
    }

    @Test
    void lifeStealKillOfTheDummyDropsHearts() {
        player.getInventory().setItemInMainHand(enchanted(Material.NETHERITE_SWORD, "lifesteal", 1));
        server.dispatch(player, "/telbeza dummy");
        Zombie dummy = all(Zombie.class).get(0);

        dummy.damage(100, player);

        assertTrue(dummy.isDead());
        assertEquals(1, all(Item.class).stream().filter(i -> LifestealEnchant.getInstance().isHeartItem(i.getItemStack()))
                .mapToInt(i -> i.getItemStack().getAmount()).sum());
    }

    @Test
    void lifeStealHeartRightClickRaisesMaxHealthHealsAndIsUsed() {
        // A stack of two hearts; health is set to 10 so the heal can be seen.
        player.getInventory().setItemInMainHand(LifestealEnchant.getInstance().createHeartItem(2));
        player.setHealth(10);

        PlayerInteractEvent click = server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));

        // Using one heart cancels the click, raises max health by 2 to 22, heals 2 (10 to 12) and
        // takes one from the stack.
        assertTrue(click.isCancelled());
        assertEquals(22, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue(), 1e-9);
        assertEquals(12, player.getHealth(), 1e-9);
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void lifeStealRefusals() {
        // The victim's max health never goes under one heart.
        StandinPlayer alex = server.join("Alex", false);
        // Alex starts at 4 max health, two hearts, so level II's four points would go below the
        // floor.
        alex.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(4);
        alex.setHealth(4);
        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_SWORD, "lifesteal", 2));
        alex.damage(40, player);
        // Only 2 is taken, leaving the one-heart floor.
        assertEquals(2, alex.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue(), 1e-9);
        // Only the one heart lost drops, and both players are told so.
        assertEquals(1, dropped(Material.NETHER_STAR));
        assertTrue(lastMessage(alex).contains(SmallFont.toSmallCaps("lost") + " 1 "), alex.getMessages().toString());
        assertTrue(lastMessage(player).contains(SmallFont.toSmallCaps("Stole") + " 1 "), player.getMessages().toString());

        // A player dying without a killer gives nothing; nor does a kill with a plain sword.
        StandinPlayer bob = server.join("Bob", false);
        // Bob dies with no killer.
        bob.damage(40);
        StandinPlayer carl = server.join("Carl", false);
        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        // Carl is killed with a plain sword.
        carl.damage(40, player);
        assertEquals(20, bob.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue(), 1e-9);
        assertEquals(20, carl.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue(), 1e-9);
        // Both deaths leave max health at 20 and add no nether star to the one already dropped.
        assertEquals(1, dropped(Material.NETHER_STAR));

        // A heart used from the off hand, a left click, or a plain nether star is not consumed.
        player.getInventory().setItemInMainHand(LifestealEnchant.getInstance().createHeartItem(1));
        ItemStack heart = player.getInventory().getItemInMainHand();
        // Using the heart from the off hand is not cancelled.
        assertFalse(server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, heart, null, null,
                EquipmentSlot.OFF_HAND)).isCancelled());
        assertFalse(server.call(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, heart, null, null,
                EquipmentSlot.HAND)).isCancelled());
        // A plain nether star, unlike the heart item, does nothing.
        player.getInventory().setItemInMainHand(new ItemStack(Material.NETHER_STAR));
        assertFalse(server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND)).isCancelled());
        // None of the three uses changed the player's 20 max health.
        assertEquals(20, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue(), 1e-9);
    }

    // ---- Knowledge of Earth ----

    @Test
    void knowledgeOfEarthTurnsAMobsDropsIntoExperience() {
        player.getInventory().setItemInMainHand(enchanted(Material.IRON_SWORD, "knowledge_of_earth", 2));
        Zombie target = zombie(2.5, 0.5);

        // 100 damage kills the zombie, with the player as its killer.
        target.damage(100, player);

        // 5 vanilla + 2 * 50 + one rotten flesh * (20 + 2 * 16)
        assertEquals(157, player.getTotalExperience());
        // The rotten flesh it would have dropped is absorbed instead of dropped.
        assertEquals(0, dropped(Material.ROTTEN_FLESH));
    }

    @Test
    void knowledgeOfEarthGivesTheExperienceOnceAndDropsNoOrbs() {
        player.getInventory().setItemInMainHand(enchanted(Material.IRON_SWORD, "knowledge_of_earth", 1));

        zombie(2.5, 0.5).damage(100, player);

        // Level I: 5 vanilla + 50 + one rotten flesh at 20 + 16, which is 91, given exactly once.
        assertEquals(5 + 50 + 36, player.getTotalExperience());
        // No experience orbs remain in the world; the experience went straight to the player.
        assertTrue(all(ExperienceOrb.class).isEmpty());
    }

    @Test
    void knowledgeOfEarthLeavesOtherDeathsAlone() {
        player.getInventory().setItemInMainHand(enchanted(Material.IRON_SWORD, "knowledge_of_earth", 2));
        // This death has no killer.
        zombie(2.5, 0.5).damage(100); // no killer
        StandinPlayer alex = server.join("Alex", false);
        alex.getInventory().addItem(new ItemStack(Material.ROTTEN_FLESH, 3));
        // Alex is a player, so even with the enchanted sword as the killer his drops stay.
        alex.damage(40, player); // a player, not a mob

        assertEquals(0, player.getTotalExperience());
        // 1 rotten flesh from the zombie plus Alex's 3 lie dropped, and no experience was given.
        assertEquals(4, dropped(Material.ROTTEN_FLESH));
    }

    // ---- Sonic Blast ----

    @Test
    void sonicBlastAtTwoHeartsPushesAndDamagesMonstersAndPlayersThenCoolsDown() {
        // Level II chestplate; health is set to 10 so that 7 damage leaves 3.
        player.getInventory().setChestplate(enchanted(Material.IRON_CHESTPLATE, "sonic_blast", 2));
        player.setHealth(10);
        Zombie monster = zombie(5.5, 0.5);
        StandinPlayer alex = server.join("Alex", false);
        alex.teleport(new Location(world, 0.5, 65, -4.5));
        // A plain living entity 5 blocks off on -X, neither a monster nor a player.
        LivingEntity cow = world.spawn(new Location(world, -4.5, 65, 0.5), LivingEntity.class);

        player.damage(7, monster); // leaves 3 health

        assertEquals(3, player.getHealth(), 1e-9);
        // The zombie on +X is pushed outward at 2.8 with 0.75 upward and takes 6.
        assertEquals(2.8, monster.getVelocity().getX(), 1e-9);
        assertEquals(0.75, monster.getVelocity().getY(), 1e-9);
        assertEquals(14, monster.getHealth(), 1e-9);
        // Alex on -Z is pushed along -Z at the same 2.8 and also takes 6.
        assertEquals(-2.8, alex.getVelocity().getZ(), 1e-9);
        assertEquals(14, alex.getHealth(), 1e-9);
        // The plain living entity is neither pushed nor hurt.
        assertEquals(0, cow.getVelocity().lengthSquared(), 1e-9);
        assertEquals(10, cow.getHealth(), 1e-9);
        assertTrue(lastMessage(player).contains("2"), player.getMessages().toString());

        // Velocity is cleared and health set to 5, so dropping to 3 would trigger again; nothing
        // happens, because the chestplate is on cooldown.
        monster.setVelocity(new org.bukkit.util.Vector());
        player.setHealth(5);
        player.damage(2, monster);
        assertEquals(0, monster.getVelocity().lengthSquared(), 1e-9);
        assertEquals(14, monster.getHealth(), 1e-9);
    }

    @Test
    void sonicBlastNeedsALowButLivingWearerAndDamagesOnlyFromLevelTwo() {
        player.getInventory().setChestplate(enchanted(Material.DIAMOND_CHESTPLATE, "sonic_blast", 1));
        Zombie monster = zombie(5.5, 0.5);

        // 4 damage leaves 16, which is too high to trigger.
        player.damage(4, monster); // 16 left: no blast
        assertEquals(0, monster.getVelocity().lengthSquared(), 1e-9);
        StandinPlayer alex = server.join("Alex", false);
        alex.getInventory().setChestplate(enchanted(Material.DIAMOND_CHESTPLATE, "sonic_blast", 1));
        // Alex would die from 25, so his blast does not fire and he gets no message.
        alex.damage(25, monster); // lethal: no blast
        assertEquals(0, monster.getVelocity().lengthSquared(), 1e-9);
        assertTrue(alex.getMessages().isEmpty());

        player.damage(13, monster); // 3 left: level I pushes without damage
        assertEquals(2.8, monster.getVelocity().getX(), 1e-9);
        assertEquals(20, monster.getHealth(), 1e-9);
    }

    // ---- Abyssal Slam ----

    @Test
    void abyssalSlamGrabsLiftsAndSlamsTheNearestTarget() {
        // Health 10 means the 7 damage leaves 3 and triggers the slam.
        player.getInventory().setChestplate(enchanted(Material.NETHERITE_CHESTPLATE, "abyssal_slam", 1));
        player.setHealth(10);
        Zombie target = zombie(5.5, 0.5);
        // farther is 4 blocks behind the target and must be ignored as not the nearest.
        Zombie farther = zombie(9.5, 0.5);

        player.damage(7, target);

        assertEquals(13, all(BlockDisplay.class).size());
        server.tick(40); // reached, clamped, lifting
        assertTrue(target.getLocation().getY() > 67, "lifted: " + target.getLocation());
        server.tick(13); // slammed
        assertTrue(all(BlockDisplay.class).isEmpty());
        // The crater clears surface blocks at x 5 and x 8 but stops before x 9, and the loose
        // blocks fly off as falling blocks.
        assertEquals(Material.AIR, world.getBlockAt(5, 64, 0).getType());
        assertEquals(Material.AIR, world.getBlockAt(8, 64, 0).getType());
        assertEquals(Material.STONE, world.getBlockAt(9, 64, 0).getType());
        assertFalse(all(FallingBlock.class).isEmpty());
        // 8.01 damage in total, with the player credited as the killer.
        assertEquals(20 - 8 - 0.01, target.getHealth(), 1e-9);
        assertNotNull(target.getPotionEffect(PotionEffectType.SLOWNESS)); // the clamp's stronger one still runs
        // Weakness is applied at amplifier 2.
        assertEquals(2, target.getPotionEffect(PotionEffectType.WEAKNESS).getAmplifier());
        assertEquals(20, farther.getHealth(), 1e-9);
        assertEquals(player, target.getKiller());
    }

    @Test
    void abyssalSlamWithoutATargetUsesNoCooldownButATriggeredSlamDoes() {
        player.getInventory().setChestplate(enchanted(Material.IRON_CHESTPLATE, "abyssal_slam", 1));
        player.setHealth(10);
        // Damage with no entity near: nothing spawns and no cooldown starts.
        player.damage(7); // nobody in range
        assertTrue(all(BlockDisplay.class).isEmpty());

        Zombie target = zombie(5.5, 0.5);
        player.setHealth(10);
        player.damage(7, target);
        // The next drop with a target in range starts the slam.
        assertEquals(13, all(BlockDisplay.class).size());

        // 60 ticks, 3 seconds, is well inside the 20-second cooldown, so the next trigger builds
        // nothing.
        server.tick(60);
        player.setHealth(10);
        player.damage(7, target); // within the 20 s cooldown
        assertTrue(all(BlockDisplay.class).isEmpty());
    }

    @Test
    void abyssalSlamCraterSparesProtectedBlocksAndItsDebrisPlacesNoCopies() {
        player.getInventory().setChestplate(enchanted(Material.NETHERITE_CHESTPLATE, "abyssal_slam", 1));
        player.setHealth(10);
        Zombie target = zombie(5.5, 0.5);
        world.getBlockAt(5, 63, 0).setType(Material.SPAWNER); // under the centre's surface block

        player.damage(7, target);
        // 53 ticks run the slam to completion, as in the first slam test.
        server.tick(53);

        // The spawner below the centre survives the crater.
        assertEquals(Material.SPAWNER, world.getBlockAt(5, 63, 0).getType());
        // Where debris lands the server places its block, unless its drop is cancelled.
        for (FallingBlock debris : all(FallingBlock.class)) {
            var at = world.getBlockAt(debris.getLocation());
            // Debris landing is played out here: a block is placed only when the debris does not
            // cancel its drop and no listener cancels the block change.
            if (!debris.getCancelDrop() && !server.call(new EntityChangeBlockEvent(debris, at, debris.getBlockData())).isCancelled()) {
                at.setBlockData(debris.getBlockData());
            }
        }
        // No debris refills the centre.
        assertEquals(Material.AIR, world.getBlockAt(5, 64, 0).getType());
        assertEquals(29, dropped(Material.COBBLESTONE));
    }

    // ---- Sonic Beam ----

    @Test
    void sonicBeamFullDrawFiresABeamUpToTheFirstSolidBlock() {
        player.getInventory().setItemInMainHand(enchanted(Material.BOW, "sonic_beam", 1));
        ItemStack bow = player.getInventory().getItemInMainHand(); // the server's event carries the held stack
        player.getInventory().addItem(new ItemStack(Material.ECHO_SHARD, 2));
        face(player, -90); // looking +X
        Zombie hit = zombie(5.5, 0.5);
        // A stone wall at x 10, spanning z -2 to 2 and y 65 to 68, stands between the zombie at x
        // 5.5 and the one at x 14.5.
        world.fill(10, 65, -2, 10, 68, 2, Material.STONE);
        Zombie behindWall = zombie(14.5, 0.5);
        Entity arrow = world.spawn(player.getEyeLocation(), org.bukkit.entity.Arrow.class);

        // Drawing is allowed because the player holds shards.
        assertFalse(server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, bow, null, null,
                EquipmentSlot.HAND)).isCancelled());
        // Force 1.0 is a full draw.
        EntityShootBowEvent shot = server.call(new EntityShootBowEvent(player, bow, new ItemStack(Material.ARROW),
                arrow, EquipmentSlot.HAND, 1.0f, true));

        // The shot is cancelled and the arrow removed, since the beam takes its place.
        assertTrue(shot.isCancelled());
        assertFalse(arrow.isValid());
        // The first zombie takes 18, leaving 2, and is knocked 1.5 along +X and 0.4 upward.
        assertEquals(2, hit.getHealth(), 1e-9);
        assertEquals(1.5, hit.getVelocity().getX(), 1e-9);
        assertEquals(0.4, hit.getVelocity().getY(), 1e-9);
        // The wall stops the beam before it reaches the second zombie.
        assertEquals(20, behindWall.getHealth(), 1e-9);
        // One of the two shards is spent, and the bow takes 1 durability.
        assertEquals(1, shards());
        assertEquals(1, ((Damageable) player.getInventory().getItemInMainHand().getItemMeta()).getDamage());
    }

    @Test
    void sonicBeamRefusesWithoutEchoShardsAndFiresNothingOnAWeakDraw() {
        player.getInventory().setItemInMainHand(enchanted(Material.BOW, "sonic_beam", 2));
        ItemStack bow = player.getInventory().getItemInMainHand();
        face(player, -90);
        Zombie target = zombie(5.5, 0.5);

        PlayerInteractEvent draw = server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, bow, null, null,
                EquipmentSlot.HAND));
        // Without shards even the draw is cancelled, with a message.
        assertTrue(draw.isCancelled());
        assertTrue(lastMessage(player).contains(SmallFont.toSmallCaps("You need Echo Shards")), lastMessage(player));

        player.getInventory().addItem(new ItemStack(Material.ECHO_SHARD, 1));
        Entity arrow = world.spawn(player.getEyeLocation(), org.bukkit.entity.Arrow.class);
        // Force 0.5 is a weak draw: the shot is cancelled and nothing fires, no shard is used and
        // the bow takes no wear.
        EntityShootBowEvent weak = server.call(new EntityShootBowEvent(player, bow, new ItemStack(Material.ARROW),
                arrow, EquipmentSlot.HAND, 0.5f, true));
        assertTrue(weak.isCancelled());
        assertFalse(arrow.isValid());
        assertEquals(20, target.getHealth(), 1e-9);
        assertEquals(1, shards());
        assertEquals(0, ((Damageable) player.getInventory().getItemInMainHand().getItemMeta()).getDamage());

        // Echo shards fire only from a Sonic Beam bow.
        player.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
        // An arrow entity is spawned as the projectile for a shot whose consumable is an echo
        // shard.
        Entity shard = world.spawn(player.getEyeLocation(), org.bukkit.entity.Arrow.class);
        assertTrue(server.call(new EntityShootBowEvent(player, player.getInventory().getItemInMainHand(),
                new ItemStack(Material.ECHO_SHARD), shard, EquipmentSlot.HAND, 1.0f, true)).isCancelled());
        assertEquals(20, target.getHealth(), 1e-9);
    }

    // ---- Meteorite ----

    private Trident thrown(StandinPlayer by) {
        // Spawns the trident at the thrower's eye, sets its shooter and fires the launch event,
        // where a Meteorite trident gets its metadata tag; the tag decides whether a later hit
        // calls a meteor.
        Trident trident = world.spawn(by.getEyeLocation(), Trident.class);
        trident.setShooter(by);
        server.call(new ProjectileLaunchEvent(trident));
        return trident;
    }

    @Test
    void meteoriteHitBringsAMeteorDownThenCarvesBurnsAndDamages() {
        player.getInventory().setItemInMainHand(enchanted(Material.TRIDENT, "meteorite", 1));
        // A 40-health zombie 4.5 blocks past the impact point along X, so it survives and shows
        // the damage it takes.
        StandinLivingEntity near = (StandinLivingEntity) zombie(14.5, 0.5);
        near.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(40);
        near.setHealth(40);

        Trident trident = thrown(player);
        assertTrue(trident.hasMetadata("telbeza_meteorite"));
        // The hit lands on the block at (10, 64, 0) and calls the meteor as an item display
        // falling from above.
        server.call(new ProjectileHitEvent(trident, null, world.getBlockAt(10, 64, 0), BlockFace.UP));

        ItemDisplay meteor = all(ItemDisplay.class).get(0);
        double startY = meteor.getLocation().getY();
        // After 35 ticks the meteor is still falling and the ground is untouched.
        server.tick(35);
        assertTrue(meteor.isValid());
        assertTrue(meteor.getLocation().getY() < startY);
        assertEquals(Material.STONE, world.getBlockAt(10, 64, 0).getType());
        // The 36th tick lands it.
        server.tick(1);

        assertFalse(meteor.isValid());
        // The impact clears (10, 64, 0) but leaves (-5, 64, 0), 15 blocks off, as stone, and
        // throws 50 falling blocks.
        assertEquals(Material.AIR, world.getBlockAt(10, 64, 0).getType());
        assertEquals(Material.STONE, world.getBlockAt(-5, 64, 0).getType());
        assertEquals(50, all(FallingBlock.class).size());
        // near loses 20, going from 40 to 20, and is set burning; the player is neither hurt nor
        // burned.
        assertEquals(20, near.getHealth(), 1e-9);
        assertTrue(near.getFireTicks() > 0);
        assertEquals(20, player.getHealth(), 1e-9);
        assertEquals(0, player.getFireTicks());
        assertTrue(lastMessage(player).contains("10"), player.getMessages().toString());
    }

    @Test
    void meteoriteDebrisLandingMakesCoarseDirtNotAPlacedBlock() {
        player.getInventory().setItemInMainHand(enchanted(Material.TRIDENT, "meteorite", 2));
        server.call(new ProjectileHitEvent(thrown(player), null, world.getBlockAt(10, 64, 0), BlockFace.UP));
        // 36 ticks bring the level II meteor down, leaving debris.
        server.tick(36);
        FallingBlock debris = all(FallingBlock.class).get(0);

        // The debris landing on (-10, 65, -10) is cancelled and the debris removed; no block is
        // placed there, and the block below turns to coarse dirt.
        EntityChangeBlockEvent landing = server.call(new EntityChangeBlockEvent(debris, world.getBlockAt(-10, 65, -10),
                debris.getBlockData()));

        assertTrue(landing.isCancelled());
        assertFalse(debris.isValid());
        assertEquals(Material.AIR, world.getBlockAt(-10, 65, -10).getType());
        assertEquals(Material.COARSE_DIRT, world.getBlockAt(-10, 64, -10).getType());

        // Sand that is not meteor debris lands normally: its event is not cancelled and the stone
        // below is unchanged.
        FallingBlock sand = world.spawnFallingBlock(new Location(world, -12.5, 66, -12.5), Material.SAND.createBlockData());
        assertFalse(server.call(new EntityChangeBlockEvent(sand, world.getBlockAt(-12, 65, -12),
                sand.getBlockData())).isCancelled());
        assertEquals(Material.STONE, world.getBlockAt(-12, 64, -12).getType());
    }

    @Test
    void meteoriteSecondThrowWithinTheCooldownFliesPlainAndSaysTheTimeLeft() {
        player.getInventory().setItemInMainHand(enchanted(Material.TRIDENT, "meteorite", 3));
        // Both op throws are tagged, the second despite the cooldown.
        assertTrue(thrown(player).hasMetadata("telbeza_meteorite"));
        assertTrue(thrown(player).hasMetadata("telbeza_meteorite")); // ops skip the cooldown
        player.setOp(false);
        // The first throw after losing op is still tagged, so the op throws started no cooldown
        // that applies now.
        assertTrue(thrown(player).hasMetadata("telbeza_meteorite"));

        Trident second = thrown(player);

        // The next throw is not tagged and the message gives the time left; the pattern accepts 4m
        // 59s or 5m 0s, depending on whether a second has ticked over.
        assertFalse(second.hasMetadata("telbeza_meteorite"));
        assertTrue(lastMessage(player).matches(".*(4m 59s|5m 0s)"), lastMessage(player));
        // A hit from the untagged trident calls no meteor.
        server.call(new ProjectileHitEvent(second, null, world.getBlockAt(10, 64, 0), BlockFace.UP));
        assertTrue(all(ItemDisplay.class).isEmpty());
    }
}
