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
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Emergency Sonic Blast Enchantment (Max Level 3, Economic Value: 15k)
 * Applies to chestplates.
 * Cooldown: 60s (L1), 45s (L2), 30s (L3).
 * Pushes monsters and other players within 15 blocks away from the wearer.
 * From Lv2 on, also deals 3 hearts of damage.
 */
public class SonicBlastEnchant extends CustomEnchant {

    private static SonicBlastEnchant instance;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public SonicBlastEnchant() {
        super("sonic_blast", "&d" + SmallFont.toSmallCaps("Sonic Blast"), "Chestplate Armors", 3, 15000.0);
        instance = this;
    }

    public static SonicBlastEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        // Applies to standard chestplates
        return material != null && material.name().endsWith("_CHESTPLATE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 6;
            case 2 -> 10;
            case 3 -> 14;
            default -> 6;
        };
    }

    /**
     * Gets emergency blast cooldown duration.
     * Level 1: 60 seconds
     * Level 2: 45 seconds
     * Level 3: 30 seconds
     *
     * @param level level integer.
     * @return cooldown in seconds.
     */
    public int getCooldownSeconds(int level) {
        return switch (level) {
            case 1 -> 60;
            case 2 -> 45;
            case 3 -> 30;
            default -> 60;
        };
    }

    /**
     * Triggers the emergency blast unless it is still on cooldown.
     *
     * @param player wearing player.
     * @param level equipped sonic blast level.
     */
    public void checkAndTrigger(Player player, int level) {
        if (level <= 0) return;

        long now = System.currentTimeMillis();
        // For example, level 2 gives 45 * 1000 = 45000 ms, and unknown levels fall back to 60000
        // ms.
        long cooldownMs = getCooldownSeconds(level) * 1000L;

        Long last = cooldowns.get(player.getUniqueId());
        // Calls inside the window return silently. The timestamp is stored before the blast, so
        // only the first call in each window triggers.
        if (last != null && (now - last) < cooldownMs) {
            return;
        }

        cooldowns.put(player.getUniqueId(), now);
        triggerSonicBlast(player, level);
    }

    private void triggerSonicBlast(Player player, int level) {
        Location loc = player.getLocation();
        
        // Sonic sounds
        player.getWorld().playSound(loc, Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.5f, 1.0f);
        player.getWorld().playSound(loc, Sound.ENTITY_WARDEN_SONIC_BOOM, 2.5f, 1.0f);

        // Entities within 15 blocks horizontally and 10 blocks vertically
        List<Entity> nearby = player.getNearbyEntities(15.0, 10.0, 15.0);
        int hitCount = 0;

        for (Entity entity : nearby) {
            // The entity != player check keeps the wearer out of the push and damage.
            if (entity instanceof LivingEntity living && entity != player) {
                // Only monsters OR players
                if (living instanceof Monster || living instanceof Player) {
                    
                    // Push away from the player
                    Vector direction = living.getLocation().toVector().subtract(loc.toVector());
                    // An entity closer than 0.1 blocks would give a near-zero vector that cannot
                    // be normalized, so it is pushed along +X instead.
                    if (direction.lengthSquared() < 0.01) {
                        direction = new Vector(1, 0, 0);
                    }
                    direction.normalize();

                    // After normalizing, the horizontal speed is 2.8. The vertical speed is always
                    // replaced by 0.75, so height differences never change the lift.
                    direction.multiply(2.8);
                    direction.setY(0.75); // Slight wind lift

                    living.setVelocity(direction);

                    // Spawn sonic particles
                    living.getWorld().spawnParticle(Particle.SONIC_BOOM, living.getLocation().add(0, 1.2, 0), 1);

                    // Deal damage from level 2 on
                    if (level >= 2) {
                        // 6.0 health points equals three hearts.
                        living.damage(6.0, player);
                    }
                    hitCount++;
                }
            }
        }

        // Sonic boom at the player
        loc.getWorld().spawnParticle(Particle.SONIC_BOOM, loc.clone().add(0, 1.0, 0), 2);

        player.sendMessage(ItemBuilder.parseText("&3&l[Sonic Blast] " + SmallFont.toSmallCaps("Emergency blast triggered! Pushed") + " &e" + hitCount + " " + SmallFont.toSmallCaps("enemies 30 blocks away!")));
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        if (item == null || !isApplicable(item.getType())) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();

        Component enchantComp = ItemBuilder.parseText("&3" + SmallFont.toSmallCaps("Sonic Blast " + toRoman(level)));

        String plainStyledName = PlainTextComponentSerializer.plainText().serialize(
            ItemBuilder.parseText("&3" + SmallFont.toSmallCaps("Sonic Blast"))
        );
        // An existing Sonic Blast lore line is dropped before the new one is put at the top, so
        // re-applying replaces the line.
        lore.removeIf(c -> PlainTextComponentSerializer.plainText().serialize(c).startsWith(plainStyledName));
        lore.add(0, enchantComp);

        meta.lore(lore);
        item.setItemMeta(meta);
        return true;
    }
}
