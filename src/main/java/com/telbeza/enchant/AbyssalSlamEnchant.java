/*
 * Implements a chestplate enchantment that grabs the nearest living entity with a hand built from
 * glowing block displays, lifts it, slams it down, then carves a crater and damages it.
 * checkAndTrigger is the entry point: it applies a per-player cooldown, chooses the target and
 * starts the sequence only when a target exists. executeGrabAndSlam spawns the hand parts and runs
 * a one-tick timer task that steps through four phases on a tick counter. The grab point captured
 * in phase two and the peak captured in phase three drive the slam, which ends in
 * triggerCraterSlamImpact. Every spawned part is also kept in a shared static set, so
 * cleanupAllDisplays can remove any parts still alive.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Abyssal Slam (Chestplate Armors)
 * A glowing anatomical hand built from block displays grabs the nearest living target,
 * lifts it into the air and slams it down, carving a crater into the ground.
 */
public class AbyssalSlamEnchant extends CustomEnchant {

    /**
     * Holds whichever instance was constructed last, because the constructor overwrites it.
     */
    private static AbyssalSlamEnchant instance;
    /**
     * Maps a player's UUID to the epoch millisecond of their last successful trigger. An entry is
     * written only when a target was actually found.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * A concurrent set shared by every activation. It holds each hand part until that activation's
     * cleanupHand removes it, or until cleanupAllDisplays clears the whole set.
     */
    private static final Set<Display> ACTIVE_DISPLAYS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public AbyssalSlamEnchant() {
        // The display name is converted with SmallFont.toSmallCaps and prefixed with the &d
        // formatting code.
        super("abyssal_slam", "&d" + SmallFont.toSmallCaps("Abyssal Slam"), "Chestplate Armors", 3, 20000.0);
        instance = this;
    }

    public static AbyssalSlamEnchant getInstance() {
        return instance;
    }

    /**
     * Removes every tracked display that is still valid. Each removal is wrapped on its own, so
     * one failing display does not stop the rest, and the set is emptied afterwards.
     */
    public static void cleanupAllDisplays() {
        for (Display display : ACTIVE_DISPLAYS) {
            try {
                if (display.isValid()) {
                    display.remove();
                }
            } catch (Exception ignored) {}
        }
        ACTIVE_DISPLAYS.clear();
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        // Matches by enum name suffix, so any material named like DIAMOND_CHESTPLATE qualifies. A
        // null material returns false.
        return material.name().endsWith("_CHESTPLATE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return 6 * level; // 6, 12, 18 levels
    }

    public long getCooldownSeconds(int level) {
        // The level is ignored, so every level waits the same 20 seconds.
        return 20; // 20 seconds cooldown
    }

    public double getSearchRadius(int level) {
        // Levels 1, 2 and 3 give radii of 12, 14 and 16 blocks.
        return 10.0 + (2.0 * level);
    }

    public boolean checkAndTrigger(Player player, int level) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // With 20000 ms, a retry 19999 ms after the last use is refused, while a retry at exactly
        // 20000 ms passes, because the check is strict less-than.
        long cooldownMs = getCooldownSeconds(level) * 1000L;
        if (cooldowns.containsKey(uuid)) {
            long lastUsed = cooldowns.get(uuid);
            if (now - lastUsed < cooldownMs) {
                return false; // On cooldown
            }
        }

        // Logic to choose the closest target within radius
        double radius = getSearchRadius(level);
        LivingEntity closestTarget = null;
        double closestDistanceSq = Double.MAX_VALUE;

        // The radius is used as a half-extent on each axis, so the search covers a cube. A target
        // near a corner can therefore be farther away than the radius.
        List<Entity> nearby = player.getNearbyEntities(radius, radius, radius);
        for (Entity entity : nearby) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (entity.equals(player)) continue;
            // Creative-mode players are never chosen. The caster is skipped by the equals check
            // above.
            if (entity instanceof Player p && p.getGameMode() == GameMode.CREATIVE) continue;

            // Squared distances are enough for finding the minimum. Because the comparison is
            // strict, the first entity found wins a tie.
            double distSq = player.getLocation().distanceSquared(entity.getLocation());
            if (distSq < closestDistanceSq) {
                closestDistanceSq = distSq;
                closestTarget = living;
            }
        }

