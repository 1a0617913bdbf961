// Stand-in of Paper 1.21.1's org.bukkit.inventory.AnvilInventory (only what TelbeZa calls, plus helpers for tests); not the real API.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {

    int getRepairCost();

    void setRepairCost(int levels);
}
