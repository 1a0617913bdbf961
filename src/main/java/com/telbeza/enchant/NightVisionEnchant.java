/*
 * Keeps a strong night vision effect on players wearing a helmet with this enchant and takes it
 * away when the helmet comes off. handleArmorChange reacts to head-slot changes at once, while
 * tickAll rechecks each online player's helmet and refreshes the short-lived effect. activePlayers
 * records who has the effect from this enchant; it decides whether applying should notify and
 * whether removal runs. cleanup strips the effect from everyone tracked and empties the set.
 */
package com.telbeza.enchant;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class NightVisionEnchant extends CustomEnchant {

    private static NightVisionEnchant instance;
    /**
     * Concurrent set of tracked UUIDs; the return values of add and remove double as the "newly
     * added" and "was active" checks.
     */
    private final Set<UUID> activePlayers = ConcurrentHashMap.newKeySet();

    /**
     * The amplifier also marks the effect for removal: only night vision at this amplifier or
     * higher is stripped, so a weaker effect from another source stays in place.
     */
    public static final int EFFECT_AMPLIFIER = 9;
    /**
     * 300 ticks is 15 seconds at 20 ticks per second, so the effect lapses unless applyNightVision
     * runs again before then.
     */
    public static final int DURATION_TICKS = 300;

    public NightVisionEnchant() {
        super("night_vision", "&a" + SmallFont.toSmallCaps("Night Vision"), "Helmets", 1, 15_000.0);
        instance = this;
    }

    public static NightVisionEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material.name().endsWith("_HELMET") || material == Material.TURTLE_HELMET;
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return 15;
    }

    public void applyNightVision(Player player, boolean notifyIfNew) {
        if (player == null || !player.isOnline()) return;

        // The flags turn off the ambient look and particles and keep the icon; reapplying
        // refreshes the duration.
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.NIGHT_VISION,
                DURATION_TICKS,
                EFFECT_AMPLIFIER,
                false,
                false,
                true
        ));

        // The notification fires only for a player not yet tracked, and only when the caller asks
        // for it.
        if (activePlayers.add(player.getUniqueId()) && notifyIfNew) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.8f);
            player.sendActionBar(ItemBuilder.parseText("&a✦ " + SmallFont.toSmallCaps("Night Vision X Active") + " ✦"));
        }
    }

    public void removeNightVision(Player player, boolean notify) {
        if (player == null || !player.isOnline()) return;

        boolean wasActive = activePlayers.remove(player.getUniqueId());
        if (wasActive) {
            PotionEffect existing = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
            if (existing != null && existing.getAmplifier() >= EFFECT_AMPLIFIER) {
                player.removePotionEffect(PotionEffectType.NIGHT_VISION);
            }

            if (notify) {
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.4f);
                player.sendActionBar(ItemBuilder.parseText("&7✦ " + SmallFont.toSmallCaps("Night Vision Deactivated") + " ✦"));
            }
        }
    }

    public void handleArmorChange(Player player, PlayerArmorChangeEvent event) {
        // Ignores every armor change except the helmet slot.
        if (event.getSlotType() != PlayerArmorChangeEvent.SlotType.HEAD) return;

        ItemStack newHelmet = event.getNewItem();
        ItemStack oldHelmet = event.getOldItem();

        boolean wearingNew = newHelmet != null && getLevel(newHelmet) > 0;
        boolean wearingOld = oldHelmet != null && getLevel(oldHelmet) > 0;

        // A new enchanted helmet wins even if the old one was enchanted too, so swapping between
        // two such helmets refreshes the effect without removing it.
        if (wearingNew) {
            applyNightVision(player, true);
        } else if (wearingOld) {
            removeNightVision(player, true);
        }
    }

    public void tickAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            ItemStack helmet = player.getInventory().getHelmet();
            boolean hasEnchant = helmet != null && getLevel(helmet) > 0;

            if (hasEnchant) {
                // Notifies only when the player is not yet tracked, e.g. the first check after
                // they put the helmet on.
                applyNightVision(player, !activePlayers.contains(player.getUniqueId()));
            } else if (activePlayers.contains(player.getUniqueId())) {
                removeNightVision(player, true);
            }
        }
    }

    public void cleanup() {
        for (UUID uuid : activePlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                PotionEffect existing = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
                if (existing != null && existing.getAmplifier() >= EFFECT_AMPLIFIER) {
                    player.removePotionEffect(PotionEffectType.NIGHT_VISION);
                }
            }
        }
        activePlayers.clear();
    }
}
