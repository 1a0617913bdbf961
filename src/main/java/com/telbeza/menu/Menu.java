/*
 * Base for chest menus that map slots to click handlers. Each instance is its own inventory's
 * holder, subclasses build the inventory in open, and handleClick runs the handler stored for the
 * clicked slot.
 */
package com.telbeza.menu;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public abstract class Menu implements InventoryHolder {

    protected Inventory inventory;
    protected final Player player;
    private final Map<Integer, Consumer<InventoryClickEvent>> clickHandlers = new HashMap<>();

    public Menu(Player player) {
        this.player = player;
    }

    public abstract void open();

    /**
     * inventory must already exist. A null handler removes the slot's earlier handler.
     */
    public void setButton(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        inventory.setItem(slot, item);
        if (handler != null) {
            clickHandlers.put(slot, handler);
        } else {
            clickHandlers.remove(slot);
        }
    }

    public void handleClick(InventoryClickEvent event) {
        // Raw slots number the top inventory first, so clicks in the player's own inventory land
        // past the menu's slots and find no handler.
        int slot = event.getRawSlot();
        Consumer<InventoryClickEvent> handler = clickHandlers.get(slot);
        if (handler != null) {
            handler.accept(event);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player getPlayer() {
        return player;
    }
}
