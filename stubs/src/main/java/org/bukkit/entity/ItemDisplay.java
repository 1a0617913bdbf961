// Stand-in of Paper 1.21.1's org.bukkit.entity.ItemDisplay (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {

    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform {
        NONE, FIXED
    }
}
