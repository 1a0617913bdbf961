// Stand-in of Paper 1.21.1's org.bukkit.entity.ItemDisplay (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {

    ItemStack getItemStack();

    void setItemStack(ItemStack item);

    ItemDisplayTransform getItemDisplayTransform();

    void setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND,
        HEAD, GUI, GROUND, FIXED
    }
}
