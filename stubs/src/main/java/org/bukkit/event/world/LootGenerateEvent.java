// Stand-in of Paper 1.21.1's org.bukkit.event.world.LootGenerateEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

// Bukkit's constructor also takes the LootTable and LootContext; TelbeZa never reads them, so they are left out.
public class LootGenerateEvent extends WorldEvent implements Cancellable {
    private final Entity entity;
    private final InventoryHolder inventoryHolder;
    private List<ItemStack> loot;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public LootGenerateEvent(World world, Entity entity, InventoryHolder inventoryHolder, List<ItemStack> items) {
        super(world);
        this.entity = entity;
        this.inventoryHolder = inventoryHolder;
        this.loot = items;
    }

    public List<ItemStack> getLoot() {
        return loot;
    }
}
