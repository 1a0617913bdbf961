// Stand-in of Paper 1.21.1's org.bukkit.block.data.BlockData (only what TelbeZa and the stand-in use); not the real API.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    BlockData clone();
}
