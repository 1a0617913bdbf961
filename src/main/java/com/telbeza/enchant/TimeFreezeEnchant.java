/*
 * Implements a clock enchant that, on activation, freezes living entities inside a cube around the
 * caster for a level-based time, with a per-player cooldown. handleActivate checks the cooldown,
 * gathers targets, switches off mob AI or strips player movement with walk speed and potion
 * effects, then schedules one expiry task per cast that undoes this. The shared sets record frozen
 * players, mobs and active casters for other code to query. freezeCounts counts overlapping casts
 * on the same entity so that only its last expiry restores it. unfreeze restores entities that
 * leave early, and cleanup cancels recorded expiries and restores everything still marked frozen.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.Collection;
import java.util.Collections;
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
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class TimeFreezeEnchant extends CustomEnchant {

    /**
     * Set by the constructor, so getInstance returns the most recently constructed enchant, or
     * null before any exists.
     */
    private static TimeFreezeEnchant instance;

    // Cooldown management
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    // Active states
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs of frozen mobs, read by isMobFrozen and isEntityFrozen; entries leave at expiry, in
     * unfreeze or in cleanup.
     */
    private final Set<UUID> frozenMobs = ConcurrentHashMap.newKeySet();
    // Frozen mobs whose AI the freeze switched off
    private final Set<UUID> aiDisabledMobs = ConcurrentHashMap.newKeySet();
    // Pending expiries per frozen entity, so overlapping freezes end with the last one
    private final Map<UUID, Integer> freezeCounts = new ConcurrentHashMap<>();
    /**
     * Newest scheduled expiry per caster UUID; a recast by the same caster replaces the stored
     * task, and cleanup cancels what is stored here.
     */
    private final Map<UUID, BukkitTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Casters with a freeze running: added on every accepted cast and removed by the newest cast's
     * expiry, removeCaster or cleanup.
     */
    private final Set<UUID> activeCasters = ConcurrentHashMap.newKeySet();

    public TimeFreezeEnchant() {
        // Hands the id, a colour-coded small-caps display name and fixed values to CustomEnchant,
        // then records this object as the shared instance.
        super("time_freeze", "&b" + SmallFont.toSmallCaps("Time Freeze"), "Clocks", 3, 30000.0);
        instance = this;
    }

    public static TimeFreezeEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material == Material.CLOCK;
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // Levels 1 to 3 use the table; any other level costs 20 per level, so level 4 needs 80 and
        // level 0 needs 0.
        return switch (level) {
            case 1 -> 20;
            case 2 -> 30;
            case 3 -> 45;
            default -> 20 * level;
        };
    }

    public double getRadius(int level) {
        // Used as the half-size of a box on every axis, not a sphere; unknown levels fall back to
        // level 1's 150 blocks.
        return switch (level) {
            case 1 -> 150.0;
            case 2 -> 300.0;
            case 3 -> 500.0;
            default -> 150.0;
        };
    }

    public int getDurationSeconds(int level) {
        // Converted to ticks at 20 per second, so level 3 freezes for 200 ticks.
        return switch (level) {
            case 1 -> 6;
            case 2 -> 8;
            case 3 -> 10;
            default -> 6;
        };
    }

    public int getCooldownSeconds(int level) {
        // Measured from the moment of the cast, not from the expiry, so at level 3 a new cast is
        // allowed 50 seconds after a 10 second freeze ends.
        return switch (level) {
            case 1 -> 180;
            case 2 -> 120;
            case 3 -> 60;
            default -> 180;
        };
    }

    public boolean isPlayerFrozen(Player player) {
        if (player == null) return false;
        return frozenPlayers.contains(player.getUniqueId());
    }

    public boolean isMobFrozen(UUID uuid) {
        if (uuid == null) return false;
        return frozenMobs.contains(uuid);
    }

    public boolean isEntityFrozen(Entity entity) {
        if (entity == null) return false;
        return isEntityFrozen(entity.getUniqueId());
    }

    public boolean isEntityFrozen(UUID uuid) {
        if (uuid == null) return false;
        return frozenPlayers.contains(uuid) || frozenMobs.contains(uuid);
    }

    public boolean isCasterActive(Player player) {
        if (player == null) return false;
        return activeCasters.contains(player.getUniqueId());
    }

    public boolean isCasterActive(UUID uuid) {
        if (uuid == null) return false;
        return activeCasters.contains(uuid);
    }

    /**
     * Only clears the active-caster flag; the pending expiry and the frozen targets are left as
     * they are.
     */
    public void removeCaster(UUID uuid) {
        if (uuid != null) {
            activeCasters.remove(uuid);
        }
    }

    /**
     * Restores a frozen player who leaves, or a frozen mob whose chunk unloads, before the server
     * saves it; the expiry no longer reaches an entity that has gone.
     */
    public void unfreeze(Entity entity) {
        // Mob AI is switched back on only when the mob was marked frozen and its AI was switched
        // off by a freeze; the freezeCounts entry is left for the pending expiry to count down.
        if (entity instanceof Mob mob && frozenMobs.remove(mob.getUniqueId()) && aiDisabledMobs.remove(mob.getUniqueId())) {
            mob.setAI(true);
        }
        // Returns unless the player was marked frozen; walk speed goes back to 0.2, the Bukkit
        // default, not to any earlier custom value.
        if (!(entity instanceof Player player) || !frozenPlayers.remove(player.getUniqueId())) return;
        player.setWalkSpeed(0.2f);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
    }

    public void handleActivate(Player player, ItemStack item, int level) {
        // Null player or item and levels of zero or less do nothing and set no cooldown.
        if (player == null || item == null || level <= 0) return;

        UUID uuid = player.getUniqueId();
        long nowMillis = System.currentTimeMillis();
        // For example level 2 gives 120 000 ms.
        long cooldownMillis = getCooldownSeconds(level) * 1000L;

        // Enforce per-player cooldown
        if (cooldowns.containsKey(uuid)) {
            long lastUsedMillis = cooldowns.get(uuid);
            long elapsedMillis = nowMillis - lastUsedMillis;
            // Ops and holders of the bypass permission skip the check, so they can cast again
            // while their earlier freeze is still running.
            if (elapsedMillis < cooldownMillis && !player.isOp() && !player.hasPermission("telbeza.bypass.timefreeze")) {
                long remainingMillis = cooldownMillis - elapsedMillis;
                // Round remaining time up to whole seconds
                long remainingSeconds = (remainingMillis + 999L) / 1000L;
                long minutes = remainingSeconds / 60L;
                long seconds = remainingSeconds % 60L;
                String timeLeft = minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";

                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                player.sendActionBar(ItemBuilder.parseText("&c✦ " + SmallFont.toSmallCaps("Time Freeze Cooldown: " + timeLeft + " left") + " ✦"));
                return;
            }
        }

        // Set last used time cooldown
        cooldowns.put(uuid, nowMillis);
        // The cooldown and caster flag are recorded before the world is checked and targets are
        // gathered.
        activeCasters.add(uuid);

        double radius = getRadius(level);
        int durationSeconds = getDurationSeconds(level);
        // The same tick count sets the potion lengths and the expiry delay, so both end together;
        // for example 8 s becomes 160 ticks.
        int durationTicks = durationSeconds * 20;

        Location castLocation = player.getLocation();
        World world = castLocation.getWorld();
        if (world == null) return;

        // Retrieve all target entities in a box of the given radius around the caster
        Collection<Entity> nearbyEntities = world.getNearbyEntities(castLocation, radius, radius, radius);
        // Captured by the expiry task, which later walks exactly this set of entities.
        Set<LivingEntity> targets = Collections.newSetFromMap(new ConcurrentHashMap<>());

        for (Entity entity : nearbyEntities) {
            // Skip caster and armor stands
            if (entity == player || entity instanceof ArmorStand) continue;

            // Only living entities are targeted, so dropped items and other non-living entities
            // are ignored.
            if (entity instanceof LivingEntity) {
                LivingEntity livingEntity = (LivingEntity) entity;

                // Ignore tamed pets of caster
                if (livingEntity instanceof Tameable) {
                    Tameable pet = (Tameable) livingEntity;
                    // Only pets owned by the caster are spared; pets of other players are frozen
                    // like any other target.
                    if (pet.isTamed() && uuid.equals(pet.getOwnerUniqueId())) {
                        continue;
                    }
                }
                targets.add(livingEntity);
            }
        }

        // Apply freezes
        int affectedCount = 0;
        for (LivingEntity targetEntity : targets) {
            // Counted even when the target is neither a Mob nor a Player, in which case it only
            // gets the particles.
            affectedCount++;
            UUID entityUUID = targetEntity.getUniqueId();
            // Each cast adds one per target; two overlapping casts give a count of 2, so the first
            // expiry only lowers it to 1.
            freezeCounts.merge(entityUUID, 1, Integer::sum);

            if (targetEntity instanceof Mob) {
                Mob mob = (Mob) targetEntity;
                frozenMobs.add(entityUUID);
                // Turning AI off stops self-movement; zeroing velocity also cancels motion already
                // under way. Only AI switched off here is switched on again at expiry.
                if (mob.hasAI()) aiDisabledMobs.add(entityUUID);
                mob.setAI(false);
                mob.setVelocity(new Vector(0, 0, 0));
            } else if (targetEntity instanceof Player) {
                Player targetPlayer = (Player) targetEntity;
                frozenPlayers.add(entityUUID);

                // Set walk speed to 0, set velocity to 0, and add frozen potions
                targetPlayer.setWalkSpeed(0.0f);
                targetPlayer.setVelocity(new Vector(0, 0, 0));
                // All three effects have ambient, particles and icon switched off, so the frozen
                // player sees no effect icons.
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 255, false, false, false));
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationTicks, 200, false, false, false)); // Blocks jumping
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, durationTicks, 255, false, false, false)); // Prevents breaking blocks

                targetPlayer.sendActionBar(ItemBuilder.parseText("&b⏸ " + SmallFont.toSmallCaps("Frozen in time as a statue by ") + "&f" + player.getName() + " ⏸"));
            }

            // Render freezing effect particles
            targetEntity.getWorld().spawnParticle(Particle.PORTAL, targetEntity.getLocation().add(0, 1, 0), 20, 0.3, 0.6, 0.3, 0.1);
            targetEntity.getWorld().spawnParticle(Particle.ENCHANT, targetEntity.getLocation().add(0, 1, 0), 15, 0.4, 0.5, 0.4, 0.2);
        }

        // Cast local dramatic particle and sound effects
        world.playSound(castLocation, Sound.BLOCK_BELL_RESONATE, 2.0f, 0.5f);
        world.playSound(castLocation, Sound.BLOCK_BEACON_DEACTIVATE, 2.0f, 0.5f);
        world.playSound(castLocation, Sound.BLOCK_CONDUIT_DEACTIVATE, 2.0f, 0.7f);
        world.playSound(castLocation, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.5f, 0.5f);

        world.spawnParticle(Particle.END_ROD, castLocation.clone().add(0, 1, 0), 100, 2.0, 1.0, 2.0, 0.15);
        world.spawnParticle(Particle.SONIC_BOOM, castLocation.clone().add(0, 1, 0), 2, 0, 0, 0, 0);

        // The radius is cast to int for display, so 150.0 shows as "150".
        player.sendActionBar(ItemBuilder.parseText("&b⧗ " + SmallFont.toSmallCaps("Time Freeze " + toRoman(level) + ": Petrified " + affectedCount + " Entities within " + (int)radius + "m for " + durationSeconds + "s!") + " ⧗"));
        player.sendMessage(ItemBuilder.parseText("&b[Glitch-Enc] &7" + SmallFont.toSmallCaps("Time has shattered! Everyone within ") + "&f" + (int)radius + SmallFont.toSmallCaps(" blocks is now a statue for ") + "&b" + durationSeconds + SmallFont.toSmallCaps(" seconds!")));

        // Schedule freeze expiration
        BukkitTask unfreezeTask = Bukkit.getScheduler().runTaskLater(TelbeZaPlugin.getInstance(), () -> {
            // Walks the targets captured at cast time, not the current frozen sets.
            for (LivingEntity targetEntity : targets) {
                // An entity frozen again by another cast stays frozen until the last expiry.
                if (freezeCounts.computeIfPresent(targetEntity.getUniqueId(), (id, count) -> count > 1 ? count - 1 : null) != null) {
                    continue;
                }
                // Dead, removed or offline entities are skipped, and their entries in the frozen
                // sets are not touched here.
                if (targetEntity.isValid()) {
                    UUID entityUUID = targetEntity.getUniqueId();

                    if (targetEntity instanceof Mob) {
                        Mob mob = (Mob) targetEntity;
                        frozenMobs.remove(entityUUID);
                        if (aiDisabledMobs.remove(entityUUID)) {
                            mob.setAI(true);
                        }
                    } else if (targetEntity instanceof Player) {
                        Player targetPlayer = (Player) targetEntity;
                        frozenPlayers.remove(entityUUID);

                        // Restore original speeds and clear potions
                        targetPlayer.setWalkSpeed(0.2f);
                        targetPlayer.removePotionEffect(PotionEffectType.SLOWNESS);
                        targetPlayer.removePotionEffect(PotionEffectType.JUMP_BOOST);
                        targetPlayer.removePotionEffect(PotionEffectType.MINING_FATIGUE);

                        targetPlayer.sendActionBar(ItemBuilder.parseText("&a▶ " + SmallFont.toSmallCaps("Time flow restored!") + " ▶"));
                    }
                }
            }

            // The release sounds play at the original cast location, not at the caster's current
            // position.
            world.playSound(castLocation, Sound.BLOCK_BEACON_ACTIVATE, 1.5f, 1.8f);
            world.playSound(castLocation, Sound.BLOCK_GLASS_BREAK, 1.2f, 1.4f);

            // Clean up maps, unless the caster (an op or bypass holder) cast again since; the
            // newer cast's expiry does it.
            if (cooldowns.get(uuid) != nowMillis) return;
            activeTasks.remove(uuid);
            activeCasters.remove(uuid);

            // The caster may have logged out since casting, so they are looked up again by UUID.
            Player activePlayer = Bukkit.getPlayer(uuid);
            if (activePlayer != null && activePlayer.isOnline()) {
                activePlayer.sendActionBar(ItemBuilder.parseText("&a▶ " + SmallFont.toSmallCaps("Time Freeze ended: Normal actions restored!") + " ▶"));
                activePlayer.playSound(activePlayer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.2f, 1.8f);
            }

        }, durationTicks);

        // Stored after scheduling and replaces any earlier task reference for this caster.
        activeTasks.put(uuid, unfreezeTask);
    }

    /**
     * Cancels the stored expiries first so they cannot run after the restore; cooldowns are kept.
     */
    public void cleanup() {
        // Cancel running tasks
        for (BukkitTask task : activeTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        activeTasks.clear();
        activeCasters.clear();

        // Unfreeze players
        for (UUID uuid : frozenPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.setWalkSpeed(0.2f);
                player.removePotionEffect(PotionEffectType.SLOWNESS);
                player.removePotionEffect(PotionEffectType.JUMP_BOOST);
                player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            }
        }
        frozenPlayers.clear();

        // Unfreeze mobs
        for (UUID uuid : frozenMobs) {
            // Only mobs that can still be looked up, are valid and had their AI switched off by a
            // freeze get AI back.
            Entity entity = Bukkit.getEntity(uuid);
            if (entity instanceof Mob) {
                Mob mob = (Mob) entity;
                if (mob.isValid() && aiDisabledMobs.contains(uuid)) {
                    mob.setAI(true);
                }
            }
        }
        frozenMobs.clear();
        aiDisabledMobs.clear();
        // Clearing the counts means any expiry that still runs sees no key and goes straight to
        // the restore.
        freezeCounts.clear();
    }
}
