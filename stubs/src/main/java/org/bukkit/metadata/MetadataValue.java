// Stand-in of Paper 1.21.1's org.bukkit.metadata.MetadataValue (only what TelbeZa calls); not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    int asInt();

    float asFloat();

    double asDouble();

    long asLong();

    short asShort();

    byte asByte();

    boolean asBoolean();

    String asString();

    Plugin getOwningPlugin();

    void invalidate();
}
