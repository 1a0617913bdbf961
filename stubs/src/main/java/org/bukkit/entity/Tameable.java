// Stand-in of Paper 1.21.1's org.bukkit.entity.Tameable (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Mob {

    boolean isTamed();

    UUID getOwnerUniqueId();
}
