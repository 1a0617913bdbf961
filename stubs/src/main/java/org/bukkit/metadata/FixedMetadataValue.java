// Stand-in of Paper 1.21.1's org.bukkit.metadata.FixedMetadataValue (only what TelbeZa calls); not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

// Bukkit's extends LazyMetadataValue; the stand-in holds the value directly.
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        if (owningPlugin == null) throw new IllegalArgumentException("owningPlugin cannot be null");
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    private Number number() {
        if (value instanceof Number n) return n;
        if (value instanceof Boolean b) return b ? 1 : 0;
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int asInt() {
        return number().intValue();
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
