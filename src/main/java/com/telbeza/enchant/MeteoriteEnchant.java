/*
 * Implements a trident enchantment that calls down a meteorite on an impact point. Levels set the
 * crater size, the flat damage and the meteor's scale, and a per-player 300-second cooldown
 * applies unless the player is an op or holds the admin or bypass permission. triggerMeteorite
 * spawns a glowing magma-block ItemDisplay 60 blocks above the target and moves it down over 36
 * ticks with a repeating task, darkening the sky for nearby players during the day. When the fall
 * ends, detonateAndExcavateCrater carves and reshapes an ellipsoid crater, throws debris,
 * explodes, and damages, ignites and knocks back living entities. The static ACTIVE_DISPLAYS set,
 * shared by every instance, lets cleanupAllDisplays remove meteors that are still falling.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class MeteoriteEnchant extends CustomEnchant {

    /**
     * Holds whichever instance was constructed last, so getInstance returns null until the
     * constructor has run once.
     */
    private static MeteoriteEnchant instance;
    /**
     * Maps each player's UUID to the epoch-millisecond time at which their cooldown ends; a
     * concurrent map because it is read and written from several entry points.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    // Active floating displays, tracked so they can be cleaned up
    private static final Set<Display> ACTIVE_DISPLAYS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public MeteoriteEnchant() {
        super(
                "meteorite",
                "&d" + SmallFont.toSmallCaps("Meteorite"),
                "Tridents",
                3,
                20000.0
        );
        // Each construction overwrites the shared static reference, so a second instance replaces
        // the first as the one getInstance returns.
        instance = this;
    }

    public static MeteoriteEnchant getInstance() {
        return instance;
    }

    /**
     * Removes all active floating display entities from the world.
     */
    public static void cleanupAllDisplays() {
        // The set is backed by a ConcurrentHashMap, so this loop tolerates falling-meteor tasks
        // removing entries at the same time.
        for (Display display : ACTIVE_DISPLAYS) {
            try {
                // A failure on one display is swallowed so the remaining displays are still
                // removed.
                if (display.isValid()) display.remove();
            } catch (Exception ignored) {}
        }
        // Clearing after the loop also drops displays that had already become invalid and were
        // skipped above.
        ACTIVE_DISPLAYS.clear();
    }

    @Override
    public boolean isApplicable(Material material) {
        return material == Material.TRIDENT;
    }

    @Override
    public int getRequiredXpLevels(int levelToBuy) {
        // Cost grows linearly with the level being bought: level 2 costs 16 XP levels and level 3
        // costs 24.
        return levelToBuy * 8;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Levels Scaling
    // ─────────────────────────────────────────────────────────────────────────

    public double getCraterRadius(int enchantLevel) {
        // Any level other than 1 or 2, including 0 or a negative value, falls through to the
        // level-3 radius; the same fallback applies to depth, damage and display scale.
        switch (enchantLevel) {
            case 1: return 9.0;
            case 2: return 15.0;
            default: return 22.0;
        }
    }

    public double getCraterDepth(int enchantLevel) {
        switch (enchantLevel) {
            case 1: return 6.0;
            case 2: return 9.0;
            default: return 14.0;
        }
    }

    /**
     * This amount is subtracted straight from the target's health in detonateAndExcavateCrater,
     * and the shooter message reports it halved as hearts.
     */
    public double getFlatDamage(int enchantLevel) {
        switch (enchantLevel) {
            case 1: return 20.0; // 10 hearts
            case 2: return 34.0; // 17 hearts
            default: return 50.0; // 25 hearts
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Cooldown Management
    // ─────────────────────────────────────────────────────────────────────────

    public boolean isOnCooldown(Player player) {
        // The same op and permission test guards all three cooldown methods, so exempt players
        // never report a cooldown and never have one stored.
        if (player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass")) {
            return false;
        }
        Long cd = cooldowns.get(player.getUniqueId());
        // An expired entry stays in the map but reads as not on cooldown, because only the stored
        // end time is compared with the current time.
        return cd != null && System.currentTimeMillis() < cd;
    }

    public long getRemainingCooldown(Player player) {
        if (player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass")) {
            return 0;
        }
        Long cd = cooldowns.get(player.getUniqueId());
        if (cd == null) return 0;
        // Integer division truncates, so 4,999 ms remaining reports 4 seconds, and the max clamps
        // an already-passed end time to 0.
        return Math.max(0, (cd - System.currentTimeMillis()) / 1000);
    }

    public void setCooldown(Player player, int enchantLevel) {
        if (player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass")) {
            return;
        }
        // 300 seconds cooldown
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + 300L * 1000L);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Strike Trigger
    // ─────────────────────────────────────────────────────────────────────────

    public void triggerMeteorite(Location impactLoc, Player shooter, int level) {
        World world = impactLoc.getWorld();
        // Without a world nothing is spawned or scheduled and no cooldown-related state changes.
        if (world == null) return;

        double radius = getCraterRadius(level);
        double depth = getCraterDepth(level);
        double damage = getFlatDamage(level);

        // Calculate incoming falling start position high in the sky
        Vector startVec = new Vector(-16.0, 60.0, -16.0);

        // With an online shooter, the start point sits 20 blocks from the impact horizontally
        // toward the shooter, so the meteor flies away from them; e.g. shooter at x=0 and impact
        // at x=30 gives toImpact (30,0,0), scaled to (-20,0,0), so the meteor starts at x=10, 60
        // blocks up.
        if (shooter != null && shooter.isOnline()) {
            Vector toImpact = impactLoc.toVector().subtract(shooter.getLocation().toVector());
            toImpact.setY(0);
            // A squared length of 0.1 or less means the shooter is almost on the impact point;
            // normalizing such a short vector is unreliable, so the default diagonal offset is
            // kept instead.
            if (toImpact.lengthSquared() > 0.1) {
                toImpact.normalize().multiply(-20.0);
                startVec = new Vector(toImpact.getX(), 60.0, toImpact.getZ());
            }
        }
        
        // Cloning leaves impactLoc untouched, since the animation still needs it as the target.
        Location startLoc = impactLoc.clone().add(startVec);
        
        // Shared between the timer task and restoreSkyTime so that every player whose time was
        // locked can be reset afterwards.
        final Set<UUID> darkenedPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // Daytime is sampled once here, so the decision to darken the sky is fixed for the whole
        // fall even if world time crosses the boundary.
        final boolean isWorldDay = world.getTime() < 13000 || world.getTime() > 23000;
        
        float scale = switch (level) {
            case 1 -> 3.2f;
            case 2 -> 4.8f;
            default -> 6.8f;
        };

        // Setup the falling entity (ItemDisplay styled as a glowing magma block)
        ItemDisplay fallingMeteor = world.spawn(startLoc, ItemDisplay.class, display -> {
            display.setItemStack(new ItemStack(Material.MAGMA_BLOCK));
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            display.setGlowing(true);
            display.setGlowColorOverride(Color.fromRGB(255, 60, 0));
            display.setBrightness(new Display.Brightness(15, 15));
            // One-tick teleport and interpolation durations let the client smooth the per-tick
            // moves and rotation changes made by the timer below.
            display.setTeleportDuration(1);
            display.setInterpolationDuration(1);
            
            // Both rotations have angle 0, so the meteor starts unrotated and only uniformly
            // scaled.
            Transformation trans = new Transformation(
                new Vector3f(0.0f, 0.0f, 0.0f),
                new AxisAngle4f(0.0f, 0.0f, 1.0f, 0.0f),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f(0.0f, 0.0f, 1.0f, 0.0f)
            );
            display.setTransformation(trans);
        });
        // Registered so cleanupAllDisplays can remove it if the fall is interrupted before it
        // lands.
        ACTIVE_DISPLAYS.add(fallingMeteor);

        // Dramatic warning
        world.playSound(impactLoc, Sound.ITEM_TRIDENT_THUNDER, 4.5f, 0.35f);
        world.playSound(startLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 4.5f, 0.30f);
        world.playSound(impactLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 4.0f, 0.45f);

        // Runs every tick starting immediately (delay 0, period 1) until it cancels itself on
        // impact or when the display disappears.
        new BukkitRunnable() {
            int tick = 0;
            float rotAngle = 0.0f;

            @Override
            public void run() {
                // If the display was removed elsewhere, for example by cleanupAllDisplays, the
                // task stops without detonating and still restores the players' sky time.
                if (!fallingMeteor.isValid()) {
                    ACTIVE_DISPLAYS.remove(fallingMeteor);
                    restoreSkyTime(world, darkenedPlayers);
                    cancel();
                    return;
                }

                // Incremented before use, so the first frame already moves 1/36 of the way in
                // time.
                tick++;

                // ── Darken World Sky Visuals ──────────────
                if (isWorldDay) {
                    for (Player p : world.getPlayers()) {
                        if (p.getLocation().distanceSquared(impactLoc) <= 19600) { // 140 radius
                            p.setPlayerTime(18000, false); // Midnight lock
                            // Players are locked again on every tick, so anyone who walks into
                            // range mid-fall is also darkened; the set ignores repeat adds.
                            darkenedPlayers.add(p.getUniqueId());
                        }
                    }
                }

                // Animate falling trajectory
                double progress = tick / 36.0; // 36 ticks trajectory fall (~1.8s)
                // Raising progress to 1.75 makes the fall accelerate: at tick 18 progress is 0.5
                // but eased is about 0.297, so under a third of the path is covered at half time.
                double eased = Math.pow(progress, 1.75); // ease-in acceleration
                
                // Linear interpolation along each axis; at tick 36 eased is exactly 1, so the
                // display lands exactly on impactLoc.
                double nx = startLoc.getX() + (impactLoc.getX() - startLoc.getX()) * eased;
                double ny = startLoc.getY() + (impactLoc.getY() - startLoc.getY()) * eased;
                double nz = startLoc.getZ() + (impactLoc.getZ() - startLoc.getZ()) * eased;
                
                Location currentLoc = new Location(world, nx, ny, nz);
                fallingMeteor.teleport(currentLoc);
                
                // Fiery tumbling
                rotAngle += 0.35f;
                // Rotates about the tilted axis (0.6, 1.0, 0.4) by an angle that grows 0.35 rad
                // per tick, about 12.6 rad or two full turns over the fall.
                Transformation trans = new Transformation(
                    new Vector3f(0.0f, 0.0f, 0.0f),
                    new AxisAngle4f(rotAngle, 0.6f, 1.0f, 0.4f),
                    new Vector3f(scale, scale, scale),
                    new AxisAngle4f(0.0f, 0.0f, 1.0f, 0.0f)
                );
                fallingMeteor.setTransformation(trans);

                // Spawn aggressive falling particles
                world.spawnParticle(Particle.FLAME, currentLoc, 45, 1.0, 1.0, 1.0, 0.1);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, currentLoc, 20, 0.7, 0.7, 0.7, 0.06);
                world.spawnParticle(Particle.LAVA, currentLoc, 16, 0.8, 0.8, 0.8, 0.04);
                world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, currentLoc, 35, 1.0, 1.0, 1.0, 0.05);

                // Spawn trailing tail particles back toward the start to simulate fast trajectory
                Vector trailDirection = startLoc.toVector().subtract(impactLoc.toVector()).normalize();
                // Places five trail points 1.4 blocks apart, reaching up to 7 blocks back along
                // the line toward the start point.
                for (int i = 1; i <= 5; i++) {
                    Location trailLoc = currentLoc.clone().add(trailDirection.clone().multiply(i * 1.4));
                    world.spawnParticle(Particle.FLAME, trailLoc, 20, 0.5, 0.5, 0.5, 0.04);
                    world.spawnParticle(Particle.LARGE_SMOKE, trailLoc, 15, 0.6, 0.6, 0.6, 0.04);
                }

                // Audio warning, pitch rising as the meteor falls
                if (tick % 3 == 0) {
                    // Pitch rises with eased progress, from 0.35 at the start to 1.30 at impact,
                    // and plays only every third tick.
                    float pitch = 0.35f + (float)(eased * 0.95f);
                    world.playSound(currentLoc, Sound.ENTITY_BLAZE_SHOOT, 3.5f, pitch);
                    world.playSound(currentLoc, Sound.ITEM_ELYTRA_FLYING, 3.0f, pitch);
                }

                // Physical Impact execution point!
                if (tick >= 36) {
                    // Cancelling stops later runs but this run continues; the display is then
                    // removed so it does not remain at the crater.
                    cancel();
                    ACTIVE_DISPLAYS.remove(fallingMeteor);
                    fallingMeteor.remove(); // cleanup display element

                    // Detonation errors are logged rather than propagated, and the finally block
                    // restores sky time whether or not detonation succeeded.
                    try {
                        detonateAndExcavateCrater(impactLoc, shooter, level, radius, depth, damage);
                    } catch (Exception e) {
                        TelbeZaPlugin.getInstance().getLogger().severe("Error during meteorite detonation: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Reset player sky states
                        restoreSkyTime(world, darkenedPlayers);
                    }
                }
            }
        }.runTaskTimer(TelbeZaPlugin.getInstance(), 0L, 1L);
    }

    /**
     * Resets the locked players first, then every player in the world, including those never
     * darkened, and repeats the world-wide reset after 5 and 15 ticks.
     */
    private void restoreSkyTime(World world, Set<UUID> darkenedPlayers) {
        // Restore individual players
        for (UUID pid : darkenedPlayers) {
            // A UUID whose player has gone offline yields null and is skipped.
            Player p = Bukkit.getPlayer(pid);
            if (p != null && p.isOnline()) {
                p.resetPlayerTime();
            }
        }
        // Clearing means a later call restores nobody from the set and relies only on the
        // world-wide resets.
        darkenedPlayers.clear();
        
        // Final global reset for anyone in the world
        for (Player p : world.getPlayers()) {
            p.resetPlayerTime();
        }
        
        // Schedule redundant resets to ensure time is restored
        Bukkit.getScheduler().runTaskLater(TelbeZaPlugin.getInstance(), () -> {
            for (Player p : world.getPlayers()) p.resetPlayerTime();
        }, 5L);
        
        Bukkit.getScheduler().runTaskLater(TelbeZaPlugin.getInstance(), () -> {
            for (Player p : world.getPlayers()) p.resetPlayerTime();
        }, 15L);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Detonation & 3D Visual Crater Excavation
    // ─────────────────────────────────────────────────────────────────────────

    private void detonateAndExcavateCrater(Location loc, Player shooter, int level, double radius, double depth, double damage) {
        World world = loc.getWorld();
        // Only reached from the fall task with the same location, but the check keeps world use
        // below free of nulls.
        if (world == null) return;

        // ── Visual Explosion Spectacle ──────────────────────────────────────
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 7.0f, 0.35f);
        world.playSound(loc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 6.0f, 0.45f);
        world.playSound(loc, Sound.ITEM_TRIDENT_THUNDER, 5.5f, 0.50f);
        world.playSound(loc, Sound.ENTITY_WARDEN_SONIC_BOOM, 5.0f, 0.40f);
        world.playSound(loc, Sound.BLOCK_ANVIL_LAND, 4.5f, 0.30f);

        // Monumental explosion particles
        world.spawnParticle(Particle.EXPLOSION_EMITTER, loc, 35, 4.0, 4.0, 4.0, 0.0);
        world.spawnParticle(Particle.LAVA, loc, 250, 6.0, 4.0, 6.0, 0.7);
        world.spawnParticle(Particle.FLAME, loc, 600, 7.0, 4.5, 7.0, 0.4);
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 200, 5.0, 3.5, 5.0, 0.3);

        // If it's level 3, cast thunder strikes around the impact
        if (level >= 3) {
            // From level 3, real lightning strikes the centre and two points 5 blocks out on
            // opposite diagonals.
            world.strikeLightning(loc);
            world.strikeLightning(loc.clone().add(5, 0, 5));
            world.strikeLightning(loc.clone().add(-5, 0, -5));
        }

        // ── Block Excavation & Natural Transformation ───────────────
        int cx = loc.getBlockX();
        int cy = loc.getBlockY();
        int cz = loc.getBlockZ();
        // Rounding up makes the loop box cover the whole ellipsoid; level 3 gives 22 blocks
        // horizontally and 14 down.
        int maxRadInt = (int) Math.ceil(radius);
        int maxDepInt = (int) Math.ceil(depth);

        // Receives every block that was morphed, at any depth, and is later used to place fires
        // above them.
        List<Block> morphedTopSurface = new ArrayList<>();
        // Keeps each morphed material once, so debris colours match the transformed terrain.
        List<Material> debrisMatTypes = new ArrayList<>();

        for (int dx = -maxRadInt; dx <= maxRadInt; dx++) {
            for (int dz = -maxRadInt; dz <= maxRadInt; dz++) {
                // The vertical range stops at 6 above the impact, so nothing higher is touched
                // even where the ellipsoid would reach further.
                for (int dy = -maxDepInt; dy <= 6; dy++) {
                    // Normalized ellipsoid formula for 3D crater shape!
                    double normDist = (dx * dx) / (radius * radius) + 
                                      (dy * dy) / (depth * depth) + 
                                      (dz * dz) / (radius * radius);

                    // A point lies inside when the sum is at most 1; e.g. level 1 (radius 9, depth
                    // 6) with dx=6, dy=-3, dz=0 gives 36/81 + 9/36 ≈ 0.69, inside but outside the
                    // 0.58 core, so it is morphed.
                    if (normDist > 1.0) continue;

                    Block block = world.getBlockAt(cx + dx, cy + dy, cz + dz);
                    Material mat = block.getType();

                    // Skip protected blocks
                    if (mat == Material.BEDROCK || mat == Material.BARRIER || 
                        mat == Material.END_PORTAL || mat == Material.END_PORTAL_FRAME ||
                        mat == Material.NETHER_PORTAL) {
                        continue;
                    }

                    // Only blocks strictly above impact height are cleared; dy of 0 counts as
                    // ground and is hollowed or morphed.
                    if (dy > 0) {
                        // ABOVE SURFACE: Clear foliage and blocks near the core, scorch trees
                        if (mat != Material.AIR) {
                            if (isFoliage(mat)) {
                                // Passing false to setType skips physics updates for neighbouring
                                // blocks during the mass edit.
                                block.setType(Material.AIR, false);
                            } else if (isWood(mat)) {
                                // Flash-burn wood to coal blocks/air
                                block.setType(ThreadLocalRandom.current().nextDouble() < 0.35 ? Material.COAL_BLOCK : Material.AIR, false);
                            } else if (normDist < 0.75) {
                                // Other solid blocks above ground are cleared only in the inner
                                // 75% of the normalized distance, leaving an outer rim standing.
                                block.setType(Material.AIR, false);
                            }
                        }
                    } else {
                        // BELOW GROUND/SURFACE: Morph terrain based on its original material
                        if (normDist < 0.58) {
                            // Absolute core is smashed completely into airspace
                            if (mat != Material.AIR) block.setType(Material.AIR, false);
                        } else {
                            // Morph into scorched natural elements
                            if (mat != Material.AIR && mat != Material.WATER && mat != Material.LAVA) {
                                // Air, water and lava in the shell are left as they are; every
                                // other block gets a scorched replacement.
                                Material morphed = getNaturalMorphedMaterial(mat, normDist);
                                block.setType(morphed, false);
                                
                                // Each changed block is recorded for fire placement, and its new
                                // material becomes a debris candidate.
                                morphedTopSurface.add(block);
                                if (!debrisMatTypes.contains(morphed) && morphed != Material.FIRE) {
                                    debrisMatTypes.add(morphed);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Light fires (scorch lands) on exposed area tops
        for (Block surface : morphedTopSurface) {
            // A fire lands only where the block above is air, so morphed blocks buried under other
            // morphed blocks get none.
            Block above = surface.getRelative(0, 1, 0);
            if (above.getType() == Material.AIR) {
                // About 22% of exposed morphed blocks are set alight.
                if (ThreadLocalRandom.current().nextDouble() < 0.22) {
                    above.setType(Material.FIRE, false);
                }
            }
        }

        // ── Booming Debris Entities / Projecting Chunks! ──────────────────────
        // Fallback debris materials if no terrain was morphed
        if (debrisMatTypes.isEmpty()) {
            // Used when the crater changed no terrain, e.g. a strike in open air, so the random
            // pick below never draws from an empty list.
            debrisMatTypes.addAll(List.of(Material.COARSE_DIRT, Material.COBBLESTONE, Material.GRAVEL));
        }

        // Level 1 throws 50 debris blocks and level 3 throws 80.
        int projectileBlocks = 35 + (level * 15);
        List<FallingBlock> debrisEntities = new ArrayList<>();

        for (int i = 0; i < projectileBlocks; i++) {
            // Each distinct material is equally likely, however many blocks turned into it.
            Material chunkMat = debrisMatTypes.get(ThreadLocalRandom.current().nextInt(debrisMatTypes.size()));
            
            // Spawn blocks right above the ground impact level
            FallingBlock fb = world.spawnFallingBlock(loc.clone().add(0, 1.5, 0), chunkMat.createBlockData());
            fb.setDropItem(false); // Do not drop items on falling physics execution
            fb.setHurtEntities(false); // Do not double apply physics entities damage
            // Tagging with telbeza_debris metadata lets other code tell these falling blocks apart
            // from ordinary ones.
            fb.setMetadata("telbeza_debris", new FixedMetadataValue(TelbeZaPlugin.getInstance(), true));

            // Radial velocity explosion projection
            double angle = (2.0 * Math.PI / projectileBlocks) * i + (ThreadLocalRandom.current().nextDouble() * 0.4);
            double speed = 0.8 + ThreadLocalRandom.current().nextDouble() * 1.3; // Blast block chunks 
            // Angles are spaced evenly around the circle with up to 0.4 rad of jitter; horizontal
            // speed is 0.8 to 2.1 and upward speed is 1.0 to 1.95.
            double vx = Math.cos(angle) * speed;
            double vz = Math.sin(angle) * speed;
            double vy = 1.0 + (ThreadLocalRandom.current().nextDouble() * 0.95); // High kick upward

            fb.setVelocity(new Vector(vx, vy, vz));
            debrisEntities.add(fb);
        }

        // Remove remaining debris after 5 seconds
        Bukkit.getScheduler().runTaskLater(TelbeZaPlugin.getInstance(), () -> {
            // Runs 100 ticks (5 s) after impact; pieces that are still valid entities are removed
            // with a puff of smoke.
            for (FallingBlock fb : debrisEntities) {
                if (fb.isValid()) {
                    world.spawnParticle(Particle.SMOKE, fb.getLocation(), 8, 0.2, 0.2, 0.2, 0.02);
                    fb.remove();
                }
            }
        }, 100L);

        // ── Death & Damage ────────────────────
        // Vanilla explosion without fire or block breaking
        world.createExplosion(loc, (float)(radius * 0.65), false, false, shooter);

        // Apply shockwave sweeps to entities nearby
        double effectRadius = radius * 1.65;
        // Fire lasts (8 + 4·level) seconds in ticks: 240 ticks at level 1 and 400 ticks at level
        // 3.
        int fireDurTicks = (8 + (level * 4)) * 20;
        
        // The search is a box with half-size 1.65 times the radius on each axis, not a sphere; at
        // level 3 that is about 36.3 blocks.
        for (Entity entity : world.getNearbyEntities(loc, effectRadius, effectRadius, effectRadius)) {
            if (entity instanceof LivingEntity target) {
                // A null shooter never equals an entity, so this check skips nobody then.
                if (entity.equals(shooter)) continue; // Shooter is shielded
                // Invulnerable entities and creative or spectator players take no harm either.
                if (target.isInvulnerable() || entity instanceof Player p
                        && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR)) continue;

                // Apply MASSIVE custom damage
                double finalHp = target.getHealth() - damage;
                // Damage is subtracted from health directly; e.g. level 2 (34) against 20 health
                // gives -14, so health is set to 0, while a target at 40 health is left at 6.
                if (finalHp <= 0.0) {
                    target.setHealth(0.0); // Kill instantly
                } else {
                    target.setHealth(finalHp);
                    // The hurt animation plays only for survivors, since killed targets are set to
                    // 0 instead.
                    target.playHurtAnimation(0.0f); // Shake target damage flash
                }

                // Engulf targets in fire
                target.setFireTicks(fireDurTicks);

                // Bounce targets upward explosive knockback
                Vector dir = target.getLocation().toVector().subtract(loc.toVector());
                // An entity standing exactly at the centre has no direction to push along and gets
                // no knockback.
                if (dir.lengthSquared() > 0.001) {
                    // The unit direction is scaled by 2.0 + 0.7·level and its Y then replaced by
                    // 0.95 + 0.35·level; at level 3 that is a scale of 4.1 and a vertical speed of
                    // 2.0.
                    dir.normalize().multiply(2.0 + (level * 0.7)).setY(0.95 + (level * 0.35));
                    target.setVelocity(dir);
                }
            }
        }
        
        // ── Notify Shooter ───────────────────────────────────────────────────
        if (shooter != null && shooter.isOnline()) {
            // Hearts are damage halved and truncated: 20 gives 10, 34 gives 17, 50 gives 25.
            shooter.sendMessage(ItemBuilder.parseText(
                "&d[Glitch-Enc] &7" + SmallFont.toSmallCaps("Meteorite slammed crater with ") + 
                "&c" + (int)(damage / 2.0) + " " + SmallFont.toSmallCaps("hearts of impact!")));
        }
    }

    /**
     * Picks a scorched replacement material for a crater block based on its original material and distance from the core.
     */
    private Material getNaturalMorphedMaterial(Material original, double normDist) {
        // One random draw per call is compared against cumulative thresholds, so 0.35/0.65/0.85
        // means 35%, 30%, 20% and 15% chances.
        double rand = ThreadLocalRandom.current().nextDouble();
        
        if (original == Material.SAND || original == Material.RED_SAND || 
            original == Material.SANDSTONE || original == Material.RED_SANDSTONE) {

            // Bands are by normalized distance; the morph path only sees values from 0.58 up to
            // 1.0, so the inner band here covers 0.58 to 0.78.
            if (normDist < 0.78) {
                return rand < 0.35 ? Material.SANDSTONE : rand < 0.65 ? Material.TERRACOTTA : rand < 0.85 ? Material.GLASS : Material.RED_SAND;
            } else if (normDist < 0.9) {
                return rand < 0.40 ? Material.SANDSTONE : rand < 0.75 ? Material.RED_SAND : Material.TERRACOTTA;
            } else {
                return rand < 0.60 ? Material.RED_SAND : Material.SANDSTONE;
            }
        } else if (original == Material.SNOW_BLOCK || original == Material.POWDER_SNOW ||
                   original == Material.ICE || original == Material.PACKED_ICE ||
                   original == Material.BLUE_ICE) {
            if (normDist < 0.78) {
                return rand < 0.5 ? Material.PACKED_MUD : Material.MUD; // Melted snow and ice turn to mud
            } else {
                return rand < 0.5 ? Material.MUD : Material.COARSE_DIRT;
            }
        } else if (original == Material.GRASS_BLOCK || original == Material.DIRT || 
                   original == Material.COARSE_DIRT || original == Material.ROOTED_DIRT ||
                   original == Material.FARMLAND || original == Material.MUD ||
                   original == Material.PODZOL || original == Material.MYCELIUM) {

            // Earth-type blocks near the core lean to deepslate cobble and coal, while the outer
            // rim stays mostly dirt-like.
            if (normDist < 0.72) {
                return rand < 0.35 ? Material.COBBLED_DEEPSLATE : rand < 0.65 ? Material.COARSE_DIRT : rand < 0.85 ? Material.COBBLESTONE : Material.COAL_BLOCK;
            } else if (normDist < 0.86) {
                return rand < 0.40 ? Material.COARSE_DIRT : rand < 0.70 ? Material.COBBLESTONE : rand < 0.90 ? Material.GRAVEL : Material.MUD;
            } else {
                return rand < 0.45 ? Material.COARSE_DIRT : rand < 0.75 ? Material.DIRT_PATH : rand < 0.90 ? Material.ROOTED_DIRT : Material.GRAVEL;
            }
        } else if (original == Material.STONE || original == Material.DEEPSLATE ||
                   original == Material.ANDESITE || original == Material.DIORITE ||
                   original == Material.GRANITE || original == Material.TUFF) {
            if (normDist < 0.75) {
                return rand < 0.45 ? Material.COBBLED_DEEPSLATE : rand < 0.75 ? Material.COBBLESTONE : rand < 0.9 ? Material.BASALT : Material.TUFF;
            } else if (normDist < 0.88) {
                return rand < 0.50 ? Material.COBBLESTONE : rand < 0.80 ? Material.GRAVEL : Material.ANDESITE;
            } else {
                return rand < 0.60 ? Material.COBBLESTONE : Material.STONE;
            }
        } else if (isWood(original)) {
            // Wood reaches this branch only from the below-ground path; above ground it is burned
            // by the isWood check in the crater loop.
            return rand < 0.70 ? Material.COAL_BLOCK : Material.BASALT; // Charred wood
        } else if (original == Material.NETHERRACK || original == Material.BLACKSTONE ||
                   original == Material.SOUL_SAND || original == Material.SOUL_SOIL) {
            return rand < 0.5 ? Material.BLACKSTONE : Material.BASALT;
        }
        
        // Any material not listed above becomes coarse dirt or cobblestone with equal chance.
        return rand < 0.5 ? Material.COARSE_DIRT : Material.COBBLESTONE;
    }

    private boolean isFoliage(Material mat) {
        // Matching is by substring of the enum name, so "GRASS" also matches GRASS_BLOCK, and
        // grass blocks above impact height are cleared as foliage.
        String name = mat.name();
        return name.contains("LEAVES") || name.contains("GRASS") || name.contains("FLOWER") ||
               name.contains("FERN") || name.contains("VINE") || name.contains("SAPLING");
    }

    private boolean isWood(Material mat) {
        String name = mat.name();
        // Substring matching also catches names such as fence gates and nether brick fences, which
        // burn like wood.
        return name.contains("LOG") || name.contains("WOOD") || name.contains("PLANKS") || name.contains("FENCE");
    }
}
