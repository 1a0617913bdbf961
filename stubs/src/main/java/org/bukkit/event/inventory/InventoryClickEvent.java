// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.InventoryClickEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private ItemStack outside;
    private int hotbarKey = -1;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action, int key) {
        this(view, type, rawSlot, click, action);
        this.hotbarKey = key;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot);
    }

    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : getView().getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        if (slotType == InventoryType.SlotType.OUTSIDE || rawSlot < 0) return outside;
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (slotType == InventoryType.SlotType.OUTSIDE || rawSlot < 0) outside = stack;
        else getView().setItem(rawSlot, stack);
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
