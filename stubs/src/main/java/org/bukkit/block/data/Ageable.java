// Stand-in of Paper 1.21.1's org.bukkit.block.data.Ageable (only what TelbeZa calls); not the real API.
package org.bukkit.block.data;

public interface Ageable extends BlockData {

    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
