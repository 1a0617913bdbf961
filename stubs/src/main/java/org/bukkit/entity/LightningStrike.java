// Stand-in of Paper 1.21.1's org.bukkit.entity.LightningStrike (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
