// Stand-in of Paper 1.21.1's org.bukkit.inventory.EntityEquipment (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory;

public interface EntityEquipment {

    /** A copy of the item in the slot; an AIR stack when empty. */
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    float getDropChance(EquipmentSlot slot);

    void setDropChance(EquipmentSlot slot, float chance);

    float getHelmetDropChance();

    void setHelmetDropChance(float chance);

    float getChestplateDropChance();

    void setChestplateDropChance(float chance);

    float getLeggingsDropChance();

    void setLeggingsDropChance(float chance);

    float getBootsDropChance();

    void setBootsDropChance(float chance);

    void clear();
}
