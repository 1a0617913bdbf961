package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Sword enchantment "Soul Extraction".
 * 
 * Right-clicking with a sword on an enemy in the crosshair starts a soul extraction ritual:
 * - The victim is paralyzed while a soul orb travels from the victim to the caster.
 * - The victim is killed instantly once the extraction completes.
 * - The ritual breaks if the caster stops right-clicking, switches item, loses aim, dies or goes offline,
 *   or if the target dies or moves out of range.
 * - Higher levels increase range and reduce extraction time and cooldown.
 * - A successful extraction costs sword durability, respecting Unbreaking.
 */
public class SoulExtractionEnchant extends CustomEnchant {

    /**
     * Set by the constructor. getInstance returns the most recently constructed enchant.
     */
    private static SoulExtractionEnchant instance;

    // Cooldown and execution control
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    // Active soul extraction ritual sessions
    private final Map<UUID, SoulExtractionSession> activeSessions = new ConcurrentHashMap<>();
    
    // Mapping from victim UUID to caster UUID
    private final Map<UUID, UUID> victimToCaster = new ConcurrentHashMap<>();

    // Victim mobs whose AI the ritual switched off
    private final Set<UUID> aiDisabledVictims = ConcurrentHashMap.newKeySet();

    // Ticker BukkitTask for global active sessions checking at 20 TPS
    private BukkitTask tickerTask;

    /**
     * Active soul extraction session used by the global ticker.
     */
    public static class SoulExtractionSession {
        /**
         * Holds one ritual. ticksElapsed and lastRightClickTick are the only mutable fields,
         * advanced by the ticker and by recordRightClick.
         */
        private final UUID casterId;
        private final UUID victimId;
        private final int level;
        private final int ticksRequired;
        private int ticksElapsed;
        private final Location victimOriginalLoc;
        private long lastRightClickTick;
        private final double maxHealth;

        public SoulExtractionSession(UUID casterId, UUID victimId, int level, int ticksRequired,
                                     Location victimOriginalLoc, long lastRightClickTick, double maxHealth) {
            this.casterId = casterId;
            this.victimId = victimId;
            this.level = level;
            this.ticksRequired = ticksRequired;
            this.ticksElapsed = 0;
            this.victimOriginalLoc = victimOriginalLoc;
            this.lastRightClickTick = lastRightClickTick;
            this.maxHealth = maxHealth;
        }

        public UUID getCasterId() { return casterId; }

        public UUID getVictimId() { return victimId; }

        public int getLevel() { return level; }

        public int getTotalTicks() { return ticksRequired; }

        public int getCurrentTicks() { return ticksElapsed; }

        public void incrementTick() { this.ticksElapsed++; }

        public Location getVictimStartLoc() { return victimOriginalLoc; }

        public long getLastRightClickTick() { return lastRightClickTick; }

        public void updateRightClickTick(long tick) { this.lastRightClickTick = tick; }

        public double getVictimTotalHealth() { return maxHealth; }
    }

    public SoulExtractionEnchant() {
        super("soul_extraction", "&b" + SmallFont.toSmallCaps("Soul Extraction"),
                "Swords", 3, 35000.0);
        instance = this;
        startTicker();
    }

    public static SoulExtractionEnchant getInstance() {
        return instance;
    }

