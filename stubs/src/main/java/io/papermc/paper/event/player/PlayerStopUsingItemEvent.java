// Stand-in of Paper 1.21.1's io.papermc.paper.event.player.PlayerStopUsingItemEvent (only what TelbeZa calls); not the real API.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerStopUsingItemEvent extends PlayerEvent {
    private final ItemStack item;
    private final int ticksHeldFor;

    public PlayerStopUsingItemEvent(Player player, ItemStack item, int ticksHeldFor) {
        super(player);
        this.item = item;
        this.ticksHeldFor = ticksHeldFor;
    }

    public ItemStack getItem() {
        return item;
    }
}
