// Stand-in of Paper 1.21.1's org.bukkit.event.entity.VillagerAcquireTradeEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.MerchantRecipe;

// Bukkit's takes an AbstractVillager; the stand-in has no villager type, so any Entity is accepted.
public class VillagerAcquireTradeEvent extends EntityEvent implements Cancellable {
    private MerchantRecipe recipe;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public VillagerAcquireTradeEvent(Entity what, MerchantRecipe recipe) {
        super(what);
        this.recipe = recipe;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public void setRecipe(MerchantRecipe recipe) {
        this.recipe = recipe;
    }
}
