// Stand-in of Paper 1.21.1's org.bukkit.inventory.meta.SkullMeta (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean hasOwner();

    /** The owner's name, or null. */
    String getOwner();

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
