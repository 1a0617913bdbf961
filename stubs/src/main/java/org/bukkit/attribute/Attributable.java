// Stand-in of Paper 1.21.1's org.bukkit.attribute.Attributable (only what TelbeZa calls); not the real API.
package org.bukkit.attribute;

public interface Attributable {

    AttributeInstance getAttribute(Attribute attribute);
}
