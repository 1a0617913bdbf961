// Stand-in of Paper 1.21.1's org.bukkit.event.entity.EntityDeathEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * This stub has no setCancelled, so the event always stays uncancelled, whereas Paper's death
 * event can be cancelled.
 */
public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private final List<ItemStack> drops;
    private int dropExp;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return dropExp;
    }

    public void setDroppedExp(int exp) {
        this.dropExp = exp;
    }
}
