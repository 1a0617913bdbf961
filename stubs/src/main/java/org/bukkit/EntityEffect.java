// Stand-in of Paper 1.21.1's org.bukkit.EntityEffect (only what TelbeZa calls); not the real API.
package org.bukkit;

public enum EntityEffect {
    HURT
}
