// Stand-in of Paper 1.21.1's org.bukkit.block.data.Levelled (only what TelbeZa calls); not the real API.
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    int getLevel();

    void setLevel(int level);
}
