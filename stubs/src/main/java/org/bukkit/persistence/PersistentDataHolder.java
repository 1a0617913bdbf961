// Stand-in of Paper 1.21.1's org.bukkit.persistence.PersistentDataHolder; not the real API.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
