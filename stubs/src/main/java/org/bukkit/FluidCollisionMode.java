// Stand-in of Paper 1.21.1's org.bukkit.FluidCollisionMode (only what TelbeZa calls); not the real API.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
