// Stand-in of Paper 1.21.1's org.bukkit.entity.Zombie (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

public interface Zombie extends Monster {

    void setAdult();
}
