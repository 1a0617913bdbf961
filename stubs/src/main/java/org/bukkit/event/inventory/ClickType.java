// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.ClickType (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, NUMBER_KEY;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
