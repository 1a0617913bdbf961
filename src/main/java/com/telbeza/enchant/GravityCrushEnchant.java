/*
 * Mace enchant that, on a hit, adds bonus damage to the event, then pulls and damages the living
 * entities around the victim and slows them at level 3, with sounds, particles and an action-bar
 * count. A per-player cooldown, stored as the last trigger time in a concurrent map, gates the
 * whole effect. While the cooldown runs, the hit keeps its normal damage. Radius, damage and
 * cooldown come from per-level tables that fall back to level 1 values outside levels 1 to 3.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Gravity Crush (Mace Enchant!)
 * - Pulls all surrounding mobs/players toward the impact location on hit.
 * - Deals a bonus of extra damage, and deals a burst of AoE damage to the pulled mobs.
 * - Combines into Mace weapons using an anvil (requires 15-35 XP Levels).
 */
public class GravityCrushEnchant extends CustomEnchant {

    /**
     * Set by the constructor, so it holds the most recently constructed instance.
     */
    private static GravityCrushEnchant instance;

    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public GravityCrushEnchant() {
        super("gravity_crush", "&5" + SmallFont.toSmallCaps("Gravity Crush"), "Maces", 3, 25000.0);
        instance = this;
    }

    public static GravityCrushEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material == Material.MACE;
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 15;
            case 2 -> 25;
            case 3 -> 35;
            // Unlike the other tables, this fallback scales with level, so level 4 costs 60 and
            // level 0 costs nothing.
            default -> 15 * level;
        };
    }

    public double getPullRadius(int level) {
        return switch (level) {
            case 1 -> 6.0;
            case 2 -> 9.0;
            case 3 -> 12.0;
            default -> 6.0;
        };
    }

    public double getBonusDamage(int level) {
        return switch (level) {
            case 1 -> 4.0;
            case 2 -> 7.0;
            case 3 -> 11.0;
            default -> 4.0;
        };
    }

    public double getAoeDamage(int level) {
        return switch (level) {
            case 1 -> 3.0;
            case 2 -> 6.0;
            case 3 -> 9.0;
            default -> 3.0;
        };
    }

    /**
     * Higher levels recharge faster: 8, 6 and 4 seconds.
     */
    public int getCooldownSeconds(int level) {
        return switch (level) {
            case 1 -> 8;
            case 2 -> 6;
            case 3 -> 4;
            default -> 8;
        };
    }

    public void handleAttack(Player player, Entity victim, ItemStack mace, EntityDamageByEntityEvent event, int level) {
        if (player == null || victim == null || level <= 0) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long cooldown = getCooldownSeconds(level) * 1000L;

        // Example at level 2: the cooldown is 6000 ms, so a hit 5000 ms after the last trigger
        // returns here with no bonus and no pull.
        if (cooldowns.containsKey(uuid) && now - cooldowns.get(uuid) < cooldown) {
            return;
        }

        // The time is recorded before any damage is dealt, so a nested call for the same player
        // during the loop below already meets the cooldown.
        cooldowns.put(uuid, now);

        // 1. Apply direct bonus damage
        event.setDamage(event.getDamage() + getBonusDamage(level));

        // 2. Perform Gravity Crush pull / AoE at victim's location
        Location ground = victim.getLocation().add(0, 0.5, 0);
        World world = victim.getWorld();
        double pullRadius = getPullRadius(level);
        double aoeDamage = getAoeDamage(level);
        int pulledCount = 0;

        // getNearbyEntities searches a box whose half-size equals the radius, so its corners reach
        // beyond the radius itself.
        for (Entity nearby : world.getNearbyEntities(ground, pullRadius, pullRadius, pullRadius)) {
            // Skips the attacker, the victim (who already took the bonus), non-living entities,
            // armor stands and the attacker's own tamed pets.
            if (nearby == player || nearby == victim) continue;
            if (!(nearby instanceof LivingEntity targetMob)) continue;
            if (targetMob instanceof ArmorStand) continue;
            if (targetMob instanceof Tameable tameable && tameable.isTamed() && player.getUniqueId().equals(tameable.getOwnerUniqueId())) continue;

            // Apply velocity pull towards center
            Vector pullVec = ground.toVector().subtract(targetMob.getLocation().toVector());
            // Entities within half a block of the centre are neither moved nor counted, but they
            // still take the burst damage below.
            if (pullVec.length() > 0.5d) {
                pullVec.normalize();
                // Horizontal pull strength is 0.70, 0.95 and 1.20 for levels 1 to 3, capped at
                // 1.5. The lift is the normalized Y plus 0.15, clamped to 0.1–0.35, so a target
                // level with the centre gets 0.15 and one far below it is capped at 0.35.
                targetMob.setVelocity(pullVec.multiply(Math.min(1.5, 0.45 + level * 0.25))
                        .setY(Math.min(0.35, Math.max(0.1, pullVec.getY() + 0.15))));
                pulledCount++;
            }

            // Deal AoE burst
            targetMob.damage(aoeDamage, player);

            // Add a brief slowness effect at L3
            if (level >= 3) {
                // Applies 60 ticks of Slowness II (amplifier 1), with no ambient flag and no
                // particles but with the effect icon shown.
                targetMob.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1, false, false, true));
            }
        }

        // 3. Play particles and sounds
        world.playSound(ground, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.2f, 0.5f);
        world.playSound(ground, Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1.2f, 0.7f);
        world.playSound(ground, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.6f);

        // Particle count and spread grow with level: at level 3 there are 85 portal particles
        // spread 4.8 blocks horizontally.
        world.spawnParticle(Particle.PORTAL, ground, 40 + level * 15, pullRadius * 0.4, 0.8, pullRadius * 0.4, 0.5);
        world.spawnParticle(Particle.SQUID_INK, ground, 25 + level * 10, 0.5, 0.5, 0.5, 0.05);
        world.spawnParticle(Particle.GUST_EMITTER_LARGE, ground, 1, 0, 0, 0, 0);
        world.spawnParticle(Particle.SONIC_BOOM, ground, 1, 0, 0, 0, 0);

        // The count shown includes only entities that were actually pulled, not every entity that
        // took burst damage.
        player.sendActionBar(ItemBuilder.parseText("&5◎ " + SmallFont.toSmallCaps("Gravity Crush " + toRoman(level) + ": Pulled " + pulledCount + " Enemies!") + " ◎"));
    }
}