    /**
     * Starts the global ticker task at 20 TPS (runs every tick).
     */
    public void startTicker() {
        // The guard keeps a second call from scheduling a second timer. cleanup clears the handle
        // so the ticker can be started again.
        if (tickerTask != null) return;
        // First run after one tick, then every tick, on the server main thread.
        tickerTask = Bukkit.getScheduler().runTaskTimer(TelbeZaPlugin.getInstance(), this::tickAllSessions, 1L, 1L);
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material.name().endsWith("_SWORD");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 25;
            case 2 -> 35;
            case 3 -> 50;
            // Levels above 3 cost 25 per level, e.g. 100 at level 4.
            default -> 25 * level;
        };
    }

    /**
     * Calculates total extraction time in ticks based on level and victim max health.
     * Higher health means a longer extraction time.
     * 
     * - Level 1: 80 tick base, +5 ticks for every 2.0 health above 20.0.
     * - Level 2: 60 tick base, +4 ticks for every 2.0 health above 20.0.
     * - Level 3: 40 tick base, +3 ticks for every 2.0 health above 20.0.
     * The result is capped at 360 ticks; targets below 20.0 health get a shorter time (at least 25 ticks).
     */
    public int calculateExtractionTicks(int level, LivingEntity victim) {
        double victimHealth = 20.0;
        // Falls back to getMaxHealth when the entity has no max-health attribute.
        if (victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH) != null) {
            victimHealth = victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
        } else {
            victimHealth = victim.getMaxHealth();
        }
        
        // Account for extra health/absorption that players may have
        if (victim instanceof Player p) {
            // Absorption counts as extra health, so absorption hearts lengthen the extraction.
            victimHealth += p.getAbsorptionAmount();
        }

        int base = switch (level) {
            case 1 -> 80;   // 4 seconds base
            case 2 -> 60;   // 3 seconds base
            case 3 -> 40;   // 2 seconds base (very fast)
            default -> 80;
        };

        // Additional health above the baseline increases duration
        double baseHealth = 20.0;
        double extraHealth = Math.max(0, victimHealth - baseHealth);
        
        // Extra ticks per 2 health above the baseline
        int tickMultiplier = switch (level) {
            case 1 -> 5;
            case 2 -> 4;
            case 3 -> 3;
            default -> 4;
        };

        // If the target is very fragile (health below 20), scale down execution time
        if (victimHealth < baseHealth) {
            // Worked numbers at level 1 (base 80): 10 health gives 80 × 0.5 = 40 ticks, and 4
            // health is clamped to the 0.4 ratio, giving 32 ticks. At level 3 (base 40) the 0.4
            // floor gives 16, which is lifted to 25.
            return Math.max(25, (int) (base * Math.max(0.4, victimHealth / baseHealth)));
        }

        // Worked numbers: level 1 on 100 health adds (80 / 2) × 5 = 200 ticks, 280 in all. 500
        // health would give 1280, capped at 360 (18 seconds).
        int extraTicks = (int) ((extraHealth / 2.0) * tickMultiplier);
        return Math.min(360, base + extraTicks);
    }

    /**
     * Gets the maximum range in blocks based on level.
     */
    public double getMaxDistance(int level) {
        return switch (level) {
            case 1 -> 15.0;
            case 2 -> 20.0;
            case 3 -> 25.0;
            default -> 15.0;
        };
    }

    /**
     * Cooldown in seconds based on level.
     */
    public int getCooldownSeconds(int level) {
        return switch (level) {
            case 1 -> 45;
            case 2 -> 35;
            case 3 -> 25;
            default -> 45;
        };
    }

    /**
     * Checks if the player has permission to bypass cooldowns.
     */
    public boolean hasCooldownBypass(Player player) {
        return player.hasPermission("telbeza.bypass.soulextraction");
    }

    /**
     * Checks remaining cooldown for a player in milliseconds.
     */
    public long getRemainingCooldown(Player player, int level) {
        if (hasCooldownBypass(player)) {
            return 0L;
        }
        Long lastUse = cooldowns.get(player.getUniqueId());
        if (lastUse == null) {
            return 0L;
        }
        long elapsed = System.currentTimeMillis() - lastUse;
        // The cooldown length comes from the level passed in now, not the level at the time of
        // use. For example, a 30 s old stamp is clear at level 3 (25 s) but has 15 s left at level
        // 1 (45 s).
        long remaining = (getCooldownSeconds(level) * 1000L) - elapsed;
        return remaining > 0 ? remaining : 0L;
    }

    /**
     * Checks if a player is currently extracting a soul.
     */
    public boolean isExtracting(Player player) {
        if (player == null) return false;
        return activeSessions.containsKey(player.getUniqueId());
    }

    /**
     * Checks if an entity is currently trapped in a soul extraction.
     */
    public boolean isVictim(UUID uuid) {
        return uuid != null && victimToCaster.containsKey(uuid);
    }

    public boolean isVictim(LivingEntity entity) {
        return entity != null && isVictim(entity.getUniqueId());
    }

    /**
     * Updates the last right-click time for the caster to enforce strict abort rules.
     */
    public void recordRightClick(Player player) {
        if (player == null) return;
        SoulExtractionSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            session.updateRightClickTick(Bukkit.getCurrentTick());
        }
    }

    /**
     * Main right-click entry point for soul extraction execution.
     */
    public boolean handleRightClick(Player player, ItemStack itemStack) {
        if (player == null || itemStack == null) {
            return false;
        }

        int level = getLevel(itemStack);
        if (level <= 0) {
            return false;
        }

        UUID playerId = player.getUniqueId();

        // Check if already extracting
        if (activeSessions.containsKey(playerId)) {
            return false;
        }

        // Check cooldown
        long remaining = getRemainingCooldown(player, level);
        if (remaining > 0) {
            // Ceiling division: 1 ms left shows 1s, 1000 ms shows 1s, and 1001 ms shows 2s.
            long secondsLeft = (remaining + 999) / 1000;
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            player.sendActionBar(ItemBuilder.parseText("&c✦ " + SmallFont.toSmallCaps("Soul Extraction Cooldown: " + secondsLeft + "s left") + " ✦"));
            return false;
        }

        // Raycast to target enemy in crosshair up to the level's maximum distance
        double maxDist = getMaxDistance(level);
        // Ray size 1.5 widens each entity's box so near misses still hit. The filter skips the
        // caster, dead entities and anything already in victimToCaster, so an entity held by a
        // ritual cannot be picked again.
        RayTraceResult rayResult = player.getWorld().rayTraceEntities(
                player.getEyeLocation(),
                player.getEyeLocation().getDirection(),
                maxDist,
                1.5,
                entity -> entity != player && entity instanceof LivingEntity && !entity.isDead()
                          && !victimToCaster.containsKey(entity.getUniqueId())
        );

        if (rayResult == null || !(rayResult.getHitEntity() instanceof LivingEntity victim)) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1.4f);
            player.sendActionBar(ItemBuilder.parseText("&c✖ " + SmallFont.toSmallCaps("No target in crosshair (Max " + (int) maxDist + "m)!") + " ✖"));
            return false;
        }

        // Start the soul extraction session
        startExtraction(player, victim, level);
        return true;
    }

    /**
     * Starts tracking and initializes all paralysis/modifiers on the victim and caster.
     */
    private void startExtraction(Player caster, LivingEntity victim, int level) {
        World world = caster.getWorld();
        Location victimLoc = victim.getLocation();

        // Same health figure as calculateExtractionTicks, absorption included, stored on the
        // session.
        double maxHealth = 20.0;
        if (victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH) != null) {
            maxHealth = victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
        } else {
            maxHealth = victim.getMaxHealth();
        }
        if (victim instanceof Player p) {
            maxHealth += p.getAbsorptionAmount();
        }

        int ticksRequired = calculateExtractionTicks(level, victim);

        // Create tracking session
        SoulExtractionSession session = new SoulExtractionSession(
                caster.getUniqueId(),
                victim.getUniqueId(),
                level,
                ticksRequired,
                victimLoc,
                Bukkit.getCurrentTick(),
                maxHealth
        );

        // The session is keyed by caster and the reverse map by victim. Both are written together
        // and both have to be cleared when the ritual ends.
        activeSessions.put(caster.getUniqueId(), session);
        victimToCaster.put(victim.getUniqueId(), caster.getUniqueId());

        // Paralyze the victim completely (Slowness 255, Jump Boost negative, AI stop if mob)
        paralyzeVictim(victim, ticksRequired);

        // Apply paralysis to the caster (Slowness 4, negative jump boost to prevent jumping)
        caster.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticksRequired + 40, 4, false, false, false));
        // The caster's effects last 40 ticks past the extraction time and are removed explicitly
        // when the ritual ends.
        caster.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, ticksRequired + 40, 128, false, false, false)); // Prevent jumping

        // Prevent sprinting
        caster.setSprinting(false);

        // Apply shield item explicit cooldown if caster has shield in off-hand
        if (caster.getInventory().getItemInOffHand().getType() == Material.SHIELD) {
            // Ten ticks here, then renewed to 6 on every passing tick, keeps the shield unusable
            // for the whole ritual. The end paths reset it to 0 when the caster is online.
            caster.setCooldown(Material.SHIELD, 10); // slight cooldown to avoid instant shielding
        }

        // Trigger sounds at initialization
        world.playSound(victimLoc, Sound.ENTITY_WARDEN_AMBIENT, 1.3f, 0.5f);
        world.playSound(victimLoc, Sound.ENTITY_VEX_CHARGE, 1.2f, 0.6f);
        world.playSound(caster.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.5f, 0.7f);

        // Initialize ActionBar progress indicators (0%)
        caster.sendActionBar(ItemBuilder.parseText("&b&l0%"));
        if (victim instanceof Player vp) {
            vp.sendActionBar(ItemBuilder.parseText("&c&l0%"));
        }
    }

    /**
     * Paralyzes an entity completely so they cannot do anything.
     */
    private void paralyzeVictim(LivingEntity victim, int ticksRequired) {
        if (victim == null) return;
        
        // Disable Mob AI if applicable
        if (victim instanceof Mob mob) {
            // restoreVictim switches AI back on, only for a mob that had it.
            if (mob.hasAI()) aiDisabledVictims.add(mob.getUniqueId());
            mob.setAI(false);
        }

        // Zero velocity to prevent any movement if they are somehow moving
        victim.setVelocity(new Vector(0, 0, 0));

        // Apply visual and functional paralysis effects
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticksRequired + 60, 255, false, false, false)); // completely immobile
        // Victim effects run 60 ticks past the extraction time, so they outlast a full ritual.
        // restoreVictim removes them on success or break.
        victim.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, ticksRequired + 60, 128, false, false, false)); // cannot jump
        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, ticksRequired + 60, 1, false, false, true)); // extremely somber fear darkness
    }

    /**
     * Cleanly restores any paralyzed entity so they can move again.
     */
    public void restoreVictim(LivingEntity entity) {
        if (entity == null) return;
        // Clearing the victim mapping here makes isVictim false and lets the raycast filter pick
        // the entity again.
        victimToCaster.remove(entity.getUniqueId());

        if (entity instanceof Mob mob && aiDisabledVictims.remove(mob.getUniqueId())) {
            mob.setAI(true);
        }
        // Each effect type is removed as a whole, not only the instance this enchant applied.
        entity.removePotionEffect(PotionEffectType.SLOWNESS);
        entity.removePotionEffect(PotionEffectType.JUMP_BOOST);
        entity.removePotionEffect(PotionEffectType.DARKNESS);
    }

    /**
     * The core ticker loop running every tick (20 times a second) to trigger visual ticks and verifications.
     */
    private void tickAllSessions() {
        // ConcurrentHashMap iteration is weakly consistent, so breakExtraction and the completion
        // path can remove entries during this loop without a ConcurrentModificationException.
        for (Map.Entry<UUID, SoulExtractionSession> entry : activeSessions.entrySet()) {
            UUID casterId = entry.getKey();
            SoulExtractionSession session = entry.getValue();

            Player caster = Bukkit.getPlayer(casterId);
            // Bukkit.getPlayer returns null for an offline caster. Passing a null player still
            // lets breakExtraction release the victim.
            if (caster == null || !caster.isOnline() || caster.isDead()) {
                // Caster logged out or died -> Abort!
                breakExtraction(session, null, "Caster offline or dead");
                continue;
            }

            // 1. Ensure caster still has a sword in their main hand
            ItemStack main = caster.getInventory().getItemInMainHand();
            // Any main-hand item without this enchant counts as switching. A different sword
            // carrying it keeps the ritual going.
            if (main == null || getLevel(main) <= 0) {
                breakExtraction(session, caster, "Switched sword");
                continue;
            }

            // 2. Resolve victim entity
            Entity victimEntity = Bukkit.getEntity(session.getVictimId());
            // isValid is false once the entity is removed or unloaded, so those cases also end the
            // ritual as "Target died".
            if (!(victimEntity instanceof LivingEntity victim) || victim.isDead() || !victim.isValid()) {
                // Victim died or was removed -> Abort!
                breakExtraction(session, caster, "Target died");
                continue;
            }

            // 3. Range verification: if distance > maxDistance, abort!
            double maxDist = getMaxDistance(session.getLevel());
            // The break distance is 5 blocks beyond the start range: 20 at level 1, 30 at level 3.
            // A victim in another world is out of range as well.
            if (caster.getWorld() != victim.getWorld() || caster.getLocation().distance(victim.getLocation()) > maxDist + 5.0) { // allow 5 block tolerance leeway
                breakExtraction(session, caster, "Target moved out of range");
                continue;
            }

            // 3.5. Verify that player is strictly looking at the victim (within 22.0 degrees cone)
            World world = caster.getWorld();
            boolean lookingAtVictim = false;
            // The filter accepts only the victim, so other entities in between do not count as
            // losing aim. The ray reaches 5 blocks past the level range, matching the range
            // tolerance.
            RayTraceResult precisionRay = world.rayTraceEntities(
                    caster.getEyeLocation(),
                    caster.getEyeLocation().getDirection(),
                    maxDist + 5.0,
                    1.4,
                    entity -> entity.getUniqueId().equals(victim.getUniqueId())
            );
            if (precisionRay != null && precisionRay.getHitEntity() != null && precisionRay.getHitEntity().getUniqueId().equals(victim.getUniqueId())) {
                lookingAtVictim = true;
            } else {
                // Vector-based angular check as second verification
                Vector toTarget = victim.getLocation().add(0, victim.getHeight() / 2.0, 0).toVector().subtract(caster.getEyeLocation().toVector());
                // Skips the angle test when the eye and target centre are within 0.1 block, where
                // normalizing a near-zero vector gives no usable direction.
                if (toTarget.lengthSquared() > 0.01) {
                    // Fallback for when the widened ray misses: the ritual holds while the angle
                    // between the view direction and the victim's mid-height is at most 22
                    // degrees.
                    double angle = Math.toDegrees(caster.getEyeLocation().getDirection().angle(toTarget.normalize()));
                    if (angle <= 22.0) {
                        lookingAtVictim = true;
                    }
                }
            }

            if (!lookingAtVictim) {
                breakExtraction(session, caster, "Lost aim on target");
                continue;
            }

            // 4. Right-Click hold verification! Player must right-click at least once every 8 ticks (400ms).
            if (Bukkit.getCurrentTick() - session.getLastRightClickTick() > 8) {
                breakExtraction(session, caster, "Right-click released");
                continue;
            }

            // Passed verification! Keep renewing the caster shield cooldown so they cannot shield
            if (caster.getInventory().getItemInOffHand().getType() == Material.SHIELD) {
                caster.setCooldown(Material.SHIELD, 6);
            }
            caster.setSprinting(false);

            // Enforce velocity zeroing every tick to guarantee immobility
            victim.setVelocity(new Vector(0, 0, 0));

            // The tick is counted before progress is computed, so the first frame shows
            // 1/required. Completion happens on the tick elapsed reaches required, e.g. tick 80 at
            // level 1 on a 20-health target.
            session.incrementTick();
            int elapsed = session.getCurrentTicks();
            int required = session.getTotalTicks();

            // Soul orb traveling progress (0.0 to 1.0)
            double progress = (double) elapsed / required;
            // Clamped so the orb never passes the caster-side endpoint.
            if (progress > 1.0) progress = 1.0;

            // Calculate dynamic orb travel parameters
            Location victimFeet = victim.getLocation();
            Location targetChest = victimFeet.clone().add(0, 1.0, 0.0); // victim's chest center
            Location casterEyes = caster.getEyeLocation();
            
            // Slightly in front of and below the caster's eyes as the final destination
            Vector lookDir = casterEyes.getDirection();
            // getDirection returns a fresh vector, so multiplying it in place leaves casterEyes
            // unchanged.
            Location casterChestDest = casterEyes.clone().add(lookDir.multiply(0.8)).add(0, -0.2, 0);

            // Interpolate the soul orb travel location from chest to caster's face/chest
            Vector directionToCaster = casterChestDest.toVector().subtract(targetChest.toVector());
            // Linear interpolation: progress 0.5 puts the orb halfway between the victim's chest
            // and the point 0.8 block ahead of the caster's eyes.
            Location orbLoc = targetChest.clone().add(directionToCaster.multiply(progress));

            // 1. Spawn full spherical soul particle orb traveling along the path!
            spawnSphericalSoulOrb(world, orbLoc, 0.38);

            // 2. Spawn soul streams (particle lines) from chest to orb, and from orb to the caster!
            drawParticleLine(world, targetChest, orbLoc, Particle.SOUL_FIRE_FLAME, 3);
            drawParticleLine(world, orbLoc, casterChestDest, Particle.SOUL_FIRE_FLAME, 3);

            // 3. Soul flames at the victim's feet
            world.spawnParticle(Particle.SOUL_FIRE_FLAME, victimFeet.add(0, 0.2, 0), 2, 0.25, 0.1, 0.25, 0.02);

            // 4. Soul extraction tick sounds every 16 ticks, pitch rising with progress.
            if (elapsed % 16 == 0) {
                // Sounds fire at elapsed 16, 32, and so on. Pitch climbs from 0.6 toward 1.6 as
                // progress reaches 1.
                float pitch = 0.6f + (float) (progress * 1.0); // 0.6 to 1.6 pitch
                world.playSound(orbLoc, Sound.ENTITY_WARDEN_HEARTBEAT, 1.2f, pitch);
                world.playSound(targetChest, Sound.ENTITY_VEX_AMBIENT, 0.7f, pitch);
            }

            // 5. ActionBar updates showing percentage progress (0-100)
            int percent100 = (int) (progress * 100);
            // Updates go out every second tick, plus the tick where the display reaches 100, so
            // the final value is always sent.
            if (elapsed % 2 == 0 || percent100 >= 100) {
                caster.sendActionBar(ItemBuilder.parseText("&b&l" + percent100 + "%"));
                if (victim instanceof Player vp) {
                    vp.sendActionBar(ItemBuilder.parseText("&c&l" + percent100 + "%"));
                }
            }

            // 6. Resolve completion -> EXECUTE!
            if (elapsed >= required) {
                // The session is removed before the kill so no later tick sees it.
                // executeInstakill clears the victim mapping through restoreVictim.
                activeSessions.remove(casterId);
                executeInstakill(caster, victim, session);
            }
        }
    }

    /**
     * Visually spawns a 14-point spherical particle cloud representing the tearing soul orb.
     */
    private void spawnSphericalSoulOrb(World world, Location center, double radius) {
        // Core of the orb
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, center, 3, 0.04, 0.04, 0.04, 0.01);
        
        // Points distributed evenly on a sphere surface
        int points = 14;
        // π(√5 − 1) ≈ 3.883 rad is 2π minus the golden angle (≈ 2.400 rad), so it traces the same
        // even spiral, turning the other way.
        double phi = Math.PI * (Math.sqrt(5.0) - 1.0); // Golden angle

        for (int i = 0; i < points; i++) {
            // With 14 points, y steps by 2/13 from 1 at i = 0 down to -1 at i = 13, so both poles
            // get a point.
            double y = 1.0 - (i / (double) (points - 1)) * 2.0; // y is between 1 and -1
            double radiusAtY = Math.sqrt(1.0 - y * y); // radius at y is between 1 and 0

            double theta = phi * i; // golden angle increment

            double x = Math.cos(theta) * radiusAtY;
            double z = Math.sin(theta) * radiusAtY;

            Location point = center.clone().add(x * radius, y * radius, z * radius);
            world.spawnParticle(Particle.SOUL_FIRE_FLAME, point, 1, 0.0, 0.0, 0.0, 0.0);
        }

        // Spawn tiny ghost souls inside
        world.spawnParticle(Particle.SOUL, center, 2, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
    }

    /**
     * Spawns a particle line from start to end.
     */
    private void drawParticleLine(World world, Location start, Location end, Particle particle, int density) {
        Vector dir = end.toVector().subtract(start.toVector());
        double length = start.distance(end);
        // Lines of 0.1 block or less are skipped, which also keeps normalize away from a
        // zero-length vector.
        if (length <= 0.1) return;
        double spacing = length / density;
        Vector step = dir.clone().normalize();

        // Particles sit at 0, 1/density, ... of the way along, so the start point is drawn and the
        // end point is not. For example, density 3 on a 3-block line draws at 0, 1 and 2.
        for (int i = 0; i < density; i++) {
            Location point = start.clone().add(step.clone().multiply(i * spacing));
            world.spawnParticle(particle, point, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * Executes instant kill damage and drops durability.
     */
    private void executeInstakill(Player caster, LivingEntity victim, SoulExtractionSession session) {
        World world = caster.getWorld();
        Location victimLoc = victim.getLocation();
        Location casterLoc = caster.getLocation();

        // Set normal cooldown
        if (!hasCooldownBypass(caster)) {
            // Only a completed extraction stamps the cooldown. A broken ritual leaves none.
            cooldowns.put(caster.getUniqueId(), System.currentTimeMillis());
        }

        // Remove movement paralysis from caster
        caster.removePotionEffect(PotionEffectType.SLOWNESS);
        caster.removePotionEffect(PotionEffectType.JUMP_BOOST);

        // Reset shield cooldown to 0 so they can shield immediately after execution!
        if (caster.getInventory().getItemInOffHand().getType() == Material.SHIELD) {
            caster.setCooldown(Material.SHIELD, 0);
        }

        // Play execution FX sounds/particles!
        world.playSound(casterLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.8f, 0.8f);
        world.playSound(victimLoc, Sound.ENTITY_WITHER_DEATH, 1.2f, 0.5f);
        world.playSound(casterLoc, Sound.BLOCK_BELL_RESONATE, 2.0f, 0.6f);
        world.playSound(casterLoc, Sound.BLOCK_ANVIL_DESTROY, 1.0f, 1.6f);

        world.spawnParticle(Particle.SOUL, victimLoc.clone().add(0, 1.0, 0), 100, 0.8, 1.2, 0.8, 0.2);
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, victimLoc.clone().add(0, 1.0, 0), 60, 0.6, 0.9, 0.6, 0.1);
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, casterLoc.clone().add(0, 1.0, 0), 50, 0.5, 0.8, 0.5, 0.1);

        // Release victim paralysis before execution so death anims aren't broken
        restoreVictim(victim);

        // EXECUTE INSTANT KILL! 9,999,999 damage!
        victim.damage(9999999.0, caster);
        // If the damage call leaves the victim alive, health is forced to zero so completion ends
        // in death.
        if (!victim.isDead()) {
            victim.setHealth(0.0);
        }

        // Damage sword item durability
        applySwordDurabilityLoss(caster, victim, session.getLevel());

        // Final notification
        caster.sendActionBar(ItemBuilder.parseText("&b&l100%"));
    }

    /**
     * Calculates how much durability (hits) the sword should lose.
     * Scaled by victim's max health, armor, and a bonus for boss entities.
     * Higher levels lose less durability.
     */
    public int calculateDurabilityLoss(LivingEntity victim, int level) {
        // Without a victim, the minimum of 15 hits is charged.
        if (victim == null) return 15;

        double maxHealth = victim.getMaxHealth();
        if (victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH) != null) {
            maxHealth = victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
        }
        if (victim instanceof Player p) {
            maxHealth += p.getAbsorptionAmount();
        }

        // Worked numbers: 20 health, no armor, level 2 gives 15 hits. 20 health, 20 armor, level 1
        // gives (15 + 24) × 1.1 = 42.9, rounded to 43. 300 health, 4 armor, boss type, level 3
        // gives (225 + 4.8 + 50) × 0.9 = 251.8, rounded to 252.
        double weightedLoss = (maxHealth / 2.0) * 1.5;

        // Scale with armor
        if (victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ARMOR) != null) {
            double armor = victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ARMOR).getValue();
            weightedLoss += armor * 1.2;
        }

        // Bonus for powerful boss entities
        EntityType type = victim.getType();
        if (type == EntityType.WARDEN || type == EntityType.WITHER || type == EntityType.ENDER_DRAGON || type == EntityType.ELDER_GUARDIAN) {
            weightedLoss += 50.0;
        }

        // Level-based efficiency discount (Level 1 costs slightly more durability, Level 3 costs slightly less)
        double levelMultiplier = switch (level) {
            case 1 -> 1.1;
            case 2 -> 1.0;
            case 3 -> 0.9;
            default -> 1.0;
        };

        int loss = (int) Math.round(weightedLoss * levelMultiplier);
        return Math.max(15, loss);
    }

    /**
     * Applies custom sword durability calculation, respecting Unbreaking enchantment.
     */
    private void applySwordDurabilityLoss(Player player, LivingEntity victim, int level) {
        // Creative players never lose durability here.
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) {
            return;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // The main-hand item is read again after the kill, so the cost lands on whatever sword is
        // held at that moment.
        if (item == null || !item.getType().name().endsWith("_SWORD")) {
            return;
        }

        if (!(item.getItemMeta() instanceof Damageable damageable)) {
            return;
        }

        int desiredHits = calculateDurabilityLoss(victim, level);

        // Respect Unbreaking
        int unbreaking = item.getEnchantmentLevel(Enchantment.UNBREAKING);
        int finalDurabilityToApply = 0;

        // Each hit is kept with chance 1/(Unbreaking + 1). At Unbreaking III, about a quarter of
        // 40 hits land, roughly 10.
        for (int i = 0; i < desiredHits; i++) {
            if (unbreaking > 0) {
                // Sword (Weapon) chance of durability loss = 1 / (level + 1)
                double roll = Math.random() * (unbreaking + 1);
                if (roll >= 1.0) {
                    // Unbreaking absorbed this hit loss
                    continue;
                }
            }
            finalDurabilityToApply++;
        }

        // Apply durability dmg or break item
        short maxDurability = item.getType().getMaxDurability();
        int newDamage = damageable.getDamage() + finalDurabilityToApply;

        // The sword breaks once accumulated damage reaches its maximum durability. In that branch
        // the meta is not written back, and the particle uses the old stack.
        if (newDamage >= maxDurability) {
            // Item breaks!
            player.getInventory().setItemInMainHand(null);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.2f, 0.9f);
            player.getWorld().spawnParticle(Particle.ITEM, player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(0.6)), 25, 0.2, 0.2, 0.2, 0.05, item);
        } else {
            damageable.setDamage(newDamage);
            item.setItemMeta(damageable);
        }
    }

    /**
     * Breaks caster's action and restores any soul-trapped victim instantly.
     */
    public void breakExtraction(Player player, String reason) {
        if (player == null) return;
        // The public variant removes the session first. The removal inside the private overload
        // then finds nothing, which is harmless.
        SoulExtractionSession session = activeSessions.remove(player.getUniqueId());
        if (session != null) {
            breakExtraction(session, player, reason);
        }
    }

    /**
     * Breaks a session without player instance if offline.
     */
    private void breakExtraction(SoulExtractionSession session, Player player, String reason) {
        if (session == null) return;

        // Remove session from map
        activeSessions.remove(session.getCasterId());

        // Restore caster movement if online
        if (player != null && player.isOnline()) {
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            player.removePotionEffect(PotionEffectType.JUMP_BOOST);

            // Reset shield item cooldown back to 0!
            if (player.getInventory().getItemInOffHand().getType() == Material.SHIELD) {
                player.setCooldown(Material.SHIELD, 0);
            }
        }

        // Release the soul-linked victim! The mapping is cleared even when the victim has left or
        // unloaded and is not found.
        victimToCaster.remove(session.getVictimId());
        Entity victimEntity = Bukkit.getEntity(session.getVictimId());
        if (victimEntity instanceof LivingEntity victim) {
            Location loc = victim.getLocation();
            World world = loc.getWorld();
            if (world != null) {
                // Play shatter release sound effects
                world.playSound(loc, Sound.BLOCK_GLASS_BREAK, 1.5f, 0.8f);
                world.playSound(loc, Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 1.0f, 1.6f);
                // add moves loc itself up one block, so the flame burst on the next line also
                // spawns at that raised point.
                world.spawnParticle(Particle.SOUL, loc.add(0, 1, 0), 30, 0.4, 0.6, 0.4, 0.1);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 25, 0.3, 0.4, 0.3, 0.05);
            }
            restoreVictim(victim);
            if (victim instanceof Player p) {
                p.sendActionBar(ItemBuilder.parseText("&a✔ " + SmallFont.toSmallCaps("Your soul snapped back! Ritual broken!") + " ✔"));
            }
        }

        if (player != null && player.isOnline()) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
            player.sendActionBar(ItemBuilder.parseText("&c✖ " + SmallFont.toSmallCaps("Soul Extraction Broken: " + reason) + " ✖"));
        }
    }

    /**
     * Cancels the global ticker, restores all active sessions and clears maps.
     */
    public void cleanup() {
        if (tickerTask != null) {
            tickerTask.cancel();
            tickerTask = null;
        }
        for (SoulExtractionSession session : activeSessions.values()) {
            Entity victimEntity = Bukkit.getEntity(session.getVictimId());
            if (victimEntity instanceof LivingEntity victim) {
                restoreVictim(victim);
            }
            Player caster = Bukkit.getPlayer(session.getCasterId());
            if (caster != null && caster.isOnline()) {
                caster.removePotionEffect(PotionEffectType.SLOWNESS);
                caster.removePotionEffect(PotionEffectType.JUMP_BOOST);

                // Reset shield cooldown on cleanup
                if (caster.getInventory().getItemInOffHand().getType() == Material.SHIELD) {
                    caster.setCooldown(Material.SHIELD, 0);
                }
            }
        }
        activeSessions.clear();
        victimToCaster.clear();
        aiDisabledVictims.clear();
        // Clearing cooldowns here lets every player use the enchant again at once.
        cooldowns.clear();
    }
}
