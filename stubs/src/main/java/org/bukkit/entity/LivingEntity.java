// Stand-in of Paper 1.21.1's org.bukkit.entity.LivingEntity (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

/**
 * Bukkit's LivingEntity gets getHealth, setHealth, damage and getAbsorptionAmount from Damageable;
 * this stub declares them here and does not extend Damageable.
 */
public interface LivingEntity extends Entity, Attributable, ProjectileSource {

    double getHealth();

    void setHealth(double health);

    @Deprecated
    double getMaxHealth();

    double getAbsorptionAmount();

    void damage(double amount);

    void damage(double amount, Entity source);

    Player getKiller();

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    RayTraceResult rayTraceBlocks(double maxDistance);

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    boolean hasAI();

    void setAI(boolean ai);

    EntityEquipment getEquipment();

    void setCanPickupItems(boolean pickup);

    void setRemoveWhenFarAway(boolean remove);

    boolean isClimbing();

    boolean isGliding();

    boolean isHandRaised();

    void playHurtAnimation(float yaw);
}
