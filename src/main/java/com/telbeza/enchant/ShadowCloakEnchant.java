/*
 * Turns sneaking in enchanted boots into a timed burst of invisibility and speed, with duration,
 * cooldown and XP cost chosen per level. handleSneak starts the cloak when it is neither running
 * nor cooling down, and breakStealth ends a running cloak early. Two UUID-keyed maps hold the
 * state: cooldowns stores each activation's start time, and activeCloakUntil stores when the cloak
 * ends, which isCloaked compares against the clock.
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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ShadowCloakEnchant extends CustomEnchant {

    private static ShadowCloakEnchant instance;
    /**
     * Holds the time a cloak started, not when its cooldown ends, so handleSneak subtracts it from
     * now.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Expired entries stay until breakStealth removes them or the next activation overwrites them.
     */
    private final Map<UUID, Long> activeCloakUntil = new ConcurrentHashMap<>();

    public ShadowCloakEnchant() {
        super("shadow_cloak", "&8" + SmallFont.toSmallCaps("Shadow Cloak"), "Boots", 5, 15_000.0);
        instance = this;
    }

    public static ShadowCloakEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material.name().endsWith("_BOOTS");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 10;
            case 2 -> 18;
            case 3 -> 26;
            case 4 -> 34;
            case 5 -> 45;
            // Levels above 5 or below 1 fall back to 10 per level.
            default -> 10 * level;
        };
    }

    public int getDurationSeconds(int level) {
        return switch (level) {
            case 1 -> 4;
            case 2 -> 7;
            case 3 -> 10;
            case 4 -> 14;
            case 5 -> 20;
            // The fallback scales at 4 seconds per level, e.g. level 6 gives 24.
            default -> 4 * level;
        };
    }

    /**
     * Counted from activation, so the cloak time is part of it. Level 1 lasts 4 s and can be
     * reused 35 s after it began, while at level 5 the 20 s cloak outlasts the 10 s cooldown and
     * isCloaked is what blocks reuse.
     */
    public int getCooldownSeconds(int level) {
        return switch (level) {
            case 1 -> 35;
            case 2 -> 28;
            case 3 -> 22;
            case 4 -> 16;
            case 5 -> 10;
            default -> 35;
        };
    }

    public boolean isCloaked(Player player) {
        if (player == null) return false;
        Long until = activeCloakUntil.get(player.getUniqueId());
        return until != null && System.currentTimeMillis() < until;
    }

    public void handleSneak(Player player, boolean sneaking, ItemStack boots) {
        // Only the press into sneak triggers; releasing sneak does nothing.
        if (!sneaking || player == null || boots == null) return;

        int level = getLevel(boots);
        if (level <= 0) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Sneaking again never extends or restarts a running cloak.
        if (isCloaked(player)) return;
        long cooldownMillis = getCooldownSeconds(level) * 1000L;
        if (cooldowns.containsKey(uuid) && now - cooldowns.get(uuid) < cooldownMillis) return;

        cooldowns.put(uuid, now);

        int durationSec = getDurationSeconds(level);
        activeCloakUntil.put(uuid, now + durationSec * 1000L);

        // Seconds convert to ticks at 20 per second, e.g. 10 s is 200 ticks; amplifier 0 is the
        // first level of each effect.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, durationSec * 20, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationSec * 20, 0, false, false, true));

        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world != null) {
            world.spawnParticle(Particle.SQUID_INK, loc.clone().add(0, 0.4, 0), 25, 0.35, 0.5, 0.35, 0.04);
            world.spawnParticle(Particle.SMOKE, loc.clone().add(0, 0.3, 0), 20, 0.3, 0.4, 0.3, 0.05);
            world.spawnParticle(Particle.PORTAL, loc.clone().add(0, 0.5, 0), 20, 0.4, 0.6, 0.4, 0.1);
            world.playSound(loc, Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 0.8f, 1.2f);
            world.playSound(loc, Sound.ENTITY_PHANTOM_FLAP, 0.6f, 1.6f);
        }

        player.sendActionBar(ItemBuilder.parseText("&8✦ " + SmallFont.toSmallCaps("Shadow Cloak " + toRoman(level) + " Active (" + durationSec + "s)") + " ✦"));
        player.sendMessage(ItemBuilder.parseText("&8[Glitch-Enc] &7" + SmallFont.toSmallCaps("You vanished into the shadows for ") + "&f" + durationSec + SmallFont.toSmallCaps(" seconds!")));
    }

    /**
     * Leaves the cooldown entry untouched, so breaking a cloak early does not shorten the wait
     * before the next one.
     */
    public void breakStealth(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();

        // Does nothing unless the player's cloak is still on; the entry of a cloak that ran out is
        // only cleared. It removes both effect types whatever their source.
        Long until = activeCloakUntil.remove(uuid);
        if (until != null && System.currentTimeMillis() < until) {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            player.removePotionEffect(PotionEffectType.SPEED);

            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world != null) {
                world.playSound(loc, Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS, 0.6f, 1.4f);
                world.spawnParticle(Particle.SMOKE, loc.clone().add(0, 0.5, 0), 10, 0.2, 0.4, 0.2, 0.03);
            }

            player.sendActionBar(ItemBuilder.parseText("&7✦ " + SmallFont.toSmallCaps("Shadow Cloak Broken!") + " ✦"));
        }
    }
}