        // With no target, false is returned before the cooldown is recorded, so a miss costs
        // nothing.
        if (closestTarget == null) return false;

        // Activate Cooldown
        cooldowns.put(uuid, now);

        // Execute the Grab & Slam
        executeGrabAndSlam(player, closestTarget, level);

        return true;
    }

    private void executeGrabAndSlam(Player player, LivingEntity target, int level) {
        World world = player.getWorld();
        // All parts spawn 1.2 blocks above the player's feet, and the reach phase starts from this
        // point.
        Location startHandLoc = player.getLocation().add(0, 1.2, 0);

        // Play warning menacing sounds
        world.playSound(startHandLoc, Sound.ENTITY_WARDEN_EMERGE, 1.5f, 0.7f);
        world.playSound(startHandLoc, Sound.ENTITY_WITHER_SPAWN, 0.8f, 0.6f);

        // List of Display pieces
        List<BlockDisplay> handParts = new ArrayList<>();
        // The glow colour shared by all thirteen parts: forearm, wrist, palm, five knuckles and
        // five claws.
        Color crimson = Color.fromRGB(220, 20, 20);

        // 1. Spawn Arm & Fist structure
        // Forearm (Crying Obsidian)
        BlockDisplay forearm = world.spawn(startHandLoc, BlockDisplay.class, display -> {
            display.setBlock(Material.CRYING_OBSIDIAN.createBlockData());
            display.setGlowing(true);
            display.setGlowColorOverride(crimson);
            // Rotations are identity, so the scaled block is only shifted. The forearm spans -0.35
            // to 0.35 on x and y, and -0.35 to 1.25 on z.
            display.setTransformation(new Transformation(
                    new Vector3f(-0.35f, -0.35f, -0.35f),
                    new Quaternionf(),
                    new Vector3f(0.7f, 0.7f, 1.6f),
                    new Quaternionf()
            ));
            // The task teleports every part once per tick, and a teleport duration of 2 lets
            // clients smooth each move over two ticks.
            display.setInterpolationDuration(2);
            display.setTeleportDuration(2);
        });
        // Each part goes into both handParts, for this activation's cleanup, and ACTIVE_DISPLAYS,
        // for the global cleanup.
        handParts.add(forearm);
        ACTIVE_DISPLAYS.add(forearm);

        // Wrist (Polished Blackstone)
        BlockDisplay wrist = world.spawn(startHandLoc, BlockDisplay.class, display -> {
            display.setBlock(Material.POLISHED_BLACKSTONE.createBlockData());
            display.setGlowing(true);
            display.setGlowColorOverride(crimson);
            display.setTransformation(new Transformation(
                    new Vector3f(-0.45f, -0.2f, -0.25f),
                    new Quaternionf(),
                    new Vector3f(0.9f, 0.45f, 0.5f),
                    new Quaternionf()
            ));
            display.setInterpolationDuration(2);
            display.setTeleportDuration(2);
        });
        handParts.add(wrist);
        ACTIVE_DISPLAYS.add(wrist);

        // Hand Palm
        BlockDisplay palm = world.spawn(startHandLoc, BlockDisplay.class, display -> {
            display.setBlock(Material.NETHERITE_BLOCK.createBlockData());
            display.setGlowing(true);
            display.setGlowColorOverride(crimson);
            display.setTransformation(new Transformation(
                    new Vector3f(-0.6f, -0.2f, -0.5f),
                    new Quaternionf(),
                    new Vector3f(1.2f, 0.4f, 1.0f),
                    new Quaternionf()
            ));
            display.setInterpolationDuration(2);
            display.setTeleportDuration(2);
        });
        handParts.add(palm);
        ACTIVE_DISPLAYS.add(palm);

        // 2. Anatomical Fingers (5 fingers: Thumb, Index, Middle, Ring, Pinky)
        // Finger Base Knuckle (Polished Blackstone)
        // Fingertip Claw (Crying Obsidian)

        // We create helper function to spawn fingers
        BlockDisplay thumbKnuckle = spawnDigitPart(world, startHandLoc, Material.POLISHED_BLACKSTONE, new Vector3f(0.3f, 0.25f, 0.45f), crimson);
        BlockDisplay thumbClaw = spawnDigitPart(world, startHandLoc, Material.CRYING_OBSIDIAN, new Vector3f(0.24f, 0.45f, 0.24f), crimson);
        handParts.add(thumbKnuckle);
        handParts.add(thumbClaw);
        ACTIVE_DISPLAYS.add(thumbKnuckle);
        ACTIVE_DISPLAYS.add(thumbClaw);

        BlockDisplay indexKnuckle = spawnDigitPart(world, startHandLoc, Material.POLISHED_BLACKSTONE, new Vector3f(0.24f, 0.24f, 0.6f), crimson);
        BlockDisplay indexClaw = spawnDigitPart(world, startHandLoc, Material.CRYING_OBSIDIAN, new Vector3f(0.2f, 0.5f, 0.2f), crimson);
        handParts.add(indexKnuckle);
        handParts.add(indexClaw);
        ACTIVE_DISPLAYS.add(indexKnuckle);
        ACTIVE_DISPLAYS.add(indexClaw);

        BlockDisplay middleKnuckle = spawnDigitPart(world, startHandLoc, Material.POLISHED_BLACKSTONE, new Vector3f(0.26f, 0.26f, 0.7f), crimson);
        BlockDisplay middleClaw = spawnDigitPart(world, startHandLoc, Material.CRYING_OBSIDIAN, new Vector3f(0.22f, 0.6f, 0.22f), crimson);
        handParts.add(middleKnuckle);
        handParts.add(middleClaw);
        ACTIVE_DISPLAYS.add(middleKnuckle);
        ACTIVE_DISPLAYS.add(middleClaw);

        BlockDisplay ringKnuckle = spawnDigitPart(world, startHandLoc, Material.POLISHED_BLACKSTONE, new Vector3f(0.24f, 0.24f, 0.6f), crimson);
        BlockDisplay ringClaw = spawnDigitPart(world, startHandLoc, Material.CRYING_OBSIDIAN, new Vector3f(0.2f, 0.5f, 0.2f), crimson);
        handParts.add(ringKnuckle);
        handParts.add(ringClaw);
        ACTIVE_DISPLAYS.add(ringKnuckle);
        ACTIVE_DISPLAYS.add(ringClaw);

        BlockDisplay pinkyKnuckle = spawnDigitPart(world, startHandLoc, Material.POLISHED_BLACKSTONE, new Vector3f(0.22f, 0.22f, 0.45f), crimson);
        BlockDisplay pinkyClaw = spawnDigitPart(world, startHandLoc, Material.CRYING_OBSIDIAN, new Vector3f(0.18f, 0.4f, 0.18f), crimson);
        handParts.add(pinkyKnuckle);
        handParts.add(pinkyClaw);
        ACTIVE_DISPLAYS.add(pinkyKnuckle);
        ACTIVE_DISPLAYS.add(pinkyClaw);

        // 3. Animation Task
        new BukkitRunnable() {
            // Counts from 1 on the first run. The phases cover ticks 1–18 (reach), 19–26 (clamp),
            // 27–46 (lift) and 47–53 (slam), so the task ends by tick 53 at the latest.
            int tick = 0;
            final int REACH_TICKS = 18;     // ~ 0.9 seconds to reaching target
            final int CLAMP_TICKS = 8;      // ~ 0.4 seconds clamping the target
            final int LIFT_TICKS = 20;      // ~ 1.0 seconds raising high into sky
            final int SLAM_TICKS = 7;       // ~ 0.35 seconds smashing down

            // A fixed copy of the spawn point, so the reach path always starts from where the hand
            // appeared.
            Location reachStartLoc = startHandLoc.clone();
            // Set on the first clamp tick and read by the lift and slam phases.
            Location grabStartLoc = null;
            // Set only on the last lift tick (liftTick 20). The slam phase then reads it, which is
            // why the phases must run in order.
            Location peakLoc = null;

            @Override
            public void run() {
                // If the caster logs off or the target dies or becomes invalid at any phase, this
                // activation's parts are removed and the task stops.
                if (!player.isOnline() || !target.isValid() || target.isDead()) {
                    cleanupHand();
                    cancel();
                    return;
                }

                tick++;

                // Recomputed every tick from the two current positions, so the hand keeps facing
                // the target as either one moves. Only the horizontal part is kept.
                Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector());
                toTarget.setY(0);
                // A near-zero vector, for example when both stand on the same block column, would
                // give NaN on normalize. In that case the direction falls back to +Z.
                if (toTarget.lengthSquared() < 0.001) toTarget = new Vector(0, 0, 1);
                toTarget.normalize();

                Vector dir = toTarget.clone();
                // The forward direction rotated a quarter turn in the horizontal plane. For dir
                // (0,0,1), side is (-1,0,0).
                Vector side = new Vector(-dir.getZ(), 0, dir.getX());
                Vector up = new Vector(0, 1, 0);

                if (tick <= REACH_TICKS) {
                    // Stage 1: Hand Extension (Reaching out toward target)
                    double progress = tick / (double) REACH_TICKS;
                    // Aims at one block above the target's feet. The target's position is read
                    // again each tick, so the path bends if the target moves.
                    Vector toTargetMiddle = target.getLocation().add(0, 1.0, 0).toVector().subtract(reachStartLoc.toVector());

                    // Linear interpolation: at tick 9 the progress is 0.5, so the hand sits
                    // halfway to the aim point.
                    Location currentHandLoc = reachStartLoc.clone().add(toTargetMiddle.multiply(progress));

                    // Position arm parts relative to path
                    forearm.teleport(currentHandLoc.clone().subtract(dir.clone().multiply(1.8)));
                    wrist.teleport(currentHandLoc.clone().subtract(dir.clone().multiply(0.7)));
                    palm.teleport(currentHandLoc);

                    updateAnatomicalFingers(currentHandLoc, dir, side, up, false);

                    // Trail particles and chain sounds
                    world.spawnParticle(Particle.DUST, currentHandLoc, 3, 0.2, 0.2, 0.2, 0, new Particle.DustOptions(Color.fromRGB(255, 30, 30), 1.0f));
                    world.spawnParticle(Particle.SCULK_SOUL, currentHandLoc, 1, 0.1, 0.1, 0.1, 0.02);

                    // Plays on ticks 5, 10 and 15 of the reach.
                    if (tick % 5 == 0) {
                        world.playSound(currentHandLoc, Sound.BLOCK_CHAIN_PLACE, 1.0f, 0.7f);
                    }
                } else if (tick <= REACH_TICKS + CLAMP_TICKS) {
                    // Stage 2: Target Clamp & Secure
                    if (grabStartLoc == null) {
                        // Captured once, 0.8 blocks above the target's feet at that moment. The
                        // clamp, lift and slam are all measured from this point.
                        grabStartLoc = target.getLocation().clone().add(0, 0.8, 0);
                        world.playSound(grabStartLoc, Sound.BLOCK_CHAIN_BREAK, 1.4f, 0.6f);
                        world.playSound(grabStartLoc, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.2f, 0.7f);
                    }

                    // Clamp parts to the entity
                    Location clampPos = grabStartLoc.clone().subtract(dir.clone().multiply(0.5));
                    palm.teleport(clampPos);
                    wrist.teleport(clampPos.clone().subtract(dir.clone().multiply(0.7)));
                    forearm.teleport(clampPos.clone().subtract(dir.clone().multiply(1.8)));

                    updateAnatomicalFingers(clampPos, dir, side, up, true);

                    // Immobilize target
                    target.teleport(grabStartLoc.clone().subtract(0, 0.8, 0));
                    target.setVelocity(new Vector(0, 0, 0));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 6));

                    world.spawnParticle(Particle.CRIMSON_SPORE, grabStartLoc, 10, 0.5, 0.5, 0.5, 0.05);
                } else if (tick <= REACH_TICKS + CLAMP_TICKS + LIFT_TICKS) {
                    // Stage 3: Raising target high into the sky
                    int liftTick = tick - (REACH_TICKS + CLAMP_TICKS);
                    // liftTick runs from 1 to 20, so progress runs from 0.05 to 1.0. At liftTick
                    // 10 the grab point has risen 2.75 blocks.
                    double progress = liftTick / (double) LIFT_TICKS;

                    // Upward move up to +5.5 blocks height
                    Location liftingLoc = grabStartLoc.clone().add(0, 5.5 * progress, 0);

                    // Re-position hand array
                    Location currentHandLoc = liftingLoc.clone().subtract(dir.clone().multiply(0.5));
                    palm.teleport(currentHandLoc);
                    // The wrist is lowered 0.3 blocks and the forearm 0.7 blocks, so the arm
                    // slopes up toward the raised hand.
                    wrist.teleport(currentHandLoc.clone().subtract(dir.clone().multiply(0.7)).subtract(0, 0.3, 0));
                    forearm.teleport(currentHandLoc.clone().subtract(dir.clone().multiply(1.8)).subtract(0, 0.7, 0));

                    updateAnatomicalFingers(currentHandLoc, dir, side, up, true);

                    // Lift target and drag particles
                    target.teleport(liftingLoc.clone().subtract(0, 0.8, 0));
                    target.setVelocity(new Vector(0, 0, 0));

                    world.spawnParticle(Particle.DUST, liftingLoc, 6, 0.4, 0.4, 0.4, 0.0, new Particle.DustOptions(Color.fromRGB(220, 10, 10), 1.2f));
                    // Plays on lift ticks 6, 12 and 18.
                    if (liftTick % 6 == 0) {
                        world.playSound(liftingLoc, Sound.ENTITY_WARDEN_HEARTBEAT, 1.2f, 0.8f);
                    }

                    if (liftTick == LIFT_TICKS) {
                        peakLoc = liftingLoc.clone(); // peak of slam
                    }
                } else {
                    // Stage 4: Slamming down into the ground and causing massive crater damage
                    int slamTick = tick - (REACH_TICKS + CLAMP_TICKS + LIFT_TICKS);

                    if (slamTick == 1) {
                        // First frame of slam descent: thunderous audio cues
                        world.playSound(peakLoc, Sound.ENTITY_WARDEN_ROAR, 1.6f, 1.2f);
                        world.playSound(peakLoc, Sound.ITEM_TRIDENT_THUNDER, 1.2f, 0.6f);
                    }

                    // The impact check below fires by slamTick 7 at the latest and cancels the
                    // task, so later ticks never arrive here.
                    if (slamTick <= SLAM_TICKS) {
                        double progress = slamTick / (double) SLAM_TICKS;

                        // Slam speed curve (accelerates downwards)
                        double slamY = peakLoc.getY() - (progress * progress) * (peakLoc.getY() - grabStartLoc.getY() + 1.2);
                        // Keeps the peak's x and z, so the slam falls straight down under the lift
                        // column.
                        Location currentSlamLoc = new Location(peakLoc.getWorld(), peakLoc.getX(), slamY, peakLoc.getZ());

                        Location currentHandLoc = currentSlamLoc.clone().subtract(dir.clone().multiply(0.5));
                        palm.teleport(currentHandLoc);
                        wrist.teleport(currentHandLoc.clone().subtract(dir.clone().multiply(0.7)).add(0, 0.4, 0));
                        forearm.teleport(currentHandLoc.clone().subtract(dir.clone().multiply(1.8)).add(0, 0.9, 0));

                        updateAnatomicalFingers(currentHandLoc, dir, side, up, true);

                        // Move target
                        target.teleport(currentSlamLoc.clone().subtract(0, 0.8, 0));
                        // Set after the teleport, so the target also carries downward motion into
                        // the ground check.
                        target.setVelocity(new Vector(0, -3.5, 0)); // Extreme downward velocity

                        // The ground check that follows takes the first of two events: the target
                        // reporting it is on the ground, or the seventh slam tick.
                        world.spawnParticle(Particle.FLAME, currentSlamLoc, 5, 0.3, 0.3, 0.3, 0.05);

                        // Impact detection!
                        if (target.isOnGround() || slamTick >= SLAM_TICKS) {
                            // Impact Crater Explosion!
                            triggerCraterSlamImpact(player, target, level);

                            // Runs after the crater has been carved, then removes the hand and
                            // stops the timer.
                            cleanupHand();
                            cancel();
                        }
                    }
                }
            }

            // Places the ten finger parts around loc using the forward, side and up axes. With
            // clamped set, the knuckles reach further (0.7 against 0.55), and the claws drop 0.75
            // instead of 0.15 and pull back 0.25 instead of reaching 0.05 forward, which curls
            // them into a grip.
            private void updateAnatomicalFingers(Location loc, Vector dir, Vector side, Vector up, boolean clamped) {
                // Positioning helper coordinates to align 5 fingers in a fist or extended
                double fingerLength = clamped ? 0.7 : 0.55;
                double upOffset = clamped ? -0.75 : -0.15;
                double forwardOffset = clamped ? -0.25 : 0.05;

                // 1. Thumb
                double thumbSideOffset = clamped ? 0.42 : 0.65;
                double thumbForwardOffset = clamped ? 0.35 : 0.15;
                // The thumb sits farther out to the side when open (0.65 against 0.42) and further
                // forward when clamped (0.35 against 0.15).
                Location thumbKnuckleLoc = loc.clone().add(side.clone().multiply(thumbSideOffset)).add(dir.clone().multiply(thumbForwardOffset)).add(up.clone().multiply(-0.1));
                thumbKnuckle.teleport(thumbKnuckleLoc);
                // When clamped, the thumb claw swings 0.25 back inward and 0.4 downward, closing
                // against the other claws.
                Location thumbClawLoc = thumbKnuckleLoc.clone().add(side.clone().multiply(clamped ? -0.25 : 0.2)).add(dir.clone().multiply(0.3)).add(up.clone().multiply(clamped ? -0.4 : 0.1));
                thumbClaw.teleport(thumbClawLoc);

                // 2. Index
                double indexSideOffset = 0.32;
                // Open example: the index knuckle lies at loc plus 0.32 side, 0.55 forward and
                // 0.05 up, and its claw lies a further 0.05 forward and 0.15 down.
                Location indexKnuckleLoc = loc.clone().add(side.clone().multiply(indexSideOffset)).add(dir.clone().multiply(fingerLength)).add(up.clone().multiply(0.05));
                indexKnuckle.teleport(indexKnuckleLoc);
                Location indexClawLoc = indexKnuckleLoc.clone().add(dir.clone().multiply(forwardOffset)).add(up.clone().multiply(upOffset));
                indexClaw.teleport(indexClawLoc);

                // 3. Middle
                double middleSideOffset = 0.05;
                // The middle finger reaches 0.12 further than the index and ring, and its claw
                // hangs 0.1 lower.
                Location middleKnuckleLoc = loc.clone().add(side.clone().multiply(middleSideOffset)).add(dir.clone().multiply(fingerLength + 0.12)).add(up.clone().multiply(0.08));
                middleKnuckle.teleport(middleKnuckleLoc);
                Location middleClawLoc = middleKnuckleLoc.clone().add(dir.clone().multiply(forwardOffset)).add(up.clone().multiply(upOffset - 0.1));
                middleClaw.teleport(middleClawLoc);

                // 4. Ring
                double ringSideOffset = -0.22;
                Location ringKnuckleLoc = loc.clone().add(side.clone().multiply(ringSideOffset)).add(dir.clone().multiply(fingerLength)).add(up.clone().multiply(0.05));
                ringKnuckle.teleport(ringKnuckleLoc);
                Location ringClawLoc = ringKnuckleLoc.clone().add(dir.clone().multiply(forwardOffset)).add(up.clone().multiply(upOffset));
                ringClaw.teleport(ringClawLoc);

                // 5. Pinky
                double pinkySideOffset = -0.45;
                // The pinky is 0.08 shorter, and its claw hangs 0.1 higher than the index claw.
                Location pinkyKnuckleLoc = loc.clone().add(side.clone().multiply(pinkySideOffset)).add(dir.clone().multiply(fingerLength - 0.08)).add(up.clone().multiply(-0.02));
                pinkyKnuckle.teleport(pinkyKnuckleLoc);
                Location pinkyClawLoc = pinkyKnuckleLoc.clone().add(dir.clone().multiply(forwardOffset)).add(up.clone().multiply(upOffset + 0.1));
                pinkyClaw.teleport(pinkyClawLoc);
            }

            // Removes only this activation's parts. Each one is deregistered from the shared set
            // even if its removal throws.
            private void cleanupHand() {
                for (BlockDisplay part : handParts) {
                    try {
                        if (part.isValid()) part.remove();
                    } catch (Exception ignored) {}
                    ACTIVE_DISPLAYS.remove(part);
                }
            }
        }.runTaskTimer(TelbeZaPlugin.getInstance(), 1L, 1L);
    }

    /**
     * Centres the part on x and z but starts it at y 0, so each knuckle or claw rises upward from
     * its given location.
     */
    private BlockDisplay spawnDigitPart(World world, Location start, Material mat, Vector3f size, Color color) {
        return world.spawn(start, BlockDisplay.class, display -> {
            display.setBlock(mat.createBlockData());
            display.setGlowing(true);
            display.setGlowColorOverride(color);
            display.setTransformation(new Transformation(
                    new Vector3f(-size.x * 0.5f, 0f, -size.z * 0.5f),
                    new Quaternionf(),
                    size,
                    new Quaternionf()
            ));
            display.setInterpolationDuration(2);
            display.setTeleportDuration(2);
        });
    }

    private void triggerCraterSlamImpact(Player player, LivingEntity target, int level) {
        // The impact point is the target's position at the moment of impact, not the planned slam
        // point.
        Location center = target.getLocation();
        World world = center.getWorld();
        if (world == null) return;

        // Crater slam impact noises
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.6f, 0.6f);
        world.playSound(center, Sound.BLOCK_ANVIL_LAND, 1.6f, 0.5f);
        world.playSound(center, Sound.ENTITY_WARDEN_ATTACK_IMPACT, 1.8f, 0.8f);
        world.playSound(center, Sound.ITEM_MACE_SMASH_GROUND_HEAVY, 1.5f, 0.6f);

        // Huge explosion particles & shockwaves
        world.spawnParticle(Particle.EXPLOSION_EMITTER, center.clone().add(0, 0.5, 0), 2);
        world.spawnParticle(Particle.SONIC_BOOM, center.clone().add(0, 0.3, 0), 1);
        world.spawnParticle(Particle.LAVA, center.clone().add(0, 0.5, 0), 25, 1.0, 0.5, 1.0, 0.2);

        // Crater construction (radius 3 blocks)
        int radius = 3;
        // Block coordinates, so the crater lines up with the block grid around the target's feet.
        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();

        List<Block> groundBlocks = new ArrayList<>();

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Keeps only columns inside a disc of radius 3. For example, (2,2) has a squared
                // distance of 8 and is kept, while (2,3) has 13 and is skipped, which leaves 29
                // columns.
                double distSq = (x * x) + (z * z);
                if (distSq > radius * radius) continue;

                // Find the highest breakable solid block from 2 above down to 3 below
                for (int checkY = 2; checkY >= -3; checkY--) {
                    Block block = world.getBlockAt(baseX + x, baseY + checkY, baseZ + z);
                    if (block.getType().isSolid()) {
                        // Skip protected blocks
                        Material type = block.getType();
                        // A listed solid block is passed over rather than ending the scan, so the
                        // next solid block below it in the same column can be taken instead.
                        if (type == Material.BEDROCK || type == Material.BARRIER || type == Material.END_PORTAL_FRAME ||
                                type == Material.END_PORTAL || type == Material.NETHER_PORTAL || type == Material.SPAWNER ||
                                type.name().contains("CHEST") || type.name().contains("SHULKER")) continue;

                        groundBlocks.add(block);

                        // Deepen hole by 1 more level if in the center to create a hole
                        if (distSq <= 3.5) {
                            Block deeper = block.getRelative(0, -1, 0);
                            Material deeperType = deeper.getType();
                            if (deeperType.isSolid() && deeperType != Material.BEDROCK && deeperType != Material.BARRIER && deeperType != Material.END_PORTAL_FRAME
                                    && deeperType != Material.SPAWNER && !deeperType.name().contains("CHEST") && !deeperType.name().contains("SHULKER")) {
                                groundBlocks.add(deeper);
                            }
                        }
                        // Stops at the first accepted block, so each column gives at most its
                        // surface block plus, near the centre, the one beneath.
                        break;
                    }
                }
            }
        }

        // Pulverize blocks into falling floaty crater debris and destroy them
        for (Block block : groundBlocks) {
            // The block data is read before breakNaturally below, so the debris shows the block's
            // original look.
            BlockData blockData = block.getBlockData();
            FallingBlock fb = world.spawnFallingBlock(block.getLocation().add(0.5, 0.3, 0.5), blockData);
            // The falling block is only debris: it places no block where it lands, drops nothing
            // and hurts no one. The broken block itself still drops through breakNaturally.
            fb.setDropItem(false);
            fb.setCancelDrop(true);
            fb.setHurtEntities(false);

            // Blasted outward towards the rim of the crater and upwards
            double vx = (block.getX() - baseX) * 0.18 + (Math.random() - 0.5) * 0.1;
            double vy = 0.45 + (Math.random() * 0.45);
            double vz = (block.getZ() - baseZ) * 0.18 + (Math.random() - 0.5) * 0.1;
            fb.setVelocity(new Vector(vx, vy, vz));

            block.breakNaturally();

            // Particle spray for each smashed block
            world.spawnParticle(Particle.BLOCK, block.getLocation().add(0.5, 0.5, 0.5), 6, 0.3, 0.3, 0.3, 0.1, blockData);
        }

        // Damage logic
        double damage = switch (level) {
            case 1 -> 4.0;
            case 2 -> 6.0;
            case 3 -> 8.0;
            default -> 6.0;
        };

        // Health is set directly, so armor does not reduce the crush damage
        double rawHealth = target.getHealth() - (damage * 2.0);
        if (rawHealth <= 0) {
            // When the subtraction would reach zero or below, the kill goes through a normal
            // damage call with the player as the source, instead of setting health directly.
            target.damage(1000.0, player);
        } else {
            target.setHealth(rawHealth);
            target.playEffect(EntityEffect.HURT);
            target.damage(0.01, player); // Show hit animation and play hurt cues
            world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 0.8f);
        }

        // Apply lingering slowness and weakness
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 3));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 2));
    }
}
