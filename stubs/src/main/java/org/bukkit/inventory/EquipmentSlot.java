// Stand-in of Paper 1.21.1's org.bukkit.inventory.EquipmentSlot; not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
