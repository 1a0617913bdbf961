package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Sonic Beam Enchantment (Max Level 3, Economic Value: 25k)
 * Applies exclusively to bows. At costs 12, 20, and 30 XP levels.
 * Consumes 1 Echo Shard per shot. The normal arrow is always cancelled; if no Echo Shard
 * is present, displays a notification and plays a shriek sound instead of firing.
 * Shared durability logic with Unbreaking enchantment.
 * Fires a long-range beam of 40, 65, or 100 blocks with directional wind knockbacks.
 */
public class SonicBeamEnchant extends CustomEnchant {

    private static SonicBeamEnchant instance;

    public SonicBeamEnchant() {
        super("sonic_beam", "&b" + SmallFont.toSmallCaps("Sonic Beam"), "Bows", 3, 25000.0);
        instance = this;
    }

    public static SonicBeamEnchant getInstance() {
        return instance;
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 12;
            case 2 -> 20;
            case 3 -> 30;
            // Levels outside 1 to 3 cost 15 levels, not the level 1 cost.
            default -> 15;
        };
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material == Material.BOW;
    }

    /**
     * Gets the beam range limit.
     * Level 1: 40 blocks
     * Level 2: 65 blocks
     * Level 3: 100 blocks
     *
     * @param level enchant level.
     * @return range in blocks.
     */
    public int getBeamRange(int level) {
        return switch (level) {
            case 1 -> 40;
            case 2 -> 65;
            case 3 -> 100;
            default -> 40;
        };
    }

    /**
     * Gets the hitbox damage.
     *
     * @param level level.
     * @return target damage.
     */
    public double getBeamDamage(int level) {
        return switch (level) {
            case 1 -> 18.0;
            case 2 -> 26.0;
            case 3 -> 36.0;
            default -> 18.0;
        };
    }

    /**
     * Checks if player owns at least 1 ECHO_SHARD or is in Creative Mode.
     *
     * @param player shooter.
     * @return boolean condition.
     */
    public boolean hasEchoShard(Player player) {
        // Creative players always pass the check, so they fire without holding any shards.
        if (player.getGameMode() == GameMode.CREATIVE) return true;
        return player.getInventory().contains(Material.ECHO_SHARD);
    }

    /**
     * Subtracts 1 ECHO_SHARD from the player inventory.
     *
     * @param player player.
     * @return success boolean.
     */
    public boolean consumeEchoShard(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) return true;
        // Slots are scanned in index order and one shard is taken from the first stack found.
        // Returns false only when no slot holds a shard.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == Material.ECHO_SHARD) {
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() - 1);
                } else {
                    player.getInventory().setItem(i, null);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Helper triggered on EntityShootBowEvent.
     *
     * @param player shooting player.
     * @param event EntityShootBowEvent.
     * @param bow weapon ItemStack.
     * @param level integer enchant level.
     */
    public void handleBowShoot(Player player, EntityShootBowEvent event, ItemStack bow, int level) {
        // Levels of zero or below return before the event is cancelled, so a bow without this
        // enchantment fires its normal arrow.
        if (level <= 0) return;

        // Cancel standard bow arrow
        event.setCancelled(true);
        // The arrow is cancelled and removed before the shard check, so a shot without shards
        // leaves no arrow and fires no beam.
        if (event.getProjectile() != null) {
            event.getProjectile().remove();
        }

        // 1. Check ECHO_SHARDS
        if (!hasEchoShard(player)) {
            player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("You need Echo Shards to fire the Sonic Beam!")));
            player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 0.8f, 1.6f);
            return;
        }

        // 2. Consume shard
        consumeEchoShard(player);

        // 3. Subtract durability (Unbreaking aware)
        damageBow(player, bow);

        // 4. Fire Raycast Beam (Default Power)
        fireSonicBeam(player, level, 1.0f);
    }

    /**
     * Shared Unbreaking durability reduction.
     *
     * @param player player owner.
     * @param bow weapon.
     */
    public void damageBow(Player player, ItemStack bow) {
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (bow.getItemMeta() instanceof Damageable damageable) {
            int unbreakingLevel = bow.getEnchantmentLevel(Enchantment.UNBREAKING);
            // When Unbreaking is present, durability is lost with chance 1/(level+1). For example,
            // Unbreaking III draws from [0, 4) and damages only below 1, which is one shot in
            // four.
            boolean canDamage = unbreakingLevel == 0 || (Math.random() * (unbreakingLevel + 1) < 1.0);

            if (canDamage) {
                damageable.setDamage(damageable.getDamage() + 1);
                // Once damage reaches the material's max durability, the bow is removed from the
                // inventory instead of having its meta written back.
                if (damageable.getDamage() >= bow.getType().getMaxDurability()) {
                    player.getInventory().remove(bow);
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                } else {
                    bow.setItemMeta(damageable);
                }
            }
        }
    }

    /**
     * Triggers raycast beam over distance intervals.
     *
     * @param player player.
     * @param level level.
     * @param multiplier power multiplier.
     */
    public void fireSonicBeam(Player player, int level, float multiplier) {
        Location startLoc = player.getEyeLocation();
        Vector direction = startLoc.getDirection().normalize();
        World world = player.getWorld();

        // The multiplier scales both range and damage, and range is truncated to whole blocks. For
        // example, level 2 at 0.5 gives (int) 32.5 = 32 blocks and 13.0 damage.
        int maxRange = (int) (getBeamRange(level) * multiplier);
        double damage = getBeamDamage(level) * multiplier;

        // Play dramatic sounds
        world.playSound(startLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 2.0f, 1.0f);
        world.playSound(startLoc, Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.4f, 1.6f);

        Set<UUID> hitEntities = new HashSet<>();
        // The shooter's UUID is seeded first, so the beam never hits the shooter. The set also
        // limits each entity to one hit per shot.
        hitEntities.add(player.getUniqueId());

        Location current = startLoc.clone();
        double step = 1.0;
        int intervals = 0;

        // The path is sampled every 1 block starting 1 block ahead of the eyes, so a 40-block
        // range checks 40 points.
        for (double d = 1.0; d <= maxRange; d += step) {
            current.add(direction.clone().multiply(step));
            intervals++;

            // Check block collision
            if (current.getBlock().getType().isSolid()) {
                // Hit a block! Stop beam
                world.spawnParticle(Particle.SONIC_BOOM, current, 1);
                world.spawnParticle(Particle.EXPLOSION, current, 2, 0.2, 0.2, 0.2, 0.05);
                world.playSound(current, Sound.ENTITY_WARDEN_ATTACK_IMPACT, 1.5f, 1.2f);
                break;
            }

            // Spawn dynamic Sonic Boom particles along path
            if (intervals % 2 == 0) {
                world.spawnParticle(Particle.SONIC_BOOM, current, 1);
            }
            world.spawnParticle(Particle.SCULK_SOUL, current, 3, 0.15, 0.15, 0.15, 0.02);

            // Check nearby entities within radius of 1.5 blocks of beam segment
            Collection<Entity> nearby = world.getNearbyEntities(current, 1.5, 1.5, 1.5);
            for (Entity entity : nearby) {
                if (entity instanceof LivingEntity living && !hitEntities.contains(entity.getUniqueId())) {
                    hitEntities.add(entity.getUniqueId());

                    // Deal damage & massive wind knockback
                    living.damage(damage, player);
                    // Horizontal push follows the aim at 1.5 times its length, but the vertical
                    // part is always 0.4, whatever the pitch.
                    Vector knockback = direction.clone().multiply(1.5).setY(0.4);
                    living.setVelocity(knockback);

                    world.spawnParticle(Particle.SONIC_BOOM, living.getLocation().add(0, 1.0, 0), 1);
                    world.playSound(living.getLocation(), Sound.ENTITY_WARDEN_ATTACK_IMPACT, 1.4f, 1.0f);
                }
            }
        }

        // Send action bar message
        String feedback = hitEntities.size() > 1 ? "&aHit " + (hitEntities.size() - 1) + " target(s)!" : "&b" + maxRange + "m Raycast Beam";
        player.sendActionBar(ItemBuilder.parseText("&b✦ " + SmallFont.toSmallCaps("Sonic Beam (Tier ") + toRoman(level) + ") " + SmallFont.toSmallCaps("Discharged! ") + feedback + " &b✦"));
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        if (item == null || !isApplicable(item.getType())) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();

        Component enchantComp = ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Sonic Beam " + toRoman(level)));

        String plainStyledName = PlainTextComponentSerializer.plainText().serialize(
            ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Sonic Beam"))
        );
        // Any lore line starting with the plain enchantment name is dropped, so re-applying at
        // another level replaces the line instead of duplicating it. The new line always goes
        // first.
        lore.removeIf(c -> PlainTextComponentSerializer.plainText().serialize(c).startsWith(plainStyledName));
        lore.add(0, enchantComp);

        meta.lore(lore);
        item.setItemMeta(meta);
        return true;
    }
}
