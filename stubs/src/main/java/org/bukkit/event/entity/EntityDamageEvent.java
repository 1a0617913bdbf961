// Stand-in of Paper 1.21.1's org.bukkit.event.entity.EntityDamageEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

// Classic Bukkit constructor without DamageSource; no damage modifiers, so the final damage is the damage.
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private double damage;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public double getFinalDamage() {
        return damage;
    }

    public enum DamageCause {
        KILL, ENTITY_ATTACK, PROJECTILE, FALL, VOID, CUSTOM, HOT_FLOOR
    }
}
