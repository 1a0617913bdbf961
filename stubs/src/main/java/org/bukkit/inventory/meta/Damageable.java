// Stand-in of Paper 1.21.1's org.bukkit.inventory.meta.Damageable (only what TelbeZa calls); not the real API.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    int getDamage();

    void setDamage(int damage);
}
