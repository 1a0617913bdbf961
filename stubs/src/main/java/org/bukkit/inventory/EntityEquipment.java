// Stand-in of Paper 1.21.1's org.bukkit.inventory.EntityEquipment (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory;

public interface EntityEquipment {

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    void setHelmetDropChance(float chance);

    void setChestplateDropChance(float chance);

    void setLeggingsDropChance(float chance);

    void setBootsDropChance(float chance);
}
