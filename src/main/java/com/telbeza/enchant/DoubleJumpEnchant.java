/*
 * Boots enchant that launches a player forward and upward with a level-dependent strength, plus
 * sounds, particles and an action-bar message. performDoubleJump sets the velocity and records the
 * time of the jump per player in a concurrent map. hasRecentDoubleJump treats that record as live
 * for six seconds and removes it lazily once it has expired, while clearRecentDoubleJump removes
 * it early. The applyToItem override limits the enchant to boots and writes its own lore line.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class DoubleJumpEnchant extends CustomEnchant {

    /**
     * Set by the constructor, so it holds the most recently constructed instance and is null until
     * one exists.
     */
    private static DoubleJumpEnchant instance;

    /**
     * Maps each player's UUID to the time of their last double jump, in milliseconds.
     */
    private final Map<UUID, Long> recentDoubleJumps = new ConcurrentHashMap<>();

    public DoubleJumpEnchant() {
        super("double_jump", "&b" + SmallFont.toSmallCaps("Double Jump"), "Boots", 3, 15000.0);
        instance = this;
    }

    public static DoubleJumpEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material.name().endsWith("_BOOTS");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // Levels outside 1 to 3 fall back to the level 1 cost, in the same way the strength tables
        // below fall back to level 1 values.
        return switch (level) {
            case 1 -> 10;
            case 2 -> 18;
            case 3 -> 25;
            default -> 10;
        };
    }

    public double getUpwardPower(int level) {
        return switch (level) {
            case 1 -> 0.70d;
            case 2 -> 0.90d;
            case 3 -> 1.15d;
            default -> 0.70d;
        };
    }

    public double getForwardMultiplier(int level) {
        return switch (level) {
            case 1 -> 0.75d;
            case 2 -> 1.05d;
            case 3 -> 1.35d;
            default -> 0.75d;
        };
    }

    public boolean hasRecentDoubleJump(UUID uuid) {
        Long jumpTime = recentDoubleJumps.get(uuid);
        if (jumpTime == null) return false;
        // A record older than six seconds counts as expired and is removed here, so a stale entry
        // does not stay in the map.
        if (System.currentTimeMillis() - jumpTime > 6000L) {
            recentDoubleJumps.remove(uuid);
            return false;
        }
        return true;
    }

    public void clearRecentDoubleJump(UUID uuid) {
        recentDoubleJumps.remove(uuid);
    }

    public void performDoubleJump(Player player, int level) {
        if (level <= 0) return;

        Vector direction = player.getLocation().getDirection();
        // Flattening the look vector makes forward speed independent of pitch, so upward speed
        // comes only from getUpwardPower.
        direction.setY(0);
        // Looking straight up or down leaves a near-zero horizontal vector. It is left
        // unnormalized to avoid dividing by that length, so the jump becomes almost purely
        // vertical.
        if (direction.lengthSquared() > 0.001d) {
            direction.normalize();
        }

        double forwardMultiplier = getForwardMultiplier(level);
        double upwardPower = getUpwardPower(level);

        // Example at level 2, facing along negative Z: the velocity becomes (0, 0.90, -1.05).
        player.setVelocity(direction.multiply(forwardMultiplier).setY(upwardPower));
        // Clears any fall distance built up before the jump, so a later landing is measured from
        // the launch.
        player.setFallDistance(0f);
        // Starts the six-second window that hasRecentDoubleJump reads.
        recentDoubleJumps.put(player.getUniqueId(), System.currentTimeMillis());

        Location location = player.getLocation();
        World world = location.getWorld();
        if (world != null) {
            world.playSound(location, Sound.ENTITY_WIND_CHARGE_WIND_BURST, 0.9f, 1.3f);
            world.playSound(location, Sound.ENTITY_PHANTOM_FLAP, 1.0f, 1.4f);
            world.spawnParticle(Particle.CLOUD, location, 15, 0.3d, 0.1d, 0.3d, 0.05d);
            world.spawnParticle(Particle.GUST, location, 2);

            // Levels 2 and above add firework particles.
            if (level >= 2) {
                world.spawnParticle(Particle.FIREWORK, location, 10, 0.2d, 0.2d, 0.2d, 0.04d);
            }
        }

        player.sendActionBar(ItemBuilder.parseText("&b✦ " + SmallFont.toSmallCaps("Double Jump " + toRoman(level)) + " ✦"));
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        // Rejects any item that is not boots. Unlike the base method, it does not set the glint
        // override; updateItemGlintAndVisuals sets it when it reapplies the enchant.
        if (item == null || !isApplicable(item.getType())) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();

        String newEnchantLore = "&b" + SmallFont.toSmallCaps("Double Jump " + toRoman(level));
        Component newEnchantLoreComponent = ItemBuilder.parseText(newEnchantLore);

        // The prefix to remove is the plain text of the enchant's name, so an older Double Jump
        // line is replaced whatever its level.
        String nameStripped = PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Double Jump")));
        lore.removeIf(comp -> {
            String compStripped = PlainTextComponentSerializer.plainText().serialize(comp);
            return compStripped.startsWith(nameStripped);
        });

        lore.add(0, newEnchantLoreComponent);
        meta.lore(lore);
        item.setItemMeta(meta);
        return true;
    }
}
