// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.InventoryInteractEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * Cancellation is a plain flag here; Bukkit's stores it as an Event.Result.
 */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public final HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }
}
