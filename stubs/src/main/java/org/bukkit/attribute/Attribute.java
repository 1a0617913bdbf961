// Stand-in of Paper 1.21.1's org.bukkit.attribute.Attribute (only what TelbeZa calls); not the real API.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_ARMOR, GENERIC_MOVEMENT_SPEED
}
