/*
 * Scales melee damage for swords and axes by how much of the attacker's health is missing, then
 * plays hit effects whose strength follows the same ratio. handleAttack reads current and maximum
 * health, turns the missing fraction into a percent bonus through getMaxBonusPercent, and
 * multiplies the damage already set on the passed event, so it only has an effect while that event
 * can still be changed. The constructor stores itself in the static instance, so getInstance
 * returns null until one object is built and the newest one afterwards.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public class BerserkEnchant extends CustomEnchant {

    private static BerserkEnchant instance;

    public BerserkEnchant() {
        super("berserk", "&c" + SmallFont.toSmallCaps("Berserk"), "Swords & Axes", 3, 15000.0);
        instance = this;
    }

    public static BerserkEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        String name = material.name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 15;
            case 2 -> 25;
            case 3 -> 35;
            // Levels 1 to 3 use the table; any other level falls back to 15 per level, e.g. level
            // 4 needs 60 and level 0 needs 0.
            default -> 15 * level;
        };
    }

    /** Максимальный бонус урона при 0% HP (в процентах). */
    public double getMaxBonusPercent(int level) {
        return switch (level) {
            case 1 -> 40.0;   // макс +40% при 0 HP
            case 2 -> 80.0;   // макс +80% при 0 HP
            case 3 -> 130.0;  // макс +130% при 0 HP (удар выше базового!)
            // Other levels scale linearly, e.g. level 4 gives a 160% maximum.
            default -> 40.0 * level;
        };
    }

    public void handleAttack(Player attacker, Entity target, ItemStack weapon, EntityDamageByEntityEvent event, int level) {
        if (attacker == null || target == null || level <= 0) return;

        double health = attacker.getHealth();
        AttributeInstance maxHealthAttr = attacker.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // The attribute value is preferred; the player's own max-health getter is used only when
        // the attribute is absent.
        double maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : attacker.getMaxHealth();

        // Доля потерянного HP: 0.0 (full HP) .. 1.0 (0 HP)
        double lostRatio = Math.clamp(1.0 - (health / maxHealth), 0.0, 1.0);

        // Минимальный порог чтобы не спамить на 100% HP
        if (lostRatio < 0.05) return;

        // Example: level 2 with 5 of 20 HP gives lostRatio 0.75, bonus 80 * 0.75 = 60%, multiplier
        // 1.6, so a 10-damage hit becomes 16 and also reaches the 0.75 effects branch.
        double bonusPercent = getMaxBonusPercent(level) * lostRatio;
        double multiplier = 1.0 + (bonusPercent / 100.0);
        event.setDamage(event.getDamage() * multiplier);

        // Визуальные эффекты — чем ниже HP, тем ярче!
        Location loc = target.getLocation().add(0, 1, 0);
        World world = target.getWorld();

        // The 0.75 branch sits inside the 0.5 branch, so very low health plays both sets of
        // effects.
        if (lostRatio >= 0.5) {
            world.playSound(loc, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.2f, 0.7f);
            world.spawnParticle(Particle.CRIT, loc, 15, 0.4, 0.4, 0.4, 0.15);
            world.spawnParticle(Particle.DAMAGE_INDICATOR, loc, 6, 0.3, 0.3, 0.3, 0.05);

            if (lostRatio >= 0.75) {
                // Яростный рёв на низком HP — Ravager + Warden
                world.playSound(loc, Sound.ENTITY_RAVAGER_ATTACK, 0.7f, 1.4f);
                world.spawnParticle(Particle.ANGRY_VILLAGER, loc, 5, 0.3, 0.3, 0.3, 0.0);
                attacker.playSound(attacker.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 1.2f);
            }
        }

        // The shown bonus is rounded to a whole percent, e.g. 59.6 is shown as 60.
        attacker.sendActionBar(ItemBuilder.parseText("&c⚔ " +
                SmallFont.toSmallCaps("Berserk " + toRoman(level) + ": +" + String.format("%.0f", bonusPercent) + "% DMG") + " ⚔"));
    }
}
