package com.telbeza.listener;

import com.telbeza.menu.Menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Routes clicks in an open menu to the menu. Every such click is cancelled first, so no item can
 * be taken out of a menu.
 */
public class MenuListener implements Listener {

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu) {
            event.setCancelled(true);
            menu.handleClick(event);
        }
    }
}
