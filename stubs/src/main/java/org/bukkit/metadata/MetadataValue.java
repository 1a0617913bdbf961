// Stand-in of Paper 1.21.1's org.bukkit.metadata.MetadataValue (only what TelbeZa calls); not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    int asInt();

    String asString();

    Plugin getOwningPlugin();
}
