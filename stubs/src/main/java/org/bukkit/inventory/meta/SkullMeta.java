// Stand-in of Paper 1.21.1's org.bukkit.inventory.meta.SkullMeta (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);
}
