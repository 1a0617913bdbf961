// Stand-in of Paper 1.21.1's org.bukkit.inventory.Inventory (only what TelbeZa calls, plus helpers for tests); not the real API.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public interface Inventory {

    int getSize();

    /** The live stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Stores a copy of the stack (null clears the slot). */
    void setItem(int index, ItemStack item);

    /** Merges into similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Live stacks of every slot, null for empty ones. */
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean contains(Material material);

    int firstEmpty();

    /** Removes every stack equal to the given one. */
    void remove(ItemStack item);

    InventoryHolder getHolder();
}
