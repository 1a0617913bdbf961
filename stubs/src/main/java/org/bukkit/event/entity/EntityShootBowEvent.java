// Stand-in of Paper 1.21.1's org.bukkit.event.entity.EntityShootBowEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final ItemStack bow;
    private final ItemStack consumable;
    private Entity projectile;
    /**
     * hand and consumeItem are stored but never read, and the projectile cannot be replaced;
     * Bukkit offers getHand, shouldConsumeItem, setConsumeItem and setProjectile.
     */
    private final EquipmentSlot hand;
    private final float force;
    private boolean consumeItem;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, ItemStack consumable, Entity projectile, EquipmentSlot hand, float force, boolean consumeItem) {
        super(shooter);
        this.bow = bow;
        this.consumable = consumable;
        this.projectile = projectile;
        this.hand = hand;
        this.force = force;
        this.consumeItem = consumeItem;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public ItemStack getBow() {
        return bow;
    }

    public ItemStack getConsumable() {
        return consumable;
    }

    public Entity getProjectile() {
        return projectile;
    }

    public float getForce() {
        return force;
    }
}
