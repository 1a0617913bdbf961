// Stand-in of Paper 1.21.1's org.bukkit.inventory.PlayerInventory (only what TelbeZa calls, plus helpers for tests); not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    /** The live main-hand stack; an AIR stack when the hand is empty (never null). */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** The live off-hand stack; an AIR stack when the hand is empty (never null). */
    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    /** Boots, leggings, chestplate, helmet (nulls for empty slots). */
    ItemStack[] getArmorContents();

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    @Override
    HumanEntity getHolder();
}
