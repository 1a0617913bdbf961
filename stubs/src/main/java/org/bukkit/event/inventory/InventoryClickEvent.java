// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.InventoryClickEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * getCurrentItem and setCurrentItem treat a negative raw slot like OUTSIDE, using a field the
 * event holds; Bukkit's event checks only the slot type.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int hotbarKey;
    private ItemStack outside;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action) {
        this(view, type, rawSlot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.hotbarKey = key;
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The hotbar slot a number key swaps with (0-8), else -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    public ItemStack getCurrentItem() {
        if (slotType == InventoryType.SlotType.OUTSIDE || rawSlot < 0) return outside;
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (slotType == InventoryType.SlotType.OUTSIDE || rawSlot < 0) outside = stack;
        else getView().setItem(rawSlot, stack);
    }
}
