// Stand-in of Paper 1.21.1's org.bukkit.entity.EntityType (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, ARMOR_STAND, ITEM, EXPERIENCE_ORB, FALLING_BLOCK, TRIDENT, ARROW,
    BLOCK_DISPLAY, ITEM_DISPLAY, LIGHTNING_BOLT, COW, WOLF,
    WARDEN, WITHER, ENDER_DRAGON, ELDER_GUARDIAN
}
