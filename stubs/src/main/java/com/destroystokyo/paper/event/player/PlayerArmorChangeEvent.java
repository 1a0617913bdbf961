// Stand-in of Paper 1.21.1's com.destroystokyo.paper.event.player.PlayerArmorChangeEvent (only what TelbeZa calls); not the real API.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorChangeEvent extends PlayerEvent {
    private final SlotType slotType;
    private final ItemStack oldItem;
    private final ItemStack newItem;

    public PlayerArmorChangeEvent(Player player, SlotType slotType, ItemStack oldItem, ItemStack newItem) {
        super(player);
        this.slotType = slotType;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public SlotType getSlotType() {
        return slotType;
    }

    public ItemStack getOldItem() {
        return oldItem;
    }

    public ItemStack getNewItem() {
        return newItem;
    }

    /**
     * This stub has only HEAD, while Paper's SlotType also has CHEST, LEGS and FEET.
     */
    public enum SlotType {
        HEAD
    }
}
